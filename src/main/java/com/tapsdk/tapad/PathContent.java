/*
 * Content that can supply its outline as an android.graphics.Path.
 */
package com.tapsdk.tapad;

import android.graphics.Path;

public interface PathContent extends Content {
    Path getPath();
}
