package com.tapsdk.tapad;

import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.JsonReader;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class KeyframeParser {
    public static SparseArrayCompat<WeakReference<Interpolator>> interpolatorCache;
    public static final LinearInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    public static void putInterpolator(int hash, WeakReference<Interpolator> interpolator) {
        synchronized (KeyframeParser.class) {
            interpolatorCache.put(hash, interpolator);
        }
    }

    /**
     * With isPathKeyframe, the reader must be at a keyframe object, and unknown fields are
     * skipped. Otherwise the whole value is parsed as one keyframe with no interpolation.
     */
    public static <T> KeyframeValue<T> parseKeyframe(JsonReader reader, AnimationContext animationContext, float frameRate, ValueParser<T> valueParser, boolean isPathKeyframe) throws IOException {
        T startValue = null;
        T endValue = null;
        if (isPathKeyframe) {
            Interpolator interpolator = null;
            float startFrame = 0.0f;
            PointF cp1 = null;
            PointF cp2 = null;
            int interpolate = 0;
            reader.beginObject();
            PointF endPointValue = null;
            PointF startPointValue = null;
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "e":
                        endValue = valueParser.parse(reader, frameRate);
                        break;
                    case "h":
                        interpolate = reader.nextInt();
                        break;
                    case "i":
                        endPointValue = PointParser.parse(reader, frameRate);
                        break;
                    case "o":
                        startPointValue = PointParser.parse(reader, frameRate);
                        break;
                    case "s":
                        startValue = valueParser.parse(reader, frameRate);
                        break;
                    case "t":
                        startFrame = (float) reader.nextDouble();
                        break;
                    case "ti":
                        cp1 = PointParser.parse(reader, frameRate);
                        break;
                    case "to":
                        cp2 = PointParser.parse(reader, frameRate);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            // An "h" of 1 copies the start value to the end, so the value stays constant across
            // the keyframe.
            if (interpolate == 1) {
                interpolator = LINEAR_INTERPOLATOR;
                endValue = startValue;
            } else if (startPointValue == null || endPointValue == null) {
                interpolator = LINEAR_INTERPOLATOR;
            } else {
                // x is clamped to ±frameRate and y to ±100 before dividing by frameRate. For
                // example, frameRate 30 and x 45 give 30, then 1.0.
                endPointValue.x = Math.max(-frameRate, Math.min(frameRate, endPointValue.x));
                endPointValue.y = Math.max(-100.0f, Math.min(100.0f, endPointValue.y));
                startPointValue.x = Math.max(-frameRate, Math.min(frameRate, startPointValue.x));
                startPointValue.y = Math.max(-100.0f, Math.min(100.0f, startPointValue.y));
                PathMeasure pathMeasure = MiscUtils.pathMeasure;
                // hash of the four control point coordinates, used as cache key
                int hash;
                // Zero components are skipped rather than multiplied, so one zero does not zero
                // the whole key. Products are truncated to int at each step: o=(1,2), i=(3,4) give
                // 527, 32674, 3038682, 376796568.
                if (startPointValue.x != 0.0f) {
                    hash = (int) (527 * startPointValue.x);
                } else {
                    hash = 17;
                }
                if (startPointValue.y != 0.0f) {
                    hash = (int) (hash * 31 * startPointValue.y);
                }
                if (endPointValue.x != 0.0f) {
                    hash = (int) (hash * 31 * endPointValue.x);
                }
                if (endPointValue.y != 0.0f) {
                    hash = (int) (hash * 31 * endPointValue.y);
                }
                WeakReference<Interpolator> weakReference;
                // The cache is created lazily under the same class lock that putInterpolator uses.
                synchronized (KeyframeParser.class) {
                    if (interpolatorCache == null) {
                        interpolatorCache = new SparseArrayCompat<>();
                    }
                    weakReference = interpolatorCache.get(hash);
                }
                if (weakReference != null) {
                    interpolator = weakReference.get();
                }
                // A cleared weak reference counts as a miss, and the interpolator is rebuilt from
                // control points divided by frameRate.
                if (weakReference == null || interpolator == null) {
                    interpolator = PathInterpolatorCompat.create(startPointValue.x / frameRate, startPointValue.y / frameRate, endPointValue.x / frameRate, endPointValue.y / frameRate);
                    try {
                        putInterpolator(hash, new WeakReference<>(interpolator));
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // caching is optional; the interpolator is used either way
                    }
                }
            }
            KeyframeValue keyframeValue = new KeyframeValue(animationContext, startValue, endValue, interpolator, startFrame, null);
            // The tangents are crossed: "ti" becomes endTangent and "to" becomes startTangent.
            keyframeValue.endTangent = cp1;
            keyframeValue.startTangent = cp2;
            return keyframeValue;
        }

        T singleValue = valueParser.parse(reader, frameRate);
        return new KeyframeValue(singleValue);
    }
}
