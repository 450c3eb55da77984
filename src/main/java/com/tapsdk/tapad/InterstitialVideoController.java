/*
 * Wires the player's prepare, error, size and completion listeners to four flags, then prepares
 * the video. prepared and playedToEnd record the player's progress, pausedByHost is only read
 * here, and shouldResume remembers a start that was held back; resume() starts playback only when
 * all four allow it.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.IOException;

/**
 * Plays an interstitial ad's video in its InterstitialVideoView through ObservableVideoPlayer.
 * The video starts when prepared unless the host is paused; then it waits for resume(). A video
 * that played to the end is not resumed.
 */
public final class InterstitialVideoController {
    public final AdInfo adInfo;
    public final InterstitialVideoView videoView;
    public boolean pausedByHost;
    public boolean shouldResume;
    public boolean playedToEnd;
    public boolean prepared;

    public InterstitialVideoController(Context context, AdInfo adInfo, String adType) {
        this.adInfo = adInfo;
        this.videoView = new InterstitialVideoView(context, adInfo, adType);
    }

    /** Throws IllegalStateException when the video cannot be opened. */
    public void open(String url) {
        // All listeners are attached before the data source is set and prepare is called, so no
        // prepared, error or completion event is missed.
        final ObservableVideoPlayer player = videoView.player;
        player.setPlayerListeners(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pausedByHost) {
                    // Prepared while the host is paused: remember to start later instead of
                    // playing unseen.
                    shouldResume = true;
                } else {
                    videoView.start();
                }
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                TapADLogger.e("InterstitialVideoController: " + ObservableVideoPlayer.getErrorMessage(what, extra));
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and playedToEnd stays false.
                return true;
            }
        }, new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoView.setVideoSize(width, height);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playedToEnd = true;
                // Together these keep resume() from restarting a finished video.
                shouldResume = false;
            }
        });
        try {
            player.setDataSource(videoView.getContext(), Uri.parse(url));
        } catch (IOException e) {
            // The unchecked exception reaches the caller of open, which for InterstitialView is
            // render.
            throw new IllegalStateException("Cannot open the ad's video " + url, e);
        }
        player.prepare();
    }

    public void resume() {
        if (prepared && shouldResume && !playedToEnd && !pausedByHost) {
            // Cleared before starting, so a second resume without a new held-back start does
            // nothing.
            shouldResume = false;
            videoView.start();
        }
    }
}
