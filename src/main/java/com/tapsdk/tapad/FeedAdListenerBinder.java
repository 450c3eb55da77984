/*
 * Its one static method has an empty body and ignores both arguments.
 */
package com.tapsdk.tapad;

public abstract class FeedAdListenerBinder {
    public static void bindInteractionListener(TapFeedAd.AdInteractionListener ignored, TapFeedAd ignored2) {
    }
}
