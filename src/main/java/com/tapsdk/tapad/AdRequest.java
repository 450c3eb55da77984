/*
 * One ad request from the media. A fluent Builder fills its space, reward, user and extra fields,
 * and each new request gets a fresh random request id when it is constructed.
 */
package com.tapsdk.tapad;

import java.util.UUID;

/**
 * One ad request of the media; each gets its own request id.
 */
public final class AdRequest {
    /**
     * Generated once when the object is built, so every request made through a new Builder carries
     * a distinct id.
     */
    public final String requestId = UUID.randomUUID().toString();
    public long spaceId;
    public String rewardName;
    public int rewardAmount;
    public String userId;
    public String extra1;
    public String query;
    public long minaId;

    public static final class Builder {
        /**
         * The Builder fills a single request, and build hands that same object back. Setters
         * called after build therefore change the request already returned, and every build of one
         * Builder shares one id.
         */
        private final AdRequest request = new AdRequest();

        public Builder withSpaceId(long spaceId) {
            request.spaceId = spaceId;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            request.rewardName = rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            request.rewardAmount = rewardAmount;
            return this;
        }

        public Builder withUserId(String userId) {
            request.userId = userId;
            return this;
        }

        public Builder withExtra1(String extra1) {
            request.extra1 = extra1;
            return this;
        }

        public AdRequest build() {
            return request;
        }
    }
}
