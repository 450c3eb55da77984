package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;

import java.util.TimerTask;

/**
 * Closes the popup once the turntable has stopped; runs on a timer thread and hops to the main
 * thread.
 */
public final class DelayedDismissTask extends TimerTask {
    private final RewardPopupDialog dialog;

    public DelayedDismissTask(RewardPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (dialog.isAdded()) {
                dialog.dismissAllowingStateLoss();
            }
        });
    }
}
