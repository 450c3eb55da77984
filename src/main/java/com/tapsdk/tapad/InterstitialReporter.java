package com.tapsdk.tapad;

import android.content.res.Configuration;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

/**
 * Reports an interstitial ad's events; exposed is set once the exposure was sent.
 */
public final class InterstitialReporter {
    public final AdInfo adInfo;
    public boolean exposed;

    public InterstitialReporter(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    /** The orientation recorded in InterstitialContext for the ad being shown. */
    public String getOrientationName() {
        return InterstitialContext.getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public void trackClick(String buttonState) {
        if (adInfo == null) return;
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("orientation", getOrientationName());
        extras.put("button_state", buttonState);
        EventTracker.getInstance().trackClick(adInfo.trackBackData == null ? null : adInfo.trackBackData.payload,
                adInfo.trackId, AdType.InterstitialAd, extras);
    }
}
