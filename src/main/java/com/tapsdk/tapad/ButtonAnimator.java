/*
 * Pulses one bound view between 1x and 1.08x scale on a repeating 1.2 s animator. bindAdInfo
 * decides whether startAnimation may run, bindButton replaces the animator, and stopAnimation
 * cancels it and restores scale 1.
 */
package com.tapsdk.tapad;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * A pulse on the interstitial action button, inviting the ad's action. Enabled for ads whose
 * button downloads an app or opens a deep link.
 */
public final class ButtonAnimator {
    public boolean enabled;
    public View button;
    public ObjectAnimator animator;

    public void bindAdInfo(AdInfo adInfo) {
        // adInfo is read directly for its deep link, so it must be non-null.
        enabled = ActionChecker.isEnabled(adInfo) || !TextUtils.isEmpty(adInfo.deepLink);
    }

    public void bindButton(View view) {
        // Rebinding the same view keeps the current animator; a new view first has the old
        // animator stopped and the old view's scale reset.
        if (view == button) return;
        stopAnimation();
        button = view;
        animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.08f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.08f, 1f));
        animator.setDuration(1200L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    public void startAnimation() {
        // The isStarted check keeps a running pulse from being restarted and losing its place in
        // the cycle.
        if (enabled && animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            button.setScaleX(1f);
            button.setScaleY(1f);
        }
    }
}
