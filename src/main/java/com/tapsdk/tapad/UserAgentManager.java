package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.util.concurrent.ConcurrentHashMap;

/** The platform's user agent, read once and kept by key. */
public final class UserAgentManager {
    private final ConcurrentHashMap<String, String> agents = new ConcurrentHashMap<>();

    public static final class Holder {
        public static final UserAgentManager INSTANCE = new UserAgentManager();
    }

    public static boolean isSupported(String key) {
        return SdkInfo.userAgentKey.equals(key);
    }

    /** The web view's user agent, or the HTTP stack's when there is no web view. */
    public void init() {
        Context context = AppContextHolder.context;
        if (context == null || agents.containsKey(SdkInfo.userAgentKey)) {
            return;
        }
        String agent;
        try {
            agent = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            agent = System.getProperty("http.agent");
        }
        if (!TextUtils.isEmpty(agent)) {
            agents.put(SdkInfo.userAgentKey, agent);
        }
    }

    public String getUserAgent(String key) {
        return key == null ? null : agents.get(key);
    }
}
