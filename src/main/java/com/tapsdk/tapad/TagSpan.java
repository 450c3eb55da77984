/*
 * Replaces the spanned text with a rounded rectangle filled with the given colour and draws the
 * same characters over it in white. Sizes given in dp are converted to pixels once, using the
 * display density. The span is as wide as its text plus padding on each side, and the tag is
 * centred vertically in the line whatever its height.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned keyword as white text on a rounded tag of the given height and colour.
 */
public final class TagSpan extends ReplacementSpan {
    private final float heightPx;
    private final int color;
    private final float paddingPx;
    private final float radiusPx;
    private final RectF tag = new RectF();

    public TagSpan(int heightDp, int color, int paddingDp, int radiusDp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        this.heightPx = heightDp * density;
        this.color = color;
        this.paddingPx = paddingDp * density;
        this.radiusPx = radiusDp * density;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // For example, 40 px of text with 4 dp padding at density 2 gives 40 + 2 × 8 = 56. fm is
        // left untouched, so the line height does not change.
        return Math.round(paint.measureText(text, start, end) + 2 * paddingPx);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Centring on the line's middle lets a tag shorter or taller than the text sit evenly in
        // the line.
        float centerY = (top + bottom) / 2f;
        tag.set(x, centerY - heightPx / 2, x + getSize(paint, text, start, end, null), centerY + heightPx / 2);
        // The paint is shared with the surrounding text, so its colour is saved here and restored
        // after drawing.
        int textColor = paint.getColor();
        paint.setColor(color);
        canvas.drawRoundRect(tag, radiusPx, radiusPx, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, start, end, x + paddingPx, y, paint);
        paint.setColor(textColor);
    }
}
