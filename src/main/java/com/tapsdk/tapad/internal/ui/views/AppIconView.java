/*
 * Shows an ad's app icon as a center-cropped image that starts as the default drawable, and can
 * run a muted, looping MediaPlayer for an icon video. playVideo prepares the player
 * asynchronously. Its prepared callback posts playRunnable on the shared main-thread handler,
 * which starts playback and schedules stopRunnable. The video draws to a surface set from outside
 * on the public mediaPlayer field. releaseVideo is the single teardown, run before each new video,
 * on player errors, on failed setup and on detach.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.log.TapADLogger;

import java.io.IOException;

import imageloader.ImageLoader;

/**
 * The icon image of TapAdAppIconView: a placeholder until the image at its URL is loaded.
 */
public class AppIconView extends ImageView {
    /**
     * Shared by every instance, but removeCallbacks is always given this view's own runnables, so
     * one view's cancel never drops another view's pending start or stop.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public AppIconView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        setImageResource(R.drawable.tapad_app_icon_default);
    }

    public void loadImage(String url) {
        // The SDK's image loader: a later call wins over an earlier, slower fetch.
        ImageLoader.with(getContext()).load(url)
                .placeholder(R.drawable.tapad_app_icon_default)
                .error(R.drawable.tapad_app_icon_default)
                .into(this);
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
            // A run that fails any check is dropped, not retried; e.g. a view that is not yet
            // attached when the 1 s delay ends never starts its clip.
            if (mediaPlayer != null && prepared && !playing && isAttachedToWindow()) {
                mediaPlayer.start();
                playing = true;
                // The stop is timed from the actual start, so with PLAY_DELAY_MS at 1000 the clip
                // pauses about 9 s after preparation finishes.
                handler.postDelayed(stopRunnable, 8000L);
            }
        }
    };

    public void playVideo(String videoUrl) {
        // Clears any earlier player and its pending runnables, so back-to-back calls leave only
        // the newest video.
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
        // Both checked and runtime failures of setDataSource or prepareAsync end in releaseVideo,
        // leaving no half-set-up player behind.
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
