/*
 * Drives the interstitial ad end to end under Robolectric against a local AdServer. Each test bids
 * for a space id, wraps the AdInfo it gets in an InterstitialAdDelegate and puts the delegate's
 * view into a real activity. It then checks the view tree, the listener calls collected in heard
 * and the tracking events the server received. setUp must run before bid: it points
 * UrlConfig.baseUrl at the newly started server, fixes media length and initialises TapAdSdk with
 * the config that AdBidLoader later reads. events polls the server rather than reading it once,
 * because uploads may land after the UI call returns.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.LinearLayout;

import com.cocos.host.Device;
import com.tapsdk.stub.AdServer;
import com.tapsdk.tapad.internal.ui.views.AppIconView;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * A new server for each test instance, stopped in tearDown, so each test sees only the
     * requests and events it caused.
     */
    private final AdServer server = new AdServer();
    /**
     * Listener calls in arrival order; tests compare its toString, such as "[show, validShow]", so
     * order and repeats both matter.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private TapAdConfig config;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; server.url() then reports the one chosen.
        server.start(0);
        // This must come before TapAdSdk.init and every bid so that all SDK requests reach this
        // server.
        UrlConfig.baseUrl = server.url();
        // Every media source reports 15000 ms, which keeps both the ad video and the icon video
        // playing through the pause and resume checks.
        Device.mediaPlays(15000);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The anonymous controller overrides nothing; the builder just receives one.
        config = new TapAdConfig.Builder().withMediaId(1000).withCustomController(new TapAdCustomController() {
        }).build();
        TapAdSdk.init(activity, config);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An ad the stand-in bids for the space: 100090..100099 download ads, 100101 a landscape image ad. */
    private AdInfo bid(long spaceId) {
        // Runs the SDK's own bid path for the interstitial type and takes the first ad. An empty
        // result fails here with IndexOutOfBoundsException rather than an assertion.
        ArrayList ads = AdBidLoader.loadAds(new AdRequest.Builder().withSpaceId(spaceId).build(), config,
                AdType.InterstitialAd);
        return (AdInfo) ads.get(0);
    }

    private InterstitialAdDelegate delegate(AdInfo ad) {
        // The host orientation given is portrait even for the wide image ad, whose layout the
        // second test still expects to be horizontal.
        InterstitialAdDelegate delegate = new InterstitialAdDelegate(activity, ad, Configuration.ORIENTATION_PORTRAIT);
        // Only three callbacks are recorded; errors keep their message so a test can assert the
        // exact text.
        delegate.adListener = new InterstitialListener() {
            public void onAdShow() { heard.add("show"); }
            public void onAdValidShow() { heard.add("validShow"); }
            public void onAdError(Exception e) { heard.add("error: " + e.getMessage()); }
        };
        return delegate;
    }

    private void show(InterstitialAdDelegate delegate) throws Exception {
        // createView must run before interstitialView is read; setting it as content view attaches
        // it so it is measured and laid out.
        activity.setContentView(delegate.createView());
        // The icon video starts a second after it is ready. (Robolectric runs the button pulse, an
        // endless animation, twice and to its end while idling.)
        for (int i = 0; i < 15; i++) {
            // Fifteen 100 ms steps move the looper clock 1.5 s, past the one-second wait before
            // the icon video starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real 20 ms sleeps give background work, such as image loads, time to post back
            // between steps.
            Thread.sleep(20);
        }
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 s, until at least count matches exist. The list is
     * rebuilt on each pass so nothing is counted twice, and more matches than count still fail the
     * final assertion.
     */
    private List<JSONObject> events(String name, String trackId, int count) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < 200 && found.size() < count; i++) {
            Thread.sleep(25);
            found.clear();
            for (JSONObject event : server.events) {
                JSONObject params = event.getJSONObject("params");
                // Matching on both event name and track_id keeps events from other ads on the same
                // server out of the count.
                if (name.equals(event.getString("event")) && trackId.equals(params.optString("track_id"))) {
                    found.add(params);
                }
            }
        }
        assertEquals(name, count, found.size());
        return found;
    }

    @Test
    public void videoAdShowsAndFollowsTheHost() throws Exception {
        // Space 100090 gives a download ad with video, so the button is expected to start in
        // READY_TO_DOWNLOAD.
        AdInfo ad = bid(100090);
        InterstitialAdDelegate delegate = delegate(ad);
        show(delegate);
        InterstitialView view = delegate.interstitialView;
        // Non-zero sizes show that layout reached the root, the video view and the action button.
        assertTrue(view.rootView.getWidth() > 0 && view.videoController.videoView.getHeight() > 0
                && view.actionButton.getHeight() > 0);
        assertEquals(ad.title, view.titleView.getText().toString());
        assertEquals("Echo Quest 100090", view.appInfoPanel.nameView.getText().toString());
        assertTrue(view.appInfoPanel.iconView.appIconView.getDrawable() instanceof BitmapDrawable);
        assertEquals(ButtonStateController.State.READY_TO_DOWNLOAD, view.buttonStateController.currentState);
        assertEquals("下载", view.actionButton.getText().toString());
        assertEquals("[show]", heard.toString());

        ObservableVideoPlayer video = view.videoController.videoView.player;
        AppIconView icon = view.appInfoPanel.iconView.appIconView;
        ButtonAnimator button = view.buttonAnimator;
        assertTrue(video.isPlaying() && icon.playing);
        // Pausing the delegate must stop both the ad video and the icon animation.
        delegate.onPause();
        assertFalse(video.isPlaying() || icon.playing);
        delegate.onResume();
        assertTrue(video.isPlaying() && icon.playing && button.animator.isRunning());
        delegate.onPause();
        // The second pause also checks that the button's pulse animator is not even started, not
        // just idle between runs.
        assertFalse(video.isPlaying() || icon.playing || button.animator.isStarted());
        delegate.onResume();

        // onShow is called twice, yet heard gains a single validShow, so the repeat call reaches
        // the listener no more. The server still ends up with two ad_exposure events for this
        // track id.
        delegate.onShow();
        delegate.onShow();
        assertEquals("[show, validShow]", heard.toString());
        assertEquals("interstitial_graphic_portrait", events("ad_exposure", ad.trackId, 2).get(0).getString("render_type"));

        // Played time after a reset and replay does not subtract the pauses of the playback before.
        delegate.onPause();
        // A real 300 ms gap between this pause and the resume, so the earlier pause has measurable
        // length.
        Thread.sleep(300);
        delegate.onResume();
        // Resetting and reopening the same URL replays from the start; idle lets the new playback
        // get going before the final pause.
        video.reset();
        view.videoController.open(video.videoUrl);
        shadowOf(Looper.getMainLooper()).idle();
        delegate.onPause();
        // One "39be1f99" event per onPause call in this test, four in all. Each must report a
        // non-negative played_duration, which would not hold if the pauses before the reset were
        // taken off the new playback's time.
        for (JSONObject pause : events("39be1f99", ad.trackId, 4)) {
            assertTrue(pause.toString(), pause.getLong("played_duration") >= 0);
        }
    }

    @Test
    public void wideImageAdIsShownLandscape() throws Exception {
        AdInfo ad = bid(100101);
        // The host need not listen.
        InterstitialAdDelegate delegate = new InterstitialAdDelegate(activity, ad, Configuration.ORIENTATION_PORTRAIT);
        // No adListener is set here, so show and click run with no listener attached.
        show(delegate);
        InterstitialView view = delegate.interstitialView;
        assertTrue(view.imageView.getDrawable() instanceof BitmapDrawable && view.imageView.getWidth() > 0);
        // The root's first child lays out horizontally, placing image and details side by side
        // although the delegate was given portrait.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) view.rootView.getChildAt(0)).getOrientation());
        assertEquals(ButtonStateController.State.LANDING_PAGE, view.buttonStateController.currentState);
        assertEquals("查看详情", view.actionButton.getText().toString());
        // The media's hook hears where the click leads before the app is left for it.
        List<String> jumps = new ArrayList<>();
        // The hook records the URL together with the next started activity at the moment it runs.
        // peekNextStartedActivity leaves the intent in place, so a "null" result proves the hook
        // ran before the activity start.
        TapAdSdk.preJump(url -> jumps.add(url + " " + shadowOf(activity).peekNextStartedActivity()));
        view.actionButton.performClick();
        // Clearing the hook keeps it from being called after this click.
        TapAdSdk.preJump(null);
        assertEquals(ad.landingPageUrl + " null", jumps.get(0));
        // getNextStartedActivity consumes the intent the click started, whose data is the landing
        // page URL.
        assertEquals(ad.landingPageUrl, shadowOf(activity).getNextStartedActivity().getDataString());
        delegate.onShow();
        // The exposure reports landscape for this wide image although the delegate was created
        // with ORIENTATION_PORTRAIT.
        assertEquals("landscape", events("ad_exposure", ad.trackId, 1).get(0).getString("orientation"));
    }

    @Test
    public void viewWithoutMaterialReportsTellsAndRethrows() throws Exception {
        AdInfo ad = bid(100001);
        // Clearing the videos leaves the ad with nothing to show, as the asserted message states.
        ad.materialInfo.videos.clear();
        try {
            delegate(ad).createView();
            // fail throws AssertionError, which the IllegalStateException catch does not take, so
            // the test fails if createView returns normally.
            fail();
        } catch (IllegalStateException expected) {
            // rethrown after the report
        }
        // The listener hears the error before the rethrow, and the "3ec5b01c" event carries the
        // same message as exception_message.
        assertEquals("[error: The ad has no image or video to show]", heard.toString());
        assertEquals("The ad has no image or video to show",
                events("3ec5b01c", ad.trackId, 1).get(0).getString("exception_message"));
    }
}
