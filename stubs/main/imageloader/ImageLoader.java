package imageloader;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Stands in for the entry point and request manager of the image loader that the SDK bundles under
 * obfuscated names: starts loads from a view, context or fragment and clears targets. The SDK's
 * calls fit no Glide release (placeholder and error on the request, a support-library fragment),
 * so they run on this small loader.
 */
public class ImageLoader {
    final Context context;

    ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(View view) {
        return new ImageLoader(view.getContext());
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public static ImageLoader with(Fragment fragment) {
        return new ImageLoader(fragment.getContext());
    }

    public ImageRequest load(String url) {
        return new ImageRequest(context).load(url);
    }

    /** Loads as a bitmap (for custom targets). */
    public ImageRequest asBitmap() {
        return new ImageRequest(context);
    }

    /** Drops the target's pending load and tells it so. */
    public void clear(ImageTarget target) {
        target.request = null;
        target.onLoadCleared(null);
    }
}
