// Stand-in for the Flame ad SDK (not available here): a plain ad service with only the members
// AdsUrge calls. Init succeeds, load reports loaded, show reports shown; every callback comes on
// the main thread.
package com.flame.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.flame.sdk.ads.api.FlameInterstitialAd;
import com.flame.sdk.ads.api.FlameInterstitialListener;
import com.flame.sdk.ads.api.FlameRewardAd;
import com.flame.sdk.ads.api.FlameRewardListener;

public final class FlameSdk {
    private FlameSdk() {
    }

    public static void init(Context context, String appId, String appKey, FlameCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::success);
    }

    public static FlameRewardAd createRewardAd(Activity activity, String placement, FlameRewardListener listener) {
        return new FlameRewardAd(listener);
    }

    public static FlameInterstitialAd createInterstitialAd(Activity activity, String placement, FlameInterstitialListener listener) {
        return new FlameInterstitialAd(listener);
    }
}
