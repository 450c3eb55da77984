package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;

/**
 * Ends a pin request the launcher has not confirmed in time: a shortcut that is pinned by now
 * (some launchers pin without confirming) grants the reward, anything else shows the retry state.
 */
public final class TimeoutTask implements Runnable {
    private final RewardPopupDialog dialog;

    public TimeoutTask(RewardPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.timeoutRunnable = null;
        PinTask task = dialog.pinTask;
        if (!dialog.isAdded() || !dialog.pinInProgress.get() || task == null) {
            return;
        }
        if (task.cancelled.compareAndSet(false, true)) {
            task.canceller.cancel(task.request);
        }
        if (ShortcutManager.isPinned(dialog.getContext(), task.request.id)) {
            dialog.reportPinResult(new PinResult(PinStatus.ALREADY_PINNED), null, null);
            RewardPopupDialog.onRewardComplete(dialog);
        } else {
            dialog.reportPinResult(new PinResult(PinStatus.TIMEOUT), "timeout", "The launcher did not confirm the shortcut.");
            dialog.onPinError("快捷方式添加未完成");
        }
    }
}
