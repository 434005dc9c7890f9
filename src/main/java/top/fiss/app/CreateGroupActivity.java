/*
 * Screen for creating a group chat. On start it fetches the friend list and turns each friend into
 * a checkbox whose tag holds that friend's user id. Submit sends the trimmed name plus the ids of
 * the checked boxes. The status text shows progress and errors for both requests. Members are
 * added only when the friend response arrives, so a submit made earlier sends an empty id array.
 */
package top.fiss.app;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupActivity extends BaseActivity {
    private EditText name;
    private LinearLayout list;
    private TextView status;
    /**
     * Every checkbox built from the friend response, in response order; submit reads checked state
     * and tag from these, not from the layout.
     */
    private final List<CheckBox> members = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); setContentView(R.layout.activity_create_group);
        name = findViewById(R.id.group_create_name); list = findViewById(R.id.group_create_members); status = findViewById(R.id.group_create_status);
        findViewById(R.id.group_create_back).setOnClickListener(v -> finish());
        findViewById(R.id.group_create_submit).setOnClickListener(v -> submit());
        loadMembers();
    }
    private void loadMembers() {
        ApiClient.get("im_friends", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject d, String m) {
                // A response without a list key counts as zero friends and ends in the
                // no-invitable-friends message.
                JsonArray rows = d.has("list") ? d.getAsJsonArray("list") : new JsonArray();
                for (JsonElement item : rows) {
                    JsonObject row = item.getAsJsonObject();
                    CheckBox box = new CheckBox(CreateGroupActivity.this);
                    // A missing or empty nickname falls back to a default label, and a box with an
                    // empty user_id tag is skipped on submit.
                    box.setText(value(row, "nickname", "FISS 用户")); box.setTag(value(row, "user_id", ""));
                    box.setPadding(dp(8), dp(8), dp(8), dp(8)); members.add(box); list.addView(box);
                }
                if (rows.size() == 0) status.setText(R.string.status_no_invitable_friends);
            }
            @Override public void onError(String e) { status.setText(e); }
        });
    }
    private void submit() {
        String groupName = name.getText().toString().trim();
        // Length is measured after trimming, so a name of only spaces is rejected; 30 chars passes
        // and 31 fails.
        if (groupName.isEmpty() || groupName.length() > 30) { status.setText(R.string.error_group_name_length); return; }
        JsonArray ids = new JsonArray();
        // Tags "12" and "7" checked give member_ids "[12,7]", numbers inside a JSON array string.
        for (CheckBox box : members) if (box.isChecked() && !String.valueOf(box.getTag()).isEmpty()) ids.add(Long.parseLong(String.valueOf(box.getTag())));
        status.setText(R.string.status_creating_group);
        ApiClient.post("im_group_create", ApiClient.params("name", groupName, "member_ids", ids.toString()))
            .enqueue(new ApiCallback() {
            // A blank server message is replaced by a fixed confirmation, and the half-second
            // delay lets it show before the screen closes.
            @Override public void onSuccess(JsonObject d, String m) { status.setText(m.isEmpty() ? "群聊已创建" : m); status.postDelayed(CreateGroupActivity.this::finish, 500); }
            @Override public void onError(String e) { status.setText(e); }
        });
    }
    private String value(JsonObject d, String k, String f) { String t = ApiCallback.text(d, k); return t.isEmpty() ? f : t; }
}
