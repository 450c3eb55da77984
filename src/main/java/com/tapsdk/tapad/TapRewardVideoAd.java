/*
 * The rewarded video ad handed to the media. RewardVideoActivity reports each event of a showing
 * through the listener set on it.
 */
package com.tapsdk.tapad;

import android.app.Activity;

public interface TapRewardVideoAd {
    boolean isValid();

    void dispose();

    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    void showRewardVideoAd(Activity activity);

    interface RewardAdInteractionListener {
        void onAdShow(TapRewardVideoAd ad);

        void onAdClick(TapRewardVideoAd ad);

        void onAdClose(TapRewardVideoAd ad);

        void onVideoError(TapRewardVideoAd ad);

        void onVideoComplete(TapRewardVideoAd ad);

        /**
         * Every call RewardVideoActivity makes passes rewardVerify true, error code 0 and an empty
         * message, with the amount and name taken from the ad request.
         */
        void onRewardVerify(TapRewardVideoAd ad, boolean rewardVerify, int rewardAmount, String rewardName,
                            int errorCode, String errorMsg);

        void onAdValidShow(TapRewardVideoAd ad);

        void onSkippedVideo(TapRewardVideoAd ad);
    }
}
