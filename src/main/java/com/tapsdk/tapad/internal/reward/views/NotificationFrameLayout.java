/*
 * Shows a banner that slides down from 120dp above its resting place and, if configured, vibrates
 * once for VIBRATE_MS. After config.showMs it posts hide, which slides the banner up out of view
 * and sets it GONE. Detaching removes a pending hide. config and listener must be set before show.
 */
package com.tapsdk.tapad.internal.reward.views;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tapsdk.tapad.NotificationConfig;

/**
 * The notification-style banner: slides in from the top, may vibrate once, and slides away after
 * its configured time.
 */
public class NotificationFrameLayout extends FrameLayout {
    private static final long VIBRATE_MS = 200L;
    public NotificationConfig config;
    public NotificationListener listener;
    public Vibrator vibrator;
    /**
     * Moving up by height plus top puts the bottom edge above the parent: height 100 and top 20
     * give -120.
     */
    private final Runnable hide = () -> animate().translationY(-getHeight() - getTop()).withEndAction(() -> setVisibility(GONE));

    public NotificationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setOnClickListener(listener);
        setVisibility(VISIBLE);
        // At density 2 this starts 240px up, then animates to 0 over 300ms.
        setTranslationY(-getResources().getDisplayMetrics().density * 120);
        animate().translationY(0).setDuration(300).start();
        if (config.vibrate) {
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(VIBRATE_MS);
                }
            }
        }
        // A showMs of 0 or less leaves the banner up.
        if (config.showMs > 0) {
            postDelayed(hide, config.showMs);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(hide);
        super.onDetachedFromWindow();
    }
}
