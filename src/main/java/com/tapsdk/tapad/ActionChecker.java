package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Whether an ad offers an app action (download, install): a download ad with an APK to fetch.
 */
public final class ActionChecker {
    private ActionChecker() {
    }

    public static boolean isEnabled(AdInfo adInfo) {
        return DownloadInfoUtil.isDownloadAd(adInfo) && adInfo.appInfo != null && !adInfo.appInfo.apkUrls.isEmpty();
    }
}
