package com.tapsdk.tapad.internal.reward.views;

import android.view.View;

/**
 * The close button over the video's corner: closes the popup and tells the listener to close.
 */
final class MaskCloseListener implements View.OnClickListener {
    private final RewardPopupDialog dialog;

    MaskCloseListener(RewardPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismissAllowingStateLoss();
        if (dialog.listener != null) {
            dialog.listener.onClose();
        }
    }
}
