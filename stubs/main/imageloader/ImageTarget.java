package imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Stands in for the custom load target of the image loader that the SDK bundles under obfuscated
 * names: receives the decoded bitmap, or the error or cleared state, on the main thread.
 */
public abstract class ImageTarget {
    /** The load this target waits for; a newer load or a clear replaces it. Main thread only. */
    public Object request;

    public void onLoadStarted(Drawable placeholder) {
    }

    public abstract void onResourceReady(Bitmap bitmap);

    public void onLoadFailed(Drawable error) {
    }

    public void onLoadCleared(Drawable placeholder) {
    }
}
