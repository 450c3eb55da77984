/*
 * Letterboxes the video surface inside the frame: setVideoSize stores the size the player reports,
 * onMeasure fits the surface into the frame at that ratio, and detaching releases the player and
 * blocks later starts.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Shows an interstitial ad's video: the platform player's surface, kept at the video's aspect
 * ratio, played through ObservableVideoPlayer. The player is released when the view leaves its
 * window.
 */
public final class InterstitialVideoView extends FrameLayout {
    public final ObservableVideoPlayer player;
    private final SurfaceView surface;
    private int videoWidth;
    private int videoHeight;
    /**
     * Once set, start() is a no-op, so a late prepare cannot restart a released player.
     */
    private boolean released;

    public InterstitialVideoView(Context context, AdInfo adInfo, String adType) {
        super(context);
        MediaVideoPlayer platformPlayer = new MediaVideoPlayer(context);
        surface = platformPlayer.view;
        addView(surface, new LayoutParams(-1, -1, Gravity.CENTER));
        player = new ObservableVideoPlayer(platformPlayer, adInfo.requestId, adInfo.trackId, adType);
    }

    public void start() {
        if (!released) {
            player.start();
        }
    }

    public void pause() {
        player.pause();
    }

    public void setVideoSize(int width, int height) {
        // Zero or negative sizes are ignored, keeping the last known ratio.
        if (width > 0 && height > 0) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth > 0 && width > 0 && height > 0) {
            LayoutParams params = (LayoutParams) surface.getLayoutParams();
            // Compares the two ratios by cross-multiplying in long to avoid int overflow; a
            // 1080x1920 frame with a 1920x1080 video gives 1080*1080 < 1920*1920, so the surface
            // takes width 1080 and height 1080*1080/1920 = 607.
            if ((long) width * videoHeight > (long) height * videoWidth) {
                params.width = height * videoWidth / videoHeight;
                params.height = height;
            } else {
                params.width = width;
                params.height = width * videoHeight / videoWidth;
            }
        }
        // The surface params are changed before the frame measures its children, so this same pass
        // already uses them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        released = true;
        player.release();
    }
}
