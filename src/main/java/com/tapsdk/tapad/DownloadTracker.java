/*
 * Reports a download-initiated event for an ad looked up by its id. The AdInfoSource field is cast
 * to AdRepository to fetch both the ad and its ad type, and an ad that is missing or is not a
 * download ad produces no event. The event carries the track-back payload, track id, ad type,
 * package name, first APK URL and metadata that includes the app size, and it is sent only while
 * the shared EventTracker is enabled.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

import java.util.HashMap;
import java.util.List;

/**
 * 下载事件追踪器
 * <p>
 * 负责追踪下载相关的事件：download_initiated 等
 *
 */
public final class DownloadTracker {
    /**
     * 广告信息提供接口
     */
    public interface AdInfoSource {

    }

    public final AdInfoSource infoSource;

    /**
     * Accepting an AdRepository here is what lets the casts in trackDownloadInitiated succeed.
     */
    public DownloadTracker(AdRepository infoSource) {
        this.infoSource = infoSource;
    }
    
    /**
     * 追踪下载启动事件
     * <p>
     * 从 AdRepository 获取广告信息，构建元数据并上报
     *
     * @param adId 广告 ID
     */
    public final void trackDownloadInitiated(String adId) {
        AdInfo adInfo = ((AdRepository) infoSource).getAdInfo(adId);
        if (adInfo == null) return;
        
        AdType adType = ((AdRepository) infoSource).getAdType(adId);
        
        if (DownloadInfoUtil.isDownloadAd(adInfo)) {
            HashMap<String, Object> metaData = DownloadInfoUtil.buildMetadata(adInfo);
            metaData.put("app_size", DownloadInfoUtil.getAppSize(adInfo));
            
            EventTracker tracker = EventTracker.getInstance();
            String payload = adInfo.trackBackData.payload;
            String trackId = adInfo.trackId;
            String packageName = DownloadInfoUtil.getPackageName(adInfo);
            // 安全地访问嵌套字段，取第一个下载地址
            AppInfo appInfo = adInfo.appInfo;
            List<ApkUrlInfo> apkUrls;
            String downloadUrl;
            // A missing app info, a null URL list or an empty list all yield the literal "unknown"
            // instead of an exception.
            if (appInfo != null && (apkUrls = appInfo.apkUrls) != null && !apkUrls.isEmpty()) {
                downloadUrl = apkUrls.get(0).url;
            } else {
                downloadUrl = "unknown";
            }
            if (tracker.enabled) {
                // put takes the value first and the key second. Any exception while building or
                // sending the event is logged and swallowed, so a tracking failure never reaches
                // the caller.
                try {
                    tracker.trackEvent("95cbc47a",
                            new EventParamsBuilder()
                                    .trackBackData(payload)
                                    .trackId(trackId)
                                    .adType(adType)
                                    .put(packageName, "package_name")
                                    .put(downloadUrl, "download_url")
                                    .extras(metaData)
                                    .build());
                } catch (Exception e) {
                    TapADLogger.e("ObservabilityManager: Error tracking download_initiated", e);
                }
            }
        }
    }
}
