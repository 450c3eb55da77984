/*
 * Drives download ads end to end against a local ad server. One test runs the whole game app on
 * the simulated device, from the game's request for a rewarded ad to the install intent for the
 * downloaded APK. The other binds an info card to an ad controller directly. It checks what the
 * card shows, and which listener calls and tracking events follow, through download, pause,
 * resume, completion and install broadcasts. Each test starts the server afresh in setUp and
 * points UrlConfig.baseUrl at it.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.cocos.game.DirichletRewardedAds;
import com.cocos.host.Device;
import com.cocos.lib.JsbBridgeWrapper;
import com.tapsdk.stub.AdServer;
import com.tapsdk.tapad.internal.reward.RewardVideoActivity;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadAdTest {
    private final AdServer server = new AdServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // Port 0 picks a free port, and baseUrl takes whatever port was chosen.
        UrlConfig.baseUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A download ad loaded through the bid path (the stand-in fills spaces 100090..100099 so). */
    private AdInfo downloadAd(long spaceId) {
        // Initialises the SDK with media id 1000, loads bids for the space as a banner type, and
        // uses the first ad returned.
        TapAdConfig config = new TapAdConfig.Builder().withMediaId(1000).build();
        TapAdSdk.init(app, config);
        return (AdInfo) AdBidLoader.loadAds(new AdRequest.Builder().withSpaceId(spaceId).build(), config, AdType.Banner).get(0);
    }

    private JSONObject event(String name) throws Exception {
        // Waits up to 5 s for an event of that name, then returns the params of the earliest
        // match, so later repeats are ignored.
        Device.await(() -> server.events.stream().anyMatch(e -> name.equals(e.optString("event"))));
        return server.events.stream().filter(e -> name.equals(e.optString("event"))).findFirst().get().getJSONObject("params");
    }

    @Test
    public void rewardScreenDownloadsTheAppAndAsksToInstall() throws Exception {
        // Every media source plays for the server's video length, so the reward video ends on its
        // own.
        Device.mediaPlays(AdServer.VIDEO_SECONDS * 1000);
        Device device = new Device();
        try {
            // Keeps the port so the server can come back on the same one, which leaves baseUrl
            // valid.
            int port = Uri.parse(server.url()).getPort();
            // With the server down, the game's preload on launch cannot fetch an ad.
            server.stop();
            device.launch(AppActivity.class);
            device.settle();
            assertTrue(device.tap("Accept"));
            // The preload of the game's placement fails, so the show below loads its own space.
            Field loading = DirichletRewardedAds.class.getDeclaredField("loading");
            loading.setAccessible(true);
            // Settles until the game's private static loading flag clears, for at most 100 rounds.
            for (int i = 0; i < 100 && loading.getBoolean(null); i++) {
                device.settle();
            }
            // Restarts the server before the show, so the show's own load for space 100090 reaches
            // it.
            server.start(port);
            JsbBridgeWrapper.getInstance().dispatchScriptEvent("echo.rewarded.show", "{\"requestId\":\"d1\",\"spaceId\":\"100090\"}");
            for (int i = 0; i < 100 && !(device.top() instanceof RewardVideoActivity); i++) {
                device.settle();
            }
            assertTrue(device.top() instanceof RewardVideoActivity);
            // Taps the view whose id name is tapad_reward_detail; Device.tap climbs to the nearest
            // clickable parent.
            assertTrue(device.tap("tapad_reward_detail"));
            // The install intent targets no activity of the app, so Device records it in leftApp
            // rather than starting it.
            for (int i = 0; i < 50 && device.leftApp.isEmpty(); i++) {
                device.settle();
            }
            Intent install = device.leftApp.get(0);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The content URI, named after the package, must resolve to the APK MIME type through
            // the app's provider.
            assertEquals(AdController.APK_MIME, app.getContentResolver().getType(install.getData()));
            assertEquals("content://com.cocos.game.tapad.apk/com.example.echoquest100090.apk", install.getDataString());

            JSONObject initiated = event("95cbc47a");
            String apkUrl = initiated.getString("download_url");
            // The APK must have been fetched from this server: a GET for the download URL's path
            // has to appear in its request log.
            assertTrue(server.requests.contains("GET " + apkUrl.substring(server.url().length())));
            assertEquals("com.example.echoquest100090", initiated.getString("package_name"));
            // 256 * 1024 is 262144 bytes.
            assertEquals(256 * 1024, initiated.getLong("app_size"));
            assertEquals("RewardedAd", initiated.getString("ad_type"));
        } finally {
            device.close();
        }
    }

    @Test
    public void infoCardFollowsTheDownload() throws Exception {
        AdInfo ad = downloadAd(100091);
        AdController controller = AdController.forAd(app, ad);
        AdViewBinder binder = new AdViewBinder(app, controller, ad);
        BannerAdImpl banner = new BannerAdImpl(ad, new BannerAdImpl.BannerConfig());
        List<String> clicks = new ArrayList<>();
        banner.interactionListener = new BannerAdImpl.InteractionListener() {
            public void onAdClick(AdInfo a) { clicks.add("click"); }
            public void onDownloadClick() { clicks.add("download"); }
            public void onInstallClick() { clicks.add("install"); }
        };
        BannerAdInfoCard card = new BannerAdInfoCard(app, ad, new EndCardClickListener(banner), new InterstitialCallbackImpl(binder));
        binder.holder = card;
        // Positions in the card's tree: child 2 of the row is the text column. Its child 0 is the
        // title row (name, then a label container), and its child 2 is the description.
        LinearLayout row = (LinearLayout) card.getView().getChildAt(0);
        LinearLayout text = (LinearLayout) row.getChildAt(2);
        LinearLayout title = (LinearLayout) text.getChildAt(0);
        assertEquals("Echo Quest 100091", ((TextView) title.getChildAt(0)).getText().toString());
        assertEquals("广告", ((TextView) ((LinearLayout) title.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals("A download ad for space 100091", ((TextView) text.getChildAt(2)).getText().toString());
        // The icon loads in the background, so this waits until it holds a BitmapDrawable.
        Device.await(() -> card.appIconView.getAppIconView().getDrawable() instanceof BitmapDrawable);
        assertEquals("下载", card.downloadButton.getText().toString());
        card.appIconView.performClick();

        // What the card shows while the download runs, seen at each progress step.
        List<String> seen = new ArrayList<>();
        // Samples the card at each progress step. The first sample must read the button GONE and
        // the overlay VISIBLE, which is "8 0" since View.GONE is 8 and View.VISIBLE is 0.
        controller.lifecycleCallbacks.add(new AdController.AdLifecycleCallback() {
            public void onDownloadStart() { }
            public void onDownloadProgress(int p) {
                seen.add(card.downloadButton.getVisibility() + " " + card.appIconView.progressOverlay.getVisibility());
            }
            public void onDownloadPaused() { }
            public void onDownloadResume() { }
            public void onDownloadComplete() { }
            public void onInstalled() { }
            public void onDownloadError() { }
            public void onDownloadIdle() { }
        });
        DownloadHost host = new DownloadHost(controller);
        Recorder first = new Recorder();
        // The host reports to whatever this field holds; the field is swapped further down.
        host.downloadListener = first;
        controller.download();
        // Pausing straight after starting must bring the button back with the resume label.
        controller.pause();
        assertEquals(View.VISIBLE, card.downloadButton.getVisibility());
        assertEquals("继续下载", card.downloadButton.getText().toString());
        controller.download();
        // The second download resumes. Waiting for STATUS_INSTALLING means the file has finished
        // downloading.
        Device.await(() -> controller.getStatus() == AdController.STATUS_INSTALLING);
        assertEquals(View.GONE + " " + View.VISIBLE, seen.get(0));
        assertEquals(View.VISIBLE, card.downloadButton.getVisibility());
        assertEquals("安装", card.downloadButton.getText().toString());

        // Icon and button taps are tracked clicks; once the file is ready the icon asks to install.
        card.downloadButton.performClick();
        card.appIconView.performClick();
        // The three taps in order give two clicks and then an install request.
        assertEquals("[click, click, install]", clicks.toString());
        // Waits until both ad_click events have arrived before reading the first one's params.
        Device.await(() -> server.events.stream().filter(e -> "ad_click".equals(e.optString("event"))).count() == 2);
        JSONObject click = event("ad_click");
        assertEquals(ad.trackId, click.getString("track_id"));
        assertEquals("info_card", click.getString("layout_type"));
        assertEquals(false, click.getBoolean("is_click_supplement"));

        // Every install of the package is broadcast; each host listener hears it once.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.echoquest100091"));
        app.sendBroadcast(added);
        // Two identical broadcasts must still add only one "installed". Idling the main looper
        // delivers them.
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start, pause, start, progress, complete, installed]", first.heard.toString());
        Recorder second = new Recorder();
        // After the swap, only the new recorder hears the third broadcast, so the host reads the
        // current field each time.
        host.downloadListener = second;
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[installed]", second.heard.toString());
    }

    /** A listener on the download host, recording what it hears. */
    private static final class Recorder implements DownloadHost.DownloadListener {
        final List<String> heard = new ArrayList<>();

        public void onDownloadStart() { heard.add("start"); }
        /**
         * Progress is recorded once however many steps arrive, so the expected list doesn't depend
         * on the download's chunk count.
         */
        public void onUpdateDownloadProgress(int p) { if (!heard.contains("progress")) heard.add("progress"); }
        public void onDownloadPause() { heard.add("pause"); }
        public void onDownloadComplete() { heard.add("complete"); }
        public void onDownloadError() { heard.add("error"); }
        public void onInstalled() { heard.add("installed"); }
    }
}
