package com.tapsdk.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * Download ads for the ad-server stand-in: spaces 100090..100099 answer an ad of an app whose APK
 * this server serves at /apk/TRACK_ID.apk (Range requests get the rest from an offset).
 */
final class DownloadRule implements AdServer.Rule {
    static final long FIRST_SPACE = 100090;
    static final long LAST_SPACE = 100099;
    static final int APK_SIZE = 256 * 1024;

    @Override
    public boolean apply(JSONObject bidRequest, long spaceId, JSONObject ad) throws JSONException {
        if (spaceId < FIRST_SPACE || spaceId > LAST_SPACE) return false;
        String iconUrl = ad.getString("icon_url");
        String base = iconUrl.substring(0, iconUrl.indexOf("/media/"));
        String trackId = ad.getString("track_id");
        ad.put("app", new JSONObject()
                .put("name", "Echo Quest " + spaceId)
                .put("subtitle", "A download ad for space " + spaceId)
                .put("icon_url", iconUrl)
                .put("package_name", "com.example.echoquest" + spaceId)
                .put("size", APK_SIZE)
                .put("apk_urls", new JSONArray().put(base + "/apk/" + trackId + ".apk")));
        return true;
    }

    static void serveApk(HttpExchange exchange) throws Exception {
        // Only the four-byte ZIP signature, then zeros: not an installable APK, as a real ad
        // server serves.
        byte[] apk = new byte[APK_SIZE];
        apk[0] = 'P';
        apk[1] = 'K';
        apk[2] = 3;
        apk[3] = 4;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // The range end is ignored: standard HTTP sends only the requested bytes, this stub always
        // the rest.
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        byte[] body = Arrays.copyOfRange(apk, Math.min(from, APK_SIZE), APK_SIZE);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (APK_SIZE - 1) + "/" + APK_SIZE);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
