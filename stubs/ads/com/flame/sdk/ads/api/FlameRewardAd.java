// Stand-in for the Flame ad SDK (not available here): a plain ad service with only the members
// AdsUrge calls. Init succeeds, load reports loaded, show reports shown; every callback comes on
// the main thread.
package com.flame.sdk.ads.api;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class FlameRewardAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final FlameRewardListener listener;
    private boolean ready;

    public FlameRewardAd(FlameRewardListener listener) {
        this.listener = listener;
    }

    public void load(String userId, String customData) {
        main.post(() -> {
            ready = true;
            listener.onAdLoaded();
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows the ad through to its end: the reward comes before the close. */
    public void show() {
        ready = false;
        main.post(() -> {
            RewardInfo info = new RewardInfo(UUID.randomUUID().toString());
            listener.onAdShow();
            listener.onAdReward(info);
            listener.onAdShowFinished(info);
            listener.onAdClosed();
        });
    }

    public void destroy() {
        ready = false;
    }
}
