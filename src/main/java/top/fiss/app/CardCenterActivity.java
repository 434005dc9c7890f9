/*
 * Shows the user's monthly card status, today's ad usage and the plan catalogue, and lets the user
 * buy a plan. Users without a login session are sent to LoginActivity; for the rest, buildUi
 * creates the fixed views once and keeps references to the hero texts, the ads banner, the status
 * line and the plan list, and then load posts card_plans. render fills those views and stores
 * enabled, recharged, rechargeMin and currentPlan, which planCard and confirmBuy read later. A buy
 * tap goes through confirmBuy's threshold check and confirmation dialog to buy, which posts
 * card_buy and on success calls load again to redraw the whole page.
 */
package top.fiss.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Monthly card center.
 *
 * <p>Loads {@code card_plans}:
 * <ul>
 *   <li>{@code my_card}: current card ({@code has_card} / plan / daily ad limit /
 *       days left / expiry) &rarr; fills the blue hero card.</li>
 *   <li>{@code plans}: one card per plan with daily ad limit, per-ad income,
 *       price and duration; paid plans get a buy button.</li>
 *   <li>{@code ad_points}: per-ad income; {@code ad_used_today} drives the
 *       today's-ads banner.</li>
 * </ul>
 * Purchase goes through {@code card_buy} and then reloads the page.
 */
public class CardCenterActivity extends BaseActivity {

    /**
     * Status line for loading, purchasing and load-error text; it is cleared once a request ends.
     */
    private TextView state;
    private TextView heroTitle;
    private TextView heroSub;
    private TextView adHint;
    /**
     * Holds one card per plan and is emptied and refilled on every render.
     */
    private LinearLayout list;

    /**
     * Stays false until render reads the server flag; planCard uses it to pick each buy button's
     * label and color and to decide whether the button gets a click listener.
     */
    private boolean enabled = false;
    /** Cumulative recharged points (总充值额); purchase requires recharged > rechargeMin. */
    private double recharged = 0;
    /**
     * Starts at 10 and is replaced by recharge_min on each render; confirmBuy compares it against
     * recharged.
     */
    private double rechargeMin = 10;
    /**
     * Compared with each plan's id so the plan the user already owns gets the renew label.
     */
    private String currentPlan = "free";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs before buildUi, and the return skips both setContentView and load for a
        // user who is not logged in.
        if (!FissApplication.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        buildUi();
        load();
    }

    private void buildUi() {
        LinearLayout root = linearV();
        root.setPadding(dp(14), dp(18), dp(14), dp(18));
        root.setBackgroundColor(getColor(R.color.fiss_bg));

        // Top bar: back '‹', centered title '月卡中心', trailing spacer.
        LinearLayout header = linearH();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = txt("‹", 34, getColor(R.color.fiss_blue));
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        header.addView(back, lp(dp(44), dp(54)));
        TextView title = txt("月卡中心", 17, getColor(R.color.fiss_text));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(title, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // An empty 44 dp view matches the back button's width so the weighted title is centered on
        // screen.
        header.addView(new View(this), lp(dp(44), 1));
        root.addView(header, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));

        ScrollView scroll = new ScrollView(this);
        LinearLayout body = linearV();
        scroll.addView(body);
        // Height 0 with weight 1 makes the scroll area fill everything below the header.
        root.addView(scroll, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Hero: gradient card (my_card level / daily ad limit / per-ad income / expiry).
        LinearLayout hero = linearV();
        hero.setPadding(dp(18), dp(16), dp(18), dp(16));
        // The gradient runs from top-left to bottom-right between two blues, and the hero text is
        // drawn light to contrast with it.
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(37, 99, 235), Color.rgb(30, 58, 138)});
        heroBg.setCornerRadius(dp(16));
        hero.setBackground(heroBg);
        heroTitle = txt("加载中…", 18, Color.WHITE);
        heroTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        heroSub = txt("", 12, Color.rgb(219, 234, 254));
        heroSub.setPadding(0, dp(6), 0, 0);
        hero.addView(heroTitle);
        hero.addView(heroSub);
        body.addView(hero, lpMargin(0, 0, 0, dp(12)));

        // Card rules text.
        TextView heroRule = txt(
                "月卡提升每日可看广告条数与每条单价；到期后自动回到免费档。同类卡可叠加时长，多张卡按最高档生效。",
                11, getColor(R.color.fiss_muted));
        heroRule.setPadding(dp(2), dp(2), dp(2), dp(10));
        body.addView(heroRule);

        // Today's ads banner (ad_used_today / daily limit).
        adHint = txt("", 12, getColor(R.color.fiss_text));
        adHint.setPadding(dp(4), dp(2), dp(4), dp(8));
        body.addView(adHint);

        state = txt("", 12, getColor(R.color.fiss_muted));
        state.setGravity(Gravity.CENTER);
        state.setPadding(0, dp(6), 0, dp(6));
        body.addView(state);

