// Stand-in for the Flame ad SDK (not available here): a plain ad service with only the members
// AdsUrge calls. Init succeeds, load reports loaded, show reports shown; every callback comes on
// the main thread.
package com.flame.sdk.ads.api;

public interface FlameRewardListener {
    void onAdLoaded();

    void onAdLoadFailed(String code, String message);

    void onAdShow();

    void onAdShowFinished(RewardInfo info);

    void onAdShowFailed(String code, String message);

    void onAdClicked();

    void onAdClosed();

    void onAdReward(RewardInfo info);
}
