package com.tapsdk.tapad;

/**
 * All methods have empty bodies, so no callback is ever stored or removed.
 */
public abstract class ListenerRegistry {
    public static void register(AdController.DownloadCallback ignored) {
    }

    public static void unregister(AdController.DownloadCallback ignored) {
    }

    public static void unregisterLifecycleCallback(AdController.AdLifecycleCallback ignored) {
    }
}
