/*
 * Builds, on first request, the info row of a banner ad: a 48dp app icon, the app name with an
 * optional ad badge, an optional subtitle and an optional download button, and routes taps on them
 * to click tracking and the banner's interaction listener. getView creates the layout once and
 * caches it in bannerView, filling appInfo, appIconView and downloadButton as it goes;
 * updateDownloadText can later refresh the button. The DataSource is cast to
 * InterstitialCallbackImpl to decide the button's visibility and label, and the ClickListener is
 * cast to EndCardClickListener to reach the BannerAdImpl whose listener and config drive the click
 * handling.
 */
package com.tapsdk.tapad;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.ui.views.TapAdAppIconView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;

import java.util.HashMap;

public final class BannerAdInfoCard {
    /**
     * Derived from adInfo by getView; non-null whenever a full row, not the hidden placeholder,
     * was built.
     */
    public AppInfo appInfo;
    public final ClickListener clickListener;
    public final Context context;
    public final DataSource dataSource;
    /**
     * Set by createIconView and replaced each time that method runs.
     */
    public TapAdAppIconView appIconView;
    public final AdInfo adInfo;
    /**
     * Cached result of getView; once set, later getView calls return it unchanged.
     */
    public RelativeLayout bannerView;
    /**
     * Stays null unless shouldShowDownloadButton was true when getView built the row, and
     * updateDownloadText does nothing to the button while it is null.
     */
    public TextView downloadButton;

    public BannerAdInfoCard(Context context, AdInfo adInfo, ClickListener clickListener, DataSource dataSource) {
        this.context = context;
        this.adInfo = adInfo;
        this.clickListener = clickListener;
        this.dataSource = dataSource;
    }

    /**
     * Returns the cached view when one exists. Otherwise, if AppInfo.from yields data, it builds a
     * horizontal row of icon, 10dp spacer, weighted info column and, when allowed, an 8dp spacer
     * and the download button; if it yields null, it caches a GONE empty RelativeLayout instead,
     * so a card without app data takes no space and later calls return that same placeholder.
     */
    public final RelativeLayout getView() {
        // The assignment inside the condition means appInfo is computed only while nothing is
        // cached, and it is non-null for the rest of this branch.
        if (this.bannerView == null && (this.appInfo = AppInfo.from(this.adInfo)) != null) {
            RelativeLayout relativeLayout = new RelativeLayout(this.context);
            relativeLayout.setPadding(DimensionUtil.dpToPx(10.0f), DimensionUtil.dpToPx(12.0f), DimensionUtil.dpToPx(28.0f), DimensionUtil.dpToPx(10.0f));
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            relativeLayout.setId(View.generateViewId());
            LinearLayout linearLayout = new LinearLayout(this.context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout.setId(View.generateViewId());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            linearLayout.setLayoutParams(layoutParams);
            // createIconView also stores the icon in appIconView as a side effect.
            linearLayout.addView(createIconView());
            View iconSpacer = new View(this.context);
            iconSpacer.setLayoutParams(new LinearLayout.LayoutParams(DimensionUtil.dpToPx(10.0f), MATCH_PARENT));
            linearLayout.addView(iconSpacer);

            LinearLayout infoContainer = new LinearLayout(this.context);
            infoContainer.setOrientation(LinearLayout.VERTICAL);
            infoContainer.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout titleLayout = new LinearLayout(this.context);
            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
            titleLayout.setGravity(Gravity.CENTER_VERTICAL);

            TextView nameView = new TextView(this.context);
            // SP units, so the text follows the user's font scale.
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            nameView.setTextColor(-13421773);
            nameView.setTypeface(null, Typeface.NORMAL);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setGravity(Gravity.CENTER_VERTICAL);
            nameView.setIncludeFontPadding(false);
            nameView.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            nameView.setText(this.appInfo != null ? this.appInfo.name : "");
            titleLayout.addView(nameView, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

            BadgeViewFactory.Options badgeOpts = new BadgeViewFactory.Options();
            badgeOpts.backgroundColor = 0x26000000;
            badgeOpts.strokeWidth = 2;
            badgeOpts.shape = BadgeViewFactory.SHAPE_ROUNDED;
            badgeOpts.gravity = BadgeViewFactory.GRAVITY_CENTER;
            badgeOpts.padding = 10;
            badgeOpts.textSize = 8;
            badgeOpts.textColor = Color.WHITE;
            badgeOpts.bold = true;
            badgeOpts.showBorder = false;
            // A null badge leaves the name alone in the title row.
            LinearLayout adBadge = BadgeViewFactory.create(this.context, this.adInfo, badgeOpts);
            if (adBadge != null) {
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                badgeParams.leftMargin = DimensionUtil.dpToPx(2.0f);
                titleLayout.addView(adBadge, badgeParams);
            }

            infoContainer.addView(titleLayout, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

            View gap = new View(this.context);
            gap.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, DimensionUtil.dpToPx(2.0f)));
            infoContainer.addView(gap);

            TextView detailsView = new TextView(this.context);
            detailsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            detailsView.setTextColor(-6710887);
            detailsView.setTypeface(null, Typeface.NORMAL);
            detailsView.setSingleLine(true);
            detailsView.setEllipsize(TextUtils.TruncateAt.END);
            detailsView.setGravity(Gravity.CENTER_VERTICAL);
            detailsView.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // A null or empty subtitle hides the line with GONE, so the column holds only the
            // title row and the 2dp gap.
            if (!TextUtils.isEmpty(this.appInfo.subtitle)) {
                detailsView.setText(this.appInfo.subtitle);
                detailsView.setVisibility(View.VISIBLE);
            } else {
                detailsView.setVisibility(View.GONE);
            }
            infoContainer.addView(detailsView);
            // Zero width with weight 1 gives the info column whatever the icon, spacers and button
            // leave, so a long name or subtitle is cut with an ellipsis instead of pushing the
            // button out.
            infoContainer.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f));
            linearLayout.addView(infoContainer);
            // Checked only here; afterwards updateDownloadText can hide or show the button but
            // cannot add one that was not built.
            if (shouldShowDownloadButton()) {
                View buttonSpacer = new View(this.context);
                buttonSpacer.setLayoutParams(new LinearLayout.LayoutParams(DimensionUtil.dpToPx(8.0f), MATCH_PARENT));
                linearLayout.addView(buttonSpacer);
                this.downloadButton = createDownloadButton();
                linearLayout.addView(this.downloadButton, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            }
            relativeLayout.addView(linearLayout);
            this.bannerView = relativeLayout;
        } else if (this.bannerView == null) {
            RelativeLayout placeholder = new RelativeLayout(this.context);
            this.bannerView = placeholder;
            placeholder.setVisibility(View.GONE);
        }
        return this.bannerView;
    }

