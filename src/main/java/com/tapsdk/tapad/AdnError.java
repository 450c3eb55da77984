package com.tapsdk.tapad;

/** An SDK-internal failure as reported: its kind (with the numeric code) and description. */
public final class AdnError {
    public final ErrorType errorCode;
    public final String errorDesc;

    AdnError(ErrorType errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }
}
