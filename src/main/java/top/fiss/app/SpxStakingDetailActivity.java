/*
 * Shows one of three SPX staking views, chosen by the "mode" intent extra: the per-period dividend
 * schedule of a single stake, or the level-1 or level-2 team reward lists. onCreate first sends
 * users without a session to the login screen. It then builds the whole view tree in code (a
 * header bar, a scrolling content column and a status line) and starts exactly one request.
 * loadDividends and loadTeam fill the shared content column through addCardRow, addMember and the
 * small layout factories, while the state field holds the loading or error text. The JSON helpers
 * turn missing or mistyped fields into empty objects, empty arrays, zero or a fallback string.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * SPX 质押分红详情页。
 */
public class SpxStakingDetailActivity extends BaseActivity {
    /**
     * PURPLE is the accent for period rewards and the team subtitle. INK and MUTED are the main
     * and secondary text colours used throughout.
     */
    private static final int PURPLE = Color.rgb(168, 85, 247);
    private static final int INK = Color.rgb(30, 41, 59);
    private static final int MUTED = Color.rgb(100, 116, 139);

    /**
     * Only the dividends request uses this. It is read from the "staking_id" extra and is 0 when
     * the extra is absent.
     */
    private int stakingId;
    /**
     * The values are "dividends" (the default when the extra is missing), "level1", or anything
     * else, which is treated as level 2.
     */
    private String mode;
    private LinearLayout content;
    private TextView state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after finish keeps the page from being built and a request from starting
        // without a session.
        if (!FissApplication.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        mode = getIntent().getStringExtra("mode");
        if (mode == null) mode = "dividends";
        stakingId = getIntent().getIntExtra("staking_id", 0);

        // 页面框架：标题 + 返回
        LinearLayout root = vertical();
        root.setBackgroundColor(Color.rgb(245, 247, 250));

        LinearLayout head = horizontal();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(16), dp(8), dp(16), dp(8));
        head.setBackgroundColor(Color.WHITE);

        TextView back = text("←", 28, INK);
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        head.addView(back, params(dp(48), dp(44)));

        // The title follows the same three-way mode split as the request chosen at the end of
        // onCreate.
        TextView title = text("dividends".equals(mode) ? "我的分红" : "level1".equals(mode) ? "一级分红" : "二级分红", 19, INK);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        head.addView(title, params(0, WRAP_CONTENT, 1));

        // This empty 48dp view matches the back button's width, so the weighted title stays
        // centred in the bar.
        View placeholder = new View(this);
        head.addView(placeholder, params(dp(48), 1));
        root.addView(head, params(MATCH_PARENT, dp(56)));

        // 内容区
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setPadding(dp(16), dp(16), dp(16), dp(20));
        content = vertical();
        scroll.addView(content);
        // Weight 1 with zero height makes the scroll area take all space between the header and
        // the status line, which keeps the state text pinned at the bottom.
        root.addView(scroll, params(MATCH_PARENT, 0, 1));

        // 状态文本
        state = text("正在加载...", 13, MUTED);
        state.setGravity(Gravity.CENTER);
        state.setPadding(0, dp(8), 0, dp(8));
        root.addView(state, params(MATCH_PARENT, WRAP_CONTENT));

        setContentView(root);

