package com.tapsdk.tapad;

import android.content.res.Configuration;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

/**
 * Picks what an interstitial shows from the ad's material: its first video, else its first image,
 * and the orientation that material's size asks for (landscape when wider than high, portrait
 * otherwise or when the size is unknown).
 */
public final class InterstitialLayoutResolver {
    private final int orientation;
    public final String videoUrl;
    public final String imageUrl;

    private InterstitialLayoutResolver(int width, int height, String videoUrl, String imageUrl) {
        this.orientation = width > height ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        this.videoUrl = videoUrl;
        this.imageUrl = imageUrl;
    }

    public static InterstitialLayoutResolver resolve(AdInfo adInfo) {
        if (!adInfo.materialInfo.videos.isEmpty()) {
            VideoInfo video = adInfo.materialInfo.videos.get(0);
            return new InterstitialLayoutResolver(video.width, video.height, video.url, null);
        }
        if (!adInfo.materialInfo.images.isEmpty()) {
            ImageInfo image = adInfo.materialInfo.images.get(0);
            return new InterstitialLayoutResolver(image.width, image.height, null, image.url);
        }
        return new InterstitialLayoutResolver(0, 0, null, null);
    }

    public int getOrientation() {
        return orientation;
    }
}
