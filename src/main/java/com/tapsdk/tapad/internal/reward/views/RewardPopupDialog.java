/*
 * Shows a full-screen reward popup for an ad in one of five layouts chosen by rewardConfig.type,
 * then fills in its texts, hand and background animations and close controls. Ordinary ads use a
 * watch flow. A button press starts a RewardTimer and sets watchInProgress. When the host activity
 * resumes, checkWatchResult shows either the earned state or the failure state, depending on
 * rewardGranted. Pinned ads (isSpecialReward) instead build a deep-link intent and ask
 * ShortcutManager to pin a home-screen shortcut, guarded by pinInProgress, a posted timeout
 * runnable and per-attempt reporting, and success goes through onRewardComplete. Countdowns, the
 * spin animator, the pin task and the icon load live in shared fields that releaseResources
 * cancels from onDismiss and onDestroyView.
 */
package com.tapsdk.tapad.internal.reward.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TimeoutTask;
import com.tapsdk.tapad.ShortcutManager;
import com.tapsdk.tapad.DelayedDismissTask;
import com.tapsdk.tapad.ShortcutOptions;
import com.tapsdk.tapad.ButtonClickListener;
import com.tapsdk.tapad.TouchListener;
import com.tapsdk.tapad.HandLayoutListener;
import com.tapsdk.tapad.HandPostRunnable;
import com.tapsdk.tapad.ShortcutInfoRequest;
import com.tapsdk.tapad.PinResult;
import com.tapsdk.tapad.RewardFilter;
import com.tapsdk.tapad.TagSpan;
import com.tapsdk.tapad.PinStatus;
import com.tapsdk.tapad.internal.ui.lottie.DirichletLottieView;
import com.tapsdk.tapad.DimensionUtil;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.ReportParams;
import com.tapsdk.tapad.RewardController;
import com.tapsdk.tapad.EventTracker;
import com.tapsdk.tapad.NotificationConfig;
import com.tapsdk.tapad.PinCallback;
import com.tapsdk.tapad.RewardConfig;
import com.tapsdk.tapad.PinTask;
import com.tapsdk.tapad.ShortcutIconLoader;
import com.tapsdk.tapad.ShortcutIcon;

import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import imageloader.ImageLoader;
import imageloader.ImageOptions;
import imageloader.ImageTarget;
import imageloader.RoundedCorners;

/**
 * onCreateView needs adInfo, a non-empty trackId and a rewardConfig whose type is 1 to 5 before
 * the view is built; if any of these is missing, the popup closes itself and returns no view. The
 * remaining public fields are working state shared by the lifecycle methods, the click handlers
 * and the static helpers onRewardComplete and onPopupClick.
 */
public final class RewardPopupDialog extends DialogFragment {
    /**
     * Sent as the reason in the single shortcut dismiss event in onDismiss. It keeps this default
     * unless onPopupClick sets "continue_after_reward" just before closing an already rewarded
     * pinned popup.
     */
    public String dismissReason = "dismiss";
    /**
     * Delay in milliseconds before TimeoutTask runs on rootView's message queue after a pin
     * request starts. requestPinShortcut removes any earlier pending runnable before posting a new
     * one, so only one timeout is queued at a time.
     */
    private static final long PIN_TIMEOUT_MS = 1500L;
    public AdInfo adInfo;
    public RewardConfig rewardConfig;
    /**
     * Given to every RewardTimer this popup creates, and shown in failure texts as whole seconds
     * with a floor of 1. For example, 7000 yields 7 and 400 yields 1.
     */
    public long durationMs;
    /**
     * Must be non-empty or onCreateView closes the popup. It is also the prefix of shortcutId and
     * is put into the shortcut intent's extras and into event payloads.
     */
    public String trackId;
    public RewardPopupListener listener;
    // 转盘按钮旋转动画
    public ObjectAnimator rotateAnimator = null;
    /**
     * Created only when rewardConfig.closeMode is 1. It has no tick work; its finish reveals and
     * wires the close text.
     */
    public CountDownTimer closeLinkCountdown;
    /**
     * For type 4 this is the turntable give-up countdown made in onCreateView. For other types it
     * is the fallback countdown from startCloseTimer. It is cancelled whenever a watch starts, the
     * wheel is tapped or the failure state is shown, so it cannot close the popup mid-task.
     */
    public CountDownTimer autoDismissTimer;
    /**
     * One timer thread for the turntable's delayed closes; releaseResources cancels it.
     */
    public Timer dismissTimer;

    /**
     * True from the moment a watch starts until checkWatchResult consumes it. While it is true, the
     * fallback auto-dismiss does not close the popup.
     */
    public final AtomicBoolean watchInProgress = new AtomicBoolean(false);
    /**
     * Ensures only one RewardTimer is created per watch; cleared by checkWatchResult and
     * releaseResources.
     */
    public final AtomicBoolean timerStarted = new AtomicBoolean(false);
    /**
     * True while a shortcut pin request is outstanding. The PinCallback drops results that arrive
     * while it is false. onRewardComplete, onPinError and releaseResources clear it, and
     * onPopupClick claims it with compareAndSet before each new attempt.
     */
    public final AtomicBoolean pinInProgress = new AtomicBoolean(false);
    /**
     * The timer for the current watch. It is replaced on each new watch only when timerStarted is
     * won, and cancelled by checkWatchResult and releaseResources.
     */
    public RewardTimer rewardTimer;
    /**
     * Set only by onRewardComplete. checkWatchResult reads it to pick the earned state over the
     * failure state, and onPopupClick reads it to turn the pinned button into a continue-and-close
     * action.
     */
    public boolean rewardGranted = false;
    /**
     * Makes reportShortcutShown send at most one shown event, even though onStart may run many
     * times.
     */
    public boolean shownReported;
    /**
     * Ensures the continue_after_reward action is reported and the popup closed only once, however
     * often the button is tapped after the reward.
     */
    public boolean continueReported;
    /**
     * Makes onDismiss send at most one shortcut dismiss event for pinned ads.
     */
    public boolean dismissReported;
    /**
     * Session id for shortcut events, built on the first shown report as trackId (or a fixed
     * fallback) plus "_shortcut_t", the type, "_" and the current millis. For example, trackId
     * "abc" with type 2 gives "abc_shortcut_t2_" followed by the millis. The pin request itself
     * uses adInfo.shortcutId, not this value.
     */
    public String shortcutId;
    /**
     * Millis of the first shown report. While it is still 0, every duration derived from it is
     * reported as null instead of a bogus span.
     */
    public long shownTime;
    public View rootView;
    /**
     * Kept only when a notification config exists, so that releaseResources, onDetach and
     * onActivityPaused can stop its vibrator.
     */
    public NotificationFrameLayout notificationLayout;
    /**
     * Handle returned by ShortcutManager.requestPin. Every canceller flips its cancelled flag with
     * compareAndSet first, so the request's canceller runs at most once, whichever path cancels
     * it.
     */
    public PinTask pinTask;
    /**
     * The TimeoutTask currently posted on rootView. Every path that ends or replaces a pin attempt
     * removes it from the queue and sets this to null.
     */
    public Runnable timeoutRunnable;
    /**
     * Image target that receives the downloaded shortcut logo. It is cleared from ImageLoader and
     * nulled when a new attempt starts or resources are released.
     */
    public ImageTarget iconTarget;
    /**
     * Count of pin attempts, incremented in onPopupClick before the request is built. 0 means the
     * button has not been pressed yet, which selects "pin_request" over "retry" and feeds the
     * shortcut_attempt and shortcut_is_retry fields.
     */
    public int attemptCount;
    /**
     * Start time of the current pin attempt. reportPinResult measures its duration from here; a
     * value of 0 or below yields a null duration.
     */
    public long requestTime;
    /**
     * Ensures the ad's impression URLs are reported at most once, on the first successful pin.
     */
    public boolean exposureReported;
    /**
     * Limits reportPinResult to one call per attempt. It is reset to false whenever a new attempt
     * starts.
     */
    public boolean resultReported;
    /**
     * When set, bindButtons applies showPinRetryTexts(pendingAction) once after the views exist
     * and then clears it.
     */
    public boolean pendingShowAction;
    /**
     * Error text passed to showPinRetryTexts when the deferred retry texts are applied. An empty
     * value falls back to the default unfinished message.
     */
    public String pendingAction;

