/*
 * Builds event parameter maps for reward popups. create puts in the popup type from the config and
 * the pinned flag and interaction type from the ad, skipping whichever source is null.
 * createPinResult adds request, track, outcome, attempt, timing and error fields on top of that
 * map and sends the result to EventTracker.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

/**
 * The parameters every reward popup event carries, and the pin-result event.
 */
public final class ReportParams {
    private ReportParams() {
    }

    public static HashMap<String, Object> create(AdInfo adInfo, RewardConfig config) {
        HashMap<String, Object> params = new HashMap<>();
        if (config != null) {
            params.put("popup_type", config.type);
        }
        if (adInfo != null) {
            params.put("special_reward", adInfo.pinned);
            params.put("interaction_type", adInfo.interactionType);
        }
        return params;
    }

    /** Builds the pin-result parameters and reports them. */
    public static void createPinResult(AdInfo adInfo, RewardConfig config, String trackId, PinResult result,
                                       int attempt, Long durationMs, String errorType, String errorMessage) {
        // A null result is reported as "error", otherwise as the lower-cased status name (TIMEOUT
        // becomes "timeout"). Each put takes the value first and the key second.
        HashMap<String, Object> params = new EventParamsBuilder()
                .extras(create(adInfo, config))
                .put(adInfo == null ? null : adInfo.requestId, "request_id")
                .trackId(trackId)
                .put(result == null ? "error" : result.status.name().toLowerCase(), "shortcut_result")
                .put(attempt, "shortcut_attempt")
                .put(durationMs, "duration_ms")
                .put(errorType, "error_type")
                .put(errorMessage, "error_message")
                .build();
        // Sent as the reward_shortcut_pin_result event.
        EventTracker.getInstance().trackEvent("reward_shortcut_pin_result", params);
    }
}
