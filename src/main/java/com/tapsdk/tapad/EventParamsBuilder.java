/*
 * Collects event parameters fluently into a map, skipping null values without notice. build
 * returns a copy, so the builder can still be used afterwards.
 */
package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds an event's parameters; null values are left out.
 */
public final class EventParamsBuilder {
    private final HashMap<String, Object> params = new HashMap<>();

    /**
     * The value comes before the key; a later put with the same key overwrites the earlier value.
     */
    public EventParamsBuilder put(Object value, String key) {
        if (value != null) {
            params.put(key, value);
        }
        return this;
    }

    public EventParamsBuilder trackBackData(String payload) {
        return put(payload, "track_back_data");
    }

    public EventParamsBuilder trackId(String trackId) {
        return put(trackId, "track_id");
    }

    public EventParamsBuilder adType(AdType adType) {
        return put(adType == null ? null : adType.name(), "ad_type");
    }

    public EventParamsBuilder extras(Map<String, ?> extras) {
        if (extras != null) {
            for (Map.Entry<String, ?> entry : extras.entrySet()) {
                // Extras go through put, so their null values are dropped too.
                put(entry.getValue(), entry.getKey());
            }
        }
        return this;
    }

    public HashMap build() {
        return new HashMap<>(params);
    }
}
