package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad of a bid answer, as the SDK's views and trackers read it.
 */
public class AdInfo {
    public String requestId;
    public String trackId;
    public String title;
    public String desc;
    public String iconUrl;
    public String logoUrl;
    public String deepLink;
    public int interactionType;
    public boolean downloadMode;
    public AppInfo appInfo;
    public InteractionInfo btnInteractionInfo;
    public TrackBackData trackBackData;
    public List<String> impressionUrls = new ArrayList<>();
    public String landingPageUrl;
    public MaterialInfo materialInfo = new MaterialInfo();

    public AdInfo() {
    }

    /** An ad of the bid answer, with the trace it is sent back with. */
    public AdInfo(TapAdResp.AdObject ad, TrackBackData trackBackData) {
        this.trackBackData = trackBackData;
        this.trackId = ad.getTrackId();
        this.title = ad.getTitle();
        this.desc = ad.getDescription();
        this.iconUrl = ad.getIconUrl();
        this.logoUrl = ad.getLogoUrl();
        this.deepLink = ad.getDeepLink();
        this.landingPageUrl = ad.getLandingPage();
        this.interactionType = ad.getInteractionType();
        this.btnInteractionInfo = new InteractionInfo();
        this.btnInteractionInfo.interactionType = ad.getBtnInteractionType();
        this.impressionUrls.addAll(ad.getImpressionUrlsList());
        for (TapAdResp.VideoObject video : ad.getVideosList()) {
            materialInfo.videos.add(new VideoInfo(video.getUrl(), video.getDuration()));
        }
        TapAdResp.AppObject app = ad.getApp();
        if (app != null) {
            appInfo = new AppInfo();
            appInfo.name = app.getName();
            appInfo.subtitle = app.getSubtitle();
            appInfo.iconUrl = app.getIconUrl();
            appInfo.packageName = app.getPackageName();
            appInfo.appSize = app.getSize();
            for (String url : app.getApkUrlsList()) {
                appInfo.apkUrls.add(new ApkUrlInfo(url));
            }
            // An ad that offers an app to install is a download ad.
            downloadMode = !appInfo.apkUrls.isEmpty();
        }
    }
}