        // Plan cards go here, above the commission entry row, so reloads replace only the cards.
        list = linearV();
        body.addView(list);

        // Entry: commission reward records.
        addEntryRow(body, "💰", "分销奖励记录", CardCommissionActivity.class);

        setContentView(root);
    }

    private void load() {
        state.setText("加载中…");
        ApiClient.post("card_plans", null).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject data, String message) {
                // If the response arrives after the activity has begun finishing, it is dropped
                // without touching the views.
                if (isFinishing()) return;
                state.setText("");
                render(data);
            }

            @Override
            public void onError(String errorMessage) {
                if (isFinishing()) return;
                // A null or empty error falls back to a generic load-failure text.
                state.setText(errorMessage == null || errorMessage.isEmpty() ? "加载失败，请稍后重试" : errorMessage);
            }
        });
    }

    private void render(JsonObject data) {
        // Defaults passed here are false, 0 and 10 for keys the response may lack.
        enabled = JsonApi.boolVal(data, "enabled", false);
        recharged = JsonApi.numberVal(data, "recharged", 0);
        rechargeMin = JsonApi.numberVal(data, "recharge_min", 10);

        // A missing or non-object my_card becomes an empty object, so the reads below use their
        // defaults and hasCard comes out false, which shows the free-user hero.
        JsonObject myCard = data.has("my_card") && data.get("my_card").isJsonObject()
                ? data.getAsJsonObject("my_card") : new JsonObject();
        currentPlan = JsonApi.str(myCard, "plan_id", "free");
        boolean hasCard = JsonApi.boolVal(myCard, "has_card", false);

        // Hero: reads my_card fields (plan_name / daily_ad_limit / days_left / expires_at)
        // and the per-ad income from ad_points.
        int myLimit = JsonApi.num(myCard, "daily_ad_limit");
        int days = JsonApi.num(myCard, "days_left");
        double adPoints = JsonApi.numberVal(data, "ad_points", 0);
        String expiry = JsonApi.str(myCard, "expires_at", "");
        if (hasCard) {
            heroTitle.setText(JsonApi.str(myCard, "plan_name", "月卡"));
            // For example, myLimit 20, ad_points 0.5 and days 12 give "每天 20 条广告 · 每条 0.50 FC · 剩余
            // 12 天".
            String line1 = String.format(Locale.CHINA, "每天 %d 条广告 · 每条 %s FC · 剩余 %d 天", myLimit, fmt(adPoints), days);
            String line2 = "";
            if (!expiry.isEmpty()) line2 = "到期时间：" + expiry;
            String line3 = "";
            // With three days left or fewer, for example days 2, a third warning line is added
            // below the expiry line.
            if (days <= 3) line3 = "⚠ 即将到期，续费可延长使用";
            StringBuilder sb = new StringBuilder(line1);
            if (!line2.isEmpty()) sb.append("\n").append(line2);
            if (!line3.isEmpty()) sb.append("\n").append(line3);
            heroSub.setText(sb.toString());
        } else {
            heroTitle.setText("免费用户");
            heroSub.setText(String.format(Locale.CHINA, "每天 %d 条广告 · 每条 %s FC", myLimit, fmt(adPoints)));
        }

        // Today's ads banner: ad_used_today against the card's daily limit; red once reached.
        int usedToday = JsonApi.num(data, "ad_used_today");
        String cardLabel = hasCard ? JsonApi.str(myCard, "plan_name", "月卡") : "免费档";
        adHint.setText(String.format(Locale.CHINA, "今日广告：已看 %d / %d 条（%s）", usedToday, myLimit, cardLabel));
        // Turns red only when the limit is positive and reached, so 20 of 20 is red but 0 of 0 is
        // not; the else branch resets the color because render runs again after a purchase.
        if (usedToday >= myLimit && myLimit > 0) {
            adHint.setTextColor(Color.rgb(220, 38, 38));
        } else {
            adHint.setTextColor(getColor(R.color.fiss_text));
        }

        // One card per entry in plans.
        list.removeAllViews();
        JsonArray cards = data.has("plans") && data.get("plans").isJsonArray()
                ? data.getAsJsonArray("plans") : new JsonArray();
        for (JsonElement el : cards) {
            // Null or non-object entries in plans are skipped rather than rendered.
            if (el == null || !el.isJsonObject()) continue;
            list.addView(planCard(el.getAsJsonObject()));
        }

        // When purchases are closed, the notice is added after the plan cards.
        if (!enabled) {
            TextView warn = txt("月卡购买暂未开放，敬请期待", 12, Color.rgb(220, 38, 38));
            warn.setGravity(Gravity.CENTER);
            warn.setPadding(0, dp(12), 0, 0);
            list.addView(warn);
        }
    }

    /**
     * Builds one plan card whose buy button, if any, depends on the enabled and currentPlan values
     * from the last render.
     */
    private View planCard(JsonObject plan) {
        String planId = JsonApi.str(plan, "id", "");
        String planName = JsonApi.str(plan, "name", "");
        int dailyAdLimit = JsonApi.num(plan, "daily_ad_limit");
        double adPoints = JsonApi.numberVal(plan, "ad_points", 0);
        double price = JsonApi.numberVal(plan, "price", 0);
        int durationDays = JsonApi.num(plan, "duration_days");

        LinearLayout card = linearV();
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(roundRect(getColor(R.color.fiss_card), 14, 1, getColor(R.color.fiss_border)));

        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = txt(planName, 16, getColor(R.color.fiss_text));
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        row.addView(name, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A price of 0 or less is labelled as the default tier; otherwise price and duration are
        // shown, for example 30 and 30 give "30 FC / 30 天" and 12.5 gives "12.50 FC / …".
        TextView tag = txt(price <= 0 ? "默认档" : (fmt(price) + " FC / " + durationDays + " 天"), 12,
                getColor(price <= 0 ? R.color.fiss_muted : R.color.fiss_primary));
        tag.setTypeface(null, android.graphics.Typeface.BOLD);
        row.addView(tag);
        card.addView(row);

        // Daily ad limit and per-ad income.
        TextView stats = txt(price <= 0
                ? String.format(Locale.CHINA, "每天 %d 条广告 · 每条 %s FC", dailyAdLimit, fmt(adPoints))
                : String.format(Locale.CHINA, "每天 %d 条广告 · 每条 %s FC", dailyAdLimit, fmt(adPoints)),
                12, getColor(R.color.fiss_muted));
        stats.setPadding(0, dp(6), 0, 0);
        card.addView(stats);

        // Only priced plans get a button; the owned plan shows the renew label whether or not
        // purchases are enabled.
        if (price > 0) {
            TextView buy = txt(planId.equals(currentPlan) ? "当前档位 · 续费叠加"
                    : (enabled ? "立即购买" : "暂未开放"), 13, Color.WHITE);
            buy.setGravity(Gravity.CENTER);
            buy.setPadding(0, dp(10), 0, dp(10));
            buy.setBackground(roundRect(enabled ? getColor(R.color.fiss_primary) : Color.rgb(148, 163, 184), 10, 0, 0));
            LinearLayout.LayoutParams buyParams = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buyParams.topMargin = dp(10);
            // The listener is attached only when enabled, so the gray button does nothing, while
            // the owned plan's button still opens the purchase flow when enabled.
            if (enabled) buy.setOnClickListener(v -> confirmBuy(planId, planName, price));
            card.addView(buy, buyParams);
        }

        // Params are set on the card itself because render adds it with addView(view) and no
        // params.
        LinearLayout.LayoutParams params = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        card.setLayoutParams(params);
        return card;
    }

    private void confirmBuy(String planId, String planName, double price) {
        // The comparison is strict: with rechargeMin 10 and recharged exactly 10, the threshold
        // message appears and no dialog opens.
        if (recharged <= rechargeMin) {
            showMessage("充值门槛未达成",
                    String.format(Locale.CHINA, "购买月卡需要累计充值超过 %s FC，你当前累计充值 %s FC。",
                            fmt(rechargeMin), fmt(recharged)));
            return;
        }
        // Only the positive button starts the purchase; cancelling just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("确认购买 " + planName)
                .setMessage(String.format(Locale.CHINA, "将扣除 %s FC。同类卡再次购买会叠加有效期，多张卡按最高档生效。", fmt(price)))
                .setNegativeButton("取消", null)
                .setPositiveButton("确认购买", (dlg, which) -> buy(planId))
                .show();
    }

    private void buy(String planId) {
        state.setText("正在购买…");
        // The chosen plan id is the only parameter sent with card_buy.
        ApiClient.post("card_buy", ApiClient.params("plan_id", planId)).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject data, String message) {
                if (isFinishing()) return;
                state.setText("");
                showMessage("开通成功", message == null || message.isEmpty() ? "月卡已生效" : message);
                // Reloading redraws the hero, banner and plans with the new plan and the updated
                // recharged value.
                load();
            }

            @Override
            public void onError(String errorMessage) {
                if (isFinishing()) return;
                state.setText("");
                // A null or empty error falls back to a generic retry message, and the status line
                // is cleared either way.
                showMessage("购买失败", errorMessage == null || errorMessage.isEmpty() ? "请稍后重试" : errorMessage);
            }
        });
    }

    /** Whole numbers without decimals, others with two decimals. */
    private static String fmt(double value) {
        // A value equal to its rounded self is whole and loses its decimals, so 30.0 gives "30";
        // anything else gets two decimals, so 0.5 gives "0.50".
        if (value == Math.rint(value)) return String.valueOf((long) value);
        return String.format(Locale.CHINA, "%.2f", value);
    }
}
