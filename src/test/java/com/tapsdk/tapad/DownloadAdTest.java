package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.stub.AdServer;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadAdTest {
    private final AdServer server = new AdServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.start(0);
        UrlConfig.baseUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
        UrlConfig.baseUrl = null;
    }

    private AdInfo downloadAd() {
        AdInfo ad = new AdInfo();
        ad.trackId = "t1";
        ad.title = "Ad";
        ad.downloadMode = true;
        ad.trackBackData = new TrackBackData("tr", "payload", 1);
        ad.btnInteractionInfo = new InteractionInfo();
        ad.appInfo = new AppInfo();
        ad.appInfo.name = "Game";
        ad.appInfo.subtitle = "Sub";
        ad.appInfo.iconUrl = server.url() + "/media/icon.png";
        ad.appInfo.packageName = "com.example.game";
        ad.appInfo.apkUrls.add(new ApkUrlInfo(server.url() + "/apk/t1.apk"));
        return ad;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private JSONObject event(String name) throws Exception {
        await(() -> server.events.stream().anyMatch(e -> name.equals(e.optString("event"))));
        return server.events.stream().filter(e -> name.equals(e.optString("event"))).findFirst().get().getJSONObject("params");
    }

    @Test
    public void infoCardFollowsTheDownload() throws Exception {
        AdInfo ad = downloadAd();
        AdController controller = AdController.forAd(app, ad);
        AdViewBinder binder = new AdViewBinder(app, controller, ad);
        BannerAdImpl banner = new BannerAdImpl(ad, new BannerAdImpl.BannerConfig());
        List<String> clicks = new ArrayList<>();
        banner.interactionListener = new BannerAdImpl.InteractionListener() {
            public void onAdClick(AdInfo a) { clicks.add("click"); }
            public void onDownloadClick() { clicks.add("download"); }
            public void onInstallClick() { clicks.add("install"); }
        };
        BannerAdInfoCard card = new BannerAdInfoCard(app, ad, new EndCardClickListener(banner), new InterstitialCallbackImpl(binder));
        binder.holder = card;
        LinearLayout row = (LinearLayout) card.getView().getChildAt(0);
        LinearLayout title = (LinearLayout) ((LinearLayout) row.getChildAt(2)).getChildAt(0);
        assertEquals("Game", ((TextView) title.getChildAt(0)).getText().toString());
        assertEquals("广告", ((TextView) ((LinearLayout) title.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals("Sub", ((TextView) ((LinearLayout) row.getChildAt(2)).getChildAt(2)).getText().toString());
        await(() -> card.appIconView.getAppIconView().getDrawable() instanceof BitmapDrawable);
        assertEquals("下载", card.downloadButton.getText().toString());

        List<String> seen = new ArrayList<>();
        controller.lifecycleCallbacks.add(new AdController.AdLifecycleCallback() {
            public void onDownloadStart() { }
            public void onDownloadProgress(int p) {
                seen.add(card.downloadButton.getVisibility() + "/" + card.appIconView.progressVisible);
            }
            public void onDownloadPaused() { }
            public void onDownloadResume() { }
            public void onDownloadComplete() { }
            public void onInstalled() { }
            public void onDownloadError() { }
            public void onDownloadIdle() { }
        });
        controller.download();
        await(() -> controller.getStatus() == AdController.STATUS_INSTALLING);
        assertEquals(View.GONE + "/true", seen.get(0));
        assertEquals(View.VISIBLE, card.downloadButton.getVisibility());
        assertEquals("安装", card.downloadButton.getText().toString());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(AdController.APK_MIME, install.getType());
        assertEquals(AdController.APK_MIME, app.getContentResolver().getType(install.getData()));

        card.downloadButton.performClick();
        card.appIconView.performClick();
        assertEquals("[click, install]", clicks.toString());
        assertEquals("info_card", event("ad_click").getString("layout_type"));
    }

    @Test
    public void hostListenerHearsDownload() throws Exception {
        AdController controller = new AdController(app, downloadAd());
        DownloadHost host = new DownloadHost(controller);
        List<String> heard = new ArrayList<>();
        host.downloadListener = new DownloadHost.DownloadListener() {
            public void onDownloadStart() { heard.add("start"); }
            public void onUpdateDownloadProgress(int p) { if (!heard.contains("progress")) heard.add("progress"); }
            public void onDownloadPause() { heard.add("pause"); }
            public void onDownloadComplete() { heard.add("complete"); }
            public void onDownloadError() { heard.add("error"); }
            public void onInstalled() { heard.add("installed"); }
        };
        controller.download();
        controller.pause();
        int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        server.stop();
        controller.download();
        await(() -> controller.getStatus() == AdController.STATUS_ERROR);
        server.start(port);
        controller.download();
        await(() -> controller.getStatus() == AdController.STATUS_INSTALLING);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        app.sendBroadcast(added);
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start, pause, start, error, start, progress, complete, installed]", heard.toString());
        System.out.println(server.requests);
    }
}
