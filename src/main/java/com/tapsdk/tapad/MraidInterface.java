/*
 * Exposes an activity's methods to the JavaScript of a WebView as an MRAID-style bridge for
 * playable H5 ads. Page calls do one of three things: report a tracking event through EventTracker
 * using the request, track and ad-type values in adInfo; forward game lifecycle signals to the
 * PlayableCallback; or return fixed JSON strings and values describing the environment. Bridge
 * methods are invoked on a WebView background thread, so UI actions are posted to the main thread
 * with runOnUiThread. These actions are finishing the activity and launching browser or video
 * intents. The Google Exit API group opens only http/https exit URLs and then finishes the
 * activity.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.tapsdk.tapad.log.TapADLogger;

/**
 * MRAID 接口类，为 H5 游戏提供 JavaScript 桥接
 * 
 * 提供以下 MRAID 3.0 方法：
 * - close()
 * - open(url)
 * - expand(url)
 * - playVideo(url)
 * - storePicture(url)
 * - getLocation()
 * - getCurrentAudioVolume()
 */
public final class MraidInterface {
    /**
     * The host activity, which starts every intent and is finished by close, unload and exit.
     */
    public final Activity activity;
    public final WebView webView;
    /**
     * Set by the owner after construction; while null, no tracking event is sent. Its volume and
     * exposure fields keep the last values the page reported, so each change event can carry the
     * previous value.
     */
    public H5AdTrackingInfo adInfo;
    /**
     * Receiver of game lifecycle signals; while null, those signals only post a toast.
     */
    public PlayableCallback callback;

    /**
     * Takes only the activity and WebView; adInfo and callback must be assigned afterwards if
     * tracking and callbacks are wanted.
     */
    public MraidInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void close() {
        // MRAID API 调用事件追踪
        H5AdTrackingInfo adInfo = this.adInfo;
        // The field is read once into a local so a reassignment from another thread cannot turn it
        // null between the check and its use.
        if (adInfo != null) {
            // Tracking exceptions are caught and logged so a tracker failure does not stop the
            // activity from closing below.
            try {
                java.util.Map<String, Object> attributes = new java.util.HashMap<>();
                attributes.put("request_id", adInfo.requestId);
                attributes.put("track_id", adInfo.trackId);
                attributes.put("ad_type", adInfo.adType);
                // Every API call event shares one event id and is told apart by api_method.
                attributes.put("api_method", "close");
                EventTracker.getInstance().trackEvent("f5bd3c3e", attributes);
            } catch (Exception e) {
                TapADLogger.e("H5MraidEventTracker: Error tracking mraid_api_call", e);
            }
        }
        
        // 关闭当前 Activity
        activity.runOnUiThread(() -> closeActivity());
    }

    /**
     * Same tracking as close but with api_method "unload", then finishes the activity on the main
     * thread.
     */
    @JavascriptInterface
    public void unload() {
        // MRAID API 调用事件追踪
        H5AdTrackingInfo adInfo = this.adInfo;
        if (adInfo != null) {
            try {
                java.util.Map<String, Object> attributes = new java.util.HashMap<>();
                attributes.put("request_id", adInfo.requestId);
                attributes.put("track_id", adInfo.trackId);
                attributes.put("ad_type", adInfo.adType);
                attributes.put("api_method", "unload");
                EventTracker.getInstance().trackEvent("f5bd3c3e", attributes);
            } catch (Exception e) {
                TapADLogger.e("H5MraidEventTracker: Error tracking mraid_api_call", e);
            }
        }

        // 卸载广告时关闭当前 Activity
        activity.runOnUiThread(() -> finishOnUnload());
    }

    @JavascriptInterface
    public void open(String url) {
        // MRAID API 调用事件追踪
        H5AdTrackingInfo adInfo = this.adInfo;
        if (adInfo != null) {
            try {
                java.util.Map<String, Object> attributes = new java.util.HashMap<>();
                attributes.put("request_id", adInfo.requestId);
                attributes.put("track_id", adInfo.trackId);
                attributes.put("ad_type", adInfo.adType);
                attributes.put("api_method", "open");
                // open_url is stored as given, including null.
                attributes.put("open_url", url);
                EventTracker.getInstance().trackEvent("f5bd3c3e", attributes);
            } catch (Exception e) {
                TapADLogger.e("H5MraidEventTracker: Error tracking mraid_api_call", e);
            }
        }
        
        // The intent is started from the main thread; openUrl catches its own failures there.
        activity.runOnUiThread(() -> openUrl(url));
    }

