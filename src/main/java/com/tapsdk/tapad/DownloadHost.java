package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The media's side of an ad's download: a listener set here hears the download through
 * AppDownloadCallback, which this host installs as the controller's download callback.
 */
public final class DownloadHost {
    public interface DownloadListener {
        void onDownloadStart();

        void onUpdateDownloadProgress(int progress);

        void onDownloadPause();

        void onDownloadComplete();

        void onDownloadError();

        void onInstalled();
    }

    public final AdController adController;
    public final AdInfo adInfo;
    public DownloadListener downloadListener;
    public DownloadListener notifiedInstallListener;

    public DownloadHost(AdController adController) {
        this.adController = adController;
        this.adInfo = adController.adInfo;
        adController.downloadCallback = new AppDownloadCallback(this);
    }
}
