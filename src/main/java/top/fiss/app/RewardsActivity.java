/*
 * Builds the redemption catalogue screen in code, then loads the user's balance and the product
 * list in two independent requests. Products are laid out two per row as cards; tapping a card or
 * its button checks the price against the loaded balance and, if it is affordable, starts
 * RedeemActivity with the product's id, title, type, price and the current balance as extras. The
 * balance shown at the top also includes pending points when the server reports any. A bottom link
 * opens RecordsActivity in "orders" mode. The points field is the only state shared between the
 * balance request and the redeem check.
 */
package top.fiss.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

public class RewardsActivity extends BaseActivity {
    private LinearLayout grid;
    private TextView state, balance;
    /**
     * Filled asynchronously and stays 0 until community_points succeeds; an error there only shows
     * in the balance line. Until then openRedeem rejects every product with a price above 0.
     */
    private double points;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUi();
        loadPoints();
        loadProducts();
    }

    private void buildUi() {
        LinearLayout root = linearV(); root.setPadding(dp(14), dp(18), dp(14), dp(18));
        root.setBackgroundColor(getColor(R.color.fiss_bg));
        LinearLayout top = linearH(); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = txt("‹", 34, getColor(R.color.fiss_blue)); back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish()); top.addView(back, lp(dp(44), dp(58)));
        LinearLayout titleBlock = linearV();
        TextView eyebrow = txt("FISS REDEEM", 10, getColor(R.color.fiss_muted)); eyebrow.setLetterSpacing(.12f);
        TextView t = txt("FC币兑换", 22, getColor(R.color.fiss_text)); t.setTypeface(null, android.graphics.Typeface.BOLD); t.setPadding(0, dp(4), 0, 0);
        titleBlock.addView(eyebrow); titleBlock.addView(t);
        top.addView(titleBlock, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        balance = txt("0.00 FC币", 12, getColor(R.color.fiss_blue)); balance.setGravity(Gravity.CENTER); balance.setTypeface(null, android.graphics.Typeface.BOLD);
        balance.setPadding(dp(10), dp(7), dp(10), dp(7)); balance.setBackground(roundRect(Color.WHITE, 7, 1, Color.rgb(219,227,238)));
        top.addView(balance); root.addView(top, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(74)));
        TextView notice = txt("使用 FC币兑换精选权益，兑换前请确认账户信息。", 13, getColor(R.color.fiss_muted));
        notice.setPadding(dp(12), dp(11), dp(12), dp(11)); notice.setBackground(roundRect(Color.WHITE, 9, 1, Color.rgb(227,232,239)));
        root.addView(notice, marginLp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(12)));
        state = txt("", 13, getColor(R.color.fiss_muted)); state.setGravity(Gravity.CENTER); state.setPadding(0, dp(34), 0, dp(34));
        root.addView(state, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scroll view takes the weighted leftover height, so the header, notice and orders
        // link stay fixed while the card grid scrolls.
        ScrollView sv = new ScrollView(this); grid = linearV(); sv.addView(grid);
        root.addView(sv, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView records = txt("兑换订单  ›", 14, getColor(R.color.fiss_blue)); records.setGravity(Gravity.CENTER_VERTICAL); records.setTypeface(null, android.graphics.Typeface.BOLD);
        records.setPadding(dp(14), 0, dp(14), 0); records.setBackground(roundRect(Color.WHITE, 9, 1, Color.rgb(227,232,239)));
        records.setOnClickListener(v -> openRecords("orders")); root.addView(records, marginLp(ViewGroup.LayoutParams.MATCH_PARENT, dp(52), 0, dp(8), 0, 0));
        setContentView(root);
    }

    private void loadPoints() {
        ApiClient.get("community_points", null).enqueue(new ApiCallback() {
            // Missing or non-numeric fields read as 0 through doubleNum. With available 12.5 and
            // pending 0 the line reads "12.50 FC币"; with pending 3 it reads "12.50 有效 / 3.00 待结算".
            // Locale.US keeps a dot as the decimal mark.
            @Override public void onSuccess(JsonObject d, String m) { points = doubleNum(d, "available"); double pending = doubleNum(d, "pending"); balance.setText(pending > 0 ? String.format(Locale.US, "%.2f 有效 / %.2f 待结算", points, pending) : String.format(Locale.US, "%.2f FC币", points)); }
            @Override public void onError(String m) { balance.setText(m); }
        });
    }

    private void loadProducts() {
        state.setVisibility(View.VISIBLE); state.setText(R.string.status_loading_products);
        ApiClient.get("community_products", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String msg) {
                // Takes the array under "list", else under "data", else an empty array; a key
                // holding something other than an array is treated as absent.
                JsonArray list = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : (data.has("data") && data.get("data").isJsonArray() ? data.getAsJsonArray("data") : new JsonArray());
                // Clears the grid first, so it holds only the cards from this response.
                grid.removeAllViews();
                state.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE); state.setText(list.size() == 0 ? "暂无可兑换商品" : "");
                LinearLayout row = null;
                for (int i = 0; i < list.size(); i++) {
                    // Each even index opens a new horizontal row: with 5 products, rows start at i
                    // = 0, 2 and 4, and the odd indices 1 and 3 join the row just opened.
                    if ((i % 2) == 0) { row = linearH(); grid.addView(row, marginLp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(10))); }
                    JsonObject item = list.get(i).getAsJsonObject();
                    // Both cells get weight 1 and width 0, so the two cards share a row equally;
                    // the 5 dp inner margins leave a 10 dp gap between them.
                    LinearLayout.LayoutParams p = lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); if ((i%2)==0) p.setMargins(0,0,dp(5),0); else p.setMargins(dp(5),0,0,0);
                    row.addView(productCard(item), p);
                }
                // With an odd count the last row holds one card, so an empty weighted view fills
                // the second slot. That keeps the lone card at half width; for 5 items the third
                // row gets the filler.
                if ((list.size() % 2) == 1 && grid.getChildCount() > 0) ((LinearLayout)grid.getChildAt(grid.getChildCount()-1)).addView(new View(RewardsActivity.this), lp(0,0,1));
            }
            @Override public void onError(String m) { state.setVisibility(View.VISIBLE); state.setText(m); }
        });
    }

    private View productCard(JsonObject item) {
        LinearLayout card = linearV(); card.setPadding(dp(12), dp(12), dp(12), dp(12)); card.setMinimumHeight(dp(132));
        card.setBackground(roundRect(Color.WHITE, 9, 1, Color.rgb(227,232,239)));
        TextView title = txt(value(item, "title", "兑换商品"), 14, getColor(R.color.fiss_text)); title.setTypeface(null, android.graphics.Typeface.BOLD); title.setMinLines(2); card.addView(title);
        TextView tag = txt(typeName(value(item, "product_type", "")), 10, getColor(R.color.fiss_blue)); tag.setPadding(dp(7), dp(3), dp(7), dp(3));
        tag.setBackground(roundRect(Color.rgb(234,242,255), 4, 0, 0)); card.addView(tag, marginLp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(8), 0, 0));
        LinearLayout foot = linearH(); foot.setGravity(Gravity.CENTER_VERTICAL); foot.setPadding(0, dp(12), 0, 0);
        TextView price = txt(formatPrice(item) + " FC币", 12, getColor(R.color.fiss_blue)); price.setTypeface(null, android.graphics.Typeface.BOLD); foot.addView(price, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView btn = txt("兑换", 11, Color.WHITE); btn.setGravity(Gravity.CENTER); btn.setBackground(roundRect(getColor(R.color.fiss_blue), 14, 0, 0));
        foot.addView(btn, lp(dp(58), dp(30))); card.addView(foot);
        // The card and its button open the same redeem flow for this item.
        card.setOnClickListener(v -> openRedeem(item)); btn.setOnClickListener(v -> openRedeem(item));
        return card;
    }

    private void openRedeem(JsonObject item) {
        // An absent or unreadable price reads as 0, which passes the check below even before the
        // balance has loaded.
        double price = doubleNum(item, "points_price");
        if (points < price) { state.setVisibility(View.VISIBLE); state.setText(R.string.error_insufficient_points); return; }
        // The balance is passed as it stands now; RedeemActivity checks it again without querying
        // the server.
        Intent i = new Intent(this, RedeemActivity.class); i.putExtra("product_id", value(item, "id", "")); i.putExtra("title", value(item, "title", "兑换商品")); i.putExtra("type", value(item, "product_type", "")); i.putExtra("price", price); i.putExtra("points", points); startActivity(i);
    }

    private void openRecords(String mode) { Intent i = new Intent(this, RecordsActivity.class); i.putExtra("mode", mode); startActivity(i); }
    /**
     * Always two decimals, for example 10 becomes "10.00".
     */
    private String formatPrice(JsonObject o) { return String.format(Locale.US, "%.2f", doubleNum(o, "points_price")); }
    private String typeName(String type) { return "physical".equals(type)?"实物商品":"phone".equals(type)?"话费充值":"cash".equals(type)?"现金奖励":"digital".equals(type)?"数字权益":"权益"; }
    /**
     * Falls back to f when the key's text is empty.
     */
    private String value(JsonObject o, String k, String f) { String s=ApiCallback.text(o,k); return s.isEmpty()?f:s; }
    /**
     * Returns 0 for a missing key and for any value that getAsDouble cannot convert, since the
     * exception is caught.
     */
    private double doubleNum(JsonObject o,String k) { try { return o.has(k)?o.get(k).getAsDouble():0; } catch(Exception e) { return 0; } }
    private LinearLayout.LayoutParams marginLp(int w,int h,int l,int t,int r,int b){ LinearLayout.LayoutParams p=lp(w,h); p.setMargins(l,t,r,b); return p; }
}
