/*
 * Builds an interstitial's horizontal app row in code, a 56 dp icon beside a vertical stack of
 * name and subtitle, and exposes the views so bind can fill them from an ad.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.ui.views.TapAdAppIconView;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The interstitial's app row: the app icon (playing the app's icon video when it has one), its
 * name and subtitle.
 */
public final class InterstitialAppInfoPanel {
    public final LinearLayout view;
    public final TapAdAppIconView iconView;
    public final TextView nameView;
    public final TextView subtitleView;

    public InterstitialAppInfoPanel(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        iconView = new TapAdAppIconView(context, null);
        // The icon view gets its size in dp here while its layout params use the same 56 converted
        // to pixels; change both together.
        iconView.setIconSize(56);
        int iconSize = DimensionUtil.dpToPx(56f);
        view.addView(iconView, new LinearLayout.LayoutParams(iconSize, iconSize));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(DimensionUtil.dpToPx(10f), 0, 0, 0);
        nameView = new TextView(context);
        // Size unit 2 is scaled pixels, so the text follows the user's font scale.
        nameView.setTextSize(2, 16f);
        nameView.setTextColor(0xFF333333);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(nameView);
        subtitleView = new TextView(context);
        subtitleView.setTextSize(2, 12f);
        subtitleView.setTextColor(0xFF999999);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(subtitleView);
        // Zero width with weight 1 gives the texts all width left after the icon, so long
        // single-line texts ellipsize instead of overflowing the row.
        view.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }

    public void bind(AdInfo adInfo) {
        AppInfo app = AppInfo.from(adInfo);
        // When AppInfo.from yields null both texts are set empty rather than keeping earlier
        // values.
        nameView.setText(app != null ? app.name : "");
        subtitleView.setText(app != null ? app.subtitle : "");
        iconView.bind(adInfo);
        // The icon video plays only when the ad has app info with a non-empty video URL.
        if (adInfo.appInfo != null && !TextUtils.isEmpty(adInfo.appInfo.iconVideoUrl)) {
            iconView.playIconVideo(adInfo.appInfo.iconVideoUrl);
        }
    }
}
