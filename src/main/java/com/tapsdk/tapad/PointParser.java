package com.tapsdk.tapad;

import android.graphics.PointF;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

public final class PointParser {
    /**
     * Reads [x, y, ...], {"x": x, "y": y} (numbers or arrays of them), or two numbers inside an
     * array already begun; both coordinates are multiplied by scale.
     */
    public static PointF parse(JsonReader reader, float scale) throws IOException {
        float x = 0f;
        float y = 0f;
        JsonToken token = reader.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("x")) {
                    x = readFloat(reader);
                } else if (name.equals("y")) {
                    y = readFloat(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } else {
            if (token == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
            }
            x = (float) reader.nextDouble();
            y = (float) reader.nextDouble();
            if (token == JsonToken.BEGIN_ARRAY) {
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endArray();
            }
        }
        return new PointF(x * scale, y * scale);
    }

    /** A number, or the first number of an array. */
    public static float readFloat(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            return (float) reader.nextDouble();
        }
        reader.beginArray();
        float value = (float) reader.nextDouble();
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endArray();
        return value;
    }
}
