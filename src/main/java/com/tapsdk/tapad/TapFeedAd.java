package com.tapsdk.tapad;

/**
 * A feed ad; nothing in this program loads one.
 */
public interface TapFeedAd {
    interface AdInteractionListener {
    }
}
