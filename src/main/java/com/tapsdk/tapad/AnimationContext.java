package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.List;

/** A parsed motion: its frames, size and shape layers (the first layer is drawn on top). */
public final class AnimationContext {
    public float frameRate;
    public float startFrame;
    public float endFrame;
    public int width;
    public int height;
    public final List<BaseLayer> layers = new ArrayList<>();

    public float getDurationFrames() {
        return endFrame - startFrame;
    }

    public long getDuration() {
        return (long) (getDurationFrames() / frameRate * 1000f);
    }
}
