package com.tapsdk.tapad;

/**
 * The media's hook, called before the SDK leaves the app for an ad click.
 */
public interface MediaPreConversionHook {
    /** url is where the click leads (a deep link or a web page). */
    void onPreJump(String url);
}
