/*
 * A static facade that holds one TapAdImpl, created when the class loads. It forwards init,
 * preJump and putMediaGlobalSettings to that instance unchanged, and getVersion returns a fixed
 * integer constant.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.support.annotation.Keep;

@Keep
public class TapAdSdk {

    private static final ITapAd tapAd;

    static {
        tapAd = new TapAdImpl();
    }

    public static int getVersion() {
        return 40208000;
    }

    public static void init(Context context, TapAdConfig config) {
        tapAd.init(context, config);
    }

    /**
     * 预转化接口
     */
    public static void preJump(MediaPreConversionHook hook) {
        tapAd.preJump(hook);
    }

    /**
     * 媒介透传参数接口
     */
    @Keep
    public static void putMediaGlobalSettings(String key, String value) {
        tapAd.putMediaGlobalSettings(key, value);
    }
}