    @JavascriptInterface
    public void expand(String url) {
        // MRAID API 调用事件追踪
        H5AdTrackingInfo adInfo = this.adInfo;
        if (adInfo != null) {
            try {
                java.util.Map<String, Object> attributes = new java.util.HashMap<>();
                attributes.put("request_id", adInfo.requestId);
                attributes.put("track_id", adInfo.trackId);
                attributes.put("ad_type", adInfo.adType);
                attributes.put("api_method", "expand");
                // Unlike open, a null url is left out of the map rather than stored as null.
                if (url != null) {
                    attributes.put("expand_url", url);
                }
                EventTracker.getInstance().trackEvent("f5bd3c3e", attributes);
            } catch (Exception e) {
                TapADLogger.e("H5MraidEventTracker: Error tracking mraid_api_call", e);
            }
        }
        
        // 有 URL 时按 open 处理
        if (url != null && !url.isEmpty()) {
            // Delegating to open sends a second tracking event with api_method "open". An expand
            // with a null or empty URL is only tracked and does nothing else.
            open(url);
        }
    }

    @JavascriptInterface
    public void playVideo(String url) {
        // MRAID API 调用事件追踪
        H5AdTrackingInfo adInfo = this.adInfo;
        if (adInfo != null) {
            try {
                java.util.Map<String, Object> attributes = new java.util.HashMap<>();
                attributes.put("request_id", adInfo.requestId);
                attributes.put("track_id", adInfo.trackId);
                attributes.put("ad_type", adInfo.adType);
                attributes.put("api_method", "playVideo");
                attributes.put("video_url", url);
                EventTracker.getInstance().trackEvent("f5bd3c3e", attributes);
            } catch (Exception e) {
                TapADLogger.e("H5MraidEventTracker: Error tracking mraid_api_call", e);
            }
        }
        
        // 播放视频
        activity.runOnUiThread(() -> launchVideo(url));
    }

    @JavascriptInterface
    public void storePicture(String url) {
        // 保存图片：未实现
        activity.runOnUiThread(() -> {
        });
    }

    @JavascriptInterface
    public String getLocation() {
        // 返回位置信息，-1 表示不可用
        return "-1";
    }

    @JavascriptInterface
    public double getCurrentAudioVolume() {
        // 返回当前音频音量
        return 1.0;
    }

    @JavascriptInterface
    public void onAudioVolumeChange(float volume) {
        // 音量变化事件追踪
        H5AdTrackingInfo adInfo = this.adInfo;
        if (adInfo != null) {
            try {
                // Worked example: if the stored volume was 0.5 and the page reports 0.8, the event
                // carries volume_percentage 0.8 and previous_volume 0.5, and 0.8 becomes the
                // baseline for the next call.
                float previousVolume = adInfo.audioVolume;
                // The stored value is updated before the event is built, so it changes even if
                // tracking then throws.
                adInfo.audioVolume = volume;
                java.util.Map<String, Object> attributes = new java.util.HashMap<>();
                attributes.put("request_id", adInfo.requestId);
                attributes.put("track_id", adInfo.trackId);
                attributes.put("ad_type", adInfo.adType);
                attributes.put("volume_percentage", (double) volume);
                attributes.put("previous_volume", (double) previousVolume);
                EventTracker.getInstance().trackEvent("d86e024e", attributes);
            } catch (Exception e) {
                TapADLogger.e("H5MraidEventTracker: Error tracking mraid_audio_volume_change", e);
            }
        }
    }

    @JavascriptInterface
    public void onExposureChange(float exposedPercentage) {
        // 曝光比例变化事件追踪
        H5AdTrackingInfo adInfo = this.adInfo;
        if (adInfo != null) {
            try {
                // Same before/after pattern as the volume event: going from 0.25 to 1.0 sends
                // exposed_percentage 1.0 and previous_percentage 0.25.
                float previousPercentage = adInfo.exposedPercentage;
                adInfo.exposedPercentage = exposedPercentage;
                java.util.Map<String, Object> attributes = new java.util.HashMap<>();
                attributes.put("request_id", adInfo.requestId);
                attributes.put("track_id", adInfo.trackId);
                attributes.put("ad_type", adInfo.adType);
                attributes.put("exposed_percentage", (double) exposedPercentage);
                attributes.put("previous_percentage", (double) previousPercentage);
                EventTracker.getInstance().trackEvent("a152f840", attributes);
            } catch (Exception e) {
                TapADLogger.e("H5MraidEventTracker: Error tracking mraid_exposure_change", e);
            }
        }
    }

