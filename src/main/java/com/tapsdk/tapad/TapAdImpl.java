/*
 * Keeps the SDK's process-wide state: the config passed to init, the media's pre-jump hook and the
 * media global settings. Settings are kept in insertion order and written into config.data as a
 * JSON array by init and by every putMediaGlobalSettings call. Both run under the mediaSettings
 * lock, so settings put before or after init all end up in the data. init also records the
 * application context and loads the server URL before publishing the config.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.log.TapADLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TapAdImpl implements ITapAd {
    private static volatile TapAdConfig config;
    private static volatile MediaPreConversionHook preJumpHook;
    /**
     * Insertion order fixes the order of the JSON array; putting an existing key again replaces
     * its value in place.
     */
    private static final LinkedHashMap<String, String> mediaSettings = new LinkedHashMap<>();

    /** The config given to init; null before. */
    public static TapAdConfig config() {
        return config;
    }

    /** The media's hook to call before leaving the app for an ad click; null when none is set. */
    public static MediaPreConversionHook preJumpHook() {
        return preJumpHook;
    }

    @Override
    public void init(Context context, TapAdConfig config) {
        Context appContext = context.getApplicationContext();
        AppContextHolder.context = appContext != null ? appContext : context;
        UrlConfig.load(AppContextHolder.context);
        // This uses the same lock as putMediaGlobalSettings, so a setting put during init is
        // either already in this JSON or written to the config right after it is published.
        synchronized (mediaSettings) {
            config.data = settingsJson();
            TapAdImpl.config = config;
        }
        TapADLogger.d("SDK " + TapAdSdk.getVersion() + " started for media " + config.mMediaId);
    }

    @Override
    public void preJump(MediaPreConversionHook hook) {
        preJumpHook = hook;
    }

    /** Settings given before init are kept and reach the config when it comes. */
    @Override
    public void putMediaGlobalSettings(String key, String value) {
        synchronized (mediaSettings) {
            mediaSettings.put(key, value);
            if (config != null) {
                config.data = settingsJson();
            }
        }
    }

    /**
     * For settings a=1 and b=2 this returns [{"name":"a","value":"1"},{"name":"b","value":"2"}].
     * Both callers hold the mediaSettings lock while it iterates. A JSONException keeps the
     * entries added before it.
     */
    private static String settingsJson() {
        JSONArray settings = new JSONArray();
        try {
            for (Map.Entry<String, String> entry : mediaSettings.entrySet()) {
                settings.put(new JSONObject().put("name", entry.getKey()).put("value", entry.getValue()));
            }
        } catch (JSONException e) {
            TapADLogger.e("media settings", e);
        }
        return settings.toString();
    }
}
