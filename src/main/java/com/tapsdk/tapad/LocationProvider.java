/*
 * Runs at most one location request at a time. requestLocation, under the class lock, marks a
 * request as running, records its start time and posts a LocationTask to the main thread; the
 * callback clears the flag and, on success, stores the new location and how long the request took.
 * Calls made while a request runs do nothing.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

public final class LocationProvider {
    /**
     * Volatile, so a value cleared by the callback is seen by other threads; true from the start
     * of a request until its callback runs.
     */
    public volatile boolean locating = false;
    /**
     * -1 while no request is running.
     */
    public long startTime = -1;
    /**
     * Milliseconds the last successful request took; e.g. started at 1000 and succeeded at 1350
     * gives 350.
     */
    public long costTime = 0;

    public TapAdLocation location = null;

    public TapAdLocation lastLocation = null;

    /** The media's location, used while none has been located; set by AdBidLoader. */
    public TapAdLocation customLocation = null;
    public long locationTime = 0;

    public static final class Holder {
        public static final LocationProvider instance = new LocationProvider();
    }

    /**
     * Without an application context the error callback runs at once, still inside the lock, so
     * locating resets and a later call can retry. On error the previously stored location is kept.
     */
    public final void requestLocation() {
        synchronized (LocationProvider.class) {
            if (!this.locating) {
                this.locating = true;
                this.startTime = System.currentTimeMillis();
                Context appCtx = AppContextHolder.context;
                LocationCallback locationCallback = new LocationCallback() {
                    @Override
                    public final void onError(Exception e) {
                        LocationProvider.this.locating = false;
                        LocationProvider.this.startTime = -1;
                    }

                    @Override
                    public final void onSuccess(Object result) {
                        Location androidLocation = (Location) result;
                        LocationProvider.this.location = new TapAdLocation(androidLocation.getLatitude(), androidLocation.getLongitude(), androidLocation.getAccuracy());
                        LocationProvider.this.locating = false;
                        LocationProvider.this.costTime = System.currentTimeMillis() - LocationProvider.this.startTime;
                        LocationProvider.this.startTime = -1;
                    }
                };
                if (appCtx == null) {
                    locationCallback.onError(new RuntimeException("invalid params"));
                } else {
                    new Handler(Looper.getMainLooper()).post(new LocationTask(appCtx, locationCallback));
                }
            }
        }
    }
}
