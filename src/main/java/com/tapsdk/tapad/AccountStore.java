package com.tapsdk.tapad;

import android.content.Context;

/** The player's account as JSON (its "openid" goes with bids), kept in the app's preferences. */
public final class AccountStore {
    private AccountStore() {
    }

    /** "{}" when there is no account. */
    public static String getAccountJson() {
        Context context = AppContextHolder.context;
        if (context == null) {
            return "{}";
        }
        return context.getSharedPreferences("tapad_account", Context.MODE_PRIVATE).getString("account_json", "{}");
    }
}
