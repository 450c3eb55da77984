package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

/**
 * The SDK's record of the ads it loaded, by track id; the bid path registers each loaded ad.
 */
public final class AdRepository implements DownloadTracker.AdInfoSource {
    private static final AdRepository INSTANCE = new AdRepository();

    private final HashMap<String, AdInfo> ads = new HashMap<>();
    private final HashMap<String, AdType> types = new HashMap<>();

    public static AdRepository getInstance() {
        return INSTANCE;
    }

    public synchronized void register(AdInfo adInfo, AdType adType) {
        ads.put(adInfo.trackId, adInfo);
        types.put(adInfo.trackId, adType);
    }

    public synchronized AdInfo getAdInfo(String adId) {
        return ads.get(adId);
    }

    public synchronized AdType getAdType(String adId) {
        return types.get(adId);
    }
}
