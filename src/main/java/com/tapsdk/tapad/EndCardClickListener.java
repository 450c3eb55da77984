package com.tapsdk.tapad;

/**
 * Routes the banner info card's clicks to its banner ad.
 */
public final class EndCardClickListener implements BannerAdInfoCard.ClickListener {
    public final BannerAdImpl bannerAd;

    public EndCardClickListener(BannerAdImpl bannerAd) {
        this.bannerAd = bannerAd;
    }
}
