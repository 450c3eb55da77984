/*
 * Stores the device id assigned by the ad server in the app's preferences. When one is stored, it
 * wraps that id in the bid request's AdnDevice message. getInstance keeps one manager per
 * application context and rebuilds it when the context differs.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.protobuf.GeneratedMessageLite;

/** Keeps the device id the ad server assigns (adn_did) and sends it back with each bid. */
public final class AdnDeviceManager {
    private static AdnDeviceManager instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AdnDeviceManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("tapad_adn_device", Context.MODE_PRIVATE);
    }

    public static synchronized AdnDeviceManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The comparison is by reference, so a different application context object gets a new
        // manager over its own preferences.
        if (instance == null || instance.context != appContext) {
            instance = new AdnDeviceManager(appContext);
        }
        return instance;
    }

    /** null until the server has assigned an id. */
    public TapAdReq.AdnDevice buildAdnDevice() {
        String adnDid = prefs.getString("adn_did", null);
        // A missing or empty id gives null, so an empty string is not sent as a device id.
        if (TextUtils.isEmpty(adnDid)) {
            return null;
        }
        GeneratedMessageLite.Builder<TapAdReq.AdnDevice> builder = TapAdReq.AdnDevice.newBuilder();
        // copyOnWrite is called before the builder's instance is set directly, so the message
        // being built is the one that changes.
        builder.copyOnWrite();
        TapAdReq.AdnDevice.setAdnDid(builder.instance, adnDid);
        return builder.build();
    }

    public void saveAdnDid(String adnDid) {
        // apply writes to disk in the background, but the in-memory preferences hold the new id at
        // once, so buildAdnDevice sees it right away.
        prefs.edit().putString("adn_did", adnDid).apply();
    }
}
