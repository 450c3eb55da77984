package com.tapsdk.tapad;

import android.text.TextUtils;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * What the banner info card shows of an ad: its app's name, subtitle and icon, each falling back
 * to the ad's own title, description and icon.
 */
public final class AppInfo {
    public final String name;
    public final String subtitle;
    public final String iconUrl;

    private AppInfo(String name, String subtitle, String iconUrl) {
        this.name = name;
        this.subtitle = subtitle;
        this.iconUrl = iconUrl;
    }

    /** Null when the ad names nothing to show. */
    public static AppInfo from(AdInfo adInfo) {
        if (adInfo == null) return null;
        com.tapsdk.tapad.model.entities.AppInfo app = adInfo.appInfo;
        String name = app != null && !TextUtils.isEmpty(app.name) ? app.name : adInfo.title;
        if (TextUtils.isEmpty(name)) return null;
        return new AppInfo(name,
                app != null && !TextUtils.isEmpty(app.subtitle) ? app.subtitle : adInfo.desc,
                app != null && !TextUtils.isEmpty(app.iconUrl) ? app.iconUrl : adInfo.iconUrl);
    }
}
