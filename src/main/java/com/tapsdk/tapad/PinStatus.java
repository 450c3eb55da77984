/*
 * Outcomes of a pin request; ReportParams reports them lower-cased, e.g. already_pinned.
 */
package com.tapsdk.tapad;

public enum PinStatus {
    SUCCESS,
    ALREADY_PINNED,
    UNSUPPORTED,
    REJECTED,
    TIMEOUT
}
