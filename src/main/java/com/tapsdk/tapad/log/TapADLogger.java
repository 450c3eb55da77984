/*
 * Static wrappers over android.util.Log that tag every entry "TapAD"; String.valueOf turns a null
 * message into the text "null".
 */
package com.tapsdk.tapad.log;

import android.util.Log;

public final class TapADLogger {
    private static final String TAG = "TapAD";

    private TapADLogger() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
