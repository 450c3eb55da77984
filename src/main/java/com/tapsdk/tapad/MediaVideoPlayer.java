/*
 * Adapts the platform MediaPlayer to VideoPlayer, and each interface call forwards directly to it.
 * The SurfaceView made in the constructor registers this object as its surface callback: the
 * player is attached as display when the surface is created and detached when it is destroyed. The
 * released flag, set by release, keeps those callbacks and isPlaying away from a player that can
 * no longer be used. Set the data source and listeners before prepare, and start from the
 * OnPreparedListener.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * VideoPlayer on the platform MediaPlayer, drawing into its own SurfaceView once the surface
 * exists; playback does not wait for it.
 */
public final class MediaVideoPlayer implements VideoPlayer, SurfaceHolder.Callback {
    /**
     * Public, so a caller can drive the player directly, but such calls bypass the released guard.
     */
    public final MediaPlayer mediaPlayer = new MediaPlayer();
    public final SurfaceView view;
    /**
     * Set by release and never cleared, not even by reset.
     */
    private boolean released;

    public MediaVideoPlayer(Context context) {
        view = new SurfaceView(context);
        view.getHolder().addCallback(this);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void setPlayerListeners(MediaPlayer.OnPreparedListener onPreparedListener,
                                   MediaPlayer.OnErrorListener onErrorListener,
                                   MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnErrorListener(onErrorListener);
        mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    @Override
    public void prepare() {
        // Returns at once; readiness comes through the OnPreparedListener given to
        // setPlayerListeners, and failure through the OnErrorListener.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public boolean isPlaying() {
        // A released MediaPlayer throws IllegalStateException from isPlaying, so the flag
        // short-circuits to false.
        return !released && mediaPlayer.isPlaying();
    }

    @Override
    public void reset() {
        mediaPlayer.reset();
    }

    @Override
    public void release() {
        released = true;
        mediaPlayer.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!released) {
            // Called for each new surface, so a surface recreated when the view comes back on
            // screen is attached again.
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (!released) {
            // Detaches the player so it does not draw to a surface that is gone.
            mediaPlayer.setDisplay(null);
        }
    }
}
