/*
 * Streams a Lottie JSON with JsonReader into a LottieDrawable and its AnimationContext. parse
 * reads the top-level frame rate, frame range, size and layers. parseLayer reads each layer's
 * transform and shape groups, and parseGroup and parseItem turn group items into polystar, trim
 * and fill contents. parseValues and parseValue turn JSON values into keyframed AnimatableValues,
 * using the composition's frame rate, so the composition is passed down each step and the drawable
 * reaches the polystar contents. Every object opened is read or skipped to its end before closing,
 * which keeps the stream aligned. A motion without a frame rate or frames is rejected with
 * IOException.
 */
package com.tapsdk.tapad.internal.ui.lottie;

import android.graphics.Color;
import android.graphics.PointF;
import android.util.JsonReader;
import android.util.JsonToken;

import com.tapsdk.tapad.AnimatableValue;
import com.tapsdk.tapad.AnimationContext;
import com.tapsdk.tapad.BaseKeyframeAnimation;
import com.tapsdk.tapad.BaseLayer;
import com.tapsdk.tapad.FloatKeyframeAnimation;
import com.tapsdk.tapad.KeyframeParser;
import com.tapsdk.tapad.KeyframeValue;
import com.tapsdk.tapad.LottieDrawable;
import com.tapsdk.tapad.PointParser;
import com.tapsdk.tapad.PolystarContent;
import com.tapsdk.tapad.PolystarShape;
import com.tapsdk.tapad.TrimPathContent;
import com.tapsdk.tapad.ValueParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a Lottie JSON: shape layers (type 4) with their transform, and their groups' polystars
 * ("sr"), trims ("tm") and fill colour ("fl"). Everything else is skipped.
 */
public final class MotionParser {
    /**
     * The scale argument is ignored: floats and points are read at their stored size, and POINT
     * passes 1.
     */
    private static final ValueParser<Float> FLOAT = (reader, scale) -> PointParser.readFloat(reader);
    private static final ValueParser<PointF> POINT = (reader, scale) -> PointParser.parse(reader, 1f);
    private static final ValueParser<Integer> COLOR = (reader, scale) -> {
        // Accepts either an array or numbers already in place, as when parseValue has opened a
        // static array itself. Numbers after the fourth are read and dropped, and a missing alpha
        // stays 1 (opaque).
        boolean array = reader.peek() == JsonToken.BEGIN_ARRAY;
        if (array) {
            reader.beginArray();
        }
        float[] rgba = {0f, 0f, 0f, 1f};
        for (int i = 0; reader.hasNext(); i++) {
            float component = (float) reader.nextDouble();
            if (i < 4) {
                rgba[i] = component;
            }
        }
        if (array) {
            reader.endArray();
        }
        // Components run from 0 to 1: [1, 0.5, 0] gives alpha 255, red 255, green 128 (127.5
        // rounds up) and blue 0.
        return Color.argb(Math.round(rgba[3] * 255), Math.round(rgba[0] * 255),
                Math.round(rgba[1] * 255), Math.round(rgba[2] * 255));
    };

    public static LottieDrawable parse(Reader json) throws IOException {
        LottieDrawable drawable = new LottieDrawable();
        AnimationContext composition = new AnimationContext();
        JsonReader reader = new JsonReader(json);
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "fr":
                    composition.frameRate = (float) reader.nextDouble();
                    break;
                case "ip":
                    composition.startFrame = (float) reader.nextDouble();
                    break;
                case "op":
                    composition.endFrame = (float) reader.nextDouble();
                    break;
                case "w":
                    composition.width = reader.nextInt();
                    break;
                case "h":
                    composition.height = reader.nextInt();
                    break;
                case "layers":
                    // keyframes need the frame rate, which exporters write before the layers
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Layers that are not shape layers come back null and are dropped after
                        // being read in full.
                        BaseLayer layer = parseLayer(reader, composition, drawable);
                        if (layer != null) {
                            composition.layers.add(layer);
                        }
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // A rejected motion reaches DirichletLottieView's loader as an exception, which hides that
        // view.
        if (composition.frameRate <= 0f || composition.getDurationFrames() <= 0f) {
            throw new IOException("motion has no frames");
        }
        drawable.setComposition(composition);
        return drawable;
    }

