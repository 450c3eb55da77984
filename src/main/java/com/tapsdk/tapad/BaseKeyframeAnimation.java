/*
 * Maps a shared progress value to a property value. setProgress stores the progress and notifies
 * listeners. getValue picks the current keyframe, eases the progress within it, lets the subclass
 * turn that into a value, and passes the result through an optional callback.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.List;

/** A property's value over the motion's progress (0 to 1), from its keyframes. */
public abstract class BaseKeyframeAnimation<K, A> {
    public interface AnimationListener {
        void onValueChanged();
    }

    private final List<AnimationListener> listeners = new ArrayList<>();
    private final List<KeyframeValue<K>> keyframes;
    private float progress;
    private LottieValueCallback<A> valueCallback;

    protected BaseKeyframeAnimation(List<KeyframeValue<K>> keyframes) {
        this.keyframes = keyframes;
    }

    public void addUpdateListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public void setProgress(float progress) {
        // A single keyframe with no interpolator is constant, so progress changes are ignored and
        // listeners are not told.
        if (progress == this.progress
                || (keyframes.size() == 1 && keyframes.get(0).interpolator == null)) {
            return;
        }
        this.progress = progress;
        notifyListeners();
    }

    public void setValueCallback(LottieValueCallback<A> valueCallback) {
        this.valueCallback = valueCallback;
        notifyListeners();
    }

    public A getValue() {
        KeyframeValue<K> keyframe = keyframes.get(0);
        // Scans back from the last keyframe and takes the first whose start is at or before
        // progress, falling back to keyframe 0. With starts 0 and 0.5, a progress of 0.7 picks
        // index 1.
        for (int i = keyframes.size() - 1; i > 0; i--) {
            if (progress >= keyframes.get(i).getStartProgress()) {
                keyframe = keyframes.get(i);
                break;
            }
        }
        // Without an interpolator the subclass always receives keyframe progress 0.
        float keyframeProgress = 0f;
        if (keyframe.interpolator != null) {
            float start = keyframe.getStartProgress();
            float end = keyframe.getEndProgress();
            // A zero-length keyframe counts as finished. The linear fraction is clamped to 0..1
            // before easing, so progress 0.75 in a keyframe from 0.5 to 1.0 gives 0.5.
            float linear = end > start ? (progress - start) / (end - start) : 1f;
            keyframeProgress = keyframe.interpolator.getInterpolation(Math.max(0f, Math.min(1f, linear)));
        }
        A value = getValue(keyframe, keyframeProgress);
        return valueCallback != null ? valueCallback.getValue(value) : value;
    }

    protected abstract A getValue(KeyframeValue<K> keyframe, float keyframeProgress);

    private void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onValueChanged();
        }
    }
}
