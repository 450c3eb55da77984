/*
 * Downloads Lottie JSON on a background thread and parses it with MotionParser. On the main thread
 * it then either hides the view on any failure or installs the drawable, sizing it to fit or fill
 * the view. With autoPlay, a ValueAnimator drives the drawable's progress from 0 to 1. loop,
 * repeatCount and autoPlay are read only when the motion arrives and starts, so they must be set
 * before then; autoScaleToFill re-sizes at once. Bounds are recomputed on each size change, and
 * detaching cancels playback.
 */
package com.tapsdk.tapad.internal.ui.lottie;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.tapsdk.tapad.AnimationContext;
import com.tapsdk.tapad.LottieDrawable;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a Lottie motion fetched from a URL. A motion that fails to load or parse hides the view.
 */
public class DirichletLottieView extends View {
    private static final int TIMEOUT_MS = 10000;

    private LottieDrawable drawable;
    private ValueAnimator animator;
    private boolean autoScaleToFill;
    private boolean loop;
    private int repeatCount;
    private boolean autoPlay;
    private Runnable onAnimationEnd;

    public DirichletLottieView(Context context) {
        super(context);
    }

    public DirichletLottieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True scales the motion to cover the whole view (cropping it), false to fit inside. */
    public void setAutoScaleToFill(boolean autoScaleToFill) {
        this.autoScaleToFill = autoScaleToFill;
        updateBounds();
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /** Plays repeatCount more times after the first unless looping. */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Runs on the main thread when a motion that does not loop has played to its end. */
    public void setOnAnimationEnd(Runnable onAnimationEnd) {
        this.onAnimationEnd = onAnimationEnd;
    }

    public void setAnimationFromUrl(final String url) {
        // The handler is bound to the main looper, so this can be called from any thread and the
        // result is still applied on the UI thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null on any exception, including MotionParser rejecting a motion without
                // frames, which turns into GONE below.
                LottieDrawable loaded = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                        loaded = MotionParser.parse(reader);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // a motion that cannot be had is left out
                }
                final LottieDrawable result = loaded;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            setVisibility(GONE);
                        } else {
                            setLottieDrawable(result);
                        }
                    }
                });
            }
        }, "motion-loader").start();
    }

    private void setLottieDrawable(LottieDrawable loaded) {
        // Cancel the old animator first, because its listener still drives the previous drawable.
        if (animator != null) {
            animator.cancel();
        }
        if (drawable != null) {
            // Detach the old drawable so its invalidations stop reaching this view.
            drawable.setCallback(null);
        }
        drawable = loaded;
        drawable.setCallback(this);
        updateBounds();
        // Without autoPlay the drawable is only drawn at its current progress; playAnimation is
        // reached only from here.
        if (autoPlay) {
            playAnimation();
        }
    }

    private void playAnimation() {
        // Captured so the update listener keeps driving the drawable it started with, even after a
        // swap.
        final LottieDrawable playing = drawable;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(playing.getComposition().getDuration());
        animator.setInterpolator(new LinearInterpolator());
        // ValueAnimator plays repeatCount + 1 times: a repeatCount of 2 gives three passes.
        animator.setRepeatCount(loop ? ValueAnimator.INFINITE : repeatCount);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                playing.setProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Animator calls onAnimationEnd after onAnimationCancel too; this flag keeps a cancel,
            // from a swap or a detach, from running onAnimationEnd.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled && onAnimationEnd != null) {
                    onAnimationEnd.run();
                }
            }
        });
        animator.start();
    }

    private void updateBounds() {
        if (drawable == null) {
            return;
        }
        AnimationContext composition = drawable.getComposition();
        // Before layout the view is 0x0, so the bounds collapse to zero until onSizeChanged runs
        // this again.
        float scaleX = getWidth() / (float) composition.width;
        float scaleY = getHeight() / (float) composition.height;
        // A 100x50 motion in a 300x300 view gives scales 3 and 6. Fit uses 3, giving 300x150 at
        // top 75. Fill uses 6, giving 600x300 at left -150, cropped at the sides.
        float scale = autoScaleToFill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        int width = Math.round(composition.width * scale);
        int height = Math.round(composition.height * scale);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        drawable.setBounds(left, top, left + width, top + height);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the drawable lets its invalidateSelf calls, routed through the callback set in
        // setLottieDrawable, redraw this view.
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }
}
