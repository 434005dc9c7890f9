/*
 * Screen where a logged-in user converts FC coin points into USDT. onCreate sends anyone without a
 * session to login; otherwise it builds the whole view tree in code and fetches the exchange info.
 * The reply fills the fields. renderInfo copies them into the views and renderTrend passes the
 * price history to the chart. Each keystroke in the amount box recomputes the preview from
 * unitPrice. submit checks the amount against the last loaded limits, posts it, and after success
 * shows a dialog and reloads the info so balances and the daily count refresh.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * FC 币闪兑 USDT 页面。
 */
public class ExchangeActivity extends BaseActivity {
    private LinearLayout page;
    private LinearLayout content;
    private TextView balanceText;

    private TextView availableText;
    private TextView pendingText;
    private TextView priceValue;
    private TextView priceMeta;
    private PriceTrendView trendView;
    private EditText pointsInput;
    private TextView previewPoints;
    private TextView previewUsdt;
    private LinearLayout previewUsdtRow;
    private TextView submitBtn;
    private TextView dailyHint;
    private TextView validNote;
    private TextView state;
    private LinearLayout usdtBalanceBox;

    /**
     * Valid points, updated only by loadInfo; the max button and submit both compare against it.
     */
    private double available = 0;   // 有效 FC币
    private double pending = 0;     // 待结算 FC币
    private double unitPrice = 0;
    private double profitPool = 0;
    private double remaining = 0;
    private double maxPoints = 0;
    /**
     * Starting minimum; loadInfo restores 300 whenever the server sends zero, a negative value or
     * nothing.
     */
    private double minPoints = 300;
    private double usdtBalance = 0;
    /**
     * A value of zero or less means no daily cap: renderInfo shows the unlimited text and submit
     * skips the count check.
     */
    private int dailyLimit = 1;
    private int todayExchanged = 0;
    private int pointsValidDays = 0;
    private String nextExpireAt = "";
    private double nextExpirePoints = 0;
    private double expiring7d = 0;
    private String settleDate = "";
    private String settleTime = "13:00";
    /**
     * Set while a submit request is in flight so repeated taps do not send a second request; both
     * callbacks clear it.
     */
    private boolean submitting = false;
    /**
     * Starts false, so submit refuses until loadInfo has received enabled equal to 1.
     */
    private boolean exchangeEnabled = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The session check runs before any view is built, and the return keeps loadInfo from
        // firing for a user being redirected.
        if (!FissApplication.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        buildUi();
        loadInfo();
    }

