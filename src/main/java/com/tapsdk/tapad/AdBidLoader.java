/*
 * Builds ad bid requests, sends them, and turns the responses into ad objects the rest of the SDK
 * can use. loadAds is the entry point: it records tracking events, calls requestBidResponse, then
 * wraps each returned ad with its trace data and registers it. requestBidResponse collects app,
 * SDK, device, network, identity, location and environment data into nested protobuf messages and
 * posts them. preloadAds is a separate splash path: it drops the whole batch if any ad has
 * expired, asks the server which ads are preloadable, and marks both splash cache keys unusable
 * when nothing remains. The static flag controllerInitialized is shared by every instance.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.protobuf.GeneratedMessageLite;
import com.tapsdk.tapad.protobuf.Internal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdBidLoader {
    /**
     * Static and shared by every instance. It is set by the first requestBidResponse call that has
     * a custom controller, so location setup runs once per process after that.
     */
    public static volatile boolean controllerInitialized = false;

    /**
     * Holds the state behind the splash cache keys; markCacheKeyUnusable writes to it when a
     * preload fails.
     */
    public final SplashCacheManager splashCacheManager = SplashCacheManager.getInstance();
    public final TrackerHelper trackerHelper = new TrackerHelper();
    public final ArrayList pendingTrackIds = new ArrayList();

    /**
     * The leading "" makes both ids string-concatenated, not added, with no separator. For
     * example, mediaId 12 and spaceId 345 give "12345splashmap".
     */
    public static String buildSplashMapKey(long mediaId, long spaceId) {
        return ("" + mediaId + spaceId) + "splashmap";
    }

    /**
     * Same concatenation as buildSplashMapKey with a different suffix: mediaId 12 and spaceId 345
     * give "12345splashmaterial".
     */
    public static String buildSplashMaterialKey(long mediaId, long spaceId) {
        return ("" + mediaId + spaceId) + "splashmaterial";
    }

    /**
     * Only fields that are set go into the event: null strings are skipped, and so are
     * rewardAmount and minaId when they are 0 or negative.
     */
    public static void trackAdRequest(AdRequest adRequest, AdType adType) {
        // Every exception is caught and only logged, so a tracking failure never stops the ad
        // request that follows.
        try {
            HashMap params = new HashMap();
            if (adRequest.extra1 != null) {
                params.put("extra1", adRequest.extra1);
            }
            if (adRequest.userId != null) {
                params.put("userId", adRequest.userId);
            }
            if (adRequest.rewardName != null) {
                params.put("rewardName", adRequest.rewardName);
            }
            if (adRequest.rewardAmount > 0) {
                params.put("rewardAmount", adRequest.rewardAmount);
            }
            if (adRequest.query != null) {
                params.put("query", adRequest.query);
            }
            if (adRequest.minaId > 0) {
                params.put("mina_id", adRequest.minaId);
            }
            EventTracker.getInstance().trackRequest(adRequest.requestId, adRequest.spaceId, adType, params);
        } catch (Exception e) {
            TapADLogger.e("Error tracking ad_request with type", e);
        }
    }

    /**
     * Called in pairs by preloadAds, once for the material key and once for the map key, so that
     * neither splash cache entry is used after a failed preload.
     */
    public final void markCacheKeyUnusable(String cacheKey) {
        // Every cache key is passed on with state 2.
        this.splashCacheManager.updateState(cacheKey, 2);
    }

    /**
     * Returns only the ads the preload endpoint accepts, in their original order. It throws
     * RuntimeException("no ad") when the server accepts none. The headers and query params sent
     * are empty maps.
     */
    public final ArrayList preloadAds(
            Internal.ProtobufList adObjectList,
            AdRequest adRequest,
            TapAdConfig tapAdConfig,
            TapAdResp.BidResponse bidResponse) {
        ArrayList trackIds = new ArrayList();

        int idx;
        // First pass: checks expiry and collects each track id in list order. Example: expireTime
        // 1000 at current second 1001 gives 1 > 0, so the batch is rejected.
        for (idx = 0; idx < adObjectList.size(); ++idx) {
            TapAdResp.AdObject ado = (TapAdResp.AdObject) adObjectList.get(idx);
            // expiry time is in seconds
            long current = System.currentTimeMillis() / 1000L;
            // A strictly greater check means an ad whose expire time equals the current second
            // still counts as valid. One expired ad stops the whole batch: both cache keys are
            // marked unusable and the method throws before the preload call is made.
            if (current - ado.getExpireTime() > 0L) {
                this.markCacheKeyUnusable(buildSplashMaterialKey(tapAdConfig.mMediaId,
                        adRequest.spaceId));
                this.markCacheKeyUnusable(buildSplashMapKey(tapAdConfig.mMediaId, adRequest.spaceId));
                throw new RuntimeException("no ad");
            }

            // The track ids collected here become the JSON body below and are matched against the
            // server's reply in the second pass.
            trackIds.add(ado.getTrackId());
        }

        ApiClient apiClient = ApiClientProvider.Holder.INSTANCE.getClient("TapAdSDK");
        HashMap<String, String> headers = new HashMap();
        HashMap<String, String> params = new HashMap();
        JSONObject jsonObject = new JSONObject();

        // A JSONException is only logged, so the request is still posted with whatever fields were
        // put before the failure.
        try {
            jsonObject.put("device_id", DeviceIdManager.INSTANCE.getDeviceId());
            jsonObject.put("media_id", tapAdConfig.mMediaId);
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < trackIds.size(); ++i) {
                jsonArray.put((String) trackIds.get(i));
            }
            jsonObject.put("track_id", jsonArray);
        } catch (JSONException e) {
            TapADLogger.e(e.getMessage(), e);
        }

        // The parser turns the reply into the set of track ids the server accepts for preload.
        HashSet preloadTrackIds = apiClient.post(new PreloadResponseParser(), "/ad-config/pre_load", headers, params, jsonObject);
        // An empty reply invalidates both splash cache keys, the same way an expired ad does.
        if (preloadTrackIds.size() == 0) {
            this.markCacheKeyUnusable(buildSplashMaterialKey(tapAdConfig.mMediaId,
                    adRequest.spaceId));
            this.markCacheKeyUnusable(buildSplashMapKey(tapAdConfig.mMediaId, adRequest.spaceId));
            throw new RuntimeException("no ad");
        } else {
            ArrayList adInfos = new ArrayList();
            // Second pass: keeps each ad whose track id the server returned. Each kept ad is
            // wrapped with the bid response's trace id, trace data and the request's space id.
            for (idx = 0; idx < adObjectList.size(); ++idx) {
                TapAdResp.AdObject ado = (TapAdResp.AdObject) adObjectList.get(idx);
                if (preloadTrackIds.contains(ado.getTrackId())) {
                    adInfos.add(new AdInfo(ado, new TrackBackData(
                            bidResponse.getTraceId(),
                            bidResponse.getTraceData(),
                            adRequest.spaceId
                    )));
                }
            }

            // Reached only when the server returned ids that match none of the ads. The cache keys
            // are not marked unusable on this path.
            if (adInfos.size() == 0) {
                throw new RuntimeException("no ad");
            } else {
                return adInfos;
            }
        }
    }

    /**
     * Never throws to the caller: an error anywhere in the request or the wrapping ends with an
     * empty list. Callers therefore cannot tell "no ads" from "failed" by the return value alone.
     */
    public static ArrayList loadAds(AdRequest adRequest, TapAdConfig tapAdConfig, AdType adType) {
        // The request is tracked before any network work, so it is recorded even when the bid
        // fails.
        trackAdRequest(adRequest, adType);
        String requestId = adRequest.requestId;
        try {
            HashMap params = (new EventParamsBuilder())
                    .put(requestId, "request_id")
                    .build();
            EventTracker.getInstance().trackEvent("3102deb2", params);
        } catch (Exception e) {
            TapADLogger.e("Error tracking ad_parse_start", e);
        }

        // Taken before requestBidResponse runs, so both parse_time values below include the
        // network round trip.
        long parseStartTime = System.currentTimeMillis();

        try {
            // If this returns null, the getAdsList call below throws NullPointerException, which
            // the catch turns into an error event and an empty list.
            TapAdResp.BidResponse bidResponse = requestBidResponse(adRequest, tapAdConfig);
            ArrayList result = new ArrayList();

            for (TapAdResp.AdObject ado : bidResponse.getAdsList()) {
                AdInfo adInfo = new AdInfo(ado, new TrackBackData(
                        bidResponse.getTraceId(),
                        bidResponse.getTraceData(),
                        adRequest.spaceId
                ));

                result.add(adInfo);
                // Each ad is registered with the ad type it was requested for, so later lookups
                // can find it.
                AdRepository.getInstance().register(adInfo, adType);
                // The cache pairs the wrapper with its raw protobuf object, holding both through
                // weak references.
                AdObjectCache.adObjectMap.put(new WeakReference<>(adInfo), new WeakReference<>(ado));
            }

            long parseDuration = System.currentTimeMillis() - parseStartTime;
            // Tracked as a success even when the response had no ads; ad_count is then 0.
            trackParseSuccess(result.size(), parseDuration, adRequest.requestId);
            return result;
        } catch (Throwable e) {
            long parseDuration = System.currentTimeMillis() - parseStartTime;
            String errorMessage = e.getMessage();
            try {
                HashMap params = (new EventParamsBuilder())
                        .put(requestId, "request_id")
                        .put(Integer.valueOf(-1), "error_code")
                        .put(errorMessage, "error_message")
                        .put(parseDuration, "parse_time")
                        .build();
                EventTracker.getInstance().trackEvent("5716f0fa", params);
            } catch (Exception e1) {
                TapADLogger.e("Error tracking ad_parse_error", e1);
            }

            // Reported with an empty detail map after the tracking event, whether or not that
            // event could be sent.
            ErrorReporter.reportInternalError(
                    ErrorType.FAIL_TO_GET_AD_INFO,
                    e,
                    Collections.emptyMap()
            );
            // A fresh empty list, so a caller that adds to the result does not touch shared state.
            return new ArrayList();
        }
    }

    /**
     * Blocking call that performs the bid request on the calling thread. It returns the response,
     * which may be null, or throws RuntimeException wrapping any exception from the network call.
     */
    public static TapAdResp.BidResponse requestBidResponse(
            AdRequest adRequest,
            TapAdConfig tapAdConfig) {
        // Any failure while preparing the user agent is ignored; the fallback further down covers
        // a missing value.
        try {
            UserAgentManager.Holder.INSTANCE.init();
        } catch (Throwable ignored) {
        }

        // Location and app-list setup happen only when a custom controller is configured. The app
        // list is loaded on every call, while location setup happens once.
        if (tapAdConfig != null && tapAdConfig.mCustomController != null) {
            if (!controllerInitialized) {
                controllerInitialized = true;
                // With location allowed, a real fix is requested. Otherwise the controller's own
                // location is stored with time 0.
                if (tapAdConfig.mCustomController.isCanUseLocation()) {
                    LocationProvider.Holder.instance.requestLocation();
                } else {
                    LocationProvider locationProvider = LocationProvider.Holder.instance;
                    locationProvider.customLocation = tapAdConfig.mCustomController.getTapAdLocation();
                    locationProvider.locationTime = 0L;
                }
            }

            // The same alist flag later decides whether installed packages go into the device
            // object.
            boolean whetherAlist = tapAdConfig.mCustomController.alist();
            AppListManager.Holder.INSTANCE.load(whetherAlist, new AppListCallback());
        }
        // Config errors and a null config are only logged or ignored, so the bid request is still
        // built and sent.
        try {
            AdConfigManager adConfigManager = AdConfigManager.Holder.INSTANCE;
            RemoteConfig adConfig;
            // The manager is locked while the config is read, so concurrent requests do not read
            // it at the same moment.
            synchronized (adConfigManager) {
                adConfig = adConfigManager.getConfig(tapAdConfig, false);
            }
            if (adConfig == null) {
                TapADLogger.e("configuration is null");
            }
        } catch (Throwable ignored) {
        }
        // Each setter below writes to builder.instance directly. The copyOnWrite call before it,
        // from protobuf-lite, gives the builder its own copy first, so a message already returned
        // by build() is not changed.
        GeneratedMessageLite.Builder<TapAdReq.AppObject> appObjectBuilder = TapAdReq.AppObject.newBuilder();
        String packageName = DeviceUtils.getPackageName(AppContextHolder.context);
        appObjectBuilder.copyOnWrite();
        TapAdReq.AppObject.setPackageName(appObjectBuilder.instance, packageName);
        String name = DeviceUtils.getAppName(AppContextHolder.context);
        appObjectBuilder.copyOnWrite();
        TapAdReq.AppObject.setAppName(appObjectBuilder.instance, name);
        String versionName = AppInfoUtils.getVersionName(AppContextHolder.context);
        appObjectBuilder.copyOnWrite();
        TapAdReq.AppObject.setAppVersion(appObjectBuilder.instance, versionName);

        // Channel fields are set only when non-empty, so they are absent from the request rather
        // than sent as empty strings.
        if (!TextUtils.isEmpty(tapAdConfig.gameChannel)) {
            String gameChannelString = tapAdConfig.gameChannel;
            appObjectBuilder.copyOnWrite();
            TapAdReq.AppObject.setGameChannel(appObjectBuilder.instance, gameChannelString);
        }

        if (!TextUtils.isEmpty(tapAdConfig.aggregationChannel)) {
            String aggregationChannel = tapAdConfig.aggregationChannel;
            appObjectBuilder.copyOnWrite();
            TapAdReq.AppObject.setAggregationChannel(appObjectBuilder.instance, aggregationChannel);
        }

        TapAdReq.AppObject appObject = appObjectBuilder.build();
        // The SDK version and platform setters take no value; what they write is fixed inside the
        // message class.
        GeneratedMessageLite.Builder<TapAdReq.SdkObject> sdkObjectBuilder = TapAdReq.SdkObject.newBuilder();
        sdkObjectBuilder.copyOnWrite();
        TapAdReq.SdkObject.setSdkVersion(sdkObjectBuilder.instance);
        sdkObjectBuilder.copyOnWrite();
        TapAdReq.SdkObject.setSdkPlatform(sdkObjectBuilder.instance);
        TapAdReq.SdkObject sdkObject = sdkObjectBuilder.build();
        GeneratedMessageLite.Builder<TapAdReq.MediaObject> mediaObjectBuilder = TapAdReq.MediaObject.newBuilder();
        long mediaId = tapAdConfig.mMediaId;
        mediaObjectBuilder.copyOnWrite();
        TapAdReq.MediaObject.setMediaId(mediaObjectBuilder.instance, mediaId);
        mediaObjectBuilder.copyOnWrite();
        TapAdReq.MediaObject.setApp(mediaObjectBuilder.instance, appObject);
        mediaObjectBuilder.copyOnWrite();
        TapAdReq.MediaObject.setSdk(mediaObjectBuilder.instance, sdkObject);
        TapAdReq.MediaObject mediaObject = mediaObjectBuilder.build();
        // The device id is set only when non-null. Open id and client id below are set only when
        // non-empty.
        String deviceId = DeviceIdManager.INSTANCE.getDeviceId();
        GeneratedMessageLite.Builder<TapAdReq.TapIds> tapIdsBuilder = TapAdReq.TapIds.newBuilder();
        if (deviceId != null) {
            tapIdsBuilder.copyOnWrite();
            TapAdReq.TapIds.setDeviceId(tapIdsBuilder.instance, deviceId);
        }

        // Open id lookup takes two steps: first the account store's JSON, then a stored account
        // JSON in shared preferences if the first gave nothing. Any parse error along the way
        // leaves it empty.
        String openId = "";
        try {
            JSONObject accountJson = new JSONObject(AccountStore.getAccountJson());
            if (accountJson.has("openid")) {
                openId = accountJson.getString("openid");
            }
        } catch (JSONException ignored) {
        }

        if (openId == null || openId.length() == 0) {
            try {
                SharedPreferences sharedPreferences = AppContextHolder.context.getSharedPreferences(
                        "taptap_sharepreference",
                        Context.MODE_PRIVATE
                );
                // An empty stored string fails to parse as JSON; the Throwable catch absorbs that,
                // and openId keeps its previous value.
                String accountJSONObjectStr = sharedPreferences.getString("taptap_account", "");
                JSONObject accountJSONObject = new JSONObject(accountJSONObjectStr);
                openId = accountJSONObject.optString("openid");
            } catch (Throwable ignored) {
            }
        }

        if (!TextUtils.isEmpty(openId)) {
            tapIdsBuilder.copyOnWrite();
            TapAdReq.TapIds.setOpenId(tapIdsBuilder.instance, openId);
        }

        String taptapClientId = tapAdConfig.mTapClientId;
        if (!TextUtils.isEmpty(taptapClientId)) {
            tapIdsBuilder.copyOnWrite();
            TapAdReq.TapIds.setClientId(tapIdsBuilder.instance, taptapClientId);
        }

        // The tap ids are built and attached here; the hardware identifiers below are added to the
        // same builder afterwards.
        GeneratedMessageLite.Builder<TapAdReq.DeviceIds> deviceIdsBuilder = TapAdReq.DeviceIds.newBuilder();
        deviceIdsBuilder.copyOnWrite();
        TapAdReq.DeviceIds.setTapIds(deviceIdsBuilder.instance,
                tapIdsBuilder.build());

        // width is always reported as the longer side
        DisplayMetrics displayMetrics = AppContextHolder.context.getResources().getDisplayMetrics();
        // Example: a portrait screen of 1080x2340 is reported as width 2340 and height 1080.
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            height = displayMetrics.widthPixels;
            width = displayMetrics.heightPixels;
        }

        // The value supplied by the developer is the default. When phone-state access is allowed
        // it is replaced by the IMEI read from the device, even if that read returns empty.
        String imei = tapAdConfig.mCustomController.getDevImei();
        if (tapAdConfig.mCustomController.isCanUsePhoneState()) {
            imei = DeviceUtils.getImei(AppContextHolder.context);
        }

        // Each identifier below, when present, is sent both raw and as a lowercase hash of the raw
        // value.
        if (!TextUtils.isEmpty(imei)) {
            deviceIdsBuilder.copyOnWrite();
            TapAdReq.DeviceIds.setImei(deviceIdsBuilder.instance, imei);
            String imeiHash = HashUtils.hash(imei).toLowerCase();
            deviceIdsBuilder.copyOnWrite();
            TapAdReq.DeviceIds.setImeiHash(deviceIdsBuilder.instance, imeiHash);
        }

        String oaid = DeviceUtils.getOaid(AppContextHolder.context, tapAdConfig);
        if (!TextUtils.isEmpty(oaid)) {
            deviceIdsBuilder.copyOnWrite();
            TapAdReq.DeviceIds.setOaid(deviceIdsBuilder.instance, oaid);
            String oaidHash = HashUtils.hash(oaid).toLowerCase();
            deviceIdsBuilder.copyOnWrite();
            TapAdReq.DeviceIds.setOaidHash(deviceIdsBuilder.instance, oaidHash);
        }

        DeviceIdProvider deviceIdProvider = DeviceIdProvider.Holder.INSTANCE;
        String androidId = deviceIdProvider.getAndroidId();
        if (!TextUtils.isEmpty(androidId)) {
            deviceIdsBuilder.copyOnWrite();
            TapAdReq.DeviceIds.setAndroidId(deviceIdsBuilder.instance, androidId);
            String androidIdHash = HashUtils.hash(androidId).toLowerCase();
            deviceIdsBuilder.copyOnWrite();
            TapAdReq.DeviceIds.setAndroidIdHash(deviceIdsBuilder.instance, androidIdHash);
        }

        // Set without an emptiness check, unlike the other identifiers.
        String extraId = deviceIdProvider.extraIdSource.getValue();
        deviceIdsBuilder.copyOnWrite();
        TapAdReq.DeviceIds.setExtraId(deviceIdsBuilder.instance, extraId);

        int connectType;
        try {
            // The connect type arrives as a string. A non-numeric value falls back to 0, which
            // maps to unknown.
            connectType = Integer.parseInt(NetworkUtils.getConnectType(AppContextHolder.context));
        } catch (Exception ignored) {
            connectType = 0;
        }

        GeneratedMessageLite.Builder<TapAdReq.NetworkObject> networkObjectBuilder = TapAdReq.NetworkObject.newBuilder();
        ConnectType networkType;
        // Example: "6" maps to 4G. Any code above 7 or below 0 also lands on unknown through
        // default.
        switch (connectType) {
            case 0:
            default:
                networkType = ConnectType.ConnectType_unknown;
                break;
            case 1:
                networkType = ConnectType.ConnectType_ethernet;
                break;
            case 2:
                networkType = ConnectType.ConnectType_wifi;
                break;
            case 3:
                networkType = ConnectType.ConnectType_mobile;
                break;
            case 4:
                networkType = ConnectType.ConnectType_2G;
                break;
            case 5:
                networkType = ConnectType.ConnectType_3G;
                break;
            case 6:
                networkType = ConnectType.ConnectType_4G;
                break;
            case 7:
                networkType = ConnectType.ConnectType_5G;
        }

        networkObjectBuilder.copyOnWrite();
        TapAdReq.NetworkObject.setConnectType(networkObjectBuilder.instance, networkType);
        TapAdReq.NetworkObject networkObject = networkObjectBuilder.build();
        GeneratedMessageLite.Builder<TapAdReq.DeviceObject> deviceObjectBuilder = TapAdReq.DeviceObject.newBuilder();
        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setOsType(deviceObjectBuilder.instance);

        // A missing OS release is sent as "unknown", while the other missing Build fields below
        // are sent as empty strings.
        String os = Build.VERSION.RELEASE == null ? "unknown" : Build.VERSION.RELEASE;
        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setOsVersion(deviceObjectBuilder.instance, os);

        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Example: a 45-character model name is sent as its first 40 characters.
        if (model.length() > 40) {
            model = model.substring(0, 40);
        }

        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setModel(deviceObjectBuilder.instance, model);

        String osName = DeviceUtils.getOsName();
        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setOsName(deviceObjectBuilder.instance, osName);

        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setBuildFingerprint(deviceObjectBuilder.instance, fingerprint);

        String product = Build.PRODUCT == null ? "" : Build.PRODUCT;
        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setProduct(deviceObjectBuilder.instance, product);

        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setManufacturer(deviceObjectBuilder.instance, manufacturer);

        String device = Build.DEVICE == null ? "" : Build.DEVICE;
        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setDevice(deviceObjectBuilder.instance, device);

        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE;
        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setHardware(deviceObjectBuilder.instance, hardware);

        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setScreenWidth(deviceObjectBuilder.instance, width);

        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setScreenHeight(deviceObjectBuilder.instance, height);

        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setNetwork(deviceObjectBuilder.instance, networkObject);

        TapAdReq.DeviceIds deviceIds = deviceIdsBuilder.build();
        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setDeviceIds(deviceObjectBuilder.instance, deviceIds);

        // "personal_ads_type" value "0" turns personalized ads off
        String settingsJson = tapAdConfig.data;
        boolean settingsEmpty = TextUtils.isEmpty(settingsJson);
        String personalAdsType = null;
        // The data is parsed only when it is at most 500 characters long. Longer data or a parse
        // error leaves personalAdsType null, which means the default model. If several entries
        // match, the last one wins.
        if (!settingsEmpty && !TextUtils.isEmpty("personal_ads_type") && settingsJson.length() <= 500) {
            try {
                JSONArray json = new JSONArray(settingsJson);
                for (int i = 0; i < json.length(); ++i) {
                    JSONObject obj = json.optJSONObject(i);
                    if (obj != null
                            && "personal_ads_type".equals(obj.optString("name"))
                            && obj.has("value")) {
                        personalAdsType = obj.optString("value", null);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        AdModel adModel;
        // Only the exact string "0" disables personalization. Null, "1" or any other value keeps
        // the default model.
        if (!"0".equals(personalAdsType)) {
            adModel = AdModel.ADmodel_default;
        } else {
            adModel = AdModel.ADModel_intelligence_advertisement_Off;
        }

        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setAdModel(deviceObjectBuilder.instance, adModel);

        DeviceType deviceType;
        // Tablet detection decides between pad and mobile; no other device type is produced here.
        if (DeviceUtils.isTablet(AppContextHolder.context)) {
            deviceType = DeviceType.DeviceType_pad;
        } else {
            deviceType = DeviceType.DeviceType_mobile;
        }

        deviceObjectBuilder.copyOnWrite();
        TapAdReq.DeviceObject.setDeviceType(deviceObjectBuilder.instance, deviceType);

        // a located position wins over the one given by the custom controller
        LocationProvider locationProvider = LocationProvider.Holder.instance;
        TapAdLocation currentLocation = locationProvider.location;
        Pair<TapAdLocation, Long> locationPair = Pair.create(
                currentLocation == null ? locationProvider.customLocation : currentLocation,
                locationProvider.locationTime);

        // Only latitude and longitude go into the geo object. With neither a located nor a custom
        // position, no geo is sent.
        if (locationPair != null && locationPair.first != null) {
            GeneratedMessageLite.Builder<TapAdReq.GeoObject> geoObjectBuilder = TapAdReq.GeoObject.newBuilder();
            double latitude = locationPair.first.latitude;
            geoObjectBuilder.copyOnWrite();
            TapAdReq.GeoObject.setLatitude(geoObjectBuilder.instance, latitude);

            double longitude = locationPair.first.longitude;
            geoObjectBuilder.copyOnWrite();
            TapAdReq.GeoObject.setLongitude(geoObjectBuilder.instance, longitude);

            TapAdReq.GeoObject geoObject = geoObjectBuilder.build();
            deviceObjectBuilder.copyOnWrite();
            TapAdReq.DeviceObject.setGeo(deviceObjectBuilder.instance, geoObject);
        }

        // Installed packages are sent only when the controller allows it and the app list manager
        // has at least one name.
        if (tapAdConfig.mCustomController.alist()) {
            AppListManager appListManager = AppListManager.Holder.INSTANCE;
            String[] packageNames;
            if (appListManager.packageNames != null && !appListManager.packageNames.isEmpty()) {
                packageNames = new String[appListManager.packageNames.size()];
                appListManager.packageNames.toArray(packageNames);
            } else {
                packageNames = new String[0];
            }
            if (packageNames.length > 0) {
                List packages = Arrays.asList(packageNames);
                deviceObjectBuilder.copyOnWrite();
                TapAdReq.DeviceObject.setInstalledPackages(deviceObjectBuilder.instance, packages);
            }
        }

        // If no user agent is stored for the SDK's key, a fixed SDK string is used, but only when
        // that key is supported. Otherwise no user agent field is set.
        String userAgent = UserAgentManager.Holder.INSTANCE.getUserAgent(SdkInfo.userAgentKey);
        if (TextUtils.isEmpty(userAgent)) {
            String userAgentKey = SdkInfo.userAgentKey;
            userAgent = "";
            if (!TextUtils.isEmpty(userAgentKey) && UserAgentManager.isSupported(userAgentKey)) {
                userAgent = "TapADNSdk/4.2.8.0";
            }
        }

        if (!TextUtils.isEmpty(userAgent)) {
            deviceObjectBuilder.copyOnWrite();
            TapAdReq.DeviceObject.setUserAgent(deviceObjectBuilder.instance, userAgent);
        }

        TapAdReq.DeviceObject deviceObject = deviceObjectBuilder.build();
        GeneratedMessageLite.Builder<TapAdReq.ImpressionObject> impressionBuilder = TapAdReq.ImpressionObject.newBuilder();
        // The space id is always set. Query and mina id are added only when non-empty or positive.
        long spaceId = adRequest.spaceId;
        impressionBuilder.copyOnWrite();
        TapAdReq.ImpressionObject.setSpaceId(impressionBuilder.instance, spaceId);
        if (!TextUtils.isEmpty(adRequest.query)) {
            String query = adRequest.query;
            impressionBuilder.copyOnWrite();
            TapAdReq.ImpressionObject.setQuery(impressionBuilder.instance, query);
        }

        if (adRequest.minaId > 0L) {
            long minaId = adRequest.minaId;
            impressionBuilder.copyOnWrite();
            TapAdReq.ImpressionObject.setMinaId(impressionBuilder.instance, minaId);
        }

        // Holds two flags as JSON: runtime_environment is 1 when the sandbox system property
        // exists, and installed_wx is 1 only when the package is found with a signature the
        // checker accepts.
        String extJson = "";
        try {
            JSONObject extObject = new JSONObject();
            if (System.getProperties().get("flag_running_in_sandbox") != null) {
                extObject.put("runtime_environment", 1);
            } else {
                extObject.put("runtime_environment", 0);
            }

            boolean isWXInstalled;
            try {
                boolean installAndSign;
                try {
                    // A missing package throws here and is treated as not installed, as is any
                    // other exception.
                    PackageInfo pi = AppContextHolder.context.getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_SIGNATURES);
                    if (pi != null) {
                        installAndSign = WxSignatureChecker.isValid(pi.signatures);
                    } else {
                        installAndSign = false;
                    }
                } catch (Exception e) {
                    installAndSign = false;
                }
                isWXInstalled = installAndSign;
            } catch (Throwable e) {
                TapADLogger.e("WXUtil isWXInstalledThroughOpenSDK error:" + e.getMessage());
                isWXInstalled = false;
            }

            if (isWXInstalled) {
                extObject.put("installed_wx", 1);
            } else {
                extObject.put("installed_wx", 0);
            }

            extJson = extObject.toString();
        } catch (JSONException e) {
            TapADLogger.e("Get sandbox Environment Error");
        }

        // The API version setter takes no value; its content is fixed inside the message class.
        GeneratedMessageLite.Builder<TapAdReq.BidRequest> bidRequestBuilder = TapAdReq.BidRequest.newBuilder();
        bidRequestBuilder.copyOnWrite();
        TapAdReq.BidRequest.setApiVersion(bidRequestBuilder.instance);
        bidRequestBuilder.copyOnWrite();
        TapAdReq.BidRequest.setMedia(bidRequestBuilder.instance, mediaObject);
        String bidRequestId = adRequest.requestId;
        bidRequestBuilder.copyOnWrite();
        TapAdReq.BidRequest.setRequestId(bidRequestBuilder.instance, bidRequestId);
        bidRequestBuilder.copyOnWrite();
        TapAdReq.BidRequest.setDevice(bidRequestBuilder.instance, deviceObject);
        // At the bid request level the mina id is set even when 0, unlike the impression where it
        // is set only when positive.
        long minaIdVal = adRequest.minaId;
        bidRequestBuilder.copyOnWrite();
        TapAdReq.BidRequest.setMinaId(bidRequestBuilder.instance, minaIdVal);
        bidRequestBuilder
                .copyOnWrite();
        TapAdReq.BidRequest.setImpression(bidRequestBuilder.instance,
                impressionBuilder.build());

        // Empty when building the JSON failed, in which case the extra JSON field is left out.
        if (extJson.length() > 0) {
            bidRequestBuilder.copyOnWrite();
            TapAdReq.BidRequest.setExtraJson(bidRequestBuilder.instance, extJson);
        }

        // A failure here is logged and the bid still goes out without the AdnDevice part.
        try {
            AdnDeviceManager adnDeviceManager = AdnDeviceManager.getInstance(AppContextHolder.context);
            TapAdReq.AdnDevice adnDevice = adnDeviceManager.buildAdnDevice();
            if (adnDevice != null) {
                bidRequestBuilder.copyOnWrite();
                TapAdReq.BidRequest.setAdnDevice(bidRequestBuilder.instance, adnDevice);
            }
        } catch (Throwable e) {
            TapADLogger.e("Failed to build AdnDevice: " + e.getMessage());
        }

        TapAdReq.BidRequest bidRequest = bidRequestBuilder.build();
        ApiClient apiClient = ApiClientProvider.Holder.INSTANCE.getClient("TapAdSDK");
        HashMap headers = new HashMap();
        HashMap queryParams = new HashMap();

        // The request event is sent before the timer starts, so its own cost is not part of the
        // measured latency.
        try {
            HashMap params = (new EventParamsBuilder())
                    .put(adRequest.requestId, "request_id")
                    .put("/bid/adn_sdk/api_v2", "endpoint")
                    .put("POST", "method")
                    .build();
            EventTracker.getInstance().trackEvent("566ea026", params);
        } catch (Exception e) {
            TapADLogger.e("Error tracking ad_network_request", e);
        }

        long startTime = System.currentTimeMillis();
        try {
            // The same empty header and query maps are used for every bid. Latency covers only
            // this call.
            TapAdResp.BidResponse response = apiClient.requestBid(headers, queryParams, bidRequest);
            long latency = System.currentTimeMillis() - startTime;
            trackNetworkSuccess(adRequest.requestId, latency);

            // A non-empty adn_did from the server is saved. It is then available to buildAdnDevice
            // for later requests, and a save failure does not affect the returned response.
            if (response != null && response.hasAdnDevice()) {
                try {
                    TapAdReq.AdnDevice adnResponse = response.getAdnDevice();
                    if (adnResponse != null && !TextUtils.isEmpty(adnResponse.getAdnDid())) {
                        String adnDeviceId = adnResponse.getAdnDid();
                        AdnDeviceManager adnDeviceManager = AdnDeviceManager.getInstance(AppContextHolder.context);
                        adnDeviceManager.saveAdnDid(adnDeviceId);
                    }
                } catch (Throwable saveError) {
                    TapADLogger.e("Failed to save adn_did from BidResponse: " + saveError.getMessage());
                }
            }

            return response;
        } catch (Exception requestError) {
            long latency = System.currentTimeMillis() - startTime;
            String errorMessage = requestError.getMessage();

            try {
                HashMap params = (new EventParamsBuilder())
                        .put(adRequest.requestId, "request_id")
                        .put(Integer.valueOf(-1), "error_code")
                        .put("network_exception", "error_type")
                        .put(errorMessage, "error_message")
                        .put(latency, "network_latency")
                        .build();
                EventTracker.getInstance().trackEvent("52bbe12d", params);
            } catch (Exception e) {
                TapADLogger.e("Error tracking ad_network_error", e);
            }

            // Wrapping in RuntimeException lets the checked exception leave this method. loadAds
            // catches it and returns an empty list.
            throw new RuntimeException(requestError);
        }
    }

    /**
     * The response code is always 200 and the response size always 0 here, whatever the actual
     * response was. Tracking errors are only logged.
     */
    public static void trackNetworkSuccess(String requestId, long latency) {
        try {
            HashMap params = (new EventParamsBuilder())
                    .put(requestId, "request_id")
                    .put(Integer.valueOf(200), "response_code")
                    .put(latency, "network_latency")
                    .put(0L, "response_size")
                    .build();

            EventTracker.getInstance().trackEvent("bbf13651", params);
        } catch (Exception e) {
            TapADLogger.e("Error tracking ad_network_success", e);
        }
    }

    /**
     * Called by loadAds only after every ad has been wrapped and registered. parseTime includes
     * the network request.
     */
    public static void trackParseSuccess(int adCount, long parseTime, String requestId) {
        try {
            HashMap params = (new EventParamsBuilder())
                    .put(requestId, "request_id")
                    .put(Integer.valueOf(adCount), "ad_count")
                    .put(parseTime, "parse_time")
                    .build();
            EventTracker.getInstance().trackEvent("75da1ce4", params);
        } catch (Exception e) {
            TapADLogger.e("Error tracking ad_parse_success", e);
        }
    }

}
