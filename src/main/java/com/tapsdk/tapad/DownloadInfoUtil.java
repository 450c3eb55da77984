/*
 * Static readers over an AdInfo's optional appInfo. Each treats a missing appInfo as no data: size
 * 0, a null package name, empty metadata and not installed.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

/**
 * Reads an ad's download facts. A download ad offers an app to install (AdInfo.downloadMode).
 */
public final class DownloadInfoUtil {
    private DownloadInfoUtil() {
    }

    public static boolean isDownloadAd(AdInfo adInfo) {
        return adInfo != null && adInfo.downloadMode;
    }

    public static HashMap<String, Object> buildMetadata(AdInfo adInfo) {
        // adInfo itself must be non-null here, unlike in isDownloadAd.
        HashMap<String, Object> metadata = new HashMap<>();
        if (adInfo.appInfo != null) {
            metadata.put("app_name", adInfo.appInfo.name);
        }
        return metadata;
    }

    public static long getAppSize(AdInfo adInfo) {
        return adInfo.appInfo == null ? 0 : adInfo.appInfo.appSize;
    }

    public static String getPackageName(AdInfo adInfo) {
        // An empty package name is turned into null, so callers only need to test for null.
        return adInfo.appInfo == null || TextUtils.isEmpty(adInfo.appInfo.packageName) ? null : adInfo.appInfo.packageName;
    }

    public static boolean isInstalled(Context context, AdInfo adInfo) {
        String packageName = getPackageName(adInfo);
        if (packageName == null) return false;
        try {
            // The lookup succeeds only when the package is installed; NameNotFoundException means
            // it is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
