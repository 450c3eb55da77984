/*
 * Retries placing a reward popup's hand over its button on every layout change of the button, and
 * unregisters itself once the dialog reports the placement succeeded.
 */
package com.tapsdk.tapad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;
import com.tapsdk.tapad.internal.reward.views.RewardPopupHandView;

/**
 * Places the hand over the button once the button has been laid out, then stops listening.
 */
public final class HandLayoutListener implements View.OnLayoutChangeListener {
    private final ViewGroup container;
    private final TextView button;
    private final RewardPopupHandView hand;
    private final RewardPopupDialog dialog;
    /**
     * A one-slot holder shared with the creator; slot 0 must hold this registered listener before
     * a layout change arrives, or the removal misses it.
     */
    private final View.OnLayoutChangeListener[] self;

    public HandLayoutListener(ViewGroup container, TextView button, RewardPopupHandView hand, RewardPopupDialog dialog,
                              View.OnLayoutChangeListener[] self) {
        this.container = container;
        this.button = button;
        this.hand = hand;
        this.dialog = dialog;
        this.self = self;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                               int oldBottom) {
        // A false result keeps the listener, so the next layout pass tries again.
        if (dialog.positionHandOverButton(hand, button, container)) {
            button.removeOnLayoutChangeListener(self[0]);
        }
    }
}
