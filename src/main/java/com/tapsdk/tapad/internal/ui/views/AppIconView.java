package com.tapsdk.tapad.internal.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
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

    // The icon video: a muted clip played in place of the image, shown by TapAdAppIconView. It
    // starts PLAY_DELAY_MS after it is ready and stops after 8 seconds of play.
    private static final long PLAY_DELAY_MS = 1000L;
    public boolean videoEnabled;
    public MediaPlayer mediaPlayer;
    public boolean prepared;
    public boolean playing;
    public final Handler handler = MAIN;
    public final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && playing) {
                mediaPlayer.pause();
                playing = false;
            }
        }
    };
    public final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && prepared && !playing && isAttachedToWindow()) {
                mediaPlayer.start();
                playing = true;
                handler.postDelayed(stopRunnable, 8000L);
            }
        }
    };

    public void playVideo(String videoUrl) {
        releaseVideo();
        videoEnabled = true;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setVolume(0f, 0f);
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                handler.postDelayed(playRunnable, PLAY_DELAY_MS);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                TapADLogger.e("AppIconView: icon video error " + what + "/" + extra);
                releaseVideo();
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(getContext(), Uri.parse(videoUrl));
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            TapADLogger.e("AppIconView: cannot play icon video " + videoUrl, e);
            releaseVideo();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseVideo();
    }

    private void releaseVideo() {
        handler.removeCallbacks(playRunnable);
        handler.removeCallbacks(stopRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        videoEnabled = false;
        prepared = false;
        playing = false;
    }
}
