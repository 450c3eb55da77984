/*
 * The player operations the reward screen uses, in MediaPlayer terms. RewardVideoActivity sets the
 * listeners and the source before calling prepare, then starts and pauses playback and finally
 * releases the player.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * The ad video player the reward screen drives.
 */
public interface VideoPlayer {
    void setDataSource(Context context, Uri uri) throws IOException;

    /**
     * The video size listener may be null; RewardVideoActivity passes none.
     */
    void setPlayerListeners(MediaPlayer.OnPreparedListener onPreparedListener,
                            MediaPlayer.OnErrorListener onErrorListener,
                            MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void prepare();

    void start();

    void pause();

    void setVolume(float leftVolume, float rightVolume);

    boolean isPlaying();

    void reset();

    void release();
}
