/*
 * Exercises the reward popup over a rewarded video in the game app through Device, which acts as
 * the Android system. open launches AppActivity while the ad server is stopped, so nothing can be
 * preloaded. It then restarts the server on the same port, asks the game bridge to show the
 * space's ad and advances the clock until the popup fragment appears. Tests read and tap the
 * screen by text or id and leave for the ad's page and come back through away. They check the
 * states the bridge sends to script and the events and requests the server recorded. The port is
 * kept from setUp so that URLs already handed to the SDK stay valid after each restart.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.cocos.game.AppActivity;
import com.cocos.game.EchoDungeonApplication;
import com.cocos.host.Device;
import com.cocos.lib.JsbBridgeWrapper;
import com.tapsdk.stub.AdServer;
import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardPopupTest {
    /**
     * Payloads the bridge sends to script, such as the completed state for a request id.
     */
    private final List<String> states = new ArrayList<>();
    private final AdServer server = new AdServer();
    /**
     * One Device per test; tearDown ends its activities.
     */
    private final Device device = new Device();
    private Application app;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The chosen port is kept so that open can restart the server on it.
        port = server.start(0);
        UrlConfig.baseUrl = server.url();
        // Every video lasts VIDEO_SECONDS, long enough for the popup to appear a few seconds in.
        Device.mediaPlays(AdServer.VIDEO_SECONDS * 1000);
        // The listener is cleared in tearDown so it does not collect payloads for other tests.
        JsbBridgeWrapper.getInstance().setScriptListener((event, payload) -> states.add(payload));
        EchoDungeonApplication.storePrivacyDecision(app, true);
    }

    @After
    public void tearDown() {
        device.close();
        server.stop();
        JsbBridgeWrapper.getInstance().setScriptListener(null);
    }

    /** The game shows an ad of the space (nothing is preloaded: the server is away at start); 3 s in, the popup. */
    private RewardPopupDialog open(long space) throws Exception {
        // Stopping the server and closing the device ends the previous launch, so each open in a
        // loop starts from a fresh AppActivity with nothing loaded.
        server.stop();
        device.close();
        device.launch(AppActivity.class);
        device.settle();
        // The same port keeps UrlConfig.baseUrl valid.
        server.start(port);
        // The requestId is "r" plus the space, such as "r100011", which the completed-state
        // assertions expect back.
        JsbBridgeWrapper.getInstance().dispatchScriptEvent("echo.rewarded.show",
                "{\"requestId\":\"r" + space + "\",\"spaceId\":\"" + space + "\"}");
        device.settle();
        // Advances in 500 ms steps for up to 10 s; if no popup appears it returns null and the
        // caller fails on first use.
        for (int waited = 0; waited < 10000 && popup() == null; waited += 500) {
            device.advance(500);
        }
        return popup();
    }

    private RewardPopupDialog popup() {
        Activity top = device.top();
        // The popup is found by its "reward_popup" tag in the top activity; any top activity that
        // is not a FragmentActivity gives null.
        return top instanceof FragmentActivity ? (RewardPopupDialog) ((FragmentActivity) top)
                .getSupportFragmentManager().findFragmentByTag("reward_popup") : null;
    }

    /** The player stays on the ad's page, where the popup's button took them, for the given time and comes back. */
    private void away(long millis) {
        device.advance(millis);
        // back is false when the app never left, so this also proves the earlier tap sent the
        // player out of the app.
        assertTrue(device.back());
    }

    private boolean shows(String text) {
        // The screen text covers every shown window, so a text in a lower window counts too.
        return device.screen().contains(text);
    }

    private boolean tracked(String event, String action) {
        for (JSONObject uploaded : server.events) {
            JSONObject params = uploaded.optJSONObject("params");
            // A null action matches any action of the event.
            if (event.equals(uploaded.optString("event")) && (action == null || action.equals(params.optString("action")))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eachTypeOpensOverTheVideoWithItsTextsAndTheAd() throws Exception {
        // Spaces 100010..100014: types 1 to 5; 100020: type 1 with the banner; 100030: with hand and motion.
        String[] texts = {"我要加速", "5 秒更快拿奖励", "去浏览 5 秒", "10 秒后自动放弃", "浏览广告 提前领奖"};
        for (int type = 1; type <= 5; type++) {
            // 100009 + type maps types 1 to 5 to spaces 100010 to 100014.
            RewardPopupDialog popup = open(100009 + type);
            assertEquals(type, popup.rewardConfig.type);
            assertTrue(texts[type - 1], shows(texts[type - 1]));
            // The type 4 popup is not checked for app name and icon.
            if (type != 4) {
                assertTrue(shows("Echo Dungeon bonus") && shows("Rewarded video for space " + (100009 + type)));
                ImageView icon = popup.rootView.findViewById(R.id.tapad_reward_pop_up_app_icon);
                assertTrue(icon.getDrawable() instanceof BitmapDrawable);
            }
        }
        RewardPopupDialog banner = open(100020);
        assertTrue(banner.rootView.findViewById(R.id.tapad_reward_popup_notification_container).isShown());
        assertTrue(banner.notificationLayout.vibrator != null);
        RewardPopupDialog hand = open(100030);
        assertTrue(hand.rootView.findViewById(R.id.tapad_reward_popup_btn_hand).isShown());
        // The motion JSON request shows the hand popup loaded its animation from the server.
        assertTrue(server.requests.contains("GET /popup/motion.json"));
        // A popup without settings closes at once.
        RewardPopupDialog empty = new RewardPopupDialog();
        empty.show(((FragmentActivity) device.top()).getSupportFragmentManager(), "empty");
        device.settle();
        assertFalse(empty.isAdded());
    }

    @Test
    public void buttonOpensThePageAndTheWatchTimeEarnsTheReward() throws Exception {
        RewardPopupDialog popup = open(100011);
        assertTrue(device.tap("去浏览"));
        // The most recent intent that left the app is the landing page, tagged with the popup's
        // track id.
        String page = device.leftApp.get(device.leftApp.size() - 1).getDataString();
        assertEquals(server.url() + "/landing?track_id=" + popup.trackId, page);

        away(2000);
        // About 3 of the 5 seconds are still to go.
        assertTrue(popup.durationMs > 2000 && popup.durationMs <= 3000);
        assertTrue(shows("只需再看 " + popup.durationMs / 1000 + " 秒"));
        assertTrue(device.tap("继续浏览更快拿奖"));
        // Four more seconds away passes the remaining time, which earns the reward.
        away(4000);
        assertTrue(shows("恭喜获得奖励") && shows("已完成浏览 5 秒，提前获得奖励"));
        assertTrue(device.tap("关闭"));
        // The bridge reports completed for this request once the popup is closed.
        assertTrue(states.contains("{\"requestId\":\"r100011\",\"state\":\"completed\"}"));
    }

    @Test
    public void giveUpCountdownClosesThePopupAndTheVideoGoesOn() throws Exception {
        RewardPopupDialog popup = open(100012);
        assertTrue(shows("00:07 秒后自动放弃"));
        // Eight seconds pass the seven-second countdown, and the popup removes itself.
        device.advance(8000);
        assertFalse(popup.isAdded());
        // Further time lets the video run on until the close control can be tapped.
        device.advance(12000);
        assertTrue(device.tap("tapad_reward_close"));
        assertTrue(states.contains("{\"requestId\":\"r100012\",\"state\":\"completed\"}"));
    }

    @Test
    public void specialRewardPinsAShortcutToTheDeepLink() throws Exception {
        // Space 100057's deep link is one no app on the device opens.
        open(100057);
        // The pin attempt fails for this link, and so does the retry.
        assertTrue(device.tap("tapad_reward_popup_btn"));
        assertTrue(shows("无法创建快捷方式"));
        assertTrue(device.tap("重新添加"));
        assertTrue(shows("无法创建快捷方式"));

        // Space 100017's link opens an app that Device registered, so pinning succeeds.
        RewardPopupDialog popup = open(100017);
        assertTrue(shows("添加到桌面") && shows("免看广告 立即领奖"));
        assertTrue(device.tap("tapad_reward_popup_btn"));
        assertTrue(shows("快捷方式添加成功"));
        // The ShortcutManager shadow records pinned shortcuts; the first is the one just added.
        ShortcutInfo pinned = app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("echo_dungeon_reward", pinned.getId());
        assertEquals(Uri.parse(popup.adInfo.deepLink), pinned.getIntent().getData());

        assertTrue(device.tap("返回继续体验"));
        // After the continue button the popup fragment is gone while the video remains.
        assertNull(popup());
        assertTrue(device.tap("tapad_reward_close"));
        assertTrue(states.contains("{\"requestId\":\"r100017\",\"state\":\"completed\"}"));
        // Each step of the shortcut flow sent its own event: show, pin request, retry, pin result
        // and continue.
        assertTrue(tracked("reward_shortcut_event", "reward_popup_show"));
        assertTrue(tracked("reward_shortcut_action", "pin_request") && tracked("reward_shortcut_action", "retry"));
        assertTrue(tracked("reward_shortcut_pin_result", null) && tracked("5f0d33fb", null));
        assertTrue(tracked("reward_shortcut_event", "continue_after_reward"));
        // Impression and shortcut tracking URLs carry the track id, and the shortcut one also
        // carries the space id.
        assertTrue(server.requests.contains("GET /track/impression?track_id=" + popup.trackId));
        assertTrue(server.requests.contains("GET /track/shortcut?track_id=" + popup.trackId + "&space_id=100017"));
    }

    @Test
    public void turntableSpinsAndCloses() throws Exception {
        RewardPopupDialog popup = open(100013);
        // The wheel ignores taps within a second (wall clock) of its opening.
        Thread.sleep(1000);
        // The wheel image is tapped by its id name.
        assertTrue(device.tap("tapad_reward_popup_turntable_img"));
        device.advance(2000);
        // 1800 degrees is five full turns, reached once 2000 ms have passed on the looper clock.
        assertEquals(1800f, popup.rootView.findViewById(R.id.tapad_reward_popup_turntable_img).getRotation(), 0f);
        // The close comes from a timer thread 500 ms after the spin.
        Thread.sleep(700);
        // settle runs the close that the timer thread posted, after which the popup is no longer
        // added.
        device.settle();
        assertFalse(popup.isAdded());
    }
}
