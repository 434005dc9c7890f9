/*
 * Shows one asset, FCOIN by default or the currency extra, as a balance card above a merged record
 * list. onCreate builds the views, then starts two independent flows. Balance and FC price are
 * fetched in parallel and either reply may arrive first. History runs as a strict chain,
 * recharge_history, fc_deposit_list, withdraw_history, then fcoin_ledger_list only for FCOIN, and
 * every step moves on after an error too, so render runs once at the end. Each source appends to
 * the shared records list, which render sorts and draws.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 资产详情页。
 *
 * <p>该页通过 Intent 接收 currency=FCOIN/USDT，并拉取充值、提现和流水接口形成历史列表。
 */
public class TokenDetailActivity extends BaseActivity {
    /**
     * Only the exact text "FCOIN" selects FC behaviour; any other non-empty extra is treated as
     * USDT in labels and balance keys.
     */
    private String currency = "FCOIN";
    private TextView balanceTv, worthTv;
    /**
     * Stays 0 until the fc_price reply arrives; the balance reply reads it to compute the dollar
     * worth.
     */
    private double fcPrice;
    private LinearLayout listBox;

    /**
     * signed is set only for ledger entries, whose amount carries its own sign; the other sources
     * store amounts without a direction.
     */
    private static final class Rec { String type, time, status; double amount; boolean signed; }
    /**
     * Filled by the history callbacks in chain order and never cleared, since the history loads
     * once per onCreate.
     */
    private final List<Rec> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String c = getIntent() == null ? null : getIntent().getStringExtra("currency");
        if (c != null && c.length() > 0) currency = c;
        buildUi();
        loadBalanceFromServer();
        loadHistory();
    }

    private void buildUi() {
        LinearLayout root = linearV();
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        root.setBackgroundColor(getColor(R.color.fiss_bg));

        LinearLayout header = linearH();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = txt("‹", 34, getColor(R.color.fiss_primary));
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        header.addView(back, lp(dp(44), dp(52)));

        boolean isFc = "FCOIN".equals(currency);
        String name = isFc ? getString(R.string.wallet_fc_name) : "USDT";
        ImageView logo = new ImageView(this);
        logo.setImageResource(isFc ? R.drawable.fc_logo : R.drawable.usdt_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, lp(dp(34), dp(34)));
        TextView title = txt(name, 18, getColor(R.color.fiss_text));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, lp(0, WRAP_CONTENT, 1));
        // An empty spacer as wide as the back button keeps the weighted title centred.
        header.addView(new View(this), lp(dp(44), 1));
        root.addView(header, lp(MATCH_PARENT, dp(58)));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = linearV();
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take whatever space the 58dp header
        // leaves.
        root.addView(scroll, lp(MATCH_PARENT, 0, 1));

        LinearLayout card = linearV();
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { getColor(R.color.fiss_primary), getColor(R.color.fiss_primary_dark) });
        g.setCornerRadius(dp(16)); card.setBackground(g);
        TextView k = txt("可用余额", 11, Color.WHITE); k.setAlpha(0.85f); card.addView(k);
        balanceTv = txt("--", 30, Color.WHITE); balanceTv.setTypeface(null, Typeface.BOLD);
        balanceTv.setPadding(0, dp(6), 0, dp(10)); card.addView(balanceTv);
        worthTv = txt("≈ $0.00", 12, Color.WHITE); worthTv.setAlpha(0.85f); card.addView(worthTv);
        content.addView(card, lpMargin(0, 0, 0, dp(16)));

        content.addView(sectionLabel("记录"), lpMargin(0, 0, 0, dp(10)));
        listBox = linearV();
        content.addView(listBox);
        setContentView(root);
    }

    private void loadBalanceFromServer() {
        ApiClient.get("balance", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject d, String m) {
                boolean isFc = "FCOIN".equals(currency);
                // A missing key gives 0, so the card shows 0.0000 instead of "--".
                double bal = JsonApi.numberVal(d, isFc ? "fcoin" : "usdt", 0);
                // Locale.US keeps a dot decimal, which the fc_price callback relies on when it
                // parses this text back.
                balanceTv.setText(String.format(Locale.US, "%.4f", bal));
                // USDT is valued at 1 dollar; FC at the fc_price response's price, 0 until it
                // arrives.
                double price = isFc ? fcPrice : 1;
                worthTv.setText(String.format(Locale.US, "≈ $%.2f", bal * price));
            }
            @Override public void onError(String m) { }
        });
        ApiClient.post("fc_price", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject d, String m) {
                // For USDT the price reply is ignored, because USDT worth is fixed at one dollar.
                if ("FCOIN".equals(currency) && balanceTv != null) {
                    // The balance is re-read from the text because the balance reply may not have
                    // arrived; "--" fails to parse, giving $0.00 until the balance callback
                    // recomputes. For example "12.5000" at price 0.2 gives "≈ $2.50".
                    double bal = 0; try { bal = Double.parseDouble(balanceTv.getText().toString()); } catch (Exception ignored) {}
                    fcPrice = JsonApi.numberVal(d, "price_usd", 0);
                    worthTv.setText(String.format(Locale.US, "≈ $%.2f", bal * fcPrice));
                }
            }
            @Override public void onError(String m) { }
        });
    }

    /** 拉取充值/提现/流水历史并合并时间降序展示。 */
    private void loadHistory() {
        // First link of the chain; both outcomes continue to loadDeposits so later sources still
        // load.
        ApiClient.post("recharge_history", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject d, String m) {
                collect(d, "充值");
                loadDeposits();
            }
            @Override public void onError(String m) { loadDeposits(); }
        });
    }
    private void loadWithdraws() {
        ApiClient.post("withdraw_history", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject d, String m) {
                collect(d, "提现");
                // USDT has no ledger step, so its chain ends here with render.
                if ("FCOIN".equals(currency)) loadFcLedger();
                else render();
            }
            @Override public void onError(String m) { if ("FCOIN".equals(currency)) loadFcLedger(); else render(); }
        });
    }
    /**
     * Null data adds nothing. Entries with no currency are kept and others must match the current
     * code ignoring case, so FC rows here need the value "FCOIN". The time comes from created_at,
     * else createdAt. signed stays false.
     */
    private void collect(JsonObject data, String type) {
        if (data == null) return;
        JsonArray list = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : new JsonArray();
        for (JsonElement el : list) {
            if (!el.isJsonObject()) continue; JsonObject o = el.getAsJsonObject();
            String cur = JsonApi.str(o, "currency", ""); if (!cur.isEmpty() && !cur.equalsIgnoreCase(currency)) continue;
            Rec r = new Rec(); r.type = type; r.amount = JsonApi.numberVal(o, "amount", 0);
            r.status = JsonApi.str(o, "status", ""); r.time = formatTime(JsonApi.str(o, "created_at", JsonApi.str(o, "createdAt", "")));
            records.add(r);
        }
    }
    /** 接口时间戳可能是秒或毫秒，统一格式为短时间方便记录列表阅读。 */
    private String formatTime(String t) {
        if (t == null || t.isEmpty()) return "";
        // Numbers below 100,000,000,000 are taken as seconds and scaled to milliseconds. The
        // output has no year and uses the device time zone; non-numeric text is cut to its first
        // 16 characters.
        try { long v = Long.parseLong(t); if (v < 100000000000L) v *= 1000; return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(v)); }
        catch (Exception e) { return t.length() > 16 ? t.substring(0, 16) : t; }
    }

    private void render() {
        listBox.removeAllViews();
        // Runs after the whole chain, so an empty list here means every source returned nothing or
        // failed.
        if (records.isEmpty()) {
            TextView em = txt("暂无记录", 13, getColor(R.color.fiss_muted));
            em.setGravity(Gravity.CENTER); em.setPadding(0, dp(24), 0, dp(24)); listBox.addView(em); return;
        }
        // Newest first by comparing the time text, which every source formats the same way.
        records.sort((a, b) -> b.time.compareTo(a.time));
        for (Rec r : records) {
            LinearLayout row = linearH(); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(14), dp(16), dp(14));
            row.setBackground(roundRect(getColor(R.color.fiss_card), 12, 1, getColor(R.color.fiss_border)));
            LinearLayout left = linearV();
            TextView t = txt(r.type, 14, getColor(R.color.fiss_text)); t.setTypeface(null, Typeface.BOLD);
            TextView d = txt(r.time + " · " + statusText(r.status), 11, getColor(R.color.fiss_muted));
            d.setPadding(0, dp(3), 0, 0); left.addView(t); left.addView(d); row.addView(left, lp(0, WRAP_CONTENT, 1));
            // Signed rows are income when positive and carry their own sign; unsigned rows are
            // income only for 充值, so withdrawals get a minus sign.
            boolean inc = r.signed ? r.amount > 0 : "充值".equals(r.type);
            // A ledger amount of -3.5 shows "-3.5000" and signed 0 shows no sign; an unsigned 提现
            // of 10 shows "-10.0000" because the sign comes from the type.
            String sign = r.signed ? (r.amount > 0 ? "+" : r.amount < 0 ? "-" : "") : (inc ? "+" : "-");
            // Only rows whose status maps to 已到账 get green or red; every other status is drawn
            // muted.
            boolean done = "已到账".equals(statusText(r.status));
            TextView amt = txt(String.format(Locale.US, "%s%.4f", sign, Math.abs(r.amount)), 15, done ? (inc ? getColor(R.color.fiss_success) : getColor(R.color.fiss_danger)) : getColor(R.color.fiss_muted));
            amt.setTypeface(null, Typeface.BOLD); row.addView(amt);
            listBox.addView(row, lpMargin(0, 0, 0, dp(10)));
        }
    }

    /** 对后端已有中文状态和历史英文状态做兼容映射。 */
    private String statusText(String s) {
        // success and completed both map to 已到账; matching ignores case for the English values.
        if ("success".equalsIgnoreCase(s) || "completed".equalsIgnoreCase(s)) return "已到账";
        if ("pending".equalsIgnoreCase(s)) return "审核中";
        // Chinese statuses, including the ones loadDeposits assigns, pass through unchanged; any
        // other non-empty unknown value is shown as is.
        if ("已到账".equals(s) || "待支付".equals(s) || "已过期".equals(s)) return s;
        if ("rejected".equalsIgnoreCase(s)) return "已驳回";
        return s == null || s.isEmpty() ? "" : s;
    }

    /** 补充当前币种的充值订单（已到账、待支付和已过期）。 */
    private void loadDeposits() {
        ApiClient.post("fc_deposit_list", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject d, String m) {
                // This list uses "FC" as its currency code, unlike the "FCOIN" matched in collect,
                // and rows with no currency are skipped here.
                String want = "FCOIN".equals(currency) ? "FC" : "USDT";
                JsonArray a = d.has("list") && d.get("list").isJsonArray() ? d.getAsJsonArray("list") : new JsonArray();
                for (JsonElement el : a) {
                    if (!el.isJsonObject()) continue; JsonObject o = el.getAsJsonObject();
                    if (!want.equalsIgnoreCase(JsonApi.str(o, "currency", ""))) continue;
                    Rec r = new Rec(); r.type = "充值"; r.amount = JsonApi.numberVal(o, "credit_amount", 0);
                    String st = JsonApi.str(o, "status", "");
                    // Any status other than paid or pending, including an empty one, is shown as
                    // 已过期.
                    r.status = "paid".equals(st) ? "已到账" : ("pending".equals(st) ? "待支付" : "已过期");
                    r.time = formatTime(JsonApi.str(o, "created_at", "")); records.add(r);
                }
                // Withdrawals are requested only after this list is processed, keeping the chain
                // sequential.
                loadWithdraws();
            }
            @Override public void onError(String m) { loadWithdraws(); }
        });
    }
    /** 读取 FC币流水，跳过充值和提现类型。 */
    private void loadFcLedger() {
        ApiClient.post("fcoin_ledger_list", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject d, String m) {
                JsonArray a = d.has("list") && d.get("list").isJsonArray() ? d.getAsJsonArray("list") : new JsonArray();
                for (JsonElement el : a) {
                    if (!el.isJsonObject()) continue; JsonObject o = el.getAsJsonObject();
                    String ledgerType = JsonApi.str(o, "ledger_type", "");
                    if ("recharge".equals(ledgerType) || "withdraw".equals(ledgerType)) continue; // 已在对应列表展示
                    String typeLabel;
                    switch (ledgerType) {
                        case "post_reward": typeLabel = "动态奖励"; break;
                        case "ad_reward": typeLabel = "广告奖励"; break;
                        case "fc_finance_commission": typeLabel = "团队奖励"; break;
                        case "fc_finance_daily": typeLabel = "理财产出"; break;
                        // Unknown types are labelled with the entry's note, or with the raw
                        // ledger_type when there is no note.
                        default: typeLabel = JsonApi.str(o, "note", ledgerType);
                    }
                    Rec r = new Rec(); r.type = typeLabel; r.amount = JsonApi.numberVal(o, "amount", 0);
                    // The status "success" maps to 已到账, so ledger rows are always coloured by
                    // sign.
                    r.signed = true; r.status = "success"; r.time = formatTime(JsonApi.str(o, "created_at", ""));
                    records.add(r);
                }
                // Last link for FCOIN; render runs whether this request succeeds or fails.
                render();
            }
            @Override public void onError(String m) { render(); }
        });
    }
}
