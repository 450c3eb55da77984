/*
 * Interpolates linearly between a keyframe's start and end points: start (0,10), end (20,30) at
 * progress 0.25 gives (5,15).
 */
package com.tapsdk.tapad;

import android.graphics.PointF;

import java.util.List;

/** A point moving in a straight line between keyframes. */
public class PositionKeyframeAnimation extends BaseKeyframeAnimation<PointF, PointF> {
    /**
     * Each getValue call returns this same object and the next call overwrites it, so a caller
     * must copy the point to keep it.
     */
    private final PointF point = new PointF();

    public PositionKeyframeAnimation(List<KeyframeValue<PointF>> keyframes) {
        super(keyframes);
    }

    @Override
    protected PointF getValue(KeyframeValue<PointF> keyframe, float keyframeProgress) {
        PointF start = keyframe.startValue;
        PointF end = keyframe.endValue;
        point.set(start.x + keyframeProgress * (end.x - start.x), start.y + keyframeProgress * (end.y - start.y));
        return point;
    }
}