    /**
     * Registers lifecycleCallbacks on the whole application so that checkWatchResult runs when
     * this popup's own activity resumes; onDetach unregisters them. requireNonNull throws if the
     * fragment has no activity at this point.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        Objects.requireNonNull(getActivity()).getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Uses no frame and a translucent fullscreen theme, so the inflated layout supplies all
     * visible background and the activity stays visible behind it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        Dialog dialog = getDialog();
        // The window is null when no dialog was created, so the window setup is skipped in that
        // case.
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            // 防误触设置
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // 手动设置更佳居中位置
            window.setGravity(Gravity.CENTER);
            // 全面屏设配
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            // Immersive sticky flags hide the status and navigation bars, while the layout-stable
            // and layout-fullscreen flags let content extend under where those bars would be.
            window.getDecorView().setSystemUiVisibility(uiOptions);
            // 全屏遮罩透明度设置
            window.setDimAmount(0F);
        }


        // 弹窗样式分发
        if (adInfo == null || TextUtils.isEmpty(trackId) || rewardConfig == null || rewardConfig.type <= 0 || rewardConfig.type > 5) {
            dismissAllowingStateLoss();
            return null;
        }
        // Non-cancelable, so the back key and outside taps do not close it; only its own controls
        // and timers call dismissAllowingStateLoss.
        setCancelable(false);

        // Type 2 uses layout 2 and type 3 uses layout 3. Types 1, 4 and 5 share layout 1, where
        // type 4 swaps in the turntable container and types 1 and 5 reveal the top image, slide
        // hint, hint text and tip.
        if (rewardConfig.type == 2) {
            rootView = inflater.inflate(R.layout.tapad_dialog_reward_popup_window_2, container, false);
        } else if (rewardConfig.type == 3) {
            rootView = inflater.inflate(R.layout.tapad_dialog_reward_popup_window_3, container, false);
        } else {
            rootView = inflater.inflate(R.layout.tapad_dialog_reward_popup_window_1, container, false);
            // 转盘类型
            if (rewardConfig.type == 4) {
                rootView.findViewById(R.id.tapad_reward_turntable_container).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tapad_reward_popup_1_container).setVisibility(View.GONE);
                // 设置转盘图片
                ImageView turntableImg = rootView.findViewById(R.id.tapad_reward_popup_turntable_img);
                ImageView turntableBtn = rootView.findViewById(R.id.tapad_reward_popup_choujiang_img);
                ImageView turntableTitle = rootView.findViewById(R.id.tapad_turntable_title);
                ImageView turntableDesc = rootView.findViewById(R.id.tapad_turntable_desc);
                //免下载包切换图片
                if (adInfo.downloadMode) {
                    ImageLoader.with(turntableImg)
                            .load("https://tapad-platform.oss-cn-beijing.aliyuncs.com/sdk/image/reward_pic2.png")
                            .into(turntableImg);
                } else {
                    ImageLoader.with(turntableImg)
                            .load("https://tapad-platform.tapimg.com/sdk/image/lunpan.png")
                            .into(turntableImg);
                }
                ImageLoader.with(turntableBtn)
                        .load("https://tapad-platform.oss-cn-beijing.aliyuncs.com/sdk/image/click_pic.png")
                        .into(turntableBtn);
                ImageLoader.with(turntableTitle)
                        .load("https://tapad-platform.tapimg.com/sdk/image/kscj.png")
                        .into(turntableTitle);
                ImageLoader.with(turntableDesc)
                        .load("https://tapad-platform.tapimg.com/sdk/image/sw.png")
                        .into(turntableDesc);

                // 设置转盘文本提示
                TextView turntableCountdownTxt = rootView.findViewById(R.id.tapad_reward_popup_turntable_timer_txt);
                // Sets the initial seconds text so the label is correct before the first tick
                // arrives.
                turntableCountdownTxt.setText(rewardConfig.giveUpSeconds + " 秒后自动放弃");

                // Counts down giveUpSeconds in whole seconds, ticking every 1000 ms; the popup
                // closes when the countdown finishes.
                autoDismissTimer = new CountDownTimer(rewardConfig.giveUpSeconds * 1000L, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Ticks can arrive after the fragment is detached, so they stop touching
                        // views once it is. The shown seconds round up: 2400 ms left gives 2 + 1 =
                        // 3, and exactly 2000 ms gives 2.
                        if (!isAdded()) return;
                        ((TextView) rootView.findViewById(R.id.tapad_reward_popup_turntable_timer_txt))
                                .setText(((millisUntilFinished / 1000) + (millisUntilFinished % 1000 > 0 ? 1 : 0)) + " 秒后自动放弃");
                    }

                    @Override
                    public void onFinish() {
                        // Closes only while still attached, since the countdown can finish after
                        // the fragment is gone.
                        if (isAdded()) {
                            dismissAllowingStateLoss();
                        }
                    }
                }.start();


                // lastClickTime starts at the time the listener is created, so a tap within the
                // first second after the popup is built is ignored as well.
                turntableImg.setOnClickListener(new View.OnClickListener() {
                    // 防抖时间
                    private long lastClickTime = System.currentTimeMillis();

                    @Override
                    public void onClick(View view) {
                        long previousClickTime = lastClickTime;
                        lastClickTime = System.currentTimeMillis();
                        // lastClickTime is updated even for dropped taps. A run of taps each less
                        // than 1000 ms apart therefore stays ignored until there is a one-second
                        // gap.
                        if (lastClickTime - previousClickTime < 1000) {
                            return;
                        }
                        // Stops the give-up countdown so it cannot close the popup during the
                        // spin; the countdown label is hidden and the button image is swapped.
                        autoDismissTimer.cancel();
                        rootView.findViewById(R.id.tapad_reward_popup_turntable_timer_txt).setVisibility(View.GONE);
                        ImageLoader.with(turntableBtn)
                                .load("https://tapad-platform.tapimg.com/sdk/image/choujiang.png")
                                .into(turntableBtn);

                        // Spins five full turns, 0 to 1800 degrees, over spinDurationMs. The
                        // bezier control points (0,0) and (0.15,1) make the wheel start fast and
                        // slow down into the stop.
                        try {
                            // 开始转动
                            rotateAnimator = ObjectAnimator.ofFloat(turntableImg, "rotation", 0f, 360f * 5);
                            rotateAnimator.setDuration(rewardConfig.spinDurationMs);
                            rotateAnimator.setInterpolator(new PathInterpolator(0, 0, 0.15f, 1));
                            rotateAnimator.start();
                            rotateAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // The Timer is created lazily and reused for any later
                                    // schedules; releaseResources cancels it and sets it to null.
                                    if (dismissTimer == null) {
                                        dismissTimer = new Timer();
                                    }
                                    // Once the spin ends, a DelayedDismissTask for this popup runs
                                    // on the Timer thread after dismissDelayMs.
                                    dismissTimer.schedule(new DelayedDismissTask(RewardPopupDialog.this), rewardConfig.dismissDelayMs);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });

                        } catch (Exception e) {
                            // If building or starting the animator throws, the same delayed task
                            // is scheduled anyway, so the flow still continues without the spin.
                            if (dismissTimer == null) {
                                dismissTimer = new Timer();
                            }
                            dismissTimer.schedule(new DelayedDismissTask(RewardPopupDialog.this), rewardConfig.dismissDelayMs);
                        }
                    }
                });
            } else {
                // Types 1 and 5 reveal the top image, slide hint, hint text and tip views that the
                // layout keeps hidden by default.
                rootView = inflater.inflate(R.layout.tapad_dialog_reward_popup_window_1, container, false);
                rootView.findViewById(R.id.tapad_dialog_top_image).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tapad_popup_slide_remind_txt).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tapad_hint_text).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tapad_reward_popup_tip).setVisibility(View.VISIBLE);
            }


        }

        // bindButtons relies on rootView being assigned, which is why it runs only after
        // inflation.
        bindButtons();

        // 类型4、5以外启动延迟关闭计时器
        if (!(rewardConfig.type == 4 || rewardConfig.type == 5)) {
            // Types 4 and 5 get no close timer here; type 4 already runs its own give-up countdown
            // created above.
            startCloseTimer();
        }

        // 初始化通知栏
        // The banner is built only when configured. The field is kept so releaseResources and
        // onDetach can stop its vibration.
        if (rewardConfig.notification != null) {
            NotificationFrameLayout notificationLayout = rootView.findViewById(R.id.tapad_reward_popup_notification_container);
            this.notificationLayout = notificationLayout;
            NotificationConfig notificationConfig = rewardConfig.notification;
            notificationLayout.config = notificationConfig;
            notificationLayout.listener = new NotificationListener(this);
            ImageView notificationIcon = notificationLayout.findViewById(R.id.tapad_reward_popup_notification_icon);
            // Converts 18 dp to pixels for the corner radius; at a density of 3.0 this gives 54
            // px.
            int cornerPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0F, notificationIcon.getResources().getDisplayMetrics());
            ImageLoader.with(notificationIcon)
                    .load(adInfo.iconUrl)
                    .placeholder(R.drawable.tapad_app_icon_default)
                    .error(R.drawable.tapad_app_icon_default)
                    .apply(ImageOptions.bitmapTransform(new RoundedCorners(cornerPx)))
                    .into(notificationIcon);
            ((TextView) notificationLayout.findViewById(R.id.tapad_reward_popup_notification_title)).setText(adInfo.title);
            ((TextView) notificationLayout.findViewById(R.id.tapad_reward_popup_notification_desc)).setText(adInfo.desc);
            ViewGroup.MarginLayoutParams notificationParams = (ViewGroup.MarginLayoutParams) notificationLayout.getLayoutParams();
            notificationParams.topMargin = DimensionUtil.dpToPx(notificationConfig.topMarginDp);
            notificationLayout.setLayoutParams(notificationParams);
            this.notificationLayout.show();
        }

        // Overrides the timing label that bindViews set earlier, showing a fixed 30-second text
        // for the turntable type.
        if (rewardConfig.type == 4) {
            ((TextView) rootView.findViewById(R.id.dirichlet_popup_reward_timing_txt)).setText("30 秒后可获得奖励");
        }

        // Normally does nothing here, because watchInProgress is false until a watch starts.
        checkWatchResult();

        // A popup that reaches this line has a complete view, and its close timer or give-up
        // countdown is already running.
        return rootView;
    }

    /**
     * Tells the listener first. For pinned ads it then sends one dismiss event carrying
     * dismissReason and the time since shownTime (null if never shown), and finally releases all
     * timers and pin state.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
        if (isSpecialReward() && !dismissReported) {
            dismissReported = true;
            EventTracker.getInstance().trackShortcutEvent(
                    adInfo == null ? null : adInfo.requestId,
                    trackId,
                    "reward_shortcut_popup",
                    shortcutId,
                    dismissReason,
                    shownTime <= 0 ? null : System.currentTimeMillis() - shownTime,
                    ReportParams.create(adInfo, rewardConfig)
            );
        }
        // releaseResources also runs from onDestroyView; it nulls the fields it frees and only
        // calls cancel again on the rest.
        releaseResources();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Background blur only for type 3 and only on API 31 and up; other versions keep the plain
        // window. A popup closed in onCreateView for missing settings has no config here.
        if (rewardConfig != null && rewardConfig.type == 3) {
            Window window = getDialog().getWindow();
            if (window == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The blur radius is given in pixels.
                window.setBackgroundBlurRadius(50);
            }
        }
        if (listener != null) {
            listener.onShown();
        }
        // onStart can run many times, and the shownReported flag keeps this to one report.
        reportShortcutShown("reward_popup_show");
    }

    @Override
    public final void onDestroyView() {
        releaseResources();
        super.onDestroyView();
    }

    /**
     * Chooses the timing label first: pinned ads that are not type 5 get the add-then-claim text,
     * download ads get (30 - watchedSeconds) seconds, and all others get watchSeconds. For
     * example, watchedSeconds 12 shows 18. It then fills in the icon, title and description, and
     * sets up the hidden, underlined give-up controls.
     */
    public final void bindViews(View dialogView) {
        if (rewardConfig != null) {
            TextView timingTxt = dialogView.findViewById(R.id.dirichlet_popup_reward_timing_txt);

            // Type 5 pinned popups fall through to the ordinary watch text instead of the
            // add-shortcut text.
            if (isSpecialReward() && rewardConfig.type != 5) {
                timingTxt.setText("添加后可立即领奖");
            } else {
                timingTxt.setText(
                        adInfo.downloadMode ? "看" + (30 - rewardConfig.watchedSeconds) + "秒/下载应用加速领奖" : "去体验 " + rewardConfig.watchSeconds + " 秒可立即领奖"
                );
            }
        }
        // The icon load uses the same 18 dp rounded corners as the notification icon, with the
        // default app icon as both placeholder and error image.
        ImageView logo = dialogView.findViewById(R.id.tapad_reward_pop_up_app_icon);
        int cornerPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, logo.getResources().getDisplayMetrics());
        ImageLoader.with(logo.getContext())
                .load(adInfo.iconUrl)
                .placeholder(R.drawable.tapad_app_icon_default)
                .error(R.drawable.tapad_app_icon_default)
                .apply(ImageOptions.bitmapTransform(new RoundedCorners(cornerPx)))
                .into(logo);

