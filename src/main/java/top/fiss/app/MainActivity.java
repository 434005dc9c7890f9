/*
 * Hosts the bottom-bar tabs in one content frame and serves as the feed adapter's data source.
 * select swaps the frame's view for the chosen tab. The feed tab builds its views, then loadFeed
 * fills the shared posts and banners lists from two independent requests, one for ad settings and
 * one for posts. FeedAdapter reads posts and ad state back through the Callbacks methods.
 * startRewardAd runs the ad event, playback and reward claim, then updates the quota and the
 * completed-card set that those methods report.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: five tabs (feed, FC finance, publish, ecosystem, mine) under one bottom bar.
 * Callers pick the tab with the int extra "initial_tab".
 */
public class MainActivity extends BaseActivity implements FeedAdapter.Callbacks {
    /**
     * The order gives the indices select uses: 0 feed, 1 FC finance, 2 publish, 3 ecosystem, 4
     * mine.
     */
    private static final int[] TAB_LABELS = {R.string.nav_feed, R.string.nav_fc_finance, R.string.nav_publish, R.string.nav_ecosystem, R.string.nav_mine};
    private FrameLayout content;
    private LinearLayout nav;
    /**
     * Stays -1 until the first select, which lets select tell a first launch from a later tap on
     * publish.
     */
    private int tab = -1;
    private final List<Post> posts = new ArrayList<>();
    private final List<BannerItem> banners = new ArrayList<>();
    private ViewPager2 bannerPager;
    private FeedAdapter adapter;
    private TextView feedState;
    /**
     * Replaced by the feed reply's shareBase when one is present; copied post links are built from
     * this value.
     */
    private String shareBase = "https://www.community-site.example";
    /**
     * These ad defaults hold until community_public_config succeeds; a failed config request
     * leaves them unchanged.
     */
    private boolean adEnabled;
    private int adInterval = 4;
    private double adPoints;
    private int adRemaining, adLimit;
    private String rewardAdpid = "your-reward-adpid";
    /**
     * Holds the adCardKey values of cards whose reward was confirmed; it lives only in memory for
     * this activity instance.
     */
    private final Set<String> completedAdCards = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        content = findViewById(R.id.content_container);
        nav = findViewById(R.id.bottom_navigation);
        // Each label gets one equal-width item (width 0, weight 1). The loop index is copied to a
        // final local so each listener selects its own tab.
        for (int i = 0; i < TAB_LABELS.length; i++) {
            final int index = i;
            TextView item = txt(getString(TAB_LABELS[i]), 12, getColor(R.color.fiss_muted));
            item.setGravity(Gravity.CENTER);
            item.setOnClickListener(v -> select(index));
            nav.addView(item, lp(0, dp(52), 1));
        }
        select(getIntent().getIntExtra("initial_tab", 0));
        // The heartbeat starts only for a restored login, while the announcement check runs
        // whatever the outcome.
        AuthManager.restore((authenticated, message) -> { if (authenticated) top.fiss.app.service.HeartbeatService.start(this); AnnouncementPresenter.check(this); });
        AppUpdater.check(this, null, true);
        AppUpdater.reportVersion();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The current tab is the default, so an intent without the extra rebuilds the tab already
        // showing.
        select(intent.getIntExtra("initial_tab", tab));
    }

    /** Shows a tab. Publish opens its own screen and leaves the current tab in place. */
    private void select(int index) {
        if (index == 2) {
            startActivity(new Intent(this, PublishActivity.class));
            // A later tap on publish keeps the tab already shown. On a first launch that asks for
            // publish (tab still -1), the feed tab is built beneath the publish screen.
            if (tab >= 0) return;
            index = 0;
        }
        tab = index;
        for (int i = 0; i < nav.getChildCount(); i++) {
            ((TextView) nav.getChildAt(i)).setTextColor(getColor(i == index ? R.color.fiss_primary : R.color.fiss_muted));
        }
        // Every select discards the previous tab's view and builds a fresh one, so reselecting a
        // tab reloads it.
        content.removeAllViews();
        if (index == 0) content.addView(feedTab());
        else if (index == 1) content.addView(FcFinancePage.build(this));
        else if (index == 3) content.addView(scroll(ecosystemTab()));
        else if (index == 4) content.addView(MinePage.build(this));
    }

    /**
     * Back from another screen: a login starts the heartbeat, the feed reloads its posts in place,
     * and the Mine tab is built again, so a login, logout or edit shows.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (FissApplication.get().session().isLoggedIn()) top.fiss.app.service.HeartbeatService.start(this);
        // The feed keeps its views and only refetches, Mine is rebuilt whole, and the FC finance
        // and ecosystem tabs stay as built.
        if (tab == 0) loadFeed();
        else if (tab == 4) select(4);
    }

    /** Rebuilds the FC finance tab, as FcFinancePage asks after a subscription. */
    public void refreshFcFinanceTab() {
        // Does nothing unless FC finance is the visible tab, so a rebuild never pulls the user
        // away from another tab.
        if (tab == 1) select(1);
    }

    private ScrollView scroll(View page) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        return scroll;
    }

    // ================ 首页 Feed ================

    private View feedTab() {
        // Builds the feed layout from top to bottom: status line, banner pager (hidden until
        // banners arrive), then the post list, which fills the rest through weight 1 and zero
        // height. The fields assigned here are overwritten on every rebuild, and loadFeed writes
        // through them.
        LinearLayout root = linearV();
        root.setBackgroundColor(getColor(R.color.fiss_bg));
        feedState = txt(getString(R.string.status_loading_feed), 13, getColor(R.color.fiss_muted));
        feedState.setGravity(Gravity.CENTER);
        feedState.setPadding(0, dp(12), 0, dp(12));
        root.addView(feedState, lp(MATCH_PARENT, WRAP_CONTENT));
        bannerPager = new ViewPager2(this);
        // The pager's adapter shares the banners list, so loadFeed only needs to refill that list
        // and notify.
        bannerPager.setAdapter(new BannerAdapter(this, banners));
        bannerPager.setVisibility(View.GONE);
        root.addView(bannerPager, lp(MATCH_PARENT, dp(140)));
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setPadding(dp(12), dp(8), dp(12), dp(8));
        list.setClipToPadding(false);
        adapter = new FeedAdapter(this, this);
        list.setAdapter(adapter);
        root.addView(list, lp(MATCH_PARENT, 0, 1));
        loadFeed();
        return root;
    }

    private void loadFeed() {
        // Each of the two independent requests redraws the list when it succeeds, so ad settings
        // and posts can arrive in either order.
        ApiClient.get("community_public_config", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                adEnabled = JsonApi.boolVal(data, "reward_ad_enabled", false);
                // Clamped to at least 1, so a zero or negative interval from the server becomes 1.
                adInterval = Math.max(1, JsonApi.num(data, "reward_ad_interval"));
                adPoints = JsonApi.numberVal(data, "reward_ad_points", 0);
                adRemaining = JsonApi.num(data, "reward_ad_remaining");
                adLimit = JsonApi.num(data, "reward_ad_limit");
                String pid = JsonApi.str(data, "reward_adpid", "");
                // An empty pid keeps the previous placement id rather than clearing it.
                if (!pid.isEmpty()) rewardAdpid = pid;
                adapter.notifyDataSetChanged();
            }
            @Override public void onError(String message) {}
        });
        ApiClient.get("community_feed", null).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                JsonObject body = res.body();
                // A reply counts as success only with an HTTP success code, a body and status
                // "success". Otherwise the message comes from the response when there is no body,
                // or else from the body's message with a generic fallback.
                if (!res.isSuccessful() || body == null || !"success".equals(JsonApi.str(body, "status", ""))) {
                    feedState.setText(body == null ? JsonApi.errMsg(res, "") : JsonApi.str(body, "message", getString(R.string.error_try_later)));
                    return;
                }
                // Posts and banners are replaced, not appended, so a reload after onRestart or
                // after a hot boost does not duplicate entries.
                posts.clear();
                posts.addAll(JsonApi.parsePosts(body));
                shareBase = JsonApi.str(JsonApi.bodyData(body), "shareBase", shareBase);
                banners.clear();
                JsonElement items = JsonApi.bodyData(body).get("banners");
                // Each banner element is read as an object carrying image and link.
                if (items != null && items.isJsonArray()) for (JsonElement b : items.getAsJsonArray()) banners.add(new BannerItem(JsonApi.str(b.getAsJsonObject(), "image", ""), JsonApi.str(b.getAsJsonObject(), "link", "")));
                bannerPager.setVisibility(banners.isEmpty() ? View.GONE : View.VISIBLE);
                bannerPager.getAdapter().notifyDataSetChanged();
                feedState.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
                feedState.setText(R.string.status_no_records);
                adapter.notifyDataSetChanged();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                feedState.setText(R.string.status_network_error_retry);
            }
        });
    }

    @Override public List<Post> posts() { return posts; }
    @Override public boolean adEnabled() { return adEnabled; }
    @Override public int adInterval() { return adInterval; }
    @Override public boolean isAdCardCompleted(String key) { return completedAdCards.contains(key); }
    /**
     * A limit of 0 or less means no daily cap, so ads are never exhausted. For example, limit 5
     * with 0 remaining returns true.
     */
    @Override public boolean adExhausted() { return adLimit > 0 && adRemaining <= 0; }
    @Override public double adPoints() { return adPoints; }
    /**
     * For example, 3 remaining of 5 gives " · 今日剩余 3/5"; without a cap the suffix is empty.
     */
    @Override public String adQuotaText() { return adLimit > 0 ? " · 今日剩余 " + adRemaining + "/" + adLimit : ""; }
    /**
     * Keyed by feed position, so a completed mark belongs to the slot; for example, position 8
     * gives "feed_ad_8".
     */
    @Override public String adCardKey(int feedPosition) { return "feed_ad_" + feedPosition; }
    @Override public String countText(int n) { return Formatters.count(n); }
    @Override public void showHotOptions(Post p) { HotBoostSheet.show(this, p, this::loadFeed); }

    @Override
    public void showPostCopyActions(Post p) {
        // A post without text offers only the link. The chosen entry is matched by its label
        // rather than its index because the list length varies.
        String[] items = p.content.isEmpty() ? new String[]{"复制链接"} : new String[]{"复制文案", "复制链接"};
        new AlertDialog.Builder(this).setItems(items, (d, i) -> {
            boolean text = items[i].equals("复制文案");
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("FISS", text ? p.content : shareBase + "/post.php?id=" + p.id));
            Toast.makeText(this, text ? "文案已复制" : "链接已复制", Toast.LENGTH_SHORT).show();
        }).show();
    }

    /** The rewarded sequence VideoActivity runs: ad event, load and show, then the reward claim. */
    @Override
    public void startRewardAd(TextView adButton, String cardKey) {
        // A logged-out user is sent to login, and no ad is requested.
        if (!FissApplication.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // The button stays disabled through every step; only adFailed enables it again.
        adButton.setEnabled(false);
        adButton.setText(R.string.status_preparing_ad);
        ApiClient.post("community_ad_event", ApiClient.params("adpid", rewardAdpid, "source_video_id", "feed_card")).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                // The event id is the first non-empty value of eventId, then view_id, then id; if
                // all are empty, the ad is abandoned.
                String eventId = text(data, "eventId");
                if (eventId.isEmpty()) eventId = text(data, "view_id");
                if (eventId.isEmpty()) eventId = text(data, "id");
                if (eventId.isEmpty()) { adFailed(adButton, getString(R.string.status_ad_unavailable)); return; }
                String event = eventId;
                AdsUrge.configureRewardPlacement(rewardAdpid);
                // Loading receives the user id and event id, and the ad is shown only after a
                // successful load.
                AdsUrge.preload(MainActivity.this, FissApplication.get().session().userId(), event, (ok, msg) -> {
                    if (!ok) { adFailed(adButton, getString(R.string.status_ad_load_failed_retry)); return; }
                    adButton.setText(R.string.status_ad_playing);
                    AdsUrge.show(MainActivity.this, (rewarded, transId, showMsg) -> {
                        // Only a rewarded close leads to the claim. A null transaction id is sent
                        // as an empty string, and any other value is trimmed.
                        if (rewarded) confirmRewardAd(adButton, cardKey, event, transId == null ? "" : transId.trim());
                        else adFailed(adButton, showMsg);
                    });
                });
            }
            @Override public void onError(String message) { adFailed(adButton, message); }
        });
    }

    private void confirmRewardAd(TextView adButton, String cardKey, String eventId, String transId) {
        // Claims the reward for the ad event, using the point amount from the config. On success
        // the card is marked done and the remaining count drops by one, never below zero, before
        // the list redraws.
        adButton.setText(R.string.status_confirming_reward);
        ApiClient.post("community_video_ad_reward", ApiClient.params("event_id", eventId, "trans_id", transId, "reward_name", "信息流广告", "reward_amount", JsonApi.formatPointText(adPoints))).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                completedAdCards.add(cardKey);
                if (adRemaining > 0) adRemaining--;
                adapter.notifyDataSetChanged();
            }
            @Override public void onError(String message) { adFailed(adButton, getString(R.string.status_verify_failed_retry)); }
        });
    }

    private void adFailed(TextView adButton, String message) {
        adButton.setEnabled(true);
        // Re-enables the button for a retry and shows the message, or the unavailable text when
        // the message is null or empty.
        adButton.setText(message == null || message.isEmpty() ? getString(R.string.status_ad_unavailable) : message);
    }

    // ================ 生态 ================

    private View ecosystemTab() {
        // Each row gives icon, title, subtitle and the class name of the activity to open. The
        // grid builder also receives a callback that switches to the feed tab, and the invite
        // ranking section follows the grid.
        LinearLayout root = page();
        String[][] items = {
                {"📋", getString(R.string.task_hall), "领取任务，完成后获得奖励", TasksActivity.class.getName()},
                {"📅", getString(R.string.daily_checkin), "每日签到领取积分", SigninActivity.class.getName()},
                {"⭐", getString(R.string.kol_leader), "申请成为团队长", TeamLeaderActivity.class.getName()},
                {"👥", getString(R.string.team_invite), "我的团队与邀请收益", TeamActivity.class.getName()},
                {"✉", "邀请好友", "分享邀请链接与邀请码", CommunityInviteActivity.class.getName()},
                {"🎁", getString(R.string.points_exchange), "用积分兑换商品", RewardsActivity.class.getName()},
                {"⇄", "FC 兑换", "FC 与 USDT 互换", ExchangeActivity.class.getName()},
                {"💼", getString(R.string.asset_center), "充值、提现与资产明细", FundingActivity.class.getName()},
                {"🔒", "SPX 质押", "质押 SPX 获取分红", SpxStakeActivity.class.getName()},
                {"📡", getString(R.string.onchain_radar), "链上代币行情与 K 线", RadarActivity.class.getName()},
                {"💬", getString(R.string.messages), "好友、群聊与官方交流群", ImListActivity.class.getName()},
        };
        root.addView(EcoGridBuilder.build(this, items, () -> select(0)));
        root.addView(InviteRankPage.build(this));
        return root;
    }
}