    /**
     * Builds every view in code and keeps references in the fields that renderInfo, updatePreview
     * and submit later write to; the tree is attached only once, at the end.
     */
    private void buildUi() {
        page = linearV();
        page.setPadding(dp(14), dp(16), dp(14), dp(16));
        page.setBackgroundColor(getColor(R.color.fiss_bg));
        LinearLayout top = linearH();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = txt("‹", 34, getColor(R.color.fiss_blue));
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        top.addView(back, lp(dp(44), dp(52)));
        LinearLayout titleBox = linearV();
        TextView eyebrow = txt("FISS EXCHANGE", 10, getColor(R.color.fiss_muted));
        eyebrow.setLetterSpacing(0.12f);
        TextView title = txt("FC币闪兑", 22, getColor(R.color.fiss_text));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        titleBox.addView(eyebrow);
        titleBox.addView(title);
        top.addView(titleBox, lp(0, WRAP_CONTENT, 1));
        // 余额标签放入顶栏右侧
        balanceText = txt("0.00 FC币", 12, getColor(R.color.fiss_blue));
        balanceText.setGravity(Gravity.CENTER);
        balanceText.setTypeface(null, android.graphics.Typeface.BOLD);
        balanceText.setPadding(dp(10), dp(7), dp(10), dp(7));
        balanceText.setBackground(roundRect(Color.WHITE, 7, 1, Color.rgb(219, 227, 238)));
        top.addView(balanceText);
        page.addView(top, lp(MATCH_PARENT, dp(70)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content = linearV());
        // Height 0 with weight 1 lets the scroll area take all space left under the fixed 70dp top
        // bar.
        page.addView(scroll, lp(MATCH_PARENT, 0, 1));

        // === 实时单价 card ===
        LinearLayout priceCard = card();
        LinearLayout priceRow = linearH();
        priceRow.setGravity(Gravity.CENTER_VERTICAL);
        priceRow.addView(txt("当前单价", 13, getColor(R.color.fiss_muted)), lp(0, WRAP_CONTENT, 1));
        priceValue = txt("未结算", 26, getColor(R.color.fiss_blue));
        priceValue.setTypeface(null, android.graphics.Typeface.BOLD);
        priceRow.addView(priceValue);
        priceCard.addView(priceRow);
        priceMeta = txt("USDT / FC币", 11, getColor(R.color.fiss_muted));
        priceMeta.setPadding(0, dp(6), 0, 0);
        priceCard.addView(priceMeta);
        TextView formulaHint = txt("单价 = 上期平台利润 ÷ 上期总有效 FC币", 11, Color.rgb(148, 163, 184));
        formulaHint.setPadding(0, dp(6), 0, 0);
        priceCard.addView(formulaHint);
        TextView trendTitle = txt("单价走势", 11, getColor(R.color.fiss_muted));
        trendTitle.setPadding(0, dp(12), 0, 0);
        priceCard.addView(trendTitle);
        trendView = new PriceTrendView(this);
        priceCard.addView(trendView, marginLp(MATCH_PARENT, dp(72), 0, dp(6), 0, 0));
        content.addView(priceCard, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(10)));

        // === 有效 / 待结算 并排 card ===
        LinearLayout availCard = card();
        LinearLayout availRow = linearH();
        LinearLayout availCol = linearV();
        availCol.addView(txt("有效 FC币", 12, getColor(R.color.fiss_muted)));
        availableText = txt("0.00", 22, getColor(R.color.fiss_blue));
        availableText.setTypeface(null, android.graphics.Typeface.BOLD);
        availableText.setPadding(0, dp(4), 0, 0);
        availCol.addView(availableText);
        availRow.addView(availCol, lp(0, WRAP_CONTENT, 1));
        LinearLayout pendCol = linearV();
        pendCol.addView(txt("待结算 FC币", 12, getColor(R.color.fiss_muted)));
        pendingText = txt("0.00", 22, Color.rgb(217, 119, 6));
        pendingText.setTypeface(null, android.graphics.Typeface.BOLD);
        pendingText.setPadding(0, dp(4), 0, 0);
        pendCol.addView(pendingText);
        availRow.addView(pendCol, lp(0, WRAP_CONTENT, 1));
        availCard.addView(availRow);
        validNote = txt("", 11, getColor(R.color.fiss_muted));
        validNote.setPadding(0, dp(10), 0, 0);
        availCard.addView(validNote);
        content.addView(availCard, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(10)));

