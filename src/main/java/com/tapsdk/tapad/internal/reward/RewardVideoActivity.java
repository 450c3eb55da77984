/*
 * Shows a rewarded video full screen for the ad that RewardVideoAdImpl.showing hands over, and
 * reports the showing to the ad's listener. The video starts once prepared and is paused whenever
 * the activity pauses, the close confirmation is up or the reward popup is shown. The flags
 * started, completed, paused and popupShown, together with confirmDialog, decide whether playback
 * may resume. The reward is verified either when the video ends or earlier when the popup grants
 * it (rewardEarly). end makes the closing report at most once and finishes the screen, so a video
 * error, the close button and onDestroy cannot close the showing twice.
 */
package com.tapsdk.tapad.internal.reward;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.AdController;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.EventTracker;
import com.tapsdk.tapad.InterstitialDownloadHelper;
import com.tapsdk.tapad.MediaVideoPlayer;
import com.tapsdk.tapad.ObservableVideoPlayer;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.RewardDialogHelper;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.WindowLayoutUtils;
import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Plays a rewarded ad's video full screen; the reward is earned when the video plays to its end.
 */
public class RewardVideoActivity extends FragmentActivity implements RewardPopupDialog.RewardPopupListener {
    private interface Call {
        void on(TapRewardVideoAd.RewardAdInteractionListener listener);
    }

