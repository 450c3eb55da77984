/*
 * Tests four parts of the ad SDK under Robolectric, each on its own: the MRAID JavaScript bridge
 * against a local ad server, the splash logo view, Glide's header-parser lookup over a stream that
 * cannot be marked, and the resource-closing helper. Only the bridge test touches shared state. It
 * points UrlConfig.baseUrl at the server and clears it again in its finally block. It also polls
 * the server for the tracking events the bridge posts in the background.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.tapsdk.stub.AdServer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComponentsTest {

    @Test
    public void mraidPageGetsAnswersActsAndReportsToServer() throws Exception {
        AdServer server = new AdServer();
        // Port 0 lets the system choose a free port, and server.url() then reports that port. The
        // exit-URL assertion below compares against it.
        server.start(0);
        // Sends the SDK's requests and its exit URL to this server. The finally block resets the
        // field to null so later tests don't inherit it.
        UrlConfig.baseUrl = server.url();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            WebView webView = new WebView(activity);
            webView.addJavascriptInterface(new MraidInterface(activity, webView), "mraid");
            // Reads the interface back through the WebView shadow, which checks it was registered
            // under the name the page uses, "mraid".
            MraidInterface mraid = (MraidInterface) shadowOf(webView).getJavascriptInterface("mraid");
            List<String> heard = new ArrayList<>();
            // Records callbacks in order. superHtmlGameEnd below must also land on onGameEnd,
            // which gives the second "end".
            mraid.callback = new PlayableCallback() {
                public void onGameReady() { heard.add("ready"); }
                public void onInstall() { heard.add("install"); }
                public void onGameEnd() { heard.add("end"); }
                public void onRenderFail() { heard.add("fail"); }
            };
            // Every event the bridge sends must carry this track id, and the polling loop fails on
            // any other.
            mraid.adInfo = new H5AdTrackingInfo();
            mraid.adInfo.requestId = "req-1";
            mraid.adInfo.trackId = "track-1";

            assertEquals("3.0", new JSONObject(mraid.getEnvironmentDetails()).getString("version"));
            JSONObject expand = new JSONObject(mraid.getExpandProperties());
            assertEquals(activity.getResources().getDisplayMetrics().widthPixels, expand.getInt("width"));
            assertTrue(expand.getBoolean("isModal"));
            assertEquals("[\"http\",\"https\"]",
                    new JSONObject(mraid.googleExitApiGetExitPolicy()).getJSONArray("allowedSchemes").toString());
            assertTrue(mraid.googleExitApiValidateExit("https://example.org/x"));
            assertFalse(mraid.googleExitApiValidateExit("javascript:alert(1)"));
            // An empty URL is refused just like a non-web scheme.
            assertFalse(mraid.googleExitApiValidateExit(""));
            assertEquals(server.url() + "/exit", mraid.googleExitApiGetExitUrl());
            // A name that carries a call and a semicolon must lead to no evaluated script. A
            // dotted name is then invoked as page.onExit({...}).
            mraid.googleExitApiSetExitCallback("alert(1);x");
            assertNull(shadowOf(webView).getLastEvaluatedJavascript());
            mraid.googleExitApiSetExitCallback("page.onExit");
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("page.onExit({"));

            // open and playVideo each start an activity, and the shadow returns them in start
            // order, one per getNextStartedActivity call.
            mraid.open("https://example.org/landing");
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("https://example.org/landing", open.getDataString());
            assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));
            mraid.playVideo("https://example.org/v.mp4");
            assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());

            mraid.onGameReady();
            mraid.onInstall();
            mraid.onGameEnd();
            mraid.onRenderFail();
            mraid.superHtmlGameEnd();
            assertEquals(Arrays.asList("ready", "install", "end", "fail", "end"), heard);
            // Neither of these two calls may finish the activity; only close() below does.
            mraid.onAudioVolumeChange(0.25F);
            mraid.onExposureChange(50F);
            assertFalse(activity.isFinishing());
            mraid.close();
            assertTrue(activity.isFinishing());

            // The first activity is already finishing, so the exit path runs on a fresh one. It
            // shares the same ad info, so its event also carries track-1.
            Activity exiting = Robolectric.buildActivity(Activity.class).setup().get();
            MraidInterface exit = new MraidInterface(exiting, webView);
            exit.adInfo = mraid.adInfo;
            exit.googleExitApiExit("https://example.org/exit", "cb1");
            assertEquals("https://example.org/exit", shadowOf(exiting).getNextStartedActivity().getDataString());
            assertTrue(exiting.isFinishing());

            // Events arrive in the background, so this polls every 50 ms for up to 10 s until six
            // distinct keys appear. A key is the event name plus api_method, and a value is
            // previous_volume plus callback_id. optDouble gives NaN and optString gives "" for
            // missing fields. For example, an event with no volume and callback id cb1 yields
            // "NaNcb1". Repeats of an event just overwrite their key.
            Map<String, String> seen = new HashMap<>();
            for (long end = System.currentTimeMillis() + 10000;
                    seen.size() < 6 && System.currentTimeMillis() < end; Thread.sleep(50)) {
                for (JSONObject event : server.events) {
                    JSONObject params = event.getJSONObject("params");
                    assertEquals("track-1", params.getString("track_id"));
                    seen.put(event.getString("event") + params.optString("api_method"),
                            params.optDouble("previous_volume") + params.optString("callback_id"));
                }
            }
            // There must be exactly six keys: three API methods under one event name, two other
            // event names, and the exit event.
            assertEquals(6, seen.size());
            assertTrue(seen.containsKey("f5bd3c3eopen") && seen.containsKey("f5bd3c3eplayVideo"));
            assertTrue(seen.containsKey("f5bd3c3eclose") && seen.containsKey("a152f840"));
            assertEquals("1.0", seen.get("d86e024e"));
            assertEquals("NaNcb1", seen.get("mraid_google_exit"));
        } finally {
            UrlConfig.baseUrl = null;
            server.stop();
        }
    }

    @Test
    public void splashLogoShowsBitmapThenDrawableAndHidesWhenCleared() {
        SplashLogoView view = new SplashLogoView(RuntimeEnvironment.getApplication());
        assertEquals(View.GONE, view.getVisibility());

        ColorDrawable drawable = new ColorDrawable(0xFF00FF00);
        view.setLogoDrawable(drawable);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertSame(drawable, view.logoView.getDrawable());

        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        view.setLogoBitmap(bitmap);
        assertSame(bitmap, ((BitmapDrawable) view.logoView.getDrawable()).getBitmap());

        // A recycled bitmap falls back to the drawable.
        bitmap.recycle();
        view.updateLogo();
        assertSame(drawable, view.logoView.getDrawable());

        // The view only hides again once both the bitmap and the drawable are cleared.
        view.setLogoBitmap(null);
        view.setLogoDrawable(null);
        assertEquals(View.GONE, view.getVisibility());
    }

    /** Reads the first byte (checking it is the stream's start) and answers as told. */
    private static final class Parser implements ImageHeaderParser {
        final int orientation;
        final ImageType type;
        /**
         * Counts header reads. Both stream methods and getType(ByteBuffer) add to it;
         * getOrientation(ByteBuffer) does not.
         */
        int calls;

        Parser(int orientation, ImageType type) {
            this.orientation = orientation;
            this.type = type;
        }

        /**
         * Asserts the stream is at its start each time. A parser later in the list only passes if
         * the lookup rewound the stream after the previous parser consumed four bytes.
         */
        private void readHeader(InputStream is) throws IOException {
            calls++;
            assertEquals(0x89, is.read());
            assertEquals(0x50, is.read());
            assertEquals(2, is.skip(2));
        }

        @Override
        public int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException {
            readHeader(is);
            return orientation;
        }

        @Override
        public int getOrientation(ByteBuffer buffer, ArrayPool byteArrayPool) {
            return orientation;
        }

        @Override
        public ImageType getType(InputStream is) throws IOException {
            readHeader(is);
            return type;
        }

        @Override
        public ImageType getType(ByteBuffer buffer) {
            calls++;
            return type;
        }
    }

    @Test
    public void headerLookupRewindsUnmarkableStreamAndTakesFirstKnownAnswer() throws IOException {
        byte[] header = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A};
        // unknown answers -1 and UNKNOWN, so the lookup must move past it. known gives the first
        // real answer, so later should never be asked.
        Parser unknown = new Parser(-1, ImageType.UNKNOWN);
        Parser known = new Parser(6, ImageType.PNG);
        Parser later = new Parser(3, ImageType.JPEG);
        List<ImageHeaderParser> parsers = Arrays.asList(unknown, known, later);
        ArrayPool pool = new LruArrayPool();

        // A fresh stream for each lookup keeps one lookup's reads from affecting the next.
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, new Unmarkable(header), pool));
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(parsers, new Unmarkable(header), pool));
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(parsers, ByteBuffer.wrap(header)));
        // unknown and known are each asked once per lookup: stream orientation, stream type and
        // buffer type, which makes 3 calls. later stays at 0 because each lookup stops at known.
        assertEquals(3, unknown.calls);
        assertEquals(3, known.calls);
        assertEquals(0, later.calls);

        // When no parser in the list gives a known answer, the lookups fall back to -1 and
        // UNKNOWN.
        List<ImageHeaderParser> none = Arrays.asList(unknown, new Parser(-1, ImageType.UNKNOWN));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(none, new Unmarkable(header), pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(none, new Unmarkable(header), pool));
        // A null stream also yields UNKNOWN.
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, null, pool));
    }

    /**
     * Reports no mark support and fails the test on reset. The utility therefore has to rewind
     * without this stream's own mark and reset.
     */
    private static final class Unmarkable extends ByteArrayInputStream {
        Unmarkable(byte[] bytes) {
            super(bytes);
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public synchronized void reset() {
            throw new AssertionError("reset on an unmarkable stream");
        }
    }

    @Test
    public void closeResourceHandlesListedTypesAndRejectsOthers() throws Exception {
        // A one-element array lets the lambda set a flag the test can read afterwards.
        boolean[] closed = new boolean[1];
        ResourceClosers.closeResource((AutoCloseable) () -> closed[0] = true);
        assertTrue(closed[0]);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Gives the executor a live worker thread. closeResource must leave it terminated, not
        // merely shut down, by the time it returns.
        executor.execute(() -> { });
        ResourceClosers.closeResource(executor);
        assertTrue(executor.isTerminated());

        Application app = RuntimeEnvironment.getApplication();
        TypedArray array = app.obtainStyledAttributes(new int[] {android.R.attr.textColor});
        // Once recycled, reading the array throws. An IllegalArgumentException there would look
        // like the rejection tested below, so that type is excluded.
        ResourceClosers.closeResource(array);
        try {
            array.getIndexCount();
            fail("TypedArray not recycled");
        } catch (RuntimeException expected) {
            assertFalse(expected instanceof IllegalArgumentException);
        }

        // Neither null nor an unlisted type such as String is silently ignored; both must raise
        // IllegalArgumentException.
        for (Object rejected : new Object[] {null, "text"}) {
            try {
                ResourceClosers.closeResource(rejected);
                fail("accepted " + rejected);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }
}
