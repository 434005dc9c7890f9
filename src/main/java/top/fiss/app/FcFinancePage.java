/*
 * Builds the FC finance tab and keeps it filled from the "fc_finance_info" endpoint. build lays
 * out a price card, an order box and a product list, then calls load, which posts the request and
 * writes price, balances, the current order, product cards and payout history into those views
 * when the reply arrives. Each product card opens a purchase dialog that posts
 * "fc_finance_subscribe" and, on success, asks MainActivity to rebuild the whole tab. Two static
 * fields carry state across calls: the change label created by build, and the payout list kept by
 * load and read later by the records dialog.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/** FC金融理财 */
public final class FcFinancePage {

    /**
     * Only static helpers are used, so no instance is ever created.
     */
    private FcFinancePage() {
    }

    /**
     * Set by every build call and read by load's success callback. It therefore always points at
     * the label of the most recently built page, not necessarily the page whose request is
     * answering.
     */
    private static TextView changeTv;
    /**
     * Replaced on each successful load and read only when the records dialog opens, so the dialog
     * shows the last reply received. It may become null if a reply has no "payouts" array; the
     * dialog treats that like an empty list.
     */
    private static JsonArray lastPayouts = new JsonArray();

    public static View build(BaseActivity act) {
        // Sections are added to root in display order: header, price card, order box, products
        // label, product list.
        LinearLayout root = act.page();
        root.addView(act.pageHeader(act.getString(R.string.fc_eyebrow),
                act.getString(R.string.fc_title), act.getString(R.string.fc_subtitle)));

        // 价格 + 规则/记录
        TextView priceTv = act.txt("--", 30, act.getColor(R.color.fiss_text));
        priceTv.setTypeface(null, Typeface.BOLD);
        TextView balanceTv = act.txt("", 12, act.getColor(R.color.fiss_muted));
        TextView finTv = act.txt("", 12, act.getColor(R.color.fiss_muted));
        changeTv = act.txt("", 11, Color.WHITE);
        changeTv.setAlpha(0.9f);
        root.addView(priceCard(act, priceTv, balanceTv, finTv, changeTv),
                act.lpMargin(0, 0, 0, act.dp(14)));

        // 当前订单卡（有订单时显示）+ 产品列表
        LinearLayout orderBox = act.linearV();
        // Left empty here. renderOrder fills it only when the reply carries an active order, so
        // with no order it takes no space apart from its bottom margin.
        root.addView(orderBox, act.lpMargin(0, 0, 0, act.dp(6)));

        root.addView(act.sectionLabel(act.getString(R.string.fc_products)),
                act.lpMargin(0, act.dp(8), 0, act.dp(10)));
        LinearLayout productsBox = act.linearV();
        root.addView(productsBox);

        // The scroll view must be the direct child of the refresh layout so the pull gesture
        // starts only once the content is scrolled to the top.
        ScrollView scroll = new ScrollView(act);
        scroll.addView(root);

        // The first fetch starts as soon as the views exist. Its callback writes into these same
        // views, so they must already be attached to root.
        load(act, priceTv, balanceTv, finTv, orderBox, productsBox);
        SwipeRefreshLayout refresh = new SwipeRefreshLayout(act);
        refresh.addView(scroll);
        refresh.setOnRefreshListener(() -> {
            load(act, priceTv, balanceTv, finTv, orderBox, productsBox);
            // The spinner is cleared on a fixed 900 ms timer, not when the request finishes. A
            // slow reply can therefore still change the views after the spinner is gone.
            refresh.postDelayed(() -> refresh.setRefreshing(false), 900);
        });
        return refresh;
    }

