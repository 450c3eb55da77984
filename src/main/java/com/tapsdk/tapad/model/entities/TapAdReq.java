/*
 * Defines the bid request as a tree of message classes, each extending GeneratedMessageLite and
 * storing its fields under fixed snake_case keys through set. Each class gets a static newBuilder
 * that wraps a new instance. Its static setters take the message to fill as their first argument
 * rather than working on this. Nested messages are set as values of their parent: TapIds goes into
 * DeviceIds; AppObject and SdkObject go into MediaObject; NetworkObject, DeviceIds and GeoObject
 * go into DeviceObject. MediaObject, DeviceObject, ImpressionObject and AdnDevice go into
 * BidRequest, so leaves exist before the messages that hold them.
 */
package com.tapsdk.tapad.model.entities;

import com.tapsdk.tapad.AdModel;
import com.tapsdk.tapad.ConnectType;
import com.tapsdk.tapad.DeviceType;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.protobuf.GeneratedMessageLite;

import java.util.List;

/**
 * The bid request's messages. Setters take the message being built (a builder's b).
 */
public final class TapAdReq {
    /**
     * Private: the outer class is not instantiated from outside and only groups the messages.
     */
    private TapAdReq() {
    }

    public static final class AppObject extends GeneratedMessageLite {
        /**
         * Each call wraps a new AppObject, so separate builds never fill the same message; every
         * newBuilder below follows this pattern.
         */
        public static GeneratedMessageLite.Builder<AppObject> newBuilder() {
            return new GeneratedMessageLite.Builder<>(new AppObject());
        }

        /**
         * Setters are static and write into the m passed in, so any instance can be filled, not
         * only one held by a builder.
         */
        public static void setPackageName(AppObject m, String v) {
            m.set("package_name", v);
        }

        public static void setAppName(AppObject m, String v) {
            m.set("app_name", v);
        }

        public static void setAppVersion(AppObject m, String v) {
            m.set("app_version", v);
        }

        public static void setGameChannel(AppObject m, String v) {
            m.set("game_channel", v);
        }

        public static void setAggregationChannel(AppObject m, String v) {
            m.set("aggregation_channel", v);
        }
    }

    public static final class SdkObject extends GeneratedMessageLite {
        public static GeneratedMessageLite.Builder<SdkObject> newBuilder() {
            return new GeneratedMessageLite.Builder<>(new SdkObject());
        }

        /**
         * Takes no value: the version is read from TapAdSdk.getVersion at call time and stored in
         * its string form.
         */
        public static void setSdkVersion(SdkObject m) {
            m.set("version", String.valueOf(TapAdSdk.getVersion()));
        }

        /**
         * Fixed at "android", like DeviceObject.setOsType.
         */
        public static void setSdkPlatform(SdkObject m) {
            m.set("platform", "android");
        }
    }

    public static final class MediaObject extends GeneratedMessageLite {
        public static GeneratedMessageLite.Builder<MediaObject> newBuilder() {
            return new GeneratedMessageLite.Builder<>(new MediaObject());
        }

        /**
         * media_id is a long, unlike the string ids of TapIds.
         */
        public static void setMediaId(MediaObject m, long v) {
            m.set("media_id", v);
        }

        public static void setApp(MediaObject m, AppObject v) {
            m.set("app", v);
        }

        public static void setSdk(MediaObject m, SdkObject v) {
            m.set("sdk", v);
        }
    }

    public static final class TapIds extends GeneratedMessageLite {
        public static GeneratedMessageLite.Builder<TapIds> newBuilder() {
            return new GeneratedMessageLite.Builder<>(new TapIds());
        }

        public static void setDeviceId(TapIds m, String v) {
            m.set("device_id", v);
        }

        public static void setOpenId(TapIds m, String v) {
            m.set("open_id", v);
        }

        public static void setClientId(TapIds m, String v) {
            m.set("client_id", v);
        }
    }

    public static final class DeviceIds extends GeneratedMessageLite {
        public static GeneratedMessageLite.Builder<DeviceIds> newBuilder() {
            return new GeneratedMessageLite.Builder<>(new DeviceIds());
        }

        /**
         * DeviceIds nests TapIds alongside the device identifiers set below.
         */
        public static void setTapIds(DeviceIds m, TapIds v) {
            m.set("tap_ids", v);
        }

        public static void setImei(DeviceIds m, String v) {
            m.set("imei", v);
        }

        /**
         * No hashing happens in any *_hash setter here; the string is stored as passed, so any
         * hashing is done before the call.
         */
        public static void setImeiHash(DeviceIds m, String v) {
            m.set("imei_hash", v);
        }

        public static void setOaid(DeviceIds m, String v) {
            m.set("oaid", v);
        }

        public static void setOaidHash(DeviceIds m, String v) {
            m.set("oaid_hash", v);
        }

        public static void setAndroidId(DeviceIds m, String v) {
            m.set("android_id", v);
        }

        public static void setAndroidIdHash(DeviceIds m, String v) {
            m.set("android_id_hash", v);
        }

        public static void setExtraId(DeviceIds m, String v) {
            m.set("extra_id", v);
        }
    }

    public static final class NetworkObject extends GeneratedMessageLite {
        public static GeneratedMessageLite.Builder<NetworkObject> newBuilder() {
            return new GeneratedMessageLite.Builder<>(new NetworkObject());
        }

        /**
         * The ConnectType object itself is stored, not a number taken from it.
         */
        public static void setConnectType(NetworkObject m, ConnectType v) {
            m.set("connect_type", v);
        }
    }

