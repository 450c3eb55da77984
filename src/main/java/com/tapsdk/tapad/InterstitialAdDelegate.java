/*
 * Drives an interstitial ad for a host Activity: createView builds, renders and returns the root
 * of an InterstitialView, and the host forwards onResume, onPause and onShow to this delegate.
 * interstitialView stays null until createView runs, so the lifecycle methods do nothing before
 * then. Resume and pause mirror each other across the main video, the action-button animation, the
 * download controller and the app icon's video. onShow reports an exposure on each call, while the
 * exposed flag keeps onAdValidShow from firing again.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.tapsdk.tapad.internal.ui.views.TapAdAppIconView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

/**
 * 插屏广告内部委托类
 * 负责管理插屏广告的业务逻辑
 * 职责：
 * 1. 保存和管理 adInfo、orientation 等数据
 * 2. 创建和管理 InterstitialView
 * 3. 实现 InterstitialHost 接口，为 InterstitialView 提供支持
 */
public final class InterstitialAdDelegate implements InterstitialHost {
    public final Activity activity;
    public final AdInfo adInfo;
    public final int orientation;
    public InterstitialView interstitialView;
    /**
     * Assigned by the caller; every notification checks it for null first.
     */
    public InterstitialListener adListener;
    /**
     * Set by onShow just before the first onAdValidShow call.
     */
    public boolean exposed=false;

    /**
     * 创建插屏广告委托对象
     * 只保存基础数据，不执行实际操作
     *
     * @param activity 当前 Activity
     * @param adInfo 广告信息
     * @param orientation 屏幕方向
     */
    public InterstitialAdDelegate(Activity activity, AdInfo adInfo, int orientation) {
        this.activity = activity;
        this.adInfo = adInfo;
        this.orientation = orientation;
    }

    /**
     * 创建展示视图
     * 在此时创建 InterstitialView，执行实际的 UI 初始化
     * 创建失败时上报并通知监听器，然后重新抛出异常
     *
     * @return 创建的展示视图
     */
    public final RelativeLayout createView() {
        try {
            // Orientation is resolved from the ad's layout and stored in InterstitialContext
            // before the view is constructed with it.
            int displayOrientation = InterstitialLayoutResolver.resolve(adInfo).getOrientation();
            InterstitialContext.setOrientation(displayOrientation); // 记录本次插屏广告的展示方向
            
            // 在此处创建 InterstitialView（传入方向参数）
            interstitialView = new InterstitialView(activity, this, adInfo, displayOrientation);
            // initViews must run before render. onAdShow fires only after both succeed, so a
            // failure in either goes to onAdError instead.
            interstitialView.initViews();
            
            interstitialView.render();
            if (adListener != null) {
                adListener.onAdShow();
            }
            
            return interstitialView.rootView;
        } catch (Exception e) {
            TapADLogger.e("InterstitialAdDelegate: Failed to create view", e);
            // 上报 interstitial_show_failed 事件
            if (interstitialView != null && interstitialView.reporter != null) {
                InterstitialReporter reporter = interstitialView.reporter;
                if (reporter.adInfo != null && reporter.adInfo.trackBackData != null) {
                    // 构建元数据参数映射
                    HashMap<String, Object> metaData = new HashMap<>();
                    metaData.put("orientation", reporter.getOrientationName());
                    metaData.put("render_type", "interstitial_graphic");
                    // getMessage may be null, in which case the metadata holds a null value under
                    // this key.
                    metaData.put("exception_message", e.getMessage());
                    
                    EventTracker tracker = EventTracker.getInstance();
                    if (tracker.enabled) {
                        try {
                            tracker.trackEvent("3ec5b01c",
                                    new EventParamsBuilder()
                                            .trackBackData(reporter.adInfo.trackBackData.payload)
                                            .trackId(reporter.adInfo.trackId)
                                            .adType(AdType.InterstitialAd)
                                            .put("initialization_error", "fail_reason")
                                            .extras(metaData)
                                            .build());
                        } catch (Exception trackError) {
                            TapADLogger.e("ObservabilityManager: Error tracking interstitial_show_failed", trackError);
                        }
                    }
                }
            }
            // The listener hears about the error before the exception propagates, so callers see
            // the failure twice: once through the listener and once as the thrown exception.
            if (adListener != null) {
                adListener.onAdError(e);
            }
            // 重新抛出异常，让调用者知道创建失败
            throw e;
        }
    }

