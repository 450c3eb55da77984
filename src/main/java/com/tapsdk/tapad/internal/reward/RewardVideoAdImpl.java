/*
 * Holds one loaded rewarded ad. The constructor takes the first video URL from the ad's material
 * and stamps the request id onto the AdInfo. cacheVideo can then download that video into the app
 * cache, and videoUri prefers the cached file over the remote URL. Showing passes a one-time flag
 * and the show debouncer, stores the ad in the static showing field and starts
 * RewardVideoActivity. dispose only flips the flag that isValid reports.
 */
package com.tapsdk.tapad.internal.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ApiClient;
import com.tapsdk.tapad.AdShowDebouncer;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A loaded rewarded ad; its video is cached in the app's cache folder.
 */
public final class RewardVideoAdImpl implements TapRewardVideoAd {
    /** The ad whose screen is being opened or is open. */
    static RewardVideoAdImpl showing;

    public final AdInfo adInfo;
    public final AdRequest request;
    public final String videoUrl;
    /**
     * Volatile because cacheVideo may write it on one thread while videoUri reads it on another;
     * it stays null until a download completes.
     */
    volatile File videoFile;
    RewardAdInteractionListener listener;
    private boolean disposed;
    private boolean shown;

    public RewardVideoAdImpl(AdInfo adInfo, AdRequest request) {
        this.adInfo = adInfo;
        this.request = request;
        // Only the first video is used; an empty list leaves videoUrl null.
        this.videoUrl = adInfo.materialInfo.videos.isEmpty() ? null : adInfo.materialInfo.videos.get(0).url;
        adInfo.requestId = request.requestId;
    }

    /** Downloads the video into the cache folder; false when that fails. */
    public boolean cacheVideo(Context context) {
        File file = null;
        try {
            // The name comes from the URL's hash, so the same URL reuses one file: a hash of 255
            // gives tapad_video_ff.mp4. A null videoUrl throws here, before file is set, so the
            // catch returns false with nothing to delete.
            file = new File(context.getCacheDir(), "tapad_video_" + Integer.toHexString(videoUrl.hashCode()) + ".mp4");
            HttpURLConnection connection = (HttpURLConnection) new URL(videoUrl).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                ApiClient.copy(in, out);
            } finally {
                connection.disconnect();
            }
            videoFile = file;
            return true;
        } catch (Exception e) {
            TapADLogger.e("reward video download failed", e);
            if (file != null) {
                // A partly written file is removed, and videoFile keeps whatever it held before.
                file.delete();
            }
            return false;
        }
    }

    Uri videoUri() {
        File file = videoFile;
        return file != null ? Uri.fromFile(file) : Uri.parse(videoUrl);
    }

    @Override
    public boolean isValid() {
        return !disposed;
    }

    @Override
    public void dispose() {
        disposed = true;
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        // An ad is shown once; asking again while it shows does nothing.
        if (shown) {
            return;
        }
        // A refusal reports onVideoError and leaves shown false, so a later call can try again.
        if (!AdShowDebouncer.allowShow(AdType.RewardedAd, String.valueOf(request.spaceId))) {
            if (listener != null) {
                listener.onVideoError(this);
            }
            return;
        }
        shown = true;
        // Set before startActivity so showing already names this ad when the screen opens.
        showing = this;
        activity.startActivity(new Intent(activity, RewardVideoActivity.class));
    }
}
