package com.tapsdk.tapad;

import android.view.View;

import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;

/**
 * The popup's main button: step 1 of the popup's reward flow.
 */
public final class ButtonClickListener implements View.OnClickListener {
    private final RewardPopupDialog dialog;

    public ButtonClickListener(RewardPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        RewardPopupDialog.onPopupClick(dialog, 1);
    }
}
