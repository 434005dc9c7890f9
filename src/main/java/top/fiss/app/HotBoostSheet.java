/*
 * Lets a logged-in user pay to boost a post. show fetches plans from community_hot_plans, flattens
 * the normal and super plans into three parallel lists, and opens a dialog with one tappable card
 * per plan. Tapping a card closes the dialog and posts a community_hot_order for that plan's hours
 * and level. On success, a confirmation dialog runs the caller's onBoosted only when its OK button
 * is pressed. Users without a session are sent to the login screen instead, and server errors are
 * reported through host.showMessage.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 加热方案选择：先 {@code community_hot_plans} 拉方案，再让用户选并 {@code community_hot_order} 下单。
 */
public final class HotBoostSheet {
    /**
     * Only static entry points are offered, so instances are never created.
     */
    private HotBoostSheet() {}

    /** 弹出方案选择窗；下单成功后用户点确定时执行 {@code onBoosted}。 */
    public static void show(BaseActivity host, Post post, Runnable onBoosted) {
        // Without a session, the login screen opens and the method returns before any request is
        // made, so onBoosted cannot run on this path.
        if (!FissApplication.get().session().isLoggedIn()) {
            host.startActivity(new Intent(host, LoginActivity.class));
            return;
        }
        ApiClient.get("community_hot_plans", null).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result, String message) {
                // The disabled notice needs the key to be present and false; a response with no
                // "enabled" key goes on to the plan lists.
                if (result.has("enabled") && !JsonApi.boolVal(result, "enabled", true)) {
                    host.showMessage(host.getString(R.string.hot_disabled_title), host.getString(R.string.hot_disabled_msg));
                    return;
                }
                // A missing or non-array field becomes an empty array, so collect can loop over
                // both sources without null checks.
                JsonArray normal = result.has("plans") && result.get("plans").isJsonArray()
                        ? result.getAsJsonArray("plans") : new JsonArray();
                JsonArray superPlans = result.has("super_plans") && result.get("super_plans").isJsonArray()
                        ? result.getAsJsonArray("super_plans") : new JsonArray();
                // These three lists are parallel: index i in each describes the same plan. collect
                // always appends to all three together, so their sizes stay equal. Normal plans
                // (level 1) are appended before super plans (level 2), and the dialog shows them
                // in that order.
                List<Integer> levels = new ArrayList<>();
                List<Integer> hours = new ArrayList<>();
                List<String> prices = new ArrayList<>();
                collect(normal, 1, levels, hours, prices);
                collect(superPlans, 2, levels, hours, prices);
                // The lists can be empty even when the server sent plans, for example when every
                // plan has h of 0 or an empty p.
                if (levels.isEmpty()) {
                    host.showMessage(host.getString(R.string.hot_no_plans_title), host.getString(R.string.hot_no_plans_msg));
                    return;
                }
                showPlanDialog(host, post, levels, hours, prices, onBoosted);
            }

