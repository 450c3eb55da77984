/*
 * Keeps one shared ApiClient per name: getClient creates it on first request through
 * computeIfAbsent, so concurrent callers asking for the same name get the same instance.
 */
package com.tapsdk.tapad;

import java.util.concurrent.ConcurrentHashMap;

/** One ApiClient per name. */
public final class ApiClientProvider {
    private final ConcurrentHashMap<String, ApiClient> clients = new ConcurrentHashMap<>();

    public static final class Holder {
        public static final ApiClientProvider INSTANCE = new ApiClientProvider();
    }

    public ApiClient getClient(String name) {
        return clients.computeIfAbsent(name, ApiClient::new);
    }
}
