/*
 * Shows the user's post-boost orders and lets them act on each one. onCreate builds a fixed layout
 * once, then load fetches community_hot_orders and rebuilds the card list. cancel and recheck post
 * to their own endpoints and call load again on success, so the cards follow the server status.
 * The list and state fields are shared by all these steps: list holds the cards, and state is one
 * status line reused for loading, empty, error and action messages. Card fields are read through
 * value, so missing or empty JSON fields fall back to defaults.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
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

/**
 * 用户的加热订单。
 * 可取消/重查（确认到账）未付订单；付过的显示剩余时间。
 */
public class HotOrdersActivity extends BaseActivity {
    /**
     * Container for the order cards; it is cleared and refilled on each successful load.
     */
    private LinearLayout list;
    /**
     * Single status line at the bottom; whichever request finishes last decides its text.
     */
    private TextView state;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // buildUi must run first because load writes to state and list straight away.
        buildUi();
        load();
    }

    private void buildUi() {
        LinearLayout root = linearV();
        root.setPadding(dp(14), dp(18), dp(14), dp(18));
        root.setBackgroundColor(getColor(R.color.fiss_bg));
        LinearLayout top = linearH();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = txt("‹", 34, getColor(R.color.fiss_blue));
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        top.addView(back, lp(dp(44), dp(54)));
        TextView title = txt("我的加热", 17, getColor(R.color.fiss_text));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        top.addView(title, lp(0, WRAP_CONTENT, 1));
        // This empty 44dp view matches the back button's width so the weighted title stays
        // centred.
        top.addView(new View(this), lp(dp(44), 1));
        root.addView(top, lp(MATCH_PARENT, dp(64)));
        TextView hint = txt("支付订单与加热剩余时间，未到账可点「确认到账」", 12, getColor(R.color.fiss_muted));
        hint.setPadding(0, 0, 0, dp(12));
        root.addView(hint);
        ScrollView scroll = new ScrollView(this);
        list = linearV();
        scroll.addView(list);
        // A height of 0 with weight 1 makes the scroll area fill the space between the header and
        // the status line, which keeps state pinned at the bottom.
        root.addView(scroll, lp(MATCH_PARENT, 0, 1));
        state = txt("", 12, getColor(R.color.fiss_muted));
        state.setGravity(Gravity.CENTER);
        state.setPadding(0, dp(8), 0, 0);
        root.addView(state, lp(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
    }

    private void load() {
        state.setText(R.string.status_loading_orders);
        ApiClient.get("community_hot_orders", null).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result, String message) {
                // A missing or non-array list counts as empty, which shows the no-records message.
                JsonArray orders = result.has("list") && result.get("list").isJsonArray() ? result.getAsJsonArray("list") : new JsonArray();
                // Old cards are removed only on success; on error the previous cards stay and only
                // state changes.
                list.removeAllViews();
                state.setText(orders.size() == 0 ? "还没有加热记录" : "");
                for (JsonElement item : orders) if (item.isJsonObject()) addOrder(item.getAsJsonObject());
            }

            @Override
            public void onError(String message) {
                state.setText(message);
            }
        });
    }

    private void addOrder(JsonObject order) {
        LinearLayout card = card();
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(levelTag(order), lp(0, WRAP_CONTENT, 1));
        // Only the paid status is drawn in green; every other status uses the muted colour.
        row.addView(txt(statusText(value(order, "status", "")), 12, "paid".equals(value(order, "status", "")) ? Color.rgb(22, 163, 74) : getColor(R.color.fiss_muted)));
        card.addView(row);
        // When post_excerpt is empty the text falls back to "#" plus the post id, e.g. "#123"; if
        // both are empty it shows just "#".
        TextView content = txt(value(order, "post_excerpt", "#" + value(order, "post_id", "")), 14, getColor(R.color.fiss_text));
        content.setPadding(0, dp(12), 0, dp(10));
        content.setOnClickListener(v -> openPost(value(order, "post_id", "")));
        card.addView(content);
        LinearLayout meta = linearH();
        meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.addView(metaText(value(order, "hours", "0") + " 小时"));
        meta.addView(metaText(value(order, "price", "0") + " USDT"));
        TextView idText = metaText("订单号 " + shortId(value(order, "id", "")) + " · 复制");
        idText.setOnClickListener(v -> copy(value(order, "id", "")));
        meta.addView(idText);
        card.addView(meta);
        // The remaining-time line appears only for paid orders.
        if ("paid".equals(value(order, "status", ""))) {
            TextView remain = txt("剩余加热时间：" + remaining(value(order, "remaining", "0")), 13, getColor(R.color.fiss_blue));
            remain.setTypeface(null, Typeface.BOLD);
            remain.setPadding(0, dp(10), 0, 0);
            card.addView(remain);
        }
        addActions(card, order);
        list.addView(card, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(12)));
    }

    /**
     * Pending orders get confirm, cancel and, when pay_url is present, a repay button between
     * them. Paid orders get a view-post button. Cancelled, expired or unknown statuses get no
     * buttons, and the empty row is not added, so it adds no padding.
     */
    private void addActions(LinearLayout card, JsonObject order) {
        LinearLayout actions = linearH();
        actions.setPadding(0, dp(14), 0, 0);
        String status = value(order, "status", "");
        String id = value(order, "id", "");
        String payUrl = value(order, "pay_url", "");
        String postId = value(order, "post_id", "");
        if ("pending".equals(status)) {
            actions.addView(btn("确认到账", getColor(R.color.fiss_blue), Color.WHITE, v -> recheck(id)), lp(0, dp(42), 1));
            if (!payUrl.isEmpty()) actions.addView(btn("重新支付", Color.rgb(238, 242, 247), Color.rgb(71, 85, 105), v -> openPay(payUrl)), lp(0, dp(42), 1));
            actions.addView(btn("取消订单", Color.rgb(254, 226, 226), Color.rgb(220, 38, 38), v -> cancel(id)), lp(0, dp(42), 1));
        } else if ("paid".equals(status)) {
            actions.addView(btn("查看动态", Color.rgb(238, 242, 247), Color.rgb(71, 85, 105), v -> openPost(postId)), lp(0, dp(42), 1));
        }
        if (actions.getChildCount() > 0) card.addView(actions);
    }

    /**
     * The active level (a boost still running) takes precedence over the purchased level. For
     * example, active 0 with hot_level 2 gives the super-hot "ended" label with a grey gradient,
     * and active 1 gives the hot label going from orange to red. Missing or unreadable levels read
     * as 0 and fall through to the generic label.
     */
    private TextView levelTag(JsonObject order) {
        int active = num(order, "active_hot_level");
        int purchase = num(order, "hot_level");
        String label = active == 2 ? "超级热门" : active == 1 ? "热门" : purchase == 2 ? "超级热门（已结束）" : purchase == 1 ? "热门（已结束）" : "加热";
        TextView tag = txt(label, 12, Color.WHITE);
        tag.setGravity(Gravity.CENTER);
        tag.setTypeface(null, Typeface.BOLD);
        tag.setPadding(dp(12), dp(5), dp(12), dp(5));
        int left = active == 2 ? Color.rgb(251, 191, 36) : active == 1 ? Color.rgb(249, 115, 22) : Color.rgb(203, 213, 225);
        int right = active > 0 ? Color.rgb(239, 68, 68) : Color.rgb(148, 163, 184);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{left, right});
        g.setCornerRadius(dp(14));
        tag.setBackground(g);
        return tag;
    }

    /**
     * Builds an equal-width action button (width 0, weight 1, 42dp high) with 4dp side margins and
     * a rounded background.
     */
    private TextView btn(String text, int bg, int fg, View.OnClickListener click) {
        TextView b = txt(text, 12, fg);
        b.setGravity(Gravity.CENTER);
        b.setTypeface(null, Typeface.BOLD);
        b.setBackground(roundRect(bg, 8, 0, 0));
        b.setOnClickListener(click);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(42), 1);
        p.setMargins(dp(4), 0, dp(4), 0);
        b.setLayoutParams(p);
        return b;
    }

    private TextView metaText(String text) {
        TextView view = txt(text, 12, getColor(R.color.fiss_muted));
        view.setPadding(0, 0, dp(14), 0);
        return view;
    }

    /**
     * The cancel request is sent only when the user confirms in this dialog. On success the list
     * is reloaded, and on failure the server message goes to state.
     */
    private void cancel(String id) {
        new AlertDialog.Builder(this)
                .setTitle("取消订单")
                .setMessage("确定取消该待支付订单吗？")
                .setNegativeButton("返回", null)
                .setPositiveButton("取消订单", (d, w) -> ApiClient.post("community_hot_order_cancel", ApiClient.params("order", id))
                        .enqueue(new ApiCallback() {
                            @Override
                            public void onSuccess(JsonObject result, String message) {
                                state.setText(R.string.status_order_cancelled);
                                load();
                            }

                            @Override
                            public void onError(String message) {
                                state.setText(message);
                            }
                        }))
                .show();
    }

    /**
     * Asks the server for the order's current status. The message depends on whether the returned
     * status is "paid", and the list is reloaded either way so the card matches the server.
     */
    private void recheck(String id) {
        state.setText(R.string.status_confirming_payment);
        ApiClient.post("community_hot_order_status", ApiClient.params("order", id))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(JsonObject result, String message) {
                        state.setText("paid".equals(value(result, "status", "")) ? "到账成功，已生效" : "尚未收到支付结果，请稍后再试");
                        load();
                    }

                    @Override
                    public void onError(String message) {
                        state.setText(message);
                    }
                });
    }

    /**
     * Empty ids are ignored. The full id is copied, while the card shows only shortId.
     */
    private void copy(String id) {
        if (id.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("order", id));
        state.setText(R.string.status_order_copied);
    }

    /**
     * Any exception from starting the view intent is reported in state instead of crashing the
     * screen; a common case is having no app that can handle the URL.
     */
    private void openPay(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            state.setText(R.string.error_open_payment);
        }
    }

    private void openPost(String id) {
        if (id.isEmpty()) return;
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("post_id", id);
        startActivity(intent);
    }

    private LinearLayout card() {
        LinearLayout layout = linearV();
        layout.setPadding(dp(14), dp(14), dp(14), dp(14));
        layout.setBackground(roundRect(Color.WHITE, 8, 1, Color.rgb(227, 232, 239)));
        return layout;
    }

    /**
     * Returns 0 when the key is missing or when getAsInt throws because the value is not a number.
     */
    private int num(JsonObject object, String key) {
        try { return object.has(key) ? object.get(key).getAsInt() : 0; } catch (Exception ignored) { return 0; }
    }

    /**
     * raw is a count of seconds. -1 means permanent, any other value of 0 or less means ended, and
     * non-numeric input gives "-". For 93784: days = 1, hours = 7384 / 3600 = 2, and minutes are
     * dropped, giving "1 天 2 小时". For 3900: hours 1, minutes 5. For 59: "0 分钟".
     */
    private String remaining(String raw) {
        try {
            long seconds = Long.parseLong(raw);
            if (seconds == -1) return "永久";
            if (seconds <= 0) return "已结束";
            long days = seconds / 86400, hours = seconds % 86400 / 3600, minutes = seconds % 3600 / 60;
            if (days > 0) return days + " 天 " + hours + " 小时";
            if (hours > 0) return hours + " 小时 " + minutes + " 分";
            return minutes + " 分钟";
        } catch (Exception ignored) {
            return "-";
        }
    }

    /**
     * Keeps the first 10 characters for display; shorter ids are returned unchanged.
     */
    private String shortId(String id) { return id.length() > 10 ? id.substring(0, 10) : id; }

    /**
     * Four known statuses map to labels; any other status, including an empty one, is returned
     * unchanged.
     */
    private String statusText(String status) {
        if ("pending".equals(status)) return "待支付";
        if ("paid".equals(status)) return "已支付";
        if ("cancelled".equals(status)) return "已取消";
        if ("expired".equals(status)) return "已过期";
        return status;
    }

    /**
     * An empty result from ApiCallback.text is replaced by fallback, so the "0" default for hours
     * also applies when the field is an empty string.
     */
    private String value(JsonObject object, String key, String fallback) {
        String value = ApiCallback.text(object, key);
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Wraps lp and adds margins; cards use it to get a 12dp gap below each one.
     */
    private LinearLayout.LayoutParams marginLp(int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams p = lp(width, height);
        p.setMargins(left, top, right, bottom);
        return p;
    }
}
