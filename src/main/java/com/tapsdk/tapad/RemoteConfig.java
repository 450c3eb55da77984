package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values the ad server sets. Source 1 holds this run's values in memory; source 2 holds the last
 * config fetched from the server (AdConfigManager), kept in the app's preferences.
 */
public final class RemoteConfig {
    private static final RemoteConfig INSTANCE = new RemoteConfig();

    public volatile boolean enabled = true;
    private final ConcurrentHashMap<String, Object> session = new ConcurrentHashMap<>();

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    /** The value as cls (numbers and strings are converted); null when missing or not convertible. */
    public Object getValue(String key, Class<?> cls, int source) {
        Object raw = source == 1 ? session.get(key) : stored().opt(key);
        if (raw == null || raw == JSONObject.NULL) {
            return null;
        }
        if (cls.isInstance(raw)) {
            return raw;
        }
        String text = String.valueOf(raw);
        try {
            if (cls == String.class) {
                return text;
            }
            if (cls == Boolean.class) {
                return "true".equalsIgnoreCase(text) || (raw instanceof Number && ((Number) raw).doubleValue() != 0);
            }
            Number number = raw instanceof Number ? (Number) raw : Double.valueOf(text);
            if (cls == Integer.class) {
                return number.intValue();
            } else if (cls == Long.class) {
                return number.longValue();
            } else if (cls == Double.class) {
                return number.doubleValue();
            } else if (cls == Float.class) {
                return number.floatValue();
            }
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    /** Sets a value for this run (source 1). */
    public void putValue(String key, Object value, int source) {
        session.put(key, value);
    }

    /** The server's config replaces source 2; source 1 is cleared so values are read afresh. */
    void update(JSONObject config) {
        save(config);
        session.clear();
    }

    private SharedPreferences prefs() {
        Context context = AppContextHolder.context;
        if (context == null) {
            throw new IllegalStateException("SDK not started");
        }
        return context.getSharedPreferences("tapad_remote_config", Context.MODE_PRIVATE);
    }

    private JSONObject stored() {
        try {
            return new JSONObject(prefs().getString("config", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void save(JSONObject config) {
        prefs().edit().putString("config", config.toString()).apply();
    }
}
