/*
 * Reads one value of type T from a JsonReader, given a scale factor the parser may apply to it.
 */
package com.tapsdk.tapad;

import android.util.JsonReader;

import java.io.IOException;

public interface ValueParser<T> {
    T parse(JsonReader reader, float scale) throws IOException;
}
