package com.tapsdk.tapad;

/** The kinds of SDK-internal failure ErrorReporter reports. */
public final class ErrorType {
    public static final AdnError FAIL_TO_GET_AD_INFO = new AdnError(new ErrorType(10001), "fail to get ad info");

    public final int code;

    private ErrorType(int code) {
        this.code = code;
    }
}
