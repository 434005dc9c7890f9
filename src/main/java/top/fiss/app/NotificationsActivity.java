/*
 * Fetches the user's notifications once when the screen opens and appends a bordered card for each
 * item: bold title, content, then creation time, in falling text sizes. The state text shows
 * loading, then either an error message or, for an empty list, no records. It is hidden once items
 * exist.
 */
package top.fiss.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The user's notifications, one row each: title, content, time. */
public class NotificationsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        TextView state = findViewById(R.id.notification_state);
        LinearLayout items = findViewById(R.id.notification_items);
        findViewById(R.id.notification_back).setOnClickListener(v -> finish());
        state.setText(R.string.status_loading_notifications);
        ApiClient.get("community_notifications", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                // A missing or non-array list is treated as empty, which shows the no-records
                // state rather than failing.
                JsonArray list = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : new JsonArray();
                state.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
                state.setText(R.string.status_no_records);
                for (JsonElement el : list) {
                    JsonObject item = el.getAsJsonObject();
                    LinearLayout row = linearV();
                    row.setPadding(dp(14), dp(12), dp(14), dp(12));
                    row.setBackground(roundRect(getColor(R.color.fiss_card), 9, 1, getColor(R.color.fiss_border)));
                    TextView title = txt(text(item, "title"), 15, getColor(R.color.fiss_text));
                    title.setTypeface(null, Typeface.BOLD);
                    row.addView(title);
                    row.addView(txt(text(item, "content"), 13, getColor(R.color.fiss_text_secondary)));
                    row.addView(txt(text(item, "created_at"), 11, getColor(R.color.fiss_subtle)));
                    // Each card gets a 10dp bottom margin. There is no reload, so the list
                    // reflects only what existed when the screen opened.
                    items.addView(row, lpMargin(0, 0, 0, dp(10)));
                }
            }
            @Override public void onError(String message) { state.setText(message); }
        });
    }
}