    @JavascriptInterface
    public void onMraidReady() {
        // MRAID 就绪通知
    }

    @JavascriptInterface
    public void onRenderFail() {
        // 渲染失败通知
        showToast("❌ 监听到渲染失败调用");
        // Read once into a local for the same reason as adInfo in close.
        PlayableCallback callback = this.callback;
        if (callback != null) {
            callback.onRenderFail();
        }
    }

    @JavascriptInterface
    public void onInstall() {
        // 安装游戏
        showToast("📱 监听到安装游戏调用");
        PlayableCallback callback = this.callback;
        if (callback != null) {
            callback.onInstall();
        }
    }

    @JavascriptInterface
    public void onGameReady() {
        // 游戏准备就绪
        showToast("🎯 监听到游戏准备就绪调用");
        PlayableCallback callback = this.callback;
        if (callback != null) {
            callback.onGameReady();
        }
    }

    /**
     * Only the toast is posted; PlayableCallback is not notified of a close.
     */
    @JavascriptInterface
    public void onGameClose() {
        // 游戏关闭
        showToast("🚪 监听到游戏关闭调用");
    }

    @JavascriptInterface
    public void onGameEnd() {
        // 游戏结束
        showToast("🎮 监听到游戏结束调用");
        PlayableCallback callback = this.callback;
        if (callback != null) {
            callback.onGameEnd();
        }
    }

    /**
     * Only the toast is posted; no callback handles retries.
     */
    @JavascriptInterface
    public void onGameRetry() {
        // 游戏重试
        showToast("🔄 监听到游戏重试调用");
    }

    /**
     * Legacy entry point that reaches the same onGameEnd callback as onGameEnd.
     */
    @JavascriptInterface
    public void superHtmlGameEnd() {
        // 旧版本游戏结束
        showToast("游戏结束");
        PlayableCallback callback = this.callback;
        if (callback != null) {
            callback.onGameEnd();
        }
    }

    /**
     * The legacy download signal is treated as an install and goes to onInstall.
     */
    @JavascriptInterface
    public void superHtmlDownload() {
        // 旧版本下载
        showToast("游戏下载");
        PlayableCallback callback = this.callback;
        if (callback != null) {
            callback.onInstall();
        }
    }

    /**
     * Legacy entry point forwarding to onGameReady, like onGameReady itself.
     */
    @JavascriptInterface
    public void superHtmlGameReady() {
        // 旧版本游戏准备就绪
        showToast("游戏准备就绪");
        PlayableCallback callback = this.callback;
        if (callback != null) {
            callback.onGameReady();
        }
    }

    /**
     * Toast 消息：仅投递到 UI 线程，不做实际显示
     */
    @JavascriptInterface
    public void showToast(String message) {
        activity.runOnUiThread(() -> {
        });
    }

    // ===== Helper Methods =====

    private void closeActivity() {
        activity.finish();
    }

    private void finishOnUnload() {
        activity.finish();
    }

