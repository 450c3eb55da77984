/*
 * Launch screen that connects the rewarded-ad bridge when created and disconnects it when
 * destroyed. On a run with no stored privacy decision it shows a consent dialog. The answer is
 * saved, and then the configured placement is preloaded.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

/**
 * The launcher: attaches the rewarded ads to the script bridge and asks for privacy consent once;
 * the ads load after acceptance.
 */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridge is attached before the consent check, so it is attached whether or not the
        // dialog is shown.
        DirichletRewardedAds.attach(this);
        // With a decision already stored, onCreate ends here, so decide and its preload call are
        // not reached on that launch.
        if (EchoDungeonApplication.isPrivacyDecisionStored(this)) {
            return;
        }
        // Because the dialog cannot be cancelled, it closes only through one of its two buttons,
        // and each of them calls decide.
        new AlertDialog.Builder(this)
                .setTitle(R.string.echo_privacy_title)
                .setMessage(getString(R.string.echo_privacy_message,
                        EchoDungeonApplication.privacyPolicyUrl(this)))
                .setCancelable(false)
                .setPositiveButton(R.string.echo_privacy_accept, (dialog, which) -> decide(true))
                .setNegativeButton(R.string.echo_privacy_decline, (dialog, which) -> decide(false))
                .show();
    }

    private void decide(boolean accepted) {
        // Both answers are stored, and the preload after it runs for either one.
        EchoDungeonApplication.storePrivacyDecision(this, accepted);
        DirichletRewardedAds.preloadConfiguredPlacement();
    }

    @Override
    protected void onDestroy() {
        // The bridge is detached before the activity's own teardown.
        DirichletRewardedAds.detach();
        super.onDestroy();
    }
}
