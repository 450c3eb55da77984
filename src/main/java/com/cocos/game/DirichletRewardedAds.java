/*
 * Connects script-side rewarded-ad requests to the TapAd SDK and reports progress back to the
 * script as JSON state events. Preload and show events reach listeners registered in attach, are
 * parsed into a RewardRequest and handled on the UI thread. load fetches an ad, acceptLoadedAd
 * keeps it, showLoadedAd plays it, and finish reports the outcome, drops the ad and starts a new
 * preload. All of these share static fields: the current ad, a loading flag, whether a show waits
 * on the load, the request id to answer and whether the reward was verified. attach must run
 * first, because runOnUiThread does nothing while no activity is set.
 */
package com.cocos.game;

import android.app.Activity;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapRewardVideoAd;

import org.json.JSONObject;

public final class DirichletRewardedAds {
    private static final String PRELOAD_EVENT = "echo.rewarded.preload";
    private static final String SHOW_EVENT = "echo.rewarded.show";
    private static final String STATE_EVENT = "echo.rewarded.state";
    private static final String TAG = "EchoDungeonAds";

    /**
     * The payload is parsed inside the UI-thread task, and events that arrive while no activity is
     * attached are dropped.
     */
    private static final JsbBridgeWrapper.OnScriptEventListener PRELOAD_LISTENER =
            payload -> runOnUiThread(() -> load(parsePayload(payload), false));

    private static final JsbBridgeWrapper.OnScriptEventListener SHOW_LISTENER =
            payload -> runOnUiThread(() -> show(parsePayload(payload)));

    private static Activity activity;
    private static TapAdNative adNative;
    private static TapRewardVideoAd rewardAd;
    private static boolean loading;
    /**
     * Set when a show request arrives while a load is in flight, so that load's callback plays the
     * ad once it arrives.
     */
    private static boolean showPendingAfterLoad;
    /**
     * The request id that the next finish reports; finish clears it.
     */
    private static String pendingRequestId;
    /**
     * Set by onRewardVerify and read on close to choose between the completed and dismissed
     * states.
     */
    private static boolean rewardVerified;

    private DirichletRewardedAds() {
    }

    public static void attach(Activity gameActivity) {
        // The activity is stored before preloading because the preload goes through runOnUiThread,
        // which skips its task without an activity.
        activity = gameActivity;
        JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        bridge.addScriptEventListener(PRELOAD_EVENT, PRELOAD_LISTENER);
        bridge.addScriptEventListener(SHOW_EVENT, SHOW_LISTENER);
        preloadConfiguredPlacement();
    }

    public static void detach() {
        JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        bridge.removeScriptEventListener(PRELOAD_EVENT, PRELOAD_LISTENER);
        bridge.removeScriptEventListener(SHOW_EVENT, SHOW_LISTENER);
        disposeRewardAd();
        // The loader is disposed and nulled so a later attach makes a new one through
        // ensureSdkAndLoader.
        if (adNative != null) {
            adNative.dispose();
            adNative = null;
        }
        activity = null;
        loading = false;
        showPendingAfterLoad = false;
        pendingRequestId = null;
        rewardVerified = false;
    }

    public static void preloadConfiguredPlacement() {
        runOnUiThread(() -> {
            // A default request has spaceId 0, so load falls back to the configured space id, and
            // with showAfterLoad false any failure stays silent.
            load(new RewardRequest(), false);
        });
    }

    private static void load(RewardRequest request, boolean showAfterLoad) {
        if (activity == null || !ensureSdkAndLoader()) {
            // Only a show request gets an unavailable state; a failed preload sends nothing to the
            // script.
            if (showAfterLoad) {
                dispatchState(request.requestId, "unavailable");
            }
            return;
        }
        // Only one load runs at a time; a show arriving mid-load just records its id so the
        // running load's callback plays the ad.
        if (loading) {
            if (showAfterLoad) {
                pendingRequestId = request.requestId;
                showPendingAfterLoad = true;
            }
            return;
        }
        // A positive space id from the script wins; a missing, zero or unparsable one (parsed as
        // 0) falls back to the configured space id.
        long spaceId = request.spaceId > 0
                ? request.spaceId
                : EchoDungeonApplication.configuredRewardedSpaceId(activity);
        if (spaceId <= 0) {
            if (showAfterLoad) {
                dispatchState(request.requestId, "unavailable");
            }
            return;
        }
        loading = true;
        if (showAfterLoad) {
            pendingRequestId = request.requestId;
            showPendingAfterLoad = true;
        }
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(spaceId)
                .withRewardName(request.rewardName)
                .withRewardAmount(request.rewardAmount)
                .withUserId(EchoDungeonApplication.rewardedAdUserId(activity))
                .withExtra1("revive")
                .build();
        adNative.loadRewardVideoAd(adRequest, new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                loading = false;
                Log.w(TAG, "Rewarded ad load failed: " + code + " / " + message);
                // showPendingAfterLoad also covers a show that joined after a preload started, so
                // that request still receives an error state.
                if (showAfterLoad || showPendingAfterLoad) {
                    finish("error");
                }
            }

            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
                // The same ad may arrive through both the load and the cached callback; the
                // identity check in acceptLoadedAd accepts and shows it only once.
                acceptLoadedAd(ad, showAfterLoad);
            }

