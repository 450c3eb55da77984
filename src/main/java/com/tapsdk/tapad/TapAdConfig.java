/*
 * Holds the media's identity, switches and permission controller, which the rest of the SDK reads
 * through public fields. The Builder's chained setters write straight into one config instance,
 * and build returns that same instance. data is the only volatile field because TapAdImpl rewrites
 * it each time a media setting is put, after the config is already in use.
 */
package com.tapsdk.tapad;

/**
 * The media's SDK settings, made with the Builder.
 */
public final class TapAdConfig {
    public long mMediaId;
    public String mMediaName;
    public String mMediaKey;
    public String mMediaVersion;
    public boolean mIsDebug;
    public boolean mShakeEnabled;
    public TapAdCustomController mCustomController;
    public String gameChannel;
    public String aggregationChannel;
    public String mTapClientId;
    /** The media global settings as a JSON array of {"name", "value"}; TapAdImpl keeps it current. */
    public volatile String data;

    public static final class Builder {
        /**
         * Each setter changes this instance directly, and build hands out the instance itself
         * rather than a copy.
         */
        private final TapAdConfig config = new TapAdConfig();

        public Builder withMediaId(long mediaId) {
            config.mMediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            config.mMediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            config.mMediaKey = mediaKey;
            return this;
        }

        public Builder withMediaVersion(String mediaVersion) {
            config.mMediaVersion = mediaVersion;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            config.mIsDebug = debug;
            return this;
        }

        public Builder shakeEnabled(boolean enabled) {
            config.mShakeEnabled = enabled;
            return this;
        }

        public Builder withCustomController(TapAdCustomController controller) {
            config.mCustomController = controller;
            return this;
        }

        /** Without a custom controller the defaults of TapAdCustomController apply. */
        public TapAdConfig build() {
            // The anonymous subclass overrides nothing, so every permission check returns true and
            // the IMEI and OAID come back empty.
            if (config.mCustomController == null) {
                config.mCustomController = new TapAdCustomController() {
                };
            }
            return config;
        }
    }
}
