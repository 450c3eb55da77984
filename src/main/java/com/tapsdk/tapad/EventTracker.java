package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's event tracker: every event is uploaded to the ad server.
 */
public final class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public volatile boolean enabled = true;

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String eventId, Map<String, ?> params) {
        // TODO(core): upload to the ad server.
    }

    public void trackRequest(String requestId, long spaceId, AdType adType, Map<String, ?> params) {
        HashMap<String, Object> event = new HashMap<>(params);
        event.put("request_id", requestId);
        event.put("space_id", spaceId);
        event.put("ad_type", adType.name());
        trackEvent("ad_request", event);
    }

    public void trackClick(String trackBackData, String trackId, AdType adType, Map<String, ?> extras) {
        trackEvent("ad_click", new EventParamsBuilder().trackBackData(trackBackData).trackId(trackId)
                .adType(adType).extras(extras).build());
    }

    public void trackExposure(String trackBackData, String trackId, int visiblePercent, long visibleMillis,
                              Map<String, ?> extras) {
        trackEvent("ad_exposure", new EventParamsBuilder().trackBackData(trackBackData).trackId(trackId)
                .put(visiblePercent, "visible_percent").put(visibleMillis, "visible_millis")
                .extras(extras).build());
    }
}
