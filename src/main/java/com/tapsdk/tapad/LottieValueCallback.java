package com.tapsdk.tapad;

/** Replaces an animated property's value: the given one, or what an override derives. */
public class LottieValueCallback<T> {
    protected T value;

    public LottieValueCallback(T value) {
        this.value = value;
    }

    public T getValue(T animatedValue) {
        return value != null ? value : animatedValue;
    }
}
