/*
 * Lists the chat groups that im_boot returns and opens ChatActivity for the group tapped. Each
 * time the screen resumes it requests im_boot again. It puts the official group first, when the
 * reply carries one as an object, and appends the groups array; render then rebuilds the rows from
 * that merged array. The state text serves as the loading, error and empty indicator. The header
 * buttons lead to the friends and create-group screens.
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
 * The chat entry: the official group and the user's own groups from im_boot, a row each opening
 * the group's chat, with the friends and create-group screens above them.
 */
public class ImListActivity extends BaseActivity {
    private LinearLayout list;
    private TextView state;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_list);
        list = findViewById(R.id.im_list_items);
        state = findViewById(R.id.im_list_state);
        findViewById(R.id.im_list_back).setOnClickListener(v -> finish());
        findViewById(R.id.im_friends).setOnClickListener(v -> startActivity(new Intent(this, FriendsActivity.class)));
        findViewById(R.id.im_create_group).setOnClickListener(v -> startActivity(new Intent(this, CreateGroupActivity.class)));
    }

    /** Loads each time the screen shows, so a group created, left or dissolved meanwhile is current. */
    @Override protected void onResume() {
        super.onResume();
        state.setVisibility(View.VISIBLE);
        state.setText(R.string.status_loading);
        ApiClient.get("im_boot", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                JsonArray groups = new JsonArray();
                // The official group goes in first so it heads the list. Either part is skipped
                // when it is absent or of the wrong JSON type, so a reply with neither shows the
                // empty state.
                if (data.has("official") && data.get("official").isJsonObject()) groups.add(data.get("official"));
                if (data.has("groups") && data.get("groups").isJsonArray()) groups.addAll(data.getAsJsonArray("groups"));
                render(groups);
            }
            @Override public void onError(String message) { state.setText(message); }
        });
    }

    private void render(JsonArray groups) {
        // Rows are cleared first because onResume calls this on every return; without the clear,
        // the groups would stack up.
        list.removeAllViews();
        state.setVisibility(groups.size() == 0 ? View.VISIBLE : View.GONE);
        state.setText(groups.size() == 0 ? "暂无群聊" : "");
        for (JsonElement element : groups) {
            JsonObject group = element.getAsJsonObject();
            String id = ApiCallback.text(group, "id"), name = ApiCallback.text(group, "name");
            // A blank name shows the generic label, but the chat intent carries the raw name. The
            // subtitle checks type before role, so an official group never shows as one the user
            // created.
            addCardRow(list, name.isEmpty() ? "群聊" : name,
                    "official".equals(ApiCallback.text(group, "type")) ? "官方交流群" : "owner".equals(ApiCallback.text(group, "role")) ? "我创建的群聊" : "群聊",
                    v -> startActivity(new Intent(this, ChatActivity.class).putExtra("type", "group").putExtra("id", id).putExtra("name", name)));
        }
    }
}
