package com.tapsdk.tapad;

/**
 * Hears an interstitial ad's view: shown, validly shown (once), or failed to build.
 */
public interface InterstitialListener {
    void onAdShow();

    void onAdValidShow();

    void onAdError(Exception e);
}
