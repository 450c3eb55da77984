package com.cocos.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.cocos.game.EchoDungeonApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the Android system around the app under Robolectric: starts the activities the app
 * asks for and ends the ones that finish, leaves the app and comes back, lets time pass, and reads,
 * taps and draws the windows. The phone's launcher pins shortcuts, and the app the ads advertise is
 * installed: it opens their echodungeon:// deep links.
 */
public final class Device {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Intents that leave the app (a browser or another app would take them). */
    public final List<Intent> leftApp = new ArrayList<>();
    /** Whether the app is in the background since an intent left it. */
    private boolean away;
    /** After realTime(): the real time in milliseconds up to which the main looper's clock has been moved. */
    private long synced = -1;

    public Device() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName deepLinks = new ComponentName("com.example.echodungeon", "com.example.echodungeon.RewardActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("echodungeon");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(deepLinks);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(deepLinks, filter);
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
        // Each device is a fresh install: the app's process-wide "SDK started" flag begins cleared.
        try {
            Field started = EchoDungeonApplication.class.getDeclaredField("adSdkInitialized");
            started.setAccessible(true);
            started.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From now on the main looper's clock follows real time; animation frames come with it instead of moving it. */
    public void realTime() {
        ShadowChoreographer.setPaused(true);
        synced = System.nanoTime() / 1_000_000;
    }

    /** The media engine: every data source plays for the given time. */
    public static void mediaPlays(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    public <T extends Activity> T launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        stack.push(controller);
        return controller.get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Ends every activity, top first. */
    public void close() {
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        idle();
    }

    /** Runs what is due, waiting a little for background work to post back. */
    public void settle() {
        for (int quiet = 0; quiet < 5; quiet++) {
            if (idle()) {
                quiet = 0;
            }
            sleep(20);
        }
        idle();
    }

    /** Lets the given time pass on the main looper's clock. */
    public void advance(long millis) {
        for (long passed = 0; passed < millis; passed += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(250, millis - passed), TimeUnit.MILLISECONDS);
            idle();
            sleep(2);
        }
        settle();
    }

    /** Lets the given real time pass in small steps, running what comes due (after realTime()). */
    public void live(long millis) {
        for (long end = System.nanoTime() / 1_000_000 + millis; System.nanoTime() / 1_000_000 < end; ) {
            sleep(16);
            idle();
        }
    }

    /** Brings the app back from where an intent took the player (restart, resume); false if it is in front. */
    public boolean back() {
        if (!away) {
            return false;
        }
        away = false;
        stack.peek().restart().resume();
        settle();
        return true;
    }

    /** Runs the main looper and carries out activity starts and finishes; true if anything ran. */
    private boolean idle() {
        if (synced >= 0) {
            long now = System.nanoTime() / 1_000_000;
            shadowOf(Looper.getMainLooper()).idleFor(now - synced, TimeUnit.MILLISECONDS);
            synced = now;
        }
        boolean changed = false;
        for (int round = 0; round < 100; round++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = startNext() || finishDone();
            if (!busy && !moved) {
                break;
            }
            changed = true;
        }
        return changed;
    }

    private boolean startNext() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        Class<? extends Activity> type = activityClass(intent);
        if (type == null) {
            leftApp.add(intent);
            if (!away && !stack.isEmpty()) {
                away = true;
                stack.peek().pause().stop();
            }
            return true;
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.pause();
        }
        stack.push(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
        }
        return true;
    }

    private boolean finishDone() {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().isFinishing()) {
                boolean wasTop = controller == stack.peek();
                stack.remove(controller);
                controller.pause().stop().destroy();
                if (wasTop && !stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
                return true;
            }
        }
        return false;
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null
                || !RuntimeEnvironment.getApplication().getPackageName().equals(intent.getComponent().getPackageName())) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The shown windows, bottom first: by activity, each activity's own window below its dialogs. */
    public List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) {
                shown.add(root);
            }
        }
        List<ActivityController<? extends Activity>> bottomUp = new ArrayList<>(stack);
        Collections.reverse(bottomUp);
        shown.sort(Comparator.comparingInt(root -> {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            int owner = bottomUp.size();
            for (int i = 0; i < bottomUp.size(); i++) {
                if (params.token != null && params.token == bottomUp.get(i).get().getWindow().getAttributes().token) {
                    owner = i;
                }
            }
            return owner * 2 + (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? 0 : 1);
        }));
        return shown;
    }

    public View topWindow() {
        List<View> shown = windows();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** Clicks the shown view in the top window whose text or id name is the given one. */
    public boolean tap(String textOrId) {
        View top = topWindow();
        View view = top == null ? null : find(top, textOrId);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view == null || !view.performClick()) {
            return false;
        }
        settle();
        return true;
    }

    private static View find(View view, String textOrId) {
        if (!view.isShown()) {
            return null;
        }
        if (textOrId.equals(idName(view))
                || view instanceof TextView && textOrId.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), textOrId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The visible texts of each shown window, top window last; clickable ones are marked. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        for (View root : windows()) {
            out.append("window ").append(((WindowManager.LayoutParams) root.getLayoutParams()).getTitle()).append('\n');
            texts(root, out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = idName(view);
            boolean clickable = view.isClickable() || ((View) view.getParent()).isClickable();
            out.append("  ").append(clickable ? "[" : "\"")
                    .append(((TextView) view).getText().toString().replace("\n", "\\n"))
                    .append(clickable ? "]" : "\"")
                    .append(id == null ? "" : "  #" + id).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the shown windows as the screen shows them and saves a PNG. */
    public void shot(File file) throws IOException {
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Rect screen = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        for (View root : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
            }
            Rect frame = new Rect();
            Gravity.apply(params.gravity == 0 ? Gravity.TOP | Gravity.START : params.gravity,
                    root.getWidth(), root.getHeight(), screen, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper until the condition holds, waiting up to 5 s for background work. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
