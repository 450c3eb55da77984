package com.tapsdk.tapad;

/** Each AdBidLoader holds one; it keeps no state yet. */
public final class TrackerHelper {
}
