/*
 * Tests the vector animation code at three levels. It parses a hand-written composition with two
 * polystar groups and measures the paths they produce, parses single keyframes directly, and plays
 * a DirichletLottieView loaded from the local AdServer. Native graphics mode gives real Path
 * geometry and real pixels, so bounds, lengths and bitmap comparisons mean something. The view
 * test pauses the Choreographer so frames advance only as play moves the clock. The shape test
 * changes progress or adds value callbacks on the drawable and then reads the paths again, which
 * must reflect the change.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Looper;
import android.util.JsonReader;
import android.view.View;

import com.cocos.host.Device;
import com.tapsdk.stub.AdServer;
import com.tapsdk.tapad.internal.ui.lottie.DirichletLottieView;
import com.tapsdk.tapad.internal.ui.lottie.MotionParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.StringReader;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LottieTest {
    // A 5.5-point rounded star, and a polygon whose 4 points hold until frame 30 while it turns
    // 0 to 90 degrees linearly, trimmed (together) to its first half.
    private static final String SHAPES = ("{'fr':30,'ip':0,'op':60,'w':200,'h':200,'layers':[{'ty':4,'nm':'L','shapes':["
            + "{'ty':'gr','nm':'star','it':[{'ty':'sr','nm':'star','sy':1,'pt':{'a':0,'k':5.5},'p':{'a':0,'k':[0,0]},"
            + "'r':{'a':0,'k':0},'ir':{'a':0,'k':50},'or':{'a':0,'k':100},'is':{'a':0,'k':30},'os':{'a':0,'k':50}}]},"
            + "{'ty':'gr','nm':'polygon','it':[{'ty':'sr','nm':'polygon','sy':2,'pt':{'a':1,'k':[{'t':0,'s':[4],'h':1},{'t':30,'s':[6]}]},"
            + "'p':{'a':0,'k':[0,0]},'r':{'a':1,'k':[{'t':0,'s':[0],'o':{'x':[0],'y':[0]},'i':{'x':[1],'y':[1]}},{'t':60,'s':[90]}]},"
            + "'or':{'a':0,'k':100},'os':{'a':0,'k':0}},{'ty':'tm','s':{'a':0,'k':0},'e':{'a':0,'k':50},'o':{'a':0,'k':0},'m':1}]}]}]}")
            .replace('\'', '"');

    @Test
    public void polystarsDrawAsTheirKeyframesAndCallbacksSay() throws Exception {
        LottieDrawable drawable = MotionParser.parse(new StringReader(SHAPES));
        BaseLayer layer = drawable.getComposition().layers.get(0);
        // The first content of each group is the polystar's path content.
        PathContent star = (PathContent) layer.groups.get(0).contents.get(0);
        PathContent polygon = (PathContent) layer.groups.get(1).contents.get(0);

        // The star starts on its partial tip: radius 75, half a half-point angle past the top.
        float[] start = new float[2];
        // Distance 0 along the path gives the point where the path begins.
        new PathMeasure(star.getPath(), false).getPosTan(0f, start, null);
        // Up is -π/2, and each of the 5.5 points spans 2π/5.5, so a half point is π/5.5. Half of
        // that, about 0.286 rad or 16.4 degrees, puts the start past the top. The radius 75 lies
        // halfway between inner 50 and outer 100, for the half tip.
        double angle = -Math.PI / 2 + Math.PI / 5.5 * 0.5;
        assertEquals(75 * Math.cos(angle), start[0], 0.01);
        assertEquals(75 * Math.sin(angle), start[1], 0.01);
        // The rounded length is kept to compare against after the roundedness callback removes the
        // rounding.
        float roundedLength = length(star.getPath());

        // At frame 15 the held square has turned 22.5 degrees; its first half runs from the top
        // vertex clockwise to the bottom one, so its right and top edges sit at 100 * cos(22.5).
        drawable.setProgress(0.25f);
        // 100 * cos(22.5°) ≈ 92.39, the extent of the turned square's edges.
        double edge = 100 * Math.cos(Math.toRadians(22.5));
        RectF bounds = bounds(polygon.getPath());
        assertEquals(edge, bounds.right, 0.5);
        assertEquals(-edge, bounds.top, 0.5);
        // Each side of a square with outer radius 100 is 100√2 ≈ 141.42; the trimmed half covers
        // two sides, ≈ 282.84.
        assertEquals(2 * 100 * Math.sqrt(2), length(polygon.getPath()), 0.5);

        // The wildcard key path matches the polygon group in any layer; outer radius 50 halves the
        // extent to ≈ 46.19.
        drawable.addValueCallback(new KeyPath("*", "polygon", "*"), LottieProperty.POLYSTAR_OUTER_RADIUS, new LottieValueCallback<>(50f));
        drawable.addValueCallback(new KeyPath("L", "star", "star"), LottieProperty.POLYSTAR_OUTER_ROUNDEDNESS, new LottieValueCallback<>(0f));
        // No setProgress comes between the callbacks and this read, so getPath must already apply
        // the new values.
        assertEquals(edge / 2, bounds(polygon.getPath()).right, 0.5);
        // Zero outer roundedness must change the star's length by more than 1 from the rounded
        // one.
        assertNotEquals(roundedLength, length(star.getPath()), 1f);
    }

    @Test
    public void keyframeParserClampsCachesAndHolds() throws Exception {
        AnimationContext context = new AnimationContext();
        // Reads a single float and ignores the scale argument.
        ValueParser<Float> floats = (reader, scale) -> PointParser.readFloat(reader);
        // An "o" x of 1.5 would loop the curve back; clamped to 1 it eases in.
        String eased = "{'t':0,'s':[0],'e':[10],'o':{'x':[1.5],'y':[0]},'i':{'x':[1],'y':[1]}}";
        // The same curve parsed twice with one AnimationContext.
        KeyframeValue<Float> first = parse(eased, context, floats, true);
        KeyframeValue<Float> second = parse(eased, context, floats, true);
        // assertSame shows that the context caches interpolators, so equal control points give one
        // shared instance.
        assertSame(first.interpolator, second.interpolator);
        // With the out handle clamped to x 1, y 0 and the in handle at 1, 1, the curve rises
        // slowly at first and stays under 0.3 at its midpoint.
        assertTrue(first.interpolator.getInterpolation(0.5f) < 0.3f);

        // h 1 marks a hold, so the end value stays at the start value 3 and the given e of 8 is
        // dropped; the start frame is read from t.
        KeyframeValue<Float> hold = parse("{'t':5,'s':[3],'e':[8],'h':1}", context, floats, true);
        assertEquals(3f, hold.endValue, 0f);
        assertEquals(5f, hold.startFrame, 0f);
        // With animated false the bare array is read as one static value: end value 7 and no
        // interpolator.
        KeyframeValue<Float> still = parse("[7]", context, floats, false);
        assertEquals(7f, still.endValue, 0f);
        assertEquals(null, still.interpolator);
    }

    @Test
    public void viewPlaysMotionFromUrlAndHidesOnFailure() throws Exception {
        AdServer server = new AdServer();
        server.start(0);
        // frames come only as the test moves the clock
        ShadowChoreographer.setPaused(true);
        try {
            AtomicInteger ends = new AtomicInteger();
            DirichletLottieView view = newView();
            // The end callback counts the ends and hides the view.
            view.setOnAnimationEnd(() -> {
                ends.incrementAndGet();
                view.setVisibility(View.GONE);
            });
            view.setAnimationFromUrl(server.url() + "/popup/motion.json");
            // A snapshot taken before the download completes; the wait ends once drawing differs
            // from it, that is, once the first frame has been drawn.
            Bitmap blank = snapshot(view);
            Device.await(() -> !blank.sameAs(snapshot(view)));
            Bitmap before = snapshot(view);
            // About 500 ms of frames must change the pixels without yet ending the one-shot
            // motion.
            play(500);
            assertFalse(before.sameAs(snapshot(view)));
            assertEquals(0, ends.get());
            // With loop off and no repeats, 1600 ms more brings exactly one end call, and the
            // callback's GONE holds.
            play(1600);
            assertEquals(1, ends.get());
            assertEquals(View.GONE, view.getVisibility());

            DirichletLottieView failing = newView();
            // A URL the server does not serve; the view must end up GONE.
            failing.setAnimationFromUrl(server.url() + "/media/missing.json");
            Device.await(() -> failing.getVisibility() == View.GONE);
        } finally {
            server.stop();
        }
    }

    private static DirichletLottieView newView() {
        DirichletLottieView view = new DirichletLottieView(RuntimeEnvironment.getApplication());
        view.setVisibility(View.VISIBLE);
        // Autoplay, no loop and no repeats make each view play its motion exactly once after
        // loading.
        view.setAutoScaleToFill(true);
        view.setLoop(false);
        view.setRepeatCount(0);
        view.setAutoPlay(true);
        // A fixed 300 by 200 layout matches the snapshot bitmap, so draw fills it with no measure
        // pass needed.
        view.layout(0, 0, 300, 200);
        return view;
    }

    /** Moves the clock a frame at a time, as vsync comes only when the paused clock passes it. */
    private static void play(int millis) {
        // Steps of 16 ms give about 60 frames per second; play(500) runs 32 steps, which is 512
        // ms.
        for (int i = 0; i < millis; i += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static Bitmap snapshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static KeyframeValue<Float> parse(String json, AnimationContext context, ValueParser<Float> parser, boolean animated) throws Exception {
        // Quotes are swapped before parsing, as for SHAPES; 30f is passed straight through to
        // parseKeyframe.
        return KeyframeParser.parseKeyframe(new JsonReader(new StringReader(json.replace('\'', '"'))), context, 30f, parser, animated);
    }

    private static float length(Path path) {
        return new PathMeasure(path, false).getLength();
    }

    private static RectF bounds(Path path) {
        RectF bounds = new RectF();
        // exact true bounds the drawn curve rather than its control points.
        path.computeBounds(bounds, true);
        return bounds;
    }
}
