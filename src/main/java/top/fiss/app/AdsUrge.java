/*
 * Wraps the ad SDK for one rewarded video and one interstitial ad, each kept in a static field and
 * reused until a failure, a close or a placement change destroys it. The two preload methods first
 * run initialize, which calls the SDK's init until a success callback sets the initialized flag.
 * Each caller's listener is parked in one of four pending fields. The two shared SDK listener
 * objects deliver results to it through the notify helpers, which clear the field before calling,
 * so a parked listener is called at most once. Loading must finish before show or showInterstitial
 * can succeed; otherwise they report failure at once.
 */
package top.fiss.app;

import android.app.Activity;
import android.util.Log;

import com.flame.sdk.ads.api.FlameInterstitialAd;
import com.flame.sdk.ads.api.FlameInterstitialListener;
import com.flame.sdk.ads.api.FlameRewardAd;
import com.flame.sdk.ads.api.FlameRewardListener;
import com.flame.sdk.ads.api.RewardInfo;
import com.flame.sdk.core.FlameCallback;
import com.flame.sdk.core.FlameSdk;

/**
 * 广告封装。
 */
public final class AdsUrge {
    /**
     * The app ID and app key passed to the SDK's init are fixed here; only the two placement IDs
     * below can be changed at runtime, through the configure methods.
     */
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_KEY = "YOUR_APP_KEY";
    /**
     * Mutable placement IDs, replaced only through the configure methods; a real change also
     * destroys the ad object that was built for the old ID.
     */
    private static String placement = "YOUR_REWARD_PLACEMENT_ID";
    private static String interstitialPlacement = "YOUR_INTERSTITIAL_PLACEMENT_ID";

    /**
     * Cached ad objects, created lazily on the first preload with the placement current at that
     * moment, and set back to null whenever destroyed so the next preload builds a new one.
     */
    private static FlameRewardAd rewardAd;
    private static FlameInterstitialAd interstitialAd;
    /**
     * Each pending field holds the listener waiting for the next SDK event of its kind; a new call
     * overwrites it and a notify helper reads and clears it.
     */
    private static InitListener pendingLoadListener;
    private static Listener pendingListener;
    private static SimpleListener pendingInterstitialLoadListener;
    private static SimpleListener pendingInterstitialShowListener;
    /**
     * Set only in the init success callback and never cleared, so a failed init is tried again on
     * the next preload.
     */
    private static boolean initialized;

    private AdsUrge() {
    }

    public interface InitListener {
        void onResult(boolean ok, String message);
    }

    /**
     * transId is taken from RewardInfo on a reward and is the empty string on every failure or
     * close.
     */
    public interface Listener {
        void onResult(boolean completed, String transId, String message);
    }

    public interface SimpleListener {
        void onResult(boolean ok, String message);
    }

    /**
     * 仅加载激励视频，不立即展示。
     * <p>
     * isReady() 变 true 后，调用 {@link #show(Activity, Listener)} 即可弹出广告。
     */
    public static void preload(Activity activity, String userId, String customData,
                               InitListener listener) {
        // If initialization fails, the caller gets its message and no ad object is created.
        initialize(activity, (ok, message) -> {
            if (!ok) {
                listener.onResult(false, message);
                return;
            }
            try {
                Log.d("AdsUrge", "准备加载激励广告 - placement: " + placement + ", userId: " + userId + ", customData: " + customData);
                // Unlike the interstitial path there is no isReady shortcut, so a cached object is
                // loaded again.
                if (rewardAd == null) {
                    rewardAd = FlameSdk.createRewardAd(activity, placement, rewardListener);
                }
                // Guards against the factory returning null, so the caller is told at once instead
                // of waiting for a callback.
                if (rewardAd == null) {
                    Log.e("AdsUrge", "激励视频对象创建失败 - placement: " + placement);
                    listener.onResult(false, "激励视频对象创建失败");
                    return;
                }
                // Parked before load is called so a load callback fired during the call still
                // finds the listener.
                pendingLoadListener = listener;
                Log.d("AdsUrge", "开始调用 rewardAd.load(userId, customData)");
                // A null user ID or custom data is sent as the empty string.
                rewardAd.load(userId == null ? "" : userId, customData == null ? "" : customData);
            } catch (Throwable t) {
                Log.e("AdsUrge", "激励广告加载异常", t);
                // Cleared before the direct failure call so a late SDK callback cannot report to
                // the same listener a second time.
                pendingLoadListener = null;
                listener.onResult(false, "激励广告加载失败：" + t.getMessage());
            }
        });
    }

