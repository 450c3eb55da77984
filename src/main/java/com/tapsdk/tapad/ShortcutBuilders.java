/*
 * Creates a ShortcutInfo.Builder for the given context and shortcut id and does nothing more.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutBuilders {
    public static ShortcutInfo.Builder createBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
