/*
 * Sends analytics events to the ad server. Each typed method builds a parameter map and passes it
 * to trackEvent. trackEvent wraps the map in JSON with the event id and a timestamp and queues a
 * POST to /event on a single daemon thread. The shared instance comes from getInstance, and the
 * enabled flag turns all tracking off at once.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's event tracker: every event is uploaded to the ad server.
 */
public final class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public volatile boolean enabled = true;
    /**
     * One daemon worker sends uploads in the order they were queued and does not keep the process
     * alive.
     */
    private final ExecutorService uploader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tapad-events");
        thread.setDaemon(true);
        return thread;
    });

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Uploads {"event", "timestamp", "params"} to the ad server's /event on the tracker's own
     * thread. Failures are logged, never thrown.
     */
    public void trackEvent(String eventId, Map<String, ?> params) {
        // When tracking is disabled, the event is dropped before any JSON is built.
        if (!enabled) {
            return;
        }
        try {
            // The JSON is built on the caller's thread, so the worker only sends it; a null params
            // map becomes an empty object.
            final JSONObject event = new JSONObject()
                    .put("event", eventId)
                    .put("timestamp", System.currentTimeMillis())
                    .put("params", new JSONObject(params == null ? new HashMap<String, Object>() : params));
            uploader.execute(() -> {
                try {
                    // Every upload goes through the client named TapAdSDK, with two empty maps and
                    // a body mapper that returns its input unchanged.
                    ApiClientProvider.Holder.INSTANCE.getClient("TapAdSDK").post(
                            body -> body, "/event", new HashMap<>(), new HashMap<>(), event);
                } catch (Exception e) {
                    TapADLogger.e("event upload failed: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            // A failure while building or queueing the event is logged, and the event is dropped.
            TapADLogger.e("event " + eventId + " not tracked", e);
        }
    }

    public void trackRequest(String requestId, long spaceId, AdType adType, Map<String, ?> params) {
        // The caller's map is copied, so it is not changed. request_id, space_id and ad_type
        // overwrite caller keys with the same names, and params and adType must be non-null.
        HashMap<String, Object> event = new HashMap<>(params);
        event.put("request_id", requestId);
        event.put("space_id", spaceId);
        event.put("ad_type", adType.name());
        trackEvent("ad_request", event);
    }

    public void trackClick(String trackBackData, String trackId, AdType adType, Map<String, ?> extras) {
        // Extras are added last here, so an extras key such as track_id overrides the named value
        // unless that extra is null.
        trackEvent("ad_click", new EventParamsBuilder().trackBackData(trackBackData).trackId(trackId)
                .adType(adType).extras(extras).build());
    }

    public void trackExposure(String trackBackData, String trackId, int visiblePercent, long visibleMillis,
                              Map<String, ?> extras) {
        // visiblePercent and visibleMillis are boxed primitives, so they are never null and always
        // sent.
        trackEvent("ad_exposure", new EventParamsBuilder().trackBackData(trackBackData).trackId(trackId)
                .put(visiblePercent, "visible_percent").put(visibleMillis, "visible_millis")
                .extras(extras).build());
    }

    public void trackShortcutEvent(String requestId, String trackId, String scene, String shortcutId, String action,
                                   boolean shown, Map<String, ?> params) {
        // Both shortcut overloads send the same event id and differ only in one extra field:
        // shown, or duration_ms, which is left out when null.
        trackEvent("reward_shortcut_event", shortcutParams(requestId, trackId, scene, shortcutId, action, params)
                .put(shown, "shown").build());
    }

    public void trackShortcutEvent(String requestId, String trackId, String scene, String shortcutId, String action,
                                   Long durationMs, Map<String, ?> params) {
        trackEvent("reward_shortcut_event", shortcutParams(requestId, trackId, scene, shortcutId, action, params)
                .put(durationMs, "duration_ms").build());
    }

    public void trackShortcutAction(String requestId, String trackId, String scene, String shortcutId, String action,
                                    String buttonText, String result, Long durationMs, Map<String, ?> params) {
        trackEvent("reward_shortcut_action", shortcutParams(requestId, trackId, scene, shortcutId, action, params)
                .put(buttonText, "button_text").put(result, "result").put(durationMs, "duration_ms").build());
    }

    private static EventParamsBuilder shortcutParams(String requestId, String trackId, String scene, String shortcutId,
                                                     String action, Map<String, ?> params) {
        // Caller params go in first, so the named fields overwrite caller keys with the same
        // names.
        return new EventParamsBuilder().extras(params).put(requestId, "request_id").trackId(trackId)
                .put(scene, "scene").put(shortcutId, "shortcut_id").put(action, "action");
    }
}
