/*
 * Shows token lists for four categories. Each tab button loads its category from
 * community_radar_list, and each row opens RadarDetailActivity for the token's pool. load records
 * the chosen category in the tab field before sending, and a reply is rendered only if that field
 * still matches, so fast switching never shows a stale list. Refresh reloads whichever tab is
 * current.
 */
package top.fiss.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The on-chain radar: one token list per tab from community_radar_list, a row each opening the
 * token's RadarDetailActivity.
 */
public class RadarActivity extends BaseActivity {
    /**
     * Parallel to NAMES: the button at index i requests the category name at the same index.
     */
    private static final int[] TABS = {R.id.radar_trending, R.id.radar_new, R.id.radar_hot, R.id.radar_watch};
    private static final String[] NAMES = {"trending", "new", "hot", "watch"};
    private LinearLayout list;
    private TextView state;
    private String tab = NAMES[0];

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        list = findViewById(R.id.radar_items);
        state = findViewById(R.id.radar_state);
        findViewById(R.id.radar_back).setOnClickListener(v -> finish());
        findViewById(R.id.radar_refresh).setOnClickListener(v -> load(tab));
        for (int i = 0; i < TABS.length; i++) {
            String name = NAMES[i];
            findViewById(TABS[i]).setOnClickListener(v -> load(name));
        }
        load(tab);
    }

    private void load(String name) {
        tab = name;
        // Highlights the matching button and mutes the other three.
        for (int i = 0; i < TABS.length; i++) ((TextView) findViewById(TABS[i])).setTextColor(getColor(NAMES[i].equals(tab) ? R.color.fiss_primary : R.color.fiss_muted));
        state.setVisibility(View.VISIBLE);
        state.setText(R.string.status_loading);
        ApiClient.get("community_radar_list", ApiClient.params("tab", name)).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                // A reply for a tab left meanwhile would show under the newly selected one.
                if (name.equals(tab)) render(data.has("list") ? data.getAsJsonArray("list") : new JsonArray());
            }
            // Errors obey the same guard, so a late failure for another tab leaves the current
            // status alone.
            @Override public void onError(String message) { if (name.equals(tab)) state.setText(message); }
        });
    }

    private void render(JsonArray tokens) {
        list.removeAllViews();
        state.setVisibility(tokens.size() == 0 ? View.VISIBLE : View.GONE);
        // An empty list shows the no-tokens text; otherwise the state line is hidden.
        state.setText(tokens.size() == 0 ? "暂无代币" : "");
        for (JsonElement element : tokens) {
            JsonObject token = element.getAsJsonObject();
            String pool = ApiCallback.text(token, "pool");
            // The subtitle reads "$" and the price, then the 24-hour change as formatted by
            // RadarDetailActivity.pct. Only the pool is passed to the detail screen.
            addCardRow(list, ApiCallback.text(token, "symbol") + " · " + ApiCallback.text(token, "token_name"),
                    "$" + ApiCallback.text(token, "price") + "   24h " + RadarDetailActivity.pct(ApiCallback.text(token, "change_h24")),
                    v -> startActivity(new Intent(this, RadarDetailActivity.class).putExtra("pool", pool)));
        }
    }
}
