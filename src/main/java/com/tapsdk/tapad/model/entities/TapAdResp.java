/*
 * Read-only views of the bid answer. BidResponse.parseFrom turns the raw bytes into a new
 * BidResponse through parse. Every other message is reached from it by getters that read fields by
 * snake_case key with str, num, strings, list or msg. AdInfo's constructor is the main reader,
 * copying these values into its plain fields and lists.
 */
package com.tapsdk.tapad.model.entities;

import com.tapsdk.tapad.protobuf.GeneratedMessageLite;
import com.tapsdk.tapad.protobuf.Internal;

import java.io.IOException;

/**
 * The bid answer's messages, read-only.
 */
public final class TapAdResp {
    private TapAdResp() {
    }

    public static final class BidResponse extends GeneratedMessageLite {
        /**
         * An IOException from parse passes straight to the caller.
         */
        public static BidResponse parseFrom(byte[] data) throws IOException {
            return parse(new BidResponse(), data);
        }

        public String getTraceId() {
            return str("trace_id");
        }

        public String getTraceData() {
            return str("trace_data");
        }

        public Internal.ProtobufList<AdObject> getAdsList() {
            return list("ads", AdObject.class);
        }

        /**
         * Lets a caller test for adn_device before reading it with getAdnDevice.
         */
        public boolean hasAdnDevice() {
            return has("adn_device");
        }

        public TapAdReq.AdnDevice getAdnDevice() {
            // Read into the request's own AdnDevice class, so it can go unchanged into the next
            // BidRequest.
            return msg("adn_device", new TapAdReq.AdnDevice());
        }
    }

    public static final class AdObject extends GeneratedMessageLite {
        public String getTrackId() {
            return str("track_id");
        }

        /** In seconds since the epoch. */
        public long getExpireTime() {
            return num("expire_time");
        }

        public String getTitle() {
            return str("title");
        }

        public String getDescription() {
            return str("description");
        }

        public String getIconUrl() {
            return str("icon_url");
        }

        public String getLogoUrl() {
            return str("logo_url");
        }

        public int getInteractionType() {
            // The (int) cast keeps only the low 32 bits of num's value, so codes are assumed to
            // fit an int; the width and height getters below use the same cast.
            return (int) num("interaction_type");
        }

        public int getBtnInteractionType() {
            return (int) num("btn_interaction_type");
        }

        public String getDeepLink() {
            return str("deep_link");
        }

        public String getLandingPage() {
            return str("landing_page");
        }

        public Internal.ProtobufList<String> getImpressionUrlsList() {
            // AdInfo copies every entry into its impressionUrls list.
            return strings("impression_urls");
        }

        public Internal.ProtobufList<VideoObject> getVideosList() {
            // Each entry becomes a VideoInfo in AdInfo's materialInfo.videos, with its width and
            // height copied.
            return list("videos", VideoObject.class);
        }

        public Internal.ProtobufList<ImageObject> getImagesList() {
            return list("images", ImageObject.class);
        }

        /** The advertised app of a download ad; null for other ads. */
        public AppObject getApp() {
            // AdInfo checks this for null and, when present, copies the app fields and derives
            // downloadMode from the apk_urls list.
            return msg("app", new AppObject());
        }
    }

    public static final class VideoObject extends GeneratedMessageLite {
        public String getUrl() {
            return str("url");
        }

        public int getWidth() {
            return (int) num("width");
        }

        public int getHeight() {
            return (int) num("height");
        }
    }

    public static final class ImageObject extends GeneratedMessageLite {
        public String getUrl() {
            return str("url");
        }

        public int getWidth() {
            return (int) num("width");
        }

        public int getHeight() {
            return (int) num("height");
        }
    }

    public static final class AppObject extends GeneratedMessageLite {
        public String getName() {
            return str("name");
        }

        public String getSubtitle() {
            return str("subtitle");
        }

        public String getIconUrl() {
            return str("icon_url");
        }

        public String getPackageName() {
            return str("package_name");
        }

        public String getIconVideoUrl() {
            // Copied into AppInfo.iconVideoUrl by AdInfo.
            return str("icon_video_url");
        }

        public long getSize() {
            return num("size");
        }

        public Internal.ProtobufList<String> getApkUrlsList() {
            // AdInfo wraps each URL as an ApkUrlInfo and sets downloadMode true when at least one
            // exists.
            return strings("apk_urls");
        }
    }
}
