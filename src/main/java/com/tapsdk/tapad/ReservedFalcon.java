/*
 * Declares an abstract class with no fields, methods or constructors.
 */
package com.tapsdk.tapad;

public abstract class ReservedFalcon {
}