            @Override
            public void onError(String message) {
                host.showMessage(host.getString(R.string.hot_plans_failed), message);
            }
        });
    }

    /**
     * Appends one entry per usable plan and drops anything that is not an object or lacks a
     * positive h and a non-empty p. For example, {"h":24,"p":"5"} adds (level, 24, "5"), while
     * {"h":0,"p":"5"} is dropped. The price stays a string and is later shown as-is.
     */
    private static void collect(JsonArray src, int level, List<Integer> levels, List<Integer> hours, List<String> prices) {
        for (JsonElement el : src) {
            if (!el.isJsonObject()) continue;
            JsonObject plan = el.getAsJsonObject();
            int h = JsonApi.num(plan, "h");
            String price = JsonApi.str(plan, "p", "");
            if (h > 0 && !price.isEmpty()) {
                levels.add(level);
                hours.add(h);
                prices.add(price);
            }
        }
    }

    private static void showPlanDialog(
            BaseActivity host,
            Post post,
            List<Integer> levels,
            List<Integer> hours,
            List<String> prices,
            Runnable onBoosted) {
        ScrollView scroll = new ScrollView(host);
        LinearLayout root = host.linearV();
        root.setPadding(host.dp(16), host.dp(12), host.dp(16), host.dp(8));
        scroll.addView(root);

        TextView title = host.txt(host.getString(R.string.hot_choose), 18, host.getColor(R.color.fiss_text));
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title, host.lp(MATCH_PARENT, WRAP_CONTENT));
        TextView hint = host.txt(host.getString(R.string.hot_choose_desc), 12, host.getColor(R.color.fiss_muted));
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(host.dp(6), host.dp(8), host.dp(6), host.dp(14));
        root.addView(hint, host.lp(MATCH_PARENT, WRAP_CONTENT));

        // The dialog is created before the cards so each card's click handler can capture it and
        // dismiss it. The dialog has only a cancel button; a plan is chosen by tapping its card.
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setView(scroll)
                .setNegativeButton(host.getString(R.string.cancel), null)
                .create();
        for (int i = 0; i < levels.size(); i++) {
            // The loop index is copied into a final local so the lambda can capture it and read
            // the matching entry from the parallel lists.
            final int idx = i;
            root.addView(planCard(host, levels.get(i), hours.get(i), prices.get(i), v -> {
                dialog.dismiss();
                // The sheet closes before the order request starts; the outcome appears in a
                // separate dialog or message from buy.
                buy(host, post.id, hours.get(idx), levels.get(idx), onBoosted);
            }), host.lpMargin(0, 0, 0, host.dp(10)));
        }
        dialog.show();
    }

    /**
     * Builds one plan row: a 56dp icon box, a centre column with weight 1 that takes the remaining
     * width, and a right column with hours and price. Level 2 is styled as super with a
     * three-colour diagonal gradient; any other level gets the two-colour normal style.
     */
    private static View planCard(BaseActivity host, int level, int hours, String price, View.OnClickListener onClick) {
        boolean isSuper = level == 2;
        LinearLayout row = host.linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(14), host.dp(13), host.dp(14), host.dp(13));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, isSuper
                ? new int[]{host.getColor(R.color.fiss_gold), host.getColor(R.color.fiss_warning_soft_border), host.getColor(R.color.fiss_danger)}
                : new int[]{host.getColor(R.color.fiss_warning_soft_border), host.getColor(R.color.fiss_danger)});
        bg.setCornerRadius(host.dp(12));
        row.setBackground(bg);
        row.setOnClickListener(onClick);

        TextView icon = host.txt(isSuper ? "👑" : "🔥", 30, Color.WHITE);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(host.roundRect(Color.argb(45, 255, 255, 255), 12, 0, 0));
        row.addView(icon, host.lp(host.dp(56), host.dp(56)));

        LinearLayout center = host.linearV();
        center.setPadding(host.dp(12), 0, 0, 0);
        TextView name = host.txt(host.getString(isSuper ? R.string.hot_super : R.string.hot_normal), 16, Color.WHITE);
        name.setTypeface(null, Typeface.BOLD);
        TextView desc = host.txt(host.getString(isSuper ? R.string.hot_super_desc : R.string.hot_normal_desc), 11, Color.argb(225, 255, 255, 255));
        desc.setPadding(0, host.dp(4), 0, 0);
        center.addView(name);
        center.addView(desc);
        row.addView(center, host.lp(0, WRAP_CONTENT, 1f));

        LinearLayout right = host.linearV();
        right.setGravity(Gravity.RIGHT);
        TextView dur = host.txt(host.getString(R.string.hot_hours, String.valueOf(hours)), 12, Color.WHITE);
        dur.setGravity(Gravity.RIGHT);
        // The server price string is shown with " USDT" appended, e.g. "5" becomes "5 USDT".
        TextView priceText = host.txt(price + " USDT", 15, Color.WHITE);
        priceText.setTypeface(null, Typeface.BOLD);
        priceText.setGravity(Gravity.RIGHT);
        priceText.setPadding(0, host.dp(4), 0, 0);
        right.addView(dur);
        right.addView(priceText);
        row.addView(right, host.lp(WRAP_CONTENT, WRAP_CONTENT));
        return row;
    }

    /**
     * Sends the post id, hours and level as strings. On success, onBoosted runs only from the OK
     * button, so closing the dialog another way, such as with the back key, skips it.
     */
    private static void buy(BaseActivity host, String postId, int hours, int level, Runnable onBoosted) {
        ApiClient.post("community_hot_order", ApiClient.params(
                "post_id", postId,
                "hours", String.valueOf(hours),
                "hot_level", String.valueOf(level)))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(JsonObject result, String message) {
                        new AlertDialog.Builder(host)
                                .setTitle(host.getString(R.string.hot_success_title))
                                .setMessage(host.getString(R.string.hot_success_msg))
                                .setPositiveButton(host.getString(R.string.dialog_ok), (d, w) -> onBoosted.run())
                                .show();
                    }

                    @Override
                    public void onError(String message) {
                        host.showMessage(host.getString(R.string.hot_failed), message);
                    }
                });
    }
}
