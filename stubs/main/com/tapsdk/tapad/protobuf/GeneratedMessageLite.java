package com.tapsdk.tapad.protobuf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stands in for the protocol-buffers lite runtime's GeneratedMessageLite, bundled under this name.
 * A message keeps its fields by wire name in a JSON object; its wire form is that JSON in UTF-8
 * (nested messages are objects, enums their names, repeated fields arrays).
 */
public abstract class GeneratedMessageLite {
    private JSONObject fields = new JSONObject();

    protected final void set(String name, Object value) {
        Internal.checkNotNull(value);
        if (value instanceof GeneratedMessageLite) {
            value = ((GeneratedMessageLite) value).fields;
        } else if (value instanceof Enum) {
            value = ((Enum<?>) value).name();
        } else if (value instanceof List) {
            value = new JSONArray((List<?>) value);
        }
        try {
            fields.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    protected final boolean has(String name) {
        return fields.has(name);
    }

    protected final String str(String name) {
        return fields.optString(name);
    }

    protected final long num(String name) {
        return fields.optLong(name);
    }

    /** The nested message under name, read into the given empty message; null when absent. */
    protected final <T extends GeneratedMessageLite> T msg(String name, T empty) {
        JSONObject value = fields.optJSONObject(name);
        return value == null ? null : wrap(empty, value);
    }

    protected final <T extends GeneratedMessageLite> Internal.ProtobufList<T> list(String name, Class<T> type) {
        Internal.ProtobufList<T> result = new Internal.ProtobufArrayList<>();
        JSONArray array = fields.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                try {
                    result.add(wrap(type.getDeclaredConstructor().newInstance(), item));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return result;
    }

    protected final Internal.ProtobufList<String> strings(String name) {
        Internal.ProtobufList<String> result = new Internal.ProtobufArrayList<>();
        JSONArray array = fields.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }

    public byte[] toByteArray() {
        return fields.toString().getBytes(StandardCharsets.UTF_8);
    }

    protected static <T extends GeneratedMessageLite> T parse(T empty, byte[] data) throws IOException {
        try {
            return wrap(empty, new JSONObject(new String(data, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("invalid message: " + e.getMessage(), e);
        }
    }

    private static <T extends GeneratedMessageLite> T wrap(T message, JSONObject value) {
        ((GeneratedMessageLite) message).fields = value;
        return message;
    }

    /**
     * The builder: instance is the message being built. copyOnWrite() readies it for a change; the
     * runtime copies a message already handed out by build(), but no builder here is changed after
     * build(), so it does nothing.
     */
    public static class Builder<M extends GeneratedMessageLite> {
        public M instance;

        public Builder(M message) {
            this.instance = message;
        }

        public final void copyOnWrite() {
        }

        public final M build() {
            return instance;
        }
    }
}
