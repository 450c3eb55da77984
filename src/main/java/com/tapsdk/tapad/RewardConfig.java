package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.protobuf.GeneratedMessageLite;

import java.io.IOException;
import java.util.List;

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

    /**
     * Reads the popup settings ("reward_popup") and the special-reward fields of a bid answer's ad
     * into info; an ad without popup settings leaves rewardConfig null.
     */
    public static void read(GeneratedMessageLite ad, AdInfo info) {
        Fields fields;
        try {
            fields = Fields.of(ad);
        } catch (IOException e) {
            return;
        }
        info.pinned = fields.flag("pinned");
        info.shortcutId = fields.text("shortcut_id");
        info.shortcutLabel = fields.text("shortcut_label");
        info.longLabel = fields.text("long_label");
        info.disabledLabel = fields.text("disabled_label");
        info.shortcutConfig = fields.text("shortcut_config");
        for (Fields rule : fields.children("reward_rules")) {
            info.rewardRules.put(rule.integer("step", 0), rule.texts("urls"));
        }
        for (Fields param : fields.children("extra_rules")) {
            info.extraRules.put(param.text("key"), param.text("value"));
        }
        Fields popup = fields.child("reward_popup");
        if (popup == null) {
            return;
        }
        RewardConfig config = new RewardConfig();
        config.type = popup.integer("type", 0);
        config.watchSeconds = popup.integer("watch_seconds", 15);
        config.watchedSeconds = popup.integer("watched_seconds", 0);
        config.shortenedSeconds = popup.integer("shortened_seconds", 0);
        config.giveUpSeconds = popup.integer("give_up_seconds", 10);
        config.spinDurationMs = popup.integer("spin_duration_ms", 3000);
        config.dismissDelayMs = popup.integer("dismiss_delay_ms", 0);
        config.closeMode = popup.integer("close_mode", 0);
        config.closeCountdownSeconds = popup.integer("close_countdown_seconds", 0);
        config.closeFallbackSeconds = popup.integer("close_fallback_seconds", 0);
        config.gravity = popup.integer("gravity", 0);
        config.topMarginDp = popup.integer("top_margin_dp", 0);
        config.handAnimationUrl = popup.text("hand_animation_url");
        config.motionUrl = popup.text("motion_url");
        Fields notification = popup.child("notification");
        if (notification != null) {
            config.notification = new NotificationConfig();
            config.notification.topMarginDp = notification.integer("top_margin_dp", 0);
            config.notification.showMs = notification.integer("show_ms", 0);
            config.notification.vibrate = notification.flag("vibrate");
        }
        info.rewardConfig = config;
    }

    /** The ad message read again with the fields the popup needs (its wire form is unchanged). */
    public static final class Fields extends GeneratedMessageLite {
        static Fields of(GeneratedMessageLite message) throws IOException {
            return parse(new Fields(), message.toByteArray());
        }

        int integer(String name, int absent) {
            return has(name) ? (int) num(name) : absent;
        }

        String text(String name) {
            return has(name) ? str(name) : null;
        }

        boolean flag(String name) {
            return "true".equals(str(name));
        }

        List<String> texts(String name) {
            return strings(name);
        }

        Fields child(String name) {
            return msg(name, new Fields());
        }

        List<Fields> children(String name) {
            return list(name, Fields.class);
        }
    }
}
