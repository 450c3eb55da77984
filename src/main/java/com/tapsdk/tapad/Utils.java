package com.tapsdk.tapad;

import android.graphics.Path;
import android.graphics.PathMeasure;

public final class Utils {
    /** Keeps the part of path from start to end percent, shifted by offset degrees of a turn. */
    public static void applyTrimPathIfNeeded(Path path, TrimPathContent trimPath) {
        if (trimPath == null) {
            return;
        }
        float start = trimPath.start.getValue() / 100f;
        float end = trimPath.end.getValue() / 100f;
        float offset = trimPath.offset.getValue() / 360f;
        float from = Math.min(start, end) + offset;
        float to = Math.max(start, end) + offset;
        if (to - from >= 1f) {
            return;
        }
        float turns = (float) Math.floor(from);
        from -= turns;
        to -= turns;
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float length = pathMeasure.getLength();
        Path trimmed = new Path();
        pathMeasure.getSegment(from * length, Math.min(to, 1f) * length, trimmed, true);
        if (to > 1f) {
            pathMeasure.getSegment(0f, (to - 1f) * length, trimmed, true);
        }
        path.set(trimmed);
    }
}