            @Override
            public void onRewardVideoCached(TapRewardVideoAd ad) {
                acceptLoadedAd(ad, showAfterLoad);
            }
        });
    }

    /**
     * Returns false while the SDK cannot be initialized, for example before privacy consent;
     * otherwise creates the loader once and reuses it.
     */
    private static boolean ensureSdkAndLoader() {
        if (!EchoDungeonApplication.initializeAdSdkIfAllowed(activity)) {
            return false;
        }
        if (adNative == null) {
            adNative = TapAdManager.get().createAdNative(activity);
        }
        return adNative != null;
    }

    private static void acceptLoadedAd(TapRewardVideoAd ad, boolean showAfterLoad) {
        loading = false;
        // The load callback and the cached callback may both deliver the same ad; the second
        // delivery is ignored.
        if (rewardAd == ad) {
            return;
        }
        // The previous ad is disposed before it is replaced so only one ad is held at a time.
        disposeRewardAd();
        rewardAd = ad;
        dispatchState(null, "ready");
        // An ad is played only if a show is waiting and still has a request id; after a plain
        // preload it is kept for a later show.
        if ((showAfterLoad || showPendingAfterLoad) && pendingRequestId != null) {
            showLoadedAd();
        }
    }

    private static void show(RewardRequest request) {
        if (activity == null || !ensureSdkAndLoader()) {
            dispatchState(request.requestId, "unavailable");
            return;
        }
        pendingRequestId = request.requestId;
        // The script receives loading at once, then plays a valid cached ad directly or loads one
        // with showAfterLoad set.
        dispatchState(request.requestId, "loading");
        if (rewardAd != null && rewardAd.isValid()) {
            showLoadedAd();
            return;
        }
        load(request, true);
    }

    private static void showLoadedAd() {
        if (activity == null || rewardAd == null || !rewardAd.isValid()) {
            finish("unavailable");
            return;
        }
        // Cleared before each showing so a verification from an earlier ad cannot mark this one
        // completed.
        rewardVerified = false;
        rewardAd.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow(TapRewardVideoAd ad) {
            }

            @Override
            public void onAdClick(TapRewardVideoAd ad) {
            }

            @Override
            public void onAdClose(TapRewardVideoAd ad) {
                // For example, onRewardVerify with true followed by close reports completed, while
                // close after a skip or without verification reports dismissed.
                finish(rewardVerified ? "completed" : "dismissed");
            }

            @Override
            public void onVideoError(TapRewardVideoAd ad) {
                finish("error");
            }

            @Override
            public void onVideoComplete(TapRewardVideoAd ad) {
            }

            @Override
            public void onRewardVerify(
                    TapRewardVideoAd ad,
                    boolean rewardVerify,
                    int rewardAmount,
                    String rewardName,
                    int errorCode,
                    String errorMsg
            ) {
                rewardVerified = rewardVerify;
            }

            @Override
            public void onAdValidShow(TapRewardVideoAd ad) {
            }

            @Override
            public void onSkippedVideo(TapRewardVideoAd ad) {
                // Skipping withdraws the reward even if it was verified earlier in the showing.
                rewardVerified = false;
            }
        });
        rewardAd.showRewardVideoAd(activity);
    }

    private static void finish(String state) {
        // The id is captured before the shared state is cleared so the outcome still reaches the
        // request that asked for it.
        String requestId = pendingRequestId;
        pendingRequestId = null;
        showPendingAfterLoad = false;
        rewardVerified = false;
        disposeRewardAd();
        dispatchState(requestId, state);
        // Each played or failed ad is discarded, so a new preload starts to have one ready for the
        // next request.
        preloadConfiguredPlacement();
    }

    private static void disposeRewardAd() {
        if (rewardAd == null) {
            return;
        }
        rewardAd.dispose();
        rewardAd = null;
    }

    /**
     * Builds a JSON message such as {"requestId":"r1","state":"completed"}, leaving out a null or
     * empty id, and sends it to the script on the game thread.
     */
    private static void dispatchState(String requestId, String state) {
        try {
            JSONObject payload = new JSONObject();
            if (requestId != null && !requestId.isEmpty()) {
                payload.put("requestId", requestId);
            }
            payload.put("state", state);
            String message = payload.toString();
            CocosHelper.runOnGameThread(() ->
                    JsbBridgeWrapper.getInstance().dispatchEventToScript(STATE_EVENT, message));
        } catch (Exception e) {
            Log.w(TAG, "Unable to dispatch rewarded-ad state: " + state, e);
        }
    }

    private static void runOnUiThread(Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Missing, empty or malformed payloads give the default request, and fields read before a JSON
     * error keep their values.
     */
    private static RewardRequest parsePayload(String payload) {
        RewardRequest request = new RewardRequest();
        if (payload == null || payload.isEmpty()) {
            return request;
        }
        try {
            JSONObject data = new JSONObject(payload);
            request.requestId = data.optString("requestId", "");
            request.spaceId = parseLong(data.optString("spaceId", "0"));
            request.rewardName = data.optString("rewardName", "复活");
            // The amount is clamped to at least 1, so a value of 0 or -3 becomes 1.
            request.rewardAmount = Math.max(1, data.optInt("rewardAmount", 1));
        } catch (Exception ignored) {
        }
        return request;
    }

    /**
     * Any value that does not parse as a long yields 0, which load treats as no space id.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Defaults for a request without a payload: no id, space id 0, the default reward name and one
     * unit of reward.
     */
    private static final class RewardRequest {
        String requestId = "";
        long spaceId;
        String rewardName = "复活";
        int rewardAmount = 1;
    }
}
