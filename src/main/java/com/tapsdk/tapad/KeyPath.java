/*
 * Matches content names level by level: each depth compares one stored name or the wildcard, and
 * addKey and resolve return extended copies, so a path can be shared while a tree is walked.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Names from layer to content, "*" matching any one name; resolved, it holds the content. */
public final class KeyPath {
    private final List<String> keys = new ArrayList<>();
    private KeyPathElementContent resolvedElement;

    public KeyPath(String... keys) {
        Collections.addAll(this.keys, keys);
    }

    public KeyPath addKey(String key) {
        KeyPath keyPath = new KeyPath();
        keyPath.keys.addAll(keys);
        keyPath.keys.add(key);
        return keyPath;
    }

    public KeyPath resolve(KeyPathElementContent element) {
        KeyPath keyPath = new KeyPath();
        keyPath.keys.addAll(keys);
        keyPath.resolvedElement = element;
        return keyPath;
    }

    public KeyPathElementContent getResolvedElement() {
        return resolvedElement;
    }

    public boolean matches(String key, int depth) {
        // Depths past the last name never match, so a 2-name path fails at depth 2.
        if (depth >= keys.size()) {
            return false;
        }
        String wanted = keys.get(depth);
        return wanted.equals("*") || wanted.equals(key);
    }

    public boolean fullyResolvesTo(String key, int depth) {
        // True only at the last name, such as depth 1 of a 2-name path.
        return depth == keys.size() - 1 && matches(key, depth);
    }
}
