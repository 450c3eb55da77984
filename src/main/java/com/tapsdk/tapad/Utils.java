package com.tapsdk.tapad;

import android.graphics.Path;
import android.graphics.PathMeasure;

public final class Utils {
    // Reused on every redraw of a trimmed shape; shapes are drawn on the main thread only.
    private static final PathMeasure PATH_MEASURE = new PathMeasure();
    private static final Path TRIMMED = new Path();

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
        PATH_MEASURE.setPath(path, false);
        float length = PATH_MEASURE.getLength();
        TRIMMED.reset();
        PATH_MEASURE.getSegment(from * length, Math.min(to, 1f) * length, TRIMMED, true);
        if (to > 1f) {
            PATH_MEASURE.getSegment(0f, (to - 1f) * length, TRIMMED, true);
        }
        path.set(TRIMMED);
    }
}
