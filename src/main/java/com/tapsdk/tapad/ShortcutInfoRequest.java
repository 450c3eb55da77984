/*
 * Holds the parts of one pinned shortcut. The id, label, intent and icon are fixed when the
 * ShortcutInfoBuilder is made, while the long label and disabled message are optional public
 * fields set on the builder before it is passed in. toShortcutInfo turns these into the platform
 * ShortcutInfo when ShortcutManager.requestPin needs it.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

/**
 * What a pinned shortcut is made of, turned into the platform's ShortcutInfo when requested.
 */
public final class ShortcutInfoRequest {
    /**
     * ShortcutManager matches pinned shortcuts by this id and also puts it at the end of the
     * confirmation broadcast's action.
     */
    public final String id;
    final String label;
    final String longLabel;
    final String disabledMessage;
    final Intent intent;
    final ShortcutIcon icon;

    public ShortcutInfoRequest(ShortcutInfoBuilder builder) {
        id = builder.id;
        label = builder.label;
        longLabel = builder.longLabel;
        disabledMessage = builder.disabledMessage;
        intent = builder.intent;
        icon = builder.icon;
    }

    /**
     * Takes a context so that a resource icon with a null package resolves to the app's own
     * package. Each optional text is set only when non-null, so leaving it unset keeps the
     * platform default.
     */
    ShortcutInfo toShortcutInfo(Context context) {
        ShortcutInfo.Builder builder = ShortcutBuilders.createBuilder(context, id)
                .setShortLabel(label)
                .setIntent(intent)
                .setIcon(icon.toIcon(context));
        if (longLabel != null) {
            builder.setLongLabel(longLabel);
        }
        if (disabledMessage != null) {
            builder.setDisabledMessage(disabledMessage);
        }
        return builder.build();
    }

    public static final class ShortcutInfoBuilder {
        final String id;
        final String label;
        final Intent intent;
        final ShortcutIcon icon;
        public String longLabel;
        public String disabledMessage;

        public ShortcutInfoBuilder(String id, String label, Intent intent, ShortcutIcon icon) {
            this.id = id;
            this.label = label;
            this.intent = intent;
            this.icon = icon;
        }
    }
}