    /**
     * changeTv is added to the card by priceCard, styled by build and filled by load.
     */
    private static View priceCard(BaseActivity act, TextView priceTv, TextView balanceTv,
                                  TextView finTv, TextView changeTv) {
        LinearLayout box = act.linearV();
        box.setPadding(act.dp(18), act.dp(16), act.dp(18), act.dp(16));
        // A diagonal gradient from top-left to bottom-right, between two fixed blues. It is why
        // the text views below get light colours instead of the theme colours they were created
        // with.
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                        new int[]{Color.rgb(37, 99, 235), Color.rgb(30, 58, 138)});
        bg.setCornerRadius(act.dp(16));
        box.setBackground(bg);
        box.addView(act.txt("FC 实时价格（每日 0 点结算价）", 11, Color.rgb(219, 234, 254)));
        // These overrides replace the theme colours build gave the views, because the theme text
        // would be unreadable on the blue background.
        priceTv.setTextColor(Color.WHITE);
        priceTv.setPadding(0, act.dp(6), 0, act.dp(10));
        box.addView(priceTv);
        box.addView(changeTv);
        balanceTv.setTextColor(Color.rgb(219, 234, 254));
        finTv.setTextColor(Color.rgb(219, 234, 254));
        box.addView(balanceTv);
        box.addView(finTv);

