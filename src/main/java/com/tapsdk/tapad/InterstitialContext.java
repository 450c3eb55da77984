package com.tapsdk.tapad;

import android.content.res.Configuration;

/**
 * The display orientation of the interstitial ad being shown (Configuration.ORIENTATION_*).
 */
public final class InterstitialContext {
    private static volatile int orientation = Configuration.ORIENTATION_PORTRAIT;

    private InterstitialContext() {
    }

    public static void setOrientation(int value) {
        orientation = value;
    }

    public static int getOrientation() {
        return orientation;
    }
}
