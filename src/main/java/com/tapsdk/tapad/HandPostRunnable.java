/*
 * A posted one-shot attempt to place the reward popup's hand over its button; when it succeeds it
 * also removes the layout listener kept in the shared one-slot array.
 */
package com.tapsdk.tapad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;
import com.tapsdk.tapad.internal.reward.views.RewardPopupHandView;

/**
 * Tries to place the hand after the next frame; on success the layout listener is no longer
 * needed.
 */
public final class HandPostRunnable implements Runnable {
    private final ViewGroup container;
    private final TextView button;
    private final RewardPopupHandView hand;
    private final RewardPopupDialog dialog;
    /**
     * Slot 0 is read only when run executes, so it must be filled by then.
     */
    private final View.OnLayoutChangeListener[] layoutListener;

    public HandPostRunnable(ViewGroup container, TextView button, RewardPopupHandView hand, RewardPopupDialog dialog,
                            View.OnLayoutChangeListener[] layoutListener) {
        this.container = container;
        this.button = button;
        this.hand = hand;
        this.dialog = dialog;
        this.layoutListener = layoutListener;
    }

    @Override
    public void run() {
        if (dialog.positionHandOverButton(hand, button, container)) {
            button.removeOnLayoutChangeListener(layoutListener[0]);
        }
    }
}
