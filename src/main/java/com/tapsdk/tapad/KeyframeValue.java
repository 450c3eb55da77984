/*
 * Holds one keyframe's values, frames and easing, and turns its frames into the 0..1 progress span
 * it covers within its animation context.
 */
package com.tapsdk.tapad;

import android.graphics.PointF;
import android.view.animation.Interpolator;

/** One keyframe; a static value has no context and no interpolator. */
public final class KeyframeValue<T> {
    public final AnimationContext animationContext;
    public final T startValue;
    public T endValue;
    public final Interpolator interpolator;
    public final float startFrame;
    public Float endFrame;
    // a position keyframe's motion path tangents, read but not followed
    public PointF startTangent;
    public PointF endTangent;

    public KeyframeValue(AnimationContext animationContext, T startValue, T endValue,
            Interpolator interpolator, float startFrame, Float endFrame) {
        this.animationContext = animationContext;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public KeyframeValue(T value) {
        this(null, value, value, null, 0f, null);
    }

    public float getStartProgress() {
        if (animationContext == null) {
            return 0f;
        }
        // Offset from the animation's start frame over its duration: start frame 30 with context
        // start 0 and 120 frames gives 0.25.
        return (startFrame - animationContext.startFrame) / animationContext.getDurationFrames();
    }

    public float getEndProgress() {
        // With no context or no end frame, the keyframe runs to the end, progress 1.
        if (animationContext == null || endFrame == null) {
            return 1f;
        }
        // Adds the frame span to the start, so frames 30 to 60 of 120 give 0.25 to 0.5.
        return getStartProgress() + (endFrame - startFrame) / animationContext.getDurationFrames();
    }
}
