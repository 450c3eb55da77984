package com.tapsdk.tapad;

import android.content.Context;

public final class TapAdManager {
    private static final TapAdManager INSTANCE = new TapAdManager();

    private TapAdManager() {
    }

    public static TapAdManager get() {
        return INSTANCE;
    }

    /** Null while the SDK has not been started with TapAdSdk.init. */
    public TapAdNative createAdNative(Context context) {
        TapAdConfig config = TapAdImpl.config();
        return config == null ? null : new TapAdNative(context, config);
    }
}
