/*
 * Resolves the device location once and hands it to a LocationCallback. run checks the permission
 * first, then takes the last known fix from LocationHelper when there is one. Otherwise it asks
 * the first enabled provider for a single update on the main looper and arms a timeout on the same
 * looper. Every exit goes through finish, including a thrown exception, and finish passes only the
 * first outcome on, so a fix that comes after the timeout, or a timeout that comes after a fix, is
 * dropped.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Looks the device up on the main thread: the last known position when there is one, else one
 * fresh fix, given up after TIMEOUT_MS. The callback is told exactly once.
 */
public final class LocationTask implements Runnable {
    private static final long TIMEOUT_MS = 30000;
    private final Context context;
    private final LocationCallback callback;
    /**
     * Set by the first finish call and never reset, so an instance reports at most once; running
     * it a second time reports nothing.
     */
    private boolean done;

    public LocationTask(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            if (!LocationHelper.permitted(context)) {
                finish(null, new SecurityException("no location permission"));
                return;
            }
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            LocationHelper.locationManager = manager;
            Location last = LocationHelper.lastKnown(manager);
            List<String> providers = manager.getProviders(true);
            String provider = providers.isEmpty() ? null : providers.get(0);
            // A cached fix wins even when no provider is enabled. With neither, the error goes
            // out; the exception is built in both cases, but finish ignores it when last is
            // non-null.
            if (last != null || provider == null) {
                finish(last, new IllegalStateException("no location provider"));
                return;
            }
            final LocationListener listener = location -> finish(location, null);
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            // After TIMEOUT_MS the listener is unregistered and an error is reported; if a fix
            // already arrived, done turns this into a no-op.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                manager.removeUpdates(listener);
                finish(null, new IllegalStateException("no location within " + TIMEOUT_MS + " ms"));
            }, TIMEOUT_MS);
        } catch (Exception e) {
            // Any exception in run, such as a SecurityException from requestSingleUpdate, ends as
            // onError with a null location.
            finish(null, e);
        }
    }

    private void finish(Location location, Exception error) {
        if (done) {
            return;
        }
        done = true;
        if (location != null) {
            callback.onSuccess(location);
        } else {
            callback.onError(error);
        }
    }
}
