package com.tapsdk.tapad;

import android.graphics.PointF;

/** Properties a value callback can replace; contents tell them apart by identity. */
public final class LottieProperty {
    public static final PointF POSITION = new PointF();
    public static final Float POLYSTAR_POINTS = 1f;
    public static final Float POLYSTAR_ROTATION = 2f;
    public static final Float POLYSTAR_INNER_RADIUS = 3f;
    public static final Float POLYSTAR_OUTER_RADIUS = 4f;
    public static final Float POLYSTAR_INNER_ROUNDEDNESS = 5f;
    public static final Float POLYSTAR_OUTER_ROUNDEDNESS = 6f;
}
