/*
 * Holds a polystar's name, its type and one animatable value for each geometric property. The
 * constructor stores them all, and each getter returns the same instance it was given. The float
 * properties and position correspond to the POLYSTAR_* and POSITION keys in LottieProperty, which
 * a value callback uses to replace them.
 */
package com.tapsdk.tapad;

import android.graphics.PointF;

/** A parsed "sr" shape: type 1 is a star, 2 a polygon (which has no inner values). */
public final class PolystarShape {
    private final String name;
    /**
     * Kept as read: 1 for a star, 2 for a polygon, and any other number is stored unchecked.
     */
    private final int type;
    private final AnimatableValue<Float> points;
    private final AnimatableValue<PointF> position;
    private final AnimatableValue<Float> rotation;
    private final AnimatableValue<Float> innerRadius;
    private final AnimatableValue<Float> outerRadius;
    private final AnimatableValue<Float> innerRoundedness;
    private final AnimatableValue<Float> outerRoundedness;

    /**
     * No argument is checked; a null animatable is stored and handed back as is.
     */
    public PolystarShape(String name, int type, AnimatableValue<Float> points,
            AnimatableValue<PointF> position, AnimatableValue<Float> rotation,
            AnimatableValue<Float> innerRadius, AnimatableValue<Float> outerRadius,
            AnimatableValue<Float> innerRoundedness, AnimatableValue<Float> outerRoundedness) {
        this.name = name;
        this.type = type;
        this.points = points;
        this.position = position;
        this.rotation = rotation;
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        this.innerRoundedness = innerRoundedness;
        this.outerRoundedness = outerRoundedness;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public AnimatableValue<Float> getPoints() {
        return points;
    }

    public AnimatableValue<PointF> getPosition() {
        return position;
    }

    public AnimatableValue<Float> getRotation() {
        return rotation;
    }

    public AnimatableValue<Float> getInnerRadius() {
        return innerRadius;
    }

    public AnimatableValue<Float> getOuterRadius() {
        return outerRadius;
    }

    public AnimatableValue<Float> getInnerRoundedness() {
        return innerRoundedness;
    }

    public AnimatableValue<Float> getOuterRoundedness() {
        return outerRoundedness;
    }
}
