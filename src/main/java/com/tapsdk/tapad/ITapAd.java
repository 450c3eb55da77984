/*
 * Declares the three operations TapAdSdk forwards to: init with a config, preJump, and string
 * media settings.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.support.annotation.Keep;

@Keep
public interface ITapAd {

    void init(Context context, TapAdConfig config);

    /**
     * 预转化接口
     */
    void preJump(MediaPreConversionHook hook);

    void putMediaGlobalSettings(String key, String value);
}
