/*
 * Named content a KeyPath can search and attach property value callbacks to.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;

public interface KeyPathElementContent {
    String getName();

    void resolveKeyPath(KeyPath keyPath, int depth, ArrayList<KeyPath> accumulator, KeyPath currentPartialKeyPath);

    <T> void addValueCallback(T property, LottieValueCallback<T> callback);
}