    private void openUrl(String url) {
        try {
            // The intent is limited to browsable targets, and clearing component and selector
            // makes the system resolve the handler from the URI alone rather than from a fixed
            // app.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
        } catch (Exception e) {
            // If no app handles the URI, startActivity throws ActivityNotFoundException, which
            // lands here. The toast can be shown directly because this method runs on the main
            // thread.
            TapADLogger.e("MRAIDInterface: Error opening URL: " + url, e);
            Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchVideo(String videoUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(videoUrl), "video/*");
            activity.startActivity(intent);
        } catch (Exception e) {
            TapADLogger.e("MRAIDInterface: Error playing video: " + videoUrl, e);
            Toast.makeText(activity, "无法播放视频", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 返回 MRAID 环境信息
     */
    @JavascriptInterface
    public String getEnvironmentDetails() {
        // Fixed JSON, identical on every call.
        return "{\"version\":\"3.0\",\"sdk\":\"PlayableDemo\",\"sdkVersion\":\"1.0\"}";
    }

    /**
     * getExpandProperties - 获取展开属性
     */
    @JavascriptInterface
    public String getExpandProperties() {
        // Values are raw pixels from the current display metrics. On a 1080x2340 screen the result
        // is {"width":1080,"height":2340,"useCustomClose":false,"isModal":true}.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        
        return "{"
            + "\"width\":" + width + ","
            + "\"height\":" + height + ","
            + "\"useCustomClose\":false,"
            + "\"isModal\":true"
            + "}";
    }

    /**
     * setExpandProperties - 设置展开属性（忽略）
     */
    @JavascriptInterface
    public void setExpandProperties(String properties) {
    }

    @JavascriptInterface
    public void googleExitApiExit(String exitUrl, String callbackId) {
        // Google Exit API 离开执行
        H5AdTrackingInfo adInfo = this.adInfo;
        // Tracking needs both adInfo and a callbackId, but the exit below runs even when
        // callbackId is null.
        if (adInfo != null && callbackId != null) {
            try {
                // 追踪离开事件
                adInfo.trackGoogleExit(callbackId, exitUrl);
            } catch (Exception e) {
                TapADLogger.e("MRAIDInterface: Error tracking Google Exit API", e);
            }
        }

        // 打开离开 URL 并关闭当前 Activity
        activity.runOnUiThread(() -> exitWithUrl(exitUrl, callbackId));
    }

    /**
     * Fixed policy JSON whose allowedSchemes list matches the scheme check in
     * googleExitApiValidateExit.
     */
    @JavascriptInterface
    public String googleExitApiGetExitPolicy() {
        // Google Exit API 获取离开策略
        return "{"
            + "\"allowedSchemes\":[\"http\",\"https\"],"
            + "\"requiresUserGesture\":true,"
            + "\"trackingEnabled\":true,"
            + "\"maxRedirects\":3"
            + "}";
    }

    @JavascriptInterface
    public boolean googleExitApiValidateExit(String exitUrl) {
        // Google Exit API 验证离开 URL
        try {
            // Null or empty input returns false before any parsing.
            if (exitUrl == null || exitUrl.isEmpty()) {
                return false;
            }
            
            // 只允许 HTTP/HTTPS 协议
            Uri uri = Uri.parse(exitUrl);
            String scheme = uri.getScheme();
            
            if ("http".equals(scheme) || "https".equals(scheme)) {
                return true;
            }
            
            return false;
        } catch (Exception e) {
            TapADLogger.e("MRAIDInterface: Error validating exit URL: " + e.getMessage(), e);
            return false;
        }
    }

    @JavascriptInterface
    public void googleExitApiReportExit(String exitData) {
        // Google Exit API 离开报告（空实现）
    }

    @JavascriptInterface
    public void googleExitApiSetExitCallback(String callbackId) {
        // Google Exit API 设置离开回调
        // 立即调用该回调以确认设置；只接受 JS 标识符，防止脚本注入
        if (callbackId != null && !callbackId.isEmpty()
                && callbackId.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*")) {
            // The pattern above admits only identifiers or dotted paths such as onExit or
            // window.ads.onExit, so input like "a();b" is rejected before it is spliced into
            // script text. The typeof guard makes a name that does not resolve to a function a
            // no-op in the page.
            String script = "if(typeof " + callbackId + " === 'function') { " 
                + callbackId + "({"
                + "status: 'callback_set'"
                + "}); }";
            // The null result callback discards whatever the script returns.
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * Concatenates the two UrlConfig fields with no separator added between them.
     */
    @JavascriptInterface
    public String googleExitApiGetExitUrl() {
        // Google Exit API 获取离开 URL
        return UrlConfig.baseUrl + UrlConfig.googleExitPath;
    }

    @JavascriptInterface
    public void googleExitApiTrackExit(String source, String destination) {
        // Google Exit API 追踪离开
        try {
            System.currentTimeMillis();
        } catch (Exception e) {
            TapADLogger.e("MRAIDInterface: Error tracking exit: " + e.getMessage(), e);
        }
    }

    /**
     * 使用 URL 进行离开
     */
    private void exitWithUrl(String exitUrl, String callbackId) {
        // All steps share one try. If starting the intent throws, finish is skipped, the activity
        // stays open and the error toast is shown instead.
        try {
            // 通知 API 已执行离开
            googleExitApiReportExit(callbackId);
            
            // 如果有指定的离开 URL 且符合离开策略，打开它
            if (exitUrl != null && !exitUrl.isEmpty() && googleExitApiValidateExit(exitUrl)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(exitUrl));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // Built the same way as in openUrl, so the handler is chosen from the URI alone.
                activity.startActivity(intent);
            }
            
            // 关闭当前 Activity
            activity.finish();
        } catch (Exception e) {
            TapADLogger.e("MRAIDInterface: Google Exit API error: " + e.getMessage(), e);
            Toast.makeText(activity, "退出失败", Toast.LENGTH_SHORT).show();
        }
    }
}
