package com.tapsdk.tapad;

import android.content.Context;

/**
 * The ad server's address: the string resource dirichlet_ad_server_url, read when the SDK starts
 * unless already set (tests set it).
 */
public final class UrlConfig {
    public static volatile String baseUrl;
    public static final String googleExitPath = "/exit";

    private UrlConfig() {
    }

    static void load(Context context) {
        if (baseUrl == null) {
            baseUrl = context.getString(R.string.dirichlet_ad_server_url);
        }
    }
}
