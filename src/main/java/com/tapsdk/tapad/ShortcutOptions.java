package com.tapsdk.tapad;

/**
 * How a pin request treats a shortcut that is already pinned: config "update_if_pinned" refreshes
 * it with the new label, icon and intent before reporting it as pinned.
 */
public final class ShortcutOptions {
    public final boolean updateIfPinned;

    public ShortcutOptions(ShortcutOptionsBuilder builder) {
        updateIfPinned = "update_if_pinned".equals(builder.config);
    }

    public static final class ShortcutOptionsBuilder {
        public String config;
    }
}
