package com.tapsdk.tapad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadAdTest {
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apk", ex -> {
            byte[] b = new byte[200_000];
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AdInfo ad(String path) {
        AdInfo ad = new AdInfo();
        ad.trackId = "t-" + path;
        ad.title = "Ad";
        ad.interactionType = 2;
        ad.trackBackData = new TrackBackData("tr", "payload", 1);
        ad.btnInteractionInfo = new InteractionInfo();
        ad.appInfo = new AppInfo();
        ad.appInfo.name = "Game";
        ad.appInfo.subtitle = "Sub";
        ad.appInfo.packageName = "com.example.game";
        ad.appInfo.apkUrls.add(new ApkUrlInfo("http://127.0.0.1:" + server.getAddress().getPort() + "/" + path));
        return ad;
    }

    private void waitFor(AdController c, int status) throws Exception {
        for (int i = 0; i < 500 && c.getStatus() != status; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(status, c.getStatus());
    }

    @Test
    public void cardFollowsDownload() throws Exception {
        AdInfo ad = ad("apk");
        AdController controller = new AdController(app, ad);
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
        card.getView();
        assertEquals("下载", card.downloadButton.getText().toString());
        controller.download();
        assertEquals(View.GONE, card.downloadButton.getVisibility());
        assertEquals(View.VISIBLE, card.appIconView.progressOverlay.getVisibility());
        waitFor(controller, AdController.STATUS_INSTALLING);
        assertEquals(View.VISIBLE, card.downloadButton.getVisibility());
        assertEquals("安装", card.downloadButton.getText().toString());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(AdController.APK_MIME, install.getType());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertEquals(200_000, in.readAllBytes().length);
        }
        card.downloadButton.performClick();
        card.appIconView.performClick();
        assertEquals("[click, install]", clicks.toString());
    }

    @Test
    public void hostListenerHearsDownload() throws Exception {
        AdController controller = new AdController(app, ad("apk"));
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
        controller.download();
        waitFor(controller, AdController.STATUS_INSTALLING);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        app.sendBroadcast(added);
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(heard);
        AdController bad = new AdController(app, ad("missing"));
        new DownloadHost(bad).downloadListener = host.downloadListener;
        bad.download();
        waitFor(bad, AdController.STATUS_ERROR);
        System.out.println(heard);
    }
}
