/*
 * Dims the view with a translucent black rectangle from the progress line to the bottom.
 * setProgress clamps the ratio into target and, when no chain is running, posts animationRunnable.
 * The runnable reposts itself every FRAME_MS until progress equals target, and animating keeps it
 * to one chain at a time.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dims the part of the app icon not yet downloaded (below the progress line). A new progress is
 * reached in small steps posted to handler.
 */
public class DownloadProgressOverlay extends View {
    private static final float STEP = 0.05f;
    private static final long FRAME_MS = 16L;

    public float progress;
    public final AtomicBoolean animating = new AtomicBoolean(false);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable animationRunnable;
    private float target;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DownloadProgressOverlay(Context context) {
        super(context);
        paint.setColor(0x99000000);
    }

    public void setProgress(float ratio) {
        target = Math.max(0.0f, Math.min(1.0f, ratio));
        if (animationRunnable == null) {
            animationRunnable = new Runnable() {
                @Override
                public void run() {
                    // Rises 0.05 a frame, so 0 to 1 takes about 20 frames, roughly 300 ms; min
                    // lands exactly on target so the chain ends, and a lower target is taken at
                    // once.
                    progress = target > progress ? Math.min(target, progress + STEP) : target;
                    invalidate();
                    if (progress != target) {
                        handler.postDelayed(this, FRAME_MS);
                    } else {
                        animating.set(false);
                    }
                }
            };
        }
        if (animating.compareAndSet(false, true)) {
            handler.post(animationRunnable);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At progress 0 the whole view is dimmed; at 1 the rectangle is empty.
        canvas.drawRect(0, getHeight() * progress, getWidth(), getHeight(), paint);
    }
}