    /**
     * Taken from the static hand-off in onCreate; it is null only when the activity started
     * without one, and then the activity finishes at once.
     */
    private RewardVideoAdImpl ad;
    private ObservableVideoPlayer player;
    private Dialog confirmDialog;
    /**
     * The time onAdShow was reported; the exposure report sends the time from here until the video
     * is prepared.
     */
    private long shownAt;
    private boolean paused;
    /**
     * Set once the player is prepared; until then, onPause, onResume and the confirmation never
     * call start or pause on it.
     */
    private boolean started;
    private boolean completed;
    /**
     * True once the closing report is made; later calls to end and a late prepare callback are
     * ignored.
     */
    private boolean ended;
    private RewardPopupDialog popup;
    private boolean popupShown;
    /**
     * True when the popup already verified the reward; the video's end then skips verification,
     * and closing asks for no confirmation.
     */
    private boolean rewardEarly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taking the static reference and clearing it means a second activity cannot pick up the
        // same showing.
        ad = RewardVideoAdImpl.showing;
        RewardVideoAdImpl.showing = null;
        if (ad == null) {
            finish();
            return;
        }
        // On P and later the window may extend into the display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            WindowLayoutUtils.setCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(params);
        }
        setContentView(R.layout.tapad_activity_reward_video);
        AdInfo adInfo = ad.adInfo;
        ((TextView) findViewById(R.id.tapad_reward_title)).setText(adInfo.title);
        ((TextView) findViewById(R.id.tapad_reward_desc)).setText(adInfo.desc);
        findViewById(R.id.tapad_reward_close).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.tapad_reward_detail).setOnClickListener(v -> openAd());

        MediaVideoPlayer platformPlayer = new MediaVideoPlayer(this);
        ((FrameLayout) findViewById(R.id.tapad_reward_video_container)).addView(platformPlayer.view);
        // The orientation at creation picks the scene name the observable player reports with.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        player = new ObservableVideoPlayer(platformPlayer, adInfo.requestId, adInfo.trackId,
                landscape ? "reward_landscape" : "reward_portrait");
        // A playback error ends the showing with onVideoError and returns true, MediaPlayer's sign
        // that the error was handled.
        player.setPlayerListeners(mp -> onVideoPrepared(), (mp, what, extra) -> {
            end(listener -> listener.onVideoError(ad));
            return true;
        }, null);
        // The video's end grants the reward unless the popup already granted it, using the amount
        // and name from the request.
        player.setOnCompletionListener(mp -> {
            completed = true;
            tell(listener -> listener.onVideoComplete(ad));
            if (!rewardEarly) {
                tell(listener -> listener.onRewardVerify(ad, true, ad.request.rewardAmount, ad.request.rewardName, 0, ""));
            }
        });
        // If setting the source or preparing throws, the showing ends with onVideoError before
        // onAdShow is ever reported.
        try {
            player.setDataSource(this, ad.videoUri());
            player.prepare();
        } catch (Exception e) {
            TapADLogger.e("reward video cannot play", e);
            end(listener -> listener.onVideoError(ad));
            return;
        }
        shownAt = System.currentTimeMillis();
        tell(listener -> listener.onAdShow(ad));
    }

    private void onVideoPrepared() {
        // A prepare that finishes after the showing has ended does nothing.
        if (ended) {
            return;
        }
        started = true;
        // If a confirmation is open or the activity is paused, playback is left to the Continue
        // button or to onResume.
        if (confirmDialog == null && !paused) {
            player.start();
        }
        AdInfo adInfo = ad.adInfo;
        // Exposure is reported with the time between the show report and the video being ready.
        EventTracker.getInstance().trackExposure(payload(adInfo), adInfo.trackId, 100,
                System.currentTimeMillis() - shownAt, null);
        tell(listener -> listener.onAdValidShow(ad));
        if (adInfo.rewardConfig != null) {
            // The popup is scheduled watchedSeconds after preparation, e.g. 5 gives 5000 ms.
            // showPopup checks the state again when it runs, since the screen may have paused or
            // ended by then.
            getWindow().getDecorView().postDelayed(this::showPopup, adInfo.rewardConfig.watchedSeconds * 1000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Resumes only a started, unfinished video that has neither the confirmation nor the popup
        // over it.
        if (started && !completed && confirmDialog == null && !popupShown) {
            player.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (started && !completed) {
            player.pause();
        }
    }

    /** The close button and back: a close before the reward asks for confirmation first. */
    @Override
    public void onBackPressed() {
        // Once the reward is earned, closing ends the showing without asking.
        if (completed || rewardEarly) {
            end(listener -> listener.onAdClose(ad));
            return;
        }
        if (started) {
            player.pause();
        }
        // The dialog is not cancelable, so only its two buttons leave it. A non-null confirmDialog
        // also keeps onResume from restarting the video and showPopup from opening.
        confirmDialog = new Dialog(this);
        confirmDialog.setContentView(R.layout.tapad_reward_dialog);
        confirmDialog.setCancelable(false);
        RewardDialogHelper.setRewardDialogText(confirmDialog, 1);
        confirmDialog.findViewById(R.id.tapad_reward_dialog_continue).setOnClickListener(v -> {
            confirmDialog.dismiss();
            confirmDialog = null;
            if (started) {
                player.start();
            }
        });
        // Closing from the confirmation reports the skip first, then ends with onAdClose.
        confirmDialog.findViewById(R.id.tapad_reward_dialog_close).setOnClickListener(v -> {
            confirmDialog.dismiss();
            confirmDialog = null;
            tell(listener -> listener.onSkippedVideo(ad));
            end(listener -> listener.onAdClose(ad));
        });
        confirmDialog.show();
    }

    /** A click on the ad: a download ad's app downloads, else the hook runs and the page opens. */
    private void openAd() {
        AdInfo adInfo = ad.adInfo;
        reportClick();
        // A download ad only starts its download; it opens no page.
        if (adInfo.downloadMode) {
            AdController.forAd(this, adInfo).download();
            return;
        }
        // A deep link wins over the landing page. If both are empty, the click is still reported
        // but nothing opens.
        String target = !TextUtils.isEmpty(adInfo.deepLink) ? adInfo.deepLink : adInfo.landingPageUrl;
        if (TextUtils.isEmpty(target)) {
            return;
        }
        InterstitialDownloadHelper.leaveApp(this, new Intent(Intent.ACTION_VIEW, Uri.parse(target)), target);
    }

    private void reportClick() {
        EventTracker.getInstance().trackClick(payload(ad.adInfo), ad.adInfo.trackId, AdType.RewardedAd, null);
        tell(listener -> listener.onAdClick(ad));
    }

    /** The last report of this showing; the screen closes after it. */
    private void end(Call call) {
        // ended is set before the report is made, so anything the listener triggers cannot report
        // a second close.
        if (ended) {
            return;
        }
        ended = true;
        tell(call);
        finish();
    }

    private void tell(Call call) {
        // A showing without a listener reports nothing, but the screen still behaves the same.
        if (ad.listener != null) {
            call.on(ad.listener);
        }
    }

    private static String payload(AdInfo adInfo) {
        return adInfo.trackBackData == null ? null : adInfo.trackBackData.payload;
    }

    @Override
    protected void onDestroy() {
        // The player may be null when the activity finished in onCreate before creating one.
        if (player != null) {
            player.release();
        }
        // A screen destroyed without an earlier end still reports onAdClose; when the showing has
        // already ended, end does nothing.
        if (ad != null) {
            end(listener -> listener.onAdClose(ad));
        }
        super.onDestroy();
    }

    /** The reward popup, over the video once it has played the seconds the ad's settings say. */
    private void showPopup() {
        // At most one popup per showing, shown only over a video that is playing in the foreground
        // with no confirmation open.
        if (ended || completed || paused || confirmDialog != null || popup != null) {
            return;
        }
        popup = new RewardPopupDialog();
        popup.adInfo = ad.adInfo;
        popup.rewardConfig = ad.adInfo.rewardConfig;
        popup.trackId = ad.adInfo.trackId;
        // The popup runs for watchSeconds, e.g. 15 gives 15000 ms, which is a different setting
        // from the watchedSeconds delay before it appears.
        popup.durationMs = popup.rewardConfig.watchSeconds * 1000L;
        popup.listener = this;
        popup.show(getSupportFragmentManager(), "reward_popup");
    }

    @Override
    public void onShown() {
        // popupShown keeps onResume from restarting the video under the popup.
        popupShown = true;
        if (started && !completed) {
            player.pause();
        }
    }

    @Override
    public void onDismissed() {
        popupShown = false;
        // Playback resumes only if nothing else is still holding it paused.
        if (started && !completed && !ended && !paused && confirmDialog == null) {
            player.start();
        }
    }

    /** The popup's main action: opens the ad; once the reward is earned, back to the video. */
    @Override
    public void onRewardStep(int step) {
        // Once the popup has granted the reward, its main action just closes it and onDismissed
        // resumes the video.
        if (popup.rewardGranted) {
            popup.dismissAllowingStateLoss();
        } else {
            openAd();
        }
    }

    /** A special reward's button asks for a shortcut rather than opening the ad; it is a click. */
    @Override
    public void onButtonClick(int resultIndex) {
        reportClick();
    }

    /** Earned in the popup: the reward is verified now, before the video ends. */
    @Override
    public void onRewardReady() {
        // If the video already completed, the completion listener has already verified the reward,
        // so nothing is reported here.
        if (!rewardEarly && !completed) {
            rewardEarly = true;
            tell(listener -> listener.onRewardVerify(ad, true, ad.request.rewardAmount, ad.request.rewardName, 0, ""));
        }
    }

    @Override
    public void onWatchTimeUp() {
        TapADLogger.d("reward popup: back from the ad before its watch time");
    }

    @Override
    public void onClose() {
        // The popup's close goes through the same confirmation rules as the back button.
        onBackPressed();
    }
}
