package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The SDK's own device id: made once and kept in the app's preferences. */
public final class DeviceIdManager {
    public static final DeviceIdManager INSTANCE = new DeviceIdManager();

    /** null without an application context. */
    public synchronized String getDeviceId() {
        Context context = AppContextHolder.context;
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("tapad_device", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
