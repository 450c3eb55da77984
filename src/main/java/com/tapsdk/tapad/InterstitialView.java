/*
 * Builds and fills an interstitial's layout in two calls that must run in order: initViews creates
 * the widgets and the button's click listener, and render picks the media through
 * InterstitialLayoutResolver, binds the texts and app panel, and creates the download helper and
 * button state controller that the click listener uses. A click before render would find those two
 * null. Download changes flow back into the button through the helper's onChange.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.ui.views.AppIconView;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * An interstitial ad's view: the ad's video or image, its title, the app info panel and the
 * action button. Portrait stacks them; landscape puts the texts and button beside the media.
 * initViews builds the widgets, render fills them from the ad.
 */
public final class InterstitialView {
    public final Activity activity;
    public final AdInfo adInfo;
    /**
     * A Configuration orientation constant; landscape picks the side-by-side layout, any other
     * value the stacked one.
     */
    public final int orientation;
    public final InterstitialReporter reporter;
    public RelativeLayout rootView;
    public FrameLayout mediaContainer;
    public AppIconView imageView;
    public TextView titleView;
    public InterstitialAppInfoPanel appInfoPanel;
    public TextView actionButton;
    public InterstitialVideoController videoController;
    public InterstitialDownloadHelper downloadHelper;
    public ButtonStateController buttonStateController;
    public ButtonAnimator buttonAnimator;

    public InterstitialView(Activity activity, InterstitialHost host, AdInfo adInfo, int orientation) {
        this.activity = activity;
        this.adInfo = adInfo;
        this.orientation = orientation;
        this.reporter = new InterstitialReporter(adInfo);
    }

    public void initViews() {
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        rootView = new RelativeLayout(activity);
        rootView.setBackgroundColor(Color.WHITE);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        rootView.addView(content, new RelativeLayout.LayoutParams(-1, -1));

        mediaContainer = new FrameLayout(activity);
        mediaContainer.setBackgroundColor(Color.BLACK);
        // Weight 1 with zero size along the content axis lets the media take all space the info
        // column leaves: full height beside a 280 dp column in landscape, full width above a
        // wrap-content column in portrait.
        content.addView(mediaContainer, landscape ? new LinearLayout.LayoutParams(0, -1, 1f)
                : new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        int pad = DimensionUtil.dpToPx(16f);
        info.setPadding(pad, pad, pad, pad);
        // Landscape centers the texts and button in the full-height column; portrait leaves them
        // at the top of their wrap-content column.
        info.setGravity(landscape ? Gravity.CENTER_VERTICAL : Gravity.NO_GRAVITY);
        content.addView(info, landscape ? new LinearLayout.LayoutParams(DimensionUtil.dpToPx(280f), -1)
                : new LinearLayout.LayoutParams(-1, -2));

        titleView = new TextView(activity);
        titleView.setTextSize(2, 18f);
        titleView.setTextColor(0xFF222222);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setMaxLines(2);
        info.addView(titleView, new LinearLayout.LayoutParams(-1, -2));

        appInfoPanel = new InterstitialAppInfoPanel(activity);
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2);
        panelParams.topMargin = DimensionUtil.dpToPx(12f);
        info.addView(appInfoPanel.view, panelParams);

        actionButton = new TextView(activity);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(2, 16f);
        actionButton.setTypeface(null, Typeface.BOLD);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF00CDBA);
        // A 22 dp radius on the 44 dp high button rounds its ends into half circles.
        shape.setCornerRadius(DimensionUtil.dpToPx(22f));
        actionButton.setBackground(shape);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, DimensionUtil.dpToPx(44f));
        buttonParams.topMargin = DimensionUtil.dpToPx(16f);
        info.addView(actionButton, buttonParams);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is read at click time, and its enum name, such as DOWNLOADING, is
                // reported as button_state before the action runs.
                ButtonStateController.State state = buttonStateController.currentState;
                reporter.trackClick(state.name());
                downloadHelper.handleClick(state);
            }
        });
        buttonAnimator = new ButtonAnimator();
    }

    /** Throws when the ad has neither a video nor an image to show. */
    public void render() {
        InterstitialLayoutResolver layout = InterstitialLayoutResolver.resolve(adInfo);
        // Checked before any widget is filled, so an ad without media leaves the view unbound.
        if (layout.videoUrl == null && layout.imageUrl == null) {
            throw new IllegalStateException("The ad has no image or video to show");
        }
        titleView.setText(adInfo.title);
        ViewGroup.LayoutParams fill = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        if (layout.videoUrl != null) {
            // The ad type for video events comes from the orientation in InterstitialContext, such
            // as interstitial_landscape, not from this view's orientation field.
            videoController = new InterstitialVideoController(activity, adInfo, "interstitial_" + reporter.getOrientationName());
            mediaContainer.addView(videoController.videoView, fill);
            // open prepares the player and throws IllegalStateException when the video cannot be
            // opened, after the video view was already added.
            videoController.open(layout.videoUrl);
        } else {
            imageView = new AppIconView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mediaContainer.addView(imageView, fill);
            imageView.loadImage(layout.imageUrl);
        }
        appInfoPanel.bind(adInfo);

        // The callback reads buttonStateController, which is assigned on the next statement, so it
        // must not run before then.
        downloadHelper = new InterstitialDownloadHelper(activity, adInfo, new Runnable() {
            @Override
            public void run() {
                buttonStateController.applyState(buttonStateController.computeState());
            }
        });
        // Gets the helper's controller, which is null for ads without an app action.
        buttonStateController = new ButtonStateController(activity, adInfo, downloadHelper.adController, actionButton);
        ButtonStateController.State state = buttonStateController.computeState();
        buttonStateController.applyState(state);
        buttonAnimator.bindAdInfo(adInfo);
        // The button animation starts only for the ready-to-download and deep-link-only states;
        // the animator is bound to the ad in every case.
        if (state == ButtonStateController.State.READY_TO_DOWNLOAD || state == ButtonStateController.State.DEEPLINK_ONLY) {
            buttonAnimator.bindButton(actionButton);
            buttonAnimator.startAnimation();
        }
    }
}
