/*
 * Receives the outcome of a pin request as a PinResult.
 */
package com.tapsdk.tapad;

public interface PinCallback {
    void onResult(PinResult result);
}
