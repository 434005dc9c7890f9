/*
 * Lists friends, pending friend requests or user-search results in a plain LinearLayout. Each tab
 * or search sends an ApiClient request whose callback passes the response's list array, or an
 * empty one, to render with a mode string. The mode picks each row's text and buttons. Accepting,
 * rejecting and adding share one callback that shows the server message and reloads the friends
 * list.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class FriendsActivity extends BaseActivity {
    private LinearLayout list;
    private TextView state;
    private EditText keyword;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        list = findViewById(R.id.friend_items);
        state = findViewById(R.id.friend_state);
        keyword = findViewById(R.id.friend_keyword);
        findViewById(R.id.friend_back).setOnClickListener(v -> finish());
        findViewById(R.id.friend_tab_friends).setOnClickListener(v -> load("im_friends"));
        findViewById(R.id.friend_tab_requests).setOnClickListener(v -> load("im_friend_requests"));
        findViewById(R.id.friend_search).setOnClickListener(v -> search());
        // The friends tab is shown first.
        load("im_friends");
    }
    private void load(String action) {
        state.setVisibility(View.VISIBLE); state.setText(R.string.status_loading);
        ApiClient.get(action, null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject body, String message) {
                // A body without list renders as an empty array and so shows the empty-state text.
                render(body.has("list") ? body.getAsJsonArray("list") : new JsonArray(), action);
            }
            @Override public void onError(String message) { state.setVisibility(View.VISIBLE); state.setText(message); }
        });
    }
    private void search() {
        String value = keyword.getText().toString().trim();
        // A blank or whitespace-only keyword sends no request and only sets the hint text.
        if (value.isEmpty()) { state.setText(R.string.error_search_keyword); return; }
        ApiClient.get("im_user_search", ApiClient.params("keyword", value)).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject body, String message) {
                render(body.has("list") ? body.getAsJsonArray("list") : new JsonArray(), "search");
            }
            @Override public void onError(String message) { state.setVisibility(View.VISIBLE); state.setText(message); }
        });
    }
    private void render(JsonArray items, String mode) {
        // Removes the previous rows so that switching tabs replaces the list instead of appending
        // to it.
        list.removeAllViews(); state.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        state.setText(items.size() == 0 ? "暂无数据" : "");
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            String name = value(item, "nickname", "FISS 用户");
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12), dp(10), dp(12), dp(10)); row.setBackgroundColor(getColor(android.R.color.white));
            // Request rows put the request message, or a default greeting, on a second line under
            // the name.
            TextView nameView = new TextView(this); nameView.setText("im_friend_requests".equals(mode) ? name + "\n" + value(item, "message", "请求添加你为好友") : name); nameView.setTextSize(16);
            // Zero width with weight 1 lets the name take the remaining space and pushes the
            // buttons to the right edge.
            row.addView(nameView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if ("im_friend_requests".equals(mode)) {
                // Request rows send their id as request_id, search rows send id as a user id, and
                // friend rows open chat with user_id, so each mode reads a different key.
                row.addView(button("同意", v -> handle(value(item, "id", ""), "accept")));
                row.addView(button("拒绝", v -> handle(value(item, "id", ""), "reject")));
            } else if ("search".equals(mode)) {
                row.addView(button("加好友", v -> add(value(item, "id", ""))));
            } else {
                row.addView(button("私信", v -> chat(value(item, "user_id", ""), name)));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.setMargins(0,0,0,dp(8)); row.setLayoutParams(lp); list.addView(row);
        }
    }
    private TextView button(String text, View.OnClickListener click) { TextView b = new TextView(this); b.setText(text); b.setTextColor(getColor(R.color.fiss_blue)); b.setPadding(dp(12), dp(12), dp(12), dp(12)); b.setOnClickListener(click); return b; }
    private void handle(String id, String action) { ApiClient.post("im_friend_handle", ApiClient.params("request_id", id, "action", action)).enqueue(refresh()); }
    private void add(String id) { ApiClient.post("im_friend_add", ApiClient.params("user_id", id, "message", "")).enqueue(refresh()); }
    /**
     * On success it reloads the friends tab even when the action came from the requests tab; on
     * error it shows the message without reloading.
     */
    private ApiCallback refresh() { return new ApiCallback() { @Override public void onSuccess(JsonObject body, String message) { state.setVisibility(View.VISIBLE); state.setText(message.isEmpty() ? "操作成功" : message); load("im_friends"); } @Override public void onError(String message) { state.setText(message); } }; }
    /**
     * ChatActivity receives type user, the peer id and the display name as extras.
     */
    private void chat(String id, String title) { Intent intent = new Intent(this, ChatActivity.class); intent.putExtra("type", "user"); intent.putExtra("id", id); intent.putExtra("name", title); startActivity(intent); }
    /**
     * An empty string from ApiCallback.text is treated as absent and replaced by the fallback.
     */
    private String value(JsonObject body, String key, String fallback) { String value = ApiCallback.text(body, key); return value.isEmpty() ? fallback : value; }
}
