package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

/**
 * Reads an ad's download facts. An ad whose interaction type is 2 downloads its app.
 */
public final class DownloadInfoUtil {
    public static final int INTERACTION_DOWNLOAD = 2;

    private DownloadInfoUtil() {
    }

    public static boolean isDownloadAd(AdInfo adInfo) {
        return adInfo != null && adInfo.interactionType == INTERACTION_DOWNLOAD;
    }

    public static HashMap<String, Object> buildMetadata(AdInfo adInfo) {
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
        return adInfo.appInfo == null ? null : adInfo.appInfo.packageName;
    }

    public static boolean isInstalled(Context context, AdInfo adInfo) {
        String packageName = getPackageName(adInfo);
        if (packageName == null) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
