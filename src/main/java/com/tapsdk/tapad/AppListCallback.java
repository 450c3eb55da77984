package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;

/** Told when AppListManager has read the installed apps. */
public class AppListCallback {
    public void onLoaded(int count) {
        TapADLogger.d("installed apps read: " + count);
    }
}
