/*
 * Plays a vertical, swipeable feed of videos with ExoPlayer and reports viewing to the server.
 * Only pages near the current one keep a player. Each selected page starts a server watch session.
 * A 500 ms progress task uses that session's token to send throttled heartbeats. It then either
 * completes a gate, which returns a gate token to the caller and finishes, or handles the end of
 * the video. Finished videos count toward an interstitial ad. A rewarded-ad flow creates a server
 * event, loads and shows the ad, and confirms it with retries. Watchdogs on the main-thread
 * handler clear the ad flags when callbacks never arrive, and playback resumes only while no ad is
 * showing.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Every network callback and ad callback runs through the main-looper handler or re-checks
 * isGone(), so all shown state is read and written from one thread.
 */
public class VideoActivity extends BaseActivity {
    private static final String TAG = "VideoActivity";
    /**
     * Null fields become empty strings, so later checks only test isEmpty(). key() uses the id and
     * falls back to the url when the id is empty. For example, id "" and url "u" give key "u". The
     * key is used for de-duplication, favorites and matching the watch session.
     */
    private static final class VideoItem {
        final String id; final String title; final String url; final String ticket;
        VideoItem(String id, String title, String url, String ticket) {
            this.id = id == null ? "" : id; this.title = title == null ? "" : title;
            this.url = url == null ? "" : url; this.ticket = ticket == null ? "" : ticket;
        }
        String key() { return id.isEmpty() ? url : id; }
    }
    /**
     * Index-aligned with the adapter positions. The list is grown with nulls in onBindViewHolder.
     */
    private final List<VideoItem> videos = new ArrayList<>();
    /**
     * An entry is null until its page is bound, and again after releaseDistantPlayers frees it.
     * playerAt() returns null for those entries and for out-of-range indexes.
     */
    private final List<ExoPlayer> players = new ArrayList<>();
    private ViewPager2 pager; private TextView state, pointsValue;
    private SharedPreferences preferences; private Set<String> favorites;
    /**
     * Holds watch tokens that were already rewarded or hit the server limit, so rewardLegacy sends
     * no second request for them.
     */
    private final Set<String> rewardedTokens = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * current is the selected page. videoActive lets progressTask keep running. feedGate comes
     * from the launching intent. startWatch resets gateCompleted for each new session.
     */
    private int current; private boolean videoActive, rewardNoticeShown, feedLoadingMore, feedGate, gateCompleted;
    /**
     * basePoints starts at 2 and is replaced only by a positive video_reward_points value.
     * requiredSeconds comes from the watch-start response, and a value of 0 disables the gate
     * check in progressTask.
     */
    private double basePoints = 2, requiredSeconds;
    private double pointsBalance, fcoinBalance;
    /**
     * Each flag allows one request of its kind in flight. rewardBusy is shared by rewardLegacy and
     * completeGate, so the two never overlap.
     */
    private boolean watchStartBusy, heartbeatBusy, rewardBusy;
    /**
     * Identity of the active watch session. startWatch skips a new request only when the token is
     * non-empty and both the position and the item key match. Heartbeats and rewards require the
     * key to match.
     */
    private String watchToken = "", watchVideoKey = ""; private int watchPosition = -1;
    private long watchLastHeartbeatAt;
    /**
     * Per video key, the earliest time the next reward request may be sent after a
     * duration-too-short reply.
     */
    private final Map<String, Long> rewardRetryAt = new HashMap<>();

    // ===== AdsUrge 激励广告 =====
    private int watchedVideoCount;
    private VideoItem pendingRewardAfterAd; // 广告等待期间，记录要继续发放奖励的视频
    /**
     * 0 means no threshold yet. maybeTriggerRewardAdAfterReward then picks one lazily.
     */
    private int adTriggerThreshold;
    private boolean adTriggering;
    private boolean rewardAdShowing;
    /**
     * Event id from the last community_ad_event reply, tried from eventId, then view_id, then id.
     */
    private String adEventId = "";
    private boolean rewardAdEnabled = true;
    /**
     * Overwritten whenever a config reply carries a non-empty reward_adpid.
     */
    private String rewardAdpid = "your-reward-adpid";
    /**
     * Accepted values are 1 to 20. The cursor advances on each pick and wraps, so thresholds cycle
     * through the list.
     */
    private final List<Integer> adIntervals = new ArrayList<>();
    private int adIntervalCursor;

    // ===== 插屏广告（后台配置，短视频累计成功播放触发） =====
    private boolean interstitialAdEnabled = true;
    private String interstitialAdpid = "your-interstitial-adpid";
    /**
     * Clamped to at least 0. A reward request is sent after an interstitial only when this is
     * above 0.
     */
    private double interstitialRewardPoints = 0;
    private final List<Integer> interstitialIntervals = new ArrayList<>();
    /**
     * A key is counted at most once per activity instance. Refreshing the feed does not clear it.
     */
    private final Set<String> interstitialCountedVideoKeys = new HashSet<>();
    private int interstitialIntervalCursor;
    private int interstitialWatchCount;
    private int interstitialTriggerThreshold;
    /**
     * interstitialDisabledThisSession is set only by interstitialWatchdog, and once set, no
     * further interstitial is attempted by this activity instance.
     */
    private boolean interstitialTriggering, interstitialShowing, interstitialPreloading, interstitialDisabledThisSession;

    /** 激励广告加载超时 watchdog：避免 triggerRewardAd 后广告回调永不到达导致卡死 */
    private final Runnable rewardAdLoadWatchdog = new Runnable() {
        // Posted 15 s after triggerRewardAd starts. It acts only if the ad is still loading,
        // because rewardAdShowing is still false. Clearing both flags lets a later trigger run.
        @Override public void run() {
            if (adTriggering && !rewardAdShowing) {
                Log.w(TAG, "激励广告加载超时，恢复视频播放");
                adTriggering = false; rewardAdShowing = false; resumeCurrentVideo();
            }
        }
    };

    /** 激励广告展示超时 watchdog：展示回调未到达时兜底解锁 */
    private final Runnable rewardAdShowWatchdog = new Runnable() {
        // Posted for 65 s once the ad starts showing. It clears the flags if neither the show
        // callback nor the confirmation finishes first.
        @Override public void run() {
            if (adTriggering && rewardAdShowing) {
                Log.w(TAG, "激励广告展示回调超时，恢复视频播放");
                adTriggering = false; rewardAdShowing = false; resumeCurrentVideo();
            }
        }
    };

