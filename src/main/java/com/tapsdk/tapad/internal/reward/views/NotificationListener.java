package com.tapsdk.tapad.internal.reward.views;

import android.view.View;

/**
 * A tap on the notification banner: step 3 of the popup's reward flow.
 */
final class NotificationListener implements View.OnClickListener {
    private final RewardPopupDialog dialog;

    NotificationListener(RewardPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        RewardPopupDialog.onPopupClick(dialog, 3);
    }
}
