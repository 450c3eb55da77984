/*
 * Turns remote-config experiment values into booleans and records each result in flagCache.
 */
package com.tapsdk.tapad;

import java.util.concurrent.ConcurrentHashMap;

public final class ExperimentFlags {
    public static final ConcurrentHashMap flagCache = new ConcurrentHashMap();

    /**
     * Above zero gives true, zero or less gives false, and no value gives enabledDefault; each
     * call overwrites the key's cached entry.
     */
    public static boolean getExperimentFlag(String experimentKey, boolean enabledDefault) {
        boolean enabled = enabledDefault;
        Integer value = getExperimentValue(experimentKey);
        if (value != null) {
            enabled = value.intValue() > 0;
        }
        flagCache.put(experimentKey, enabled);
        return enabled;
    }

    /**
     * Null for an empty key or disabled remote config; otherwise reads "exp_" plus the key, source
     * 1 before source 2.
     */
    public static Integer getExperimentValue(String experimentKey) {
        if (experimentKey.isEmpty()) {
            return null;
        }

        RemoteConfig rc = RemoteConfig.getInstance();
        if (!rc.enabled) {
            return null;
        }

        String keyName = "exp_" + experimentKey;
        Integer value = (Integer) rc.getValue(keyName, Integer.class, 1);
        if (value == null) {
            value = (Integer) rc.getValue(keyName, Integer.class, 2);
        }
        return value;
    }
}
