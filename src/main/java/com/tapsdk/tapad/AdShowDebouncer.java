/*
 * Decides whether an ad show may go ahead by comparing the current wall-clock time with the last
 * accepted show time kept in static concurrent maps. Both methods allow every call unless the
 * experiment flag ad_show_debounce_switch is on, and that flag defaults to false. allowShow reads
 * intervalByType and writes lastShowByType and lastShowByKey. allowShowByKey reads
 * defaultIntervalByType and keeps its own lastShowByKeyAlt, so per-key times recorded by one
 * method never affect the other.
 */
package com.tapsdk.tapad;

import java.util.concurrent.ConcurrentHashMap;

public final class AdShowDebouncer {
    /**
     * Minimum milliseconds between shows of a type, read by allowShow; a type missing from this
     * map falls back to 500.
     */
    public static final ConcurrentHashMap<AdType, Long> intervalByType = new ConcurrentHashMap<>();
    /**
     * Same role for allowShowByKey only; it starts with the same values but is a separate map.
     */
    public static final ConcurrentHashMap<AdType, Long> defaultIntervalByType = new ConcurrentHashMap<>();

    static {
        intervalByType.put(AdType.InterstitialAd, 500L);
        intervalByType.put(AdType.RewardedAd, 500L);
        intervalByType.put(AdType.SplashAd, 500L);

        defaultIntervalByType.put(AdType.InterstitialAd, 500L);
        defaultIntervalByType.put(AdType.RewardedAd, 500L);
        defaultIntervalByType.put(AdType.SplashAd, 500L);
    }

    /**
     * Time of the last accepted show per type; both branches of allowShow write it, but only the
     * keyless branch reads it.
     */
    public static final ConcurrentHashMap<AdType, Long> lastShowByType = new ConcurrentHashMap<>();
    /**
     * Keys are the type name, an underscore and the caller's key, for example RewardedAd_banner.
     */
    public static final ConcurrentHashMap<String, Long> lastShowByKey = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Long> lastShowByKeyAlt = new ConcurrentHashMap<>();

    // Rejects a show within the interval of the last one, per type and key, or per type when no key is given.
    public static boolean allowShow(AdType adType, String adKey) {
        if (adKey == null || adKey.isEmpty()) {
            boolean debounceEnabled = ExperimentFlags.getExperimentFlag("ad_show_debounce_switch", false);
            if (!debounceEnabled) return true;
            long now = System.currentTimeMillis();
            Long last = lastShowByType.get(adType);
            if (last != null) {
                Long interval = intervalByType.get(adType);
                long spacing = interval != null ? interval : 500L;
                // With last at 1000, spacing 500 and a call at 1400, the call is rejected and the
                // stored time stays at 1000; a call at 1500 passes.
                if (now - last < spacing) {
                    return false;
                }
            }
            lastShowByType.put(adType, now);
            return true;
        }
        boolean debounceEnabled = ExperimentFlags.getExperimentFlag("ad_show_debounce_switch", false);
        if (!debounceEnabled) return true;
        long ts = System.currentTimeMillis();
        String key = adType.name() + "_" + adKey;
        Long prev = lastShowByKey.get(key);
        if (prev == null) {
            lastShowByKey.put(key, ts);
            lastShowByType.put(adType, ts);
            return true;
        }
        Long interval = intervalByType.get(adType);
        long spacing = interval != null ? interval : 500L;
        if (ts - prev < spacing) {
            return false;
        }
        lastShowByKey.put(key, ts);
        lastShowByType.put(adType, ts);
        return true;
    }

    // Rejects a show within the interval of the last one for the same type and key; without a key it always allows.
    public static boolean allowShowByKey(AdType adType, String adKey) {
        if (adKey == null || adKey.isEmpty()) {
            return true;
        }
        boolean debounceEnabled = ExperimentFlags.getExperimentFlag("ad_show_debounce_switch", false);
        if (!debounceEnabled) return true;
        long now = System.currentTimeMillis();
        String key = adType.name() + "_" + adKey;
        Long last = lastShowByKeyAlt.get(key);
        if (last != null) {
            Long interval = defaultIntervalByType.get(adType);
            long spacing = interval != null ? interval : 500L;
            if (now - last < spacing) {
                return false;
            }
        }
        lastShowByKeyAlt.put(key, now);
        return true;
    }
}
