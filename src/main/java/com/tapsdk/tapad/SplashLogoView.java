/*
 * Shows a brand logo in a fixed 80 by 32 dp frame with a centred ImageView and hides the frame
 * whenever there is nothing to show. Each setter stores its image and calls updateLogo. updateLogo
 * prefers a bitmap that has not been recycled, falls back to the drawable, and makes the frame
 * visible only if one of them was applied.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.log.TapADLogger;

/**
 * 开屏品牌 Logo 组件
 * 用于在开屏广告中显示品牌 logo
 */
public final class SplashLogoView extends FrameLayout {
    public ImageView logoView;
    public Bitmap logoBitmap;
    public Drawable logoDrawable;

    public SplashLogoView(Context context) {
        super(context);
        initView(context);
    }

    public final void initView(Context context) {
        // 设置布局参数：80dp × 32dp
        LayoutParams layoutParams = new LayoutParams(
                DimensionUtil.dpToPx(80.0F), // 80dp
                DimensionUtil.dpToPx(32.0F)  // 32dp
        );
        // dp sizes are converted to pixels through DimensionUtil; a parent that adds this view
        // with its own layout params replaces these.
        setLayoutParams(layoutParams);

        // 创建 ImageView
        logoView = new ImageView(context);
        // CENTER_INSIDE scales a larger image down to fit without cropping and never enlarges a
        // smaller one.
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams imageLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        addView(logoView, imageLayoutParams);

        // 默认不显示
        setVisibility(GONE);
    }

    /**
     * 设置 logo Bitmap
     */
    public void setLogoBitmap(Bitmap bitmap) {
        this.logoBitmap = bitmap;
        updateLogo();
    }

    /**
     * 设置 logo Drawable
     */
    public void setLogoDrawable(Drawable drawable) {
        this.logoDrawable = drawable;
        updateLogo();
    }

    /**
     * 更新 logo 显示
     */
    public final void updateLogo() {
        // The constructor runs initView first, so this guard only matters if updateLogo is reached
        // before logoView is assigned.
        if (logoView == null) {
            return;
        }

        boolean shouldShow = false;

        // 优先使用 Bitmap
        if (logoBitmap != null && !logoBitmap.isRecycled()) {
            try {
                logoView.setImageBitmap(logoBitmap);
                shouldShow = true;
            } catch (Exception e) {
                TapADLogger.e("SplashHostLogoComponent: Failed to load logo from bitmap", e);
            }
        }

        // 如果 Bitmap 加载失败或不存在，尝试使用 Drawable
        if (!shouldShow && logoDrawable != null) {
            try {
                logoView.setImageDrawable(logoDrawable);
                shouldShow = true;
            } catch (Exception e) {
                TapADLogger.e("SplashHostLogoComponent: Failed to load logo from drawable", e);
            }
        }

        // 更新可见性
        if (shouldShow) {
            setVisibility(VISIBLE);
        } else {
            // Clearing both images hides the frame, but the ImageView keeps the last image it was
            // given.
            setVisibility(GONE);
        }
    }
}
