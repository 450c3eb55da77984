package com.cocos.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

/**
 * The launcher: asks for privacy consent once, then attaches the rewarded ads to the script
 * bridge.
 */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (EchoDungeonApplication.isPrivacyDecisionStored(this)) {
            DirichletRewardedAds.attach(this);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Privacy")
                .setMessage("Echo Dungeon shows rewarded video ads, which use device and app data. "
                        + "Privacy policy: " + EchoDungeonApplication.privacyPolicyUrl(this))
                .setCancelable(false)
                .setPositiveButton("Accept", (dialog, which) -> decide(true))
                .setNegativeButton("Decline", (dialog, which) -> decide(false))
                .show();
    }

    private void decide(boolean accepted) {
        EchoDungeonApplication.storePrivacyDecision(this, accepted);
        DirichletRewardedAds.attach(this);
    }

    @Override
    protected void onDestroy() {
        DirichletRewardedAds.detach();
        super.onDestroy();
    }
}