    public static final class GeoObject extends GeneratedMessageLite {
        public static GeneratedMessageLite.Builder<GeoObject> newBuilder() {
            return new GeneratedMessageLite.Builder<>(new GeoObject());
        }

        /**
         * Coordinates are doubles stored as given, with no range check here.
         */
        public static void setLatitude(GeoObject m, double v) {
            m.set("latitude", v);
        }

        public static void setLongitude(GeoObject m, double v) {
            m.set("longitude", v);
        }
    }

    public static final class DeviceObject extends GeneratedMessageLite {
        public static GeneratedMessageLite.Builder<DeviceObject> newBuilder() {
            return new GeneratedMessageLite.Builder<>(new DeviceObject());
        }

        /**
         * Takes no argument; os_type is always "android".
         */
        public static void setOsType(DeviceObject m) {
            m.set("os_type", "android");
        }

        public static void setOsVersion(DeviceObject m, String v) {
            m.set("os_version", v);
        }

        /**
         * These string setters take device properties from the caller; nothing in this class reads
         * them from the system.
         */
        public static void setModel(DeviceObject m, String v) {
            m.set("model", v);
        }

        public static void setOsName(DeviceObject m, String v) {
            m.set("os_name", v);
        }

        public static void setBuildFingerprint(DeviceObject m, String v) {
            m.set("build_fingerprint", v);
        }

        public static void setProduct(DeviceObject m, String v) {
            m.set("product", v);
        }

        public static void setManufacturer(DeviceObject m, String v) {
            m.set("manufacturer", v);
        }

        public static void setDevice(DeviceObject m, String v) {
            m.set("device", v);
        }

        public static void setHardware(DeviceObject m, String v) {
            m.set("hardware", v);
        }

        /**
         * Ints stored with no unit conversion here; the caller sets the scale.
         */
        public static void setScreenWidth(DeviceObject m, int v) {
            m.set("screen_width", v);
        }

        public static void setScreenHeight(DeviceObject m, int v) {
            m.set("screen_height", v);
        }

        public static void setNetwork(DeviceObject m, NetworkObject v) {
            m.set("network", v);
        }

        public static void setDeviceIds(DeviceObject m, DeviceIds v) {
            m.set("device_ids", v);
        }

        /**
         * AdModel and DeviceType are stored as the objects passed in.
         */
        public static void setAdModel(DeviceObject m, AdModel v) {
            m.set("ad_model", v);
        }

        public static void setDeviceType(DeviceObject m, DeviceType v) {
            m.set("device_type", v);
        }

        public static void setGeo(DeviceObject m, GeoObject v) {
            m.set("geo", v);
        }

        /**
         * The whole package list goes in under one key in a single call.
         */
        public static void setInstalledPackages(DeviceObject m, List<String> v) {
            m.set("installed_packages", v);
        }

        public static void setUserAgent(DeviceObject m, String v) {
            m.set("user_agent", v);
        }
    }

    public static final class ImpressionObject extends GeneratedMessageLite {
        public static GeneratedMessageLite.Builder<ImpressionObject> newBuilder() {
            return new GeneratedMessageLite.Builder<>(new ImpressionObject());
        }

        public static void setSpaceId(ImpressionObject m, long v) {
            m.set("space_id", v);
        }

        public static void setQuery(ImpressionObject m, String v) {
            m.set("query", v);
        }

        /**
         * A separate key from the one BidRequest.setMinaId writes; setting one does not set the
         * other.
         */
        public static void setMinaId(ImpressionObject m, long v) {
            m.set("mina_id", v);
        }
    }

    /** The ad network's own device id, assigned by the server and sent back on later bids. */
    public static final class AdnDevice extends GeneratedMessageLite {
        public static GeneratedMessageLite.Builder<AdnDevice> newBuilder() {
            return new GeneratedMessageLite.Builder<>(new AdnDevice());
        }

        /**
         * TapAdResp.BidResponse.getAdnDevice returns this same class, so a received instance can
         * be passed straight to BidRequest.setAdnDevice.
         */
        public static void setAdnDid(AdnDevice m, String v) {
            m.set("adn_did", v);
        }

        /**
         * The only getter among the request messages, reading adn_did back with str.
         */
        public String getAdnDid() {
            return str("adn_did");
        }
    }

    public static final class BidRequest extends GeneratedMessageLite {
        public static GeneratedMessageLite.Builder<BidRequest> newBuilder() {
            return new GeneratedMessageLite.Builder<>(new BidRequest());
        }

        /**
         * Fixed at "v2"; no setter takes another api version.
         */
        public static void setApiVersion(BidRequest m) {
            m.set("api_version", "v2");
        }

        public static void setMedia(BidRequest m, MediaObject v) {
            m.set("media", v);
        }

        public static void setRequestId(BidRequest m, String v) {
            m.set("request_id", v);
        }

        public static void setDevice(BidRequest m, DeviceObject v) {
            m.set("device", v);
        }

        public static void setMinaId(BidRequest m, long v) {
            m.set("mina_id", v);
        }

        public static void setImpression(BidRequest m, ImpressionObject v) {
            m.set("impression", v);
        }

        /**
         * The JSON text is stored as a plain string; nothing here parses or checks it.
         */
        public static void setExtraJson(BidRequest m, String v) {
            m.set("extra_json", v);
        }

        public static void setAdnDevice(BidRequest m, AdnDevice v) {
            m.set("adn_device", v);
        }
    }
}