    private static BaseLayer parseLayer(JsonReader reader, AnimationContext composition, LottieDrawable drawable) throws IOException {
        BaseLayer layer = new BaseLayer();
        // Stays -1 when "ty" is absent, so such a layer is dropped. "ty" may come anywhere in the
        // object, since the check waits until the object ends.
        int type = -1;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "nm":
                    layer.name = reader.nextString();
                    break;
                case "ty":
                    type = reader.nextInt();
                    break;
                case "ks":
                    reader.beginObject();
                    // true makes "s" a point here, the layer's scale; inside shape items "s" is a
                    // float.
                    Map<String, AnimatableValue<?>> transform = parseValues(reader, composition, true);
                    reader.endObject();
                    // Each missing transform key leaves its field null through animation().
                    layer.position = animation(layer, MotionParser.<PointF>value(transform, "p"));
                    layer.anchor = animation(layer, MotionParser.<PointF>value(transform, "a"));
                    layer.scale = animation(layer, MotionParser.<PointF>value(transform, "s"));
                    layer.rotation = animation(layer, MotionParser.<Float>value(transform, "r"));
                    break;
                case "shapes":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        parseGroup(reader, composition, drawable, layer);
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return type == 4 ? layer : null;
    }

    private static void parseGroup(JsonReader reader, AnimationContext composition, LottieDrawable drawable, BaseLayer layer) throws IOException {
        reader.beginObject();
        // readType consumes the fields before "ty", so a group's "nm" or "it" written earlier is
        // skipped. A shape that is not "gr" is skipped whole, and with no "ty" at all the loop has
        // nothing left to read.
        BaseLayer.Group group = "gr".equals(readType(reader)) ? new BaseLayer.Group() : null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (group != null && name.equals("nm")) {
                group.name = reader.nextString();
            } else if (group != null && name.equals("it")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseItem(reader, composition, drawable, layer, group);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        if (group != null) {
            // The group joins the layer only after all its items are read.
            layer.addGroup(group);
        }
    }

    private static void parseItem(JsonReader reader, AnimationContext composition, LottieDrawable drawable,
            BaseLayer layer, BaseLayer.Group group) throws IOException {
        reader.beginObject();
        String type = readType(reader);
        // Any other item type falls through to the skip loop below. For these three, parseValues
        // has already read to the object's end, so that loop does nothing.
        if ("sr".equals(type) || "tm".equals(type) || "fl".equals(type)) {
            Map<String, AnimatableValue<?>> values = parseValues(reader, composition, false);
            // first() gives null when "nm" is absent, so the content is unnamed.
            String name = (String) first(values.get("nm"));
            if (type.equals("sr")) {
                // "sy" is stored as a float and rounded, so 2.0 gives star type 2.
                int starType = Math.round((Float) first(values.get("sy")));
                group.contents.add(new PolystarContent(drawable, layer, new PolystarShape(name, starType,
                        value(values, "pt"), value(values, "p"), value(values, "r"), value(values, "ir"),
                        value(values, "or"), value(values, "is"), value(values, "os"))));
            } else if (type.equals("tm")) {
                // Objects under "s", "e" and "o" get the FLOAT parser in parseValues, and their
                // animations are cast to FloatKeyframeAnimation; "m" is rounded like "sy".
                int trimType = Math.round((Float) first(values.get("m")));
                group.contents.add(new TrimPathContent(layer, name, trimType,
                        (FloatKeyframeAnimation) values.get("s").createAnimation(),
                        (FloatKeyframeAnimation) values.get("e").createAnimation(),
                        (FloatKeyframeAnimation) values.get("o").createAnimation()));
            } else {
                // The fill's "c" is parsed by COLOR when it is an object, and only its first
                // keyframe colours the group's paint.
                group.paint.setColor((Integer) first(values.get("c")));
            }
        }
        while (reader.hasNext()) {
            reader.nextName();
            reader.skipValue();
        }
        reader.endObject();
    }

    /** Skips the fields before "ty" and returns it; shape items name their type first. */
    private static String readType(JsonReader reader) throws IOException {
        // Only the "ty" value is returned. The reader is left just after it, or at the object's
        // end (returning null) when there is none.
        while (reader.hasNext()) {
            if (reader.nextName().equals("ty")) {
                return reader.nextString();
            }
            reader.skipValue();
        }
        return null;
    }

    /**
     * Reads the rest of an object: "nm" and plain numbers as static values, objects as animated
     * values ("p", "a" and a transform's "s" points, "c" colours, the rest floats).
     */
    private static Map<String, AnimatableValue<?>> parseValues(JsonReader reader, AnimationContext composition, boolean transform) throws IOException {
        Map<String, AnimatableValue<?>> values = new HashMap<>();
        while (reader.hasNext()) {
            String key = reader.nextName();
            JsonToken token = reader.peek();
            // "nm" strings and bare numbers become one-keyframe static values; arrays, booleans
            // and other strings are skipped.
            if (key.equals("nm") && token == JsonToken.STRING) {
                values.put(key, staticValue(reader.nextString()));
            } else if (token == JsonToken.NUMBER) {
                values.put(key, staticValue(PointParser.readFloat(reader)));
            } else if (token == JsonToken.BEGIN_OBJECT) {
                // Objects are animated values, and the key picks the parser: "c" gives COLOR,
                // while "r" or "or" give FLOAT.
                boolean point = key.equals("p") || key.equals("a") || (key.equals("s") && transform);
                ValueParser<?> parser = point ? POINT : key.equals("c") ? COLOR : FLOAT;
                values.put(key, parseValue(reader, composition, parser));
            } else {
                reader.skipValue();
            }
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static <T> AnimatableValue<T> value(Map<String, AnimatableValue<?>> values, String key) {
        // The cast is unchecked: a value of another type only fails where it is used.
        return (AnimatableValue<T>) values.get(key);
    }

    private static Object first(AnimatableValue<?> value) {
        // Reads the first keyframe's start value, also for an animated value.
        return value == null ? null : value.keyframes.get(0).startValue;
    }

    private static <T> AnimatableValue<T> staticValue(T value) {
        List<KeyframeValue<T>> keyframes = new ArrayList<>();
        keyframes.add(new KeyframeValue<>(value));
        return new AnimatableValue<>(keyframes);
    }

    private static <T> AnimatableValue<T> parseValue(JsonReader reader, AnimationContext composition, ValueParser<T> parser) throws IOException {
        List<KeyframeValue<T>> keyframes = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            // Only "k" holds the value. Other fields are skipped, and an object without "k" yields
            // no keyframes.
            if (!reader.nextName().equals("k")) {
                reader.skipValue();
            } else if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                // A bare number or object under "k" is one keyframe read with the last flag false,
                // like the static-array case below; only keyframe arrays pass true.
                keyframes.add(KeyframeParser.parseKeyframe(reader, composition, composition.frameRate, parser, false));
            } else {
                reader.beginArray();
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    while (reader.hasNext()) {
                        keyframes.add(KeyframeParser.parseKeyframe(reader, composition, composition.frameRate, parser, true));
                    }
                    // The array opened with an object, so at least one keyframe exists when
                    // setEndFrames runs.
                    setEndFrames(keyframes);
                } else {
                    // a static value written as an array: the parser reads its numbers in place
                    keyframes.add(KeyframeParser.parseKeyframe(reader, composition, composition.frameRate, parser, false));
                    while (reader.hasNext()) {
                        reader.skipValue();
                    }
                }
                reader.endArray();
            }
        }
        reader.endObject();
        return new AnimatableValue<>(keyframes);
    }

