package com.tapsdk.tapad;

public final class SdkInfo {
    /** The key the SDK's requests read their user agent under. */
    public static final String userAgentKey = "sdk";

    private SdkInfo() {
    }
}
