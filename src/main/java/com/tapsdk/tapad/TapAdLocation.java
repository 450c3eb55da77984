/*
 * An immutable location the media can pass to the SDK through
 * TapAdCustomController.getTapAdLocation.
 */
package com.tapsdk.tapad;

public final class TapAdLocation {
    public final double latitude;
    public final double longitude;
    /** In meters. */
    public final float accuracy;

    public TapAdLocation(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
