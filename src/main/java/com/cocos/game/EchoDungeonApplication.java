/*
 * Application class that initializes the TapAd SDK at startup when allowed and offers static
 * helpers for the privacy decision, for ad settings read from string resources and for a stored ad
 * user id. The SDK is initialized at most once per process, guarded by a synchronized method and a
 * volatile flag, and only when the media id, media key and rewarded space id resources are set and
 * the user has accepted privacy. The privacy choice and the user id share one private preferences
 * file. A failed attempt at startup can be repeated by later calls once consent is stored.
 */
package com.cocos.game;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdSdk;

import java.util.UUID;

public final class EchoDungeonApplication extends Application {
    private static final String PRIVACY_PREFS = "echo_privacy";
    private static final String PRIVACY_ACCEPTED = "accepted";
    private static final String PRIVACY_DECIDED = "decided";
    private static final String AD_USER_ID = "ad_user_id";
    /**
     * Volatile so isAdSdkInitialized, which reads without the lock, sees the value written inside
     * the synchronized method.
     */
    private static volatile boolean adSdkInitialized;

    @Override
    public void onCreate() {
        super.onCreate();
        // Before consent this returns false and does nothing; ensureSdkAndLoader calls it again
        // later.
        initializeAdSdkIfAllowed(this);
    }

    /**
     * Decided is kept apart from accepted, so a user who declined (decided true, accepted false)
     * can be told apart from one never asked.
     */
    public static boolean isPrivacyDecisionStored(Context context) {
        return privacyPrefs(context).getBoolean(PRIVACY_DECIDED, false);
    }

    public static boolean isPrivacyAccepted(Context context) {
        return privacyPrefs(context).getBoolean(PRIVACY_ACCEPTED, false);
    }

    public static void storePrivacyDecision(Context context, boolean accepted) {
        privacyPrefs(context).edit()
                .putBoolean(PRIVACY_DECIDED, true)
                .putBoolean(PRIVACY_ACCEPTED, accepted)
                .apply();
    }

    /**
     * Synchronized so concurrent callers cannot both run TapAdSdk.init.
     */
    public static synchronized boolean initializeAdSdkIfAllowed(Context context) {
        if (adSdkInitialized) {
            return true;
        }
        // Configuration is checked before consent, and either failing leaves the flag false so a
        // later call can try again.
        if (!isAdSdkConfigured(context) || !isPrivacyAccepted(context)) {
            return false;
        }
        TapAdConfig config = new TapAdConfig.Builder()
                .withMediaId(configuredMediaId(context))
                .withMediaName(stringResource(context, "dirichlet_media_name"))
                .withMediaKey(stringResource(context, "dirichlet_media_key"))
                .withMediaVersion(applicationVersion(context))
                .enableDebug(isDebugBuild(context))
                .shakeEnabled(false)
                .withCustomController(new TapAdCustomController() {
                    // The controller denies location, phone state and external writes to the SDK
                    // while allowing Wi-Fi state and the Android id.
                    @Override
                    public boolean isCanUseLocation() {
                        return false;
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseWifiState() {
                        return true;
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return true;
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return false;
                    }
                })
                .build();
        // The application context is passed so the SDK does not hold on to an activity passed in
        // as context.
        TapAdSdk.init(context.getApplicationContext(), config);
        // Set only after init returns, so an exception from init leaves the SDK marked
        // uninitialized.
        adSdkInitialized = true;
        return true;
    }

    public static boolean isAdSdkInitialized() {
        return adSdkInitialized;
    }

    public static boolean isAdSdkConfigured(Context context) {
        // All three settings are required; a missing space id resource reads as "" and parses to
        // 0, which makes this false.
        return configuredMediaId(context) > 0
                && !stringResource(context, "dirichlet_media_key").trim().isEmpty()
                && configuredRewardedSpaceId(context) > 0;
    }

    public static long configuredRewardedSpaceId(Context context) {
        return parsePositiveLong(stringResource(context, "dirichlet_rewarded_space_id"));
    }

    public static String rewardedAdUserId(Context context) {
        SharedPreferences preferences = privacyPrefs(context);
        String stored = preferences.getString(AD_USER_ID, "");
        // The id is created once and then reused from preferences, so the ad network sees the same
        // user across sessions.
        if (stored != null && !stored.isEmpty()) {
            return stored;
        }
        String generated = "echo-" + UUID.randomUUID();
        preferences.edit().putString(AD_USER_ID, generated).apply();
        return generated;
    }

    public static String privacyPolicyUrl(Context context) {
        return stringResource(context, "echo_privacy_policy_url");
    }

    private static SharedPreferences privacyPrefs(Context context) {
        return context.getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE);
    }

    private static long configuredMediaId(Context context) {
        return parsePositiveLong(stringResource(context, "dirichlet_media_id"));
    }

    private static long parsePositiveLong(String value) {
        try {
            // Trims and clamps, for example " 42 " gives 42, "-5" gives 0, and "" or any
            // non-number gives 0.
            return Math.max(0, Long.parseLong(value.trim()));
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static String stringResource(Context context, String name) {
        // Resources are looked up by name at runtime, and a name that does not exist yields
        // identifier 0 and so an empty string.
        int resourceId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return resourceId == 0 ? "" : context.getString(resourceId);
    }

    private static boolean isDebugBuild(Context context) {
        // Reads the debuggable flag from the installed application info, so debug builds enable
        // the SDK's debug mode.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static String applicationVersion(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
            // A package without a version name reports an empty string.
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }
}
