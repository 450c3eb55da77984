package com.tapsdk.tapad;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;

/**
 * A tap or an upward swipe anywhere on the popup: step 2 of the popup's reward flow.
 */
public final class TouchListener implements View.OnTouchListener {
    private final RewardPopupDialog dialog;
    private float downY;

    public TouchListener(RewardPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dy = event.getY() - downY;
            // Any move up counts as a swipe; a move down beyond the touch slop is neither.
            if (dy <= ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                RewardPopupDialog.onPopupClick(dialog, 2);
            }
        }
        return true;
    }
}
