/*
 * Renders a composition's layers onto a canvas. setComposition and setProgress update the
 * AnimationContext and its layers, then invalidateSelf asks the host to redraw. draw maps
 * composition coordinates onto the drawable's bounds through one matrix. addValueCallback walks
 * every layer to collect the contents a key path matches and attaches the callback to each of
 * them. setProgress and addValueCallback need a composition set first, while draw returns early
 * when there is none.
 */
package com.tapsdk.tapad;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/** Draws a motion's layers at its progress, stretched to the bounds. */
public class LottieDrawable extends Drawable {
    /**
     * Reused by every draw; setScale resets it each time, so no earlier transform carries over.
     */
    private final Matrix matrix = new Matrix();
    private AnimationContext composition;

    public void setComposition(AnimationContext composition) {
        this.composition = composition;
        invalidateSelf();
    }

    public AnimationContext getComposition() {
        return composition;
    }

    public void setProgress(float progress) {
        for (int i = 0; i < composition.layers.size(); i++) {
            composition.layers.get(i).setProgress(progress);
        }
        invalidateSelf();
    }

    /** Sets the callback on every content the key path names, and redraws. */
    public <T> void addValueCallback(KeyPath keyPath, T property, LottieValueCallback<T> callback) {
        ArrayList<KeyPath> resolved = new ArrayList<>();
        for (BaseLayer layer : composition.layers) {
            // Depth 0 with an empty partial path starts matching at the key path's first key, and
            // each layer adds its matches to resolved.
            layer.resolveKeyPath(keyPath, 0, resolved, new KeyPath());
        }
        for (KeyPath path : resolved) {
            path.getResolvedElement().addValueCallback(property, callback);
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (composition == null || composition.width <= 0 || composition.height <= 0) {
            return;
        }
        Rect bounds = getBounds();
        // Width and height scale independently, so aspect ratio is not kept: a 100x50 composition
        // in 300x300 bounds scales by 3 and 6.
        matrix.setScale(bounds.width() / (float) composition.width, bounds.height() / (float) composition.height);
        matrix.postTranslate(bounds.left, bounds.top);
        // Goes from last to first, so layer 0 is painted last and ends on top.
        for (int i = composition.layers.size() - 1; i >= 0; i--) {
            composition.layers.get(i).draw(canvas, matrix);
        }
    }

    // alpha and colour filters are not used by the motion view
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
