package com.tapsdk.tapad;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class DeviceIdProvider {
    public final ExtraIdSource extraIdSource = new ExtraIdSource();

    public static final class Holder {
        public static final DeviceIdProvider INSTANCE = new DeviceIdProvider();
    }

    /** "" when the media does not allow it or there is none. */
    public String getAndroidId() {
        Context context = AppContextHolder.context;
        TapAdConfig config = TapAdImpl.config();
        if (context == null || config == null || !config.mCustomController.isCanUseAndroidId()) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** An id that needs no permission: a hash of the build's hardware fields, made on first use. */
    public static final class ExtraIdSource {
        private String value;

        public synchronized String getValue() {
            if (value == null) {
                value = HashUtils.hash(Build.BOARD + "/" + Build.BRAND + "/" + Build.DEVICE + "/"
                        + Build.HARDWARE + "/" + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.PRODUCT);
            }
            return value;
        }
    }
}