    /**
     * Ignores null, blank and unchanged values; for example, " abc " while placement is already
     * "abc" trims to the same ID and does nothing.
     */
    public static void configureRewardPlacement(String value) {
        if (value == null) {
            return;
        }
        String next = value.trim();
        if (next.isEmpty() || next.equals(placement)) {
            return;
        }
        placement = next;
        try {
            // Any error from destroy is swallowed, and both pending reward listeners are dropped
            // without being called.
            if (rewardAd != null) {
                rewardAd.destroy();
            }
        } catch (Throwable ignored) {
        }
        rewardAd = null;
        pendingLoadListener = null;
        pendingListener = null;
    }

    /**
     * Follows the same rules as configureRewardPlacement, applied to the interstitial object and
     * its two pending listeners.
     */
    public static void configureInterstitialPlacement(String value) {
        if (value == null) {
            return;
        }
        String next = value.trim();
        if (next.isEmpty() || next.equals(interstitialPlacement)) {
            return;
        }
        interstitialPlacement = next;
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
        } catch (Throwable ignored) {
        }
        interstitialAd = null;
        pendingInterstitialLoadListener = null;
        pendingInterstitialShowListener = null;
    }

    public static void preloadInterstitial(Activity activity, SimpleListener listener) {
        initialize(activity, (ok, message) -> {
            if (!ok) {
                listener.onResult(false, message);
                return;
            }
            try {
                if (interstitialAd == null) {
                    interstitialAd = FlameSdk.createInterstitialAd(activity, interstitialPlacement, interstitialListener);
                }
                if (interstitialAd == null) {
                    listener.onResult(false, "插屏广告对象创建失败");
                    return;
                }
                // An interstitial that is already loaded reports success at once, without calling
                // load or parking the listener.
                if (interstitialAd.isReady()) {
                    listener.onResult(true, "插屏广告已准备好");
                    return;
                }
                pendingInterstitialLoadListener = listener;
                interstitialAd.load();
            } catch (Throwable t) {
                pendingInterstitialLoadListener = null;
                listener.onResult(false, "插屏广告加载失败：" + t.getMessage());
            }
        });
    }

    public static void showInterstitial(Activity activity, SimpleListener listener) {
        // Parked first, so both the not-ready failure and the later close report through
        // notifyInterstitialShow.
        pendingInterstitialShowListener = listener;
        if (!initialized || interstitialAd == null || !interstitialAd.isReady()) {
            notifyInterstitialShow(false, "插屏广告尚未准备好");
            return;
        }
        try {
            // Nothing is reported on return; success arrives with onAdClosed.
            interstitialAd.show(activity);
        } catch (Throwable t) {
            notifyInterstitialShow(false, "插屏广告展示失败：" + t.getMessage());
        }
    }

    public static boolean isInterstitialReady() {
        try {
            // Short-circuit order means isReady is only called on a non-null object after init;
            // any exception it throws is read as not ready.
            return initialized && interstitialAd != null && interstitialAd.isReady();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 展示激励视频。未通过 {@link #preload} 加载完成时会立即返回失败。
     */
    public static void show(Activity activity, Listener listener) {
        // Parked before the checks so the immediate failure and the later SDK callbacks reach the
        // caller the same way.
        pendingListener = listener;
        if (!initialized || rewardAd == null || !rewardAd.isReady()) {
            notifyResult(false, "", "激励视频尚未准备好");
            return;
        }
        try {
            // The result comes from onAdReward, onAdClosed or onAdShowFailed, whichever fires
            // first while the listener is still parked.
            rewardAd.show();
        } catch (Throwable t) {
            notifyResult(false, "", "广告展示失败：" + t.getMessage());
        }
    }

    private static void initialize(Activity activity, InitListener listener) {
        // Once initialized, the callback runs synchronously before initialize returns; otherwise
        // it runs from the SDK callback.
        if (initialized) {
            listener.onResult(true, "广告 SDK 已初始化");
            return;
        }
        try {
            Log.d("AdsUrge", "开始初始化 TopOn SDK - APP_ID: " + APP_ID);
            FlameSdk.init(activity.getApplicationContext(), APP_ID, APP_KEY, new FlameCallback() {
                @Override
                public void success() {
                    initialized = true;
                    Log.d("AdsUrge", "TopOn SDK 初始化成功");
                    listener.onResult(true, "广告 SDK 初始化成功");
                }

                @Override
                public void fail(String code, String message) {
                    Log.e("AdsUrge", "TopOn SDK 初始化失败 - code: " + code + ", message: " + message);
                    listener.onResult(false, "广告 SDK 初始化失败 [" + code + "]: " + message);
                }
            });
        } catch (Throwable t) {
            Log.e("AdsUrge", "TopOn SDK 初始化异常", t);
            // A thrown exception is reported like a failed init, using the exception's message.
            listener.onResult(false, "广告 SDK 初始化异常：" + t.getMessage());
        }
    }

    /**
     * Each notify helper copies the listener to a local and clears the field before calling it, so
     * a callback that starts a new load or show can park its new listener without that listener
     * being wiped afterwards.
     */
    private static void notifyLoad(boolean ok, String message) {
        InitListener listener = pendingLoadListener;
        pendingLoadListener = null;
        if (listener != null) {
            listener.onResult(ok, message);
        }
    }

    private static void notifyResult(boolean completed, String transId, String message) {
        Listener listener = pendingListener;
        pendingListener = null;
        if (listener != null) {
            listener.onResult(completed, transId, message);
        }
    }

    private static void notifyInterstitialLoad(boolean ok, String message) {
        SimpleListener listener = pendingInterstitialLoadListener;
        pendingInterstitialLoadListener = null;
        if (listener != null) {
            listener.onResult(ok, message);
        }
    }

    private static void notifyInterstitialShow(boolean ok, String message) {
        SimpleListener listener = pendingInterstitialShowListener;
        pendingInterstitialShowListener = null;
        if (listener != null) {
            listener.onResult(ok, message);
        }
    }


    // 公用的释放逻辑：失败/关闭后清掉单例，确保下次 preload 重新加载
    private static void destroyRewardAd() {
        // Errors from destroy are swallowed, so the field is reset to null in every case.
        try {
            if (rewardAd != null) {
                rewardAd.destroy();
            }
        } catch (Throwable ignored) {
        }
        rewardAd = null;
    }

    /**
     * A single listener is shared by every reward object created here; it reads placement only for
     * logging.
     */
    private static final FlameRewardListener rewardListener = new FlameRewardListener() {
        @Override
        public void onAdLoaded() {
            Log.d("AdsUrge", "激励广告加载成功 - placement: " + placement);
            // 广告加载完成，通知等待加载的回调
            notifyLoad(true, "广告已准备好");
        }

        @Override
        public void onAdLoadFailed(String code, String message) {
            Log.e("AdsUrge", "激励广告加载失败 - code: " + code + ", desc: " + message + ", placement: " + placement);
            // The object is dropped before the waiting caller is told, so a retry from inside the
            // callback creates a fresh one.
            // 失败后释放 SDK 对象，下次 preload 可以重新创建
            destroyRewardAd();
            notifyLoad(false, "广告加载失败 [" + code + "]: " + message);
        }

        @Override
        public void onAdShow() {
            Log.d("AdsUrge", "激励广告开始展示");
        }

        @Override
        public void onAdShowFinished(RewardInfo info) {
            // Finishing playback reports nothing; the reward itself is delivered by onAdReward.
            Log.d("AdsUrge", "激励广告播放完成");
        }

        @Override
        public void onAdShowFailed(String code, String message) {
            Log.e("AdsUrge", "激励广告展示失败 - code: " + code + ", desc: " + message);
            // 展示失败时也重置，下次 preload 重新创建
            destroyRewardAd();
            notifyResult(false, "", "广告展示失败 [" + code + "]: " + message);
        }

        @Override
        public void onAdClicked() {
            Log.d("AdsUrge", "激励广告被点击");
        }

        @Override
        public void onAdClosed() {
            Log.d("AdsUrge", "激励广告关闭（未完成观看）");
            // If onAdReward already ran, pendingListener is empty and this close result reaches no
            // one. Otherwise the caller gets completed = false.
            // 关闭后清理，下次 preload 重新创建
            destroyRewardAd();
            notifyResult(false, "", "广告已关闭，未获得奖励");
        }

        @Override
        public void onAdReward(RewardInfo info) {
            // A null RewardInfo yields an empty transId instead of throwing.
            String transId = info == null ? "" : info.getTransId();
            Log.d("AdsUrge", "激励广告奖励回调 - transId: " + transId);
            // The reward object is not destroyed here; that waits for onAdClosed.
            notifyResult(true, transId, "广告奖励回调成功");
        }
    };

    /**
     * Shared by every interstitial object: load results go to the load listener, and only a close
     * reaches the show listener.
     */
    private static final FlameInterstitialListener interstitialListener = new FlameInterstitialListener() {
        @Override
        public void onAdLoaded() {
            notifyInterstitialLoad(true, "插屏广告已准备好");
        }

        @Override
        public void onAdLoadFailed(String code, String message) {
            // Only the message is passed on; the error code is dropped and the object stays cached
            // for the next load.
            notifyInterstitialLoad(false, "插屏广告加载失败：" + message);
        }

        @Override
        public void onAdShow() {
            // ignore
        }

        @Override
        public void onAdClicked() {
            // ignore
        }

        @Override
        public void onAdClosed() {
            // A close counts as a successful show. The object is destroyed first so the next
            // preload, even one from inside the callback, creates a fresh one.
            try {
                if (interstitialAd != null) {
                    interstitialAd.destroy();
                }
            } catch (Throwable ignored) {
            }
            interstitialAd = null;
            notifyInterstitialShow(true, "插屏广告已关闭");
        }
    };
}
