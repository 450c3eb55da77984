package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

/**
 * A shortcut's icon: an image resource or a loaded bitmap.
 */
public abstract class ShortcutIcon {
    abstract Icon toIcon(Context context);

    static ShortcutIcon ofBitmap(final Bitmap bitmap) {
        return new ShortcutIcon() {
            @Override
            Icon toIcon(Context context) {
                return Icon.createWithBitmap(bitmap);
            }
        };
    }

    /** A resource icon; a null package means the app's own. */
    public static final class ShortcutIconBuilder extends ShortcutIcon {
        private final String packageName;
        private final int resId;

        public ShortcutIconBuilder(String packageName, int resId) {
            this.packageName = packageName;
            this.resId = resId;
        }

        @Override
        Icon toIcon(Context context) {
            return Icon.createWithResource(packageName == null ? context.getPackageName() : packageName, resId);
        }
    }
}
