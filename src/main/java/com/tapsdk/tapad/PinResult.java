/*
 * Holds a PinStatus; ReportParams reports its name in lower case.
 */
package com.tapsdk.tapad;

public final class PinResult {
    public final PinStatus status;

    public PinResult(PinStatus status) {
        this.status = status;
    }
}
