package com.tapsdk.tapad;

/** The outcome of a location lookup; onSuccess gets an android.location.Location. */
public interface LocationCallback {
    void onError(Exception e);

    void onSuccess(Object result);
}
