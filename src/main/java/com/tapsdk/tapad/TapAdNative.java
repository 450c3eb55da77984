/*
 * Loads rewarded video ads. Each load runs the bid on a shared cached thread pool, wraps the first
 * ad returned, and tells the listener on the main thread: first that the ad loaded, then, once its
 * video is cached, that it is cached. dispose only drops callbacks that have not yet run; a load
 * already running still finishes its work.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.reward.RewardVideoAdImpl;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads ads for the media: the bid runs off the main thread, the callbacks come on it.
 */
public final class TapAdNative {
    /**
     * One pool is shared by every instance; its threads are created as loads need them and reused
     * once idle.
     */
    private static final ExecutorService LOADER = Executors.newCachedThreadPool();

    private final Context context;
    private final TapAdConfig config;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean disposed;

    TapAdNative(Context context, TapAdConfig config) {
        // Only the application context is kept, so a loader created from an activity does not hold
        // on to that activity.
        this.context = context.getApplicationContext();
        this.config = config;
    }

    public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        LOADER.execute(() -> {
            ArrayList ads = AdBidLoader.loadAds(request, config, AdType.RewardedAd);
            // An empty bid result reports error code -1, with the space id in the message.
            if (ads.isEmpty()) {
                post(() -> listener.onError(-1, "no ad for space " + request.spaceId));
                return;
            }
            // When the bid returns several ads, only the first one is used.
            RewardVideoAdImpl ad = new RewardVideoAdImpl((AdInfo) ads.get(0), request);
            // The load callback is posted before caching starts, so the media can show the ad
            // while the video is still being saved on this pool thread.
            post(() -> listener.onRewardVideoAdLoad(ad));
            // Without the cached file the screen streams the video from its URL.
            if (ad.cacheVideo(context)) {
                post(() -> listener.onRewardVideoCached(ad));
            } else {
                TapADLogger.e("reward video not cached: " + ad.videoUrl);
            }
        });
    }

    public void dispose() {
        disposed = true;
    }

    /**
     * The disposed check runs on the main thread when the callback is due, so a dispose made after
     * posting still drops it.
     */
    private void post(Runnable callback) {
        main.post(() -> {
            if (!disposed) {
                callback.run();
            }
        });
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TapRewardVideoAd ad);

        void onRewardVideoCached(TapRewardVideoAd ad);
    }
}
