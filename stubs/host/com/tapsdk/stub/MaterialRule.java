package com.tapsdk.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Part of the ad-server stand-in: the size of an ad's material, and interstitial spaces.
 * Spaces 100100..100199 get an ad: an odd space an image ad (no video; the image, served under
 * /image/, has the size the ad states), an even one a video ad; the material is 640x360
 * (landscape) below 100150, else 360x640. Every other video is 360x640. A download ad's app
 * carries an icon video, served under /media/ like the ad's video.
 */
final class MaterialRule implements AdServer.Rule {
    static final long FIRST_SPACE = 100100;
    static final long FIRST_PORTRAIT_SPACE = 100150;
    static final long LAST_SPACE = 100199;

    @Override
    public boolean apply(JSONObject bidRequest, long spaceId, JSONObject ad) throws JSONException {
        boolean filled = spaceId >= FIRST_SPACE && spaceId <= LAST_SPACE;
        boolean landscape = filled && spaceId < FIRST_PORTRAIT_SPACE;
        int width = landscape ? 640 : 360;
        int height = landscape ? 360 : 640;
        String base = ad.getString("icon_url").replace("/media/icon.png", "");
        String trackId = ad.getString("track_id");
        if (filled && spaceId % 2 == 1) {
            ad.remove("videos");
            ad.put("images", new JSONArray().put(new JSONObject()
                    .put("url", base + "/image/" + width + "x" + height + ".png?track_id=" + trackId)
                    .put("width", width)
                    .put("height", height)));
        } else {
            ad.getJSONArray("videos").getJSONObject(0).put("width", width).put("height", height);
        }
        JSONObject app = ad.optJSONObject("app");
        if (app != null) {
            app.put("icon_video_url", base + "/media/icon.mp4?track_id=" + trackId);
        }
        return filled;
    }

    /** GET /image/WIDTHxHEIGHT.png: a plain image of that size. */
    static void serveImage(HttpExchange exchange) throws Exception {
        String[] size = exchange.getRequestURI().getPath().replaceAll(".*/|\\.png$", "").split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0xE0A030);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        AdServer.send(exchange, 200, "image/png", out.toByteArray());
    }
}
