/*
 * Static readers of device and app facts for the SDK: package name, app name, tablet size class,
 * IMEI, and the OAID that the media passes in.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static boolean isTablet(Context context) {
        // LARGE and XLARGE both count as tablet, because the masked size values are ordered.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** "" when the phone state cannot be read. */
    public static String getImei(Context context) {
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    /** The platform has no OAID of its own: it is the one the media gives. */
    public static String getOaid(Context context, TapAdConfig config) {
        // config itself must be non-null; only its controller is checked.
        return config.mCustomController == null ? "" : config.mCustomController.getDevOaid();
    }

    public static String getOsName() {
        return "Android";
    }
}
