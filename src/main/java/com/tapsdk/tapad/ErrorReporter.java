/*
 * Sends an internal ad error as one tracked event: code, description and stack trace form a
 * parameter map, extra entries merge over it, and when tracking is enabled the non-null entries go
 * out with a timestamp, a fixed error name and the throwable's message. Failures inside the try
 * are logged, not thrown.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public final class ErrorReporter {

    public static void reportJsonError(AdnError error, JSONException e) {
        reportInternalError(error, e, Collections.emptyMap());
    }

    public static void reportInternalError(AdnError error, Throwable e, Map<String, Object> others) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("adn_inter_error_code", error.errorCode.code);
        params.put("adn_inter_error_desc", error.errorDesc);
        params.put("adn_error_detail_str", ThrowableUtils.stackTrace(e));
        // Entries in others come last, so they replace same-named code, description or stack trace
        // entries.
        params.putAll(others);

        EventTracker et = EventTracker.getInstance();
        if (!et.enabled) return;
        try {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("timestamp", System.currentTimeMillis());
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Null values are dropped, and a "timestamp" entry in params replaces the one put
                // first.
                if (value != null) {
                    properties.put(key, value);
                }
            }
            properties.put("internal_error_name", "adn_internal_error");

            String errorMsg = e.getMessage();
            if (errorMsg != null) {
                properties.put("internal_error_message", errorMsg);
            }
            et.trackEvent("fd91a2d8", new HashMap<>(properties));
        } catch (Exception exception) {
            TapADLogger.e("ObservabilityManager: Error tracking standard exposure_origin", exception);
        }
    }
}