    /**
     * With a data source the answer comes from it, which must be an InterstitialCallbackImpl or
     * the cast throws ClassCastException; without one it falls back to whether ActionChecker
     * enables actions for adInfo.
     */
    public final boolean shouldShowDownloadButton() {
        if (this.dataSource != null) {
            return ((InterstitialCallbackImpl) this.dataSource).shouldShowDownloadButton();
        }
        boolean isEnabled = ActionChecker.isEnabled(this.adInfo);
        InteractionInfo btnInteractionInfo = this.adInfo.btnInteractionInfo;
        return isEnabled;
    }

    /**
     * Refreshes the button label and visibility after getView. The label starts as the default and
     * is replaced by ActionTextProvider text only when the data source's controller has an ad
     * session and a context, taken from its weak reference or else its application context; any
     * exception keeps the default. With no data source the label is left as it was and only
     * visibility is updated.
     */
    public final void updateDownloadText() {
        String text = "下载";
        if (this.downloadButton != null && this.dataSource != null) {
            try {
                InterstitialCallbackImpl callback = (InterstitialCallbackImpl) this.dataSource;
                AdViewBinder controller = callback.controller;
                if (controller.adSession != null) {
                    Context ctx = controller.contextRef.get();
                    if (ctx == null) {
                        ctx = controller.appContext;
                    }
                    if (ctx != null) {
                        text = new ActionTextProvider(ctx, controller.adSession, controller.adInfo).getText();
                    }
                }
            } catch (Exception e) {
                // keep the default label
            }
            this.downloadButton.setText(text);
            // The shake icon depends on the label being non-empty, so it is recomputed after each
            // label change.
            applyShakeIcon(this.downloadButton);
        }
        if (this.downloadButton != null) {
            // Visibility is re-evaluated on every call, so the button can be shown again after
            // being hidden.
            int visibility = shouldShowDownloadButton() ? View.VISIBLE : View.GONE;
            this.downloadButton.setVisibility(visibility);
        }
    }

