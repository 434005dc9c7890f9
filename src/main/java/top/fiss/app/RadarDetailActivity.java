/*
 * Shows one pool, named by the intent extra "pool": a token summary fetched once and a candle
 * chart fetched again each time a timeframe button is tapped. load() fills contract, which copy()
 * and trade() depend on; both do nothing until it is non-empty. kline() stores the chosen
 * timeframe in a field before requesting, and its callbacks compare against that field so only the
 * latest selection touches the chart. Both requests write to the same status line, so whichever
 * finishes last decides what it shows.
 */
package top.fiss.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

public class RadarDetailActivity extends BaseActivity {
    /**
     * contract starts empty so copy and trade are no-ops before the token loads; timeframe's
     * default is what onCreate passes to the first kline call.
     */
    private String pool, contract = "", timeframe = "1h";
    private TextView head, stats, address, state;
    private KlineView chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar_detail);
        pool = getIntent().getStringExtra("pool");
        head = findViewById(R.id.radar_detail_head);
        stats = findViewById(R.id.radar_detail_stats);
        address = findViewById(R.id.radar_detail_address);
        state = findViewById(R.id.radar_detail_state);
        chart = findViewById(R.id.radar_kline);
        findViewById(R.id.radar_detail_back).setOnClickListener(v -> finish());
        findViewById(R.id.radar_tf_5m).setOnClickListener(v -> kline("5m"));
        findViewById(R.id.radar_tf_15m).setOnClickListener(v -> kline("15m"));
        findViewById(R.id.radar_tf_1h).setOnClickListener(v -> kline("1h"));
        findViewById(R.id.radar_tf_4h).setOnClickListener(v -> kline("4h"));
        findViewById(R.id.radar_tf_1d).setOnClickListener(v -> kline("1d"));
        address.setOnClickListener(v -> copy());
        findViewById(R.id.radar_detail_trade).setOnClickListener(v -> trade());
        // Both requests run at the same time, and each clears the status line on success.
        load();
        kline(timeframe);
    }

    private void load() {
        state.setText(R.string.status_loading_coin);
        ApiClient.get("community_radar_token", ApiClient.params("pool", pool)).enqueue(new ApiCallback() {
            public void onSuccess(JsonObject payload, String message) {
                // With no usable "address" the contract stays empty, which leaves the copy and
                // trade actions disabled.
                contract = value(payload, "address", "");
                // The display name falls back from token_name to name to nothing; pct turns
                // "3.456" into "+3.46%".
                head.setText(value(payload, "symbol", "--") + " · " + value(payload, "token_name", value(payload, "name", "")) + "\n$" + value(payload, "price", "0") + "   " + pct(value(payload, "change_h24", "0")) + "\n5m " + pct(value(payload, "change_m5", "0")) + "   1h " + pct(value(payload, "change_h1", "0")) + "   6h " + pct(value(payload, "change_h6", "0")) + "   24h " + pct(value(payload, "change_h24", "0")));
                // Market cap falls back to fdv when market_cap is missing or empty.
                stats.setText("流动性  " + money(value(payload, "liquidity", "0")) + "\n24h 交易量  " + money(value(payload, "volume_h24", "0")) + "\n市值  " + money(value(payload, "market_cap", value(payload, "fdv", "0"))));
                address.setText("合约地址（点击复制）\n" + (contract.isEmpty() ? "--" : contract));
                state.setText("");
            }
            public void onError(String message) { state.setText(message); }
        });
    }
    private void kline(String value) {
        // Setting the field before the request makes any reply still in flight for an earlier
        // timeframe fail the check in its callback.
        timeframe = value;
        state.setText("正在加载 " + value + " K 线...");
        ApiClient.get("community_radar_kline", ApiClient.params("pool", pool, "tf", timeframe)).enqueue(new ApiCallback() {
            public void onSuccess(JsonObject payload, String message) {
                // A reply for a timeframe the user has since left is dropped.
                if (!value.equals(timeframe)) return;
                JsonArray list = payload.has("list") ? payload.getAsJsonArray("list") : new JsonArray();
                JsonArray ordered = new JsonArray();
                // Copies the rows back to front, so a reply of [c, b, a] reaches the chart as [a,
                // b, c].
                for (int index = list.size() - 1; index >= 0; index--) ordered.add(list.get(index));
                chart.setItems(ordered);
                state.setText("");
            }
            // On an error for the current timeframe the chart is emptied, so candles from the
            // previous timeframe do not stay under the new one.
            public void onError(String message) { if (!value.equals(timeframe)) return; chart.setItems(new JsonArray()); state.setText(message); }
        });
    }
    private void copy() {
        if (contract.isEmpty()) return;
        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("contract", contract));
        state.setText(R.string.status_contract_copied);
    }
    /**
     * Abbreviates by magnitude: 2345678 gives "$2.3M", 1500 gives "$1.5K", 999.6 gives "$1000";
     * negatives fall through to the last branch, so -5000 gives "$-5000".
     */
    private String money(String value) { double n = num(value); return n >= 1000000 ? String.format(Locale.US, "$%.1fM", n / 1000000) : n >= 1000 ? String.format(Locale.US, "$%.1fK", n / 1000) : String.format(Locale.US, "$%.0f", n); }
    /**
     * Any text that does not parse, including an empty string or null, counts as 0.
     */
    private static double num(String value) { try { return Double.parseDouble(value); } catch (Exception e) { return 0; } }
    /**
     * Always shows a sign and two decimals: "-0.5" gives "-0.50%", "0" gives "+0.00%".
     */
    static String pct(String value) { return String.format(Locale.US, "%+.2f%%", num(value)); }
    private void trade() {
        if (contract.isEmpty()) return;
        // The contract is appended to the query unencoded.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pancakeswap.finance/swap?outputCurrency=" + contract)));
    }
    /**
     * An empty string from ApiCallback.text is treated as absent and replaced by the fallback.
     */
    private String value(JsonObject object, String key, String fallback) { String value = ApiCallback.text(object, key); return value.isEmpty() ? fallback : value; }
}
