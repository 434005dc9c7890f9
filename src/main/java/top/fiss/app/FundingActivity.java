/*
 * Shows the logged-in user's wallet, built entirely in code: a total-value card, FC and USDT asset
 * cards, recharge and withdraw buttons, and a deposit-order history. Balances, fee and minimum
 * settings, the FC price and exchange rate, payout accounts and the recharge address are fetched
 * through ApiClient with asynchronous callbacks. Each callback stores its values in fields, then
 * refreshes the balance texts or rebuilds the inline form in dynamicBox through renderDynamic. The
 * balance, mode, currency and limit fields are shared by the renderers, the live calculators and
 * the submit paths, so every check uses whatever the most recent response stored. Recharges go
 * through dialogs that create a fixed-amount deposit order, then count down its validity and poll
 * its status; withdrawals are checked locally before they are posted.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Every view comes from inherited helpers such as linearV, linearH, txt and roundRect, so no
 * layout resource is involved; the fields below hold the views and values that later callbacks
 * update.
 */
public class FundingActivity extends BaseActivity {
    /**
     * Scrolling content column under the header; onResume treats a non-null value as proof that
     * buildUi ran.
     */
    private LinearLayout root;
    /**
     * renderModes returns at once while this is null.
     */
    private LinearLayout modeRow;
    /**
     * Host for the inline recharge/withdraw form; renderDynamic and both calculators return early
     * while it is null.
     */
    private LinearLayout dynamicBox;
    /**
     * Status line under the scroll area showing submit progress and balance-load errors; it stays
     * visible while the content scrolls.
     */
    private TextView state;
    /**
     * This and the other asset text views are assigned by assetCard; every writer checks them for
     * null, because callbacks can arrive before the views exist.
     */
    private TextView fcoinValueTv;
    private TextView tokenRowValue;
    private TextView miniTokenValue;
    private TextView fcPriceTv;
    private TextView tokenRowPriceTv;
    private TextView totalValueTv;
    private TextView usdtValueTv;
    private TextView fcWorthTv;
    private TextView usdtWorthTv;
    private TextView fcNoteTv;
    private TextView bindAddrTv;
    /**
     * The amount, wallet, txHash and submit views are created again on each form rebuild, so these
     * fields point only at the latest copies.
     */
    private EditText amount;
    private EditText wallet;
    private EditText txHash;
    private TextView submitBtn;
    /**
     * Stays false until loadFeeConfig receives the flag as true, so FC withdrawal is blocked by
     * default.
     */
    private boolean fcoinWithdrawEnabled = false;
    /**
     * The minimums and the fee rate are defaults that loadFeeConfig replaces; any missing or
     * non-positive server value brings the default back.
     */
    private double fcoinWithdrawMin = 10;
    /**
     * A fraction: 0.10 is shown as "10%" through trimNum(fee * 100) and takes 10 from a 100
     * withdrawal.
     */
    private double withdrawFeeRate = 0.10;
    private double fissWithdrawMin = 1000;
    private double usdtWithdrawMin = 1;
    private double spxWithdrawMin = 1;
    /**
     * usdtBalance and fcoinBalance are filled by loadBalance; spxBalance and fissBalance are read
     * by the currency chains but not assigned in this class.
     */
    private double usdtBalance;
    private double fcoinBalance;
    private double spxBalance;
    private double fissBalance;
    /**
     * Set from the history response and after a successful inline withdrawal; it only adds a
     * warning and does not block submission.
     */
    private boolean withdrawTodaySubmitted;
    /**
     * Stored clamped to at least 0.0001 by loadFcoinRate.
     */
    private double fcoinRate = 0;
    /**
     * Zero means the price or the per-USDT rate is not known yet; every path that divides by
     * fcPerUsdt checks for a positive value first.
     */
    private double fcPriceUsd = 0;
    private double fcPerUsdt = 0;
    /**
     * Toggled by the eye icon; when set, refreshBalanceViews shows "****" instead of amounts.
     */
    private boolean hideBalance = false;
    /**
     * Must be one of the strings in modes, because isRecharge and isWithdraw compare exact text.
     */
    private String mode = "recharge";
    private String rechargeCurrency = "FCOIN";
    private String withdrawCurrency = "FCOIN";
    /**
     * Empty while a fetch is in progress; on error it holds the error message, which is then shown
     * in place of the address.
     */
    private String rechargeAddress = "";
    /**
     * Reset and refilled from the last alipay entry by loadPayoutAccounts.
     */
    private int alipayAccountId = 0;
    private String alipayAccount = "";
    private String alipayHolder = "";
    /**
     * Parallel arrays: index i of a value array matches index i of its label array, and
     * currencyField relies on this to map a tapped label back to its code.
     */
    private final String[] modes = {"recharge", "withdraw"};
    private final String[] modeLabels = {"充值", "提现"};
    private final String[] rechargeCurrencies = {"FCOIN", "USDT"};
    private final String[] rechargeLabels = {"FC币", "USDT"};
    private final String[] withdrawCurrencies = {"USDT", "FCOIN"};
    private final String[] withdrawLabels = {"USDT", "FC币"};

    /**
     * Redirects to login if there is no session; otherwise builds the UI, starts all initial loads
     * and applies an optional withdraw-currency extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after finish() keeps buildUi and the loads from running without a
        // session.
        if (!FissApplication.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Built before the loads start so that the asset text fields exist by the time any
        // callback writes to them.
        buildUi();
        loadBalance();
        loadFeeConfig();
        loadFcoinRate();
        loadFcPrice();
        loadPayoutAccounts();
        // Both a null intent and a missing extra end up as a non-"withdraw" value, so the currency
        // override is skipped.
        if ("withdraw".equals(getIntent() == null ? "" : getIntent().getStringExtra("mode"))) {
            String cur = getIntent().getStringExtra("currency");
            // Only FCOIN or USDT are accepted; any other currency extra leaves the default
            // withdrawCurrency.
            if ("FCOIN".equals(cur) || "USDT".equals(cur)) withdrawCurrency = cur;
        }
        // Run after the currency override so that the address fetch and the re-render see the
        // final state.
        loadAddress();
    }

    /**
     * Refreshes balances, fee limits and the FC price each time the screen returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // root is still null when onCreate sent the user to login and skipped buildUi, so nothing
        // is fetched in that case.
        if (root != null) {
            loadBalance();
            loadFeeConfig();
            loadFcPrice();
        }
    }

    /**
     * Builds the header, the scrollable body, the status line and a swipe-to-refresh wrapper
     * around all of them, then installs the wrapper as the content view.
     */
    private void buildUi() {
        LinearLayout shell = linearV();
        shell.setPadding(dp(14), dp(16), dp(14), dp(16));
        shell.setBackgroundColor(getColor(R.color.fiss_bg));

        LinearLayout header = linearH();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = txt("‹", 34, getColor(R.color.fiss_primary));
        back.setGravity(Gravity.CENTER);
        // The arrow only closes this activity.
        back.setOnClickListener(v -> finish());
        header.addView(back, lp(dp(44), dp(52)));
        LinearLayout titleBox = linearV();
        titleBox.setGravity(Gravity.CENTER);
        TextView walletTitle = txt(getString(R.string.wallet_title), 18, getColor(R.color.fiss_text));
        walletTitle.setGravity(Gravity.CENTER);
        walletTitle.setTypeface(null, Typeface.BOLD);
        TextView walletSubtitle = txt(getString(R.string.wallet_subtitle), 10, getColor(R.color.fiss_muted));
        walletSubtitle.setGravity(Gravity.CENTER);
        walletSubtitle.setPadding(0, dp(2), 0, 0);
        titleBox.addView(walletTitle);
        titleBox.addView(walletSubtitle);
        header.addView(titleBox, lp(0, WRAP_CONTENT, 1));
        View headerSpacer = new View(this);
        // An empty view of the same 44 dp width as the back arrow keeps the weighted title
        // centred.
        header.addView(headerSpacer, lp(dp(44), 1));
        shell.addView(header, lp(MATCH_PARENT, dp(58)));

        ScrollView scroll = new ScrollView(this);
        root = linearV();
        scroll.addView(root);
        // Height 0 with weight 1 lets the scroll view take all the height left between the header
        // and the status line.
        shell.addView(scroll, lp(MATCH_PARENT, 0, 1));
        root.addView(buildWalletCard(), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(12)));

        // Added to the shell rather than to root, so it stays fixed below the scrolling content.
        state = txt("", 12, getColor(R.color.fiss_primary));
        state.setGravity(Gravity.CENTER);
        state.setPadding(0, dp(12), 0, 0);
        shell.addView(state, lp(MATCH_PARENT, WRAP_CONTENT));

