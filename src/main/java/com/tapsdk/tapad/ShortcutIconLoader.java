package com.tapsdk.tapad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;

import imageloader.ImageTarget;

/**
 * Loads the ad's logo for a shortcut, then sends the pin request with it (or with the default
 * icon when it cannot be loaded). A load the dialog has cleared sends nothing.
 */
public final class ShortcutIconLoader extends ImageTarget {
    private final RewardPopupDialog dialog;
    private final Context context;
    private final Intent intent;
    private final ShortcutIcon defaultIcon;

    public ShortcutIconLoader(RewardPopupDialog dialog, Context context, Intent intent, ShortcutIcon defaultIcon) {
        this.dialog = dialog;
        this.context = context;
        this.intent = intent;
        this.defaultIcon = defaultIcon;
    }

    @Override
    public void onResourceReady(Bitmap bitmap) {
        request(ShortcutIcon.ofBitmap(bitmap));
    }

    @Override
    public void onLoadFailed(Drawable error) {
        request(defaultIcon);
    }

    private void request(ShortcutIcon icon) {
        if (dialog.iconTarget != this) {
            return;
        }
        dialog.iconTarget = null;
        dialog.requestPinShortcut(context, intent, icon);
    }
}
