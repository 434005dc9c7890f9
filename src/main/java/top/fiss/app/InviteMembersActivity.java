/*
 * Lets the user choose people to invite into a group. It requests friends and team members in
 * parallel and merges both into one candidate map keyed by user id. When both requests have
 * finished, it builds one checkbox per candidate. The ids of the checked boxes are posted with the
 * "group_id" extra. The pending counter links the two callbacks to the single render step in
 * done().
 */
package top.fiss.app;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class InviteMembersActivity extends BaseActivity {
    /**
     * LinkedHashMap keeps arrival order. If the same id comes from both lists, the later
     * response's object replaces the earlier one but keeps the first position.
     */
    private final Map<String, JsonObject> candidates = new LinkedHashMap<>();
    /**
     * Ids of the checked boxes, in the order they were checked.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private LinearLayout list;
    private TextView state;
    private MaterialButton submit;
    /**
     * Matches the two requests made in load(). Each callback calls done() exactly once, whether it
     * succeeds or fails.
     */
    private int pending = 2;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_members);
        list = findViewById(R.id.invite_members_items);
        state = findViewById(R.id.invite_members_state);
        submit = findViewById(R.id.invite_members_submit);
        findViewById(R.id.invite_members_back).setOnClickListener(v -> finish());
        submit.setOnClickListener(v -> invite());
        load();
    }

    private void load() {
        state.setText(R.string.status_loading_invitable);
        ApiClient.get("im_friends", null).enqueue(callback(false));
        ApiClient.get("community_invite_team", null).enqueue(callback(true));
    }

    private ApiCallback callback(boolean team) {
        return new ApiCallback() {
            @Override public void onError(String message) { done(); }
            @Override public void onSuccess(JsonObject data, String message) {
                // A team response is read from "direct_members" and a friend response from "list".
                // A missing or non-array field gives an empty array.
                JsonArray arr = team && data.has("direct_members") && data.get("direct_members").isJsonArray()
                        ? data.getAsJsonArray("direct_members")
                        : (!team && data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : new JsonArray());
                for (JsonElement el : arr) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    // Prefers "user_id" and falls back to "id". Entries with neither are skipped.
                    String id = value(o, "user_id", value(o, "id", ""));
                    if (!id.isEmpty()) candidates.put(id, o);
                }
                done();
            }
        };
    }

    private void done() {
        // The first response takes the counter from 2 to 1 and returns. The second takes it to 0
        // and renders. Errors count too, so one failed request still lets the other's results
        // show.
        if (--pending > 0) return;
        list.removeAllViews();
        state.setVisibility(candidates.isEmpty() ? View.VISIBLE : View.GONE);
        state.setText(candidates.isEmpty() ? "暂无可邀请成员" : "");
        for (Map.Entry<String, JsonObject> entry : candidates.entrySet()) {
            String id = entry.getKey();
            JsonObject o = entry.getValue();
            CheckBox box = new CheckBox(this);
            // The label uses the nickname, else the username, else a default name, followed by the
            // id.
            box.setText(value(o, "nickname", value(o, "username", "FISS 用户")) + "  ·  ID " + id);
            box.setPadding(dp(12), dp(14), dp(12), dp(14));
            box.setOnCheckedChangeListener((b, checked) -> {
                if (checked) selected.add(id); else selected.remove(id);
                // Submit is enabled only while at least one box is checked, and its text shows the
                // count.
                submit.setEnabled(!selected.isEmpty());
                submit.setText("邀请（" + selected.size() + "）");
            });
            list.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private void invite() {
        if (selected.isEmpty()) return;
        JsonArray ids = new JsonArray();
        for (String id : selected) {
            // Numeric ids are sent as numbers and others as strings, so "42" becomes 42 and "u42"
            // stays "u42".
            try { ids.add(Long.parseLong(id)); } catch (Exception e) { ids.add(id); }
        }
        submit.setEnabled(false);
        state.setVisibility(View.VISIBLE);
        state.setText(R.string.status_inviting);
        // member_ids is sent as a JSON array string, for example "[42,\"u42\"]".
        ApiClient.post("im_group_invite", ApiClient.params("group_id", getIntent().getStringExtra("group_id"), "member_ids", ids.toString()))
                .enqueue(new ApiCallback() {
                    // Re-enabling submit lets the user retry after the error text is shown.
                    @Override public void onError(String message) { state.setText(message); submit.setEnabled(true); }
                    // Finishing after 600 ms leaves the success text on screen briefly.
                    @Override public void onSuccess(JsonObject data, String message) { state.setText(message.isEmpty() ? "邀请成功" : message); state.postDelayed(InviteMembersActivity.this::finish, 600L); }
                });
    }

    /**
     * Returns the fallback when the text read for the key is empty.
     */
    private String value(JsonObject o, String key, String fallback) {
        String value = ApiCallback.text(o, key);
        return value.isEmpty() ? fallback : value;
    }
}