        ((TextView) dialogView.findViewById(R.id.tapad_reward_pop_up_title)).setText(adInfo.title);
        ((TextView) dialogView.findViewById(R.id.tapad_reward_popup_desc)).setText(adInfo.desc);

        TextView giveUpTxt = dialogView.findViewById(R.id.tapad_close_choice_delay_txt);
        ViewGroup giveUpContainer = dialogView.findViewById(R.id.tapad_close_give_up_delay_container);

        // Both give-up controls start hidden. startCloseTimer, startWatching, onPopupClick and
        // showFailureState reveal them later.
        giveUpTxt.setVisibility(View.GONE);
        giveUpContainer.setVisibility(View.GONE);

        // 放弃奖励下划线
        SpannableString spannableString = new SpannableString(giveUpTxt.getText());
        spannableString.setSpan(new UnderlineSpan(), 0, giveUpTxt.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        giveUpTxt.setText(spannableString);

        TextView closeTxt = dialogView.findViewById(R.id.tapad_close_give_up_delay_txt);
        // 放弃奖励下划线
        SpannableString closeSpannable = new SpannableString(closeTxt.getText());
        closeSpannable.setSpan(new UnderlineSpan(), 0, closeTxt.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        closeTxt.setText(closeSpannable);

        // Both the close text and the give-up text close the popup without state loss.
        closeTxt.setOnClickListener(v -> dismissAllowingStateLoss());
        giveUpTxt.setOnClickListener(v -> dismissDialog(v));
    }

    private void dismissDialog(View view) {
        dismissAllowingStateLoss();
    }

    /**
     * Runs once from onCreateView after bindViews. It binds the main button and the mask close,
     * plays the background motion and hand animations, writes the per-type texts for ordinary or
     * pinned ads, positions the corner controls by config gravity, and finally applies any
     * deferred retry texts.
     */
    public final void bindButtons() {
        bindViews(rootView);

        rootView.findViewById(R.id.tapad_reward_popup_btn)
                .setOnClickListener(new ButtonClickListener(this));

        rootView.findViewById(R.id.tapad_reward_popup_extra_mask_close)
                .setOnClickListener(new MaskCloseListener(this));


        // The touch listener is attached only for ordinary types 1, 3, 4 and 5; type 2 and pinned
        // popups do not get it.
        if (!(rewardConfig.type == 2 || isSpecialReward())) {
            rootView.setOnTouchListener(new TouchListener(this));
        }

        // 播放弹窗进场动效
        playBackgroundMotion(rootView);

        // 绑定点击归属手动画
        if (rewardConfig.type == 1 || rewardConfig.type == 3) {
            bindHandView(rootView);
        }

        if (!isSpecialReward()) {
            // 普通弹窗进入
            if (rewardConfig.type == 2) {
                TextView remindTitleTxt = rootView.findViewById(R.id.tapad_reward_popup_remind_txt);
                TextView remindDescTxt = rootView.findViewById(R.id.tapad_reward_popup_remind_desc);

                // Type 2 without download shows the watch-seconds texts; with download it shows
                // the shortened duration instead and centers the description.
                if (!adInfo.downloadMode) {
                    remindTitleTxt.setText(rewardConfig.watchSeconds + " 秒更快拿奖励");
                    remindDescTxt.setText("直接点击并浏览广告详情 " + rewardConfig.watchSeconds + " 秒即可获得奖励～");
                } else {
                    remindTitleTxt.setText("去下载加速领奖");
                    remindDescTxt.setText("点击下载，广告缩短至 " + rewardConfig.shortenedSeconds + " 秒");
                    remindDescTxt.setGravity(Gravity.CENTER);
                }
            } else if (rewardConfig.type == 3) {
                TextView typeThreeRemindTxt = rootView.findViewById(R.id.tapad_reward_popup_remind_txt);
                TextView typeThreeDescTxt = rootView.findViewById(R.id.tapad_reward_popup_remind_desc);

                if (!adInfo.downloadMode) {
                    typeThreeRemindTxt.setText("去浏览 " + rewardConfig.watchSeconds + " 秒");
                    typeThreeDescTxt.setText("免看此广告");
                } else {
                    typeThreeDescTxt.setVisibility(View.GONE);
                    typeThreeRemindTxt.setText("去下载加速领奖");
                    typeThreeRemindTxt.setTextColor(Color.parseColor("#FFF4B2"));
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        TextView downloadTip = rootView.findViewById(R.id.tapad_reward_popup_download_tip);
                        downloadTip.setVisibility(View.VISIBLE);
                        downloadTip.setText("点击下载本应用\n本次广告时长直接缩短至 " + rewardConfig.shortenedSeconds + " 秒");
                        layoutHand();
                    }
                }
            } else if (rewardConfig.type == 4 || rewardConfig.type == 1) {
                TextView turnTableRemindTxt = rootView.findViewById(R.id.tapad_reward_popup_remind_txt);
                TextView remindDescTxt = rootView.findViewById(R.id.tapad_reward_popup_remind_desc);
                remindDescTxt.setVisibility(View.VISIBLE);

                int tagHeightDp = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 28 : 20;
                // Download mode hides the top image, shows the download picture in portrait only,
                // and tags characters at index 3 and 4 of the seven-character remind string.
                if (adInfo.downloadMode) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        ImageView downloadImage = rootView.findViewById(R.id.tapad_popup_turntable_tip);
                        if (adInfo.downloadMode) {
                            ImageLoader.with(downloadImage)
                                    .load("https://tapad-platform.oss-cn-beijing.aliyuncs.com/sdk/image/reward_pic3.png")
                                    .into(downloadImage);
                        } else {
                            ImageLoader.with(downloadImage)
                                    .load("https://tapad-platform.tapimg.com/sdk/image/ljl.png")
                                    .into(downloadImage);
                        }
                        downloadImage.setVisibility(View.VISIBLE);
                    }
                    rootView.findViewById(R.id.tapad_dialog_top_image).setVisibility(View.GONE);
                    //修改文案：去下载加速领奖
                    SpannableString spannableString = new SpannableString("去下载加速领奖");
                    spannableString.setSpan(
                            new TagSpan(tagHeightDp,
                                    0xFFEB5662,
                                    9,
                                    4, turnTableRemindTxt.getContext()), 3, 5,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    turnTableRemindTxt.setText(spannableString);
                    remindDescTxt.setText("点击下载，广告缩短至 " + rewardConfig.shortenedSeconds + " 秒");
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) remindDescTxt.getLayoutParams();
                    params.leftMargin = params.rightMargin = DimensionUtil.dpToPx(8);
                } else if (rewardConfig.type == 4) {
                    // 修改文案：类型4
                    String remindStr = "去体验" + rewardConfig.watchSeconds + "秒立即领奖";
                    // 使用SpannableString设置关键字样式
                    SpannableString spannableString = new SpannableString(remindStr);
                    spannableString.setSpan(
                            new TagSpan(tagHeightDp,
                                    0xFFEB5662,
                                    9,
                                    4, turnTableRemindTxt.getContext()), 3, ("去体验" + rewardConfig.watchSeconds + "秒").length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    turnTableRemindTxt.setText(spannableString);
                    remindDescTxt.setText("点击跳转至详情页或第三方应用体验 " + rewardConfig.watchSeconds + " 秒，返回后可直接领奖");
                } else {
                    // 修改文案：去浏览聚合
                    String remindStr = "去浏览" + rewardConfig.watchSeconds + "秒免看此广告";
                    // 使用SpannableString设置关键字样式
                    SpannableString spannableString = new SpannableString(remindStr);
                    spannableString.setSpan(
                            new TagSpan(tagHeightDp,
                                    0xFFEB5662,
                                    9,
                                    4, turnTableRemindTxt.getContext()), 3, ("去浏览" + rewardConfig.watchSeconds + "秒").length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    turnTableRemindTxt.setText(spannableString);
                    remindDescTxt.setVisibility(View.GONE);
                }

                // Type 1 replaces the main button's text after the texts above have been set.
                if (rewardConfig.type == 1) {
                    ((TextView) rootView.findViewById(R.id.tapad_reward_popup_btn)).setText("我要加速");
                }
            }
        }

        // 特殊弹窗进入
        if (isSpecialReward()) {
            TextView remindTxt = rootView
                    .findViewById(R.id.tapad_reward_popup_remind_txt);
            if (remindTxt != null) {
                if (rewardConfig.type == 2) {
                    remindTxt.setText("更快拿奖");
                } else if (rewardConfig.type == 3) {
                    remindTxt.setText("添加到桌面");
                } else if (rewardConfig.type == 1) {
                    // 类型1为关键字追加不同字体样式区分
                    String originalStr = "添加到桌面免看此广告";
                    SpannableString spannableString = new SpannableString(originalStr);
                    // The span covers indexes 3 and 4, since "添加"+"到桌面" has length 5. Landscape
                    // uses a smaller tag (22 high, size 8) than portrait (28 high, size 10).
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        spannableString.setSpan(
                                new TagSpan(22,
                                        0xFFB4451E,
                                        8,
                                        0, remindTxt.getContext()), 3, ("添加" + "到桌面").length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        spannableString.setSpan(
                                new TagSpan(28,
                                        0xFFB4451E,
                                        10,
                                        0, remindTxt.getContext()), 3, ("添加" + "到桌面").length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    remindTxt.setText(spannableString);
                } else {
                    remindTxt.setText("添加到桌面免看此广告");
                }
            }


            // 快捷方式类型
            int type = rewardConfig.type;
            // Type 2 centers both remind texts and uses its own description and button text; the
            // other types differ only in the description.
            if (type == 2) {
                // 类型2： 更快拿奖
                if (rootView != null) {
                    TextView remindTitleTxt = rootView.findViewById(R.id.tapad_reward_popup_remind_txt);
                    if (remindTitleTxt != null) {
                        remindTitleTxt.setGravity(Gravity.CENTER);
                    }
                }
                if (rootView != null) {
                    TextView remindDescTxt = rootView.findViewById(R.id.tapad_reward_popup_remind_desc);
                    if (remindDescTxt != null) {
                        remindDescTxt.setGravity(Gravity.CENTER);
                    }
                }
                setViewText(R.id.tapad_reward_popup_remind_desc, "将游戏快捷方式添加到桌面\n可立即获得奖励～");
                setViewText(R.id.tapad_reward_popup_btn, "我要更快拿奖");
            } else {
                String remindDesc;
                String popupBtn;
                if (type == 3) {
                    remindDesc = "免看广告 立即领奖";
                    popupBtn = "添加到桌面";
                } else {
                    remindDesc = "添加桌面快捷方式后可立即获得奖励";
                    popupBtn = "添加到桌面";
                }
                setViewText(R.id.tapad_reward_popup_remind_desc, remindDesc);
                setViewText(R.id.tapad_reward_popup_btn, popupBtn);
            }


            setViewText(R.id.tapad_hint_text, "请勿中断浏览以免任务失败");
            setViewText(R.id.tapad_popup_slide_remind_txt, "上滑或点击跳转详情页或第三方应用");
            setViewText(R.id.tapad_reward_popup_tip, "可立即领奖");
            setViewVisibility(R.id.tapad_reward_popup_tip, View.VISIBLE);
        }

        // 类型1 && 类型3点击处理手
        layoutHand();

        // Any gravity outside 1 to 4 falls back to 1. For example, 0 or 7 becomes 1, which keeps
        // the layout's own gravity for both views and applies only the vertical margin below.
        int gravity = rewardConfig.gravity;
        if (gravity < 1 || gravity > 4) {
            gravity = 1;
        }
        View timerTxt = rootView.findViewById(R.id.dirichlet_popup_reward_timing_txt);
        View maskClose = rootView.findViewById(R.id.tapad_reward_popup_extra_mask_close);
        ViewGroup.LayoutParams timerTxtLayoutParams = timerTxt.getLayoutParams();
        ViewGroup.LayoutParams maskCloseLayoutParams = maskClose.getLayoutParams();

        // Placement changes apply only when both views sit directly in FrameLayouts; otherwise
        // their XML placement stays as it is.
        if (timerTxtLayoutParams instanceof FrameLayout.LayoutParams
                && maskCloseLayoutParams instanceof FrameLayout.LayoutParams) {
            // Each corner case puts the timer text and the mask close on opposite horizontal sides
            // of the same vertical edge.
            if (gravity == 2) {
                // 右上
                ((FrameLayout.LayoutParams) timerTxtLayoutParams).gravity =
                        Gravity.TOP | Gravity.END | Gravity.RELATIVE_LAYOUT_DIRECTION;
                ((FrameLayout.LayoutParams) maskCloseLayoutParams).gravity =
                        Gravity.TOP | Gravity.START | Gravity.RELATIVE_LAYOUT_DIRECTION;
            } else if (gravity == 3) {
                // 左下
                ((FrameLayout.LayoutParams) timerTxtLayoutParams).gravity =
                        Gravity.BOTTOM | Gravity.START | Gravity.RELATIVE_LAYOUT_DIRECTION;
                ((FrameLayout.LayoutParams) maskCloseLayoutParams).gravity =
                        Gravity.BOTTOM | Gravity.END | Gravity.RELATIVE_LAYOUT_DIRECTION;
            } else if (gravity == 4) {
                // 右下
                ((FrameLayout.LayoutParams) timerTxtLayoutParams).gravity =
                        Gravity.BOTTOM | Gravity.END | Gravity.RELATIVE_LAYOUT_DIRECTION;
                ((FrameLayout.LayoutParams) maskCloseLayoutParams).gravity =
                        Gravity.BOTTOM | Gravity.START | Gravity.RELATIVE_LAYOUT_DIRECTION;
            }
            int marginPx;
            // Right-side corners (2 and 4) get a 10 dp horizontal inset on the sides facing the
            // screen edge.
            if (gravity == 2 || gravity == 4) {
                marginPx = DimensionUtil.dpToPx(10);
                ((FrameLayout.LayoutParams) timerTxtLayoutParams).rightMargin = marginPx;
                ((FrameLayout.LayoutParams) maskCloseLayoutParams).leftMargin = marginPx;
            }


            // Pinned popups placed at the top use a fixed 30 dp inset; every other case uses
            // topMarginDp. Bottom corners apply the inset as a bottom margin.
            if (isSpecialReward() && (gravity == 1 || gravity == 2)) {
                marginPx = DimensionUtil.dpToPx(30);
            } else {
                marginPx = DimensionUtil.dpToPx(rewardConfig.topMarginDp);
            }
            if (gravity == 3 || gravity == 4) {
                ((FrameLayout.LayoutParams) timerTxtLayoutParams).bottomMargin = marginPx;
                ((FrameLayout.LayoutParams) maskCloseLayoutParams).bottomMargin = marginPx;
            } else {
                ((FrameLayout.LayoutParams) timerTxtLayoutParams).topMargin = marginPx;
                ((FrameLayout.LayoutParams) maskCloseLayoutParams).topMargin = marginPx;
            }
        }

        // 可提前领奖 文案调整
        try {
            // The tip shows the seconds saved by downloading: 30 - watchedSeconds -
            // shortenedSeconds. For example, watched 5 and shortened 10 give 15. Any exception
            // here is swallowed so it cannot abort binding.
            if (!isSpecialReward() && adInfo.downloadMode) {
                TextView awardProgress = rootView.findViewById(R.id.tapad_reward_popup_tip);
                awardProgress.setText("可提前" + (30 - rewardConfig.watchedSeconds - rewardConfig.shortenedSeconds) + "秒领奖");
            }
        } catch (Exception e) {

        }

        // Applies retry texts that were requested before the views existed, then clears the flag
        // so they are applied only once.
        if (pendingShowAction && isSpecialReward() && rootView != null) {
            pendingShowAction = false;
            showPinRetryTexts(pendingAction);
        }
    }

    /**
     * Hides and releases the hand view when no animation URL is set. Otherwise it unclips its
     * ancestors, scales it (1 for type 3 or any non-landscape orientation, else 0.8), resets all
     * three hands and loops either two hands or one centred hand. Type 3 uses the single centred
     * hand.
     */
    public final void bindHandView(View dialogView) {
        RewardPopupHandView handLayout = dialogView.findViewById(R.id.tapad_reward_popup_btn_hand);
        if (handLayout == null) return;
        if (rewardConfig == null || TextUtils.isEmpty(rewardConfig.handAnimationUrl)) {
            handLayout.layoutHand();
            handLayout.releaseResources();
            handLayout.setVisibility(View.GONE);
            return;
        }

        // 父布局不裁剪手势动画
        ViewParent parent = handLayout.getParent();
        // Turns off child and padding clipping up to rootView, so the animated hand can draw
        // outside its parents. If rootView is not an ancestor, the walk goes on to the top of the
        // view tree.
        while (parent instanceof ViewGroup) {
            ViewGroup groupParent = ((ViewGroup) parent);
            groupParent.setClipChildren(false);
            groupParent.setClipToPadding(false);

            if (groupParent == rootView) {
                break;
            }

            parent = groupParent.getParent();
        }
        handLayout.setDesignScale((rewardConfig != null && rewardConfig.type == 3)
                || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                ? 1f : 0.8f);
        final int handMode = (rewardConfig != null && rewardConfig.type == 3) ? 2 : 1; // 2=单手，1=双手
        handLayout.layoutHand();
        RewardPopupHandView.resetHand(handLayout.leftHand);
        RewardPopupHandView.resetHand(handLayout.rightHand);
        RewardPopupHandView.resetHand(handLayout.centerHand);
        if (handMode == 1) {
            handLayout.setVisibility(View.VISIBLE);
            handLayout.leftHand.setVisibility(View.VISIBLE);
            handLayout.rightHand.setVisibility(View.VISIBLE);
            handLayout.centerHand.setVisibility(View.GONE);
            // Two-hand mode loops the right and left hands with no offset; the centred hand in
            // single mode gets an offset of twice handOffsetDp, converted to pixels.
            handLayout.startLoop(handLayout.rightHand, handLayout.leftHand, 0.0F);
        } else if (handMode == 2) {
            handLayout.setVisibility(View.VISIBLE);
            handLayout.leftHand.setVisibility(View.GONE);
            handLayout.rightHand.setVisibility(View.GONE);
            handLayout.centerHand.setVisibility(View.VISIBLE);
            handLayout.startLoop(handLayout.centerHand, null, DimensionUtil.dpToPx(handLayout.handOffsetDp * 2.0F));
        } else {
            handLayout.setVisibility(View.GONE);
            handLayout.releaseResources();
        }
    }

    /**
     * Pinned ads only, at most once. Whichever caller comes first, onStart or reportAction,
     * supplies the action name and sets shortcutId and shownTime, which later events reuse.
     */
    public final void reportShortcutShown(String action) {
        if (!isSpecialReward()) return;
        if (shownReported) return;
        shownReported = true;
        shortcutId = (!TextUtils.isEmpty(trackId) ? trackId : "reward_shortcut_popup")
                + "_shortcut_t" + (rewardConfig == null ? 0 : rewardConfig.type)
                + "_" + System.currentTimeMillis();
        shownTime = System.currentTimeMillis();
        EventTracker.getInstance().trackShortcutEvent(
                adInfo == null ? null : adInfo.requestId,
                trackId,
                "reward_shortcut_popup",
                shortcutId,
                action,
                true,
                ReportParams.create(adInfo, rewardConfig)
        );
    }


    /**
     * Silently skips the change when rootView is gone or the id is not in this layout, because the
     * layouts differ per type.
     */
    public final void setViewVisibility(int viewId, int visibility) {
        if (rootView != null) {
            View view = rootView.findViewById(viewId);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Same null tolerance as setViewVisibility, for texts.
     */
    public final void setViewText(int viewId, String text) {
        if (rootView != null) {
            TextView textView = rootView.findViewById(viewId);
            if (textView != null) {
                textView.setText(text);
            }
        }
    }

    /**
     * Called from onCreateView and when this popup's activity resumes, so returning from the ad
     * judges a finished watch. The order is earned state first, then pinned failure, then ordinary
     * failure, which also rewrites the timing label and tells the listener the watch time is up.
     */
    public final void checkWatchResult() {
        // watchInProgress is consumed here, so each started watch is judged once on return. The
        // timer is stopped whatever the result.
        if (watchInProgress.get()) {
            watchInProgress.set(false);
            timerStarted.set(false);
            if (rewardTimer != null) {
                rewardTimer.cancel();
            }
            if (rewardGranted) {
                showRewardEarned();
                return;
            }
            if (isSpecialReward()) {
                showFailureState();
                return;
            }
            showFailureState();
            ((TextView) rootView.findViewById(R.id.dirichlet_popup_reward_timing_txt)).setText("再体验 " + Math.max((int) durationMs / 1000, 1) + " 秒可立即领奖");
            if (listener != null) {
                listener.onWatchTimeUp();
            }
        }
    }

    /**
     * 显示失败状态
     */
    public final void showFailureState() {
        // 失败状态显示
        View giveUpContainer = rootView.findViewById(R.id.tapad_close_give_up_delay_container);
        giveUpContainer.setVisibility(View.GONE);
        TextView giveUpTxt = rootView.findViewById(R.id.tapad_close_choice_delay_txt);
        View giveUpImg = rootView.findViewById(R.id.tapad_close_choice_delay_img);
        if (autoDismissTimer != null) {
            autoDismissTimer.cancel(); // 取消自动关闭定时器
        }

        giveUpTxt.setVisibility(View.VISIBLE);

        try {
            int type = rewardConfig.type;
            // The slide hint is hidden for type 1 and for type 3 in portrait, the cases where it
            // would sit near the give-up text. Exceptions are ignored.
            if (type == 1 || (type == 3 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                rootView.findViewById(R.id.tapad_popup_slide_remind_txt).setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        if (isSpecialReward()) {
            onPinError("快捷方式添加未完成");
        } else {
            // Type 3 falls through to hide the tip after setting its retry texts.
            if (rewardConfig.type == 3) {
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_remind_txt)).setText("任务失败");
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_remind_desc))
                        .setText("未完整浏览 " + rewardConfig.watchSeconds + " 秒");
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_btn)).setText("再试一次");
            } else if (rewardConfig.type == 2) {
                // 类型2：绑定视图更新文案至【失败提示】
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_remind_txt))
                        .setText("只需再看 " + Math.max((durationMs / 1000), 1) + " 秒");
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_remind_desc))
                        .setText("继续浏览广告详情满足 " + rewardConfig.watchSeconds + " 秒即可获得奖励～");
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_btn)).setText("继续浏览更快拿奖");
                return;
            } else if (rewardConfig.type == 4 || rewardConfig.type == 1) {
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_remind_txt))
                        .setText("任务失败 未完整浏览" + rewardConfig.watchSeconds + "秒");
                // 绑定手势功能
                bindHandView(rootView);

                giveUpTxt.setVisibility(View.VISIBLE);
                giveUpImg.setVisibility(View.GONE);

                rootView.findViewById(R.id.tapad_popup_turntable_result_container).setVisibility(View.GONE);
                rootView.findViewById(R.id.tapad_dialog_top_image).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tapad_reward_popup_remind_desc).setVisibility(View.GONE);
                rootView.findViewById(R.id.tapad_hint_text).setVisibility(View.VISIBLE);
                bindHandView(rootView);
                return;
            } else if (rewardConfig.type == 5) {
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_remind_txt))
                        .setText("任务失败 未完整浏览" + rewardConfig.watchSeconds + "秒");
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_btn)).setText("再试一次");
                rootView.findViewById(R.id.tapad_reward_popup_tip).setVisibility(View.GONE);
                rootView.findViewById(R.id.tapad_popup_slide_remind_txt).setVisibility(View.GONE);
                bindHandView(rootView);
                return;
            } else {
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_remind_txt))
                        .setText("任务失败 未完整浏览" + rewardConfig.watchSeconds + "秒");
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_btn)).setText("再试一次");
            }

            // Only type 3 and the final else branch reach this line.
            rootView.findViewById(R.id.tapad_reward_popup_tip).setVisibility(View.GONE);
        }
    }

    /**
     * Pinned ads use the shortcut flow; a null adInfo counts as ordinary.
     */
    public final boolean isSpecialReward() {
        return adInfo != null && adInfo.pinned;
    }

    /**
     * Turns the popup into a retry prompt for the shortcut. An empty error falls back to the
     * default unfinished text, the description follows the type, and the give-up text reappears as
     * a continue-watching link. It needs rewardConfig to be set.
     */
    public final void showPinRetryTexts(String errorText) {
        if (TextUtils.isEmpty(errorText)) {
            errorText = "快捷方式添加未完成";
        }
        setViewText(R.id.tapad_reward_popup_remind_txt, errorText);
        if (rewardConfig.type == 2) {
            setViewText(R.id.tapad_reward_popup_remind_desc, "将游戏快捷方式添加到桌面\n可立即获得奖励～");
        } else if (rewardConfig.type == 3) {
            setViewText(R.id.tapad_reward_popup_remind_desc, "免看广告 立即领奖");
        } else {
            setViewText(R.id.tapad_reward_popup_remind_desc, "添加桌面快捷方式后可立即获得奖励");
        }
        setViewText(R.id.dirichlet_popup_reward_timing_txt, "添加后可立即领奖");
        setViewText(R.id.tapad_hint_text, "请完成添加后领取奖励");
        setViewText(R.id.tapad_reward_popup_btn, "重新添加");
        setViewText(R.id.tapad_close_choice_delay_txt, "继续看广告");
        setViewVisibility(R.id.tapad_reward_popup_tip, View.GONE);
        setViewVisibility(R.id.tapad_close_give_up_delay_container, View.GONE);
        setViewVisibility(R.id.tapad_close_choice_delay_txt, View.VISIBLE);
        setViewVisibility(R.id.tapad_close_choice_delay_img, View.GONE);
        setViewVisibility(R.id.tapad_popup_slide_remind_txt, View.GONE);
    }

    /**
     * Returns false without changes until the fragment is attached and the button has a non-zero
     * size, or when the hand is not in a FrameLayout. Otherwise it pins the hand's top-left to an
     * offset from the button's top-right and returns true.
     */
    public final boolean positionHandOverButton(final RewardPopupHandView handView, TextView popupBtn, final ViewGroup handContainer) {
        if (isAdded() && rootView != null && popupBtn.getWidth() > 0 && popupBtn.getHeight() > 0) {
            if (!(handView.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
                return false;
            }
            Rect buttonRect = new Rect();
            popupBtn.getDrawingRect(buttonRect);
            // Converts the button's local rectangle into handContainer coordinates. This requires
            // the button to be a descendant of handContainer.
            handContainer.offsetDescendantRectToMyCoords(popupBtn, buttonRect);

            FrameLayout.LayoutParams handLp = (FrameLayout.LayoutParams) handView.getLayoutParams();
            handLp.gravity = Gravity.TOP | Gravity.START;

            float scale = rewardConfig != null && rewardConfig.type == 3
                    || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                    ? 1.0f : 0.8f;
            handView.setDesignScale(scale);
            // The hand is a square of 100 dp times the scale, with the scale floored at 0.1. A
            // landscape type 1 popup at scale 0.8 gets 80 dp.
            handLp.height = handLp.width = DimensionUtil.dpToPx(Math.max(0.1f, scale) * 100.0f);

            int buttonRight = buttonRect.right;

            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (rewardConfig != null && rewardConfig.type == 3) {
                // Type 3 starts 100 dp left of the button's right edge and 15 dp below its top.
                // Type 1 uses 64 dp and 0 dp in landscape, or 67 dp and 5 dp in portrait. At
                // density 3 in portrait, a button right edge at 900 px gives a left margin of 699
                // px.
                handLp.leftMargin = buttonRight - DimensionUtil.dpToPx(100);
                handLp.topMargin = buttonRect.top + DimensionUtil.dpToPx(15);
            } else {
                handLp.leftMargin = buttonRight - DimensionUtil.dpToPx(isLandscape ? 64 : 67);
                handLp.topMargin = buttonRect.top + DimensionUtil.dpToPx(isLandscape ? 0 : 5);
            }
            handLp.rightMargin = 0;
            handLp.bottomMargin = 0;
            handView.setLayoutParams(handLp);
            return true;
        }
        return false;
    }

    /**
     * Only types 1 and 3 are positioned, and type 3 only in portrait. If the button is not
     * measured yet, positioning is deferred to a layout listener and a posted runnable.
     */
    public final void layoutHand() {
        if (rewardConfig == null) {
            return;
        }
        if ((rewardConfig.type != 1 && rewardConfig.type != 3)) {
            return;
        }
        if (rootView == null) {
            return;
        }
        if (rewardConfig.type == 3 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        View foundHandView = rootView.findViewById(R.id.tapad_reward_popup_btn_hand);
        if (!(foundHandView instanceof RewardPopupHandView)) {
            return;
        }


        final RewardPopupHandView handView = (RewardPopupHandView) foundHandView;

        TextView rewardPopupBtn = rootView.findViewById(R.id.tapad_reward_popup_btn);

        if (rewardPopupBtn == null) return;
        if (!(handView.getParent() instanceof ViewGroup)) return;
        ViewGroup handContainer = ((ViewGroup) handView.getParent());

        boolean laidOut = positionHandOverButton(handView, rewardPopupBtn, handContainer);
        if (laidOut) {
            return;
        }

        // 按钮尚未完成布局时，等待布局后再定位手势
        final View.OnLayoutChangeListener[] layoutListenerRef = new View.OnLayoutChangeListener[1];
        layoutListenerRef[0] = new HandLayoutListener(handContainer, rewardPopupBtn, handView, this, layoutListenerRef);
        rewardPopupBtn.addOnLayoutChangeListener(layoutListenerRef[0]);
        rewardPopupBtn.post(new HandPostRunnable(handContainer, rewardPopupBtn, handView, this, layoutListenerRef));
    }

    /**
     * Plays the configured Lottie background once, for types 1 and 3 only, and hides it when it
     * ends. It does nothing without a motion URL or the view.
     */
    public final void playBackgroundMotion(View rootView) {
        if (rewardConfig == null) {
            return;
        }
        if (rewardConfig.type != 1 && rewardConfig.type != 3) {
            return;
        }

        if (TextUtils.isEmpty(rewardConfig.motionUrl)) {
            return;
        }

        DirichletLottieView motionView = rootView.findViewById(R.id.tapad_reward_popup_bg_motion);
        if (motionView == null) {
            return;
        }
        motionView.setVisibility(View.VISIBLE);
        motionView.setAutoScaleToFill(true);
        motionView.setLoop(false);
        motionView.setRepeatCount(0);
        motionView.setAutoPlay(true);
        motionView.setOnAnimationEnd(() -> motionView.setVisibility(View.GONE));
        motionView.setAnimationFromUrl(rewardConfig.motionUrl);
    }

    /**
     * Chooses between two close paths. closeMode 1 reveals a close text after
     * closeCountdownSeconds. Any other mode shows a give-up countdown of closeFallbackSeconds,
     * where 0 means 10, and it closes when done unless a watch is in progress.
     */
    public final void startCloseTimer() {
        TextView closeChoiceDelayTextView = rootView.findViewById(R.id.tapad_close_choice_delay_txt);
        ViewGroup giveUpDelayContainer = rootView.findViewById(R.id.tapad_close_give_up_delay_container);
        if (rewardConfig.closeMode == 1) {
            // The close-link countdown has no tick work; only its finish shows the close text.
            closeLinkCountdown = new CountDownTimer(rewardConfig.closeCountdownSeconds * 1000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // When the wait ends, the close text appears and gains a click that closes,
                    // and the slide hint is hidden for type 1 or type 3 portrait.
                    closeChoiceDelayTextView.setVisibility(View.VISIBLE);
                    try {
                        int type = rewardConfig.type;
                        if (type == 1 || (type == 3 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                            rootView.findViewById(R.id.tapad_popup_slide_remind_txt).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {

                    }
                    closeChoiceDelayTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAllowingStateLoss();
                        }
                    });
                }
            }.start();
        } else {
            // A closeFallbackSeconds of 0 means 10 seconds.
            int giveUpSeconds = rewardConfig.closeFallbackSeconds == 0 ? 10 : rewardConfig.closeFallbackSeconds;
            giveUpDelayContainer.setVisibility(View.VISIBLE);
            TextView giveUpDelayTimerTxt = rootView.findViewById(R.id.tapad_close_give_up_delay_time_txt);

            // The local flag means type 1 or 4, which close through an image button.
            boolean closesWithImage = rewardConfig.type == 4 || rewardConfig.type == 1; // 类型1、4 以图片按钮关闭

            // Image-close types hide the text button and wire the image to close instead.
            if (closesWithImage) {
                rootView.findViewById(R.id.tapad_close_choice_delay_txt).setVisibility(View.GONE);
                rootView.findViewById(R.id.tapad_close_choice_delay_img).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.tapad_close_choice_delay_img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });
            }
            autoDismissTimer = new CountDownTimer(giveUpSeconds * 1000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Text-close types show the time as "00:0N" under 10 and "00:N" otherwise,
                    // with a floor of 1. For example, 8500 ms gives "00:08" and 15000 ms gives
                    // "00:15"; image-close types show bare seconds.
                    if (!closesWithImage) {
                        if (Math.max((int) millisUntilFinished / 1000, 1) < 10) {
                            giveUpDelayTimerTxt.setText("00:0" + Math.max((int) millisUntilFinished / 1000, 1) + " 秒后自动放弃");
                        } else {
                            giveUpDelayTimerTxt.setText("00:" + Math.max((int) millisUntilFinished / 1000, 1) + " 秒后自动放弃");
                        }
                    } else {
                        giveUpDelayTimerTxt.setText(Math.max((int) millisUntilFinished / 1000, 1) + " 秒后自动放弃");
                    }
                }

                @Override
                public void onFinish() {
                    // A watch in progress keeps the popup open when the countdown runs out.
                    if (watchInProgress.get()) {
                        return;
                    }
                    dismissAllowingStateLoss();
                }
            }.start();
        }
    }

    /**
     * Stops the banner vibration and unregisters the application callbacks that onAttach added.
     */
    @Override
    public final void onDetach() {
        super.onDetach();
        if (notificationLayout != null && notificationLayout.vibrator != null) {
            notificationLayout.vibrator.cancel();
        }
        Objects.requireNonNull(getActivity()).getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Registered for the whole application. Only a resume of this popup's own activity triggers
     * checkWatchResult, but a pause of any activity stops the banner vibration.
     */
    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resumes of other activities, such as the ad's landing page, are ignored.
            if (activity != getActivity()) {
                return;
            }
            RewardPopupDialog.this.checkWatchResult();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (notificationLayout != null && notificationLayout.vibrator != null) {
                notificationLayout.vibrator.cancel();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * Callbacks raised by this popup. onWatchTimeUp comes from checkWatchResult, onRewardReady
     * from onRewardComplete, onDismissed from onDismiss and onShown from every onStart.
     * onButtonClick fires on pinned presses and onRewardStep on ordinary presses; the type 2 extra
     * button sends step 12.
     */
    public interface RewardPopupListener {
        void onWatchTimeUp();

        void onRewardReady();

        void onDismissed();

        void onShown();

        void onClose();

        void onButtonClick(int resultIndex);

        void onRewardStep(int index);
    }

    /**
     * Ends a successful pin attempt. It clears the timeout and pin state, reports impression URLs
     * once, marks the reward granted, notifies the listener and then shows the earned texts.
     */
    public static void onRewardComplete(RewardPopupDialog dialog) {
        if (dialog.rootView != null && dialog.timeoutRunnable != null) {
            dialog.rootView.removeCallbacks(dialog.timeoutRunnable);
        }
        dialog.timeoutRunnable = null;
        dialog.pinInProgress.set(false);
        dialog.pinTask = null;

        // 成功回调上报
        if (!dialog.exposureReported) {
            // Impressions are reported only when the list is non-empty, and exposureReported is
            // set only in that case.
            if (dialog.adInfo != null && dialog.adInfo.impressionUrls != null && !dialog.adInfo.impressionUrls.isEmpty()) {
                dialog.exposureReported = true;
                RewardController.report(dialog.adInfo.impressionUrls, null);
            }
        }

        // Must be set before showRewardEarned and checkWatchResult run, since both branch on it.
        dialog.rewardGranted = true;
        if (dialog.listener != null) {
            dialog.listener.onRewardReady();
        }
        dialog.showRewardEarned();
    }

    /**
     * Does nothing once the fragment is detached. For ordinary ads it rebuilds the view per type
     * into a reward-earned state; pinned ads get the shortcut-added texts, with the hand stopped
     * and hidden.
     */
    public final void showRewardEarned() {
        if (!isAdded()) {
            return;
        }
        ((TextView) rootView.findViewById(R.id.dirichlet_popup_reward_timing_txt)).setText("奖励已获得");
        if (!isSpecialReward()) {
            // Type 5 only swaps texts and hides the tip, slide and hint views.
            if (rewardConfig.type == 5) {
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_remind_txt)).setText("恭喜提前获得奖励");
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_btn)).setText("返回继续体验");
                rootView.findViewById(R.id.tapad_reward_popup_tip).setVisibility(View.GONE);
                rootView.findViewById(R.id.tapad_popup_slide_remind_txt).setVisibility(View.GONE);
                rootView.findViewById(R.id.tapad_hint_text).setVisibility(View.GONE);
            } else if (rewardConfig.type == 4 || rewardConfig.type == 1) {
                rootView.findViewById(R.id.tapad_popup_turntable_result_container).setVisibility(View.GONE);
                rootView.findViewById(R.id.tapad_reward_popup_remind_desc).setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_remind_txt)).setText("恭喜提前获得奖励");
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_btn)).setText("返回继续体验");
                rootView.findViewById(R.id.tapad_dialog_top_image).setVisibility(View.VISIBLE);
                bindHandView(rootView);

                rootView.findViewById(R.id.tapad_close_choice_delay_txt).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tapad_close_choice_delay_img).setVisibility(View.GONE);
                rootView.findViewById(R.id.tapad_hint_text).setVisibility(View.GONE);
            } else if (rewardConfig.type == 3) {
                rootView.findViewById(R.id.tapad_reward_popup_envelop).setVisibility(View.VISIBLE);
                TextView remindTitle = rootView.findViewById(R.id.tapad_reward_popup_remind_txt);
                remindTitle.setText("恭喜提前获得奖励");
                remindTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f);
                remindTitle.setTextColor(0xFFFFF4B2);
                rootView.findViewById(R.id.tapad_reward_popup_remind_desc).setVisibility(View.GONE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    View container = rootView.findViewById(R.id.tapad_reward_popup_remind_container);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                    params.topMargin = DimensionUtil.dpToPx(40);
                    container.setLayoutParams(params);
                } else {
                    ViewGroup.LayoutParams params = rootView.findViewById(R.id.tapad_reward_popup_app_info_card).getLayoutParams();
                    ((ViewGroup.MarginLayoutParams) params).topMargin = DimensionUtil.dpToPx(20);
                    rootView.findViewById(R.id.tapad_reward_popup_app_info_card).setLayoutParams(params);


                    TextView popupBtnTxt = rootView.findViewById(R.id.tapad_reward_popup_btn);
                    popupBtnTxt.setText("返回继续体验");
                    ViewGroup.MarginLayoutParams btnParams = (ViewGroup.MarginLayoutParams) popupBtnTxt.getLayoutParams();
                    btnParams.topMargin = DimensionUtil.dpToPx(24);
                    popupBtnTxt.setLayoutParams(btnParams);
                }
                if (rootView != null) {
                    View handView = rootView.findViewById(R.id.tapad_reward_popup_btn_hand);
                    if (handView instanceof RewardPopupHandView) {
                        RewardPopupHandView realHandView = (RewardPopupHandView) handView;
                        realHandView.layoutHand();
                        realHandView.releaseResources();
                    }
                    if (handView != null) {
                        handView.setVisibility(View.GONE);
                    }
                }
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_btn)).setText("返回继续体验");

                rootView.findViewById(R.id.tapad_reward_popup_tip).setVisibility(View.GONE);
            } else if (rewardConfig.type == 2) {
                rootView.findViewById(R.id.tapad_reward_popup_envelop).setVisibility(View.VISIBLE);
                TextView remindTxt = rootView.findViewById(R.id.tapad_reward_popup_remind_txt);
                ViewGroup.LayoutParams layoutParams = remindTxt.getLayoutParams();
                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = DimensionUtil.dpToPx(4);
                remindTxt.setLayoutParams(layoutParams);

                remindTxt.setText("恭喜获得奖励");
                //增加已完成浏览时长
                TextView remindDescTxt = rootView.findViewById(R.id.tapad_reward_popup_remind_desc);
                ViewGroup.MarginLayoutParams desLayoutParams = (ViewGroup.MarginLayoutParams) remindDescTxt.getLayoutParams();
                desLayoutParams.topMargin = DimensionUtil.dpToPx(4);
                remindDescTxt.setLayoutParams(desLayoutParams);
                remindDescTxt.setText("已完成浏览 " + rewardConfig.watchSeconds + " 秒，提前获得奖励");
                remindDescTxt.setTextColor(0xFF9D6F59);
                remindDescTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                remindDescTxt.setTypeface(remindTxt.getTypeface(), Typeface.NORMAL);
                remindDescTxt.setGravity(Gravity.CENTER);

                ((TextView) rootView.findViewById(R.id.tapad_reward_pop_up_title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                rootView.findViewById(R.id.tapad_reward_popup_btn_extra).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tapad_reward_popup_btn_extra).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onRewardStep(12);
                        }
                    }
                });
                rootView.findViewById(R.id.tapad_reward_popup_btn_container).setVisibility(View.GONE);

                // 横竖屏样式适配
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    View rewardPopupContainer = rootView.findViewById(R.id.tapad_reward_popup_container);
                    rewardPopupContainer.setBackgroundResource(R.drawable.tapad_reward_popup_window_bg_21);
                    int containerPadding = DimensionUtil.dpToPx(16);
                    int containerPaddingHorizontal = DimensionUtil.dpToPx(20);
                    rewardPopupContainer.setPadding(containerPaddingHorizontal, containerPadding, containerPaddingHorizontal, containerPadding);

                    ViewGroup appInfoCard = rootView.findViewById(R.id.tapad_reward_popup_app_info_card);
                    appInfoCard.setBackgroundResource(R.drawable.tapad_reward_popup_window_card_21);
                    appInfoCard.setPadding(containerPaddingHorizontal, containerPadding, containerPaddingHorizontal, containerPadding);
                } else {
                    View rewardPopupContainer = rootView.findViewById(R.id.tapad_reward_popup_container);
                    rewardPopupContainer.setBackgroundResource(R.drawable.tapad_reward_popup_window_bg_21);
                    rewardPopupContainer.setPadding(DimensionUtil.dpToPx(20),
                            DimensionUtil.dpToPx(38),
                            DimensionUtil.dpToPx(20),
                            DimensionUtil.dpToPx(38));
                    ViewGroup appInfoCard = rootView.findViewById(R.id.tapad_reward_popup_app_info_card);
                    appInfoCard.setBackgroundResource(R.drawable.tapad_reward_popup_window_card_21);
                    ViewGroup.LayoutParams params = appInfoCard.getLayoutParams();
                    ((ViewGroup.MarginLayoutParams) params).topMargin = DimensionUtil.dpToPx(38);
                    appInfoCard.setLayoutParams(params);

                    TextView popupBtnTxt = rootView.findViewById(R.id.tapad_reward_popup_btn);
                    popupBtnTxt.setText("返回继续体验");
                }
            } else {
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_remind_txt)).setText("恭喜提前获得奖励");
                ((TextView) rootView.findViewById(R.id.tapad_reward_popup_btn)).setText("返回继续体验");
                if (rootView != null) {
                    View handView = rootView.findViewById(R.id.tapad_reward_popup_btn_hand);
                    if (handView instanceof RewardPopupHandView) {
                        RewardPopupHandView realHandView = (RewardPopupHandView) handView;
                        realHandView.layoutHand();
                        realHandView.releaseResources();
                    }
                    if (handView != null) {
                        handView.setVisibility(View.GONE);
                    }
                }
                rootView.findViewById(R.id.tapad_reward_popup_tip).setVisibility(View.GONE);
            }
        } else {
            setViewText(R.id.tapad_reward_popup_remind_txt, "快捷方式添加成功");
            if (rewardConfig.type == 3 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setViewText(R.id.tapad_reward_popup_remind_desc, "奖励已获得");
                View container = rootView.findViewById(R.id.tapad_reward_popup_remind_container);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                params.topMargin = DimensionUtil.dpToPx(40);
                container.setLayoutParams(params);
            } else {
                setViewText(R.id.tapad_reward_popup_remind_desc, "已完成添加桌面快捷方式，提前获得奖励");
            }
            setViewText(R.id.tapad_reward_popup_btn, "返回继续体验");
            setViewVisibility(R.id.tapad_reward_popup_tip, View.GONE);
            setViewVisibility(R.id.tapad_popup_slide_remind_txt, View.GONE);
            setViewVisibility(R.id.tapad_hint_text, View.GONE);

            if (rootView != null) {
                View handView = rootView.findViewById(R.id.tapad_reward_popup_btn_hand);
                if (handView instanceof RewardPopupHandView) {
                    RewardPopupHandView realHandView = (RewardPopupHandView) handView;
                    realHandView.layoutHand();
                    realHandView.releaseResources();
                }
                if (handView != null) {
                    handView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Always clears the timeout and pin state, even when detached, so a later press can start a
     * new attempt; the retry texts are shown only while views exist.
     */
    public final void onPinError(String errorMessage) {
        if (rootView != null && timeoutRunnable != null) {
            rootView.removeCallbacks(timeoutRunnable);
        }
        timeoutRunnable = null;
        pinInProgress.set(false);
        pinTask = null;
        if (!isAdded() || rootView == null) {
            return;
        }
        showPinRetryTexts(errorMessage);
    }

    public final void startWatching() {
        // Runs once per watch: a second call returns until checkWatchResult resets
        // watchInProgress.
        if (!watchInProgress.compareAndSet(false, true)) {
            return;
        }
        // timerStarted guards against a second RewardTimer when onPopupClick already started
        // one.
        if (timerStarted.compareAndSet(false, true)) {
            rewardTimer = new RewardTimer(this, durationMs);
            rewardTimer.start();
        }
        // Stops the give-up countdown too, although its finish also checks watchInProgress.
        if (autoDismissTimer != null) {
            autoDismissTimer.cancel();
        }
        // The timer keeps running when detached, but the view updates are skipped.
        if (!isAdded()) {
            return;
        }

        rootView.findViewById(R.id.tapad_close_give_up_delay_container).setVisibility(View.GONE);

        TextView giveUpTxt = rootView.findViewById(R.id.tapad_close_choice_delay_txt);
        giveUpTxt.setVisibility(View.VISIBLE);


        try {
            int type = rewardConfig.type;
            if (type == 1 || (type == 3 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                rootView.findViewById(R.id.tapad_popup_slide_remind_txt).setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Cancels all countdowns and the animator. The Timer is cancelled after the animator, then the
     * pin task once, the pending timeout and the icon load; flags are reset and the reward timer
     * and banner vibration are stopped. Each freed field is nulled, so repeated calls only
     * re-cancel.
     */
    public final void releaseResources() {
        if (closeLinkCountdown != null) {
            closeLinkCountdown.cancel();
        }

        if (autoDismissTimer != null) {
            autoDismissTimer.cancel();
        }

        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }

        // After the animator's cancel, whose end callback may schedule a close on it.
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }

        // compareAndSet ensures the canceller runs once even if onPopupClick already cancelled
        // this task.
        if (pinTask != null) {
            if (pinTask.cancelled.compareAndSet(false, true)) {
                pinTask.canceller.cancel(pinTask.request);
            }
            pinTask = null;
        }

        if (rootView != null && timeoutRunnable != null) {
            rootView.removeCallbacks(timeoutRunnable);
        }

        timeoutRunnable = null;

        // A Throwable from clearing the image target is ignored, and the field is nulled
        // regardless.
        if (iconTarget != null) {
            try {
                ImageLoader.with(this).clear(iconTarget);
            } catch (Throwable ignore) {
            }
            iconTarget = null;
        }

        pinInProgress.set(false);
        timerStarted.set(false);

        if (rewardTimer != null) {
            rewardTimer.cancel();
        }

        if (notificationLayout != null && notificationLayout.vibrator != null) {
            notificationLayout.vibrator.cancel();
        }
    }

    /**
     * At most once per attempt. The duration is measured from requestTime (null if unset), and the
     * attempt number is floored at 1; the values are handed to ReportParams.createPinResult.
     */
    public final void reportPinResult(PinResult result, String errorType, String errorMessage) {
        if (resultReported) return;
        resultReported = true;
        Long dur = requestTime <= 0 ? null : System.currentTimeMillis() - requestTime;
        ReportParams.createPinResult(adInfo, rewardConfig, trackId, result, Math.max(attemptCount, 1), dur, errorType, errorMessage);
    }

    /**
     * Pinned ads only. It first makes sure the shown event exists. "continue_after_reward" reports
     * the current attempt count, while other actions report count + 1, because onPopupClick
     * increments after reporting. A first press sends attempt 1 with is_retry false; a second
     * press sends 2 with true.
     */
    public final void reportAction(String action, String buttonText) {
        if (!isSpecialReward()) return;
        reportShortcutShown("reward_popup_action");
        Long dur = shownTime <= 0 ? null : System.currentTimeMillis() - shownTime;
        int nextAttempt = "continue_after_reward".equals(action)
                ? attemptCount
                : attemptCount + 1;
        HashMap<String, Object> params = ReportParams.create(adInfo, rewardConfig);
        params.put("shortcut_attempt", nextAttempt);
        params.put("shortcut_is_retry", nextAttempt > 1);
        EventTracker.getInstance().trackShortcutAction(
                adInfo == null ? null : adInfo.requestId,
                trackId,
                "reward_shortcut_popup",
                shortcutId,
                action,
                buttonText,
                "accept",
                dur,
                params
        );
    }

    /**
     * When detached it releases the pin claim and stops. Otherwise it shows the waiting text,
     * posts a fresh timeout, records requestTime, tracks the request event and asks
     * ShortcutManager to pin. Success or already-pinned results complete the reward, other results
     * show the retry prompt, and any Throwable is reported as an exception.
     */
    public final void requestPinShortcut(Context context, Intent intent, ShortcutIcon shortcutIcon) {
        if (!isAdded()) {
            pinInProgress.set(false);
            return;
        }
        ((TextView) rootView.findViewById(R.id.tapad_reward_popup_btn)).setText("等待确认");
        if (rootView != null && timeoutRunnable != null) {
            rootView.removeCallbacks(timeoutRunnable);
        }
        timeoutRunnable = null;
        if (rootView != null) {
            timeoutRunnable = new TimeoutTask(this);
            rootView.postDelayed(timeoutRunnable, PIN_TIMEOUT_MS);
        }
        try {
            ShortcutInfoRequest request = buildPinRequest(intent, shortcutIcon);
            requestTime = System.currentTimeMillis();
            resultReported = false;
            // attemptCount was already incremented by onPopupClick, so the first request sends
            // attempt 1.
            int attempt = attemptCount;
            boolean supported = ShortcutManager.supportsPin(context);
            HashMap<String, Object> payload = ReportParams.create(adInfo, rewardConfig);
            payload.put("shortcut_id", request.id);
            payload.put("shortcut_attempt", attempt);
            payload.put("shortcut_is_retry", attempt > 1);
            payload.put("supports_pin_shortcut", supported);
            EventTracker tracker = EventTracker.getInstance();
            if (!TextUtils.isEmpty(adInfo == null ? null : adInfo.requestId)) {
                payload.put("request_id", adInfo == null ? null : adInfo.requestId);
            }
            if (!TextUtils.isEmpty(trackId)) {
                payload.put("track_id", trackId);
            }
            tracker.trackEvent("5f0d33fb", payload);
            ShortcutOptions.ShortcutOptionsBuilder optionsBuilder = new ShortcutOptions.ShortcutOptionsBuilder();
            optionsBuilder.config = adInfo.shortcutConfig;
            ShortcutOptions options = new ShortcutOptions(optionsBuilder);
            pinTask = ShortcutManager.requestPin(
                    context,
                    request,
                    new PinCallback() {
                        @Override
                        public void onResult(PinResult result) {
                            // Results that arrive after detach, or after pinInProgress was cleared
                            // by another path, are dropped.
                            if (!RewardPopupDialog.this.isAdded() || !pinInProgress.get()) {
                                return;
                            }
                            reportPinResult(result, null, null);
                            if (PinStatus.SUCCESS.equals(result.status) || PinStatus.ALREADY_PINNED.equals(result.status)) {
                                onRewardComplete(RewardPopupDialog.this);
                            } else {
                                onPinError("快捷方式添加未完成");
                            }
                        }
                    },
                    options
            );
        } catch (Throwable error) {
            reportPinResult(null, "exception", "Shortcut pinning failed.");
            onPinError("快捷方式添加失败");
        }
    }

    /**
     * The id and short label come from adInfo; the long label and disabled message are set only
     * when non-empty.
     */
    public final ShortcutInfoRequest buildPinRequest(Intent intent, ShortcutIcon icon) {
        ShortcutInfoRequest.ShortcutInfoBuilder builder = new ShortcutInfoRequest.ShortcutInfoBuilder(adInfo.shortcutId, adInfo.shortcutLabel, intent, icon);

        if (adInfo != null && !TextUtils.isEmpty(adInfo.longLabel)) {
            builder.longLabel = adInfo.longLabel;
        }

        if (adInfo != null && !TextUtils.isEmpty(adInfo.disabledLabel)) {
            builder.disabledMessage = adInfo.disabledLabel;
        }

        return new ShortcutInfoRequest(builder);
    }

    /**
     * Handles the main button. Pinned ads either continue-and-close after a reward or start a
     * fresh shortcut attempt; ordinary ads start a watch with a timer and close controls.
     */
    public static void onPopupClick(RewardPopupDialog dialog, int step) {
        if (dialog.isSpecialReward()) {
            // After a reward, the first press reports the continue action and closes with that
            // reason; later presses do nothing.
            if (dialog.rewardGranted) {
                if (!dialog.continueReported) {
                    dialog.continueReported = true;
                    View buttonView = dialog.rootView == null ? null : dialog.rootView.findViewById(R.id.tapad_reward_popup_btn);
                    dialog.reportAction(
                            "continue_after_reward",
                            buttonView instanceof TextView ? String.valueOf(((TextView) buttonView).getText()) : null
                    );
                    dialog.dismissReason = "continue_after_reward";
                    dialog.dismissAllowingStateLoss();
                }
                return;
            }
            // The first press is "pin_request" and later ones are "retry", chosen before
            // attemptCount is incremented below.
            String action = (dialog.attemptCount > 0) ? "retry" : "pin_request";
            View buttonView = dialog.rootView == null ? null : dialog.rootView.findViewById(R.id.tapad_reward_popup_btn);
            dialog.reportAction(action, buttonView instanceof TextView ? String.valueOf(((TextView) buttonView).getText()) : null);
            // Assumes rewardRules is non-null. Rules filtered by step are reported only for
            // special rewards with a non-empty list.
            if (dialog.isSpecialReward() && dialog.adInfo != null && !dialog.adInfo.rewardRules.isEmpty()) {
                RewardController.report(RewardFilter.filter(step, dialog.adInfo.rewardRules), null, dialog.adInfo.extraRules);
            }
            if (dialog.listener != null) {
                dialog.listener.onButtonClick(step);
            }
            // Cleans up a leftover task from an earlier attempt that is no longer in progress.
            if (!dialog.pinInProgress.get() && dialog.pinTask != null) {
                if (dialog.rootView != null && dialog.timeoutRunnable != null) {
                    dialog.rootView.removeCallbacks(dialog.timeoutRunnable);
                }
                dialog.timeoutRunnable = null;
                if (dialog.pinTask != null) {
                    if (dialog.pinTask.cancelled.compareAndSet(false, true)) {
                        dialog.pinTask.canceller.cancel(dialog.pinTask.request);
                    }
                    dialog.pinTask = null;
                }
                if (dialog.iconTarget != null) {
                    try {
                        ImageLoader.with(dialog).clear(dialog.iconTarget);
                    } catch (Throwable ignore) {
                    }
                    dialog.iconTarget = null;
                }
                dialog.pinInProgress.set(false);
            }
            // If a request is still outstanding, it is cancelled and the claim is retaken. The
            // early return happens only if another thread took the claim between the reset and the
            // second compareAndSet.
            if (!dialog.pinInProgress.compareAndSet(false, true)) {
                if (dialog.rootView != null && dialog.timeoutRunnable != null) {
                    dialog.rootView.removeCallbacks(dialog.timeoutRunnable);
                }
                dialog.timeoutRunnable = null;
                if (dialog.pinTask != null) {
                    if (dialog.pinTask.cancelled.compareAndSet(false, true)) {
                        dialog.pinTask.canceller.cancel(dialog.pinTask.request);
                    }
                    dialog.pinTask = null;
                }
                if (dialog.iconTarget != null) {
                    try {
                        ImageLoader.with(dialog).clear(dialog.iconTarget);
                    } catch (Throwable ignore) {
                    }
                    dialog.iconTarget = null;
                }
                dialog.pinInProgress.set(false);
                if (!dialog.pinInProgress.compareAndSet(false, true)) {
                    return;
                }
            }
            // Starts a new attempt, so its single result report is allowed again and its duration
            // restarts.
            dialog.resultReported = false;
            dialog.requestTime = System.currentTimeMillis();
            dialog.attemptCount++;
            Context context = dialog.getContext();
            // Without a context no intent can be resolved, so the attempt ends with an
            // invalid_context report and the retry prompt.
            if (context == null) {
                dialog.reportPinResult(null, "invalid_context", "Shortcut cannot be created.");
                dialog.onPinError("无法创建快捷方式");
                return;
            }
            // The application context is used for the rest of the attempt whenever one is
            // available.
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                context = appContext;
            }
            Intent shortcutIntent = null;

            // The deep link must parse to a URI with a scheme and resolve to an activity. A bare
            // path, a parse error or no matching app leaves the intent null and ends the attempt
            // as target_unresolvable.
            if (dialog.adInfo != null && !TextUtils.isEmpty(dialog.adInfo.deepLink)) {
                Intent candidateIntent = null;
                boolean valid = false;
                try {
                    if (!TextUtils.isEmpty(Uri.parse(dialog.adInfo.deepLink).getScheme())) {
                        valid = true;
                    }
                } catch (Throwable ignore) {
                }
                if (valid) {
                    candidateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dialog.adInfo.deepLink));
                    // NEW_TASK is added because the intent is resolved and built with a
                    // non-activity context.
                    candidateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                boolean resolvable = false;
                if (candidateIntent != null) {
                    try {
                        resolvable = candidateIntent.resolveActivity(context.getPackageManager()) != null;
                    } catch (Throwable ignore) {
                    }
                }
                if (resolvable) {
                    shortcutIntent = candidateIntent;
                    // The extras tag the shortcut's launch with its source, the trackId and the
                    // ad's interaction type.
                    shortcutIntent.putExtra("tapad_shortcut_source", "reward_popup");
                    shortcutIntent.putExtra("tapad_track_id", dialog.trackId);
                    shortcutIntent.putExtra("tapad_shortcut_interaction_type", dialog.adInfo.interactionType);
                }
            }
            if (shortcutIntent == null) {
                dialog.reportPinResult(null, "target_unresolvable", "Shortcut cannot be created.");
                dialog.onPinError("无法创建快捷方式");
                return;
            }

            ((TextView) dialog.rootView.findViewById(R.id.tapad_reward_popup_btn)).setText("准备添加");
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // The default icon is the app icon, else the app logo, else the platform's default app
            // icon.
            int resId = applicationInfo.icon != 0 ? applicationInfo.icon : applicationInfo.logo;
            ShortcutIcon.ShortcutIconBuilder defaultShortcutIcon = resId != 0 ? new ShortcutIcon.ShortcutIconBuilder(null, resId) : new ShortcutIcon.ShortcutIconBuilder("android", android.R.drawable.sym_def_app_icon);
            String iconUrl = dialog.adInfo == null ? "" : dialog.adInfo.logoUrl;
            // With a logo URL, the bitmap load goes to the ShortcutIconLoader, which holds the
            // intent and default icon, and this method returns. A Throwable while setting it up
            // falls through to pinning with the default icon.
            if (!TextUtils.isEmpty(iconUrl)) {
                try {
                    dialog.iconTarget = new ShortcutIconLoader(dialog, context, shortcutIntent, defaultShortcutIcon);
                    ImageLoader.with(dialog)
                            .asBitmap()
                            .load(iconUrl)
                            .apply(new ImageOptions().centerCrop())
                            .into(dialog.iconTarget);
                    return;
                } catch (Throwable ignore) {
                }
            }
            dialog.requestPinShortcut(context, shortcutIntent, defaultShortcutIcon);
        } else {
            if (dialog.listener != null) {
                dialog.listener.onRewardStep(step);
            }
            dialog.watchInProgress.set(true);
            if (dialog.timerStarted.compareAndSet(false, true)) {
                dialog.rewardTimer = new RewardTimer(dialog, dialog.durationMs);
                dialog.rewardTimer.start();
            }
            if (dialog.autoDismissTimer != null) {
                dialog.autoDismissTimer.cancel();
            }
            dialog.rootView.findViewById(R.id.tapad_close_give_up_delay_container).setVisibility(View.GONE);

            dialog.rootView.findViewById(R.id.tapad_close_choice_delay_txt).setVisibility(View.VISIBLE);
            try {
                int type = dialog.rewardConfig.type;
                if (type == 1 || (type == 3 && dialog.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                    dialog.rootView.findViewById(R.id.tapad_popup_slide_remind_txt).setVisibility(View.GONE);
                }
            } catch (Exception ignore) {
            }
        }
    }

}
