package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the Cocos engine's helper; the game thread is the main looper here.
 */
public final class CocosHelper {
    private CocosHelper() {
    }

    public static void runOnGameThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
