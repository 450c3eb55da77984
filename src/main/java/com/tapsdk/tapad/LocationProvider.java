package com.tapsdk.tapad;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

/**
 * Singleton via Holder. At most one request runs at a time: locating is checked and set under the
 * class lock, and either callback clears it.
 */
public final class LocationProvider {
    public volatile boolean locating = false;
    /**
     * -1 means no request is in flight. costTime holds the duration of the last successful request
     * in milliseconds.
     */
    public long startTime = -1;
    public long costTime = 0;

    public TapAdLocation location = null;

    public TapAdLocation lastLocation = null;

    /** The media's location, used while none has been located; set by AdBidLoader. */
    public TapAdLocation customLocation = null;
    public long locationTime = 0;

    public static final class Holder {
        public static final LocationProvider instance = new LocationProvider();
    }

    public final void requestLocation() {
        synchronized (LocationProvider.class) {
            if (!this.locating) {
                this.locating = true;
                this.startTime = System.currentTimeMillis();
                Context appCtx = AppContextHolder.context;
                LocationCallback locationCallback = new LocationCallback() {
                    @Override
                    public final void onError(Exception e) {
                        e.getMessage();
                        LocationProvider.this.locating = false;
                        LocationProvider.this.startTime = -1;
                    }

                    @Override
                    public final void onSuccess(Object result) {
                        Location location2 = (Location) result;
                        Objects.toString(location2);
                        // Only success replaces location, so an error leaves the previous value in
                        // place.
                        LocationProvider.this.location = new TapAdLocation(location2.getLatitude(), location2.getLongitude(), location2.getAccuracy());
                        LocationProvider.this.locating = false;
                        LocationProvider.this.costTime = System.currentTimeMillis() - LocationProvider.this.startTime;
                        LocationProvider.this.startTime = -1;
                    }
                };
                LocationManager locationManager = LocationHelper.locationManager;
                if (appCtx == null) {
                    // Without an application context the request fails at once, which clears
                    // locating so a later call can retry.
                    locationCallback.onError(new RuntimeException("invalid params"));
                } else {
                    // The lookup task runs on the main thread.
                    new Handler(Looper.getMainLooper()).post(new LocationTask(appCtx, locationCallback));
                }
            }
        }
    }
}
