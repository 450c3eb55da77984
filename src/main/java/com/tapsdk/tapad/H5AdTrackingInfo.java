package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;

/**
 * The playable (H5) ad the MRAID bridge reports on, with the last volume and exposure it heard.
 */
public final class H5AdTrackingInfo {
    public String requestId;
    public String trackId;
    public String adType;
    public float audioVolume = 1.0F;
    public float exposedPercentage;

    public void trackGoogleExit(String callbackId, String exitUrl) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("request_id", requestId);
        attributes.put("track_id", trackId);
        attributes.put("ad_type", adType);
        attributes.put("callback_id", callbackId);
        attributes.put("exit_url", exitUrl);
        EventTracker.getInstance().trackEvent("mraid_google_exit", attributes);
    }
}
