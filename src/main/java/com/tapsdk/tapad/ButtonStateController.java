/*
 * Maps an ad and its optional download controller to a button State, then labels the button for
 * that state. Deep-link and landing-page ads get fixed labels, and every other state takes its
 * text from ActionTextProvider. computeState and applyState are separate, so callers choose when
 * to relabel; applyState also records the state in currentState.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The interstitial action button's state, computed from the ad and its download, and its label.
 */
public final class ButtonStateController {
    public enum State {
        READY_TO_DOWNLOAD,
        DOWNLOADING,
        PAUSED,
        READY_TO_INSTALL,
        INSTALLED,
        DEEPLINK_ONLY,
        LANDING_PAGE
    }

    private final Context context;
    private final AdInfo adInfo;
    private final AdController adController;
    private final TextView button;
    public State currentState;

    /** adController is the ad's download, null when the ad offers no app to download. */
    public ButtonStateController(Context context, AdInfo adInfo, AdController adController, TextView button) {
        this.context = context;
        this.adInfo = adInfo;
        this.adController = adController;
        this.button = button;
    }

    public State computeState() {
        // Without a controller there is nothing to download, so the choice is only between opening
        // the deep link and showing the landing page.
        if (adController == null) {
            return TextUtils.isEmpty(adInfo.deepLink) ? State.LANDING_PAGE : State.DEEPLINK_ONLY;
        }
        switch (adController.getStatus()) {
            case AdController.STATUS_DOWNLOADING:
                return State.DOWNLOADING;
            case AdController.STATUS_PAUSED:
                return State.PAUSED;
            case AdController.STATUS_INSTALLING:
                return State.READY_TO_INSTALL;
            case AdController.STATUS_INSTALLED:
                return State.INSTALLED;
            case AdController.STATUS_ERROR:
                // A failed download offers downloading again.
                return State.READY_TO_DOWNLOAD;
            default:
                // For any other status, such as a download not yet started, the package manager is
                // checked, so an app installed outside the SDK still shows as installed.
                return DownloadInfoUtil.isInstalled(context, adInfo) ? State.INSTALLED : State.READY_TO_DOWNLOAD;
        }
    }

    public void applyState(State state) {
        currentState = state;
        if (state == State.DEEPLINK_ONLY) {
            button.setText("立即打开");
        } else if (state == State.LANDING_PAGE) {
            button.setText("查看详情");
        } else {
            button.setText(new ActionTextProvider(context, adController, adInfo).getText());
        }
    }
}
