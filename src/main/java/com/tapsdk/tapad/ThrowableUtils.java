/*
 * Turns a throwable's printed stack trace into a string, returning an empty string for null.
 */
package com.tapsdk.tapad;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableUtils {
    private ThrowableUtils() {
    }

    public static String stackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        throwable.printStackTrace(new PrintWriter(out));
        // This is the full text printStackTrace writes, including any causes.
        return out.toString();
    }
}
