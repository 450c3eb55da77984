/*
 * Wraps another VideoPlayer, forwarding playback calls to it while reporting analytics events
 * through EventTracker. The events cover data loading, preparation, playback errors, first start,
 * pause, resume and volume changes. Every event carries the request, track and ad-type ids given
 * at construction. The prepared and error listeners are replaced by wrappers that record and
 * report before calling the caller's listeners. Start, pause and reset share the playing,
 * firstStart and timing fields, so a pause only counts after a start, and reset makes the next
 * start a first start again. Tracking failures are caught and logged, so they never stop the
 * delegated call.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.tapsdk.tapad.log.TapADLogger;

import java.io.IOException;
import java.util.HashMap;

/**
 * 可观察的视频播放器 - 装饰器模式
 * 包装MediaPlayer并添加埋点事件
 */
public final class ObservableVideoPlayer implements VideoPlayer {
    /**
     * The delegate that does the real playback; pause reaches it only while the playing flag is
     * set, and every other method passes straight through.
     */
    public final VideoPlayer player;
    /**
     * These three ids are put into every event this class reports; adType also decides video_type
     * in the load-start event.
     */
    public final String requestId;
    public final String trackId;
    public final String adType;
    
    // 用于存储视频 URL
    public String videoUrl;

    // 播放会话跟踪
    public long playStartTime;
    /**
     * Sum of the finished pause intervals since the first start, subtracted from wall-clock time
     * to get the time actually played; reset clears it.
     */
    public long totalPausedDuration = 0;
    /**
     * When the latest pause began; 0 means no pause has happened since construction or reset.
     */
    public long pauseStartTime;
    /**
     * firstStart chooses between the first-start and resume branches of start(); playing is this
     * wrapper's own flag, set by start and cleared by pause and reset, not read from the delegate.
     */
    public boolean firstStart = true;
    public boolean playing = false;

    // 数据加载跟踪
    public long prepareStartTime;

    // 静音状态跟踪
    public float leftVolume = 1.0f;
    public float rightVolume = 1.0f;

    // 视频元数据
    public int videoDuration = 0;
    public int videoWidth = 0;
    public int videoHeight = 0;

    public ObservableVideoPlayer(VideoPlayer player, String requestId, String trackId, String adType) {
        this.player = player;
        this.requestId = requestId;
        this.trackId = trackId;
        this.adType = adType;
    }

