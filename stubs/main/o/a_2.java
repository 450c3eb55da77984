package o;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/** Stands in for the bundled cubic-bezier interpolator factory; hands on to PathInterpolator. */
public final class a_2 {
    public static Interpolator a(float x1, float y1, float x2, float y2) {
        return new PathInterpolator(x1, y1, x2, y2);
    }
}
