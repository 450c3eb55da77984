package com.tapsdk.tapad.internal.reward.views;

import android.os.CountDownTimer;

/**
 * Counts the time the player spends on the ad's page. What is left stays in the dialog's
 * durationMs; at zero the reward is granted and the listener told it is ready.
 */
final class RewardTimer extends CountDownTimer {
    private final RewardPopupDialog dialog;

    RewardTimer(RewardPopupDialog dialog, long durationMs) {
        super(durationMs, 1000);
        this.dialog = dialog;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        dialog.durationMs = millisUntilFinished;
    }

    @Override
    public void onFinish() {
        dialog.durationMs = 0;
        dialog.rewardGranted = true;
        if (dialog.listener != null) {
            dialog.listener.onRewardReady();
        }
    }
}
