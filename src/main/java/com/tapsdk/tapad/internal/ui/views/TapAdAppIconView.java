/*
 * Stacks an AppIconView under a DownloadProgressOverlay, with the overlay starting hidden, and
 * picks a click callback from the download state. bind loads the icon URL. updateProgress feeds
 * the overlay and records whether install applies, and the click listener reads progressCompleted
 * first, then progressVisible. playIconVideo slots a TextureView between the two children and
 * hands its surface to the icon's MediaPlayer.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.DimensionUtil;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * An ad's app icon with a download progress overlay. With a download click listener, a click is
 * reported as install (file ready), download (progress shown) or icon click.
 */
public class TapAdAppIconView extends FrameLayout {
    public interface OnDownloadClickListener {
        void onInstallClick();

        void onDownloadClick();

        void onIconClick();
    }

    public final AppIconView appIconView;
    public final DownloadProgressOverlay progressOverlay;
    public boolean progressVisible;
    public boolean progressCompleted;

    public TapAdAppIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        appIconView = new AppIconView(context);
        addView(appIconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressOverlay = new DownloadProgressOverlay(context);
        // setProgress never changes visibility, so the dimming stays unseen until the overlay is
        // made visible.
        progressOverlay.setVisibility(View.GONE);
        addView(progressOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setIconSize(int sizeDp) {
        int size = DimensionUtil.dpToPx(sizeDp);
        // Both children get the same size so the dimming lines up with the icon; playIconVideo
        // copies the icon's params when it is called, so a later resize leaves the video at its
        // old size.
        appIconView.setLayoutParams(new LayoutParams(size, size));
        progressOverlay.setLayoutParams(new LayoutParams(size, size));
    }

    public void setOnDownloadClickListener(final OnDownloadClickListener listener) {
        setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked first, so a finished download that still shows progress reports install.
                if (progressCompleted) {
                    listener.onInstallClick();
                } else if (progressVisible) {
                    listener.onDownloadClick();
                } else {
                    listener.onIconClick();
                }
            }
        });
    }

    /** Shows the ad's app icon, or the ad's own icon when the app names none. */
    public void bind(AdInfo adInfo) {
        appIconView.loadImage(adInfo.appInfo != null && !TextUtils.isEmpty(adInfo.appInfo.iconUrl)
                ? adInfo.appInfo.iconUrl : adInfo.iconUrl);
    }

    public AppIconView getAppIconView() {
        return appIconView;
    }

    /** ratio 0..1; install marks the file as ready, so a click means install. */
    public void updateProgress(float ratio, boolean install) {
        // Set on every call, so a later call with install false turns clicks back into download or
        // icon clicks.
        progressCompleted = install;
        progressOverlay.setProgress(ratio);
    }

    /** Plays the app's icon video over the icon image (muted); see AppIconView.playVideo. */
    public void playIconVideo(String videoUrl) {
        TextureView videoSurface = new TextureView(getContext());
        videoSurface.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // The texture normally becomes available on a later draw, after playVideo below
                // has made the player; if that setup failed, mediaPlayer is null and no surface is
                // attached.
                if (appIconView.mediaPlayer != null) {
                    appIconView.mediaPlayer.setSurface(new Surface(texture));
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // True lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        // Index 1 puts the video above the icon image and below the overlay, so the dimming still
        // covers it.
        addView(videoSurface, 1, new LayoutParams(appIconView.getLayoutParams()));
        appIconView.playVideo(videoUrl);
    }
}
