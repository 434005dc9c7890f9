/*
 * Shows withdrawal records, or recharge records drawn from two histories, depending on the mode
 * extra; any mode other than withdraw means recharges. load sends one or two first-page requests
 * and sets a counter of outstanding replies. Each reply appends rows as cards, then calls done,
 * which decrements the counter and, at zero, shows the no-records text if no card was added. Cards
 * show label and id, a colored status badge, the amount to four decimals and a shortened hash and
 * address when present.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public class FundingRecordsActivity extends BaseActivity {
    private String mode;
    private LinearLayout list;
    private TextView state;
    /**
     * Outstanding requests; done resolves the empty state only when this reaches zero.
     */
    private int pending;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_list);
        mode = getIntent().getStringExtra("mode");
        list = findViewById(R.id.community_list_items);
        state = findViewById(R.id.community_list_state);
        ((TextView) findViewById(R.id.community_list_title)).setText("withdraw".equals(mode) ? "提现记录" : "充值记录");
        findViewById(R.id.community_list_back).setOnClickListener(v -> finish());
        load();
    }
    private void load() {
        list.removeAllViews(); state.setVisibility(View.VISIBLE); state.setText(R.string.status_loading);
        // Set before any request is sent, matching the number of request calls in the branch
        // below.
        pending = "withdraw".equals(mode) ? 1 : 2;
        if ("withdraw".equals(mode)) request("withdraw_history", "提现");
        else { request("recharge_history", "充值"); request("spx001_recharge_history", "SPX001 充值"); }
    }
    private void request(String action, String label) {
        ApiClient.get(action, ApiClient.params("page", "1")).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject body, String message) { for (JsonElement e: array(body)) if (e.isJsonObject()) add(e.getAsJsonObject(), label); done(); }
            // Still calls done so the counter reaches zero even when a request fails.
            @Override public void onError(String message) { state.setText(message); done(); }
        });
    }
    /**
     * records is preferred over list; if neither is an array, nothing is added.
     */
    private JsonArray array(JsonObject body) {
        if (body.has("records") && body.get("records").isJsonArray()) return body.getAsJsonArray("records");
        if (body.has("list") && body.get("list").isJsonArray()) return body.getAsJsonArray("list");
        return new JsonArray();
    }
    private void add(JsonObject item, String label) {
        // Rows from the SPX001 history default to currency SPX001; other rows with no currency are
        // shown as USDT.
        String currency = value(item, "currency", label.startsWith("SPX") ? "SPX001" : "");
        String currencyText = currency.isEmpty() ? "USDT" : currency;
        // A missing status is treated as pending, which also picks the amber badge colors.
        String status = value(item, "status", "pending");
        String hash = value(item, "tx_hash", "");
        String address = value(item, "address", "");
        // Row card with colored status badge.
        LinearLayout row = linearV();
        row.setPadding(dp(14), dp(14), dp(14), dp(14));
        row.setBackground(roundRect(Color.WHITE, 10, 1, Color.rgb(227, 232, 239)));
        // Top: type + order id on left, status badge on right
        LinearLayout top = linearH(); top.setGravity(Gravity.CENTER_VERTICAL);
        // A missing id shows as #-.
        TextView idTitle = txt(label + " #" + value(item, "id", "-"), 14, getColor(R.color.fiss_text));
        idTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        top.addView(idTitle, lp(0, WRAP_CONTENT, 1f));
        TextView badge = txt(statusLabel(status), 11, statusColor(status));
        badge.setGravity(Gravity.CENTER);
        badge.setTypeface(null, android.graphics.Typeface.BOLD);
        badge.setPadding(dp(8), dp(3), dp(8), dp(3));
        badge.setBackground(roundRect(statusBg(status), 6, 0, 0));
        top.addView(badge);
        row.addView(top);
        // Amount line — large, easy to scan
        TextView amountView = txt(formatAmount(value(item, "amount", "0")) + " " + currencyText, 18, getColor(R.color.fiss_text));
        amountView.setTypeface(null, android.graphics.Typeface.BOLD);
        amountView.setPadding(0, dp(10), 0, 0);
        row.addView(amountView);
        // Footer: time + optional hash and address
        TextView time = txt(value(item, "created_at", "-"), 11, getColor(R.color.fiss_muted));
        time.setPadding(0, dp(6), 0, 0);
        row.addView(time);
        if (!hash.isEmpty()) row.addView(footRow("交易哈希", shorten(hash)));
        if (!address.isEmpty()) row.addView(footRow("地址", shorten(address)));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rowLp.setMargins(0, 0, 0, dp(10));
        row.setLayoutParams(rowLp);
        list.addView(row);
    }
    private LinearLayout footRow(String key, String value) {
        LinearLayout r = linearH(); r.setPadding(0, dp(6), 0, 0);
        r.addView(txt(key, 11, getColor(R.color.fiss_muted)));
        TextView v = txt(value, 11, getColor(R.color.fiss_text));
        v.setPadding(dp(8), 0, 0, 0); r.addView(v); return r;
    }
    /**
     * Unknown status codes are shown as they arrive.
     */
    private String statusLabel(String s) {
        switch (s) {
            case "pending": return "审核中";
            case "approved": return "已通过";
            case "processing": return "处理中";
            case "completed": return "已完成";
            case "rejected": return "已拒绝";
            case "failed": return "已失败";
            case "refunded": return "已退款";
            default: return s;
        }
    }
    /**
     * Green for completed or approved, red for rejected or failed, blue for refunded, amber for
     * everything else, pending and processing included.
     */
    private int statusColor(String s) {
        switch (s) {
            case "completed": case "approved": return Color.rgb(22, 163, 74);
            case "rejected": case "failed": return Color.rgb(220, 38, 38);
            case "refunded": return Color.rgb(37, 99, 235);
            default: return Color.rgb(217, 119, 6);
        }
    }
    /**
     * Light tints that pair with statusColor case for case.
     */
    private int statusBg(String s) {
        switch (s) {
            case "completed": case "approved": return Color.rgb(240, 253, 244);
            case "rejected": case "failed": return Color.rgb(254, 242, 242);
            case "refunded": return Color.rgb(239, 246, 255);
            default: return Color.rgb(255, 247, 237);
        }
    }
    /**
     * Locale.US keeps a dot as the decimal separator: "12.5" becomes 12.5000, and text that does
     * not parse is returned unchanged.
     */
    private String formatAmount(String raw) {
        try { return String.format(Locale.US, "%.4f", Double.parseDouble(raw)); }
        catch (Exception e) { return raw; }
    }
    /**
     * Strings up to 24 characters stay whole; a 40-character hash becomes its first 12 characters,
     * three dots and its last 8, 23 characters in all.
     */
    private String shorten(String s) { if (s.length() <= 24) return s; return s.substring(0, 12) + "..." + s.substring(s.length() - 8); }
    private void done() { pending--; if (pending == 0) { state.setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE); if (list.getChildCount() == 0) state.setText(R.string.status_no_records); } }
    private String value(JsonObject body, String key, String fallback) { String v = ApiCallback.text(body, key); return v.isEmpty() ? fallback : v; }
}
