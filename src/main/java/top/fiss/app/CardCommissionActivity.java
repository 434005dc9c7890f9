/*
 * Shows the signed-in user's referral commission earnings. onCreate sends anyone not logged in to
 * the login screen; otherwise buildUi creates the whole view tree in code and load fetches
 * card_commission_list. buildUi creates totalView, subView, state and list, and the network
 * callback fills them later, so buildUi must run before load. render writes the total and count
 * into the summary card, then appends one row per record, or a single placeholder when there are
 * none.
 */
package top.fiss.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * 分销收益面板：展示当前用户作为推荐人命中的所有分销奖励（直推 10% / 间推 5%）。
 * 接口返回 total（累计）/ count（笔数）/ records（含等级、佣金、买家、时间）。
 */
public class CardCommissionActivity extends BaseActivity {

    private TextView totalView;
    private TextView subView;
    private TextView state;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Redirecting and returning before buildUi means no views are built and no request is sent
        // for a logged-out user.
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

        LinearLayout header = linearH();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = txt("‹", 34, getColor(R.color.fiss_blue));
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        header.addView(back, lp(dp(44), dp(54)));
        TextView title = txt("分销奖励", 17, getColor(R.color.fiss_text));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // An empty view as wide as the 44 back arrow balances the header, so the weighted title
        // stays centred across the screen.
        header.addView(new View(this), lp(dp(44), 1));
        root.addView(header, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = linearV();
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll area take all the space left under the fixed
        // 64-high header.
        root.addView(scroll, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 总览卡
        LinearLayout summary = linearV();
        summary.setPadding(dp(18), dp(16), dp(18), dp(16));
        summary.setBackground(roundRect(getColor(R.color.fiss_card), 14, 1, getColor(R.color.fiss_border)));
        TextView totalLabel = txt("累计分销收益", 12, getColor(R.color.fiss_muted));
        totalView = txt("0 FC", 24, getColor(R.color.fiss_primary));
        totalView.setTypeface(null, Typeface.BOLD);
        totalView.setPadding(0, dp(4), 0, 0);
        subView = txt("直推 10% · 间推 5%（按卡价）", 11, getColor(R.color.fiss_muted));
        subView.setPadding(0, dp(6), 0, 0);
        summary.addView(totalLabel);
        summary.addView(totalView);
        summary.addView(subView);
        content.addView(summary, lpMargin(0, 0, 0, dp(12)));

        state = txt("", 12, getColor(R.color.fiss_muted));
        state.setGravity(Gravity.CENTER);
        state.setPadding(0, dp(6), 0, dp(6));
        content.addView(state);

        // list is assigned inside this call, and render appends rows to it below the state line.
        content.addView(list = linearV());
        setContentView(root);
    }

    private void load() {
        state.setText("加载中…");
        ApiClient.post("card_commission_list", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                // The reply may arrive after the screen has been closed, and skipping it then
                // avoids updating a finishing activity.
                if (isFinishing()) return;
                state.setText("");
                render(data);
            }
            @Override public void onError(String message) {
                if (isFinishing()) return;
                // An absent or empty server message falls back to a generic retry hint.
                state.setText((message == null || message.isEmpty()) ? "加载失败，请稍后重试" : message);
            }
        });
    }

    private void render(JsonObject data) {
        // The total is read with 0 passed as its default. In the count line below, %% prints a
        // literal percent sign.
        double total = JsonApi.numberVal(data, "total", 0);
        int count = JsonApi.num(data, "count");
        totalView.setText(fmt(total) + " FC");
        subView.setText(String.format(Locale.CHINA, "共 %d 笔 · 直推 10%% · 间推 5%%（按卡价）", count));

        // A missing or non-array records field is treated as an empty list, which leads into the
        // placeholder branch.
        JsonArray records = data.has("records") && data.get("records").isJsonArray()
            ? data.getAsJsonArray("records") : new JsonArray();
        if (records.size() == 0) {
            TextView empty = txt("还没有分销收益。邀请好友购买月卡后，你会在这里看到奖励。", 12, getColor(R.color.fiss_muted));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(4), dp(24), dp(4), dp(24));
            list.addView(empty);
            return;
        }
        for (JsonElement el : records) {
            // Null and non-object entries are skipped rather than rendered.
            if (el == null || !el.isJsonObject()) continue;
            list.addView(row(el.getAsJsonObject()));
        }
    }

    private View row(JsonObject item) {
        int level = JsonApi.num(item, "level");            // 1=直推 其他=间推
        double rate = JsonApi.numberVal(item, "rate", 0);
        double base = JsonApi.numberVal(item, "base_amount", 0);
        double amount = JsonApi.numberVal(item, "amount", 0);
        String buyer = JsonApi.str(item, "buyer", "用户");
        String time = JsonApi.str(item, "created_at", "");

        LinearLayout row = linearV();
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackground(roundRect(getColor(R.color.fiss_card), 12, 1, getColor(R.color.fiss_border)));

        LinearLayout top = linearH();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView levelText = txt(level == 1 ? "直推奖励" : "间推奖励", 14, getColor(R.color.fiss_text));
        levelText.setTypeface(null, Typeface.BOLD);
        top.addView(levelText, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The earned amount always gets a plus sign and a fixed green colour rather than a theme
        // colour.
        TextView amt = txt("+" + fmt(amount) + " FC", 15, 0xFF10B981);
        amt.setTypeface(null, Typeface.BOLD);
        top.addView(amt);
        row.addView(top);

        // rate is a fraction turned into a percentage. A rate of 0.1 becomes 10 and prints "比例
        // 10%", and 0.125 prints "12.5%".
        TextView line = txt(String.format(Locale.CHINA, "%s 购卡 %s FC · 比例 %s%%",
            buyer, fmt(base), trimNumber(rate * 100)), 11, getColor(R.color.fiss_muted));
        line.setPadding(0, dp(5), 0, 0);
        row.addView(line);

        // The time line is added only when created_at is non-empty, so rows without it are one
        // line shorter.
        if (!time.isEmpty()) {
            TextView t = txt(time, 10, getColor(R.color.fiss_muted));
            t.setPadding(0, dp(3), 0, 0);
            row.addView(t);
        }
        LinearLayout.LayoutParams params = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin spaces consecutive rows in the list.
        params.bottomMargin = dp(8);
        row.setLayoutParams(params);
        return row;
    }

    /**
     * Whole amounts print without decimals and others with two, so 12.0 gives "12" and 3.456 gives
     * "3.46". Locale.CHINA keeps a dot as the decimal separator.
     */
    private static String fmt(double v) {
        if (v == Math.rint(v)) return String.valueOf((long) v);
        return String.format(Locale.CHINA, "%.2f", v);
    }

    /**
     * Works like fmt but with one decimal and is used for percentages, so 12.5 stays "12.5" and
     * 5.0 becomes "5".
     */
    private static String trimNumber(double v) {
        if (v == Math.rint(v)) return String.valueOf((long) v);
        return String.format(Locale.CHINA, "%.1f", v);
    }
}
