/*
 * Keeps the package names of installed non-system apps in a volatile list that load either
 * rebuilds from the package manager or clears. Each load swaps in a new list instead of editing
 * the old one, so readers should take the list as a whole.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.tapsdk.tapad.log.TapADLogger;

import java.util.ArrayList;
import java.util.List;

/** The packages of the installed apps that are not part of the system. */
public final class AppListManager {
    public volatile List<String> packageNames = new ArrayList<>();

    public static final class Holder {
        public static final AppListManager INSTANCE = new AppListManager();
    }

    /** Reads the list again when allowed; when not, forgets it. */
    public void load(boolean allowed, AppListCallback callback) {
        Context context = AppContextHolder.context;
        if (!allowed || context == null) {
            packageNames = new ArrayList<>();
            return;
        }
        try {
            List<String> names = new ArrayList<>();
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                // An app with no ApplicationInfo is kept, as is any app whose FLAG_SYSTEM bit is
                // clear.
                if (info.applicationInfo == null
                        || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    names.add(info.packageName);
                }
            }
            packageNames = names;
        } catch (Exception e) {
            TapADLogger.e("installed apps", e);
        }
    }
}
