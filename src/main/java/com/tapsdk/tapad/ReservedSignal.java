/*
 * Declares an abstract class whose only member is a static method with an empty body.
 */
package com.tapsdk.tapad;

public abstract class ReservedSignal {
    public static void reserved() {
    }
}
