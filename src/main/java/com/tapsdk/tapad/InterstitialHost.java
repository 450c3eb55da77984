package com.tapsdk.tapad;

/**
 * What an InterstitialView is built for: the InterstitialAdDelegate that creates it and takes the
 * host's lifecycle calls.
 */
public interface InterstitialHost {
}
