/*
 * Lists either exchange orders or FC coin ledger entries, chosen by the intent extra "mode":
 * "orders" selects orders, and any other value, including a missing extra, selects rewards. The
 * screen is built in code; buildUi must run before load because the request callbacks write into
 * list and state. load picks the endpoint from mode, clears the list and adds one card per object
 * in the reply's "list" array, and addRow fills each card through addOrder or addReward. Label
 * helpers turn server codes into Chinese text and pass unknown codes through unchanged. The bottom
 * status line is shared by loading, empty, error and copy messages.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordsActivity extends BaseActivity {
    private LinearLayout list;
    private TextView state;
    /**
     * May be null; every comparison is written "orders".equals(mode), so null safely means
     * rewards.
     */
    private String mode;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getStringExtra("mode");
        buildUi();
        load();
    }
    private void buildUi() {
        LinearLayout root = linearV(); root.setPadding(dp(14), dp(18), dp(14), dp(18)); root.setBackgroundColor(getColor(R.color.fiss_bg));
        LinearLayout head = linearH(); head.setGravity(Gravity.CENTER_VERTICAL);
        // The back button occupies a 44dp cell; the blank 44dp View added on the next line
        // balances it so the weighted title stays centred.
        TextView back = txt("‹", 34, getColor(R.color.fiss_blue)); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> finish()); head.addView(back, lp(dp(44), dp(54)));
        TextView title = txt("orders".equals(mode) ? "兑换订单" : "奖励记录", 17, getColor(R.color.fiss_text)); title.setGravity(Gravity.CENTER); title.setTypeface(null, android.graphics.Typeface.BOLD); head.addView(title, lp(0, WRAP_CONTENT, 1)); head.addView(new View(this), lp(dp(44), 1)); root.addView(head, lp(MATCH_PARENT, dp(64)));
        // Weight 1 with zero height lets the scroll area take all remaining space, keeping the
        // status line pinned at the bottom.
        ScrollView scroll = new ScrollView(this); list = linearV(); scroll.addView(list); root.addView(scroll, lp(MATCH_PARENT, 0, 1));
        state = txt("", 12, getColor(R.color.fiss_muted)); state.setGravity(Gravity.CENTER); root.addView(state, lp(MATCH_PARENT, WRAP_CONTENT)); setContentView(root);
    }
    private void load() {
        String action = "orders".equals(mode) ? "community_orders" : "reward_records"; state.setText(R.string.status_loading);
        ApiClient.get(action, null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject payload, String message) {
                // A missing or non-array "list" becomes an empty array, so the user sees the
                // empty-state text instead of a crash; old cards are removed before new ones are
                // added.
                JsonArray rows = payload.has("list") && payload.get("list").isJsonArray() ? payload.getAsJsonArray("list") : new JsonArray(); list.removeAllViews(); state.setText(rows.size() == 0 ? "暂无记录" : "");
                // Elements that are not objects are skipped silently.
                for (JsonElement row : rows) if (row.isJsonObject()) addRow(row.getAsJsonObject());
            }
            @Override public void onError(String message) { state.setText(message); }
        });
    }
    /**
     * The 12dp bottom margin is the only spacing between cards.
     */
    private void addRow(JsonObject row) { LinearLayout card = card(); if ("orders".equals(mode)) addOrder(card, row); else addReward(card, row); list.addView(card, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(12))); }
    private void addOrder(LinearLayout card, JsonObject order) {
        // Both the tag text and its colour are derived from the same raw status code.
        LinearLayout head = linearH(); head.setGravity(Gravity.CENTER_VERTICAL); TextView title = txt(value(order, "title", "兑换商品"), 15, getColor(R.color.fiss_text)); title.setTypeface(null, android.graphics.Typeface.BOLD); head.addView(title, lp(0, WRAP_CONTENT, 1)); head.addView(tag(status(value(order, "status", "")), statusColor(value(order, "status", "")))); card.addView(head);
        TextView no = txt("订单号：" + value(order, "id", "-") + "  复制", 11, getColor(R.color.fiss_subtle)); no.setPadding(0, dp(8), 0, dp(10)); no.setOnClickListener(v -> copy(value(order, "id", ""), "订单号已复制")); card.addView(no);
        // Tracking number and admin note rows appear only when non-empty; tapping anywhere on the
        // card opens the detail dialog.
        card.addView(kv("商品类型", typeName(value(order, "product_type", "")))); card.addView(kv("消耗 FC币", value(order, "points_amount", "0") + " FC币")); addReceiver(card, order); if (!value(order, "tracking_number", "").isEmpty()) card.addView(kv("物流单号", value(order, "tracking_number", ""))); if (!value(order, "admin_note", "").isEmpty()) card.addView(kv("处理备注", value(order, "admin_note", ""))); card.addView(kv("创建时间", value(order, "created_at", "-"))); card.setOnClickListener(v -> showOrder(order));
    }
    private void addReceiver(LinearLayout card, JsonObject order) {
        // A missing or non-object receiver becomes an empty object, so each field shows its
        // fallback ("-" or nothing). Address parts are joined with no separator, and product types
        // not listed below add no receiver row.
        JsonObject receiver = order.has("receiver") && order.get("receiver").isJsonObject() ? order.getAsJsonObject("receiver") : new JsonObject(); String type = value(order, "product_type", "");
        if ("cash".equals(type)) card.addView(kv("收款资料", channel(value(receiver, "payment_channel", "")) + " · " + value(receiver, "payment_holder", "-") + " · " + value(receiver, "payment_account", "-")));
        else if ("physical".equals(type)) card.addView(kv("收货资料", value(receiver, "name", "-") + " · " + value(receiver, "phone", "-") + "\n" + value(receiver, "province", "") + value(receiver, "city", "") + value(receiver, "district", "") + value(receiver, "address", "")));
        else if ("phone".equals(type)) card.addView(kv("充值手机", value(receiver, "name", "-") + " · " + value(receiver, "phone", "-")));
        else if ("digital".equals(type)) card.addView(kv("接收邮箱", value(receiver, "email", "-")));
    }
    private void addReward(LinearLayout card, JsonObject reward) {
        // The sign comes from the amount text: "-20" is shown as is in red, "20" becomes "+20" in
        // green. The title prefers the note and falls back to the ledger type label; the dialog
        // shows the raw amount and formats the time the same way as the card.
        String amount = value(reward, "amount", "0"); boolean negative = amount.startsWith("-"); LinearLayout head = linearH(); head.setGravity(Gravity.CENTER_VERTICAL); TextView title = txt(value(reward, "note", rewardType(value(reward, "ledger_type", ""))), 15, getColor(R.color.fiss_text)); title.setTypeface(null, android.graphics.Typeface.BOLD); head.addView(title, lp(0, WRAP_CONTENT, 1)); TextView value = txt((negative ? "" : "+") + amount, 18, negative ? Color.rgb(239, 68, 68) : Color.rgb(16, 185, 129)); value.setTypeface(null, android.graphics.Typeface.BOLD); head.addView(value); card.addView(head); card.addView(kv("类型", rewardType(value(reward, "ledger_type", "")))); card.addView(kv("余额", value(reward, "balance_after", "0"))); card.addView(kv("时间", formatTime(value(reward, "created_at", "")))); card.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(rewardType(value(reward, "ledger_type", ""))).setMessage("记录编号：" + value(reward, "id", "-") + "\nFC币变动：" + amount + "\n说明：" + value(reward, "note", "") + "\n时间：" + formatTime(value(reward, "created_at", ""))).setPositiveButton("关闭", null).show());
    }
    /**
     * The key column is a fixed 72dp and the value takes the rest, so long values wrap under their
     * own column.
     */
    private LinearLayout kv(String key, String value) { LinearLayout row = linearH(); row.setGravity(Gravity.TOP); row.setPadding(0, dp(4), 0, dp(4)); TextView k = txt(key, 12, getColor(R.color.fiss_muted)); row.addView(k, lp(dp(72), WRAP_CONTENT)); TextView v = txt(value, 12, getColor(R.color.fiss_text)); row.addView(v, lp(0, WRAP_CONTENT, 1)); return row; }
    private LinearLayout card() { LinearLayout card = linearV(); card.setPadding(dp(14), dp(14), dp(14), dp(14)); card.setBackground(roundRect(Color.WHITE, 9, 1, Color.rgb(227, 232, 239))); return card; }
    /**
     * The background reuses the text colour at alpha 22 of 255, giving a faint tint of the same
     * hue.
     */
    private TextView tag(String text, int color) { TextView tag = txt(text, 11, color); tag.setGravity(Gravity.CENTER); tag.setPadding(dp(10), dp(4), dp(10), dp(4)); tag.setBackground(roundRect(Color.argb(22, Color.red(color), Color.green(color), Color.blue(color)), 14, 0, 0)); return tag; }
    /**
     * An unknown non-empty code is shown raw; an empty one shows the "unknown" label.
     */
    private String status(String status) { return "pending".equals(status) ? "待处理" : "approved".equals(status) ? "已通过" : "processing".equals(status) ? "处理中" : "completed".equals(status) ? "已完成" : "rejected".equals(status) ? "已拒绝" : "refunded".equals(status) ? "已退款" : status.isEmpty() ? "未知" : status; }
    /**
     * Green for finished, blue for in progress, red for rejected or refunded, and the muted theme
     * colour for anything else.
     */
    private int statusColor(String status) { return "completed".equals(status) || "approved".equals(status) ? Color.rgb(16, 185, 129) : "pending".equals(status) || "processing".equals(status) ? Color.rgb(37, 99, 235) : "rejected".equals(status) || "refunded".equals(status) ? Color.rgb(239, 68, 68) : getColor(R.color.fiss_muted); }
    /**
     * The dialog's copy button uses the same copy helper as the order number line on the card.
     */
    private void showOrder(JsonObject order) { new AlertDialog.Builder(this).setTitle(value(order, "title", "兑换订单")).setMessage("订单号：" + value(order, "id", "") + "\n商品类型：" + typeName(value(order, "product_type", "")) + "\n消耗积分：" + value(order, "points_amount", "0") + "\n状态：" + status(value(order, "status", "")) + "\n创建时间：" + value(order, "created_at", "-")).setNegativeButton("关闭", null).setPositiveButton("复制订单号", (dialog, index) -> copy(value(order, "id", ""), "订单号已复制")).show(); }
    private String channel(String channel) { return "wechat".equals(channel) ? "微信" : "alipay".equals(channel) ? "支付宝" : channel; }
    /**
     * Empty text copies nothing and leaves the status line unchanged.
     */
    private void copy(String text, String message) { if (text.isEmpty()) return; ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("FISS", text)); state.setText(message); }
    /**
     * Only strings of nine or more digits are treated as Unix seconds and multiplied by 1000, so
     * "1700000000" becomes 1700000000000 ms before formatting in the device's default time zone;
     * any other string, or a parse failure, is returned unchanged.
     */
    private String formatTime(String value) { try { if (value.matches("\\d{9,}")) return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(value) * 1000)); } catch (Exception ignored) {} return value; }
    /**
     * An empty type shows the generic "积分变动" label; any other unknown type is shown raw.
     */
    private String rewardType(String type) { return "post_reward".equals(type) ? "优质动态奖励" : "ad_reward".equals(type) ? "广告奖励" : "video_reward".equals(type) ? "视频奖励" : "invite_reward".equals(type) ? "邀请奖励" : "redeem_freeze".equals(type) ? "兑换冻结" : "redeem_refund".equals(type) ? "兑换退款" : "admin_adjust".equals(type) ? "后台调整" : "signin".equals(type) ? "签到奖励" : "signin_referral".equals(type) ? "签到推荐奖励" : type.isEmpty() ? "积分变动" : type; }
    private String typeName(String type) { return "physical".equals(type) ? "实物商品" : "phone".equals(type) ? "话费充值" : "cash".equals(type) ? "现金奖励" : "digital".equals(type) ? "数字权益" : type.isEmpty() ? "兑换商品" : type; }
    /**
     * The margins are raw pixels, so callers pass values already converted by dp().
     */
    private LinearLayout.LayoutParams marginLp(int width, int height, int l, int t, int r, int b) { LinearLayout.LayoutParams result = lp(width, height); result.setMargins(l, t, r, b); return result; }
    /**
     * Same rule as elsewhere: an empty field counts as missing and yields the fallback.
     */
    private String value(JsonObject object, String key, String fallback) { String value = ApiCallback.text(object, key); return value.isEmpty() ? fallback : value; }
}
