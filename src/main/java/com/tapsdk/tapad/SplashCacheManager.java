package com.tapsdk.tapad;

import java.util.concurrent.ConcurrentHashMap;

/** The state of each splash cache entry by its key; 2 marks an entry that may not be used. */
public final class SplashCacheManager {
    private static final SplashCacheManager INSTANCE = new SplashCacheManager();
    private final ConcurrentHashMap<String, Integer> states = new ConcurrentHashMap<>();

    public static SplashCacheManager getInstance() {
        return INSTANCE;
    }

    public void updateState(String key, int state) {
        states.put(key, state);
    }
}
