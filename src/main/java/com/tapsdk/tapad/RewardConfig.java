package com.tapsdk.tapad;

import org.json.JSONObject;

/**
 * The reward popup settings an ad carries: which popup shows, when, and its timings.
 */
public class RewardConfig {
    /** Popup type 1 to 5. */
    public int type;
    /** Seconds on the ad's page that earn the reward. */
    public int watchSeconds;
    /** Seconds of video played before the popup shows. */
    public int watchedSeconds;
    /** Seconds a download takes off the video. */
    public int shortenedSeconds;
    /** Turntable: seconds before the popup gives up by itself. */
    public int giveUpSeconds;
    public long spinDurationMs;
    public long dismissDelayMs;
    /** 1: a close link shows after closeCountdownSeconds; else a give-up countdown of closeFallbackSeconds. */
    public int closeMode;
    public int closeCountdownSeconds;
    public int closeFallbackSeconds;
    /** Corner of the timing text: 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right. */
    public int gravity;
    public int topMarginDp;
    public String handAnimationUrl;
    public String motionUrl;
    public NotificationConfig notification;

    /** Null when the ad has no popup settings. */
    public static RewardConfig fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        RewardConfig config = new RewardConfig();
        config.type = json.optInt("type");
        config.watchSeconds = json.optInt("watch_seconds", 15);
        config.watchedSeconds = json.optInt("watched_seconds", 5);
        config.shortenedSeconds = json.optInt("shortened_seconds", 10);
        config.giveUpSeconds = json.optInt("give_up_seconds", 10);
        config.spinDurationMs = json.optLong("spin_duration_ms", 3000);
        config.dismissDelayMs = json.optLong("dismiss_delay_ms", 1000);
        config.closeMode = json.optInt("close_mode");
        config.closeCountdownSeconds = json.optInt("close_countdown_seconds", 3);
        config.closeFallbackSeconds = json.optInt("close_fallback_seconds");
        config.gravity = json.optInt("gravity", 1);
        config.topMarginDp = json.optInt("top_margin_dp", 16);
        config.handAnimationUrl = json.optString("hand_animation_url", null);
        config.motionUrl = json.optString("motion_url", null);
        JSONObject notification = json.optJSONObject("notification");
        if (notification != null) {
            config.notification = new NotificationConfig();
            config.notification.topMarginDp = notification.optInt("top_margin_dp", 24);
            config.notification.showMs = notification.optLong("show_ms", 5000);
            config.notification.vibrate = notification.optBoolean("vibrate");
        }
        return config;
    }
}
