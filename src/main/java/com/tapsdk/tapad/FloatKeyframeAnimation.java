/*
 * Gives float keyframe values by linear interpolation: start plus progress times the span, so 10
 * to 20 at 0.25 gives 12.5.
 */
package com.tapsdk.tapad;

import java.util.List;

public class FloatKeyframeAnimation extends BaseKeyframeAnimation<Float, Float> {
    public FloatKeyframeAnimation(List<KeyframeValue<Float>> keyframes) {
        super(keyframes);
    }

    @Override
    protected Float getValue(KeyframeValue<Float> keyframe, float keyframeProgress) {
        return keyframe.startValue + keyframeProgress * (keyframe.endValue - keyframe.startValue);
    }
}
