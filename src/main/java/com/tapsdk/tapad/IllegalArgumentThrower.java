/*
 * Its one method throws IllegalArgumentException, whatever argument it receives.
 */
package com.tapsdk.tapad;

public abstract class IllegalArgumentThrower {
    public static void reject(Object ignored) {
        throw new IllegalArgumentException();
    }
}
