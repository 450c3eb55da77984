package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad of a bid answer, as the SDK's views and trackers read it.
 */
public class AdInfo {
    public String requestId;
    public String trackId;
    public String title;
    public String desc;
    public String iconUrl;
    public String logoUrl;
    public String deepLink;
    public int interactionType;
    public boolean downloadMode;
    public AppInfo appInfo;
    public InteractionInfo btnInteractionInfo;
    public TrackBackData trackBackData;
    public List<String> impressionUrls = new ArrayList<>();
    public String landingPageUrl;
    public MaterialInfo materialInfo = new MaterialInfo();
    /** The reward popup's settings; null when the ad has none. */
    public com.tapsdk.tapad.RewardConfig rewardConfig;
    /** A special reward: pinning a shortcut to the ad's deep link earns it. */
    public boolean pinned;
    public String shortcutId;
    public String shortcutLabel;
    public String longLabel;
    public String disabledLabel;
    /** "update_if_pinned" refreshes a shortcut that is already pinned. */
    public String shortcutConfig;
    /** Report URLs by popup step (0: every step). */
    public java.util.Map<Integer, List<String>> rewardRules = new java.util.HashMap<>();
    /** Query parameters added to the reward reports. */
    public java.util.Map<String, String> extraRules = new java.util.HashMap<>();

    public AdInfo() {
    }

    /** An ad of the bid answer, with the trace it is sent back with. */
    public AdInfo(TapAdResp.AdObject ad, TrackBackData trackBackData) {
        this.trackBackData = trackBackData;
        this.trackId = ad.getTrackId();
        this.title = ad.getTitle();
        this.desc = ad.getDescription();
        this.iconUrl = ad.getIconUrl();
        this.logoUrl = ad.getLogoUrl();
        this.deepLink = ad.getDeepLink();
        this.landingPageUrl = ad.getLandingPage();
        this.interactionType = ad.getInteractionType();
        this.btnInteractionInfo = new InteractionInfo();
        this.btnInteractionInfo.interactionType = ad.getBtnInteractionType();
        this.impressionUrls.addAll(ad.getImpressionUrlsList());
        for (TapAdResp.VideoObject video : ad.getVideosList()) {
            VideoInfo info = new VideoInfo(video.getUrl());
            info.width = video.getWidth();
            info.height = video.getHeight();
            materialInfo.videos.add(info);
        }
        for (TapAdResp.ImageObject image : ad.getImagesList()) {
            materialInfo.images.add(new ImageInfo(image.getUrl(), image.getWidth(), image.getHeight()));
        }
        TapAdResp.AppObject app = ad.getApp();
        if (app != null) {
            appInfo = new AppInfo();
            appInfo.name = app.getName();
            appInfo.subtitle = app.getSubtitle();
            appInfo.iconUrl = app.getIconUrl();
            appInfo.packageName = app.getPackageName();
            appInfo.iconVideoUrl = app.getIconVideoUrl();
            appInfo.appSize = app.getSize();
            for (String url : app.getApkUrlsList()) {
                appInfo.apkUrls.add(new ApkUrlInfo(url));
            }
            // An ad that offers an app to install is a download ad.
            downloadMode = !appInfo.apkUrls.isEmpty();
        }
        com.tapsdk.tapad.RewardConfig.read(ad, this);
    }
}
