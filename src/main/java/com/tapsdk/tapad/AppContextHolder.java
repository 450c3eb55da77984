package com.tapsdk.tapad;

import android.content.Context;

/**
 * The application context, set when the SDK starts.
 */
public final class AppContextHolder {
    public static Context context;

    private AppContextHolder() {
    }
}
