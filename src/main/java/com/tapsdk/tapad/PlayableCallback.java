package com.tapsdk.tapad;

/**
 * What the page of a playable ad reports through the MRAID bridge.
 */
public interface PlayableCallback {
    void onGameReady();

    void onInstall();

    void onGameEnd();

    void onRenderFail();
}
