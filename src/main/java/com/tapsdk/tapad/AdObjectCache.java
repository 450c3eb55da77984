package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The bid answer's ad behind each AdInfo, both weakly held. */
public final class AdObjectCache {
    public static final Map<WeakReference<AdInfo>, WeakReference<TapAdResp.AdObject>> adObjectMap =
            new ConcurrentHashMap<>();

    private AdObjectCache() {
    }
}
