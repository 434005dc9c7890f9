/*
 * Shows one product's redemption form and submits the redemption request for it, using the product
 * id, type, price and balance that arrive as intent extras. The type picks which input group is
 * visible and, in submit, which fields are checked and sent. Only the cash type queries the server
 * on open, filling a spinner of Alipay payout accounts whose positions map to accountIds.
 * Submitting checks the balance and the fields first, then posts "community_redeem" with the
 * submit button disabled. It finishes the screen shortly after success, or re-enables the button
 * and shows a dialog on failure.
 */
package top.fiss.app;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RedeemActivity extends BaseActivity {
    private String productId;
    private String type;
    private double price;
    private double points;
    private TextView status;
    private Spinner accounts;
    /**
     * Server ids of the listed Alipay accounts, kept index-aligned with the spinner labels because
     * loadAccounts appends one id and one label in the same loop step; submit reads it by the
     * spinner's selected position.
     */
    private final List<String> accountIds = new ArrayList<>();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_redeem);
        productId = getIntent().getStringExtra("product_id");
        type = getIntent().getStringExtra("type");
        // Missing extras default to 0, so with neither extra set the check in submit passes (0 < 0
        // is false).
        price = getIntent().getDoubleExtra("price", 0);
        points = getIntent().getDoubleExtra("points", 0);
        ((TextView) findViewById(R.id.redeem_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.redeem_price)).setText(price + " FC币，可用 " + points);
        status = findViewById(R.id.redeem_status);
        accounts = findViewById(R.id.redeem_accounts);
        findViewById(R.id.redeem_back).setOnClickListener(v -> finish());
        findViewById(R.id.redeem_submit).setOnClickListener(v -> submit());
        // Exactly one group is shown for the four known types; any other value hides all four.
        findViewById(R.id.redeem_cash_group).setVisibility("cash".equals(type) ? View.VISIBLE : View.GONE);
        findViewById(R.id.redeem_physical_group).setVisibility("physical".equals(type) ? View.VISIBLE : View.GONE);
        findViewById(R.id.redeem_phone_group).setVisibility("phone".equals(type) ? View.VISIBLE : View.GONE);
        findViewById(R.id.redeem_digital_group).setVisibility("digital".equals(type) ? View.VISIBLE : View.GONE);
        if ("cash".equals(type)) loadAccounts();
    }

    /**
     * Returns the trimmed text, so input made only of spaces counts as empty in submit's checks.
     */
    private String field(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void loadAccounts() {
        ApiClient.get("community_accounts", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                List<String> labels = new ArrayList<>();
                // An absent "list" key is treated as an empty list, which leaves the spinner empty
                // and shows the bind-Alipay message.
                JsonArray list = data.has("list") ? data.getAsJsonArray("list") : new JsonArray();
                accountIds.clear();
                for (JsonElement e : list) {
                    if (!e.isJsonObject()) continue;
                    JsonObject o = e.getAsJsonObject();
                    String channel = text(o, "channel");
                    // Entries on any other channel are skipped for both lists, so accountIds and
                    // labels stay the same length. A label is "支付宝", then " · holder" if a holder
                    // name is present, then " · account", or " · 收款码" when the account text is
                    // empty.
                    if (!"alipay".equals(channel)) continue;
                    accountIds.add(text(o, "id"));
                    String account = text(o, "account"), holder = text(o, "holder_name");
                    labels.add("支付宝" + (holder.isEmpty() ? "" : " · " + holder) + (account.isEmpty() ? " · 收款码" : " · " + account));
                }
                accounts.setAdapter(new ArrayAdapter<>(RedeemActivity.this, android.R.layout.simple_spinner_dropdown_item, labels));
                if (labels.isEmpty()) status.setText(R.string.error_bind_alipay);
            }
            @Override public void onError(String msg) { status.setText(msg); }
        });
    }

    private void submit() {
        // Compares against the balance passed in the intent when this screen opened; it is not
        // queried again here.
        if (points < price) { status.setText(R.string.error_insufficient_points); return; }
        Map<String, String> p = ApiClient.params("product_id", productId);
        if ("cash".equals(type)) {
            int pos = accounts.getSelectedItemPosition();
            // Also covers the spinner reporting no selection (a negative position) and a position
            // beyond the loaded ids.
            if (accountIds.isEmpty() || pos < 0 || pos >= accountIds.size()) { status.setText(R.string.error_bind_alipay); return; }
            p.put("account_id", accountIds.get(pos));
        } else if ("physical".equals(type)) {
            String name = field(R.id.redeem_name), phone = field(R.id.redeem_phone), province = field(R.id.redeem_province), city = field(R.id.redeem_city), county = field(R.id.redeem_district), address = field(R.id.redeem_address);
            if (name.isEmpty() || phone.isEmpty() || province.isEmpty() || city.isEmpty() || county.isEmpty() || address.isEmpty()) { status.setText(R.string.error_shipping_info); return; }
            // The county field is sent under the key "district".
            p.put("name", name); p.put("phone", phone); p.put("province", province); p.put("city", city); p.put("district", county); p.put("address", address);
        } else if ("phone".equals(type)) {
            String name = field(R.id.redeem_phone_name), phone = field(R.id.redeem_topup_phone);
            if (name.isEmpty() || phone.isEmpty()) { status.setText(R.string.error_name_phone); return; }
            p.put("name", name); p.put("phone", phone);
        } else {
            // Reached by "digital" and by every type other than cash, physical and phone, so each
            // of those must pass the email pattern check.
            String email = field(R.id.redeem_email);
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { status.setText(R.string.error_invalid_email); return; }
            p.put("email", email);
        }
        status.setText(R.string.status_submitting_exchange);
        // Disabled until the request fails, so a second tap sends no second redemption.
        findViewById(R.id.redeem_submit).setEnabled(false);
        ApiClient.post("community_redeem", p).enqueue(new ApiCallback() {
            // An empty server message is replaced by a default text; the 600 ms delay keeps that
            // text on screen before the activity closes.
            @Override public void onSuccess(JsonObject data, String msg) { status.setText(msg.isEmpty()?"兑换申请已提交":msg); status.postDelayed(RedeemActivity.this::finish, 600); }
            @Override public void onError(String msg) {
                if (msg == null || msg.isEmpty()) msg = "兑换失败，请稍后重试";
                // Re-enabled only on error; after success the button stays disabled until the
                // screen finishes.
                findViewById(R.id.redeem_submit).setEnabled(true);
                status.setText(msg);
                new AlertDialog.Builder(RedeemActivity.this)
                        .setTitle("兑换失败")
                        .setMessage(msg)
                        .setPositiveButton("知道了", null)
                        .show();
            }
        });
    }
}
