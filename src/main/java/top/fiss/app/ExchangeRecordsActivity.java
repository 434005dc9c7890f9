/*
 * Shows exchange history records fetched from the "fiss_exchange_history" endpoint as a list with
 * one card per record. onCreate binds the shared list layout and starts load. load clears the
 * list, shows a loading state and sends the request. The success callback passes each object in
 * the response's "list" array to add, which reads numbers with num and text with value. The state
 * view serves as the loading, empty and error message, and is hidden only once at least one card
 * exists.
 */
package top.fiss.app;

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

public class ExchangeRecordsActivity extends BaseActivity {
    /**
     * Container that receives one card per record; it is cleared at the start of every load.
     */
    private LinearLayout list;
    private TextView state;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the generic list layout; only its title text is replaced below.
        setContentView(R.layout.activity_community_list);
        list = findViewById(R.id.community_list_items);
        state = findViewById(R.id.community_list_state);
        ((TextView) findViewById(R.id.community_list_title)).setText(R.string.title_swap_records);
        findViewById(R.id.community_list_back).setOnClickListener(v -> finish());
        load();
    }

    private void load() {
        // Clearing first keeps a repeated load from stacking cards from an earlier response.
        list.removeAllViews();
        state.setVisibility(View.VISIBLE);
        state.setText(R.string.status_loading);

        ApiClient.get("fiss_exchange_history", null)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(JsonObject data, String message) {
                        // A missing or non-array "list" is treated as an empty array, so the empty
                        // message is shown instead of the call failing.
                        JsonArray records = data.has("list") && data.get("list").isJsonArray()
                                ? data.getAsJsonArray("list")
                                : new JsonArray();
                        for (JsonElement element : records) {
                            // Entries that are not JSON objects are skipped, so the card count can
                            // be lower than the array size.
                            if (element.isJsonObject()) ExchangeRecordsActivity.this.add(element.getAsJsonObject());
                        }
                        // Visibility depends on the cards actually added, not on the array length.
                        state.setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
                        if (list.getChildCount() == 0) state.setText(R.string.status_no_swap_records);
                    }

                    @Override
                    public void onError(String error) {
                        // The error text replaces the loading message, and the list stays empty
                        // because it was cleared before the request.
                        state.setVisibility(View.VISIBLE);
                        state.setText(error);
                    }
                });
    }

    private void add(JsonObject record) {
        // A missing or unparseable amount comes back from num as 0 and shows as 0.00 rather than
        // raising an error.
        double points = num(record, "points_used");
        double unitPrice = num(record, "unit_price");
        double usdt = num(record, "amount_usdt");

        LinearLayout card = linearV();
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(roundRect(Color.WHITE, 10, 1, Color.rgb(227, 232, 239)));

        LinearLayout top = linearH();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = txt("闪兑 " + shortId(value(record, "id", "")), 13, getColor(R.color.fiss_text));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        top.addView(title, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        // The status badge has fixed text and colour; no status field is read from the record.
        TextView status = txt("已完成", 11, Color.rgb(22, 163, 74));
        status.setGravity(Gravity.CENTER);
        status.setTypeface(null, android.graphics.Typeface.BOLD);
        status.setPadding(dp(8), dp(3), dp(8), dp(3));
        status.setBackground(roundRect(Color.rgb(240, 253, 244), 6, 0, 0));
        top.addView(status);
        card.addView(top);

        TextView pointsText = txt(String.format(Locale.US, "%.2f FC币", points), 18, Color.rgb(220, 38, 38));
        pointsText.setTypeface(null, android.graphics.Typeface.BOLD);
        pointsText.setPadding(0, dp(10), 0, 0);
        card.addView(pointsText);

        TextView usdtText = txt(String.format(Locale.US, "到账 %.4f USDT", usdt), 14, Color.rgb(22, 163, 74));
        usdtText.setTypeface(null, android.graphics.Typeface.BOLD);
        usdtText.setPadding(0, dp(6), 0, 0);
        card.addView(usdtText);

        // Unit price goes through trimNum, so small prices keep up to six decimals without
        // padding, while points and USDT use a fixed two and four decimals.
        card.addView(infoRow("单价", String.format(Locale.US, "%s USDT/FC币", trimNum(unitPrice))));
        card.addView(infoRow("时间", value(record, "created_at", "-")));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin separates consecutive cards in the list.
        params.setMargins(0, 0, 0, dp(10));
        card.setLayoutParams(params);
        list.addView(card);
    }

    private LinearLayout infoRow(String label, String value) {
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(5), 0, 0);
        // A zero width with weight 1 makes the label take the spare space, which pushes the value
        // to the row's right end.
        row.addView(txt(label, 11, getColor(R.color.fiss_muted)), lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        row.addView(txt(value, 12, getColor(R.color.fiss_text)));
        return row;
    }

    private String shortId(String id) {
        if (id == null || id.isEmpty()) return "";
        // An id longer than eight characters is cut, so "abcdef123456" becomes "abcdef12"; a
        // shorter id is returned unchanged.
        return id.length() > 8 ? id.substring(0, 8) : id;
    }

    // Six decimals with trailing zeros and a dangling dot removed.
    private String trimNum(double value) {
        // For example, 10.0 formats as "10.000000", loses its trailing zeros to become "10.", then
        // loses the dot to give "10". The zeros before the dot survive because the dot ends the
        // match.
        String s = String.format(Locale.US, "%.6f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
        return s.isEmpty() ? "0" : s;
    }

    private String value(JsonObject object, String key, String fallback) {
        String value = ApiCallback.text(object, key);
        // Empty text is replaced by the fallback, so a blank time shows "-" and a blank id leaves
        // the title with no id.
        return value.isEmpty() ? fallback : value;
    }

    private double num(JsonObject object, String key) {
        try {
            // An absent key, a JSON null or a null object gives 0.
            if (object == null || !object.has(key) || object.get(key).isJsonNull()) return 0;
            return object.get(key).getAsDouble();
        } catch (Exception e) {
            // Any failure from getAsDouble, such as a non-numeric value, also gives 0.
            return 0;
        }
    }
}
