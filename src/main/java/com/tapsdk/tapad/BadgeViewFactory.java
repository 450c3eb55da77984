/*
 * Builds the ad badge as a LinearLayout holding one label TextView, styled from an Options object.
 * Text size, colour, weight and side padding go to the label. A GradientDrawable background
 * carries the fill colour, optional 2dp rounded corners and an optional border drawn in the text
 * colour.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Builds the "ad" badge shown next to an ad's name.
 */
public final class BadgeViewFactory {
    public static final int SHAPE_RECT = 1;
    public static final int SHAPE_ROUNDED = 2;
    public static final int GRAVITY_START = 1;
    public static final int GRAVITY_CENTER = 2;

    /** Colors are ARGB, strokeWidth and padding px, textSize sp. */
    public static final class Options {
        public int backgroundColor;
        public int strokeWidth;
        public int shape = SHAPE_RECT;
        public int gravity = GRAVITY_START;
        public int padding;
        public int textSize = 8;
        public int textColor;
        public boolean bold;
        public boolean showBorder;
    }

    private BadgeViewFactory() {
    }

    /** Null without a context or an ad. */
    public static LinearLayout create(Context context, AdInfo adInfo, Options options) {
        // Only context and adInfo are checked; options is read without a check and must be
        // non-null.
        if (context == null || adInfo == null) return null;
        TextView label = new TextView(context);
        label.setText("广告");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, options.textSize);
        label.setTextColor(options.textColor);
        label.setTypeface(null, options.bold ? Typeface.BOLD : Typeface.NORMAL);
        // Dropping font padding keeps the badge height close to the height of the text itself.
        label.setIncludeFontPadding(false);
        label.setPadding(options.padding, 0, options.padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(options.backgroundColor);
        if (options.shape == SHAPE_ROUNDED) {
            // The radius uses the system display density, not the density of the passed context.
            background.setCornerRadius(DimensionUtil.dpToPx(2.0f));
        }
        if (options.showBorder) {
            // The border reuses textColor, so with showBorder on the outline always matches the
            // text.
            background.setStroke(options.strokeWidth, options.textColor);
        }
        LinearLayout badge = new LinearLayout(context);
        // Any gravity other than GRAVITY_CENTER, including unknown values, falls back to
        // start-aligned and vertically centred.
        badge.setGravity(options.gravity == GRAVITY_CENTER ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        badge.setBackground(background);
        badge.addView(label);
        return badge;
    }
}
