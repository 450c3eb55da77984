/*
 * Holds a trim path's start, end and offset animations and registers them on the owning layer so
 * they advance with it. A change in any of the three is passed on to each listener in the list.
 * Utils.applyTrimPathIfNeeded reads the three values to cut a path.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.List;

/** A trim ("tm"): start and end in percent, offset in degrees; tells its listeners of changes. */
public final class TrimPathContent implements Content, BaseKeyframeAnimation.AnimationListener {
    public final String name;
    // 1 trims the group's paths together, 2 each on its own
    public final int type;
    public final FloatKeyframeAnimation start;
    public final FloatKeyframeAnimation end;
    public final FloatKeyframeAnimation offset;
    public final List<BaseKeyframeAnimation.AnimationListener> listeners = new ArrayList<>();

    public TrimPathContent(BaseLayer layer, String name, int type, FloatKeyframeAnimation start,
            FloatKeyframeAnimation end, FloatKeyframeAnimation offset) {
        this.name = name;
        this.type = type;
        this.start = start;
        this.end = end;
        this.offset = offset;
        layer.addAnimation(start);
        layer.addAnimation(end);
        layer.addAnimation(offset);
        start.addUpdateListener(this);
        end.addUpdateListener(this);
        // Because it listens to all three animations, a change in start, end or offset each
        // triggers onValueChanged.
        offset.addUpdateListener(this);
    }

    @Override
    public void onValueChanged() {
        // Listeners are told in the order they were added.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onValueChanged();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
    }
}
