package com.tapsdk.tapad.protobuf;

import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

/**
 * Stands in for the protocol-buffers lite runtime's Internal, bundled under this name: the list
 * type of repeated fields and the null check of setters.
 */
public final class Internal {
    private Internal() {
    }

    public interface ProtobufList<E> extends List<E>, RandomAccess {
    }

    public static final class ProtobufArrayList<E> extends ArrayList<E> implements ProtobufList<E> {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
