// Stand-in for the Flame ad SDK (not available here): a plain ad service with only the members
// AdsUrge calls. Init succeeds, load reports loaded, show reports shown; every callback comes on
// the main thread.
package com.flame.sdk.ads.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class FlameInterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final FlameInterstitialListener listener;
    private boolean ready;

    public FlameInterstitialAd(FlameInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        main.post(() -> {
            ready = true;
            listener.onAdLoaded();
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Activity activity) {
        ready = false;
        main.post(() -> {
            listener.onAdShow();
            listener.onAdClosed();
        });
    }

    public void destroy() {
        ready = false;
    }
}
