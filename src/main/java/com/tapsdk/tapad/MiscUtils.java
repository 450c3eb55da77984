/*
 * Adds content to the accumulator, as the partial path extended by its name and resolved to it,
 * only when the key path fully matches that name at depth.
 */
package com.tapsdk.tapad;

import java.util.List;

public final class MiscUtils {
    public static void resolveKeyPath(KeyPath keyPath, int depth, List<KeyPath> accumulator,
            KeyPath currentPartialKeyPath, KeyPathElementContent content) {
        if (keyPath.fullyResolvesTo(content.getName(), depth)) {
            accumulator.add(currentPartialKeyPath.addKey(content.getName()).resolve(content));
        }
    }
}
