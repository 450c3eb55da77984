package com.tapsdk.tapad;

/**
 * Dispatched to an AdController when its ad is destroyed: the download stops and the callbacks
 * are told once (idle / canceled) and dropped.
 */
public final class ReleaseEvent {
}
