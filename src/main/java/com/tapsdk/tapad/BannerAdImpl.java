/*
 * Pairs a banner's AdInfo with its BannerConfig, whose only layout is the info card. It also holds
 * the listener for ad, download and install clicks, which is set after construction and may be
 * null.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * A banner ad: its ad, its layout and the media's interaction listener.
 */
public final class BannerAdImpl {
    public interface InteractionListener {
        void onAdClick(AdInfo adInfo);

        void onDownloadClick();

        void onInstallClick();
    }

    public enum LayoutType {
        INFO_CARD
    }

    public static final class BannerConfig {
        public LayoutType layoutType = LayoutType.INFO_CARD;
    }

    public final AdInfo adInfo;
    public final BannerConfig bannerConfig;
    public InteractionListener interactionListener;

    public BannerAdImpl(AdInfo adInfo, BannerConfig bannerConfig) {
        this.adInfo = adInfo;
        this.bannerConfig = bannerConfig;
    }
}
