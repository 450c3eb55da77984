/*
 * Binds one AdInfo to a banner info card and an end card, and redraws their download widgets
 * whenever the attached AdController reports a lifecycle change. The three-argument constructor
 * registers a BinderCallback with the controller. That callback holds the binder only weakly, so
 * each event first checks that the binder still exists and then calls refreshDownloadViews.
 * refreshDownloadViews reads status and progress from adSession and updates the icon overlay and
 * the action button, and some events also refresh the card text or post a delayed end-card
 * refresh. release unregisters the callback, clears the holders and the session, and cuts the
 * callback's link back to the binder.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.tapsdk.tapad.internal.ui.views.DownloadProgressOverlay;
import com.tapsdk.tapad.internal.ui.views.TapAdAppIconView;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;

/**
 * 广告视图绑定类
 * 负责将 AdInfo 与自定义 UI 容器绑定，并根据下载状态刷新视图
 */
public final class AdViewBinder {

    /**
     * The caller's context is held weakly so an Activity can still be collected; appContext is the
     * fallback when the weak reference is empty.
     */
    public final WeakReference<Context> contextRef;
    public final Context appContext; // 应用级上下文，弱引用的 Context 被回收时使用
    public final AdInfo adInfo;
    /**
     * Not final because release sets it to null, after which refreshDownloadViews exits without
     * touching any view.
     */
    public AdController adSession;
    /**
     * True only for the two-argument constructor; release sends a ReleaseEvent only when this is
     * true and a session has been assigned.
     */
    public final boolean standalone; // 标记是否为独立构造（不持有 AdController）
    /**
     * Assigned from outside after construction; while it is null, refreshDownloadViews does
     * nothing and the paused, resumed and installed callbacks skip the card text refresh.
     */
    public BannerAdInfoCard holder;
    public EndCardHolder endCardHolder;
    /**
     * Created lazily by attachSession; listenerRegistered stops a second registration and tells
     * release whether there is anything to remove.
     */
    public BinderCallback listener; // 实现 AdLifecycleCallback 接口
    public boolean listenerRegistered;

    /**
     * 创建广告视图绑定（标准版本）
     * 
     * @param context 上下文
     * @param adSession 广告控制器
     * @param adInfo 广告信息对象
     */
    public AdViewBinder(
            Context context,
            AdController adSession,
            AdInfo adInfo) {
        this.contextRef = new WeakReference<>(context);
        this.appContext = context.getApplicationContext(); // 保存 ApplicationContext
        this.adInfo = adInfo;
        this.adSession = adSession;
        this.standalone = false; // 标记为非独立构造
        // Registers the callback at once, so events from adSession start reaching
        // refreshDownloadViews; attachSession ignores a null session.
        attachSession(adSession);
    }
    
    /**
     * 创建独立的广告视图绑定（独立版本）
     * 
     * @param context 上下文，通常为 Activity
     * @param adInfo 广告信息对象
     */
    public AdViewBinder(
            Context context,
            AdInfo adInfo) {
        this.contextRef = new WeakReference<>(context);
        this.appContext = context.getApplicationContext(); // 保存 ApplicationContext
        this.adInfo = adInfo;
        this.adSession = null;
        // No callback is registered and no session is kept, so refreshDownloadViews stays a no-op
        // until adSession is assigned.
        this.standalone = true; // 标记为独立构造
    }
    
    /**
     * Returns early on a null session or once registered, so repeated calls are harmless, and the
     * contains check keeps the same callback from being added to the list twice. The flag belongs
     * to the binder, not to a session, so after one registration any call with another session is
     * ignored until release resets it.
     */
    public final void attachSession(AdController session) {
        if (session == null || listenerRegistered) return;
        if (listener == null) {
            listener = new BinderCallback(this);
        }
        if (listener != null && !session.lifecycleCallbacks.contains(listener)) {
            session.lifecycleCallbacks.add(listener);
        }
        listenerRegistered = true;
    }

