package com.tapsdk.tapad;

/**
 * Events a host screen dispatches to an ad's AdController when it is paused or resumed.
 */
public final class HostEvents {
    public static final class Paused {
    }

    public static final class Resumed {
    }
}
