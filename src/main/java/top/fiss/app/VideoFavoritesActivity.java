/*
 * Lists the locally saved video favourites using the shared community list layout. The list is
 * rebuilt from VideoFavorites on every onResume. Each entry becomes a row that opens the player on
 * tap, and a long press asks for confirmation before removing the entry by key and rebuilding the
 * list.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class VideoFavoritesActivity extends BaseActivity {
    private LinearLayout list;
    private TextView state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_list);
        list = findViewById(R.id.community_list_items);
        state = findViewById(R.id.community_list_state);
        ((TextView) findViewById(R.id.community_list_title)).setText(R.string.mine_entry_video_favorites);
        findViewById(R.id.community_list_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, not only in onCreate, picks up favourites that changed while another
        // screen was in front.
        load();
    }

    private void load() {
        // Rows are cleared first so repeated loads do not stack duplicates.
        list.removeAllViews();
        JsonArray items = VideoFavorites.items(this);
        // The empty message depends on the raw array size. An array holding only non-object
        // elements therefore hides the message and shows no rows.
        state.setVisibility(items.size() == 0 ? TextView.VISIBLE : TextView.GONE);
        state.setText(items.size() == 0 ? "暂无视频收藏" : "");
        for (JsonElement element : items) {
            if (element.isJsonObject()) {
                add(element.getAsJsonObject());
            }
        }
    }

    private void add(JsonObject item) {
        String key = value(item, "key", "");
        String url = value(item, "url", "");
        TextView view = new TextView(this);
        view.setText(value(item, "title", "FISS 视频") + "\n点击播放 · 长按移除收藏");
        view.setTextSize(17);
        view.setPadding(dp(18), dp(18), dp(18), dp(18));
        view.setBackgroundColor(getColor(android.R.color.white));
        view.setOnClickListener(v -> {
            // An entry saved without a URL cannot be played, so the state line shows an error
            // instead; it stays visible until the next load.
            if (url.isEmpty()) {
                state.setVisibility(TextView.VISIBLE);
                state.setText(R.string.error_old_favorite_no_url);
                return;
            }
            Intent intent = new Intent(this, VideoActivity.class);
            // The id and ticket are passed along with the URL; missing ones become empty strings.
            intent.putExtra("video_id", value(item, "id", ""));
            intent.putExtra("video_url", url);
            intent.putExtra("watch_ticket", value(item, "ticket", ""));
            startActivity(intent);
        });
        view.setOnLongClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("移除收藏")
                    .setMessage("确定移除该视频？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("移除", (dialog, which) -> {
                        // Removal is by key, after which the whole list is rebuilt from storage.
                        VideoFavorites.remove(this, key);
                        load();
                    })
                    .show();
            // Returning true consumes the long press, so the click handler does not also run.
            return true;
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        view.setLayoutParams(params);
        list.addView(view);
    }

    /**
     * Missing and empty fields both get the fallback.
     */
    private String value(JsonObject item, String key, String fallback) {
        String result = ApiCallback.text(item, key);
        return result.isEmpty() ? fallback : result;
    }
}
