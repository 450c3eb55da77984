/*
 * Parses one animation keyframe from a JsonReader into a KeyframeValue with start and end values,
 * start frame, tangents and an easing interpolator. Values come from the caller's ValueParser and
 * control points from PointParser, both read with the frame rate. Held keyframes and keyframes
 * missing a control point share one linear interpolator; others get a cubic path interpolator
 * built from clamped control points, kept in a static cache of weak references keyed by a hash of
 * the points so equal easings can reuse one instance until it is collected. The cache is created
 * lazily and read and written under the class lock.
 */
package com.tapsdk.tapad;

import android.graphics.PointF;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.JsonReader;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class KeyframeParser {
    /**
     * Null until the first eased keyframe is parsed; putInterpolator relies on it already
     * existing.
     */
    public static SparseArrayCompat<WeakReference<Interpolator>> interpolatorCache;
    public static final LinearInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    /**
     * Called only after parseKeyframe has created the cache; it takes the same class lock as the
     * lookups.
     */
    public static void putInterpolator(int hash, WeakReference<Interpolator> interpolator) {
        synchronized (KeyframeParser.class) {
            interpolatorCache.put(hash, interpolator);
        }
    }

    /**
     * When animated, the reader must be at a keyframe object, and unknown fields are
     * skipped. Otherwise the whole value is parsed as one keyframe with no interpolation.
     */
    public static <T> KeyframeValue<T> parseKeyframe(JsonReader reader, AnimationContext animationContext, float frameRate, ValueParser<T> valueParser, boolean animated) throws IOException {
        T startValue = null;
        T endValue = null;
        if (animated) {
            Interpolator interpolator = null;
            float startFrame = 0.0f;
            PointF endTangent = null;
            PointF startTangent = null;
            int hold = 0;
            reader.beginObject();
            PointF inControlPoint = null;
            PointF outControlPoint = null;
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A key appearing twice keeps its last value; "t" is read as a double and stored
                // as a float frame.
                switch (name) {
                    case "e":
                        endValue = valueParser.parse(reader, frameRate);
                        break;
                    case "h":
                        hold = reader.nextInt();
                        break;
                    case "i":
                        inControlPoint = PointParser.parse(reader, frameRate);
                        break;
                    case "o":
                        outControlPoint = PointParser.parse(reader, frameRate);
                        break;
                    case "s":
                        startValue = valueParser.parse(reader, frameRate);
                        break;
                    case "t":
                        startFrame = (float) reader.nextDouble();
                        break;
                    case "ti":
                        endTangent = PointParser.parse(reader, frameRate);
                        break;
                    case "to":
                        startTangent = PointParser.parse(reader, frameRate);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            // Hold 1 makes the end value equal the start value, so the segment stays constant; any
            // other hold value counts as not held.
            if (hold == 1) {
                interpolator = LINEAR_INTERPOLATOR;
                endValue = startValue;
            } else if (outControlPoint == null || inControlPoint == null) {
                interpolator = LINEAR_INTERPOLATOR;
            } else {
                // X is clamped to plus or minus frameRate and y to plus or minus 100 before
                // hashing and scaling; e.g. at frameRate 30 an x of 45 becomes 30, which gives 1.0
                // after the division below.
                inControlPoint.x = Math.max(-frameRate, Math.min(frameRate, inControlPoint.x));
                inControlPoint.y = Math.max(-100.0f, Math.min(100.0f, inControlPoint.y));
                outControlPoint.x = Math.max(-frameRate, Math.min(frameRate, outControlPoint.x));
                outControlPoint.y = Math.max(-100.0f, Math.min(100.0f, outControlPoint.y));
                // hash of the four control point coordinates, used as cache key
                int hash;
                // Zero coordinates are skipped and each step truncates to int. Example: out (0.5,
                // 0), in (0.5, 1) gives 263, stays 263, then 4076, then 126356.
                if (outControlPoint.x != 0.0f) {
                    hash = (int) (527 * outControlPoint.x);
                } else {
                    hash = 17;
                }
                if (outControlPoint.y != 0.0f) {
                    hash = (int) (hash * 31 * outControlPoint.y);
                }
                if (inControlPoint.x != 0.0f) {
                    hash = (int) (hash * 31 * inControlPoint.x);
                }
                if (inControlPoint.y != 0.0f) {
                    hash = (int) (hash * 31 * inControlPoint.y);
                }
                WeakReference<Interpolator> weakReference;
                synchronized (KeyframeParser.class) {
                    if (interpolatorCache == null) {
                        interpolatorCache = new SparseArrayCompat<>();
                    }
                    weakReference = interpolatorCache.get(hash);
                }
                // A cleared weak reference returns null, which sends the code to rebuild the
                // interpolator just as a missing entry does.
                if (weakReference != null) {
                    interpolator = weakReference.get();
                }
                if (weakReference == null || interpolator == null) {
                    // Coordinates are divided by frameRate; e.g. at frameRate 30, out (15, 30) and
                    // in (30, 30) give control points (0.5, 1.0) and (1.0, 1.0).
                    interpolator = PathInterpolatorCompat.create(outControlPoint.x / frameRate, outControlPoint.y / frameRate, inControlPoint.x / frameRate, inControlPoint.y / frameRate);
                    try {
                        putInterpolator(hash, new WeakReference<>(interpolator));
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // caching is optional; the interpolator is used either way
                    }
                }
            }
            KeyframeValue keyframeValue = new KeyframeValue(animationContext, startValue, endValue, interpolator, startFrame, null);
            // Tangents are set after construction and stay null when "ti" or "to" is absent.
            keyframeValue.endTangent = endTangent;
            keyframeValue.startTangent = startTangent;
            return keyframeValue;
        }

        return new KeyframeValue(valueParser.parse(reader, frameRate));
    }
}