        if ("dividends".equals(mode)) loadDividends();
        else loadTeam("level1".equals(mode) ? 1 : 2);
    }

    /**
     * Renders one card for every period from 1 to period_count, merging the configured schedule
     * with the settlements the server returned.
     */
    private void loadDividends() {
        ApiClient.get("spx_staking_detail", ApiClient.params("staking_id", String.valueOf(stakingId))).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                // This clears the loading text. No other success path writes to state.
                state.setText("");
                JsonObject staking = object(data, "staking");
                JsonArray settlements = array(data, "settlements");
                JsonObject config = object(data, "config");
                // Both config values are clamped to at least 1. A missing config therefore still
                // shows one period, and projected dates always move forward.
                int total = Math.max(1, number(config, "period_count"));
                int interval = Math.max(1, number(config, "settlement_interval"));
                // Settlements are keyed by period. A repeated period keeps the last row, and rows
                // without a period land under key 0, which the loop below never reads.
                Map<Integer, JsonObject> map = new HashMap<>();
                for (JsonElement item : settlements) {
                    JsonObject row = item.getAsJsonObject();
                    map.put(number(row, "period"), row);
                }
                section("分红周期");
                for (int period = 1; period <= total; period++) {
                    JsonObject row = map.get(period);
                    // For a period with no settlement row, the date is projected from the stake's
                    // start. With interval 7, period 3 is start_date plus 21 days. A settled row
                    // uses its own settlement_date instead.
                    String date = row == null
                            ? expectedDate(value(staking, "start_date", ""), period * interval)
                            : value(row, "settlement_date", "待结算");
                    // Only a matching row whose status is exactly "paid" counts as settled. A row
                    // with any other status still reads as pending, but it shows its reward.
                    String status = row != null && "paid".equals(value(row, "status", "")) ? "已结算" : "待结算";
                    // Periods with no row show a reward of 0.00.
                    double reward = row == null ? 0 : decimal(row, "user_reward");
                    addCardRow("第 " + period + " 期", money(reward) + " SPX001", date, status);
                }
            }
            @Override public void onError(String message) {
                state.setText(message);
            }
        });
    }

    /**
     * The two levels differ only in the endpoint and the label. An empty team adds one centred
     * empty message instead of cards.
     */
    private void loadTeam(int level) {
        ApiClient.get(level == 1 ? "spx_staking_team_level1" : "spx_staking_team_level2", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                state.setText("");
                JsonArray team = array(data, "team");
                if (team.size() == 0) {
                    content.addView(empty("暂无" + (level == 1 ? "一级" : "二级") + "分红记录"));
                    return;
                }
                for (JsonElement item : team) {
                    JsonObject member = item.getAsJsonObject();
                    addMember(member, level);
                    // A 12dp spacer follows each member card, so the cards never touch.
                    content.addView(space(12));
                }
            }
            @Override public void onError(String message) {
                state.setText(message);
            }
        });
    }

    /**
     * Builds one member card: the name and total my_reward on top, then the staked amount, then
     * one inline row per entry of reward_periods, in the order the server sent them.
     */
    private void addMember(JsonObject member, int level) {
        LinearLayout card = card();
        LinearLayout top = horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = text(value(member, "username", "团队成员"), 16, INK);
        name.setTypeface(null, Typeface.BOLD);
        top.addView(name, params(0, WRAP_CONTENT, 1));
        TextView reward = text("+" + money(decimal(member, "my_reward")) + " SPX001", 14, Color.rgb(16, 185, 129));
        reward.setTypeface(null, Typeface.BOLD);
        top.addView(reward);
        card.addView(top);

        TextView amount = text("质押金额  " + money(decimal(member, "amount")) + " SPX001", 13, MUTED);
        amount.setPadding(0, dp(8), 0, dp(12));
        card.addView(amount);

        TextView subtitle = text("奖励期数明细", 13, PURPLE);
        subtitle.setTypeface(null, Typeface.BOLD);
        card.addView(subtitle);

        JsonArray periods = array(member, "reward_periods");
        Map<Integer, JsonObject> map = new HashMap<>();
        for (JsonElement item : periods) {
            JsonObject row = item.getAsJsonObject();
            map.put(number(row, "period"), row);
        }
        for (JsonElement item : periods) {
            JsonObject row = item.getAsJsonObject();
            int period = number(row, "period");
            // Period 0 marks an instant reward. A row without settlement_date shows "即时发放" as its
            // date.
            String periodLabel = period == 0 ? "即时奖励" : "第 " + period + " 期";
            String date = value(row, "settlement_date", "即时发放");
            double amountValue = decimal(row, "reward");
            addInlinePeriod(card, periodLabel, money(amountValue) + " SPX001", date);
        }
        content.addView(card);
    }

    /** 紧凑内嵌期数行（团队成员卡片内使用） */
    private void addInlinePeriod(LinearLayout parent, String period, String reward, String date) {
        // Uses three columns: a fixed 54dp label, then the reward and the date, which share the
        // remaining width equally. A 1dp divider follows every row, including the last one.
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        TextView left = text(period, 12, MUTED);
        row.addView(left, params(dp(54), WRAP_CONTENT));
        TextView mid = text(reward, 12, INK);
        row.addView(mid, params(0, WRAP_CONTENT, 1));
        TextView right = text(date, 10, MUTED);
        right.setGravity(Gravity.END);
        row.addView(right, params(0, WRAP_CONTENT, 1));
        parent.addView(row);
        View line = new View(this);
        line.setBackgroundColor(Color.rgb(241, 245, 249));
        parent.addView(line, params(MATCH_PARENT, dp(1)));
    }

    /**
     * The status turns green only for the exact label "已结算", so settled periods must pass that
     * string; anything else is drawn amber. A 10dp spacer is appended after the card.
     */
    private void addCardRow(String period, String reward, String date, String status) {
        LinearLayout row = card();
        LinearLayout top = horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView left = text(period, 15, INK);
        left.setTypeface(null, Typeface.BOLD);
        top.addView(left, params(0, WRAP_CONTENT, 1));
        int statusColor = "已结算".equals(status) ? Color.rgb(16, 185, 129) : Color.rgb(217, 119, 6);
        TextView right = text(status, 11, statusColor);
        top.addView(right);
        row.addView(top);
        TextView amount = text(reward, 17, PURPLE);
        amount.setTypeface(null, Typeface.BOLD);
        amount.setPadding(0, dp(10), 0, dp(4));
        row.addView(amount);
        TextView dateText = text("结算日期  " + date, 12, MUTED);
        row.addView(dateText);
        content.addView(row);
        content.addView(space(10));
    }

    private void section(String title) {
        TextView t = text(title, 17, INK);
        t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, 0, 0, dp(12));
        content.addView(t);
    }

    /**
     * A white rounded panel with a 1dp border, shared by the period rows and the member cards.
     */
    private LinearLayout card() {
        LinearLayout c = vertical();
        c.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), Color.rgb(226, 232, 240));
        c.setBackground(bg);
        return c;
    }

    private TextView empty(String message) {
        TextView t = text(message, 14, MUTED);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(48), 0, dp(48));
        return t;
    }

    private View space(int dpHeight) {
        View v = new View(this);
        v.setLayoutParams(params(MATCH_PARENT, dp(dpHeight)));
        return v;
    }

    // ── 工具方法 ──
    private String expectedDate(String startDate, int plusDays) {
        // Parses start_date with the pattern yyyy-MM-dd HH:mm:ss in the default locale and adds
        // plusDays calendar days, returning the result in the same pattern. An empty or
        // differently formatted start throws and yields "待结算".
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(fmt.parse(startDate));
            calendar.add(Calendar.DAY_OF_YEAR, plusDays);
            return fmt.format(calendar.getTime());
        } catch (Exception e) {
            return "待结算";
        }
    }

    private String money(double n) {
        // Uses thousands separators and two decimals in the US locale; for example, 1234.5 renders
        // as "1,234.50".
        return String.format(Locale.US, "%,.2f", n);
    }

    private double decimal(JsonObject o, String key) {
        // A missing key gives 0. A JSON null or a non-numeric value throws inside the try and also
        // gives 0.
        try { return o.has(key) ? o.get(key).getAsDouble() : 0; } catch (Exception e) { return 0; }
    }

    private int number(JsonObject o, String key) {
        // Same fallbacks as decimal. Any value Gson cannot read as an int becomes 0, which callers
        // treat as the instant-reward period or an absent count.
        try { return o.has(key) ? o.get(key).getAsInt() : 0; } catch (Exception e) { return 0; }
    }

    private String value(JsonObject o, String key, String fallback) {
        String v = ApiCallback.text(o, key);
        return v.isEmpty() ? fallback : v;
    }

    private JsonObject object(JsonObject o, String key) {
        // A missing or non-object value yields a fresh empty object, so callers can read from it
        // without null checks. The argument itself must not be null.
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private JsonArray array(JsonObject o, String key) {
        // Likewise, a missing or non-array value yields an empty array, so the loops over it
        // simply do nothing.
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    // ── 布局工厂 ──
    private LinearLayout vertical() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private LinearLayout horizontal() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        return l;
    }

    private TextView text(String value, int size, int color) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(size);
        t.setTextColor(color);
        return t;
    }

    private LinearLayout.LayoutParams params(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    private LinearLayout.LayoutParams params(int w, int h, float weight) {
        // Used with a width of 0, so children share the row's free space in proportion to their
        // weights.
        return new LinearLayout.LayoutParams(w, h, weight);
    }
}
