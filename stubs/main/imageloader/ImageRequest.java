package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the request builder of the image loader that the SDK bundles under obfuscated
 * names: fetches the URL off the main thread, decodes and transforms it, and hands it to the target
 * on the main thread, showing the placeholder meanwhile and the error image on failure.
 */
public class ImageRequest {
    private static final ExecutorService FETCHER = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "image-fetch");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<ImageView, ImageTarget> VIEW_TARGETS = new WeakHashMap<>();

    private final Context context;
    private final ImageOptions options = new ImageOptions();
    private String url;
    private int placeholderRes;
    private int errorRes;

    ImageRequest(Context context) {
        this.context = context;
    }

    public ImageRequest load(String url) {
        this.url = url;
        return this;
    }

    /** Placeholder image. */
    public ImageRequest placeholder(int resId) {
        placeholderRes = resId;
        return this;
    }

    /** Error image. */
    public ImageRequest error(int resId) {
        errorRes = resId;
        return this;
    }

    public ImageRequest apply(ImageOptions other) {
        options.centerCrop |= other.centerCrop;
        if (other.transformation != null) {
            options.transformation = other.transformation;
        }
        return this;
    }

    /**
     * Glide throws when into is called off the main thread, but this stub never checks which
     * thread calls it, even though its targets and their request field are meant for the main
     * thread only.
     */
    public void into(final ImageView view) {
        ImageTarget target = VIEW_TARGETS.get(view);
        if (target == null) {
            target = new ImageTarget() {
                @Override
                public void onLoadStarted(Drawable placeholder) {
                    if (placeholder != null) {
                        view.setImageDrawable(placeholder);
                    }
                }

                @Override
                public void onResourceReady(Bitmap bitmap) {
                    view.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadFailed(Drawable error) {
                    if (error != null) {
                        view.setImageDrawable(error);
                    }
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    view.setImageDrawable(placeholder);
                }
            };
            VIEW_TARGETS.put(view, target);
        }
        into(target);
    }

    public void into(final ImageTarget target) {
        final Object token = new Object();
        target.request = token;
        target.onLoadStarted(drawable(placeholderRes));
        final Handler main = new Handler(Looper.getMainLooper());
        final String source = url;
        FETCHER.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = fetch(source);
                if (bitmap != null) {
                    bitmap = options.apply(bitmap);
                }
            } catch (Exception ignored) {
                bitmap = null;
            }
            final Bitmap result = bitmap;
            main.post(() -> {
                if (target.request != token) {
                    return;
                }
                target.request = null;
                if (result != null) {
                    target.onResourceReady(result);
                } else {
                    target.onLoadFailed(drawable(errorRes));
                }
            });
        });
    }

    private Drawable drawable(int resId) {
        return resId == 0 || context == null ? null : context.getResources().getDrawable(resId, context.getTheme());
    }

    /**
     * Each load downloads the URL again and decodes it at full size, with no memory or disk cache
     * and no downsampling to the view's size, unlike Glide, which caches results and scales them
     * to the target.
     */
    private static Bitmap fetch(String source) throws Exception {
        if (source == null || source.isEmpty()) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } finally {
            connection.disconnect();
        }
    }
}
