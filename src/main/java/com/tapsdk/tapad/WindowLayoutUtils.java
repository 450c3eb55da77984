/*
 * Sets the display cutout mode directly on the given window layout params.
 */
package com.tapsdk.tapad;

import android.view.WindowManager;

public abstract class WindowLayoutUtils {
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
