/*
 * Picks the action-button label for one ad from its download controller's status and progress,
 * falling back to an installed-package check when no known status applies.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The label of an ad's action button for its download state.
 */
public final class ActionTextProvider {
    private final Context context;
    private final AdController controller;
    private final AdInfo adInfo;

    public ActionTextProvider(Context context, AdController controller, AdInfo adInfo) {
        this.context = context;
        this.controller = controller;
        this.adInfo = adInfo;
    }

    public String getText() {
        // A non-download ad gets the details label whatever the controller's status is.
        if (!DownloadInfoUtil.isDownloadAd(adInfo)) {
            return "查看详情";
        }
        switch (controller.getStatus()) {
            case AdController.STATUS_PAUSED:
                return "继续下载";
            case AdController.STATUS_DOWNLOADING:
                // The controller's percentage is appended, so progress 42 gives the downloading
                // label followed by "42%".
                return "下载中 " + controller.getProgress() + "%";
            case AdController.STATUS_INSTALLING:
                return "安装";
            case AdController.STATUS_INSTALLED:
                return "打开";
            case AdController.STATUS_ERROR:
                return "重新下载";
            default:
                // Idle (0), or any status not listed above, asks the package manager, so an app
                // installed some other way still shows the open label.
                return DownloadInfoUtil.isInstalled(context, adInfo) ? "打开" : "下载";
        }
    }
}
