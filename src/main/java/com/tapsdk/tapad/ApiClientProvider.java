package com.tapsdk.tapad;

import java.util.concurrent.ConcurrentHashMap;

/** One ApiClient per name. */
public final class ApiClientProvider {
    private final ConcurrentHashMap<String, ApiClient> clients = new ConcurrentHashMap<>();

    public static final class Holder {
        public static final ApiClientProvider INSTANCE = new ApiClientProvider();
    }

    public ApiClient getClient(String name) {
        ApiClient client = clients.get(name);
        if (client == null) {
            clients.putIfAbsent(name, new ApiClient(name));
            client = clients.get(name);
        }
        return client;
    }
}
