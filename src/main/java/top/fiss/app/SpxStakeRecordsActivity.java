/*
 * Shows a scrolling list of SPX stake records or dividend records, chosen by the "mode" intent
 * extra. onCreate settles the mode, binds the shared community list layout and calls load, which
 * requests the matching endpoint and passes each JSON object in the returned "list" array to add.
 * add builds one card per record, and the card's layout depends on the mode; infoRow draws
 * label-value lines, and value, num and trimNum read and format the fields. The state text serves
 * as the loading, empty and error message in turn.
 */
package top.fiss.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * SPX质押记录页 — 质押记录 / 分红记录列表
 */
public class SpxStakeRecordsActivity extends BaseActivity {

    /**
     * Receives one card per record and is emptied at the start of every load.
     */
    private LinearLayout list;
    private TextView state;
    private String mode; // "orders" 或 "dividends"

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_list);

        // A missing intent, a missing extra or an empty string all fall back to "orders". Any
        // value other than "dividends" is also treated as stake records by the checks below.
        mode = getIntent() != null ? getIntent().getStringExtra("mode") : "orders";
        if (mode == null || mode.isEmpty()) mode = "orders";

        list = findViewById(R.id.community_list_items);
        state = findViewById(R.id.community_list_state);

        ((TextView) findViewById(R.id.community_list_title))
                .setText("dividends".equals(mode) ? "分红记录" : "我的质押记录");
        findViewById(R.id.community_list_back).setOnClickListener(v -> finish());

        load();
    }

    private void load() {
        // Clearing first keeps a repeated load from appending duplicate cards after the earlier
        // ones.
        list.removeAllViews();
        state.setVisibility(LinearLayout.VISIBLE);
        state.setText(R.string.status_loading);
        String action = "dividends".equals(mode) ? "spx_stake_dividends" : "spx_stake_records";
        ApiClient.get(action, null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                // A missing or non-array "list" counts as an empty result, so the empty message is
                // shown instead of failing.
                JsonArray rows = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : new JsonArray();
                for (JsonElement item : rows) {
                    // Non-object entries are skipped, so the child count checked below counts only
                    // cards that were actually rendered.
                    if (item.isJsonObject()) add(item.getAsJsonObject());
                }
                state.setVisibility(list.getChildCount() == 0 ? LinearLayout.VISIBLE : LinearLayout.GONE);
                if (list.getChildCount() == 0)
                    state.setText("dividends".equals(mode) ? "暂无分红记录" : "暂无质押记录");
            }
            @Override public void onError(String message) {
                state.setVisibility(LinearLayout.VISIBLE);
                // The list was already cleared, so on failure only the server's message is
                // visible.
                state.setText(message);
            }
        });
    }

    /**
     * Builds one card and appends it with a 10dp bottom margin. Every field is read through value
     * or num, so a missing key renders as a fallback text or 0 rather than throwing.
     */
    private void add(JsonObject record) {
        LinearLayout card = linearV();
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(roundRect(Color.WHITE, 12, 1, Color.rgb(227, 232, 239)));

        if ("dividends".equals(mode)) {
            // 分红记录卡片
            LinearLayout head = linearH();
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView period = txt("分红 " + value(record, "period_key", ""), 13, getColor(R.color.fiss_text));
            period.setTypeface(null, Typeface.BOLD);
            head.addView(period, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView coin = txt("USDT", 11, Color.rgb(22, 163, 74));
            coin.setTypeface(null, Typeface.BOLD);
            coin.setBackground(roundRect(0xFFF0FDF4, 6, 0, 0));
            coin.setPadding(dp(8), dp(3), dp(8), dp(3));
            head.addView(coin);
            card.addView(head);

            // Always four decimals in the US locale; for example, 12.5 renders as "12.5000 USDT".
            TextView amount = txt(String.format(Locale.US, "%.4f USDT", num(record, "amount")), 20, Color.rgb(22, 163, 74));
            amount.setTypeface(null, Typeface.BOLD);
            amount.setPadding(0, dp(10), 0, 0);
            card.addView(amount);

            TextView time = txt(value(record, "created_at", "-"), 11, getColor(R.color.fiss_muted));
            time.setPadding(0, dp(6), 0, 0);
            card.addView(time);

            // The explanation row is added only when the record carries a non-empty note.
            String note = value(record, "note", "");
            if (!note.isEmpty()) {
                card.addView(infoRow("说明", note));
            }
        } else {
            // 质押记录卡片
            boolean locked = "active".equals(value(record, "status", "active"));
            // The value is truncated to int. 0, which is also the result for a missing field,
            // marks a permanent stake and changes both the cycle row and the unlock row.
            int days = (int) num(record, "days");

            LinearLayout head = linearH();
            head.setGravity(Gravity.CENTER_VERTICAL);

            // 标题
            TextView plan = txt(value(record, "plan_name", "质押"), 14, getColor(R.color.fiss_text));
            plan.setTypeface(null, Typeface.BOLD);
            head.addView(plan, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // 状态 tag
            TextView tag = txt(locked ? "质押中" : "已解锁", 11,
                    locked ? Color.rgb(37, 99, 235) : getColor(R.color.fiss_muted));
            tag.setTypeface(null, Typeface.BOLD);
            tag.setBackground(roundRect(locked ? 0xFFDBEAFE : 0xFFF1F5F9, 6, 0, 0));
            tag.setPadding(dp(8), dp(3), dp(8), dp(3));
            head.addView(tag);
            card.addView(head);

            // 质押数量
            TextView amt = txt(String.format(Locale.US, "%.4f SPX", num(record, "amount")), 20, getColor(R.color.fiss_blue));
            amt.setTypeface(null, Typeface.BOLD);
            amt.setPadding(0, dp(10), 0, 0);
            card.addView(amt);

            // 质押明细
            card.addView(infoRow("分红权重", "×" + trimNum(num(record, "coefficient"))));
            card.addView(infoRow("周期", days == 0 ? "永久（股东）" : days + " 天"));
            card.addView(infoRow("分红方式", "USDT"));
            card.addView(infoRow("解锁时间", days == 0 ? "永久" : value(record, "unlock_at", "-")));
            card.addView(infoRow("质押时间", value(record, "created_at", "-")));
        }

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, 0, 0, dp(10));
        card.setLayoutParams(p);
        list.addView(card);
    }

    private LinearLayout infoRow(String label, String value) {
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, 0);
        TextView lbl = txt(label, 11, getColor(R.color.fiss_muted));
        row.addView(lbl, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView val = txt(value, 12, getColor(R.color.fiss_text));
        row.addView(val);
        return row;
    }

    /**
     * Formats to four decimals, then strips trailing zeros and a dangling point. For example, 1.5
     * becomes "1.5000" and then "1.5", while 2.0 becomes "2.0000", then "2.", then "2".
     */
    private static String trimNum(double val) {
        String s = String.format(Locale.US, "%.4f", val).replaceAll("0+$", "").replaceAll("\\.$", "");
        return s.isEmpty() ? "0" : s;
    }

    /**
     * Returns the fallback whenever ApiCallback.text gives an empty string, so an empty value and
     * a missing one render the same way.
     */
    private String value(JsonObject o, String key, String fallback) {
        String v = ApiCallback.text(o, key);
        return v.isEmpty() ? fallback : v;
    }

    /**
     * A null object, an absent key or a JSON null all give 0. A value Gson cannot read as a number
     * throws, and that is turned into 0 as well.
     */
    private double num(JsonObject o, String key) {
        try {
            return o == null || !o.has(key) || o.get(key).isJsonNull() ? 0 : o.get(key).getAsDouble();
        } catch (Exception e) {
            return 0;
        }
    }
}