    /**
     * 根据当前下载状态刷新图标进度和操作按钮
     */
    public final void refreshDownloadViews() {
        // Default label, kept whenever the text provider cannot be reached or throws.
        String buttonText = "\u4e0b\u8f7d";
        if (holder != null) {
            AdController session = this.adSession;
            if (session != null) {
                // Progress is treated as a percentage because it is divided by 100 below; for
                // example, progress 45 gives a ratio of 0.45.
                int status = session.getStatus();
                int progress = this.adSession.getProgress();
                // Any status other than downloading or installing resets the icon overlay.
                boolean isDownloading = status == AdController.STATUS_DOWNLOADING;
                boolean isInstalling = status == AdController.STATUS_INSTALLING;
                BannerAdInfoCard card = this.holder;
                TapAdAppIconView iconView = card.appIconView;
                if (iconView != null) {
                    if (!isDownloading && !isInstalling) {
                        // 重置并隐藏进度遮罩
                        DownloadProgressOverlay overlay = iconView.progressOverlay;
                        overlay.progress = 0.0F;
                        // Pending animation frames are removed from the overlay's handler before
                        // the flag is cleared, so no queued runnable redraws the overlay after it
                        // is hidden.
                        if (overlay.animating.get()) {
                            Runnable animationRunnable = overlay.animationRunnable;
                            if (animationRunnable != null) {
                                Handler handler = overlay.handler;
                                if (handler != null) {
                                    handler.removeCallbacks(animationRunnable);
                                }
                            }
                            overlay.animating.set(false);
                        }
                        iconView.progressOverlay.setVisibility(View.GONE);
                        iconView.progressVisible = false;
                        iconView.progressCompleted = false;
                    } else {
                        // Both downloading and installing show the overlay; isInstalling is passed
                        // so the icon can draw the installing state at the same ratio.
                        float ratio = progress / 100.0F;
                        iconView.progressOverlay.setVisibility(View.VISIBLE);
                        iconView.progressVisible = true;
                        iconView.progressCompleted = false;
                        card.appIconView.updateProgress(ratio, isInstalling);
                    }
                }
                View actionButton = card.downloadButton;
                if (actionButton != null) {
                    int visibility = View.VISIBLE;
                    // The button is hidden only while downloading; in the installing state and in
                    // every other status it stays visible and gets a fresh label.
                    if (isDownloading && !isInstalling) {
                        visibility = View.GONE;
                    }
                    actionButton.setVisibility(visibility);
                    if (visibility == View.VISIBLE && card.downloadButton != null) {
                        BannerAdInfoCard.DataSource delegate = card.dataSource;
                        if (delegate != null) {
                            try {
                                // 按钮文案由卡片绑定的 AdViewBinder 生成
                                AdViewBinder binder = ((InterstitialCallbackImpl) delegate).controller;
                                if (binder.adSession != null) {
                                    // Falls back to the application context once the weak
                                    // reference has been cleared.
                                    Context context = binder.contextRef.get();
                                    if (context == null) {
                                        context = binder.appContext;
                                    }
                                    if (context != null) {
                                        buttonText = new ActionTextProvider(context, binder.adSession, binder.adInfo).getText();
                                    }
                                }
                            } catch (Exception ignored) {
                                // 生成失败时使用默认文案
                            }
                            // The text is set and the shake icon applied even when label
                            // generation failed.
                            card.downloadButton.setText(buttonText);
                            card.applyShakeIcon(card.downloadButton);
                        }
                    }
                }
            }
        }
    }

    
    /**
     * 广告生命周期回调
     * 使用 static 嵌套类与 WeakReference，避免持有外部类的强引用
     */
    public static final class BinderCallback implements AdController.AdLifecycleCallback {
        /**
         * release clears this reference, after which every callback except onDownloadIdle finds no
         * binder and does nothing.
         */
        public final WeakReference<AdViewBinder> viewRef;
        
        public BinderCallback(AdViewBinder view) {
            this.viewRef = new WeakReference<>(view);
        }
        
