/*
 * Collects the strings of the body's track_id array into a set, which drops duplicates. A missing
 * array gives an empty set, while a body that is not a JSON object throws.
 */
package com.tapsdk.tapad;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;

/** The pre-load answer: the track ids the server accepted, {"track_id": [...]}. */
public final class PreloadResponseParser implements ResponseParser<HashSet<String>> {
    @Override
    public HashSet<String> parse(String body) throws Exception {
        HashSet<String> trackIds = new HashSet<>();
        JSONArray array = new JSONObject(body).optJSONArray("track_id");
        for (int i = 0; array != null && i < array.length(); i++) {
            trackIds.add(array.getString(i));
        }
        return trackIds;
    }
}