    /**
     * Reports the load-start event before delegating, so it is sent even when the delegate's
     * setDataSource then throws IOException.
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        // 存储 URL
        this.videoUrl = uri != null ? uri.toString() : null;

        // 上报数据加载开始事件
        try {
            HashMap<String, Object> extraData = new HashMap<>();
            extraData.put("request_id", requestId);
            extraData.put("track_id", trackId);
            extraData.put("ad_type", adType);
            extraData.put("video_url", videoUrl);

            // 根据 adType 推断视频类型
            String videoType = "unknown";
            // Case-insensitive substring test, with "landscape" checked first, so an adType with
            // both words gives horizontal; for example "RewardLandscape" gives horizontal, and
            // null or neither word gives "unknown".
            if (adType != null) {
                if (adType.toLowerCase().contains("landscape")) {
                    videoType = "horizontal";
                } else if (adType.toLowerCase().contains("portrait")) {
                    videoType = "vertical";
                }
            }
            extraData.put("video_type", videoType);

            EventTracker.getInstance().trackEvent("ee77cdf1", extraData);
        } catch (Exception e) {
            TapADLogger.e("ObservableVideoPlayer: Error tracking video_load_start", e);
        }

        // 委托给原始player
        player.setDataSource(context, uri);
    }

    /**
     * Installs wrapped prepared and error listeners on the delegate and restarts the load timer,
     * so it should be called just before preparation for load_duration to mean anything.
     */
    @Override
    public void setPlayerListeners(MediaPlayer.OnPreparedListener onPreparedListener, MediaPlayer.OnErrorListener onErrorListener, MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        this.prepareStartTime = System.currentTimeMillis();
        // 包装OnPreparedListener
        MediaPlayer.OnPreparedListener wrappedOnPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 获取视频元数据
                if (mp != null) {
                    // A failed metadata read is caught and leaves the fields as they were, so the
                    // event and the caller's listener still run.
                    try {
                        videoDuration = mp.getDuration();
                        videoWidth = mp.getVideoWidth();
                        videoHeight = mp.getVideoHeight();
                    } catch (Exception e) {
                        TapADLogger.e("ObservableVideoPlayer: Error getting video metadata", e);
                    }
                }

                // 上报数据加载完成事件
                try {
                    // Example: listeners set at 10000 ms and onPrepared at 10350 ms give a
                    // load_duration of 350.
                    long loadDuration = System.currentTimeMillis() - prepareStartTime;
                    HashMap<String, Object> extraData = new HashMap<>();
                    extraData.put("request_id", requestId);
                    extraData.put("track_id", trackId);
                    extraData.put("ad_type", adType);
                    extraData.put("load_duration", loadDuration);

                    // 添加元数据
                    if (videoDuration > 0) {
                        extraData.put("video_duration", videoDuration);
                    }
                    // Width and height are added together, and only when both are positive.
                    if (videoWidth > 0 && videoHeight > 0) {
                        extraData.put("video_width", videoWidth);
                        extraData.put("video_height", videoHeight);
                    }

                    // 解析视频格式
                    extraData.put("video_format", parseVideoFormat(videoUrl));

                    EventTracker.getInstance().trackEvent("65cd374d", extraData);
                } catch (Exception e) {
                    TapADLogger.e("ObservableVideoPlayer: Error tracking video_load_complete", e);
                }

                // 调用原始listener
                if (onPreparedListener != null) {
                    // The caller's listener runs after the event is sent, with the same
                    // MediaPlayer.
                    onPreparedListener.onPrepared(mp);
                }
            }
        };

        // 包装OnErrorListener
        MediaPlayer.OnErrorListener wrappedOnErrorListener = new MediaPlayer.OnErrorListener() {
            // Returns false when no caller listener is set; under MediaPlayer's contract, a false
            // return lets the completion listener fire after the error.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 上报播放错误事件
                try {
                    HashMap<String, Object> extraData = new HashMap<>();
                    extraData.put("request_id", requestId);
                    extraData.put("track_id", trackId);
                    extraData.put("ad_type", adType);
                    extraData.put("error_code", what);
                    extraData.put("error_extra", extra);
                    // The readable text comes from getErrorMessage, next to the raw codes.
                    extraData.put("error_message", getErrorMessage(what, extra));

                    EventTracker.getInstance().trackEvent("05837947", extraData);
                } catch (Exception e) {
                    TapADLogger.e("ObservableVideoPlayer: Error tracking video_play_error", e);
                }

                // 调用原始listener
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        };

        // Only the prepared and error listeners are replaced; the size-changed listener goes to
        // the delegate as given.
        player.setPlayerListeners(wrappedOnPreparedListener, wrappedOnErrorListener, onVideoSizeChangedListener);
    }

    /**
     * Forwarded unchanged, so completion is neither tracked nor reflected in the playing flag.
     */
    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    @Override
    public void prepare() {
        player.prepare();
    }

    /**
     * The flags change only after player.start() returns, so a throw from the delegate leaves the
     * session state as it was.
     */
    @Override
    public void start() {
        // wasPlaying tells a resume from a repeated start; a start while already playing reports
        // nothing.
        boolean wasPlaying = playing;

        player.start();
        playing = true;

        if (firstStart) {
            // 首次播放
            firstStart = false;
            playStartTime = System.currentTimeMillis();

            // 上报播放开始事件
            try {
                HashMap<String, Object> extraData = new HashMap<>();
                extraData.put("request_id", requestId);
                extraData.put("track_id", trackId);
                extraData.put("ad_type", adType);
                extraData.put("video_url", videoUrl);
                // is_auto_play is put as true on this event.
                extraData.put("is_auto_play", true);

                // 添加视频时长
                if (videoDuration > 0) {
                    extraData.put("video_duration", videoDuration);
                }

                // 记录初始音量状态
                float avgVolume = (leftVolume + rightVolume) / 2;
                extraData.put("initial_volume_state", avgVolume > 0.01f ? 1 : 0);

                EventTracker.getInstance().trackEvent("d51a848b", extraData);
            } catch (Exception e) {
                TapADLogger.e("ObservableVideoPlayer: Error tracking video_play_start", e);
            }
        } else if (!wasPlaying) {
            // 恢复播放（从暂停状态恢复）
            if (pauseStartTime > 0) {
                totalPausedDuration += (System.currentTimeMillis() - pauseStartTime);
            }

            // 上报播放恢复事件
            try {
                HashMap<String, Object> extraData = new HashMap<>();
                extraData.put("request_id", requestId);
                extraData.put("track_id", trackId);
                extraData.put("ad_type", adType);
                // Example: first start at 1000, pause at 5000, start at 7000 gives
                // totalPausedDuration 2000, played_duration 7000-1000-2000 = 4000 and
                // pause_duration 2000.
                long playedDuration = playStartTime > 0 ? (System.currentTimeMillis() - playStartTime - totalPausedDuration) : 0;
                long pauseDuration = pauseStartTime > 0 ? (System.currentTimeMillis() - pauseStartTime) : 0;
                extraData.put("played_duration", playedDuration);
                extraData.put("pause_duration", pauseDuration);

                EventTracker.getInstance().trackEvent("80861c59", extraData);
            } catch (Exception e) {
                TapADLogger.e("ObservableVideoPlayer: Error tracking video_play_resume", e);
            }
        }
    }

    /**
     * Acts only when this wrapper's flag says playing; a pause before any start, or a second
     * pause, does not reach the delegate and reports nothing.
     */
    @Override
    public void pause() {
        if (playing) {
            player.pause();
            playing = false;
            pauseStartTime = System.currentTimeMillis();

            // 上报播放暂停事件
            try {
                HashMap<String, Object> extraData = new HashMap<>();
                extraData.put("request_id", requestId);
                extraData.put("track_id", trackId);
                extraData.put("ad_type", adType);
                // Example: first start at 1000 and a first pause at 5000 give played_duration
                // 4000.
                long playedDuration = playStartTime > 0 ? (System.currentTimeMillis() - playStartTime - totalPausedDuration) : 0;
                extraData.put("played_duration", playedDuration);
                // pause_reason is put as "user_action" on this event.
                extraData.put("pause_reason", "user_action");

                EventTracker.getInstance().trackEvent("39be1f99", extraData);
            } catch (Exception e) {
                TapADLogger.e("ObservableVideoPlayer: Error tracking video_play_pause", e);
            }
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // 检测音量变化
        if (Math.abs(leftVolume - this.leftVolume) > 0.01f || Math.abs(rightVolume - this.rightVolume) > 0.01f) {
            float oldAvgVolume = (this.leftVolume + this.rightVolume) / 2;
            float newAvgVolume = (leftVolume + rightVolume) / 2;

            this.leftVolume = leftVolume;
            this.rightVolume = rightVolume;

            try {
                HashMap<String, Object> extraData = new HashMap<>();
                extraData.put("request_id", requestId);
                extraData.put("track_id", trackId);
                extraData.put("ad_type", adType);
                extraData.put("volume_state", newAvgVolume > 0.01f ? 1 : 0);
                extraData.put("volume_level", (double) newAvgVolume);
                extraData.put("is_muted", newAvgVolume <= 0.01f);

                // 判断变化类型
                String changeType = "adjust";
                // Classified by the channel averages: (1,1) to (0,0) is mute, (0,0) to (0.5,0.5)
                // is unmute, and (1,1) to (0.5,0.5) is adjust.
                if (oldAvgVolume > 0.01f && newAvgVolume <= 0.01f) {
                    changeType = "mute";
                } else if (oldAvgVolume <= 0.01f && newAvgVolume > 0.01f) {
                    changeType = "unmute";
                }
                extraData.put("change_type", changeType);

                EventTracker.getInstance().trackEvent("0656ac2f", extraData);
            } catch (Exception e) {
                TapADLogger.e("ObservableVideoPlayer: Error tracking video_volume_change", e);
            }
        }

        // The delegate gets the volume whether or not a change was reported.
        player.setVolume(leftVolume, rightVolume);
    }

    /**
     * Reads the delegate's state, not the playing field.
     */
    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * videoUrl, the stored volume and the video metadata survive a reset.
     */
    @Override
    public void reset() {
        player.reset();
        // Together with firstStart, this makes the next start() take the first-start branch, not
        // the resume branch, and the pauses of the last playback no longer count.
        playing = false;
        firstStart = true;
        totalPausedDuration = 0;
        pauseStartTime = 0;
    }

    /**
     * Forwards only; the wrapper's session fields are left as they are.
     */
    @Override
    public void release() {
        player.release();
    }

    // ========== 辅助方法 ==========

    /**
     * 解析视频格式
     */
    public static String parseVideoFormat(String url) {
        // Suffix checks run first; the contains checks catch a query string, e.g. "clip.MP4?sig=1"
        // lowercases to contain ".mp4?" and gives mp4. Null and any other ending give "unknown".
        if (url == null) {
            return "unknown";
        }

        String lowerUrl = url.toLowerCase();
        if (lowerUrl.endsWith(".mp4")) {
            return "mp4";
        } else if (lowerUrl.endsWith(".m3u8")) {
            return "m3u8";
        } else if (lowerUrl.endsWith(".webm")) {
            return "webm";
        } else if (lowerUrl.endsWith(".mov")) {
            return "mov";
        } else if (lowerUrl.contains(".mp4?")) {
            return "mp4";
        } else if (lowerUrl.contains(".m3u8?")) {
            return "m3u8";
        }

        return "unknown";
    }

    /**
     * 获取错误消息描述
     */
    public static String getErrorMessage(int what, int extra) {
        // Joins a label for what and one for extra with ": ", e.g. (7, 42) gives "ERROR_7:
        // EXTRA_42", and MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO gives "MEDIA_ERROR_UNKNOWN:
        // IO_ERROR (network/file)".
        String whatMsg = "";
        String extraMsg = "";

        // Only the two MediaPlayer what constants get names; any other code is shown as its
        // number.
        switch (what) {
            case android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN:
                whatMsg = "MEDIA_ERROR_UNKNOWN";
                break;
            case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                whatMsg = "MEDIA_ERROR_SERVER_DIED";
                break;
            default:
                whatMsg = "ERROR_" + what;
                break;
        }

        // Matches the MediaPlayer extra constants and a set of fixed codes to labels;
        // Integer.MIN_VALUE and 0 share the NO_EXTRA_INFO label, and unmatched values are shown as
        // numbers.
        switch (extra) {
            case android.media.MediaPlayer.MEDIA_ERROR_IO:
                extraMsg = "IO_ERROR (network/file)";
                break;
            case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED:
                extraMsg = "MALFORMED_DATA";
                break;
            case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                extraMsg = "UNSUPPORTED_FORMAT";
                break;
            case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                extraMsg = "TIMED_OUT";
                break;
            case -1:
                extraMsg = "GENERAL_ERROR";
                break;
            case Integer.MIN_VALUE:
            case 0:
                extraMsg = "NO_EXTRA_INFO";
                break;
            case -38:
                extraMsg = "PERMISSION_DENIED";
                break;
            case -19:
                extraMsg = "DEVICE_NOT_FOUND";
                break;
            case -22:
                extraMsg = "INVALID_ARGUMENT";
                break;
            case 804:
                extraMsg = "HTTP_FORBIDDEN_OR_NOT_FOUND";
                break;
            case 805:
                extraMsg = "HTTP_SERVER_ERROR";
                break;
            default:
                extraMsg = "EXTRA_" + extra;
                break;
        }

        return whatMsg + ": " + extraMsg;
    }
}
