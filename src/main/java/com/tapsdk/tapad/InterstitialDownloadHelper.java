/*
 * Wraps an ad's download for the interstitial button: the constructor creates and subscribes to an
 * AdController only for app-enabled ads, handleClick maps each button state to a download call or
 * a switch to another app, and every lifecycle callback reruns onChange so the button can
 * recompute its state.
 */
package com.tapsdk.tapad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Carries out the interstitial action button's click for its state: the ad's download through
 * its AdController (null when the ad offers no app), or leaving the app for the installed app, the
 * deep link or the landing page. Every change of the download runs onChange.
 */
public final class InterstitialDownloadHelper implements AdController.AdLifecycleCallback {
    private final Context context;
    private final AdInfo adInfo;
    public final AdController adController;
    private final Runnable onChange;

    public InterstitialDownloadHelper(Context context, AdInfo adInfo, Runnable onChange) {
        this.context = context;
        this.adInfo = adInfo;
        this.onChange = onChange;
        // The download cases in handleClick call this controller directly, so they must only be
        // reached for ads where it was created.
        this.adController = ActionChecker.isEnabled(adInfo) ? AdController.forAd(context, adInfo) : null;
        if (adController != null) {
            adController.lifecycleCallbacks.add(this);
        }
    }

    public void handleClick(ButtonStateController.State state) {
        switch (state) {
            // Downloading pauses; paused, ready-to-download and ready-to-install all go through
            // download().
            case DOWNLOADING:
                adController.pause();
                break;
            case READY_TO_DOWNLOAD:
            case PAUSED:
            case READY_TO_INSTALL:
                adController.download();
                break;
            case INSTALLED:
                // getLaunchIntentForPackage gives null when the package has no launcher entry, and
                // leaveApp then returns at once; with no URL the pre-jump hook is skipped.
                leaveApp(context, context.getPackageManager().getLaunchIntentForPackage(DownloadInfoUtil.getPackageName(adInfo)), null);
                break;
            case DEEPLINK_ONLY:
                leaveApp(context, new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.deepLink)), adInfo.deepLink);
                break;
            default:
                // Any other state opens the landing page if there is one; an empty URL makes the
                // click do nothing.
                if (!TextUtils.isEmpty(adInfo.landingPageUrl)) {
                    leaveApp(context, new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.landingPageUrl)), adInfo.landingPageUrl);
                }
                break;
        }
    }

    // The media's pre-jump hook hears where a click leads before the app is left for it.
    public static void leaveApp(Context context, Intent intent, String url) {
        if (intent == null) return;
        MediaPreConversionHook hook = TapAdImpl.preJumpHook();
        // The hook hears the URL before the activity starts; a null url, as for the installed-app
        // launch, skips it.
        if (hook != null && url != null) {
            hook.onPreJump(url);
        }
        try {
            // NEW_TASK lets a non-activity context start it; when nothing handles the intent the
            // error is logged and the click ends there.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            TapADLogger.e("InterstitialDownloadHelper: nothing opens " + intent, e);
        }
    }

    @Override
    public void onDownloadStart() {
        onChange.run();
    }

    @Override
    public void onDownloadProgress(int progress) {
        onChange.run();
    }

    @Override
    public void onDownloadPaused() {
        onChange.run();
    }

    @Override
    public void onDownloadResume() {
        onChange.run();
    }

    @Override
    public void onDownloadComplete() {
        onChange.run();
        // The button is refreshed first, then an AdEvent for this ad is dispatched through the
        // controller.
        adController.dispatch(new AdController.AdEvent(adInfo));
    }

    @Override
    public void onInstalled() {
        onChange.run();
    }

    @Override
    public void onDownloadError() {
        onChange.run();
    }

    @Override
    public void onDownloadIdle() {
        onChange.run();
    }
}
