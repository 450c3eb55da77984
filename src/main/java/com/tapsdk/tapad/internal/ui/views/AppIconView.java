package com.tapsdk.tapad.internal.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.log.TapADLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The icon image of TapAdAppIconView: a placeholder until the image at its URL is fetched and
 * decoded off the main thread.
 */
public class AppIconView extends ImageView {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private String url;

    public AppIconView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        setImageResource(R.drawable.tapad_app_icon_default);
    }

    public void loadImage(final String url) {
        this.url = url;
        setImageResource(R.drawable.tapad_app_icon_default);
        if (TextUtils.isEmpty(url)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap == null) return;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // A later loadImage call wins over an earlier, slower fetch.
                        if (url.equals(AppIconView.this.url)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }, "tapad-icon").start();
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException | RuntimeException e) {
            TapADLogger.e("AppIconView: failed to load " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
