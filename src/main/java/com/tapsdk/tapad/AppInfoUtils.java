/*
 * Reads the host app's version name from the package manager, turning a missing name or any lookup
 * failure into an empty string.
 */
package com.tapsdk.tapad;

import android.content.Context;

public final class AppInfoUtils {
    private AppInfoUtils() {
    }

    /** The app's version name; "" when it has none. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
