package com.tapsdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stands in for the ad server (not rebuilt here): HTTP on loopback that answers the SDK's requests
 * from what they carry, and records them.
 * <ul>
 * <li>POST /bid/adn_sdk/api_v2: spaces 100001..100099 are rewarded spaces and get one video ad with
 * its own track id (video, icon and landing page served here); any other space gets HTTP 404
 * "no fill" unless a {@link Rule} fills it. The adn_did the bid carries is echoed, or one assigned.</li>
 * <li>POST /ad-config/pre_load: answers those of the given track ids that this server issued.</li>
 * <li>POST /ad-config/config: answers {@link #config}. POST /event: records the event.</li>
 * <li>GET /media/video.mp4, /media/icon.png, /landing, /track/...: served.</li>
 * </ul>
 * Other answers come from separate files: a Rule registered once in a static block here
 * ({@code static { RULES.add(new SomeRule()); }}), or a path served with a
 * {@code route(path, handler)} line in the constructor.
 */
public final class AdServer {
    public static final long FIRST_REWARDED_SPACE = 100001;
    public static final long LAST_REWARDED_SPACE = 100099;
    public static final int VIDEO_SECONDS = 15;

    /** A hook on every bid answer: may add fields to the ad; true fills a space left without an ad. */
    public interface Rule {
        boolean apply(JSONObject bidRequest, long spaceId, JSONObject ad) throws JSONException;
    }

    public static final List<Rule> RULES = new CopyOnWriteArrayList<>();

    static { RULES.add(new DownloadRule()); }
    static { RULES.add(new PopupRule()); }
    static { RULES.add(new MaterialRule()); }

    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    public final List<JSONObject> bids = new CopyOnWriteArrayList<>();
    public final List<JSONObject> preloads = new CopyOnWriteArrayList<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** Every request as "METHOD /path?query". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The remote config; exp_ keys are experiments. */
    public final Map<String, Object> config = new ConcurrentHashMap<>();

    private final Set<String> issuedTrackIds = ConcurrentHashMap.newKeySet();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private HttpServer server;
    private byte[] icon;

    public AdServer() {
        config.put("exp_ad_show_debounce_switch", 1);
        route("/bid/adn_sdk/api_v2", this::bid);
        route("/ad-config/pre_load", this::preload);
        route("/ad-config/config", exchange -> send(exchange, 200, new JSONObject(config)));
        route("/event", exchange -> {
            events.add(readJson(exchange));
            send(exchange, 200, new JSONObject().put("ok", true));
        });
        route("/media/", this::media);
        route("/landing", exchange -> send(exchange, 200, "text/html",
                ("<html><body>" + exchange.getRequestURI().getQuery() + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        route("/track/", exchange -> send(exchange, 200, "text/plain", new byte[0]));
        route("/apk/", DownloadRule::serveApk);
        route("/popup/", PopupRule::serve);
        route("/image/", MaterialRule::serveImage);
    }

    /** Starts on loopback; port 0 takes any free port. Returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            server.createContext(route.getKey(), recorded(route.getValue()));
        }
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The address to give the SDK (UrlConfig.baseUrl). */
    public synchronized String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Serves path (and the paths under it when it ends with "/"). */
    public synchronized void route(String path, Handler handler) {
        routes.put(path, handler);
        if (server != null) {
            server.createContext(path, recorded(handler));
        }
    }

    private HttpHandler recorded(Handler handler) {
        return exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                try {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    // The answer had already begun.
                }
            } finally {
                exchange.close();
            }
        };
    }

    private void bid(HttpExchange exchange) throws Exception {
        JSONObject request = readJson(exchange);
        bids.add(request);
        long spaceId = request.getJSONObject("impression").getLong("space_id");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String trackId = UUID.randomUUID().toString();
        String appName = request.getJSONObject("media").getJSONObject("app").optString("app_name");
        JSONObject ad = new JSONObject()
                .put("track_id", trackId)
                .put("expire_time", System.currentTimeMillis() / 1000 + 3600)
                .put("title", appName + " bonus")
                .put("description", "Rewarded video for space " + spaceId)
                .put("icon_url", base + "/media/icon.png")
                .put("logo_url", base + "/media/icon.png")
                .put("interaction_type", 1)
                .put("btn_interaction_type", 1)
                .put("landing_page", base + "/landing?track_id=" + trackId)
                .put("impression_urls", new JSONArray().put(base + "/track/impression?track_id=" + trackId))
                .put("videos", new JSONArray().put(new JSONObject()
                        .put("url", base + "/media/video.mp4?track_id=" + trackId)));
        boolean filled = spaceId >= FIRST_REWARDED_SPACE && spaceId <= LAST_REWARDED_SPACE;
        for (Rule rule : RULES) {
            filled |= rule.apply(request, spaceId, ad);
        }
        if (!filled) {
            send(exchange, 404, new JSONObject().put("error", "no fill").put("space_id", spaceId));
            return;
        }
        issuedTrackIds.add(trackId);
        JSONObject adnDevice = request.optJSONObject("adn_device");
        String adnDid = adnDevice != null ? adnDevice.optString("adn_did") : "adn-" + UUID.randomUUID();
        send(exchange, 200, new JSONObject()
                .put("trace_id", UUID.randomUUID().toString())
                .put("trace_data", new JSONObject()
                        .put("request_id", request.optString("request_id"))
                        .put("media_id", request.getJSONObject("media").optLong("media_id"))
                        .put("space_id", spaceId).toString())
                .put("ads", new JSONArray().put(ad))
                .put("adn_device", new JSONObject().put("adn_did", adnDid)));
    }

    private void preload(HttpExchange exchange) throws Exception {
        JSONObject request = readJson(exchange);
        preloads.add(request);
        JSONArray given = request.optJSONArray("track_id");
        JSONArray known = new JSONArray();
        for (int i = 0; given != null && i < given.length(); i++) {
            if (issuedTrackIds.contains(given.optString(i))) {
                known.put(given.optString(i));
            }
        }
        send(exchange, 200, new JSONObject().put("track_id", known));
    }

    private void media(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", icon());
        } else if (path.endsWith(".mp4")) {
            // An MP4 header and empty space: the host's media player is told the video's length.
            byte[] video = new byte[4096];
            byte[] head = "\0\0\0\u0018ftypisom\0\0\u0002\0isommp41".getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(head, 0, video, 0, head.length);
            send(exchange, 200, "video/mp4", video);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private synchronized byte[] icon() throws IOException {
        if (icon == null) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    boolean inside = (x - 32) * (x - 32) + (y - 32) * (y - 32) < 28 * 28;
                    image.setRGB(x, y, inside ? 0xFFE0A030 : 0xFF302040);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            icon = out.toByteArray();
        }
        return icon;
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