        @Override public final void onDownloadStart() {
            AdViewBinder v = viewRef.get();
            if (v != null) {
                v.refreshDownloadViews();
            }
        }
        @Override public final void onDownloadProgress(int progress) {
            AdViewBinder v = viewRef.get();
            if (v != null) {
                v.refreshDownloadViews();
            }
        }
        @Override public final void onDownloadPaused() {
            AdViewBinder v = viewRef.get();
            if (v != null) {
                v.refreshDownloadViews();
                // Paused, resumed and installed also redraw the card's download text; start,
                // progress, complete and error do not.
                if (v.holder != null) {
                    v.holder.updateDownloadText();
                }
                // 尾卡可见时延迟刷新
                if (v.endCardHolder != null) {
                    final EndCardHolder endCardHolder = v.endCardHolder;
                    // The final local captures the holder, so the task posted 100 ms later on the
                    // action view's own queue still has it even if release nulls endCardHolder in
                    // the meantime.
                    View endCard = endCardHolder.actionView;
                    if (endCard != null && endCard.getVisibility() == View.VISIBLE) {
                        endCardHolder.actionView.postDelayed(new EndCardRefreshTask(endCardHolder), 100L);
                    }
                }
            }
        }
        @Override public final void onDownloadResume() {
            AdViewBinder v = viewRef.get();
            if (v != null) {
                v.refreshDownloadViews();
                if (v.holder != null) {
                    v.holder.updateDownloadText();
                }
            }
        }
        @Override public final void onDownloadComplete() {
            AdViewBinder v = viewRef.get();
            if (v != null) {
                v.refreshDownloadViews();
                if (v.adSession != null) {
                    // Completion also reports an AdEvent for this ad through the session, after
                    // the views have been refreshed.
                    v.adSession.dispatch(new AdController.AdEvent(v.adInfo));
                }
                // 尾卡可见时延迟刷新
                if (v.endCardHolder != null) {
                    final EndCardHolder endCardHolder = v.endCardHolder;
                    View endCard = endCardHolder.actionView;
                    if (endCard != null && endCard.getVisibility() == View.VISIBLE) {
                        endCardHolder.actionView.postDelayed(new EndCardRefreshTask(endCardHolder), 100L);
                    }
                }
            }
        }
        @Override public final void onInstalled() {
            AdViewBinder v = viewRef.get();
            if (v != null) {
                v.refreshDownloadViews();
                if (v.holder != null) {
                    v.holder.updateDownloadText();
                }
            }
        }
        @Override public final void onDownloadError() {
            AdViewBinder v = viewRef.get();
            if (v != null) {
                v.refreshDownloadViews();
                // 尾卡可见时延迟刷新
                if (v.endCardHolder != null) {
                    final EndCardHolder endCardHolder = v.endCardHolder;
                    View endCard = endCardHolder.actionView;
                    if (endCard != null && endCard.getVisibility() == View.VISIBLE) {
                        endCardHolder.actionView.postDelayed(new EndCardRefreshTask(endCardHolder), 100L);
                    }
                }
            }
        }
        
        /**
         * 空闲状态：从全局管理中解绑
         */
        @Override public void onDownloadIdle() {
            // Unlike the other callbacks, this one does not touch the binder; it hands itself to
            // ListenerRegistry.unregisterLifecycleCallback.
            ListenerRegistry.unregisterLifecycleCallback(this);
        }
    }

    /**
     * 清理资源
     * 由 SDK Owner 或容器在广告销毁时调用
     */
    public final void release() {
        // 从控制器中移除已注册的回调
        AdController session = this.adSession;
        if (session != null) {
            // The callback is removed only if this binder registered it, so a release without a
            // prior registration leaves the session's list unchanged.
            if (listener != null && listenerRegistered) {
                session.removeLifecycleCallback(listener);
            }
        }
        listenerRegistered = false;
        
        // 独立构造时通知控制器释放
        if (standalone && adSession != null) {
            // This reads adSession before the field is nulled below, so the ReleaseEvent has to be
            // sent before that step.
            adSession.dispatch(new ReleaseEvent());
        }
        
        holder = null;
        endCardHolder = null;
        adSession = null;
        
        // 清理回调对象以释放对 AdViewBinder 的引用
        if (listener != null) {
            // Clearing the weak reference makes any copy of the callback that a controller still
            // holds a no-op.
            listener.viewRef.clear(); // 清除内部类的 WeakReference
            listener = null;
        }
        
        // 清除 context 的弱引用
        contextRef.clear();
    }

}
