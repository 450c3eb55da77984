package com.tapsdk.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Part of the ad-server stand-in: reward popup settings for the rewarded spaces from 100010 on.
 * With n = (space - 100010) % 40: popup type n % 5 + 1; a special reward (pin a shortcut to the
 * ad's deep link) when n / 5 is odd, the link echodungeon://, which the advertised app opens, or for
 * spaces 100050..100089 echoquest://, which nothing on the device opens; the notification banner
 * when n / 10 is odd; the hand and the background motion when n / 20 is odd. Serves the motion
 * under /popup/.
 */
public final class PopupRule implements AdServer.Rule {
    public static final long FIRST_POPUP_SPACE = 100010;

    @Override
    public boolean apply(JSONObject bidRequest, long spaceId, JSONObject ad) throws JSONException {
        if (spaceId < FIRST_POPUP_SPACE || spaceId > AdServer.LAST_REWARDED_SPACE) {
            return false;
        }
        int n = (int) ((spaceId - FIRST_POPUP_SPACE) % 40);
        String base = ad.getString("icon_url").replace("/media/icon.png", "");
        String trackId = ad.getString("track_id");
        JSONObject popup = new JSONObject()
                .put("type", n % 5 + 1)
                .put("watch_seconds", 5)
                .put("watched_seconds", 3)
                .put("shortened_seconds", 5)
                .put("give_up_seconds", 10)
                .put("spin_duration_ms", 2000)
                .put("dismiss_delay_ms", 500)
                .put("close_fallback_seconds", 8)
                .put("gravity", 1)
                .put("top_margin_dp", 16);
        if (n / 10 % 2 == 1) {
            popup.put("notification", new JSONObject().put("top_margin_dp", 24).put("show_ms", 5000).put("vibrate", true));
        }
        if (n / 20 % 2 == 1) {
            popup.put("hand_animation_url", base + "/popup/motion.json").put("motion_url", base + "/popup/motion.json");
        }
        ad.put("reward_popup", popup);
        if (n / 5 % 2 == 1) {
            String scheme = (spaceId - FIRST_POPUP_SPACE) / 40 % 2 == 1 ? "echoquest" : "echodungeon";
            ad.put("pinned", true)
                    .put("deep_link", scheme + "://reward?track_id=" + trackId)
                    .put("shortcut_id", "echo_dungeon_reward")
                    .put("shortcut_label", "Echo Dungeon")
                    .put("long_label", "Echo Dungeon: daily reward")
                    .put("reward_rules", new JSONArray().put(new JSONObject().put("step", 0)
                            .put("urls", new JSONArray().put(base + "/track/shortcut?track_id=" + trackId))))
                    .put("extra_rules", new JSONArray().put(new JSONObject().put("key", "space_id").put("value", String.valueOf(spaceId))));
        }
        return false;
    }

    /** GET /popup/motion.json. */
    static void serve(HttpExchange exchange) throws Exception {
        AdServer.send(exchange, 200, "application/json",
                Files.readAllBytes(Paths.get("stubs/host/com/tapsdk/stub/motion.json")));
    }
}