        // === USDT 余额 ===
        LinearLayout usdtCard = card();
        LinearLayout usdtRow = linearH();
        LinearLayout usdtCol = linearV();
        usdtCol.addView(txt("USDT 余额", 12, getColor(R.color.fiss_muted)));
        usdtBalanceBox = linearV();
        usdtCol.addView(usdtBalanceBox);
        usdtRow.addView(usdtCol, lp(0, WRAP_CONTENT, 1));
        usdtCard.addView(usdtRow);
        content.addView(usdtCard, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(10)));

        // === 兑换输入 card ===
        LinearLayout formCard = card();
        formCard.addView(label("兑换 FC币（最低 300）"));
        dailyHint = txt("", 11, Color.rgb(217, 119, 6));
        dailyHint.setPadding(0, dp(6), 0, dp(8));
        formCard.addView(dailyHint);
        LinearLayout amountRow = linearH();
        amountRow.setGravity(Gravity.CENTER_VERTICAL);
        pointsInput = new EditText(this);
        pointsInput.setHint("请输入要兑换的 FC币");
        pointsInput.setSingleLine(true);
        pointsInput.setTextSize(15);
        // The keyboard is limited to decimal numbers, but parse still maps any text it cannot read
        // to 0.
        pointsInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        pointsInput.setPadding(dp(12), 0, dp(12), 0);
        pointsInput.setBackground(roundRect(Color.rgb(248, 250, 252), 8, 1, Color.rgb(226, 232, 240)));
        // Fires on every change, including programmatic setText from the max button and the clear
        // after a successful submit. At this point previewPoints is still null, which is why
        // updatePreview guards on it.
        pointsInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updatePreview(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        amountRow.addView(pointsInput, lp(0, dp(48), 1));
        TextView maxBtn = txt("全部", 12, getColor(R.color.fiss_blue));
        maxBtn.setGravity(Gravity.CENTER);
        maxBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        maxBtn.setBackground(roundRect(Color.rgb(234, 242, 255), 8, 0, Color.TRANSPARENT));
        maxBtn.setOnClickListener(v -> {
            // Takes the smaller of the balance and the round limit, then floors to two decimals so
            // the shown value never rounds up past it. For example, 1234.567 becomes
            // floor(123456.7)/100 = 1234.56, where plain %.2f would give 1234.57. A target of zero
            // or less clears the field.
            double target = Math.min(available, maxPoints);
            pointsInput.setText(target > 0 ? String.format(Locale.US, "%.2f", Math.floor(target * 100) / 100.0) : "");
        });
        amountRow.addView(maxBtn, marginLp(dp(58), dp(48), dp(10), 0, 0, 0));
        formCard.addView(amountRow, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, dp(8), 0, dp(14)));

        // 兑换预览
        LinearLayout preview = linearV();
        preview.setPadding(dp(12), dp(10), dp(12), dp(10));
        preview.setBackground(roundRect(Color.rgb(248, 250, 252), 8, 0, Color.TRANSPARENT));
        // The deducted-points value starts at 0.00. The USDT row below is built in two steps so
        // the row itself stays referenced in previewUsdtRow.
        previewPoints = previewRow(preview, "扣除 FC币", "0.00");
        // USDT 到账
        previewUsdtRow = previewLabelRow(preview, "到账 USDT");
        previewUsdt = previewRowValue(previewUsdtRow);
        formCard.addView(preview, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(14)));

        submitBtn = txt("确认闪兑", 16, Color.WHITE);
        submitBtn.setGravity(Gravity.CENTER);
        submitBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        submitBtn.setBackground(roundRect(getColor(R.color.fiss_blue), 9, 0, Color.TRANSPARENT));
        submitBtn.setOnClickListener(v -> submit());
        formCard.addView(submitBtn, lp(MATCH_PARENT, dp(50)));
        content.addView(formCard, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(10)));

        // === 查看记录 入口 ===
        TextView entryRecords = txt("闪兑记录  ›", 14, getColor(R.color.fiss_blue));
        entryRecords.setGravity(Gravity.CENTER_VERTICAL);
        entryRecords.setTypeface(null, android.graphics.Typeface.BOLD);
        entryRecords.setPadding(dp(14), 0, dp(14), 0);
        entryRecords.setBackground(roundRect(Color.WHITE, 9, 1, Color.rgb(227, 232, 239)));
        entryRecords.setOnClickListener(v -> startActivity(new Intent(this, ExchangeRecordsActivity.class)));
        content.addView(entryRecords, marginLp(MATCH_PARENT, dp(50), 0, 0, 0, dp(10)));

        state = txt("", 12, getColor(R.color.fiss_blue));
        state.setGravity(Gravity.CENTER);
        state.setPadding(0, dp(10), 0, dp(10));
        content.addView(state, lp(MATCH_PARENT, WRAP_CONTENT));
        // Runs last, after the full tree is assembled.
        setContentView(page);
    }

    /**
     * Asynchronous: the callback assigns every field first and only then renders, so renderInfo
     * sees one consistent snapshot. Missing keys read as 0 through num, so a missing enabled flag
     * disables exchange and a missing unit_price blocks submit. On error only the status line
     * changes and the previous values stay.
     */
    private void loadInfo() {
        ApiClient.get("fiss_exchange_info", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject d, String message) {
                available = ExchangeActivity.this.num(d, "available");
                // Only the exact value 1 enables exchange; any other number, or an absent key,
                // leaves it off.
                exchangeEnabled = ExchangeActivity.this.num(d, "enabled") == 1;
                pending = ExchangeActivity.this.num(d, "pending");
                unitPrice = ExchangeActivity.this.num(d, "unit_price");
                settleDate = ExchangeActivity.this.value(d, "settle_date", "");
                settleTime = ExchangeActivity.this.value(d, "settle_time", "13:00");
                profitPool = ExchangeActivity.this.num(d, "profit_pool");
                remaining = ExchangeActivity.this.num(d, "remaining_profit");
                maxPoints = ExchangeActivity.this.num(d, "max_points");
                minPoints = ExchangeActivity.this.num(d, "min_points");
                if (minPoints <= 0) minPoints = 300;
                // The casts truncate, so a count sent as 2.9 becomes 2.
                dailyLimit = (int) ExchangeActivity.this.num(d, "daily_limit");
                todayExchanged = (int) ExchangeActivity.this.num(d, "today_exchanged");
                usdtBalance = ExchangeActivity.this.num(d, "usdt_balance");
                pointsValidDays = (int) ExchangeActivity.this.num(d, "points_valid_days");
                nextExpireAt = ExchangeActivity.this.value(d, "next_expire_at", "");
                nextExpirePoints = ExchangeActivity.this.num(d, "next_expire_points");
                expiring7d = ExchangeActivity.this.num(d, "expiring_points_7d");
                renderInfo();
                renderTrend(d);
            }
            @Override public void onError(String message) { state.setText(message); }
        });
    }

    /**
     * Expects trend as an array of objects that each have a numeric price. An entry that is not an
     * object, or lacks a readable price, is skipped without error, so the chart gets only the
     * parseable points in their original order. A missing or non-array trend yields an empty list.
     */
    private void renderTrend(JsonObject d) {
        if (trendView == null) return;
        List<Float> values = new ArrayList<>();
        JsonArray trend = d.has("trend") && d.get("trend").isJsonArray() ? d.getAsJsonArray("trend") : new JsonArray();
        for (int i = 0; i < trend.size(); i++) {
            try {
                JsonObject row = trend.get(i).getAsJsonObject();
                values.add((float) row.get("price").getAsDouble());
            } catch (Exception ignored) {}
        }
        trendView.setValues(values);
    }

    private void renderInfo() {
        availableText.setText(String.format(Locale.US, "%.2f", available));
        pendingText.setText(String.format(Locale.US, "%.2f", pending));
        balanceText.setText(String.format(Locale.US, "%.2f FC币", available));
        // Six decimals, because a per-point price can be very small; zero or a negative value
        // shows the unsettled label instead.
        priceValue.setText(unitPrice > 0 ? String.format(Locale.US, "%.6f", unitPrice) : "未结算");
        // An empty settle date shows as a dash. Pool and remaining use four decimals, matching the
        // USDT precision used elsewhere.
        priceMeta.setText(String.format(Locale.US, "USDT / FC币 · 结算日 %s\n奖励池 %.4f USDT · 可兑 %.4f USDT · 每日结算 %s",
                settleDate.isEmpty() ? "-" : settleDate, profitPool, remaining, settleTime));
        if (dailyHint != null) {
            if (dailyLimit > 0) {
                dailyHint.setText(String.format(Locale.US, "今日闪兑 %d/%d 次（每天 %d 次）", todayExchanged, dailyLimit, dailyLimit));
                // Turns red once today's count reaches the limit, the same condition that makes
                // submit refuse.
                dailyHint.setTextColor(todayExchanged >= dailyLimit ? Color.rgb(220, 38, 38) : Color.rgb(217, 119, 6));
            } else {
                dailyHint.setText(R.string.desc_swap_unlimited);
            }
        }
        // 有效期提示：区分平时 vs 临期
        if (validNote != null) {
            if (pointsValidDays > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("当天获得的积分，次日 0 点转为有效，有效期 ").append(pointsValidDays).append(" 天");
                // The expiry warning needs both a positive amount and a timestamp of at least ten
                // characters. Only the first ten characters are shown, and otherwise the plain
                // validity sentence is completed instead.
                if (nextExpirePoints > 0 && nextExpireAt.length() >= 10) {
                    sb.append("\n").append("最近 ").append(nextExpireAt.substring(0, 10)).append(" 有 ")
                      .append(trimNum(nextExpirePoints)).append(" 积分到期，请及时兑换");
                    validNote.setTextColor(Color.rgb(220, 38, 38));
                } else {
                    sb.append("，过期未兑换将作废");
                    validNote.setTextColor(getColor(R.color.fiss_muted));
                }
                validNote.setText(sb.toString());
            } else {
                validNote.setText(R.string.desc_points_rule);
                validNote.setTextColor(getColor(R.color.fiss_muted));
            }
        }
        // Runs after the fields are updated so the preview reflects the new unit price against
        // whatever is already typed.
        renderBalances();
        updatePreview();
    }

    /** 刷新 USDT 余额显示。 */
    private void renderBalances() {
        // Clears old children first; without this each reload would stack another balance line.
        usdtBalanceBox.removeAllViews();
        TextView u = txt(String.format(Locale.US, "%.4f", usdtBalance), 20, Color.rgb(22, 163, 74));
        u.setTypeface(null, android.graphics.Typeface.BOLD);
        usdtBalanceBox.addView(u);
    }

    /**
     * USDT equals unitPrice times the typed points, for example 0.002 × 500 = 1.0, shown as
     * 1.0000. Empty or unreadable input parses to 0, so the preview shows zeros rather than
     * failing.
     */
    private void updatePreview() {
        if (previewPoints == null) return;
        double points = parse(text(pointsInput));
        double usdt = unitPrice * points;
        previewPoints.setText(String.format(Locale.US, "%.2f", points));
        previewUsdt.setText(String.format(Locale.US, "%.4f", usdt));
    }

    /**
     * Checks run in a fixed order and the first failure shows its popup and stops: enabled, price,
     * daily count, minimum, balance, round limit. All of them use values from the last loadInfo; a
     * rejection from the server arrives through onError.
     */
    private void submit() {
        if (submitting) return;
        if (!exchangeEnabled) { popup("闪兑暂时关闭，请等待开启"); return; }
        double points = parse(text(pointsInput));
        if (unitPrice <= 0) { popup("当前暂无可兑换单价，请等待结算"); return; }
        if (dailyLimit > 0 && todayExchanged >= dailyLimit) { popup("今日闪兑次数已用完，请明天再试"); return; }
        // trimNum keeps the minimum readable, so 300 shows as 300 rather than 300.000000.
        if (points < minPoints) { popup("最低起兑 " + trimNum(minPoints) + " FC币"); return; }
        if (points > available) { popup("有效 FC币不足"); return; }
        if (points > maxPoints) { popup("超出本轮可兑额度"); return; }
        // The button is locked and relabelled before the request starts; both callbacks restore
        // it.
        submitting = true;
        submitBtn.setEnabled(false);
        submitBtn.setText(R.string.status_submitting_short);
        state.setText(R.string.status_submitting);
        ApiClient.post("fiss_exchange_submit", ApiClient.params("points", points, "currency", "USDT")).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                submitting = false;
                submitBtn.setEnabled(true);
                submitBtn.setText(R.string.action_confirm_swap);
                // Clearing the input fires the watcher, so the preview drops back to zeros.
                pointsInput.setText("");
                state.setText("");
                // Reports the points and USDT amount echoed by the server, not the local input; a
                // missing key shows as 0.
                String ok = String.format(Locale.US,
                        "已兑换 %.2f FC币\n已到账 %.4f USDT",
                        ExchangeActivity.this.num(data, "points"), ExchangeActivity.this.num(data, "amount_usdt"));
                // A screen the user has left shows no dialog: its window may be gone.
                if (isFinishing() || isDestroyed()) return;
                new AlertDialog.Builder(ExchangeActivity.this)
                        .setTitle("闪兑成功")
                        .setMessage(ok)
                        .setPositiveButton("去提现", (d, w) -> {
                            // Opens the funding screen with extras that select withdrawal in USDT.
                            Intent i = new Intent(ExchangeActivity.this, FundingActivity.class);
                            i.putExtra("mode", "withdraw");
                            i.putExtra("currency", "USDT");
                            startActivity(i);
                        })
                        .setNegativeButton("知道了", null)
                        .show();
                // Reloads balances, daily count and limits after the exchange; the dialog is
                // already showing and is not affected.
                loadInfo();
            }
            // Resets the same lock state as success but keeps the typed amount, so the user can
            // correct it and retry.
            @Override public void onError(String message) {
                submitting = false;
                submitBtn.setEnabled(true);
                submitBtn.setText(R.string.action_confirm_swap);
                state.setText("");
                popup("闪兑失败", message);
            }
        });
    }

    /**
     * Default title for validation messages.
     */
    private void popup(String msg) { popup("提示", msg); }
    private void popup(String title, String msg) {
        // Skips the dialog while the activity is finishing; a null message is shown as empty text.
        if (isFinishing()) return;
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg == null ? "" : msg)
                .setPositiveButton("知道了", null).show();
    }

    /**
     * Two-line label with the name above the unit, on a light bordered background.
     */
    private TextView currencyBtn(String name, String unit) {
        TextView b = txt(name + "\n" + unit, 12, getColor(R.color.fiss_text));
        b.setPadding(dp(12), dp(10), dp(12), dp(10));
        b.setMinLines(2);
        b.setBackground(roundRect(Color.rgb(248, 250, 252), 8, 1, Color.rgb(219, 227, 238)));
        return b;
    }

    /**
     * Adds a label row to parent and returns the value view already filled with v.
     */
    private TextView previewRow(LinearLayout parent, String k, String v) {
        return previewRowValue(previewLabelRow(parent, k), v);
    }

    /** 返回整个 row */
    private LinearLayout previewLabelRow(LinearLayout parent, String k) {
        // The label gets weight 1, which pushes the value added later to the right edge of the
        // row.
        LinearLayout r = linearH();
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(4), 0, dp(4));
        r.addView(txt(k, 12, getColor(R.color.fiss_muted)), lp(0, WRAP_CONTENT, 1));
        parent.addView(r);
        return r;
    }

    /**
     * Appended after the weighted label, so it sits at the right edge; it starts empty.
     */
    private TextView previewRowValue(LinearLayout row) {
        TextView t = txt("", 13, getColor(R.color.fiss_text));
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        row.addView(t);
        return t;
    }

    private TextView previewRowValue(LinearLayout row, String v) {
        TextView t = previewRowValue(row);
        t.setText(v);
        return t;
    }

    /**
     * Formats to six decimals, then strips trailing zeros and any dangling point. Example: 12.5
     * becomes 12.500000 and then 12.5; 300 becomes 300.000000, then 300., then 300.
     */
    private String trimNum(double v) {
        return String.format(Locale.US, "%.6f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private String value(JsonObject o, String key, String fallback) {
        // Any empty result is replaced by fallback, which is how settle_time gets its 13:00
        // default.
        String v = ApiCallback.text(o, key);
        return v.isEmpty() ? fallback : v;
    }

    private double num(JsonObject o, String key) {
        try {
            // A null object, an absent key or a JSON null all give 0. A value that cannot be read
            // as a double, such as non-numeric text or an array, throws and is caught below, also
            // giving 0.
            return o == null || !o.has(key) || o.get(key).isJsonNull() ? 0 : o.get(key).getAsDouble();
        } catch (Exception e) {
            return 0;
        }
    }

    private double parse(String v) {
        // Empty text or a lone point throws, and maps to 0; callers treat 0 as "below minimum".
        try { return Double.parseDouble(v); } catch (Exception e) { return 0; }
    }

    private String text(EditText e) {
        // Null-safe and trimmed, so surrounding spaces do not make parse fail.
        return e == null ? "" : e.getText().toString().trim();
    }

    private TextView label(String text) {
        TextView t = txt(text, 12, getColor(R.color.fiss_text));
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    private LinearLayout card() {
        // Shared card style: 14dp padding on every side, white fill, rounded 1dp border.
        LinearLayout c = linearV();
        c.setPadding(dp(14), dp(14), dp(14), dp(14));
        c.setBackground(roundRect(Color.WHITE, 10, 1, Color.rgb(227, 232, 239)));
        return c;
    }

    private LinearLayout.LayoutParams weightLp(float weight, int left, int top, int right, int bottom) {
        // Width 0 with a weight shares the row width in proportion to weight, with the given
        // margins applied.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, weight);
        p.setMargins(left, top, right, bottom);
        return p;
    }

    private LinearLayout.LayoutParams marginLp(int w, int h, int left, int top, int right, int bottom) {
        // Starts from lp for the size and then adds margins; all arguments are already in pixels,
        // so callers convert with dp.
        LinearLayout.LayoutParams p = lp(w, h);
        p.setMargins(left, top, right, bottom);
        return p;
    }
}
