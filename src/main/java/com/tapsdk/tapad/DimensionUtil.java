/*
 * Converts dp to pixels with the system display density, rounded to the nearest pixel.
 */
package com.tapsdk.tapad;

import android.content.res.Resources;

public final class DimensionUtil {
    private DimensionUtil() {
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
