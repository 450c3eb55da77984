/*
 * The ad formats the SDK records against each loaded ad.
 */
package com.tapsdk.tapad;

public enum AdType {
    Banner,
    InterstitialAd,
    SplashAd,
    RewardedAd
}