    /**
     * Each keyframe ends where the next starts and, without its own "e", at the next one's value.
     * A last keyframe with no value only marks the end; one with a value holds it.
     */
    private static <T> void setEndFrames(List<KeyframeValue<T>> keyframes) {
        for (int i = 0; i < keyframes.size() - 1; i++) {
            KeyframeValue<T> keyframe = keyframes.get(i);
            KeyframeValue<T> next = keyframes.get(i + 1);
            // With keyframes at frame 0 (value A) and frame 30 (value B), the first ends at frame
            // 30 moving to B. B, as the last, gets endValue B and so holds.
            keyframe.endFrame = next.startFrame;
            if (keyframe.endValue == null) {
                keyframe.endValue = next.startValue;
            }
        }
        KeyframeValue<T> last = keyframes.get(keyframes.size() - 1);
        if (last.startValue == null) {
            keyframes.remove(last);
        } else if (last.endValue == null) {
            last.endValue = last.startValue;
        }
    }

    private static <T> BaseKeyframeAnimation<T, T> animation(BaseLayer layer, AnimatableValue<T> value) {
        // A key absent from the JSON leaves that part of the transform null and registers nothing
        // with the layer.
        if (value == null) {
            return null;
        }
        BaseKeyframeAnimation<T, T> animation = value.createAnimation();
        layer.addAnimation(animation);
        return animation;
    }
}