        SwipeRefreshLayout swipe = new SwipeRefreshLayout(this);
        swipe.addView(shell);
        // Refresh reloads the same three sources as onResume.
        swipe.setOnRefreshListener(() -> {
            loadBalance();
            loadFeeConfig();
            loadFcPrice();
            // The spinner is hidden after a fixed 1200 ms, whether or not the requests have
            // finished.
            swipe.postDelayed(() -> swipe.setRefreshing(false), 1200);
        });
        setContentView(swipe);
    }

    /**
     * Rebuilds the two mode tabs and highlights the one equal to mode.
     */
    private void renderModes() {
        if (modeRow == null) return;
        modeRow.removeAllViews();
        for (int i = 0; i < modes.length; i++) {
            String itemMode = modes[i];
            TextView item = txt(modeLabels[i], 15, itemMode.equals(mode) ? Color.WHITE : getColor(R.color.fiss_blue));
            item.setGravity(Gravity.CENTER);
            item.setTypeface(null, Typeface.BOLD);
            item.setBackground(roundRect(itemMode.equals(mode) ? getColor(R.color.fiss_blue) : Color.rgb(234, 242, 255), 10, 0, 0));
            item.setOnClickListener(v -> selectMode(itemMode));
            LinearLayout.LayoutParams params = lp(0, dp(48), 1);
            // The first tab gets a 5 dp right margin and the second a 5 dp left margin, so with
            // equal weights the two tabs are split by a 10 dp gap.
            params.setMargins(i == 0 ? 0 : dp(5), 0, i == 0 ? dp(5) : 0, 0);
            modeRow.addView(item, params);
        }
    }

    /**
     * Order matters: mode is stored first so both renderers and the follow-up fetch see the new
     * value.
     */
    private void selectMode(String nextMode) {
        mode = nextMode;
        renderModes();
        renderDynamic();
        if (isWithdraw()) {
            // Withdraw mode refreshes today's-submission flag; recharge mode fetches the address
            // again.
            loadWithdrawStatus();
        } else {
            loadAddress();
        }
    }

    /** Dropdown selector (spinner look) for choosing a currency. */
    private View currencyField(String current, String hint, String[] values, String[] labels, Consumer<String> onPick) {
        // The row shows the current label and a picker hint; tapping it opens a list dialog of
        // labels.
        LinearLayout field = linearH();
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setPadding(dp(14), 0, dp(14), 0);
        field.setBackground(roundRect(Color.rgb(248, 250, 252), 8, 1, Color.rgb(226, 232, 240)));
        TextView cur = txt(current, 15, getColor(R.color.fiss_text));
        cur.setTypeface(null, Typeface.BOLD);
        field.addView(cur, lp(0, WRAP_CONTENT, 1));
        TextView arrow = txt("选择 ▾", 12, getColor(R.color.fiss_blue));
        arrow.setTypeface(null, Typeface.BOLD);
        field.addView(arrow);
        // The tapped index which is used to read values, so labels and values must have the same
        // length and order.
        field.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(hint)
                .setItems(labels, (d, which) -> onPick.accept(values[which]))
                .show());
        return field;
    }

    /**
     * FCOIN is matched first; any other code found in withdrawCurrencies maps to its label, and an
     * unknown code is returned unchanged.
     */
    private String withdrawLabelOf(String c) {
        if ("FCOIN".equals(c)) return "FC币";
        for (int i = 0; i < withdrawCurrencies.length; i++) {
            if (withdrawCurrencies[i].equals(c)) return withdrawLabels[i];
        }
        return c;
    }

    /**
     * Any code other than FCOIN is labelled USDT.
     */
    private String rechargeLabelOf(String c) { return "FCOIN".equals(c) ? "FC币" : "USDT"; }

    /**
     * Rebuilds the whole inline form for the current mode and currency: header text, info rows,
     * inputs and submit button, then refreshes the fee breakdown.
     */
    private void renderDynamic() {
        if (dynamicBox == null) return;
        // Each rebuild creates fresh inputs, so text typed before a rebuild triggered by a load
        // callback is not carried over.
        dynamicBox.removeAllViews();
        String title = isWithdraw() ? "提现" : "充值";
        String subtitle = isWithdraw() ? "选择币种后填写对应信息，提交后由后台审核处理。"
                : "FCOIN".equals(rechargeCurrency) ? "输入 FC 数量，按实时价格折算 USDT 扣款。" : "请使用 BSC/BEP-20 网络充值，并填写交易哈希。";
        dynamicBox.addView(head(title, subtitle));

        if (isWithdraw()) {
            dynamicBox.addView(label("提现币种"));
            // Picking a withdraw currency only stores it and rebuilds; no request is made.
            dynamicBox.addView(currencyField(withdrawLabelOf(withdrawCurrency), "选择提现币种", withdrawCurrencies, withdrawLabels, v -> {
                withdrawCurrency = v;
                renderDynamic();
            }), marginLp(MATCH_PARENT, dp(50), 0, dp(8), 0, dp(14)));
            String label = withdrawLabelOf(withdrawCurrency);
            // The balance and the minimum are chosen by the same chain: USDT, then SPX001, then
            // FCOIN, and any other code falls through to the FISS values.
            double balance = "USDT".equals(withdrawCurrency) ? usdtBalance : ("SPX001".equals(withdrawCurrency) ? spxBalance : ("FCOIN".equals(withdrawCurrency) ? fcoinBalance : fissBalance));
            double minimum = "USDT".equals(withdrawCurrency) ? usdtWithdrawMin : ("SPX001".equals(withdrawCurrency) ? spxWithdrawMin : ("FCOIN".equals(withdrawCurrency) ? fcoinWithdrawMin : fissWithdrawMin));
            dynamicBox.addView(infoRow("可提现余额", String.format(Locale.US, "%s %.4f", label, balance)));
            // FC withdrawals carry no fee; every other currency uses withdrawFeeRate, shown as a
            // percentage, so 0.1 becomes "10%".
            double fee = "FCOIN".equals(withdrawCurrency) ? 0 : withdrawFeeRate;
            dynamicBox.addView(infoRow("手续费", String.format(Locale.US, "%s%%", trimNum(fee * 100))));
            dynamicBox.addView(infoRow("最低提现", String.format(Locale.US, "%s %s", label, trimNum(minimum))));
            TextView note = txt("FCOIN按1:1映射为FISS Token链上转账。提现地址必须为BSC BEP-20地址。", 11, getColor(R.color.fiss_muted));
            note.setPadding(0, dp(4), 0, dp(12));
            dynamicBox.addView(note);

            // The warning appears only for FC while withdrawal is switched off; the submit button
            // below is disabled for the same case.
            if ("FCOIN".equals(withdrawCurrency) && !fcoinWithdrawEnabled) {
                TextView warnFc = txt("FC币提现暂时关闭，请等待开启", 12, Color.rgb(220, 38, 38));
                warnFc.setPadding(0, 0, 0, dp(8));
                dynamicBox.addView(warnFc);
            }
            dynamicBox.addView(label("提现金额"));
            amount = input("金额");
            amount.addTextChangedListener(watcher());
            dynamicBox.addView(amount, marginLp(MATCH_PARENT, dp(48), 0, dp(6), 0, dp(12)));
            dynamicBox.addView(label("提现地址"));
            wallet = input("BSC 提现地址（0x 开头）");
            dynamicBox.addView(wallet, marginLp(MATCH_PARENT, dp(48), 0, dp(6), 0, dp(12)));

            // Shown only after the history reports a submission today; whether another one is
            // accepted is left to the server.
            if (withdrawTodaySubmitted) {
                TextView warning = txt("今日已有提现记录，是否还能提交以后台次数配置为准。", 11, Color.rgb(239, 68, 68));
                warning.setPadding(0, dp(4), 0, dp(8));
                dynamicBox.addView(warning);
            }
            TextView calc = txt("", 12, getColor(R.color.fiss_text));
            // The fixed id 9001 lets updateCalc find this box with findViewById after later
            // rebuilds.
            calc.setId(9001);
            calc.setPadding(dp(12), dp(10), dp(12), dp(10));
            calc.setBackground(roundRect(Color.rgb(248, 250, 252), 8, 1, Color.rgb(226, 232, 240)));
            dynamicBox.addView(calc, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, dp(10), 0, dp(12)));
        } else {
            // FC recharge has its own renderer, which adds its own button; the early return skips
            // the shared submit button below.
            if ("FCOIN".equals(rechargeCurrency)) {
                renderFcoinRecharge();
                return;
            }
            dynamicBox.addView(label("充值币种"));
            // Picking a recharge currency goes through loadAddress, which clears the address,
            // rebuilds the form and fetches again.
            dynamicBox.addView(currencyField(rechargeLabelOf(rechargeCurrency), "选择充值币种", rechargeCurrencies, rechargeLabels, v -> {
                rechargeCurrency = v;
                loadAddress();
            }), marginLp(MATCH_PARENT, dp(50), 0, dp(8), 0, dp(14)));
            dynamicBox.addView(infoRow("网络", "FCOIN".equals(rechargeCurrency) ? "FC 内部账户" : "BSC · BEP-20"));
            TextView networkNote = txt("FCOIN".equals(rechargeCurrency) ? "FC币充值无需链上转账，提交后等待后台审核。" : "请确认从 BSC/BEP-20 网络转入，其他网络可能无法到账。", 11, getColor(R.color.fiss_muted));
            networkNote.setPadding(0, dp(6), 0, dp(12));
            dynamicBox.addView(networkNote);
            // Until the address arrives the box shows a fetching placeholder; copyAddress
            // recognises that placeholder and copies nothing.
            TextView addrInfo = txt("FCOIN".equals(rechargeCurrency) ? "FC币为平台内部资产，无需链上地址，提交后由后台审核入账。"
                    : "收款地址\n" + (rechargeAddress.isEmpty() ? "正在获取..." : rechargeAddress), 12, getColor(R.color.fiss_text));
            addrInfo.setPadding(dp(12), dp(12), dp(12), dp(12));
            addrInfo.setTextIsSelectable(true);
            addrInfo.setBackground(roundRect(Color.rgb(248, 250, 252), 8, 1, Color.rgb(226, 232, 240)));
            dynamicBox.addView(addrInfo, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, dp(4), 0, dp(8)));
            TextView copy = ghostBtn("复制地址");
            copy.setOnClickListener(v -> copyAddress());
            dynamicBox.addView(copy, lp(MATCH_PARENT, dp(42)));

            dynamicBox.addView(label("充值金额"));
            amount = input("金额");
            amount.addTextChangedListener(watcher());
            dynamicBox.addView(amount, marginLp(MATCH_PARENT, dp(48), 0, dp(6), 0, dp(12)));
            dynamicBox.addView(label("交易哈希"));
            txHash = input("BSC 交易哈希（0x 开头）");
            dynamicBox.addView(txHash, marginLp(MATCH_PARENT, dp(48), 0, dp(6), 0, dp(12)));
            TextView hint = txt("请填写正确的充值哈希，后台核对无误后自动到账。", 11, getColor(R.color.fiss_muted));
            dynamicBox.addView(hint);
        }

        // Shared submit button for the withdraw form and the non-FC recharge form; it is
        // re-enabled here on every rebuild, then disabled again only for closed FC withdrawal.
        submitBtn = txt(isWithdraw() ? "提交提现" : "提交充值", 16, Color.WHITE);
        submitBtn.setGravity(Gravity.CENTER);
        submitBtn.setTypeface(null, Typeface.BOLD);
        submitBtn.setBackground(roundRect(getColor(R.color.fiss_blue), 10, 0, 0));
        submitBtn.setEnabled(true);
        submitBtn.setAlpha(1f);
        // Disabling is visual as well as functional (alpha 0.5); submit repeats the same check for
        // safety of the flow.
        if (isWithdraw() && "FCOIN".equals(withdrawCurrency) && !fcoinWithdrawEnabled) {
            submitBtn.setEnabled(false);
            submitBtn.setAlpha(0.5f);
        }
        submitBtn.setOnClickListener(v -> submit());
        dynamicBox.addView(submitBtn, marginLp(MATCH_PARENT, dp(50), 0, dp(14), 0, 0));
        // Fills the 9001 box; the recharge branch has no such box, so the call returns there
        // without effect.
        updateCalc();
    }

    // ===== 充值 =====

    private void loadFcPrice() {
        // Loads the FC price, the per-USDT rate, the 24 h change and the minimum finance amount,
        // then refreshes totals and the FC recharge form.
        ApiClient.post("fc_price", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                fcPriceUsd = number(data, "price_usd");
                fcPerUsdt = number(data, "fc_per_usdt");
                double change = number(data, "change_h24");
                // A plus sign is added only for positive changes; negative values already carry
                // their minus from the format.
                if (fcPriceTv != null) fcPriceTv.setText(String.format(Locale.US, "≈ $%.4f · 24h %s%.2f%%", fcPriceUsd, change > 0 ? "+" : "", change));
                // Derives the rate when the server omits it: a price of 0.004 USD gives 1 / 0.004
                // = 250 FC per USDT.
                if (fcPerUsdt <= 0 && fcPriceUsd > 0) fcPerUsdt = 1 / fcPriceUsd;
                double minFinance = number(data, "min_finance_usdt");
                // Whole numbers print without decimals, so 100.0 shows as "100" while 50.5 stays
                // "50.5"; the note is left unchanged when the value is missing or zero.
                if (fcNoteTv != null && minFinance > 0) fcNoteTv.setText(String.format(Locale.US, "可理财：%s USDT 起投", minFinance % 1 == 0 ? String.valueOf((long) minFinance) : String.valueOf(minFinance)));
                updateTotal();
                // Only the FC recharge form shows the price and rate, so only that form is
                // rebuilt.
                if (isRecharge() && "FCOIN".equals(rechargeCurrency)) renderDynamic();
            }
            // On failure the previous price and rate remain in use.
            @Override public void onError(String message) { }
        });
    }

    /**
     * Kept as a separate name that simply refreshes the balance texts.
     */
    private void updateTotal() {
        refreshBalanceViews();
    }

    private void refreshBalanceViews() {
        // The total counts USDT at face value plus FC at the current price: 10 USDT and 1000 FC at
        // 0.004 give 14.00, shown as "$14.00"; until the price loads, FC adds nothing.
        double totals = usdtBalance + fcoinBalance * fcPriceUsd;
        if (totalValueTv != null) totalValueTv.setText(hideBalance ? "****" : String.format(Locale.US, "$%.2f", totals));
        if (usdtValueTv != null) usdtValueTv.setText(hideBalance ? "****" : String.format(Locale.US, "%.2f", usdtBalance));
        if (fcoinValueTv != null) fcoinValueTv.setText(hideBalance ? "****" : String.format(Locale.US, "%.4f", fcoinBalance));
        if (usdtWorthTv != null) usdtWorthTv.setText(hideBalance ? "****" : String.format(Locale.US, "$%.2f", usdtBalance));
        if (fcWorthTv != null) fcWorthTv.setText(hideBalance ? "****" : String.format(Locale.US, "$%.2f", fcoinBalance * fcPriceUsd));
    }

    /**
     * Loads the FC purchase rate and rebuilds the FC recharge form when it is showing.
     */
    private void loadFcoinRate() {
        ApiClient.get("fcoin_purchase_info", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                // The clamp keeps the stored rate at 0.0001 or more, even when the response holds
                // zero or no value.
                fcoinRate = Math.max(0.0001, number(data, "rate"));
                if (isRecharge() && "FCOIN".equals(rechargeCurrency)) renderDynamic();
            }
            @Override public void onError(String message) {}
        });
    }

    private boolean isRecharge() { return "recharge".equals(mode); }

    /**
     * Renders the FC purchase form: the user enters an FC quantity and the cost is deducted from
     * the USDT balance at the live rate.
     */
    private void renderFcoinRecharge() {
        dynamicBox.addView(label("充值币种"));
        dynamicBox.addView(currencyField(rechargeLabelOf(rechargeCurrency), "选择充值币种", rechargeCurrencies, rechargeLabels, v -> {
            rechargeCurrency = v;
            // Switching to USDT rebuilds through renderDynamic, which then takes the ordinary
            // recharge branch.
            renderDynamic();
        }), marginLp(MATCH_PARENT, dp(50), 0, dp(8), 0, dp(14)));
        // Price and rate rows show a loading text while their values are still zero.
        dynamicBox.addView(infoRow("实时价格", fcPriceUsd > 0 ? String.format(Locale.US, "$%.4f / FC", fcPriceUsd) : "读取中…"));
        dynamicBox.addView(infoRow("兑换比例", fcPerUsdt > 0 ? String.format(Locale.US, "1 USDT ≈ %s FC", trimNum(fcPerUsdt)) : "读取中…"));
        dynamicBox.addView(infoRow("可用余额", String.format(Locale.US, "USDT %.4f", usdtBalance)));
        dynamicBox.addView(label("充值数量（FC）"));
        amount = input("FC 数量");
        // Decimal number keyboard; the value is still read through parse, so unusable text becomes
        // 0.
        amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.addTextChangedListener(watcher());
        dynamicBox.addView(amount, marginLp(MATCH_PARENT, dp(48), 0, dp(6), 0, dp(12)));
        TextView calc = txt("", 12, getColor(R.color.fiss_text));
        // Fixed id 9002 lets updateFcoinExpect find this box; the withdraw box uses 9001, so each
        // calculator touches only its own form.
        calc.setId(9002);
        calc.setPadding(dp(12), dp(10), dp(12), dp(10));
        calc.setBackground(roundRect(getColor(R.color.fiss_primary_soft), 8, 1, getColor(R.color.fiss_border)));
        dynamicBox.addView(calc, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(4)));
        TextView addr = txt("USDT 收款地址：" + (rechargeAddress.isEmpty() ? "正在获取…" : rechargeAddress), 11, getColor(R.color.fiss_muted));
        addr.setTextIsSelectable(true);
        addr.setPadding(0, dp(8), 0, 0);
        dynamicBox.addView(addr, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(10)));

        submitBtn = txt("确认充值", 16, Color.WHITE);
        submitBtn.setGravity(Gravity.CENTER);
        submitBtn.setTypeface(null, Typeface.BOLD);
        submitBtn.setBackground(roundRect(getColor(R.color.fiss_primary), 12, 0, 0));
        // This button bypasses submit() and goes straight to the purchase flow.
        submitBtn.setOnClickListener(v -> submitFcoinPurchase());
        dynamicBox.addView(submitBtn, marginLp(MATCH_PARENT, dp(50), 0, dp(14), 0, 0));
        // Fills the estimate box at once so it does not stay empty until the first keystroke.
        updateFcoinExpect();
    }

    /**
     * Converts the FC quantity typed into the USDT that would be deducted and shows it, or a
     * prompt if either number is missing.
     */
    private void updateFcoinExpect() {
        if (dynamicBox == null) return;
        TextView calc = dynamicBox.findViewById(9002);
        if (calc == null) return;
        double fc = parse(text(amount));
        if (fc <= 0 || fcPerUsdt <= 0) {
            calc.setText("输入 FC 数量后显示预计扣款");
            return;
        }
        // For example, 500 FC at 250 FC per USDT gives 2 USDT, shown as "2" by trimNum.
        double usdt = fc / fcPerUsdt;
        calc.setText(String.format(Locale.US, "预计扣款 %s USDT", trimNum(usdt)));
    }

    /**
     * Validates the FC quantity, converts it to USDT, checks the USDT balance and posts the
     * purchase.
     */
    private void submitFcoinPurchase() {
        double fcAmount = parse(text(amount));
        if (fcAmount <= 0) { popup("请输入有效的 FC 数量"); return; }
        if (fcPerUsdt <= 0) { popup("汇率读取中，请稍后重试"); return; }
        // The request carries the USDT cost, not the FC quantity: 500 FC at 250 FC/USDT posts
        // amount 2.
        double usdtNeeded = fcAmount / fcPerUsdt;
        // Compared with the last loaded balance, so a stale balance can let the server make the
        // final decision.
        if (usdtNeeded > usdtBalance) { popup("USDT 余额不足"); return; }
        // Disabled to stop repeated taps while the request is pending; both callbacks enable it
        // again.
        submitBtn.setEnabled(false);
        state.setText(R.string.status_submitting);
        ApiClient.post("fcoin_purchase_submit", ApiClient.params("amount", usdtNeeded)).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                state.setText("");
                // The dialog reports the amounts the server returns rather than the local
                // estimate.
                double fcGot = number(data, "fcoin_amount");
                double usdtUsed = number(data, "usdt_amount");
                popup("充值成功", String.format(Locale.US, "已扣除 %s USDT，到账 %s FC币", trimNum(usdtUsed), trimNum(fcGot)));
                loadBalance();
                if (submitBtn != null) submitBtn.setEnabled(true);
                // Rebuilding gives a fresh form with an empty quantity.
                renderDynamic();
            }
            @Override public void onError(String message) {
                state.setText("");
                popup("充值失败", message);
                if (submitBtn != null) submitBtn.setEnabled(true);
            }
        });
    }

    /**
     * Returns a new watcher for each input; text changes call both calculators, and each one
     * returns early unless its own box is present.
     */
    private TextWatcher watcher() {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateCalc(); updateFcoinExpect(); }
            @Override public void afterTextChanged(Editable s) {}
        };
    }

    // ===== API调用 =====

    private void loadBalance() {
        // Loads the USDT and FC balances, updates the asset texts and rebuilds the form so
        // balances and checks use the new numbers.
        ApiClient.get("balance", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                usdtBalance = number(data, "usdt");
                fcoinBalance = number(data, "fcoin");
                // These writes ignore hideBalance, but updateTotal runs right after and puts the
                // mask back, so the order of these calls matters.
                if (usdtValueTv != null) usdtValueTv.setText(String.format(Locale.US, "%.2f", usdtBalance));
                if (fcoinValueTv != null) fcoinValueTv.setText(String.format(Locale.US, "%.4f", fcoinBalance));
                updateTotal();
                renderDynamic();
            }
            // Load errors appear in the status line under the content.
            @Override public void onError(String message) { state.setText(message); }
        });
    }

    private void loadFeeConfig() {
        // Loads the withdrawal fee rate, the per-currency minimums and the FC withdrawal switch;
        // each non-positive or missing number falls back to its default.
        ApiClient.get("fiss_exchange_info", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                withdrawFeeRate = number(data, "withdraw_fee_rate");
                if (withdrawFeeRate <= 0) withdrawFeeRate = 0.10;
                fissWithdrawMin = number(data, "fiss_withdraw_min");
                if (fissWithdrawMin <= 0) fissWithdrawMin = 1000;
                // The flag is true only when the key exists and reads as true; a missing key keeps
                // FC withdrawal closed.
                fcoinWithdrawEnabled = data.has("fcoin_withdraw_enabled") && bool(data, "fcoin_withdraw_enabled");
                fcoinWithdrawMin = number(data, "fcoin_withdraw_min");
                if (fcoinWithdrawMin <= 0) fcoinWithdrawMin = 10;
                usdtWithdrawMin = number(data, "usdt_withdraw_min");
                if (usdtWithdrawMin <= 0) usdtWithdrawMin = 1;
                spxWithdrawMin = number(data, "spx_withdraw_min");
                if (spxWithdrawMin <= 0) spxWithdrawMin = 1;
                // Rebuilding makes the fee, minimum and FC warning rows show the new values.
                renderDynamic();
            }
            @Override public void onError(String message) { }
        });
    }


    private void loadPayoutAccounts() {
        // Finds the alipay payout account among the listed community accounts and stores its id,
        // account and holder name.
        ApiClient.get("community_accounts", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                // A missing or non-array "list" is treated as an empty list, which leaves all
                // three alipay fields cleared.
                JsonArray array = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : new JsonArray();
                // Cleared before the scan so an account removed on the server does not linger from
                // an earlier load.
                alipayAccountId = 0;
                alipayAccount = "";
                alipayHolder = "";
                for (int i = 0; i < array.size(); i++) {
                    JsonObject item = array.get(i).getAsJsonObject();
                    String ch = value(item, "channel", "");
                    // If several alipay entries exist, the last one in the list wins.
                    if ("alipay".equals(ch)) {
                        alipayAccountId = (int) number(item, "id");
                        alipayAccount = value(item, "account", "");
                        alipayHolder = value(item, "holder_name", "");
                    }
                }
            }
            @Override public void onError(String message) { }
        });
    }

    private void loadWithdrawStatus() {
        // Only the first page is requested; the code reads just the today_submitted flag from it.
        ApiClient.get("withdraw_history", ApiClient.params("page", "1")).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                withdrawTodaySubmitted = bool(data, "today_submitted");
                renderDynamic();
            }
            @Override public void onError(String message) { }
        });
    }

    /**
     * Fetches the recharge address; the form is rebuilt before the request to show the
     * placeholder, and again when the answer arrives.
     */
    private void loadAddress() {
        // Clearing first is what makes the form show the fetching text instead of an old address.
        rechargeAddress = "";
        if (dynamicBox != null && !isWithdraw()) renderDynamic();
        ApiClient.get("recharge_address", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                // A response without an address yields the "not configured" text, which is then
                // displayed and could be copied like an address.
                rechargeAddress = value(data, "address", "暂未配置");
                if (bindAddrTv != null) bindAddrTv.setText(rechargeAddress);
                if (!isWithdraw()) renderDynamic();
            }
            @Override public void onError(String message) {
                // The error message takes the address slot, so the user sees why the address is
                // missing.
                rechargeAddress = message;
                if (bindAddrTv != null) bindAddrTv.setText(rechargeAddress);
                if (!isWithdraw()) renderDynamic();
            }
        });
    }

    /**
     * Recomputes the withdraw fee breakdown from the amount input and the selected currency's
     * balance.
     */
    private void updateCalc() {
        TextView calc = dynamicBox == null ? null : dynamicBox.findViewById(9001);
        // Returns when the withdraw box is absent, which is the case in recharge mode.
        if (calc == null || amount == null) return;
        double raw = parse(amount.getText().toString());
        double balance = "USDT".equals(withdrawCurrency) ? usdtBalance : ("SPX001".equals(withdrawCurrency) ? spxBalance : ("FCOIN".equals(withdrawCurrency) ? fcoinBalance : fissBalance));
        String label = withdrawLabelOf(withdrawCurrency);
        // For USDT with rate 0.10, an amount of 100 gives fee 10 and receive 90; FC has no fee, so
        // 100 FC receives 100.
        double fee = "FCOIN".equals(withdrawCurrency) ? 0 : raw * withdrawFeeRate;
        // Clamped so the received amount is not shown below zero.
        double receive = Math.max(0, raw - fee);
        calc.setText(String.format(Locale.US, "可提现余额：%.4f %s\n提现金额：%.4f %s\n手续费：%.4f %s\n实际到账：%.4f %s",
                balance, label, raw, label, fee, label, receive, label));
    }

    /**
     * Validates the inline form and posts either a withdrawal or a hash-based recharge.
     */
    private void submit() {
        double val = parse(text(amount));
        if (val <= 0) { popup("请输入有效金额"); return; }
        if (isWithdraw()) {
            String addr = text(wallet);
            // Requires 0x and 40 hex digits, the 20-byte address format used on BSC.
            if (!addr.matches("0x[a-fA-F0-9]{40}")) { popup("请输入有效的 BSC 提现地址"); return; }
            double balance = "USDT".equals(withdrawCurrency) ? usdtBalance : ("SPX001".equals(withdrawCurrency) ? spxBalance : ("FCOIN".equals(withdrawCurrency) ? fcoinBalance : fissBalance));
            double minimum = "USDT".equals(withdrawCurrency) ? usdtWithdrawMin : ("SPX001".equals(withdrawCurrency) ? spxWithdrawMin : ("FCOIN".equals(withdrawCurrency) ? fcoinWithdrawMin : fissWithdrawMin));
            // Checks run in this order: minimum, then balance, then the FC switch, so a small FC
            // amount reports the minimum first even while withdrawal is closed.
            if (val < minimum) { popup("最低提现 " + trimNum(minimum) + " " + withdrawLabelOf(withdrawCurrency)); return; }
            if (val > balance) { popup(withdrawCurrency + " 余额不足"); return; }
            if ("FCOIN".equals(withdrawCurrency) && !fcoinWithdrawEnabled) { popup("FC币提现暂时关闭，请等待开启"); return; }
            // The flag passed as true marks this as a withdrawal so postAction updates the today
            // flag on success.
            postAction("withdraw", ApiClient.params("amount", val, "currency", withdrawCurrency, "address", addr), true);
        } else {
            String hash = text(txHash);
            // Requires 0x and 64 hex digits, the 32-byte transaction hash format.
            if (!hash.matches("0x[a-fA-F0-9]{64}")) { popup("请输入有效的 BSC 交易哈希"); return; }
            postAction("recharge", ApiClient.params("amount", val, "tx_hash", hash, "currency", rechargeCurrency), false);
        }
    }

    /**
     * Posts an inline form action, shows progress in the status line and handles the result
     * differently for withdrawals and recharges.
     */
    private void postAction(String action, java.util.Map<String, String> params, boolean isWithdrawAction) {
        // Disabled before the request so a second tap cannot send a duplicate.
        submitBtn.setEnabled(false);
        state.setText(R.string.status_submitting);
        ApiClient.post(action, params).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                // Falls back to a generic submitted text when the server message is empty.
                String display = msg.isEmpty() ? "申请已提交" : msg;
                state.setText("");
                // 提现：标记今日已提交并刷新表单
                if (isWithdrawAction) {
                    // After a withdrawal the form is rebuilt with the warning, which also creates
                    // a new enabled button.
                    withdrawTodaySubmitted = true;
                    renderDynamic();
                }
                popup("提交成功", display);
                // Balances are reloaded so the deducted or pending amounts show up.
                loadBalance();
                // 充值：恢复按钮以便继续提交
                if (!isWithdrawAction && submitBtn != null) submitBtn.setEnabled(true);
            }
            @Override public void onError(String message) {
                state.setText("");
                popup("提交失败", message);
                if (submitBtn != null) submitBtn.setEnabled(true);
            }
        });
    }

    /**
     * Copies the current recharge address; the overload below also serves order dialogs with their
     * own address.
     */
    private void copyAddress() { copyAddress(rechargeAddress); }
    private void copyAddress(String address) {
        // Nothing is copied while the address is empty or still shows the fetching placeholder,
        // which contains the text "正在".
        if (address.isEmpty() || address.contains("正在")) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("address", address));
        popup("地址已复制");
    }

    /**
     * Single-argument form uses the generic title.
     */
    private void popup(String message) { popup("提示", message); }
    private void popup(String title, String message) {
        // No dialog is shown once the activity is finishing, since a dialog for a closing window
        // can fail to attach.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message == null ? "" : message)
                .setPositiveButton("知道了", null)
                .show();
    }

    private boolean isWithdraw() { return "withdraw".equals(mode); }

    private void records(String selectedMode) {
        Intent intent = new Intent(this, FundingRecordsActivity.class);
        intent.putExtra("mode", selectedMode);
        startActivity(intent);
    }

    /**
     * A missing key becomes "0", and text that is not a number also parses to 0, so callers treat
     * zero as absent.
     */
    private double number(JsonObject data, String key) { return parse(value(data, key, "0")); }
    /**
     * Reads a real boolean; if reading throws, the text "1" counts as true and anything else as
     * false.
     */
    private boolean bool(JsonObject data, String key) {
        try { return data.has(key) && data.get(key).getAsBoolean(); }
        catch (Exception ignored) { return "1".equals(value(data, key, "")); }
    }
    /**
     * An empty string from ApiCallback.text is replaced by the fallback.
     */
    private String value(JsonObject data, String key, String fallback) {
        String v = ApiCallback.text(data, key);
        return v.isEmpty() ? fallback : v;
    }
    /**
     * Any text that does not parse, including null, returns 0 instead of throwing.
     */
    private double parse(String value) { try { return Double.parseDouble(value); } catch (Exception e) { return 0; } }
    /**
     * A null EditText gives an empty string, so callers can read inputs before the form exists.
     */
    private String text(EditText editText) { return editText == null ? "" : editText.getText().toString().trim(); }
    /**
     * Prints four decimals and strips trailing zeros and then a bare dot: 12.5 gives "12.5000" and
     * then "12.5"; 10 gives "10.0000", "10." and then "10", because the dot stops the
     * zero-stripping from eating the integer part.
     */
    private String trimNum(double v) {
        String s = String.format(Locale.US, "%.4f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
        return s.isEmpty() ? "0" : s;
    }

    /**
     * Bold title over a muted hint, used as the heading of the inline form.
     */
    private LinearLayout head(String title, String hint) {
        LinearLayout box = linearV();
        TextView titleTv = txt(title, 16, getColor(R.color.fiss_text));
        titleTv.setTypeface(null, Typeface.BOLD);
        box.addView(titleTv);
        TextView hintTv = txt(hint, 12, getColor(R.color.fiss_muted));
        hintTv.setPadding(0, dp(6), 0, dp(12));
        box.addView(hintTv);
        return box;
    }

    /**
     * The label has weight 1, so it fills the row and pushes the bold value to the right edge.
     */
    private LinearLayout infoRow(String label, String value) {
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(5), 0, dp(5));
        row.addView(txt(label, 12, getColor(R.color.fiss_muted)), lp(0, WRAP_CONTENT, 1));
        TextView val = txt(value, 13, getColor(R.color.fiss_blue));
        val.setTypeface(null, Typeface.BOLD);
        row.addView(val);
        return row;
    }

    private TextView label(String text) {
        TextView label = txt(text, 12, getColor(R.color.fiss_text));
        label.setTypeface(null, Typeface.BOLD);
        return label;
    }

    /**
     * Single-line, rounded, with white fill; callers set their own input type where a numeric
     * keyboard is needed.
     */
    private EditText input(String hint) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setSingleLine(true);
        edit.setTextSize(13);
        edit.setPadding(dp(12), 0, dp(12), 0);
        edit.setBackground(roundRect(Color.WHITE, 8, 1, Color.rgb(226, 232, 240)));
        return edit;
    }

    /**
     * Flat tinted button used for the copy action in the recharge form.
     */
    private TextView ghostBtn(String text) {
        TextView btn = txt(text, 13, getColor(R.color.fiss_blue));
        btn.setGravity(Gravity.CENTER);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setBackground(roundRect(Color.rgb(234, 242, 255), 9, 0, 0));
        return btn;
    }

    /**
     * White rounded container with a thin border; assetCard narrows its vertical padding.
     */
    private LinearLayout card() {
        LinearLayout box = linearV();
        box.setPadding(dp(16), dp(16), dp(16), dp(16));
        box.setBackground(roundRect(Color.WHITE, 12, 1, Color.rgb(227, 232, 239)));
        return box;
    }

    private TextView assetRow(LinearLayout parent, String name, String symbol) {
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        TextView coin = txt(name, 13, Color.WHITE);
        coin.setGravity(Gravity.CENTER);
        coin.setBackground(roundRect(Color.argb(45, 255, 255, 255), 8, 0, 0));
        row.addView(coin, lp(dp(30), dp(30)));
        TextView meta = txt(symbol, 13, Color.rgb(219, 234, 254));
        meta.setPadding(dp(10), 0, 0, 0);
        row.addView(meta, lp(0, WRAP_CONTENT, 1));
        TextView val = txt("0.00", 16, Color.WHITE);
        val.setTypeface(null, Typeface.BOLD);
        row.addView(val);
        parent.addView(row);
        return val;
    }

    /**
     * Layout params with explicit margins in pixels; callers pass values already converted by dp.
     */
    private LinearLayout.LayoutParams marginLp(int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = lp(w, h);
        p.setMargins(l, t, r, b);
        return p;
    }

    /**
     * Builds the top of the wallet: gradient total card, recharge and withdraw buttons, the
     * deposit-history link and the two asset cards.
     */
    private LinearLayout buildWalletCard() {
        // This local root shadows the field of the same name; the field is set separately in
        // buildUi.
        LinearLayout root = linearV();

        // 渐变总资产卡
        LinearLayout hero = linearV();
        hero.setPadding(dp(18), dp(20), dp(18), dp(18));
        // Diagonal gradient from a lighter to a darker blue, top left to bottom right.
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(37, 99, 235), Color.rgb(30, 58, 138)});
        grad.setCornerRadius(dp(18));
        hero.setBackground(grad);
        LinearLayout heroTop = linearH();
        heroTop.setGravity(Gravity.CENTER_VERTICAL);
        heroTop.addView(txt(getString(R.string.wallet_total_usd), 12, Color.rgb(219, 234, 254)), lp(0, WRAP_CONTENT, 1));
        TextView eye = txt("👁", 13, Color.rgb(219, 234, 254));
        eye.setAlpha(0.85f);
        // Flipping the flag and redrawing at once masks or reveals every balance text together.
        eye.setOnClickListener(v -> { hideBalance = !hideBalance; refreshBalanceViews(); });
        heroTop.addView(eye);
        hero.addView(heroTop);
        totalValueTv = txt("$0.00", 34, Color.WHITE);
        totalValueTv.setTypeface(null, Typeface.BOLD);
        totalValueTv.setPadding(0, dp(8), 0, dp(10));
        hero.addView(totalValueTv);
        hero.addView(txt(getString(R.string.wallet_value_note), 11, Color.rgb(191, 219, 254)));
        root.addView(hero, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(14)));

        // 充值 / 提现操作区（点击弹窗完成）
        LinearLayout actRow = linearH();
        TextView rechargeBtn = txt(getString(R.string.wallet_recharge), 15, Color.WHITE);
        rechargeBtn.setGravity(Gravity.CENTER);
        rechargeBtn.setTypeface(null, Typeface.BOLD);
        rechargeBtn.setBackground(roundRect(getColor(R.color.fiss_primary), 14, 0, 0));
        // Both action buttons open a currency picker dialog rather than switching the inline form.
        rechargeBtn.setOnClickListener(v -> showRechargeDialog());
        TextView withdrawBtn = txt("→ " + getString(R.string.withdraw), 15, Color.WHITE);
        withdrawBtn.setGravity(Gravity.CENTER);
        withdrawBtn.setTypeface(null, Typeface.BOLD);
        withdrawBtn.setBackground(roundRect(Color.rgb(59, 130, 246), 14, 0, 0));
        withdrawBtn.setOnClickListener(v -> showWithdrawDialog());
        actRow.addView(rechargeBtn, lp(0, dp(50), 1));
        LinearLayout.LayoutParams withdrawBtnLp = lp(0, dp(50), 1);
        withdrawBtnLp.setMargins(dp(12), 0, 0, 0);
        actRow.addView(withdrawBtn, withdrawBtnLp);
        root.addView(actRow, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(14)));

        // 充值订单记录入口
        TextView depositList = txt("充值订单记录  ›", 13, getColor(R.color.fiss_primary));
        depositList.setGravity(Gravity.CENTER);
        depositList.setPadding(0, dp(12), 0, dp(12));
        depositList.setBackground(roundRect(getColor(R.color.fiss_primary_soft), 12, 0, 0));
        // Fetches the deposit orders on tap and lists them in a dialog.
        depositList.setOnClickListener(v -> showDepositHistory());
        root.addView(depositList, marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(14)));

        root.addView(sectionLabel(getString(R.string.wallet_my_assets)), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(10)));
        // The true flag makes this card own the FC price, note, amount and worth fields; the USDT
        // card below owns only the amount and worth fields.
        root.addView(assetCard(R.drawable.fc_logo, getString(R.string.wallet_fc_name), getString(R.string.wallet_fc_note), "≈ $0.0000", true), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(12)));
        root.addView(assetCard(R.drawable.usdt_logo, "USDT", getString(R.string.wallet_usdt_note), "$1.00 / 个 · BSC", false), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(12)));

        return root;
    }

    /** 钱包首页的大资产卡：图标 + 名称 + 单价，下方显示数量与美元估值。点击进入币种详情页。 */
    private LinearLayout assetCard(int iconRes, String displayName, String note, String priceLine, boolean isFc) {
        // Builds an icon-and-name row over an amount-and-worth row and stores the text views in
        // the matching FC or USDT fields.
        LinearLayout card = card();
        card.setPadding(dp(16), dp(14), dp(16), dp(14));

        // Top line: icon + name block
        LinearLayout top = linearH();
        top.setGravity(Gravity.CENTER_VERTICAL);
        android.widget.ImageView icon = new android.widget.ImageView(this);
        icon.setImageResource(iconRes);
        icon.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        top.addView(icon, lp(dp(40), dp(40)));
        LinearLayout nameBlock = linearV();
        nameBlock.setPadding(dp(12), 0, 0, 0);
        TextView nameTv = txt(displayName, 15, getColor(R.color.fiss_text));
        nameTv.setTypeface(null, Typeface.BOLD);
        TextView noteTv = txt(note, 11, getColor(R.color.fiss_primary));
        TextView priceTv = txt(priceLine, 11, getColor(R.color.fiss_muted));
        priceTv.setPadding(0, dp(2), 0, 0);
        nameBlock.addView(nameTv);
        nameBlock.addView(noteTv);
        nameBlock.addView(priceTv);
        top.addView(nameBlock, lp(0, WRAP_CONTENT, 1));
        card.addView(top);

        // Bottom line: amount + value
        LinearLayout bottom = linearH();
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(0, dp(10), 0, 0);
        TextView amountTv = txt("0.0000", 20, getColor(R.color.fiss_text));
        amountTv.setTypeface(null, Typeface.BOLD);
        bottom.addView(amountTv, lp(0, WRAP_CONTENT, 1));
        TextView worthTv = txt("$0.00", 12, getColor(R.color.fiss_muted));
        bottom.addView(worthTv);
        card.addView(bottom);

        // Calling this twice with the same flag would leave the fields pointing only at the second
        // card's views.
        if (isFc) {
            fcoinValueTv = amountTv;
            fcPriceTv = priceTv;
            fcNoteTv = noteTv;
            fcWorthTv = worthTv;
        } else {
            usdtValueTv = amountTv;
            usdtWorthTv = worthTv;
        }

        // Opens the detail screen with currency FCOIN or USDT, depending on the card.
        card.setOnClickListener(v -> {
            Intent intent = new Intent(this, TokenDetailActivity.class);
            intent.putExtra("currency", isFc ? "FCOIN" : "USDT");
            startActivity(intent);
        });
        return card;
    }

    private LinearLayout tokenRow(String badge, String name, String price) {
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(12), 0, dp(12));
        TextView icon = txt(badge, 18, getColor(R.color.fiss_text));
        icon.setGravity(Gravity.CENTER);
        row.addView(icon, lp(dp(36), dp(36)));
        LinearLayout info = linearV();
        info.setPadding(dp(10), 0, 0, 0);
        TextView nameTv = txt(name, 14, getColor(R.color.fiss_text));
        nameTv.setTypeface(null, Typeface.BOLD);
        TextView priceTv = txt(price, 11, getColor(R.color.fiss_muted));
        info.addView(nameTv);
        info.addView(priceTv);
        row.addView(info, lp(0, WRAP_CONTENT, 1));
        tokenRowPriceTv = priceTv;
        TextView value = txt("0.0000", 15, getColor(R.color.fiss_text));
        value.setTypeface(null, Typeface.BOLD);
        row.addView(value);
        tokenRowValue = value;
        return row;
    }

    private TextView primaryAction(String text) {
        TextView btn = txt(text, 15, Color.WHITE);
        btn.setGravity(Gravity.CENTER);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setBackground(roundRect(getColor(R.color.fiss_primary), 14, 0, 0));
        return btn;
    }

    private TextView outlineAction(String text) {
        TextView btn = txt(text, 15, getColor(R.color.fiss_primary));
        btn.setGravity(Gravity.CENTER);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setBackground(roundRect(getColor(R.color.fiss_primary_soft), 14, 0, 0));
        return btn;
    }

    private View thinDivider() {
        View v = new View(this);
        v.setBackgroundColor(getColor(R.color.fiss_divider));
        return v;
    }

    /** 一键充值：先选币种，再填数量，生成专属充值金额订单。 */
    private void showRechargeDialog() {
        // Index 0 maps to FCOIN and index 1 to USDT, so the order of the two labels must stay in
        // step with this mapping.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.wallet_recharge))
                .setItems(new String[]{"FC币", "USDT"}, (d, which) -> showRechargeForm(which == 0 ? "FCOIN" : "USDT"))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void showWithdrawDialog() {
        // Uses the same label-to-currency mapping as the recharge picker before opening the
        // withdraw form.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.withdraw))
                .setItems(new String[]{"FC币", "USDT"}, (d, which) -> showWithdrawFormDialog(which == 0 ? "FCOIN" : "USDT"))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    // ===== 专属金额充值 =====

    private void showRechargeForm(String currency) {
        // Asks for an amount and creates a deposit order for the chosen currency.
        LinearLayout box = dialogContent();
        EditText amountEdit = input("充值数量（" + ("FCOIN".equals(currency) ? "FC" : "USDT") + "）");
        amountEdit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        box.addView(amountEdit, marginLp(MATCH_PARENT, dp(48), 0, dp(10), 0, 0));
        box.addView(txt("下单后会生成一个专属金额，必须一分不差地转入该金额，转错金额无法自动到账。", 11, getColor(R.color.fiss_muted)));

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("充值 " + ("FCOIN".equals(currency) ? "FC币" : "USDT"))
                .setView(box)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton("生成订单", null)
                .create();
        // The positive button gets its listener only after showing, replacing the default one, so
        // an invalid amount shows a popup while the form stays open.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            double val = parse(text(amountEdit));
            if (val <= 0) { popup("请输入有效的充值数量"); return; }
            // Dismissed before the request; the order dialog opens only once the server answers.
            dlg.dismiss();
            // The server expects the code "FC" here, not the "FCOIN" used elsewhere in this class.
            ApiClient.post("fc_deposit_create", ApiClient.params("currency", "FCOIN".equals(currency) ? "FC" : "USDT", "amount", val)).enqueue(new ApiCallback() {
                @Override public void onSuccess(JsonObject data, String msg) { showDepositOrder(data); }
                @Override public void onError(String message) { popup("下单失败", message); }
            });
        }));
        dlg.show();
    }

    /**
     * Shows a created order: the exact amount to pay, a QR image of the address, a copy action and
     * a ten-minute countdown, and polls the order until it is paid.
     */
    private void showDepositOrder(JsonObject data) {
        String orderId = value(data, "order_id", "");
        // When the response carries no address, the general recharge address is used.
        String address = value(data, "address", rechargeAddress);
        // The pay amount is fixed to two decimals because the user must send exactly this figure.
        String payAmount = String.format(Locale.US, "%.2f", number(data, "pay_amount"));
        String creditAmount = trimNum(number(data, "credit_amount"));
        String currencyCode = value(data, "currency", "USDT");

        LinearLayout box = dialogContent();
        TextView warn = txt("请务必准确转入 " + payAmount + " " + currencyCode, 15, getColor(R.color.fiss_danger));
        warn.setTypeface(null, Typeface.BOLD);
        box.addView(warn);
        TextView tip = txt("转入其它金额或少于该金额，系统无法自动识别，将不会到账。", 11, getColor(R.color.fiss_muted));
        tip.setPadding(0, dp(6), 0, dp(10));
        box.addView(tip);

        android.widget.ImageView qr = new android.widget.ImageView(this);
        qr.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        try {
            // The address is URL-encoded and turned into an image by a remote QR service that
            // Glide loads; an encoding error leaves the image empty.
            String url = "https://api.qrserver.com/v1/create-qr-code/?size=360x360&margin=10&data=" + java.net.URLEncoder.encode(address, "UTF-8");
            com.bumptech.glide.Glide.with(this).load(url).into(qr);
        } catch (Exception ignored) {
        }
        LinearLayout qrBox = linearH();
        qrBox.setGravity(Gravity.CENTER);
        qrBox.addView(qr, lp(dp(170), dp(170)));
        box.addView(qrBox);

        TextView addrTv = txt(address, 11, getColor(R.color.fiss_text));
        addrTv.setTextIsSelectable(true);
        addrTv.setGravity(Gravity.CENTER);
        addrTv.setPadding(0, dp(8), 0, dp(6));
        box.addView(addrTv);
        TextView copy = txt("复制地址", 12, getColor(R.color.fiss_primary));
        copy.setGravity(Gravity.CENTER);
        copy.setOnClickListener(v -> copyAddress(address));
        box.addView(copy);
        // Starting text; the ticker below replaces it within the first tick.
        TextView timer = txt("有效期 10:00", 12, getColor(R.color.fiss_muted));
        timer.setGravity(Gravity.CENTER);
        timer.setPadding(0, dp(10), 0, 0);
        box.addView(timer);

        new AlertDialog.Builder(this)
                .setTitle("充值订单")
                .setView(box)
                .setPositiveButton("关闭", null)
                .create().show();

        // countdown + status polling
        final long expiryMs = System.currentTimeMillis() + 10 * 60 * 1000L;
        // Both the countdown and the poller run on the main thread so they can update views
        // directly.
        final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        Runnable ticker = new Runnable() {
            @Override public void run() {
                long left = expiryMs - System.currentTimeMillis();
                // The countdown stops rescheduling once the 10-minute window ends or the dialog is closed.
                if (left <= 0) { timer.setText("订单已超时，请重新下单"); return; }
                // Minutes and seconds come from the milliseconds left: 125,400 ms gives 2 and 5,
                // shown as "02:05".
                timer.setText(String.format(Locale.US, "有效期 %02d:%02d", left / 60000, (left % 60000) / 1000));
                if (timer.isShown()) handler.postDelayed(this, 1000);
            }
        };
        // The first tick runs at once, then once per second while the dialog is shown.
        handler.post(ticker);
        // Checks the order every 5 s. It stops on "paid", on any status other than "pending", when
        // a request fails, or once the dialog is closed.
        Runnable poller = new Runnable() {
            @Override public void run() {
                // Inside the anonymous callback this refers to the callback, so the poller is kept
                // in self to reschedule itself.
                Runnable self = this;
                ApiClient.post("fc_deposit_status", ApiClient.params("order_id", orderId)).enqueue(new ApiCallback() {
                    @Override public void onSuccess(JsonObject d, String m) {
                        String status = value(d, "status", "");
                        if ("paid".equals(status)) {
                            // A payment shows the credited amount captured when the order was
                            // created and reloads balances.
                            popup("到账成功", "已到账 " + creditAmount + " " + currencyCode);
                            loadBalance();
                        } else if ("pending".equals(status) && timer.isShown() && System.currentTimeMillis() < expiryMs + 10 * 60 * 1000L) {
                            handler.postDelayed(self, 5000);
                        }
                    }
                    @Override public void onError(String message) { }
                });
            }
        };
        // The first status check waits five seconds.
        handler.postDelayed(poller, 5000);
    }

    // ===== 提现（弹窗） =====

    private void showWithdrawFormDialog(String currency) {
        // Withdraw form in a dialog for FC or USDT, validated locally before posting.
        boolean isFc = "FCOIN".equals(currency);
        // The minimum and the balance are read once when the dialog opens, so a balance refresh
        // meanwhile does not change what the checks use.
        double minimum = isFc ? fcoinWithdrawMin : usdtWithdrawMin;
        double balance = isFc ? fcoinBalance : usdtBalance;
        LinearLayout box = dialogContent();
        // The FC balance is printed through trimNum and the USDT balance with two decimals; the
        // fee shows 0 for FC.
        box.addView(txt(String.format(Locale.US, "可提现 %s %s · 最低 %s %s · 手续费 %s%%",
                isFc ? trimNum(balance) : String.format(Locale.US, "%.2f", balance), isFc ? "FC" : "USDT",
                trimNum(minimum), isFc ? "FC" : "USDT",
                isFc ? "0" : trimNum(withdrawFeeRate * 100)), 11, getColor(R.color.fiss_muted)));
        EditText amountIn = input("提现金额");
        amountIn.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        box.addView(amountIn, marginLp(MATCH_PARENT, dp(48), 0, dp(10), 0, 0));
        EditText addrIn = input("BSC 提现地址（0x 开头）");
        box.addView(addrIn, marginLp(MATCH_PARENT, dp(48), 0, dp(10), 0, 0));
        if (isFc && !fcoinWithdrawEnabled) {
            TextView off = txt("FC币提现暂时关闭", 11, getColor(R.color.fiss_danger));
            off.setPadding(0, dp(4), 0, 0);
            box.addView(off);
        }
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("提现 " + (isFc ? "FC币" : "USDT"))
                .setView(box)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton("提交提现", null)
                .create();
        // As in the recharge form, the overridden button keeps the dialog open when a check fails.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            double val = parse(text(amountIn));
            String addr = text(addrIn);
            // Checks run in this order: a positive amount, the FC switch, the minimum, the
            // balance, then the address format.
            if (val <= 0) { popup("请输入有效金额"); return; }
            if (isFc && !fcoinWithdrawEnabled) { popup("FC币提现暂时关闭，请等待开启"); return; }
            if (val < minimum) { popup("最低提现 " + trimNum(minimum) + (isFc ? " FC" : " USDT")); return; }
            if (val > balance) { popup("余额不足"); return; }
            if (!addr.matches("0x[a-fA-F0-9]{40}")) { popup("请输入有效的 BSC 地址"); return; }
            dlg.dismiss();
            // Only a fully valid form reaches the request.
            doWithdraw(val, currency, addr);
        }));
        dlg.show();
    }

    /**
     * Shared padded column for the dialog bodies; there is no bottom padding so the dialog buttons
     * sit close.
     */
    private LinearLayout dialogContent() {
        LinearLayout box = linearV();
        box.setPadding(dp(20), dp(8), dp(20), 0);
        return box;
    }

    private void doFcoinPurchase(double usdtToSpend) {
        ApiClient.post("fcoin_purchase_submit", ApiClient.params("amount", usdtToSpend)).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                double fcGot = number(data, "fcoin_amount");
                popup("充值成功", String.format(Locale.US, "已扣除 %s USDT，到账 %s FC", trimNum(number(data, "usdt_amount")), trimNum(fcGot)));
                loadBalance();
            }
            @Override public void onError(String message) { popup("充值失败", message); }
        });
    }

    private void doUsdtRecharge(double amount, String hash) {
        ApiClient.post("recharge", ApiClient.params("amount", amount, "tx_hash", hash)).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                popup("充值", msg == null || msg.isEmpty() ? "已提交" : msg);
                loadBalance();
            }
            @Override public void onError(String message) { popup("充值失败", message); }
        });
    }

    /**
     * Posts the withdrawal from the dialog and reloads balances on success; the server's message
     * is shown when present.
     */
    private void doWithdraw(double amount, String currency, String addr) {
        ApiClient.post("withdraw", ApiClient.params("amount", amount, "currency", currency, "address", addr)).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                popup("提现", msg == null || msg.isEmpty() ? "申请已提交" : msg);
                loadBalance();
            }
            @Override public void onError(String message) { popup("提现失败", message); }
        });
    }

    /** 充值订单记录列表 */
    private void showDepositHistory() {
        // Fetches the deposit orders and shows each as a tappable row with its amount, creation
        // time and status.
        ApiClient.post("fc_deposit_list", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                LinearLayout box = linearV();
                box.setPadding(dp(20), dp(8), dp(20), dp(8));
                JsonArray list = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : new JsonArray();
                // An empty or missing list shows a single no-orders line instead of rows.
                if (list.size() == 0) box.addView(txt("暂无充值订单", 13, getColor(R.color.fiss_muted)));
                for (int i = 0; i < list.size(); i++) {
                    JsonObject o = list.get(i).getAsJsonObject();
                    String status = value(o, "status", "");
                    // Any status other than paid or pending, including an empty one, gets the
                    // third label.
                    String statusText = "paid".equals(status) ? "已到账" : ("pending".equals(status) ? "待支付" : "已过期");
                    int color = "paid".equals(status) ? getColor(R.color.fiss_success) : ("pending".equals(status) ? getColor(R.color.fiss_primary) : getColor(R.color.fiss_muted));
                    LinearLayout row = linearH();
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(0, dp(9), 0, dp(9));
                    LinearLayout info = linearV();
                    info.addView(txt(value(o, "currency", "USDT") + " " + String.format(Locale.US, "%.2f", number(o, "pay_amount")), 13, getColor(R.color.fiss_text)));
                    info.addView(txt(value(o, "created_at", ""), 10, getColor(R.color.fiss_muted)));
                    row.addView(info, lp(0, WRAP_CONTENT, 1));
                    row.addView(txt(statusText, 12, color));
                    // Every field is copied into final locals, then passed with this activity to
                    // the row's click listener.
                    final String oid = value(o, "id", ""), oc = value(o, "currency", "USDT");
                    final double opay = number(o, "pay_amount"), ocredit = number(o, "credit_amount");
                    final String ocreated = value(o, "created_at", ""), otx = value(o, "tx_hash", ""), oexp = value(o, "expires_at", "");
                    row.setOnClickListener(new FundingClickListener(FundingActivity.this, oid, oc, opay, ocredit, statusText, ocreated, otx, oexp));
                    box.addView(row);
                }
                // FundingActivity.this is needed because plain this inside the callback refers to
                // the callback object.
                new AlertDialog.Builder(FundingActivity.this).setTitle("充值订单记录").setView(box).setPositiveButton("关闭", null).show();
            }
            @Override public void onError(String message) { popup("加载失败", message); }
        });
    }

    /**
     * Package-private, so code in the same package can open the detail of one order from its
     * captured fields.
     */
    void showDepositDetail(String orderId, String currency, double payAmount, double creditAmount,
                                   String statusText, String createdAt, String txHash, String expiresAt) {
        LinearLayout box = linearV();
        box.setPadding(dp(20), dp(6), dp(20), dp(6));
        box.addView(txt("订单号：" + orderId, 12, getColor(R.color.fiss_muted)));
        box.addView(txt("币种：" + currency, 13, getColor(R.color.fiss_text)));
        TextView payTv = txt(String.format(Locale.US, "应转金额：%.2f", payAmount), 15, getColor(R.color.fiss_text));
        payTv.setTypeface(null, Typeface.BOLD);
        payTv.setPadding(0, dp(6), 0, 0);
        box.addView(payTv);
        box.addView(txt(String.format(Locale.US, "到账金额：%.2f", creditAmount), 13, getColor(R.color.fiss_text)));
        // The colour is chosen by comparing the displayed status label, so it depends on the exact
        // labels set in showDepositHistory.
        int color = "已到账".equals(statusText) ? getColor(R.color.fiss_success) : ("待支付".equals(statusText) ? getColor(R.color.fiss_primary) : getColor(R.color.fiss_muted));
        TextView statusTv = txt("状态：" + statusText, 13, color);
        statusTv.setTypeface(null, Typeface.BOLD);
        box.addView(statusTv);
        box.addView(txt("创建时间：" + createdAt, 12, getColor(R.color.fiss_muted)));
        // A missing hash shows a not-yet-matched note.
        box.addView(txt("交易哈希：" + (txHash == null || txHash.isEmpty() ? "尚未匹配" : txHash), 11, getColor(R.color.fiss_muted)));

        // The payment block, with address, QR image and countdown, appears only for orders still
        // waiting for payment.
        if ("待支付".equals(statusText)) {
            TextView addrLabel = txt("收款地址（BSC / BEP-20）", 11, getColor(R.color.fiss_muted));
            addrLabel.setPadding(0, dp(12), 0, 0);
            box.addView(addrLabel);
            // Uses the general recharge address, not an address stored with the order.
            TextView addrTv = txt(rechargeAddress.isEmpty() ? "正在获取…" : rechargeAddress, 11, getColor(R.color.fiss_text));
            addrTv.setTextIsSelectable(true);
            addrTv.setPadding(0, dp(4), 0, 0);
            box.addView(addrTv);
            TextView copyBtn = txt("复制地址", 12, getColor(R.color.fiss_primary));
            copyBtn.setPadding(0, dp(6), 0, dp(6));
            copyBtn.setOnClickListener(v -> copyAddress());
            box.addView(copyBtn);

            android.widget.ImageView qr = new android.widget.ImageView(this);
            qr.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            try {
                // Same QR approach as the order dialog, at a smaller size and margin.
                String url = "https://api.qrserver.com/v1/create-qr-code/?size=320x320&margin=8&data=" +
                        java.net.URLEncoder.encode(rechargeAddress, "UTF-8");
                com.bumptech.glide.Glide.with(this).load(url).into(qr);
            } catch (Exception ignored) {}
            LinearLayout qrBox = linearH();
            qrBox.setGravity(Gravity.CENTER);
            qrBox.setPadding(0, dp(6), 0, 0);
            qrBox.addView(qr, lp(dp(150), dp(150)));
            box.addView(qrBox);

            TextView hint = txt("请务必转入上面的准确金额，转错无法自动到账", 11, getColor(R.color.fiss_danger));
            hint.setPadding(0, dp(6), 0, 0);
            box.addView(hint);

            TextView timer = txt("", 12, getColor(R.color.fiss_primary));
            timer.setGravity(Gravity.CENTER);
            timer.setPadding(0, dp(8), 0, 0);
            box.addView(timer);

            // The expiry text is read as Asia/Shanghai local time; if it is missing or malformed,
            // expiryMs stays 0 and no countdown is shown.
            long expiryMs = 0;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
                expiryMs = sdf.parse(expiresAt).getTime();
            } catch (Exception ignored) {}
            if (expiryMs > 0) {
                final long exp = expiryMs;
                final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                // A one-element array lets the lambda refer to itself, which a lambda cannot do
                // through its own variable.
                final Runnable[] ticker = new Runnable[1];
                ticker[0] = () -> {
                    long left = exp - System.currentTimeMillis();
                    if (left <= 0) {
                        timer.setText("订单已过期，请重新下单");
                        timer.setTextColor(getColor(R.color.fiss_danger));
                    } else {
                        timer.setText(String.format(Locale.US, "剩余支付时间 %02d:%02d",
                                left / 60000, (left % 60000) / 1000));
                        // Rescheduling stops once the timer is no longer shown, so a closed dialog
                        // ends the countdown; at expiry the text turns red and ticking stops.
                        if (timer.isShown()) handler.postDelayed(ticker[0], 1000);
                    }
                };
                handler.post(ticker[0]);
            }
        }

        // Wrapped in a scroll view because the pending layout with its QR image can be taller than
        // the dialog.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        new AlertDialog.Builder(this).setTitle("订单详情").setView(scroll).setPositiveButton("知道了", null).show();
    }
}