    /**
     * Activity onResume 生命周期回调
     */
    public final void onResume() {
        if (interstitialView != null) {
            if (interstitialView.videoController != null) {
                // Clears the flag that onPause sets, before asking the controller to resume.
                interstitialView.videoController.pausedByHost = false;
                // 恢复视频播放
                interstitialView.videoController.resume();
            }
            // 恢复时重新计算并应用按钮状态
            if (interstitialView.buttonStateController != null) {
                // The state is recomputed and applied here instead of being read back from
                // currentState, so any change in download status while paused is picked up.
                ButtonStateController.State currentState = interstitialView.buttonStateController.computeState();
                interstitialView.buttonStateController.applyState(currentState);
                // 状态为 null 时抛出异常
                currentState.toString();
            }
            // 恢复后重新拉起按钮动画
            if (interstitialView.buttonAnimator != null) {
                // 需要确保 AdInfo 已设置
                if (interstitialView.adInfo != null) {
                    // The animator is rebound to the ad before it starts. The button is rebound
                    // only in the ready-to-download and deeplink-only states, but the animation
                    // starts whenever the animator is enabled.
                    interstitialView.buttonAnimator.bindAdInfo(interstitialView.adInfo);
                    // 恢复时重新绑定当前按钮并拉起动画（仅在自定义按钮有效时）
                    if (interstitialView.buttonStateController != null && interstitialView.actionButton != null) {
                        if (interstitialView.buttonAnimator.enabled) {
                            // 仅在状态为 READY_TO_DOWNLOAD 或 DEEPLINK_ONLY 时绑定按钮引用
                            ButtonStateController.State state = interstitialView.buttonStateController.currentState;
                            if (state == ButtonStateController.State.READY_TO_DOWNLOAD || state == ButtonStateController.State.DEEPLINK_ONLY) {
                                interstitialView.buttonAnimator.bindButton(interstitialView.actionButton);
                            }
                            interstitialView.buttonAnimator.startAnimation();
                        }
                    }
                }
            }

            // 通知下载控制器宿主已恢复
            if (interstitialView.downloadHelper != null && interstitialView.downloadHelper.adController != null) {
                // Resumed is dispatched after the video and button work; onPause dispatches the
                // matching Paused event.
                interstitialView.downloadHelper.adController.dispatch(new HostEvents.Resumed());
            }
            
            // 恢复应用图标的视频播放
            TapAdAppIconView iconView = interstitialView.appInfoPanel.iconView;
            if (iconView != null) {
                if (iconView.appIconView != null && iconView.appIconView.videoEnabled && iconView.appIconView.mediaPlayer != null) {
                    // 首先检查标志位，确保之前播放过
                    if (iconView.appIconView.prepared && !iconView.appIconView.playing && iconView.appIconView.isAttachedToWindow()) {
                        try {
                            // 尝试恢复播放
                            iconView.appIconView.mediaPlayer.start();
                            iconView.appIconView.playing = true;
                            if (iconView.appIconView.handler != null && iconView.appIconView.stopRunnable != null) {
                                iconView.appIconView.handler.postDelayed(iconView.appIconView.stopRunnable, 8000L);
                            }
                        } catch (Exception e) {
                            TapADLogger.e("AppIconView: Error resuming video in onResume", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Activity onPause 生命周期回调
     */
    public final void onPause() {
        if (interstitialView != null) {
            if (interstitialView.videoController != null) {
                // The flag is set before playback is touched, and onResume clears it.
                interstitialView.videoController.pausedByHost = true;
                // 同步暂停
                if (interstitialView.videoController.adInfo != null && 
                    !interstitialView.videoController.adInfo.materialInfo.videos.isEmpty()) {
                    if (interstitialView.videoController.videoView != null && 
                        interstitialView.videoController.videoView.player.isPlaying()) {
                        interstitialView.videoController.videoView.pause();
                    }
                    // shouldResume ends up false only when the video played to the end and
                    // shouldResume was already false; for example, playedToEnd false gives true,
                    // and playedToEnd true with shouldResume true also gives true.
                    interstitialView.videoController.shouldResume = interstitialView.videoController.playedToEnd && !interstitialView.videoController.shouldResume ? false : true;
                }
            }
            // 暂停时停止动画，以释放资源
            if (interstitialView.buttonAnimator != null) {
                // Pairs with startAnimation in onResume.
                interstitialView.buttonAnimator.stopAnimation();
            }

            // 通知下载控制器宿主已暂停
            if (interstitialView.downloadHelper != null && interstitialView.downloadHelper.adController != null) {
                interstitialView.downloadHelper.adController.dispatch(new HostEvents.Paused());
            }
            
            // 暂停应用图标的视频播放
            TapAdAppIconView iconView = interstitialView.appInfoPanel.iconView;
            if (iconView != null) {
                if (iconView.appIconView != null) {
                    if (iconView.appIconView.videoEnabled) {
                        // 直接暂停视频播放
                        if (iconView.appIconView.mediaPlayer != null && iconView.appIconView.playing) {
                            try {
                                iconView.appIconView.mediaPlayer.pause();
                                iconView.appIconView.playing = false;
                            } catch (Exception e) {
                                TapADLogger.e("AppIconView: Error pausing video in onPause", e);
                            }
                        }
                    }
                    
                    // 移除延迟播放回调
                    if (iconView.appIconView.handler != null) {
                        // Both queued runnables are removed even when icon video is disabled, so
                        // neither a play nor a stop fires while paused; onResume posts only the
                        // stop runnable again.
                        iconView.appIconView.handler.removeCallbacks(iconView.appIconView.stopRunnable);
                        iconView.appIconView.handler.removeCallbacks(iconView.appIconView.playRunnable);
                    }
                }
            }
        }
    }

    /**
     * 回调广告展示事件
     * 通过 exposed 标志避免重复回调有效展示
     */
    public final void onShow() {
        if (interstitialView != null && interstitialView.reporter != null) {
            InterstitialReporter reporter = interstitialView.reporter;
            if (reporter.adInfo != null && reporter.adInfo.trackBackData != null) {
                // Exposure is reported on every call that has a reporter and track-back data,
                // whatever the delegate's exposed flag says; reporter.exposed is the reporter's
                // own marker.
                reporter.exposed = true;
                
                // 构建元数据参数映射
                HashMap<String, Object> metaData = new HashMap<>();
                metaData.put("visibility_pixels", 0);
                metaData.put("orientation", reporter.getOrientationName());
                // render_type is the fixed prefix followed by the orientation name, the same name
                // that is stored under orientation.
                metaData.put("render_type", "interstitial_graphic_".concat(reporter.getOrientationName()));
                
                // 上报曝光事件到观测体系
                EventTracker.getInstance().trackExposure(
                        reporter.adInfo.trackBackData.payload,
                        reporter.adInfo.trackId,
                        100,
                        1000L,
                        metaData
                );
            }
        }
        
        if (adListener != null && !exposed) {

            // Because the flag is set before the callback, an onShow call made from inside
            // onAdValidShow cannot fire the callback a second time.
            this.exposed = true;  // 先设置 exposed，再回调

            adListener.onAdValidShow();

        }
    }
}
