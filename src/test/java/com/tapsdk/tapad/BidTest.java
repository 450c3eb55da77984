package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.tapsdk.stub.AdServer;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BidTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AdServer server;
    private boolean canUseLocation;
    private TapAdConfig config;

    @Before
    public void startServerAndSdk() throws Exception {
        server = new AdServer();
        server.start(0);
        UrlConfig.baseUrl = server.url();
        AdBidLoader.controllerInitialized = false;
        LocationProvider.Holder.instance.location = null;
        config = new TapAdConfig.Builder()
                .withMediaId(1000)
                .withCustomController(new TapAdCustomController() {
                    @Override
                    public boolean isCanUseLocation() {
                        return canUseLocation;
                    }
                })
                .build();
        TapAdSdk.init(app, config);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static AdRequest request(long spaceId) {
        return new AdRequest.Builder().withSpaceId(spaceId).withRewardName("coin").withRewardAmount(5)
                .withUserId("player-1").build();
    }

    private JSONObject awaitEvent(String eventId, String requestId) throws Exception {
        for (int i = 0; i < 400; i++) {
            for (JSONObject event : server.events) {
                JSONObject params = event.getJSONObject("params");
                if (eventId.equals(event.getString("event"))
                        && (requestId == null || requestId.equals(params.optString("request_id")))) {
                    return params;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("event not uploaded: " + eventId);
    }

    @Test
    public void bidCarriesAppDeviceMediaImpressionAndMediaSettings() throws Exception {
        TapAdSdk.putMediaGlobalSettings("personal_ads_type", "1");
        AdRequest adRequest = request(100001);
        ArrayList ads = AdBidLoader.loadAds(adRequest, config, AdType.RewardedAd);

        assertEquals(1, ads.size());
        JSONObject bid = server.bids.get(0);
        assertEquals(adRequest.requestId, bid.getString("request_id"));
        JSONObject media = bid.getJSONObject("media");
        assertEquals(1000, media.getLong("media_id"));
        assertEquals("com.cocos.game", media.getJSONObject("app").getString("package_name"));
        assertEquals("1.0.0", media.getJSONObject("app").getString("app_version"));
        assertEquals(100001, bid.getJSONObject("impression").getLong("space_id"));
        JSONObject device = bid.getJSONObject("device");
        assertEquals(Build.VERSION.RELEASE, device.getString("os_version"));
        assertTrue(device.getInt("screen_width") >= device.getInt("screen_height"));
        assertEquals("ADmodel_default", device.getString("ad_model"));
        assertEquals(DeviceIdManager.INSTANCE.getDeviceId(),
                device.getJSONObject("device_ids").getJSONObject("tap_ids").getString("device_id"));
        assertTrue(device.getJSONArray("installed_packages").toString().contains("com.cocos.game"));

        AdInfo ad = (AdInfo) ads.get(0);
        assertEquals(100001, ad.trackBackData.spaceId);
        assertTrue(ad.materialInfo.videos.get(0).url.startsWith(server.url() + "/media/"));
        assertTrue(ad.landingPageUrl.contains(ad.trackId));
        awaitEvent("ad_request", adRequest.requestId);

        // "0" turns personal ads off; the device id the server assigned goes back with the next bid.
        TapAdSdk.putMediaGlobalSettings("personal_ads_type", "0");
        AdBidLoader.loadAds(request(100001), config, AdType.RewardedAd);
        JSONObject second = server.bids.get(1);
        assertEquals("ADModel_intelligence_advertisement_Off", second.getJSONObject("device").getString("ad_model"));
        assertFalse(second.getJSONObject("adn_device").getString("adn_did").isEmpty());
    }

    @Test
    public void noFillGivesEmptyListAndTrackedError() throws Exception {
        AdRequest adRequest = request(999);
        assertTrue(AdBidLoader.loadAds(adRequest, config, AdType.RewardedAd).isEmpty());

        assertTrue(awaitEvent("52bbe12d", adRequest.requestId).getString("error_message").contains("no fill"));
        awaitEvent("5716f0fa", adRequest.requestId);
        JSONObject reported = awaitEvent("fd91a2d8", null);
        assertEquals(10001, reported.getInt("adn_inter_error_code"));
        assertTrue(reported.getString("internal_error_message").contains("\"space_id\":999"));
    }

    @Test
    public void preloadReturnsTheAdsWhoseTrackIdsTheServerEchoes() throws Exception {
        AdRequest adRequest = request(100002);
        TapAdResp.BidResponse response = AdBidLoader.requestBidResponse(adRequest, config);
        String trackId = response.getAdsList().get(0).getTrackId();

        ArrayList ads = new AdBidLoader().preloadAds(response.getAdsList(), adRequest, config, response);
        assertEquals(1, ads.size());
        assertEquals(trackId, ((AdInfo) ads.get(0)).trackId);
        assertEquals(trackId, server.preloads.get(0).getJSONArray("track_id").getString(0));

        // A server that never issued the track id echoes none: the pre-load fails.
        server.stop();
        server = new AdServer();
        server.start(0);
        UrlConfig.baseUrl = server.url();
        try {
            new AdBidLoader().preloadAds(response.getAdsList(), adRequest, config, response);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("no ad", expected.getMessage());
        }
    }

    @Test
    public void remoteExperimentSwitchesShowDebounce() throws Exception {
        // The server's config, as AdConfigManager stores it once fetched.
        RemoteConfig.getInstance().update(new JSONObject(server.config));
        assertEquals(Integer.valueOf(1),
                Experiments.getExperimentOrDefault("ad_show_debounce_switch", Integer.class, 0));
        AdShowDebouncer.lastShowByType.clear();
        assertTrue(AdShowDebouncer.allowShow(AdType.RewardedAd, null));
        assertFalse(AdShowDebouncer.allowShow(AdType.RewardedAd, null));

        // A config that turns the experiment off.
        RemoteConfig.getInstance().update(new JSONObject().put("exp_ad_show_debounce_switch", 0));
        assertTrue(AdShowDebouncer.allowShow(AdType.RewardedAd, null));
    }

    @Test
    public void locatedPositionReachesTheBidWhenAllowed() throws Exception {
        canUseLocation = true;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);

        AdBidLoader.loadAds(request(100001), config, AdType.RewardedAd);
        assertNull(LocationProvider.Holder.instance.location);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.25, LocationProvider.Holder.instance.location.latitude, 1e-9);

        AdBidLoader.loadAds(request(100001), config, AdType.RewardedAd);
        JSONObject geo = server.bids.get(1).getJSONObject("device").getJSONObject("geo");
        assertEquals(121.5, geo.getDouble("longitude"), 1e-9);
    }
}
