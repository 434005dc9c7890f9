/*
 * Lists the user's team members in the shared community list layout. onCreate sets the title and
 * back button, then load requests page 1 of "team_members". On success it takes the "members"
 * array, else "list", else an empty array, clears old rows and adds one text row per object entry.
 * value supplies the defaults that add and the count text use.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class TeamMembersActivity extends BaseActivity {
    private LinearLayout list;
    private TextView state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_list);
        list = findViewById(R.id.community_list_items);
        state = findViewById(R.id.community_list_state);
        ((TextView) findViewById(R.id.community_list_title)).setText(R.string.title_team_members);
        findViewById(R.id.community_list_back).setOnClickListener(v -> finish());
        load();
    }

    private void load() {
        state.setText(R.string.status_loading_members);
        ApiClient.get("team_members", ApiClient.params("page", "1")).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject response, String message) {
                // A "members" key that is not an array falls through to "list"; with neither key
                // present, the empty array shows the empty-state message.
                JsonArray members = response.has("members") && response.get("members").isJsonArray() ? response.getAsJsonArray("members") : response.has("list") ? response.getAsJsonArray("list") : new JsonArray();
                list.removeAllViews();
                // The state view is shown only when the list is empty, so with members present the
                // count text set below stays hidden.
                state.setVisibility(members.size() == 0 ? View.VISIBLE : View.GONE);
                // When "total" is missing or empty, the count uses the array size, so 3 members
                // with no total gives "共 3 人".
                state.setText(members.size() == 0 ? "暂无团队成员" : "共 " + value(response, "total", String.valueOf(members.size())) + " 人");
                for (JsonElement element : members) if (element.isJsonObject()) add(element.getAsJsonObject());
            }
            // On failure the loading text becomes the error message and any existing rows stay.
            @Override public void onError(String message) { state.setText(message); }
        });
    }

    private void add(JsonObject member) {
        TextView item = new TextView(this);
        item.setTextSize(16);
        item.setPadding(dp(16), dp(16), dp(16), dp(16));
        item.setBackgroundColor(getColor(android.R.color.white));
        // Three lines per row: the name falls back from username to nickname to "FISS 用户", level
        // defaults to "1", created_at to "-", and the ID tries user_id and then id.
        item.setText(value(member, "username", value(member, "nickname", "FISS 用户")) + "\n第 " + value(member, "level", "1") + " 级成员 · " + value(member, "created_at", "-") + "\n用户 ID：" + value(member, "user_id", value(member, "id", "-")));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        item.setLayoutParams(params);
        list.addView(item);
    }

    /**
     * An empty text from ApiCallback.text counts as missing, so nested calls can chain fallbacks.
     */
    private String value(JsonObject object, String key, String fallback) {
        String value = ApiCallback.text(object, key);
        return value.isEmpty() ? fallback : value;
    }
}
