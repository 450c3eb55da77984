package com.tapsdk.tapad.model.entities;

/**
 * The bid answer's trace, sent back with every event of an ad.
 */
public class TrackBackData {
    public final String traceId;
    public final String payload;
    public final long spaceId;

    public TrackBackData(String traceId, String payload, long spaceId) {
        this.traceId = traceId;
        this.payload = payload;
        this.spaceId = spaceId;
    }
}
