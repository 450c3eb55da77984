/*
 * Posts the media id, device id and SDK version to the ad server's config endpoint and loads the
 * answer into the shared RemoteConfig. Later calls then return that instance without a new
 * request.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;

import org.json.JSONObject;

import java.util.HashMap;

/** Fetches the remote config from the ad server into RemoteConfig. */
public final class AdConfigManager {
    /**
     * Set only after a successful update, so a failed fetch is tried again on the next call.
     */
    private volatile boolean fetched;

    /**
     * Created the first time Holder is loaded, which the JVM does at most once.
     */
    public static final class Holder {
        public static final AdConfigManager INSTANCE = new AdConfigManager();
    }

    /** Fetches on first use; null while the config has never been had. */
    public synchronized RemoteConfig getConfig(TapAdConfig config, boolean refresh) {
        // The method is synchronized, so concurrent first callers wait for one fetch instead of
        // posting several.
        if (!fetched) {
            try {
                JSONObject body = new JSONObject()
                        .put("media_id", config.mMediaId)
                        .put("device_id", DeviceIdManager.INSTANCE.getDeviceId())
                        .put("sdk_version", TapAdSdk.getVersion());
                // This is a blocking network call; any failure, including a non-2xx answer or a
                // bad JSON body, arrives as the RuntimeException caught below.
                JSONObject answer = ApiClientProvider.Holder.INSTANCE.getClient("TapAdSDK").post(
                        JSONObject::new, "/ad-config/config", new HashMap<>(), new HashMap<>(), body);
                RemoteConfig.getInstance().update(answer);
                fetched = true;
            } catch (Exception e) {
                TapADLogger.e("remote config: " + e.getMessage());
                return null;
            }
        }
        return RemoteConfig.getInstance();
    }
}