        // 收益与释放说明 / 产出记录：作为 卡片内的小入口
        LinearLayout entries = act.linearH();
        entries.setPadding(0, act.dp(14), 0, 0);
        entries.addView(inCardEntry(act, "📘 收益与释放说明", () -> showRulesDialog(act)),
                act.lp(0, WRAP_CONTENT, 1f));
        // Both entries use weight 1 with width 0, so they split the row evenly. This second one
        // gets a left margin as the gap between them.
        LinearLayout.LayoutParams pr = act.lp(0, WRAP_CONTENT, 1f);
        pr.setMargins(act.dp(10), 0, 0, 0);
        entries.addView(inCardEntry(act, "📄 产出记录", () -> showRecordsDialog(act)), pr);
        box.addView(entries);
        return box;
    }

    private static void load(BaseActivity act, TextView priceTv, TextView balanceTv,
                             TextView finTv, LinearLayout orderBox, LinearLayout productsBox) {
        // Passes null parameters. The callback fills every section from a single reply, so the
        // sections never mix data from two different requests.
        ApiClient.post("fc_finance_info", null).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject data, String message) {
                double price = JsonApi.numberVal(data, "fc_price", 0);
                double chg = JsonApi.numberVal(data, "fc_change", 0);
                // The price always shows four decimals, e.g. 0.0123 becomes "$0.0123". A missing
                // field shows "$0.0000" because the default is 0.
                priceTv.setText(String.format(Locale.US, "$%.4f", price));
                if (changeTv != null) {
                    // fc_change is already a percentage. A value of 1.234 shows "24h +1.23%", and
                    // -0.5 shows "24h -0.50%" because the minus comes from the number itself.
                    // Exactly 0 counts as up and gets the green tint.
                    boolean up = chg >= 0;
                    changeTv.setText(String.format(Locale.US, "24h %s%.2f%%", up ? "+" : "", chg));
                    changeTv.setTextColor(up ? Color.rgb(187, 247, 208) : Color.rgb(254, 202, 202));
                }
                balanceTv.setText(String.format(Locale.US, "FC 余额 %s",
                        fmt(JsonApi.numberVal(data, "fcoin_balance", 0))));
                finTv.setText(String.format(Locale.US, "可理财 USDT %s",
                        fmt(JsonApi.numberVal(data, "finance_usdt", 0))));

                // A missing or non-object "order" becomes null, which tells renderOrder to leave
                // the order box empty.
                JsonObject order = data.has("order") && data.get("order").isJsonObject()
                        ? data.getAsJsonObject("order") : null;
                renderOrder(act, order, orderBox);
                // products may be null if the key is absent, which renderProducts handles by
                // showing nothing. The view references are passed through so the buy flow can
                // reach them later.
                renderProducts(act, data.getAsJsonArray("products"), productsBox,
                        priceTv, orderBox, productsBox, balanceTv, finTv);
                lastPayouts = data.getAsJsonArray("payouts");
            }

            @Override
            public void onError(String message) {
                // Only the product list is replaced by the error text. The price, balances and
                // order card keep whatever the last successful load wrote.
                productsBox.removeAllViews();
                TextView tv = act.txt(message != null && !message.isEmpty() ? message : "加载失败",
                        13, act.getColor(R.color.fiss_muted));
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(0, act.dp(20), 0, act.dp(20));
                productsBox.addView(tv);
            }
        });
    }

    private static void renderOrder(BaseActivity act, JsonObject order, LinearLayout box) {
        // The box is cleared before the null check, so an order that has finished disappears on
        // the next refresh.
        box.removeAllViews();
        if (order == null) return;
        double principal = JsonApi.numberVal(order, "principal_usdt", 0);
        double paid = JsonApi.numberVal(order, "paid_usdt", 0);
        double dailyRate = JsonApi.numberVal(order, "daily_rate", 0);
        // When cap_multiple is missing, the default of 2.0 is used so the cap is still defined.
        double multiple = JsonApi.numberVal(order, "cap_multiple", 2.0);
        // The cap is in USDT. Example: principal 1000 × multiple 2 = 2000.
        double cap = principal * multiple;

        LinearLayout card = act.linearV();
        card.setPadding(act.dp(16), act.dp(14), act.dp(16), act.dp(14));
        card.setBackground(act.roundRect(act.getColor(R.color.fiss_primary_soft), 14, 1, act.getColor(R.color.fiss_primary)));

        // daily_rate is a fraction, so 0.03 shows as "3%". The multiple is also printed with no
        // decimals.
        TextView title = act.txt(String.format(Locale.US,
                "进行中 · 日化 %.0f%% · %.0f 倍封顶", dailyRate * 100, multiple), 13, act.getColor(R.color.fiss_primary));
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);

        // fc_paid is the amount paid out in FC. It is only displayed. Progress below uses
        // paid_usdt instead, so both units appear on the card.
        double paidFc = JsonApi.numberVal(order, "fc_paid", 0);
        TextView amt = act.txt(String.format(Locale.US,
                "本金 %s USDT · 已产出 %s FC（封顶 %s USDT）", fmt(principal), fmt(paidFc), fmt(cap)), 12, act.getColor(R.color.fiss_text));
        amt.setPadding(0, act.dp(8), 0, act.dp(8));
        card.addView(amt);

        // Progress is paid_usdt over the cap, rounded and clamped to 100. Example: paid 350 of cap
        // 2000 gives 17.5, which rounds to 18. A cap of 0 gives 0 rather than dividing by zero.
        int pct = cap > 0 ? (int) Math.min(100, Math.round(paid / cap * 100)) : 0;
        LinearLayout progWrap = act.linearH();
        // With weightSum 100, the fill and the remainder below take pct and 100 - pct of the bar
        // width.
        progWrap.setWeightSum(100);
        progWrap.setBackground(act.roundRect(act.getColor(R.color.fiss_border), 6, 0, 0));
        android.view.View fill = new android.view.View(act);
        fill.setBackground(act.roundRect(act.getColor(R.color.fiss_primary), 6, 0, 0));
        // The fill weight never drops below 0.01, so at 0% the fill view keeps a tiny non-zero
        // weight instead of 0.
        progWrap.addView(fill, act.lp(0, act.dp(8), Math.max(0.01f, pct)));
        progWrap.addView(new android.view.View(act), act.lp(0, act.dp(8), Math.max(0f, 100 - pct)));
        card.addView(progWrap, act.lpMargin(0, act.dp(8), 0, 0));
        TextView pct_tv = act.txt(pct + "%", 11, act.getColor(R.color.fiss_muted));
        pct_tv.setGravity(Gravity.END);
        card.addView(pct_tv);

        // The detail dialog reuses the values computed above. The product label falls back from
        // product_name to product_id and then to an empty string.
        card.setOnClickListener(v -> new AlertDialog.Builder(act)
                .setTitle("理财订单详情")
                .setMessage(String.format(Locale.US,
                        "产品：%s%n本金：%s USDT%n日化：%.0f%%%n封顶：%s USDT（%.0f 倍）%n已产出：%s FC（约 %s USDT，%d%%）%n状态：进行中",
                        JsonApi.str(order, "product_name", JsonApi.str(order, "product_id", "")),
                        fmt(principal), dailyRate * 100, fmt(cap), multiple,
                        fmt(paidFc), fmt(paid), pct))
                .setPositiveButton("知道了", null).show());
        box.addView(card, act.lpMargin(0, 0, 0, act.dp(10)));
    }

    private static void renderProducts(BaseActivity act, JsonArray products, LinearLayout box,
                                       TextView priceTv, LinearLayout orderBox,
                                       LinearLayout productsBox, TextView balanceTv,
                                       TextView finTv) {
        // The list is rebuilt from scratch on every load, so products dropped by the server
        // disappear. Each array element must be a JSON object, or getAsJsonObject throws.
        box.removeAllViews();
        if (products == null) return;
        for (int i = 0; i < products.size(); i++) {
            JsonObject p = products.get(i).getAsJsonObject();
            box.addView(productCard(act, p, priceTv, orderBox, productsBox, balanceTv, finTv),
                    act.lpMargin(0, 0, 0, act.dp(12)));
        }
    }

    private static View productCard(BaseActivity act, JsonObject p, TextView priceTv,
                                    LinearLayout orderBox, LinearLayout productsBox,
                                    TextView balanceTv, TextView finTv) {
        String id = JsonApi.str(p, "id", "");
        String name = JsonApi.str(p, "name", "");
        double daily = JsonApi.numberVal(p, "daily_rate", 0);
        double minUsdt = JsonApi.numberVal(p, "min_usdt", 0);
        // This uses the same default of 2.0 as renderOrder, so a product without cap_multiple
        // shows the same cap rule as an order without it.
        double multiple = JsonApi.numberVal(p, "cap_multiple", 2.0);
        // The card's cap is the cap at the minimum stake. Example: min 100 × 3 = 300 USDT. It is
        // not a fixed limit on larger purchases.
        double cap = minUsdt * multiple;

        LinearLayout box = act.linearV();
        box.setPadding(act.dp(16), act.dp(14), act.dp(16), act.dp(14));
        box.setBackground(act.roundRect(act.getColor(R.color.fiss_card), 14, 1, act.getColor(R.color.fiss_border)));

        LinearLayout head = act.linearH();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView nameTv = act.txt(name, 15, act.getColor(R.color.fiss_text));
        nameTv.setTypeface(null, Typeface.BOLD);
        head.addView(nameTv, act.lp(0, WRAP_CONTENT, 1f));
        TextView pill = act.txt(String.format(Locale.US, "%.0f 倍封顶", multiple), 11,
                act.getColor(R.color.fiss_primary));
        pill.setPadding(act.dp(8), act.dp(3), act.dp(8), act.dp(3));
        pill.setBackground(act.roundRect(act.getColor(R.color.fiss_primary_soft), 20, 0, 0));
        head.addView(pill);
        box.addView(head);

        LinearLayout stats = act.linearH();
        stats.setPadding(0, act.dp(12), 0, act.dp(12));
        stats.addView(metric(act, "日化", String.format(Locale.US, "%.0f%%", daily * 100), true),
                act.lp(0, WRAP_CONTENT, 1f));
        stats.addView(metric(act, "起投", fmt(minUsdt) + " USDT", false), act.lp(0, WRAP_CONTENT, 1f));
        stats.addView(metric(act, "封顶", fmt(cap) + " USDT", false), act.lp(0, WRAP_CONTENT, 1f));
        box.addView(stats);

        // 购买按钮
        TextView buy = act.txt("立即购买", 14, Color.WHITE);
        buy.setGravity(Gravity.CENTER);
        buy.setTypeface(null, Typeface.BOLD);
        buy.setPadding(0, act.dp(11), 0, act.dp(11));
        buy.setBackground(act.roundRect(act.getColor(R.color.fiss_primary), 12, 0, 0));
        // The lambda captures the product's id, name and minimum. Each card's button therefore
        // always opens the dialog for its own product.
        buy.setOnClickListener(v -> showBuyDialog(act, id, name,
                minUsdt, orderBox, productsBox, priceTv, balanceTv, finTv));
        box.addView(buy);
        return box;
    }

    private static View metric(BaseActivity act, String label, String value, boolean accent) {
        LinearLayout col = act.linearV();
        // The accented metric (the daily rate) is drawn larger, at 20sp, and in the primary
        // colour. The others use 15sp in normal text colour.
        TextView v = act.txt(value, accent ? 20 : 15,
                act.getColor(accent ? R.color.fiss_primary : R.color.fiss_text));
        v.setTypeface(null, Typeface.BOLD);
        TextView l = act.txt(label, 11, act.getColor(R.color.fiss_muted));
        l.setPadding(0, act.dp(4), 0, 0);
        col.addView(v);
        col.addView(l);
        return col;
    }

    private static void showBuyDialog(BaseActivity act, String productId, String name,
                                      double minUsdt, LinearLayout orderBox,
                                      LinearLayout productsBox, TextView priceTv,
                                      TextView balanceTv, TextView finTv) {
        LinearLayout box = act.linearV();
        box.setPadding(act.dp(20), act.dp(8), act.dp(20), 0);
        EditText amount = new EditText(act);
        amount.setHint("购买金额（≥ " + fmt(minUsdt) + " USDT）");
        // Number input with the decimal flag lets the user type digits and a decimal point but no
        // sign.
        amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setBackground(act.roundRect(act.getColor(R.color.fiss_input_bg), 12, 1, act.getColor(R.color.fiss_border)));
        amount.setPadding(act.dp(12), act.dp(10), act.dp(12), act.dp(10));
        box.addView(amount, act.lp(MATCH_PARENT, act.dp(48)));

        TextView note = act.txt("购买后从「可理财 USDT」扣除，T+1 起每日发放 FC，达到封顶自动结束。",
                11, act.getColor(R.color.fiss_muted));
        note.setPadding(0, act.dp(10), 0, 0);
        box.addView(note);

        new AlertDialog.Builder(act)
                .setTitle(name)
                .setView(box)
                .setNegativeButton(act.getString(R.string.cancel), null)
                .setPositiveButton("确认购买", (dialog, which) -> {
                    // Empty or unparsable text becomes 0, which buy rejects with a message. The
                    // minimum stake appears only in the hint above.
                    double amt;
                    try {
                        amt = Double.parseDouble(amount.getText().toString().trim());
                    } catch (Exception ignore) {
                        amt = 0;
                    }
                    // The dialog closes itself when the positive button is pressed. Validation
                    // messages therefore appear as a separate message after it has gone.
                    buy(act, productId, amt, priceTv, balanceTv, finTv, orderBox, productsBox);
                })
                .show();
    }

    private static void buy(BaseActivity act, String productId, double amount,
                            TextView priceTv, TextView balanceTv, TextView finTv,
                            LinearLayout orderBox, LinearLayout productsBox) {
        // This rejects zero and negative amounts before any request is sent. It is the only check
        // on the amount made in this file.
        if (amount <= 0) {
            act.showMessage(act.getString(R.string.fc_title), "请输入有效金额");
            return;
        }
        // The amount is sent as the parsed double, alongside the product id of the card that
        // opened the dialog.
        ApiClient.post("fc_finance_subscribe", ApiClient.params("product_id", productId, "amount", amount))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(JsonObject data, String message) {
                        act.showMessage(act.getString(R.string.fc_title),
                                message != null && !message.isEmpty() ? message : "购买成功");
                        // 刷新整个理财 Tab
                        if (act instanceof MainActivity) {
                            ((MainActivity) act).refreshFcFinanceTab();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        act.showMessage(act.getString(R.string.fc_title),
                                message != null && !message.isEmpty() ? message : "购买失败");
                    }
                });
    }

    /**
     * Builds payout rows (date on the left, "+n FC" on the right) into a given box. When the list
     * is null or empty, a single centred placeholder is shown instead.
     */
    private static void renderRecords(BaseActivity act, JsonArray records, LinearLayout box) {
        box.removeAllViews();
        if (records == null || records.size() == 0) {
            TextView tv = act.txt("暂无产出记录", 12, act.getColor(R.color.fiss_muted));
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, act.dp(16), 0, act.dp(16));
            box.addView(tv);
            return;
        }
        for (int i = 0; i < records.size(); i++) {
            JsonObject r = records.get(i).getAsJsonObject();
            LinearLayout row = act.linearH();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(act.dp(14), act.dp(12), act.dp(14), act.dp(12));
            row.setBackground(act.roundRect(act.getColor(R.color.fiss_card), 10, 1, act.getColor(R.color.fiss_border)));
            row.addView(act.txt(JsonApi.str(r, "settle_date", ""), 12, act.getColor(R.color.fiss_text)),
                    act.lp(0, WRAP_CONTENT, 1f));
            TextView amt = act.txt("+" + fmt(JsonApi.numberVal(r, "fc_amount", 0)) + " FC", 13,
                    act.getColor(R.color.fiss_success));
            amt.setTypeface(null, Typeface.BOLD);
            row.addView(amt);
            box.addView(row, act.lpMargin(0, 0, 0, act.dp(8)));
        }
    }

    /**
     * A value within 1e-4 of a whole number prints with no decimals: 2000.00003 gives "2000" and
     * -3 gives "-3". Anything else gets two decimals, so 1.999 (0.001 away from 2) gives "2.00".
     */
    private static String fmt(double v) {
        if (Math.abs(v - Math.rint(v)) < 1e-4) {
            return String.valueOf((long) Math.rint(v));
        }
        return String.format(Locale.US, "%.2f", v);
    }

    private static View rulesCard(BaseActivity act) {
        LinearLayout box = act.linearV();
        box.setPadding(act.dp(16), act.dp(14), act.dp(16), act.dp(14));
        box.setBackground(act.roundRect(act.getColor(R.color.fiss_card), 14, 1, act.getColor(R.color.fiss_border)));
        String[] rows = {
                "1. 收益按金本位计息：每日收益 = 本金 × 日化（用 USDT 计价）。",
                "2. T+1 起每天 0 点结算一次，按当日 0 点的 FC 价格折算成 FC 发放到账。",
                "3. 累计产出达到「本金 × 倍数」即出局，出局后可以再次购买。",
                "4. 同一时间只能持有一份理财，进行中不能重复购买。",
                "5. 只能使用充值到账的 USDT 购买，其它来源的 USDT 不可用于理财。",
                "6. 直推奖励 10%、间推奖励 5%，按下级每日产出折算，持续到该订单出局。"
        };
        for (String s : rows) {
            TextView row = act.txt(s, 12, act.getColor(R.color.fiss_muted));
            row.setPadding(0, act.dp(5), 0, act.dp(5));
            box.addView(row);
        }
        return box;
    }

    private static View quickEntry(BaseActivity act, String emoji, String label, Runnable click) {
        LinearLayout row = act.linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(act.dp(14), act.dp(14), act.dp(14), act.dp(14));
        row.setBackground(act.roundRect(act.getColor(R.color.fiss_card), 14, 1, act.getColor(R.color.fiss_border)));
        row.addView(act.txt(emoji, 15, act.getColor(R.color.fiss_primary)),
                act.lp(act.dp(26), act.dp(26)));
        TextView t = act.txt(label, 13, act.getColor(R.color.fiss_text));
        t.setPadding(act.dp(8), 0, 0, 0);
        row.addView(t, act.lp(0, WRAP_CONTENT, 1f));
        row.addView(act.txt("›", 18, act.getColor(R.color.fiss_muted)));
        row.setOnClickListener(v -> click.run());
        return row;
    }

    /**
     * This is fixed text only. It does not reflect the daily_rate, min_usdt or cap_multiple values
     * the server sends with each product.
     */
    private static void showRulesDialog(BaseActivity act) {
        new AlertDialog.Builder(act)
                .setTitle("收益与释放说明")
                .setMessage("【参与方式】\n"
                        + "仅可使用「充值到账的 USDT」购买，购买后进入锁定期不可撤回；同一时间只能持有一份，达到封顶出局后可再次购买。\n\n"
                        + "【收益计算｜金本位】\n"
                        + "每日收益 = 本金 × 日化，按 USDT（金本位）计价，不随币价涨跌变化。\n"
                        + "· 日化 10%，1000 USDT 起投，累计产出达本金 2 倍出局\n"
                        + "· 日化 3%，100 USDT 起投，累计产出达本金 3 倍出局\n"
                        + "· 日化 1%，10 USDT 起投，累计产出达本金 10 倍出局\n\n"
                        + "【发放方式】\n"
                        + "T+1 起，每天 0 点结算一次，把当日收益按「当日 0 点 FC 价格」折算成 FC 发放到账。"
                        + "币价高时发的 FC 少、币价低时发的 FC 多，你拿到的始终是等值美元。\n\n"
                        + "【团队加速】\n"
                        + "直推下级购买理财后，你可获得其每日产出的 10%；间推（二级）为 5%。"
                        + "奖励同样折算成 FC 每日发放，持续到该订单出局，下级出局即停止，不产生泡沫式一次性奖励。\n\n"
                        + "【通缩与做市】\n"
                        + "平台会将部分理财收益不定期注入 FC 流动性池，并对部分 FC 进行销毁，以此减少流通量、稳定并支撑 FC 价格；"
                        + "具体时间与数量由平台根据池子情况决定，另行公告。\n\n"
                        + "【风险提示】\n"
                        + "产出以 FC 发放，FC 价格由市场决定，可能存在波动；请根据自身情况理性参与，平台不对币价作任何承诺。")
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * This reads the shared lastPayouts rather than fetching. Before the first successful load, it
     * shows the empty placeholder from the field's initial empty array.
     */
    private static void showRecordsDialog(BaseActivity act) {
        // The rows sit in a ScrollView so a long payout history stays scrollable inside the
        // dialog.
        ScrollView sc = new ScrollView(act);
        LinearLayout box = act.linearV();
        box.setPadding(act.dp(18), act.dp(8), act.dp(18), act.dp(8));
        if (lastPayouts == null || lastPayouts.size() == 0) {
            TextView tv = act.txt("暂无产出记录", 13, act.getColor(R.color.fiss_muted));
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, act.dp(24), 0, act.dp(24));
            box.addView(tv);
        } else {
            for (int i = 0; i < lastPayouts.size(); i++) {
                // Each entry must be a JSON object. Missing settle_date or fc_amount fields show
                // as an empty date and "+0 FC".
                JsonObject r = lastPayouts.get(i).getAsJsonObject();
                LinearLayout row = act.linearH();
                row.setPadding(0, act.dp(10), 0, act.dp(10));
                row.addView(act.txt(JsonApi.str(r, "settle_date", ""), 12, act.getColor(R.color.fiss_text)),
                        act.lp(0, WRAP_CONTENT, 1f));
                TextView a = act.txt("+" + fmt(JsonApi.numberVal(r, "fc_amount", 0)) + " FC", 13, act.getColor(R.color.fiss_success));
                a.setTypeface(null, Typeface.BOLD);
                row.addView(a);
                box.addView(row);
            }
        }
        sc.addView(box);
        new AlertDialog.Builder(act)
                .setTitle("产出记录")
                .setView(sc)
                .setPositiveButton("关闭", null)
                .show();
    }

    /** 半透明卡片入口（用于渐变背景上的入口按钮） */
    private static View inCardEntry(BaseActivity act, String label, Runnable click) {
        // Returns a single TextView rather than a layout. Its width comes from the weights set in
        // priceCard.
        TextView t = act.txt(label, 12, Color.WHITE);
        t.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable();
        // An alpha of 46 out of 255 is roughly 18% white. It lightens the gradient beneath the
        // button rather than covering it.
        bg.setColor(Color.argb(46, 255, 255, 255));
        bg.setCornerRadius(act.dp(12));
        t.setBackground(bg);
        t.setPadding(act.dp(10), act.dp(9), act.dp(10), act.dp(9));
        // The Runnable runs on the UI thread at click time, so the dialogs it opens read state
        // such as lastPayouts at that moment, not when the card was built.
        t.setOnClickListener(v -> click.run());
        return t;
    }

}
