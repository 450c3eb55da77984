package com.tapsdk.tapad;

/**
 * The banner info card's data source: the AdViewBinder that binds it to the ad's download.
 */
public final class InterstitialCallbackImpl implements BannerAdInfoCard.DataSource {
    public final AdViewBinder controller;

    public InterstitialCallbackImpl(AdViewBinder controller) {
        this.controller = controller;
    }

    /** An app action is offered, and the download is not running. */
    public boolean shouldShowDownloadButton() {
        AdController session = controller.adSession;
        return ActionChecker.isEnabled(controller.adInfo)
                && (session == null || session.getStatus() != AdController.STATUS_DOWNLOADING);
    }
}
