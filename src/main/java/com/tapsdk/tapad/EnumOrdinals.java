package com.tapsdk.tapad;

/** Ordinals of the polystar shape types (star 1, polygon 2) in their declared order. */
public final class EnumOrdinals {
    public static int ordinal(int polystarType) {
        return polystarType == 1 || polystarType == 2 ? polystarType - 1 : -1;
    }
}
