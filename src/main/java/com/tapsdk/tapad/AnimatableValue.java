package com.tapsdk.tapad;

import android.graphics.PointF;

import java.util.List;

/** The parsed keyframes of one property; each content makes its own animation of them. */
public final class AnimatableValue<T> {
    public final List<KeyframeValue<T>> keyframes;

    public AnimatableValue(List<KeyframeValue<T>> keyframes) {
        this.keyframes = keyframes;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public BaseKeyframeAnimation<T, T> createAnimation() {
        if (keyframes.get(0).startValue instanceof PointF) {
            return (BaseKeyframeAnimation) new PositionKeyframeAnimation((List) keyframes);
        }
        return (BaseKeyframeAnimation) new FloatKeyframeAnimation((List) keyframes);
    }
}