    /**
     * When ActionChecker enables actions for the ad, the icon view's own install, download and
     * icon callbacks are forwarded to the banner's interaction listener; otherwise a plain click
     * goes to trackBodyClick. If binding adInfo throws, the error is logged and the image is
     * loaded straight from appInfo.iconUrl when there is one.
     */
    public final TapAdAppIconView createIconView() {
        this.appIconView = new TapAdAppIconView(this.context, null);
        int iconSize = DimensionUtil.dpToPx(48.0f);
        // The layout size is in pixels from dpToPx, while setIconSize is given the raw 48.
        this.appIconView.setIconSize(48);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        this.appIconView.setLayoutParams(layoutParams);
        if (ActionChecker.isEnabled(this.adInfo)) {
            this.appIconView.setOnDownloadClickListener(new TapAdAppIconView.OnDownloadClickListener() {
                @Override
                public void onInstallClick() {
                    ClickListener listener = BannerAdInfoCard.this.clickListener;
                    if (listener != null) {
                        // The click listener must be an EndCardClickListener; install and download
                        // taps are only forwarded, with no click tracked here.
                        BannerAdImpl.InteractionListener interactionListener = ((EndCardClickListener) listener).bannerAd.interactionListener;
                        if (interactionListener != null) {
                            interactionListener.onInstallClick();
                        }
                    }
                }

                @Override
                public void onDownloadClick() {
                    ClickListener listener = BannerAdInfoCard.this.clickListener;
                    if (listener != null) {
                        BannerAdImpl.InteractionListener interactionListener = ((EndCardClickListener) listener).bannerAd.interactionListener;
                        if (interactionListener != null) {
                            interactionListener.onDownloadClick();
                        }
                    }
                }

                @Override
                public void onIconClick() {
                    ClickListener listener = BannerAdInfoCard.this.clickListener;
                    if (listener != null) {
                        BannerAdImpl bannerAd = ((EndCardClickListener) listener).bannerAd;
                        if (bannerAd.interactionListener != null) {
                            // Icon taps in this path are tracked as regular clicks
                            // (is_click_supplement false), unlike trackBodyClick, and tracking is
                            // skipped along with the callback when the banner has no interaction
                            // listener.
                            TrackBackData trackBackData = bannerAd.adInfo.trackBackData;
                            String trackBackValue = trackBackData != null ? trackBackData.payload : "";
                            HashMap<String, Object> extras = new HashMap<>();
                            extras.put("is_click_supplement", Boolean.FALSE);
                            // The layout type is sent as its enum constant name in lower case.
                            extras.put("layout_type", bannerAd.bannerConfig.layoutType.name().toLowerCase());
                            EventTracker.getInstance().trackClick(trackBackValue, bannerAd.adInfo.trackId, AdType.Banner, extras);
                            bannerAd.interactionListener.onAdClick(bannerAd.adInfo);
                        }
                    }
                }
            });
            this.appIconView.setClickable(true);
        } else {
            this.appIconView.setOnDownloadClickListener(null);
            this.appIconView.setClickable(true);
            this.appIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BannerAdInfoCard.this.trackBodyClick(view);
                }
            });
        }

        try {
            this.appIconView.bind(this.adInfo);
        } catch (Exception e) {
            TapADLogger.e("BannerAdInfoCard: Failed to load icon", e);

            // A failed bind with no icon URL or no inner image view leaves the icon empty.
            if (this.appInfo != null && !TextUtils.isEmpty(this.appInfo.iconUrl) && this.appIconView.getAppIconView() != null) {
                this.appIconView.getAppIconView().loadImage(this.appInfo.iconUrl);
            }
        }
        return this.appIconView;
    }

    /**
     * Builds the rounded, bold 12sp button with 16dp by 5dp padding. Its label logic matches
     * updateDownloadText, so the two blocks must stay in step or the label would change between
     * build and refresh.
     */
    public final TextView createDownloadButton() {
        TextView btn = new TextView(this.context);

        String text = "下载";
        if (this.dataSource != null) {
            try {
                InterstitialCallbackImpl callback = (InterstitialCallbackImpl) this.dataSource;
                AdViewBinder controller = callback.controller;
                if (controller.adSession != null) {
                    Context ctx = controller.contextRef.get();
                    if (ctx == null) {
                        ctx = controller.appContext;
                    }
                    if (ctx != null) {
                        text = new ActionTextProvider(ctx, controller.adSession, controller.adInfo).getText();
                    }
                }
            } catch (Exception e) {
                // keep the default label
            }
        }

        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        btn.setTypeface(null, Typeface.BOLD);
        
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF00CDBA);
        shape.setCornerRadius(DimensionUtil.dpToPx(6.0f));
        btn.setBackground(shape);
        
        int px = DimensionUtil.dpToPx(16.0f);
        int py = DimensionUtil.dpToPx(5.0f);
        btn.setPadding(px, py, px, py);
        btn.setGravity(Gravity.CENTER);
        // Must come after setText, because applyShakeIcon shows the icon only for a non-empty
        // label.
        applyShakeIcon(btn);

        // Taps go through trackDownloadClick and are tracked as regular clicks.
        btn.setOnClickListener(this::trackDownloadClick);
        // Dims the button to 0.7 alpha while pressed and restores full alpha on release or cancel,
        // as press feedback.
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.7f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener still
                // receives the tap.
                return false;
            }
        });

        return btn;
    }

    /**
     * Handles icon taps when actions are disabled: tracks the click marked is_click_supplement
     * true, then reports onAdClick. Both steps are skipped when there is no click listener or the
     * banner has no interaction listener.
     */
    private void trackBodyClick(View view) {
        ClickListener listener = this.clickListener;
        if (listener != null) {
            BannerAdImpl bannerAd = ((EndCardClickListener) listener).bannerAd;
            if (bannerAd.interactionListener != null) {
                TrackBackData trackBackData = bannerAd.adInfo.trackBackData;
                String trackBackValue = trackBackData != null ? trackBackData.payload : "";
                HashMap<String, Object> extras = new HashMap<>();
                extras.put("is_click_supplement", Boolean.TRUE);
                extras.put("layout_type", bannerAd.bannerConfig.layoutType.name().toLowerCase());
                EventTracker.getInstance().trackClick(trackBackValue, bannerAd.adInfo.trackId, AdType.Banner, extras);
                bannerAd.interactionListener.onAdClick(bannerAd.adInfo);
            }
        }
    }

    /**
     * Same tracking and onAdClick as a regular click, with is_click_supplement false; any
     * exception, including a failed cast of the click listener, is logged instead of reaching the
     * view's click dispatch.
     */
    private void trackDownloadClick(View view) {
        ClickListener listener = this.clickListener;
        if (listener != null) {
            try {
                BannerAdImpl bannerAd = ((EndCardClickListener) listener).bannerAd;
                if (bannerAd.interactionListener != null) {
                    TrackBackData trackBackData = bannerAd.adInfo.trackBackData;
                    String trackBackValue = trackBackData != null ? trackBackData.payload : "";
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("is_click_supplement", Boolean.FALSE);
                    extras.put("layout_type", bannerAd.bannerConfig.layoutType.name().toLowerCase());
                    EventTracker.getInstance().trackClick(trackBackValue, bannerAd.adInfo.trackId, AdType.Banner, extras);
                    bannerAd.interactionListener.onAdClick(bannerAd.adInfo);
                }
            } catch (Exception e) {
                TapADLogger.e("BannerAdInfoCard: Failed to handle download click", e);
            }
        }
    }

    /**
     * Shows the shake icon left of the label only when the ad's button interaction info enables
     * shake and the button has text; otherwise all compound drawables are cleared, which also
     * removes an icon set by an earlier call. Example: an empty label with shake enabled gets no
     * icon.
     */
    public final void applyShakeIcon(final TextView button) {
        boolean shakeEnabled = false;

        if (this.adInfo != null && this.adInfo.btnInteractionInfo != null) {
            shakeEnabled = ShakeHelper.isShakeEnabled(this.adInfo.btnInteractionInfo);
        }

        CharSequence currentText = button.getText();
        boolean hasText = currentText != null && currentText.length() > 0;
        boolean showIcon = shakeEnabled && hasText;

        if (showIcon) {
            try {
                // The animated drawable is sized to 20dp by hand and tinted white; any Throwable
                // while loading or setting it falls back to the composite drawable at its
                // intrinsic size.
                Drawable drawable = button.getResources().getDrawable(R.drawable.tapad_anim_new_shake);
                int size = DimensionUtil.dpToPx(20.0f);
                drawable.setBounds(0, 0, size, size);
                drawable.setTint(Color.WHITE);
                button.setCompoundDrawables(drawable, null, null, null);
            } catch (Throwable e) {
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tapad_ic_shake_motion_composite, 0, 0, 0);
            }
            // The 4dp gap between icon and label is set only when an icon is shown.
            button.setCompoundDrawablePadding(DimensionUtil.dpToPx(4.0f));
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Carries no methods; the code casts it to EndCardClickListener to reach the banner.
     */
    public interface ClickListener {
    }

    /**
     * Carries no methods; the code casts it to InterstitialCallbackImpl for button visibility and
     * the controller behind the label.
     */
    public interface DataSource {
    }
}