    /** 插屏广告回调 watchdog：避免回调一直不到导致后续视频无法播放 */
    private final Runnable interstitialWatchdog = new Runnable() {
        // Posted for 12 s covering both load and show. Unlike the reward watchdogs, a timeout also
        // turns interstitials off for the rest of this activity.
        @Override public void run() {
            if (!interstitialTriggering) return;
            Log.w(TAG, "插屏广告回调超时，本次会话关闭插屏并恢复播放");
            interstitialTriggering = false; interstitialShowing = false; interstitialDisabledThisSession = true;
            resumeCurrentVideo();
        }
    };
    /**
     * Samples the current page twice a second. It drives the progress bar, heartbeats, and either
     * the gate check or the near-end handling.
     */
    private final Runnable progressTask = new Runnable() { @Override public void run() {
        if (!videoActive) return;
        ExoPlayer player = playerAt(current); VideoItem item = itemAt(current);
        if (player != null && item != null) {
            long durationMs = player.getDuration();
            long positionMs = player.getCurrentPosition();
            updateProgressOverlay(current, positionMs, durationMs);
            // Converts to seconds for the server fields. For example, 14800 ms becomes 14.8.
            double seconds = positionMs / 1000.0;
            if (player.isPlaying()) {
                heartbeat(item, seconds);
                if (feedGate) {
                    // The 0.2 s slack absorbs the 500 ms sampling. With requiredSeconds 15, a
                    // sample at 14.8 s gives 15.0, which is at least 15, so the gate completes.
                    if (!gateCompleted && requiredSeconds > 0 && seconds + 0.2 >= requiredSeconds) {
                        completeGate(item, seconds);
                    }
                } else if (durationMs > 0 && positionMs >= durationMs * 0.95) {
                    countEffectiveVideoForInterstitial(item);
                    reward(item, seconds);
                }
            }
        }
        // The task reposts itself every 500 ms, even with no player. onPause removes it and the
        // videoActive check above returns without reposting, so onResume must post it again.
        handler.postDelayed(this, 500); }};
    /**
     * videoActive must be true before progressTask is first posted, or the task returns without
     * rescheduling. applyInsets runs after pager is found because its listener changes the pager's
     * margin.
     */
    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); videoActive = true; configureSystemBars(); setContentView(R.layout.activity_video);
        pager = findViewById(R.id.video_pager); state = findViewById(R.id.video_error); pointsValue = findViewById(R.id.video_points_value);
        applyInsets(); preferences = getSharedPreferences("video_favorites", MODE_PRIVATE); favorites = VideoFavorites.ids(this);
        feedGate = getIntent().getBooleanExtra("feed_gate", false); setupTabs();
        // An offscreen limit of 1 keeps the neighbouring pages bound. This matches the ±1 radius
        // that releaseDistantPlayers keeps.
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL); pager.setOffscreenPageLimit(1);
        // On each selection, players far from the new page are released. If the selected page lost
        // its player, it is re-bound. Only the selected player plays, and only while no ad is
        // showing. A watch session is then started. When the selection reaches the last two items,
        // more are fetched. For example, with 10 videos, selecting index 8 calls loadMore. A
        // single-video list never fetches more.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() { @Override public void onPageSelected(int position) { current=position;
            releaseDistantPlayers(position); if (playerAt(position)==null && pager.getAdapter()!=null) pager.getAdapter().notifyItemChanged(position);
            for (int i=0; i<players.size(); i++) { ExoPlayer p=players.get(i); if (p!=null) { if (i==position && !rewardAdShowing && !interstitialShowing) p.play(); else p.pause(); } }
            startWatch(itemAt(position), position); if (position>=videos.size()-2 && videos.size()>1) loadMore(); }});
        // A direct video_url shows just that one item and skips both the session load and the
        // feed. Its watch session starts only if the id and ticket extras are present.
        String direct = getIntent().getStringExtra("video_url");
        if (direct != null && !direct.isEmpty()) { videos.add(new VideoItem(getIntent().getStringExtra("video_id"), "FISS 视频", direct, getIntent().getStringExtra("watch_ticket"))); showVideos(); }
        else if (!FissApplication.get().session().isLoggedIn()) { state.setText(R.string.desc_login_to_watch); state.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class))); }
        else { loadSession(); loadFeed(false); }
        // First progress tick. After that the task reschedules itself.
        handler.postDelayed(progressTask, 500); }
    /**
     * The nav bar height is 64 dp plus the bottom system inset, and the pager's bottom margin is
     * set to the same value, so video never sits under the nav bar.
     */
    private void applyInsets() {
        View nav = findViewById(R.id.video_bottom_nav);
        nav.setOnApplyWindowInsetsListener((view, insets) -> {
            int bottomInset = navigationBottomInset(insets);
            view.setPadding(view.getPaddingLeft(), dp(6), view.getPaddingRight(), dp(6) + bottomInset);
            ViewGroup.LayoutParams lp = view.getLayoutParams(); lp.height = dp(64) + bottomInset; view.setLayoutParams(lp);
            ViewGroup.MarginLayoutParams pagerLp = (ViewGroup.MarginLayoutParams) pager.getLayoutParams(); pagerLp.bottomMargin = dp(64) + bottomInset; pager.setLayoutParams(pagerLp);
            return insets;
        });
        // Asks for insets at once, so the listener sizes the views without waiting for the next
        // inset change.
        nav.requestApplyInsets();
    }

    private void configureSystemBars() {
        getWindow().setNavigationBarColor(Color.WHITE);
        // Dark status-bar and navigation-bar icons, for contrast against the white navigation bar
        // set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(true);
    }

    @SuppressWarnings("deprecation")
    private int navigationBottomInset(WindowInsets insets) {
        // getSystemWindowInsetBottom is deprecated, hence the suppression on this method. Null
        // insets count as 0.
        int bottom = insets == null ? 0 : insets.getSystemWindowInsetBottom();
        if (bottom > 0) return bottom;
        // 插入区未给出底部高度时，退回系统导航栏尺寸
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found, so the inset then falls back to
        // 0.
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    private void setupTabs() {
        // Tabs 0, 3 and 4 go back to MainActivity. The video tab reloads this feed with refresh
        // instead of navigating.
        findViewById(R.id.video_tab_feed).setOnClickListener(v -> openMainTab(0));
        findViewById(R.id.video_tab_video).setOnClickListener(v -> loadFeed(true));
        findViewById(R.id.video_tab_publish).setOnClickListener(v -> startActivity(new Intent(this, PublishActivity.class)));
        findViewById(R.id.video_tab_eco).setOnClickListener(v -> openMainTab(3));
        findViewById(R.id.video_tab_mine).setOnClickListener(v -> openMainTab(4));
    }

    private void openMainTab(int tab) {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity below this one rather than
        // stacking a new one, and finish() removes this screen.
        Intent intent = new Intent(this, MainActivity.class).putExtra("initial_tab", tab)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent); finish();
    }
    private void loadSession() {
        // The three requests run independently and their errors are ignored. number() falls back
        // to the current value, so a reply missing a field leaves the shown balance unchanged.
        ApiClient.get("community_points", null).enqueue(new ApiCallback() { @Override public void onSuccess(JsonObject data,String msg){ if(isGone()) return; pointsBalance = number(data,"available",pointsBalance); renderPoints(); } @Override public void onError(String error){} });
        ApiClient.get("balance", null).enqueue(new ApiCallback() { @Override public void onSuccess(JsonObject data,String msg){ if(isGone()) return; fcoinBalance = number(data,"fcoin",fcoinBalance); renderPoints(); } @Override public void onError(String error){} });
        // 尝试从服务端拉取公共配置（不阻塞主流程）
        ApiClient.get("community_public_config", null).enqueue(new ApiCallback() { @Override public void onSuccess(JsonObject data,String msg){ if(isGone()) return; applyAdConfig(data, false); double rp=number(data,"video_reward_points",basePoints); if(rp>0) basePoints=rp; } @Override public void onError(String error){} });
    }
    /**
     * The refresh=1 parameter is sent only for the tab-triggered reload.
     */
    private void loadFeed(boolean refresh) { state.setVisibility(View.VISIBLE); state.setText(R.string.status_loading_video);
        ApiClient.get("community_video_feed", refresh ? ApiClient.params("refresh","1") : null).enqueue(new ApiCallback() { @Override public void onSuccess(JsonObject data,String msg){
            // Passing true to applyAdConfig resets the interstitial cursor, count and threshold.
            // The reward-ad cursor, threshold and count are reset on the next line.
            if(isGone()) return; applyAdConfig(data,true); fcoinBalance=number(data,"fcoin_balance",fcoinBalance); renderPoints(); double rp=number(data,"video_reward_points",basePoints); if(rp>0) basePoints=rp;
            // 刷新时重新选取本轮广告触发阈值并重置计数
            adIntervalCursor = 0; adTriggerThreshold = pickAdThreshold(); watchedVideoCount = 0; Log.d(TAG, "广告触发阈值本轮设置为 " + adTriggerThreshold + " 条视频");
            JsonArray list=data.has("list")&&data.get("list").isJsonArray()?data.getAsJsonArray("list"):new JsonArray();
            // Clearing first means de-duplication only applies within the new list. showVideos
            // sets a fresh adapter, which rebinds every page.
            videos.clear(); appendVideos(list); showVideos(); }
            @Override public void onError(String e){ if(!isGone()) state.setText(e); }});
    }
    /**
     * Picks the next value in turn. With no configured intervals it cycles 2, 3, 5, 2, … as the
     * cursor goes 0, 1, 2, 3. floorMod keeps the index non-negative even if the cursor overflows.
     */
    private int pickAdThreshold() {
        List<Integer> values = adIntervals.isEmpty() ? Arrays.asList(2, 3, 5) : adIntervals;
        int index = Math.floorMod(adIntervalCursor, values.size()); adIntervalCursor++;
        int threshold = values.get(index);
        Log.d(TAG, "广告触发阈值: " + threshold); return threshold;
    }
    /**
     * Same cycling as pickAdThreshold, with defaults of 3, 5 and 7.
     */
    private int pickInterstitialThreshold() {
        List<Integer> values = interstitialIntervals.isEmpty() ? Arrays.asList(3, 5, 7) : interstitialIntervals;
        int index = Math.floorMod(interstitialIntervalCursor, values.size()); interstitialIntervalCursor++;
        int threshold = values.get(index);
        Log.d(TAG, "插屏广告触发阈值: " + threshold); return threshold;
    }
    /**
     * Reads the ad settings from a feed or config reply. Top-level keys take precedence over the
     * nested interstitial_ad object.
     */
    private void applyAdConfig(JsonObject data, boolean refreshCursor) {
        // A missing reward_ad_enabled key means enabled. Only an explicit false or non-"1" value
        // disables the reward ad.
        rewardAdEnabled = !data.has("reward_ad_enabled") || bool(data, "reward_ad_enabled");
        String rewardAdpid = text(data, "reward_adpid");
        if (!rewardAdpid.isEmpty()) { this.rewardAdpid = rewardAdpid; AdsUrge.configureRewardPlacement(rewardAdpid); }
        JsonArray intervals = data.has("reward_ad_intervals") && data.get("reward_ad_intervals").isJsonArray()
                ? data.getAsJsonArray("reward_ad_intervals") : new JsonArray();
        // ad_intervals is the fallback when reward_ad_intervals is absent or empty.
        if (intervals.size() == 0 && data.has("ad_intervals") && data.get("ad_intervals").isJsonArray()) {
            intervals = data.getAsJsonArray("ad_intervals");
        }
        // Without refreshCursor, an empty list in the reply keeps the previous intervals. A
        // refresh clears them even when empty, so the defaults apply.
        if (refreshCursor || intervals.size() > 0) adIntervals.clear();
        for (JsonElement e : intervals) {
            // Non-numeric entries and values outside 1 to 20 are skipped silently.
            try { int value = e.getAsInt(); if (value > 0 && value <= 20) adIntervals.add(value); } catch (Exception ignored) {}
        }
        // Reads the optional nested interstitial_ad object, which supplies the enabled, adpid,
        // points and intervals fallbacks used below.
        JsonObject inter = ApiCallback.object(data, "interstitial_ad");
        // interstitial_ad_enabled wins when present. Otherwise the nested enabled flag decides,
        // and a missing flag means enabled.
        this.interstitialAdEnabled = data.has("interstitial_ad_enabled") ? bool(data, "interstitial_ad_enabled") : !inter.has("enabled") || bool(inter, "enabled");
        String interPid = text(data, "interstitial_adpid"); if (interPid.isEmpty()) interPid = text(inter, "adpid");
        if (!interPid.isEmpty()) { this.interstitialAdpid = interPid; AdsUrge.configureInterstitialPlacement(interPid); }
        // Negative points are clamped to 0. If neither key is present, the previous value is kept.
        interstitialRewardPoints = Math.max(0, data.has("interstitial_ad_points") ? number(data, "interstitial_ad_points", interstitialRewardPoints) : number(inter, "points", interstitialRewardPoints));
        JsonArray interIntervals = data.has("interstitial_ad_intervals") && data.get("interstitial_ad_intervals").isJsonArray()
                ? data.getAsJsonArray("interstitial_ad_intervals") : new JsonArray();
        // The nested intervals array is the fallback when the top-level array is absent or empty.
        if (interIntervals.size() == 0 && inter.has("intervals") && inter.get("intervals").isJsonArray()) interIntervals = inter.getAsJsonArray("intervals");
        if (refreshCursor || interIntervals.size() > 0) interstitialIntervals.clear();
        for (JsonElement e : interIntervals) {
            // Interstitial intervals accept 1 to 50.
            try { int value = e.getAsInt(); if (value > 0 && value <= 50) interstitialIntervals.add(value); } catch (Exception ignored) {}
        }
        // Only a full feed load restarts the interstitial cycle from its first interval and zeroes
        // the count.
        if (refreshCursor) {
            interstitialIntervalCursor = 0; interstitialWatchCount = 0; interstitialTriggerThreshold = pickInterstitialThreshold();
        }
    }
    /**
     * The busy flag is cleared before the isGone check, so it cannot stay set. New items are
     * reported as a range insert, so existing pages and their players keep their positions. A
     * reply made only of duplicates changes nothing.
     */
    private void loadMore() { if(feedLoadingMore) return; feedLoadingMore=true; ApiClient.get("community_video_feed", ApiClient.params("refresh","1")).enqueue(new ApiCallback() { @Override public void onSuccess(JsonObject data,String msg){ feedLoadingMore=false; if(isGone()) return; applyAdConfig(data,false); JsonArray list=data.has("list")&&data.get("list").isJsonArray()?data.getAsJsonArray("list"):new JsonArray(); int old=videos.size(); appendVideos(list); if(videos.size()!=old && pager.getAdapter()!=null) pager.getAdapter().notifyItemRangeInserted(old, videos.size()-old); }
        // On failure only the busy flag is cleared, so the next page selection near the end can
        // try loadMore again.
        @Override public void onError(String e){ feedLoadingMore=false; }}); }
    /**
     * seen is seeded with the existing keys, which drops repeats both against the current list and
     * within the same reply. Items without a url are skipped.
     */
    private void appendVideos(JsonArray list) { Set<String> seen=new HashSet<>(); for(VideoItem v:videos) seen.add(v.key()); for(JsonElement e:list) { if(!e.isJsonObject()) continue; JsonObject o=e.getAsJsonObject(); VideoItem item=new VideoItem(text(o,"id"),text(o,"title"),text(o,"video_url"),text(o,"watch_ticket")); if(!item.url.isEmpty() && seen.add(item.key())) videos.add(item); } }
    /**
     * Starts the watch for item 0 at position 0 directly. Any later start for the same session is
     * skipped by the busy flag or by the session match.
     */
    private void showVideos() { if(videos.isEmpty()) { state.setVisibility(View.VISIBLE); state.setText(R.string.status_no_videos); return; } state.setVisibility(View.GONE); pager.setAdapter(new VideoAdapter()); startWatch(videos.get(0), 0); }
    /**
     * Uses the current page as the position.
     */
    private void startWatch(VideoItem item) { startWatch(item, current); }
    /**
     * Unless a start is in flight or the same session is active, all session state is cleared
     * first. This happens even when the item cannot start, so heartbeats and the gate stop for the
     * new page. A server start needs both an id and a watch ticket.
     */
    private void startWatch(VideoItem item, int position) { if(watchStartBusy || (position==watchPosition && !watchToken.isEmpty() && item!=null && watchVideoKey.equals(item.key()))) return; watchToken=""; watchVideoKey=""; watchPosition=-1; watchLastHeartbeatAt=0; heartbeatBusy=false; rewardBusy=false; gateCompleted=false; requiredSeconds=0; if(item==null||item.id.isEmpty()||item.ticket.isEmpty()) return; watchStartBusy=true;
        // The page may have changed while this request was in flight, so the token is kept only if
        // the item is still the current one; otherwise the current page, whose start the busy flag
        // dropped, starts its own watch. The busy flag is cleared before that check.
        ApiClient.post("community_video_watch_start", ApiClient.params("video_id",item.id,"watch_ticket",item.ticket,"feed_gate",feedGate?"1":"0")).enqueue(new ApiCallback() { @Override public void onSuccess(JsonObject data,String msg){ if(isGone()) return; watchStartBusy=false; if(item!=itemAt(current)) { startWatch(itemAt(current)); return; } watchToken=text(data,"watch_token"); watchVideoKey=item.key(); watchPosition=position; try { requiredSeconds=data.has("required_seconds")?data.get("required_seconds").getAsDouble():0; } catch(Exception ignored) { requiredSeconds=0; } }
        // On error the session stays empty and the message stays visible.
        @Override public void onError(String e){ if(isGone()) return; watchStartBusy=false; state.setVisibility(View.VISIBLE); state.setText(e); }}); }
    /**
     * Sent at most once per 4500 ms and only for the session's item. For example, after a
     * heartbeat at t=10000 ms the next can go at 14500 ms, and with 500 ms ticks that is about
     * every 5 s.
     */
    private void heartbeat(VideoItem item, double seconds) { if(heartbeatBusy || watchToken.isEmpty() || !watchVideoKey.equals(item.key())) return; long now=System.currentTimeMillis(); if(now-watchLastHeartbeatAt<4500) return; watchLastHeartbeatAt=now; heartbeatBusy=true;
        ApiClient.post("community_video_watch_heartbeat", ApiClient.params("watch_token",watchToken,"current_time",String.valueOf(seconds))).enqueue(new ApiCallback() { @Override public void onSuccess(JsonObject d,String m){ heartbeatBusy=false; }
        // Errors that name the watch task, a device switch or the watch credential drop the token
        // and start a new session for the same item.
        @Override public void onError(String e){ if(isGone()) return; heartbeatBusy=false; if(e.contains("观看任务")||e.contains("设备已切换")||e.contains("观看凭证")) { watchToken=""; startWatch(item); } }}); }
    /**
     * Shows a single notice per activity instance. Calls from later ticks and end events do
     * nothing more.
     */
    private void reward(VideoItem item, double seconds) { if(!rewardNoticeShown) { rewardNoticeShown=true; showTransientState("视频奖励已停止发放，视频可正常观看"); } }
    /**
     * Goes ahead only for the session's item, with no request in flight, an unrewarded token and
     * no pending retry time.
     */
    private void rewardLegacy(VideoItem item, double seconds) { if(rewardBusy || watchToken.isEmpty() || rewardedTokens.contains(watchToken) || !watchVideoKey.equals(item.key())) return; Long retry=rewardRetryAt.get(item.key()); if(retry!=null && System.currentTimeMillis()<retry) return; rewardBusy=true; String token=watchToken;
        ApiClient.post("community_video_reward", ApiClient.params("video_id",item.id,"watch_token",token,"current_time",String.valueOf(seconds))).enqueue(new ApiCallback() {
        // The token was captured at request time, so the entry recorded is the one that was
        // rewarded even if the session changed meanwhile. afterVideoRewarded runs only when a
        // positive fcoin amount arrived.
        @Override public void onSuccess(JsonObject data,String msg){ if(isGone()) return; rewardedTokens.add(token); rewardRetryAt.remove(item.key()); rewardBusy=false; String message=text(data,"fcoin"); double awarded=number(data,"fcoin",0); if(awarded>0){ fcoinBalance=Math.max(0,fcoinBalance+awarded); renderPoints(); } state.setVisibility(View.VISIBLE); state.setText(awarded>0?"获得 "+formatNumber(awarded)+" FC币，24小时后可提现":(message.isEmpty()?"该视频已奖励":"视频奖励已到账")); state.postDelayed(()->state.setVisibility(View.GONE),1800); if(awarded>0) afterVideoRewarded(); }
        @Override public void onError(String e){ onError(e,0,new JsonObject()); }
        // A duration-too-short reply blocks this key for 1200 ms and calls reward() again after
        // 1400 ms with the larger of the old and current seconds. Session errors restart the
        // watch. A 409 with need_ad, or the full-ad message, stores the item and triggers the ad
        // with the server's event_id. A limit reply records the token so no further request is
        // sent for it.
        @Override public void onError(String e,int code,JsonObject data){ if(isGone()) return; rewardBusy=false; if(e.contains("时长不足")) { rewardRetryAt.put(item.key(), System.currentTimeMillis()+1200); handler.postDelayed(()->reward(item,Math.max(seconds,currentSeconds())),1400); } else if(e.contains("观看任务") || e.contains("设备已切换") || e.contains("观看凭证")) { watchToken=""; startWatch(item); } else if((code==409 && bool(data,"need_ad")) || e.contains("完整观看广告")) { pendingRewardAfterAd=item; triggerRewardAd(text(data,"event_id")); } else if(e.contains("上限")) { rewardedTokens.add(token); state.setVisibility(View.VISIBLE); state.setText(e); state.postDelayed(()->state.setVisibility(View.GONE),1800); } else showTransientState(e == null || e.isEmpty() ? "视频奖励领取失败，请稍后重试" : e); }});
    }
    /**
     * Needs the active session's item. rewardBusy keeps it from overlapping rewardLegacy, and the
     * captured token is the one returned to the caller.
     */
    private void completeGate(VideoItem item, double seconds) { if(gateCompleted || rewardBusy || watchToken.isEmpty() || !watchVideoKey.equals(item.key())) return; rewardBusy=true; String token=watchToken;
        // On success the caller gets gate_token through RESULT_OK, and the screen finishes 500 ms
        // later so the message is briefly visible.
        ApiClient.post("community_video_gate_complete", ApiClient.params("watch_token",token,"current_time",String.valueOf(seconds))).enqueue(new ApiCallback() { @Override public void onSuccess(JsonObject data,String msg){ if(isGone()) return; rewardBusy=false; gateCompleted=true; Intent result=new Intent().putExtra("gate_token",token); setResult(RESULT_OK,result); state.setVisibility(View.VISIBLE); state.setText(msg.isEmpty()?"可以继续浏览":msg); state.postDelayed(()->finish(),500); }
        // gateCompleted stays false, so the next progress tick or end event tries again.
        @Override public void onError(String e){ if(isGone()) return; rewardBusy=false; state.setVisibility(View.VISIBLE); state.setText(e); state.postDelayed(()->state.setVisibility(View.GONE),1800); }}); }
    /**
     * The returned flag is the new state. The local favorites set and the button label follow it.
     */
    private void toggleFavorite(VideoItem item, TextView button) { boolean on=VideoFavorites.toggle(this,item.key(),item.id,item.title,item.url,item.ticket); if(on) favorites.add(item.key()); else favorites.remove(item.key()); button.setText(on?"♥\n已收藏":"♡\n收藏"); }
    /**
     * Bounds-checked, so callers get null for any index outside the list.
     */
    private ExoPlayer playerAt(int position) { return position>=0&&position<players.size()?players.get(position):null; }
    private VideoItem itemAt(int position) { return position>=0&&position<videos.size()?videos.get(position):null; }
    private String text(JsonObject object,String name) { return ApiCallback.text(object,name); }
    /**
     * When the value is not a JSON boolean or is missing, it falls back to comparing its text with
     * "1".
     */
    private boolean bool(JsonObject object,String name) { try { return object.get(name).getAsBoolean(); } catch(Exception ignored) { return "1".equals(text(object,name)); } }
    /**
     * Any missing or non-numeric value returns the fallback.
     */
    private double number(JsonObject object,String name,double fallback) { try { return object.get(name).getAsDouble(); } catch(Exception ignored) { return fallback; } }
    /**
     * Two decimals with a dot in every locale. For example, 3.456 gives "3.46".
     */
    private String formatNumber(double value) { return String.format(Locale.US, "%.2f", value); }
    private void renderPoints() { if(pointsValue!=null) pointsValue.setText(formatNumber(fcoinBalance)); }
    /**
     * Returns 0 when the current page has no player.
     */
    private double currentSeconds() { ExoPlayer player=playerAt(current); return player==null?0:Math.max(0,player.getCurrentPosition()/1000.0); }
    /**
     * Taps on a page that is not current, or during an ad, are ignored so they cannot start
     * playback behind the ad.
     */
    private void togglePlayback(int position, TextView playButton) { if(position != current || rewardAdShowing || interstitialShowing) return; ExoPlayer player=playerAt(position); if(player==null) return; if(player.isPlaying()) player.pause(); else player.play(); playButton.setVisibility(player.isPlaying() ? View.GONE : View.VISIBLE); }
    /**
     * Feed-gate sessions never count toward the reward ad.
     */
    private void afterVideoRewarded() {
        if (feedGate) return;
        watchedVideoCount++;
        Log.d(TAG, "已成功领取视频奖励，本地辅助计数: " + watchedVideoCount + " / " + adTriggerThreshold);
        maybeTriggerRewardAdAfterReward();
    }
    /**
     * With a threshold of 3, the third counted reward resets the count, picks the next threshold
     * and triggers the ad. pendingRewardAfterAd is cleared because this ad is not retrying a
     * blocked reward.
     */
    private boolean maybeTriggerRewardAdAfterReward() {
        if (!rewardAdEnabled || adTriggering || interstitialTriggering || isGone()) return false;
        if (adTriggerThreshold <= 0) adTriggerThreshold = pickAdThreshold();
        if (watchedVideoCount < adTriggerThreshold) return false;
        watchedVideoCount = 0; adTriggerThreshold = pickAdThreshold(); pendingRewardAfterAd = null;
        triggerRewardAd();
        return true;
    }

    private void countEffectiveVideoForInterstitial(VideoItem item) {
        // Feed-gate sessions and items without a key never count.
        if (feedGate || item == null || item.key().isEmpty()) return;
        // 同一视频一个会话内只计入一次，防止滑动回放或重复回调绕过计数阈值。
        if (!interstitialCountedVideoKeys.add(item.key())) return;
        maybeTriggerInterstitialAd();
    }

    /**
     * The count rises only while an interstitial is allowed, so views during another ad or after
     * the session disable are not counted. With thresholds 3 then 5, the third and the eighth
     * counted videos show an ad.
     */
    private void maybeTriggerInterstitialAd() {
        if (!interstitialAdEnabled || interstitialDisabledThisSession || adTriggering || interstitialTriggering || isGone()) return;
        interstitialWatchCount++;
        if (interstitialTriggerThreshold <= 0) interstitialTriggerThreshold = pickInterstitialThreshold();
        Log.d(TAG, "插屏广告计数: " + interstitialWatchCount + " / " + interstitialTriggerThreshold);
        if (interstitialWatchCount < interstitialTriggerThreshold) return;
        interstitialWatchCount = 0; interstitialTriggerThreshold = pickInterstitialThreshold();
        showInterstitialAd();
    }

    private void showInterstitialAd() {
        // 插屏属于辅助广告位：任何 SDK、网络或回调异常都必须释放回调锁，绝不能因此禁用视频观看。
        if (isGone() || adTriggering || interstitialTriggering || interstitialDisabledThisSession) return;
        // The flag is set before any asynchronous work, so re-entry from the next tick or end
        // event returns early.
        interstitialTriggering = true;
        interstitialShowing = false;
        // 若上一条视频仍停在终点，先解除状态；即将展示广告时再重新暂停。
        resumeCurrentVideo();
        handler.removeCallbacks(interstitialWatchdog);
        // One 12 s watchdog covers both loading and showing. It is cancelled on every completion
        // path below.
        handler.postDelayed(interstitialWatchdog, 12000);
        AdsUrge.configureInterstitialPlacement(interstitialAdpid);
        AdsUrge.preloadInterstitial(this, (ok, msg) -> {
            if (isGone()) return;
            if (!ok) {
                Log.w(TAG, "插屏广告加载失败: " + msg);
                handler.removeCallbacks(interstitialWatchdog);
                interstitialTriggering = false;
                interstitialShowing = false;
                resumeCurrentVideo();
                return;
            }
            // A client-made event id (timestamp plus a random number) sent with the reward
            // request.
            String eventId = "ia_" + System.currentTimeMillis() + "_" + Math.round(Math.random() * 1000000000);
            interstitialShowing = true;
            // interstitialShowing is set before pausing, so resumeCurrentVideo, onResume and page
            // changes leave the video paused.
            pauseCurrentVideo();
            AdsUrge.showInterstitial(this, (shown, message) -> {
                if (isGone()) return;
                Log.d(TAG, "插屏广告结束: success=" + shown + ", msg=" + message);
                handler.removeCallbacks(interstitialWatchdog);
                interstitialTriggering = false;
                interstitialShowing = false;
                // 失败或 0 积分时只结束展示，不提示领取失败。
                if (shown && interstitialRewardPoints > 0) rewardInterstitialAd(eventId);
                resumeCurrentVideo();
            });
        });
    }

    /**
     * Errors are only logged. On success a positive amount is added to pointsBalance and shown as
     * a short message.
     */
    private void rewardInterstitialAd(String eventId) {
        ApiClient.post("community_interstitial_ad_reward", ApiClient.params("client_event_id", eventId)).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                if (isGone()) return;
                double points = number(data, "points", 0);
                if (points > 0) { pointsBalance = Math.max(0, pointsBalance + points); showTransientState("插屏广告奖励 +" + formatNumber(points) + " FC币"); }
            }
            @Override public void onError(String error) {
                Log.w(TAG, "插屏广告奖励未发放: " + error);
            }
        });
    }

    /**
     * No server event id, so one will be created.
     */
    private void triggerRewardAd() { triggerRewardAd(""); }

    /**
     * Starts a rewarded ad. If knownEventId is non-empty it is used as is. Otherwise an event is
     * created first. Every failure path clears both flags, cancels its watchdog and resumes the
     * video.
     */
    private void triggerRewardAd(String knownEventId) {
        if (isGone()) return;
        if (!FissApplication.get().session().isLoggedIn()) { Log.w(TAG, "广告未触发：用户未登录"); return; }
        if (adTriggering) { Log.w(TAG, "广告未触发：正在触发中"); return; }
        // rewardAdShowing is false here, so the video keeps playing while the ad loads. It is
        // paused only once loading succeeds.
        adTriggering = true; rewardAdShowing = false; resumeCurrentVideo();
        handler.removeCallbacks(rewardAdLoadWatchdog);
        handler.removeCallbacks(rewardAdShowWatchdog);
        // Any leftover watchdogs are removed first, so only this attempt's 15 s load watchdog is
        // pending.
        handler.postDelayed(rewardAdLoadWatchdog, 15000);
        String existingEvent = knownEventId == null ? "" : knownEventId.trim();
        Log.d(TAG, existingEvent.isEmpty() ? "开始创建广告门事件" : "继续使用广告门事件 " + existingEvent);
        // An event id already supplied by the server's 409 reply skips event creation.
        if (!existingEvent.isEmpty()) {
            loadAndShowRewardGateAd(existingEvent);
            return;
        }
        ApiClient.post("community_ad_event", ApiClient.params("adpid", rewardAdpid, "source_video_id", "video_reward_gate")).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                if (isGone()) return;
                adEventId = text(data, "eventId");
                if (adEventId.isEmpty()) adEventId = text(data, "view_id");
                if (adEventId.isEmpty()) adEventId = text(data, "id");
                if (adEventId.isEmpty()) {
                    Log.e(TAG, "广告未触发：服务端未返回 eventId");
                    // Without an event id the ad cannot be confirmed, so the attempt ends here.
                    handler.removeCallbacks(rewardAdLoadWatchdog); adTriggering=false; rewardAdShowing=false; showTransientState("广告事件创建失败，请稍后重试"); resumeCurrentVideo();
                    return;
                }
                Log.d(TAG, "广告事件创建成功，eventId=" + adEventId + "，开始加载广告");
                loadAndShowRewardGateAd(adEventId);
            }
            @Override public void onError(String error) {
                if (isGone()) return;
                Log.e(TAG, "广告未触发：创建事件失败 - " + error);
                handler.removeCallbacks(rewardAdLoadWatchdog); adTriggering=false; rewardAdShowing=false; showTransientState(error == null || error.isEmpty() ? "广告事件创建失败，请稍后重试" : error); resumeCurrentVideo();
            }
        });
    }

    /**
     * Loads the ad for this user and event. On success it swaps the 15 s load watchdog for the 65
     * s show watchdog and pauses the video.
     */
    private void loadAndShowRewardGateAd(String eventId) {
        AdsUrge.configureRewardPlacement(rewardAdpid);
        AdsUrge.preload(this, FissApplication.get().session().userId(), eventId, (ok, msg) -> {
            if (isGone()) return;
            if (!ok) {
                Log.e(TAG, "广告未触发：加载失败 - " + msg);
                handler.removeCallbacks(rewardAdLoadWatchdog); adTriggering=false; rewardAdShowing=false; showTransientState(msg == null || msg.isEmpty() ? "广告加载失败，请稍后重试" : msg); resumeCurrentVideo();
                return;
            }
            Log.d(TAG, "广告加载成功，开始展示");
            handler.removeCallbacks(rewardAdLoadWatchdog);
            rewardAdShowing = true;
            pauseCurrentVideo();
            handler.removeCallbacks(rewardAdShowWatchdog);
            handler.postDelayed(rewardAdShowWatchdog, 65000);
            AdsUrge.show(this, (rewarded, transId, message) -> {
                if (isGone()) return;
                Log.d(TAG, "广告展示完成，rewarded=" + rewarded + ", transId=" + transId + ", msg=" + message);
                // Only a completed, rewarded view goes on to server confirmation, with a trimmed
                // or empty trans id. A skipped ad ends the attempt.
                if (rewarded) confirmRewardGateAd(eventId, transId == null ? "" : transId.trim());
                else { handler.removeCallbacks(rewardAdShowWatchdog); adTriggering=false; rewardAdShowing=false; showTransientState("请完整观看广告后再领取奖励"); resumeCurrentVideo(); }
            });
        });
    }

    private void confirmRewardGateAd(String eventId, String transId) {
        confirmRewardGateAd(eventId, transId, 0);
    }

    /**
     * Retries a pending confirmation every 2 s while attempt is below 5, so at most six requests
     * are sent. On success the reward-ad count restarts, and a stored blocked reward is retried
     * after 1200 ms with at least 1 second.
     */
    private void confirmRewardGateAd(String eventId, String transId, int attempt) {
        if (eventId == null || eventId.trim().isEmpty()) { handler.removeCallbacks(rewardAdShowWatchdog); adTriggering=false; rewardAdShowing=false; showTransientState("广告确认失败，请重新观看"); resumeCurrentVideo(); return; }
        ApiClient.post("community_video_ad_reward", ApiClient.params("event_id", eventId.trim(), "trans_id", transId, "reward_name", "视频奖励广告门", "reward_amount", "0")).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                if (isGone()) return;
                watchedVideoCount = 0; adTriggerThreshold = pickAdThreshold(); handler.removeCallbacks(rewardAdShowWatchdog); adTriggering=false; rewardAdShowing=false;
                VideoItem retry = pendingRewardAfterAd; pendingRewardAfterAd = null;
                if (retry != null) handler.postDelayed(() -> reward(retry, Math.max(currentSeconds(), 1)), 1200);
                resumeCurrentVideo();
            }
            @Override public void onError(String error) {
                if (isGone()) return;
                // 服务端仍在确认时每 2 秒自动重试，最多 5 次。
                if ((error.contains("确认中") || error.contains("稍后重试")) && attempt < 5) {
                    handler.postDelayed(() -> confirmRewardGateAd(eventId, transId, attempt + 1), 2000);
                    return;
                }
                handler.removeCallbacks(rewardAdShowWatchdog); adTriggering=false; rewardAdShowing=false; showTransientState(error == null || error.isEmpty() ? "广告确认中，请稍后重试" : error); resumeCurrentVideo();
            }
        });
    }

    /** 显示一条短提示，2.2 秒自动隐藏。 */
    private void showTransientState(String text) {
        // Each call posts its own hide after 2.2 s.
        if (isGone()) return;
        state.setVisibility(View.VISIBLE);
        state.setText(text);
        state.postDelayed(() -> state.setVisibility(View.GONE), 2200);
    }

    /**
     * 暂停当前视频
     */
    private void pauseCurrentVideo() {
        ExoPlayer player = playerAt(current);
        if (player != null) player.pause();
    }

    /**
     * 恢复当前视频播放
     */
    private void resumeCurrentVideo() {
        // Plays only when no ad is showing. Every ad-ending path calls it after clearing the
        // flags.
        if (isGone()) return;
        ExoPlayer player = playerAt(current);
        if (player != null && !rewardAdShowing && !interstitialShowing) {
            // 视频自然播放到结尾并暂停时，replay 不会从头开始；播放前显式 seek(0)。
            if (player.getPlaybackState() == androidx.media3.common.Player.STATE_ENDED) player.seekTo(0);
            player.play();
        }
    }

    /**
     * Removing progressTask here, together with its videoActive check, stops the ticks while the
     * screen is hidden.
     */
    @Override protected void onPause() { videoActive=false; handler.removeCallbacks(progressTask); ExoPlayer p=playerAt(current); if(p!=null) p.pause(); super.onPause(); }
    /**
     * Removing the task before posting it prevents two copies of the tick from running.
     */
    @Override protected void onResume() { super.onResume(); videoActive=true; handler.removeCallbacks(progressTask); handler.post(progressTask); ExoPlayer p=playerAt(current); if(p!=null && !rewardAdShowing && !interstitialShowing) p.play(); }
    /**
     * Clears every pending callback, including the watchdogs and delayed retries, before releasing
     * the players.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); for(ExoPlayer p:players) { if(p!=null) p.release(); } players.clear(); super.onDestroy(); }
    /**
     * Keeps players within one page of position, plus any whose view holder is still attached.
     * Others are released and set to null. For example, at position 5, players 0 to 3 and 7 onward
     * are freed unless still bound.
     */
    private void releaseDistantPlayers(int position) {
        // ViewPager2 hosts its pages in an internal RecyclerView as its first child.
        View first = pager != null && pager.getChildCount() > 0 ? pager.getChildAt(0) : null;
        RecyclerView list = first instanceof RecyclerView ? (RecyclerView) first : null;
        for (int i = 0; i < players.size(); i++) {
            if (Math.abs(i - position) <= 1) continue;
            if (list != null && list.findViewHolderForAdapterPosition(i) != null) continue;
            ExoPlayer player = players.get(i);
            if (player != null) { player.release(); players.set(i, null); }
        }
    }

    /**
     * Asynchronous callbacks check this before touching views or state.
     */
    private boolean isGone() { return isFinishing() || isDestroyed(); }

    /**
     * Sets the fill width in proportion to the position, capped at the page width. For example, a
     * width of 1080 px at 30000 of 60000 ms gives 540 px. An unknown or zero duration gives 0.
     */
    private void updateProgressOverlay(int position, long positionMs, long durationMs) {
        if (pager.getChildCount() == 0) return;
        RecyclerView list = (RecyclerView) pager.getChildAt(0); if (list == null) return;
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position); if (!(h instanceof VideoHolder)) return;
        VideoHolder holder = (VideoHolder) h;
        long safeDuration = Math.max(0, durationMs);
        long safePosition = Math.max(0, positionMs);
        int width = holder.root.getWidth();
        int fillWidth = safeDuration <= 0 || width <= 0 ? 0 : (int) Math.min(width, width * (safePosition * 1f / safeDuration));
        ViewGroup.LayoutParams lp = holder.progressFill.getLayoutParams();
        // A new layout is requested only when the width actually changes, which avoids a layout
        // pass on every 500 ms tick.
        if (lp.width != fillWidth) { lp.width = fillWidth; holder.progressFill.setLayoutParams(lp); }
    }

    /**
     * Formats as mm:ss. For example, 125000 ms gives "02:05". Minutes are not wrapped into hours.
     */
    private String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Holds the views built in onCreateViewHolder so each bind can reach them without lookups.
     */
    private static final class VideoHolder extends RecyclerView.ViewHolder {
        final View root; final PlayerView playerView; final TextView title, favorite, play, time; final View progressFill;
        VideoHolder(View root, PlayerView playerView, TextView title, TextView favorite, TextView play, View progressFill, TextView time) { super(root); this.root=root; this.playerView=playerView; this.title=title; this.favorite=favorite; this.play=play; this.progressFill=progressFill; this.time=time; }
    }

    /**
     * Builds each page in code and gives every bind its own player stored in players.
     */
    private final class VideoAdapter extends RecyclerView.Adapter<VideoHolder> {
        /**
         * Views are added in this stacking order: player, progress track, progress fill, title,
         * time, favorite and, on top, the play icon.
         */
        @NonNull @Override public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            FrameLayout root=new FrameLayout(parent.getContext()); root.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT,MATCH_PARENT)); root.setBackgroundColor(Color.BLACK);
            PlayerView playerView=new PlayerView(parent.getContext()); playerView.setUseController(false); root.addView(playerView,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            View progressTrack=new View(parent.getContext()); progressTrack.setBackgroundColor(Color.argb(64,255,255,255)); root.addView(progressTrack,new FrameLayout.LayoutParams(MATCH_PARENT,dp(3),Gravity.BOTTOM));
            View progressFill=new View(parent.getContext()); progressFill.setBackgroundColor(Color.WHITE); root.addView(progressFill,new FrameLayout.LayoutParams(0,dp(3),Gravity.BOTTOM|Gravity.START));
            TextView title=new TextView(parent.getContext()); title.setTextColor(Color.WHITE); title.setTextSize(17); title.setPadding(dp(18),dp(12),dp(96),dp(42)); root.addView(title,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM));
            TextView time=new TextView(parent.getContext()); time.setTextColor(Color.WHITE); time.setTextSize(11); time.setGravity(Gravity.RIGHT); time.setVisibility(View.GONE); FrameLayout.LayoutParams timeLp=new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.BOTTOM|Gravity.RIGHT); timeLp.setMargins(0,0,dp(16),dp(14)); root.addView(time,timeLp);
            TextView fav=new TextView(parent.getContext()); fav.setTextColor(Color.WHITE); fav.setTextSize(16); fav.setGravity(Gravity.CENTER); FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(dp(80),dp(80),Gravity.CENTER_VERTICAL|Gravity.END); lp.setMargins(0,0,dp(12),0); root.addView(fav,lp);
            TextView play=new TextView(parent.getContext()); play.setText("▶"); play.setTextSize(44); play.setTextColor(Color.WHITE); play.setGravity(Gravity.CENTER); play.setVisibility(View.GONE); root.addView(play,new FrameLayout.LayoutParams(dp(96),dp(96),Gravity.CENTER));
            return new VideoHolder(root,playerView,title,fav,play,progressFill,time);
        }
        @Override public void onBindViewHolder(@NonNull VideoHolder holder, int position) {
            // Any player already at this position is released before a new one is built, so each
            // position holds one live player.
            final VideoItem item=videos.get(position); ExoPlayer old=playerAt(position); if(old!=null) old.release();
            // Only the current page starts playing when ready. Neighbours stay prepared but
            // paused.
            ExoPlayer player=new ExoPlayer.Builder(VideoActivity.this).build(); player.setRepeatMode(Player.REPEAT_MODE_OFF); player.setMediaItem(MediaItem.fromUri(Uri.parse(item.url))); player.prepare(); player.setPlayWhenReady(position==current); holder.playerView.setPlayer(player);
            // The position is fixed at bind time, and togglePlayback ignores it unless it is the
            // current page.
            holder.root.setOnClickListener(v -> togglePlayback(position, holder.play));
            holder.playerView.setOnClickListener(v -> togglePlayback(position, holder.play));
            // With repeat off, STATE_ENDED fires at the end. For the current page it either
            // completes the gate or counts the video and calls reward(). It then restarts from 0
            // after 500 ms, unless the page changed or an ad is showing.
            player.addListener(new Player.Listener() {
                @Override public void onIsPlayingChanged(boolean isPlaying) { holder.play.setVisibility(isPlaying ? View.GONE : View.VISIBLE); }
                @Override public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_ENDED) {
                        long duration = Math.max(0, player.getDuration());
                        updateProgressOverlay(position, duration, duration);
                        if (position == current) {
                            if (feedGate) completeGate(item, duration / 1000.0);
                            else {
                                countEffectiveVideoForInterstitial(item);
                                reward(item, duration / 1000.0);
                            }
                            handler.postDelayed(() -> {
                                if (position == current && !rewardAdShowing && !interstitialShowing) {
                                    player.seekTo(0); player.play();
                                }
                            }, 500);
                        }
                    }
                }
            });
            // A fixed default title is used when the item has none.
            holder.title.setText(item.title.isEmpty()?"FISS 视频":item.title);
            holder.favorite.setText(favorites.contains(item.key())?"♥\n已收藏":"♡\n收藏");
            holder.favorite.setOnClickListener(v -> toggleFavorite(item,holder.favorite));
            while(players.size() <= position) players.add(null);
            // Registers the new player at its adapter position, replacing the entry released
            // above.
            players.set(position, player);
            // Releases players relative to the current page, not the bound one, so binding a far
            // page does not keep extra players alive.
            releaseDistantPlayers(current);
        }
        /**
         * The count follows videos directly, so any change to that list must be followed by an
         * adapter notification.
         */
        @Override public int getItemCount() { return videos.size(); }
    }
}
