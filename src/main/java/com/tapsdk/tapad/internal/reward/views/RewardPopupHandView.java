package com.tapsdk.tapad.internal.reward.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.DimensionUtil;
import com.tapsdk.tapad.R;

/**
 * Tapping hands over the popup's button: two hands that tap in turn, or one centre hand.
 */
public class RewardPopupHandView extends FrameLayout {
    private static final float HAND_DP = 40f;
    public final ImageView leftHand;
    public final ImageView rightHand;
    public final ImageView centerHand;
    /** How far a hand travels when it taps. */
    public float handOffsetDp = 8f;
    private float designScale = 1f;
    private ValueAnimator loop;

    public RewardPopupHandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        leftHand = addHand(context);
        rightHand = addHand(context);
        centerHand = addHand(context);
    }

    private ImageView addHand(Context context) {
        ImageView hand = new ImageView(context);
        hand.setImageResource(R.drawable.tapad_reward_popup_hand);
        addView(hand);
        return hand;
    }

    public void setDesignScale(float scale) {
        designScale = scale;
    }

    /** Sizes the hands for the design scale and puts them along the top, where the button is. */
    public void layoutHand() {
        int size = DimensionUtil.dpToPx(HAND_DP * designScale);
        place(leftHand, size, Gravity.START | Gravity.TOP);
        place(rightHand, size, Gravity.END | Gravity.TOP);
        place(centerHand, size, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    }

    private static void place(View hand, int size, int gravity) {
        hand.setLayoutParams(new LayoutParams(size, size, gravity));
    }

    public static void resetHand(View hand) {
        hand.setTranslationX(0f);
        hand.setTranslationY(0f);
        hand.setScaleX(1f);
        hand.setScaleY(1f);
    }

    /**
     * Loops taps: the first hand taps, then the second (if any). A single hand rests between taps.
     * offsetPx is the tap travel; 0 uses handOffsetDp.
     */
    public void startLoop(final View first, final View second, float offsetPx) {
        releaseResources();
        final float travel = offsetPx > 0 ? offsetPx : DimensionUtil.dpToPx(handOffsetDp);
        loop = ValueAnimator.ofFloat(0f, 2f);
        loop.setDuration(1600);
        loop.setRepeatCount(ValueAnimator.INFINITE);
        loop.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            tap(first, t < 1 ? t : 0, travel);
            if (second != null) {
                tap(second, t >= 1 ? t - 1 : 0, travel);
            }
        });
        loop.start();
    }

    private static void tap(View hand, float phase, float travel) {
        float depth = (float) Math.sin(Math.PI * phase);
        hand.setTranslationY(-travel * (1 - depth));
        hand.setScaleX(1f - 0.15f * depth);
        hand.setScaleY(1f - 0.15f * depth);
    }

    public void releaseResources() {
        if (loop != null) {
            loop.cancel();
            loop = null;
        }
        resetHand(leftHand);
        resetHand(rightHand);
        resetHand(centerHand);
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseResources();
        super.onDetachedFromWindow();
    }
}
