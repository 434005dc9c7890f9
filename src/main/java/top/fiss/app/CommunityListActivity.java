/*
 * Lists community posts in one of three modes taken from the intent's "mode" extra: "favorites",
 * "user" (another user's posts, chosen by the "user_id" extra) or the default "mine". Only user
 * mode loads without a login check, and it reads posts from the profile's "posts" array. The other
 * two modes redirect logged-out users to login and read a "list" array. Every mode hands its array
 * to render, which rebuilds the list as tappable cards that open PostDetailActivity with the
 * post's id.
 */
package top.fiss.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** 我的动态、我的收藏、其他用户动态。 */
public class CommunityListActivity extends BaseActivity {
    private String mode;
    private String userId;
    private TextView title;
    private TextView state;
    private LinearLayout list;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getStringExtra("mode");
        userId = getIntent().getStringExtra("user_id");
        // A missing mode falls back to "mine", so the title and the request below always have a
        // mode to switch on.
        if (mode == null) mode = "mine";
        setContentView(R.layout.activity_community_list);
        title = findViewById(R.id.community_list_title);
        state = findViewById(R.id.community_list_state);
        list = findViewById(R.id.community_list_items);
        findViewById(R.id.community_list_back).setOnClickListener(v -> finish());
        // This is the initial title; in user mode it is replaced by the nickname once the profile
        // loads.
        title.setText("favorites".equals(mode) ? "我的收藏" : "user".equals(mode) ? "用户主页" : "我的动态");
        load();
    }

    private void load() {
        state.setText(R.string.status_loading);
        // Viewing another user's page needs no session, so this branch returns before the login
        // check.
        if ("user".equals(mode)) {
            ApiClient.get("community_user_profile", ApiClient.params("user_id", userId)).enqueue(new ApiCallback() {
                @Override public void onSuccess(JsonObject data, String message) {
                    // Falls back to the generic heading when the profile has no nickname.
                    title.setText(value(data, "nickname", "用户主页"));
                    JsonArray posts = data.has("posts") && data.get("posts").isJsonArray() ? data.getAsJsonArray("posts") : new JsonArray();
                    render(posts);
                }
                @Override public void onError(String message) { state.setText(message); }
            });
            return;
        }
        if (!FissApplication.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Any mode other than favorites and user requests the user's own posts.
        String action = "favorites".equals(mode) ? "community_favorites" : "community_my_posts";
        ApiClient.get(action, null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                JsonArray posts = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : new JsonArray();
                render(posts);
            }
            @Override public void onError(String message) { state.setText(message); }
        });
    }

    private void render(JsonArray posts) {
        // Clearing first keeps a repeated load from appending duplicate cards.
        list.removeAllViews();
        // The state line is shown only for an empty result, reading "暂无内容". Otherwise it is hidden
        // and cleared.
        state.setVisibility(posts.size() == 0 ? View.VISIBLE : View.GONE);
        state.setText(posts.size() == 0 ? "暂无内容" : "");
        for (JsonElement el : posts) {
            JsonObject post = el.getAsJsonObject();
            // Uses "id", then "post_id" if that is empty, and an empty string if both are missing.
            String postId = value(post, "id", value(post, "post_id", ""));
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(14), dp(14), dp(14), dp(14));
            // Cards use a fixed white fill and a light grey border instead of theme colours.
            card.setBackground(roundRect(Color.WHITE, 9, 1, Color.rgb(227, 232, 239)));
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setOrientation(LinearLayout.HORIZONTAL);
            TextView name = text(value(post, "nickname", "FISS 用户"), 14, getColor(R.color.fiss_text));
            name.setTypeface(null, Typeface.BOLD);
            header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            header.addView(text(formatTime(value(post, "created_at", "")), 11, getColor(R.color.fiss_subtle)));
            card.addView(header);
            TextView content = text(value(post, "content", "[媒体动态]"), 14, getColor(R.color.fiss_text));
            content.setPadding(0, dp(10), 0, dp(10));
            card.addView(content);
            String type = value(post, "media_type", "text");
            // Any media type other than "text" gets a label: "video" shows a video marker and
            // every other type shows an image marker.
            if (!"text".equals(type)) {
                TextView media = text("video".equals(type) ? "▶ 视频动态" : "▧ 图片动态", 12, getColor(R.color.fiss_blue));
                media.setPadding(0, 0, 0, dp(8));
                card.addView(media);
            }
            // Each counter shows "0" when its field is empty or missing.
            card.addView(text("浏览 " + value(post, "views", "0") + "   赞 " + value(post, "likes", "0") +
                "   评论 " + value(post, "comments", "0") + "   收藏 " + value(post, "favorites", "0"), 12, getColor(R.color.fiss_muted)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, dp(10));
            card.setLayoutParams(params);
            card.setOnClickListener(v -> {
                Intent intent = new Intent(this, PostDetailActivity.class);
                // postId is captured for each card, so every tap opens the post that card was
                // built from.
                intent.putExtra("post_id", postId);
                startActivity(intent);
            });
            list.addView(card);
        }
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view;
    }
    /**
     * Turns an ISO-style timestamp into display form: the "T" separator becomes a space and a
     * trailing colon-plus-two-digits is dropped, so "12:30:45" ends as "12:30". A null value gives
     * an empty string.
     */
    private String formatTime(String value) { return value != null ? value.replace('T', ' ').replaceAll(":\\d{2}$", "") : ""; }
    /**
     * Empty text from ApiCallback.text is replaced by the fallback, so a field holding an empty
     * string is treated as missing.
     */
    private String value(JsonObject object, String key, String fallback) { String v = ApiCallback.text(object, key); return v.isEmpty() ? fallback : v; }
}
