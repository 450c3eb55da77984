package com.tapsdk.tapad;

/**
 * What the media lets the SDK read from the device. Every permission is allowed unless the media
 * overrides it; the media's own values (location, IMEI, OAID) are empty unless given.
 */
public abstract class TapAdCustomController {
    public boolean isCanUseLocation() {
        return true;
    }

    /** The location to send when the SDK may not locate the device itself. */
    public TapAdLocation getTapAdLocation() {
        return null;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    /** The IMEI to send when the SDK may not read the phone state itself. */
    public String getDevImei() {
        return "";
    }

    public String getDevOaid() {
        return "";
    }

    public boolean isCanUseWifiState() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public boolean isCanUseWriteExternal() {
        return true;
    }

    /** Whether the list of installed apps may be read and sent. */
    public boolean alist() {
        return true;
    }
}
