/*
 * Shows one community post, chosen by the "post_id" intent extra, with its media, action row and
 * comments, and lets the user comment, like, favorite, share, report, delete and buy promotion for
 * it. Each load first paints a cached copy from SharedPreferences, scoped to the signed-in user,
 * and then replaces it with the network result. Comments load the same cache-then-network way, and
 * only after the detail request succeeds. The fields liked, favorited, likes, postUserId and
 * shareBase mirror the current post JSON and are read by renderPost and the menus. renderPost
 * rebuilds the scroll content, while the reused commentsHost keeps its rows.
 */
package top.fiss.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Needs a non-empty "post_id" extra. Every network callback here writes straight into views and
 * fields, so it assumes it runs on the UI thread.
 */
public class PostDetailActivity extends BaseActivity {
    private String postId;
    /**
     * Starts as an empty object, so any lookup before the first load returns its fallback.
     */
    private JsonObject post = new JsonObject();
    /**
     * liked, favorited and likes are set from the cached post, the detail response, and the like
     * or favorite responses.
     */
    private boolean liked;
    private boolean favorited;
    private int likes;
    /**
     * Author id of the post. It decides whether the delete-post menu entry appears and whether the
     * user may delete any comment.
     */
    private String postUserId = "";
    /**
     * Replaced by the server's "shareBase" field when present. Share links are built as shareBase
     * + "/post.php?id=" + postId.
     */
    private String shareBase = "https://www.community-site.example";

    /**
     * Scroll content. It holds only the status line until the first renderPost clears it and adds
     * the post card, comment header and commentsHost.
     */
    private LinearLayout root;
    /**
     * postHost and commentsHost are created once and re-added on each renderPost. Only postHost is
     * emptied there, so existing comment rows survive a re-render.
     */
    private LinearLayout postHost;
    private LinearLayout commentsHost;
    private EditText commentInput;
    private TextView status;
    /**
     * Recreated by every renderPost, and stays null until the first one.
     */
    private TextView commentTitle;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        postId = getIntent().getStringExtra("post_id");
        // Without an id there is nothing to fetch, so the activity closes before building any
        // views.
        if (postId == null || postId.isEmpty()) { finish(); return; }
        buildUi();
        // Must follow buildUi because load writes to status and root.
        load();
    }

    private void buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(getColor(R.color.fiss_bg));

        LinearLayout top = linearH();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView back = txt("‹", 34, getColor(R.color.fiss_blue));
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        top.addView(back, lp(dp(44), dp(48)));
        TextView title = txt("动态详情", 18, getColor(R.color.fiss_text));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        top.addView(title, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView share = txt("分享", 13, getColor(R.color.fiss_blue));
        share.setGravity(Gravity.CENTER);
        share.setOnClickListener(v -> sharePost());
        top.addView(share, lp(dp(58), dp(44)));
        page.addView(top, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));

        ScrollView scroll = new ScrollView(this);
        root = linearV();
        root.setPadding(dp(14), dp(12), dp(14), dp(18));
        postHost = linearV();
        commentsHost = linearV();
        // Sits in root only until renderPost calls root.removeAllViews(). After that, neither the
        // error text nor the visibility change can show on screen.
        status = txt("正在加载动态...", 13, getColor(R.color.fiss_blue));
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(8), 0, dp(8));
        root.addView(status);
        scroll.addView(root);
        // Height 0 with weight 1 lets the scroll view fill the space between the 64dp top bar and
        // the 66dp input bar.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bottom = linearH();
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(10), dp(6), dp(10), dp(8));
        bottom.setBackgroundColor(Color.WHITE);
        commentInput = new EditText(this);
        commentInput.setHint("写评论...");
        // Single line input. A comment is sent only through the send button.
        commentInput.setSingleLine(true);
        commentInput.setTextSize(14);
        commentInput.setPadding(dp(14), 0, dp(14), 0);
        commentInput.setBackground(roundRect(Color.WHITE, 24, 1, Color.rgb(219,227,238)));
        bottom.addView(commentInput, lp(0, dp(48), 1));
        TextView send = txt("发送", 14, Color.WHITE);
        send.setGravity(Gravity.CENTER);
        send.setBackground(roundRect(getColor(R.color.fiss_blue), 24, 0, 0));
        send.setOnClickListener(v -> sendComment());
        LinearLayout.LayoutParams sendParams = lp(dp(72), dp(48));
        sendParams.setMargins(dp(8),0,0,0);
        bottom.addView(send, sendParams);
        page.addView(bottom, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(66)));
        setContentView(page);
    }

    private void load() {
        status.setVisibility(View.VISIBLE);
        status.setText(R.string.status_loading_feed);
        // When a cached copy exists, this renders it at once and hides status before the network
        // reply arrives.
        loadCachedDetail();
        ApiClient.get("community_post_detail", ApiClient.params("post_id", postId)).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                // The fresh response replaces post and is cached before the derived fields are
                // read. The same fields are derived in loadCachedDetail, so the two must stay in
                // step.
                post = data;
                saveCachedDetail(data);
                postUserId = value(post, "user_id", "");
                shareBase = value(post, "shareBase", shareBase);
                liked = bool(post, "liked");
                favorited = bool(post, "favorited");
                likes = num(post, "likes");
                renderPost();
                // Comments are fetched only after the detail succeeds. If the detail fails, the
                // comment request is never sent.
                loadComments();
            }
            @Override public void onError(String message) { status.setText(message); }
        });
    }

    private void renderPost() {
        // Clears status, the old card, the comment header and commentsHost from root. commentsHost
        // itself keeps its children.
        root.removeAllViews();
        postHost.removeAllViews();
        postHost.setPadding(dp(14), dp(14), dp(14), dp(14));
        postHost.setBackground(roundRect(Color.WHITE, 8, 1, Color.rgb(227,232,239)));

        LinearLayout head = linearH();
        head.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout avatarWrap = new FrameLayout(this);
        TextView avatar = txt(initial(value(post, "nickname", "F")), 15, getColor(R.color.fiss_blue));
        avatar.setGravity(Gravity.CENTER);
        avatar.setTypeface(null, android.graphics.Typeface.BOLD);
        avatar.setBackground(roundRect(Color.rgb(232,240,255), 18, 0, 0));
        ImageView avatarImage = new ImageView(this);
        avatarImage.setVisibility(View.GONE);
        // Prefers "avatar" and falls back to "avatar_url". addComment checks the same two keys in
        // the opposite order.
        String avatarUrl = value(post, "avatar", value(post, "avatar_url", ""));
        if (!avatarUrl.isEmpty()) {
            avatarImage.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext()).load(avatarUrl).circleCrop().into(avatarImage);
        }
        // The initial letter is added first and the image second, so a loaded image covers the
        // letter. With no URL the image stays GONE and the letter shows.
        avatarWrap.addView(avatar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        avatarWrap.addView(avatarImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        avatarWrap.setOnClickListener(v -> openUser(postUserId));
        head.addView(avatarWrap, lp(dp(36), dp(36)));
        LinearLayout nameWrap = linearV();
        nameWrap.setPadding(dp(9),0,0,0);
        TextView name = txt(value(post, "nickname", "FISS 用户"), 14, getColor(R.color.fiss_text));
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        // createdAt goes through formatTime, which treats it as epoch seconds. A "pending" status
        // appends the under-review suffix.
        TextView meta = txt(formatTime(value(post, "createdAt", "")) + ("pending".equals(value(post,"status","")) ? " · 审核中":""), 11, getColor(R.color.fiss_muted));
        meta.setPadding(0, dp(3), 0, 0);
        nameWrap.addView(name); nameWrap.addView(meta);
        head.addView(nameWrap, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView more = txt("···", 20, getColor(R.color.fiss_muted));
        more.setGravity(Gravity.CENTER);
        more.setOnClickListener(v -> showMore());
        head.addView(more, lp(dp(42), dp(36)));
        postHost.addView(head);

        String content = value(post, "content", "");
        if (!content.isEmpty()) {
            TextView body = txt(content, 15, getColor(R.color.fiss_text));
            body.setLineSpacing(dp(4), 1.0f);
            body.setPadding(0, dp(14), 0, 0);
            postHost.addView(body);
        }
        addMediaViews(postHost);

        LinearLayout actions = linearH();
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, dp(14), 0, 0);
        // The heart label shows the current count and uses the active colour when liked is true.
        TextView likeBtn = actionText("♡ " + likes, liked);
        likeBtn.setOnClickListener(v -> likePost());
        TextView favBtn = actionText(favorited ? "已收藏" : "收藏", favorited);
        favBtn.setOnClickListener(v -> favoritePost());
        // Large view counts are capped by formatCount, so 12345 shows as "9999+".
        TextView viewBtn = actionText("浏览 " + formatCount(num(post, "views")), false);
        actions.addView(likeBtn, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(favBtn, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(viewBtn, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        postHost.addView(actions);

        LinearLayout hot = linearH();
        hot.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        hot.setPadding(0, dp(14), 0, 0);
        TextView hotBtn = txt("🔥 上热门", 12, Color.WHITE);
        hotBtn.setGravity(Gravity.CENTER);
        hotBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        hotBtn.setPadding(dp(14), dp(7), dp(14), dp(7));
        hotBtn.setBackground(roundRect(Color.rgb(249,115,22),20,0,0));
        hotBtn.setOnClickListener(v -> showHotOptions());
        hot.addView(hotBtn);
        // hot_level 2 shows the super label, and any other positive level shows the regular one.
        // Zero, a missing key or a non-numeric value shows neither.
        int heat = num(post, "hot_level");
        if (heat > 0) {
            hot.addView(txt(heat == 2 ? "  超级热门中" : "  热门中", 12, Color.rgb(249,115,22)));
        }
        postHost.addView(hot);

        root.addView(postHost);
        LinearLayout commentHead = linearH(); commentHead.setGravity(Gravity.CENTER_VERTICAL); commentHead.setPadding(0,dp(20),0,dp(10));
        // Reset to 0 on every render. renderComments writes the real count, which is why likePost
        // and favoritePost reload comments after re-rendering.
        commentTitle = txt("评论 0", 16, getColor(R.color.fiss_text));
        commentTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        commentHead.addView(commentTitle, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        commentHead.addView(txt("友善交流", 11, getColor(R.color.fiss_muted)));
        root.addView(commentHead);
        // Re-attaches the existing comment rows under the new header.
        root.addView(commentsHost);
    }

    /**
     * Adds a column of frames for the post's "media" URLs. In video mode only the first entry is
     * shown, using "cover" as its thumbnail when present and otherwise the video URL itself.
     */
    private void addMediaViews(LinearLayout host) {
        JsonArray media = mediaArray(post);
        // No media, a missing key or a non-array value adds nothing at all, not even the padded
        // column.
        if (media.size() == 0) return;
        LinearLayout mediaColumn = linearV();
        mediaColumn.setPadding(0,dp(12),0,0);
        boolean video = "video".equals(value(post,"media_type",""));
        for (int i=0;i<media.size();i++) {
            String url = media.get(i).getAsString();
            FrameLayout frame = new FrameLayout(this);
            ImageView image = new ImageView(this);
            image.setScaleType(video ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            image.setBackground(roundRect(Color.rgb(238,241,245),6,0,0));
            // For a video, Glide loads the cover image while the click still plays the real URL.
            String showUrl = video ? value(post,"cover",url) : url;
            Glide.with(getApplicationContext()).load(showUrl).into(image);
            frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            if (video) {
                TextView play = txt("▶", 32, Color.WHITE);
                play.setGravity(Gravity.CENTER);
                play.setBackground(roundRect(Color.argb(150,0,0,0),28,0,0));
                frame.addView(play, new FrameLayout.LayoutParams(dp(58), dp(58), Gravity.CENTER));
                // Each lambda captures its own url, so every frame opens its own media.
                frame.setOnClickListener(v -> playVideo(url));
            } else frame.setOnClickListener(v -> previewImage(url));
            // One item gets a 230dp frame, and several get 170dp each. For example, three images
            // stack as three 170dp frames, each with an 8dp bottom gap.
            LinearLayout.LayoutParams lay = lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(media.size() == 1 ? 230 : 170));
            lay.setMargins(0,0,0,dp(8));
            mediaColumn.addView(frame, lay);
            // Stops after the first video item.
            if (video) break;
        }
        host.addView(mediaColumn);
    }

    private void loadComments() {
        loadCachedComments();
        ApiClient.get("community_comments", ApiClient.params("post_id", postId)).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                // Accepts the list under "list" or "comments". Anything else becomes an empty
                // array, which is still cached and renders the empty state.
                JsonArray comments = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : data.has("comments") && data.get("comments").isJsonArray() ? data.getAsJsonArray("comments") : new JsonArray();
                saveCachedComments(comments);
                renderComments(comments);
            }
            // Failures are ignored, so any cached rows already drawn stay on screen.
            @Override public void onError(String message) {}
        });
    }

    private void renderComments(JsonArray comments) {
        commentsHost.removeAllViews();
        // The title can be null only before the first renderPost. The count uses the raw array
        // size, so non-object entries are counted but skipped below.
        if (commentTitle != null) commentTitle.setText("评论 " + comments.size());
        // An empty list shows one placeholder row instead of comment rows.
        if (comments.size() == 0) {
            TextView empty = txt("暂无评论", 13, getColor(R.color.fiss_muted));
            empty.setGravity(Gravity.CENTER); empty.setPadding(0,dp(32),0,dp(32));
            commentsHost.addView(empty, lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        for (JsonElement e : comments) if (e.isJsonObject()) addComment(e.getAsJsonObject());
    }

    /**
     * Restores the last saved post JSON and renders it, then hides status. An empty entry, a
     * non-object value or any parse or render exception leaves the screen to the network response.
     */
    private void loadCachedDetail() { String raw = cachePrefs().getString(detailCacheKey(), ""); if (raw.isEmpty()) return; try { JsonElement e = JsonParser.parseString(raw); if (!e.isJsonObject()) return; post = e.getAsJsonObject(); postUserId = value(post,"user_id",""); shareBase = value(post,"shareBase",shareBase); liked = bool(post,"liked"); favorited= bool(post,"favorited"); likes=num(post,"likes"); renderPost(); status.setVisibility(View.GONE);} catch(Exception ignored){} }
    /**
     * apply() writes asynchronously, and each key keeps only the latest response.
     */
    private void saveCachedDetail(JsonObject data) { cachePrefs().edit().putString(detailCacheKey(), data.toString()).apply(); }
    /**
     * Draws cached comments before the network request. Malformed cache data is ignored.
     */
    private void loadCachedComments(){ String raw=cachePrefs().getString(commentsCacheKey(),""); if(raw.isEmpty()) return; try{JsonElement e=JsonParser.parseString(raw); if(e.isJsonArray()) renderComments(e.getAsJsonArray());}catch(Exception ignored){} }
    private void saveCachedComments(JsonArray comments){ cachePrefs().edit().putString(commentsCacheKey(), comments.toString()).apply(); }
    /**
     * One preferences file holds the detail and comment caches for all posts and users.
     */
    private SharedPreferences cachePrefs(){ return getSharedPreferences("fiss_community_cache", MODE_PRIVATE); }
    // Cache keys are scoped per signed-in user, with a shared "guest" scope otherwise
    private String cachePrefix(){ String uid=FissApplication.get().session().userId(); return "u_" + ((uid==null||uid.isEmpty())?"guest":uid) + "_"; }
    /**
     * For example, user 42 and post 7 give "u_42_post_7", and a guest gives "u_guest_post_7".
     */
    private String detailCacheKey(){ return cachePrefix()+"post_"+postId; }
    /**
     * Kept apart from the detail key by the "post_comments_" infix, for example
     * "u_42_post_comments_7".
     */
    private String commentsCacheKey(){ return cachePrefix()+"post_comments_"+postId; }

    /**
     * Builds one comment row and appends it to commentsHost. The caller clears the host first.
     */
    private void addComment(JsonObject item) {
        LinearLayout row = linearH();
        row.setPadding(0,dp(12),0,dp(12));
        FrameLayout avatarWrap = new FrameLayout(this);
        TextView avatar = txt(initial(value(item, "nickname", "F")), 12, getColor(R.color.fiss_blue));
        avatar.setGravity(Gravity.CENTER);
        avatar.setTypeface(null, android.graphics.Typeface.BOLD);
        avatar.setBackground(roundRect(Color.rgb(232,240,255), 15, 0, 0));
        ImageView avatarImage = new ImageView(this);
        avatarImage.setVisibility(View.GONE);
        String avatarUrl = value(item, "avatar_url", value(item, "avatar", ""));
        if (!avatarUrl.isEmpty()) {
            avatarImage.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext()).load(avatarUrl).circleCrop().into(avatarImage);
        }
        avatarWrap.addView(avatar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        avatarWrap.addView(avatarImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(avatarWrap, lp(dp(30), dp(30)));
        LinearLayout col = linearV(); col.setPadding(dp(10),0,0,0);
        LinearLayout meta = linearH();
        TextView name = txt(value(item,"nickname","FISS 用户"), 13, getColor(R.color.fiss_text)); name.setTypeface(null, android.graphics.Typeface.BOLD); meta.addView(name, lp(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // Reads "created_at" first and then "createdAt", since either spelling may appear.
        meta.addView(txt(formatTime(value(item,"created_at", value(item,"createdAt",""))), 10, getColor(R.color.fiss_muted)));
        col.addView(meta);
        TextView body = txt(value(item,"content",""), 14, getColor(R.color.fiss_text));
        body.setPadding(0, dp(5), 0, 0);
        // A long press on either the body or the whole row copies the comment text. An empty text
        // copies nothing and shows no toast.
        body.setOnLongClickListener(v -> { copyToClipboard(value(item,"content",""), "评论已复制"); return true; }); col.addView(body); row.setOnLongClickListener(v -> { copyToClipboard(value(item,"content",""), "评论已复制"); return true; });
        LinearLayout act = linearH(); act.setPadding(0, dp(7), 0, 0);
        // The delete link appears for the comment's author or the post's author, by comparing the
        // session user id with "user_id" and with postUserId.
        String myId = FissApplication.get().session().userId(); boolean canDelete = myId.equals(value(item,"user_id","")) || myId.equals(postUserId);
        // If the comment has no id, deleteComment receives an empty string and returns at once.
        if (canDelete) { TextView del = txt("删除", 11, getColor(R.color.fiss_muted)); del.setOnClickListener(v -> deleteComment(value(item,"id",""))); act.addView(del); act.addView(space(dp(18))); }
        TextView report = txt("举报", 11, getColor(R.color.fiss_muted)); report.setOnClickListener(v -> report("comment", value(item,"id",""))); act.addView(report); col.addView(act);
        row.addView(col, lp(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); commentsHost.addView(row);
    }

    /**
     * The server's reply sets the new liked state and count, which are written back into post
     * before re-rendering. loadComments then refills the comment count that renderPost reset to 0.
     */
    private void likePost(){ if(!requireLogin()) return; ApiClient.post("community_like", ApiClient.params("post_id",postId)).enqueue(new ApiCallback(){@Override public void onSuccess(JsonObject data,String msg){liked=bool(data,"liked");likes=num(data,"likes");post.addProperty("liked",liked);post.addProperty("likes",likes);renderPost();loadComments();}@Override public void onError(String message){showMessage(getString(R.string.status_operation_failed), message);}}); }
    /**
     * Only the favorited flag comes back. The like state and count are kept, and comments reload
     * for the same reason as in likePost.
     */
    private void favoritePost(){ if(!requireLogin()) return; ApiClient.post("community_favorite", ApiClient.params("post_id",postId)).enqueue(new ApiCallback(){@Override public void onSuccess(JsonObject data,String msg){favorited=bool(data,"favorited");post.addProperty("favorited",favorited);renderPost();loadComments();}@Override public void onError(String message){showMessage(getString(R.string.status_operation_failed), message);}}); }
    /**
     * Whitespace-only input is ignored. The field is cleared only after the server accepts the
     * comment, then the list is reloaded.
     */
    private void sendComment(){ if(!requireLogin()) return; String text=commentInput.getText().toString().trim(); if(text.isEmpty()) return; ApiClient.post("community_comments", ApiClient.params("post_id",postId,"content",text)).enqueue(new ApiCallback(){@Override public void onSuccess(JsonObject data,String msg){commentInput.setText("");loadComments();}@Override public void onError(String message){showMessage(getString(R.string.status_comment_failed), message);}}); }

    /**
     * The menu is built per call: copy text only when content is non-blank, delete only for the
     * post's author. The click handler matches on label text, and any unmatched label falls
     * through to reporting the post.
     */
    private void showMore(){ List<String> items=new ArrayList<>(); if(!value(post,"content","").trim().isEmpty()) items.add("复制文案"); items.add("复制链接"); if(FissApplication.get().session().userId().equals(postUserId)) items.add("删除动态"); items.add("举报动态"); new AlertDialog.Builder(this).setItems(items.toArray(new String[0]),(d,i)->{String t=items.get(i); if("复制文案".equals(t)) copyToClipboard(value(post,"content",""),"文案已复制"); else if("复制链接".equals(t)) copyToClipboard(shareBase+"/post.php?id="+postId,"链接已复制"); else if("删除动态".equals(t)) deletePost(); else report("post", postId);}).show(); }
    /**
     * Asks for confirmation first. On success the activity closes, and on failure it stays open
     * with a message.
     */
    private void deletePost(){ new AlertDialog.Builder(this).setTitle("删除动态").setMessage("确定删除这条动态？").setNegativeButton("取消", null).setPositiveButton("删除", (d,w)->ApiClient.post("community_post_delete", ApiClient.params("post_id",postId)).enqueue(new ApiCallback(){@Override public void onSuccess(JsonObject data,String msg){finish();}@Override public void onError(String message){showMessage(getString(R.string.status_delete_failed), message);}})).show(); }
    /**
     * A successful delete reloads the comment list, and with it the header count.
     */
    private void deleteComment(String id){ if(id.isEmpty()) return; new AlertDialog.Builder(this).setTitle("删除评论").setMessage("确定删除这条评论？").setNegativeButton("取消", null).setPositiveButton("删除", (d,w)->ApiClient.post("community_comment_delete", ApiClient.params("comment_id", id)).enqueue(new ApiCallback(){@Override public void onSuccess(JsonObject data,String msg){loadComments();}@Override public void onError(String message){showMessage(getString(R.string.status_delete_failed), message);}})).show(); }
    /**
     * An empty reason does nothing after the dialog closes. On success the server message is
     * shown, or a default text when that message is empty.
     */
    private void report(String type, String id){ EditText input=new EditText(this); input.setHint("请输入举报原因"); new AlertDialog.Builder(this).setTitle("举报").setView(input).setNegativeButton("取消", null).setPositiveButton("提交", (d,w)->{String reason=input.getText().toString().trim(); if(reason.isEmpty()) return; ApiClient.post("community_report", ApiClient.params("target_type",type,"target_id",id,"reason",reason)).enqueue(new ApiCallback(){@Override public void onSuccess(JsonObject data,String msg){showMessage(getString(R.string.status_submitted), msg.isEmpty() ? "举报已提交" : msg);}@Override public void onError(String message){showMessage(getString(R.string.status_submit_failed), message);}});}).show(); }
    /**
     * The copy-text option is offered only when content is non-empty. The chosen label doubles as
     * the toast text.
     */
    private void sharePost(){ String content=value(post,"content",""); String[] items=content.isEmpty()? new String[]{"复制链接"}: new String[]{"复制文案","复制链接"}; new AlertDialog.Builder(this).setItems(items,(d,i)->copyToClipboard(items[i].equals("复制文案")? content : shareBase+"/post.php?id="+postId, items[i])).show(); }
    /**
     * Null or empty text returns early, with no clipboard write and no toast.
     */
    private void copyToClipboard(String text,String msg){ if(text==null||text.isEmpty()) return; ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("FISS", text)); android.widget.Toast.makeText(this,msg,android.widget.Toast.LENGTH_SHORT).show(); }

    /**
     * Only an explicit "enabled": false blocks the feature, and a missing key counts as enabled.
     * Regular plans get level 1 and "super_plans" get level 2, each read from "h" for hours and
     * "p" for price. Plans with zero or negative hours are skipped, and a missing price shows as
     * "0". The three lists are parallel, so index i in each describes one plan.
     */
    private void showHotOptions() { if(!requireLogin()) return; ApiClient.get("community_hot_plans", null).enqueue(new ApiCallback(){@Override public void onSuccess(JsonObject data,String msg){ if(data.has("enabled") && !bool(data,"enabled")) { showMessage(getString(R.string.hot_disabled_title),"热门功能暂未开启"); return;} List<Integer> levels=new ArrayList<>(); List<Integer> hours=new ArrayList<>(); List<String> prices=new ArrayList<>(); JsonArray plans=data.has("plans")&&data.get("plans").isJsonArray()?data.getAsJsonArray("plans") : new JsonArray(); JsonArray superPlans=data.has("super_plans")&&data.get("super_plans").isJsonArray()?data.getAsJsonArray("super_plans") : new JsonArray(); for(JsonElement e:plans) if(e.isJsonObject()){JsonObject p=e.getAsJsonObject(); int h=num(p,"h"); String pr=value(p,"p","0"); if(h>0&&!pr.isEmpty()){levels.add(1);hours.add(h);prices.add(pr);}} for(JsonElement e:superPlans) if(e.isJsonObject()){JsonObject p=e.getAsJsonObject(); int h=num(p,"h"); String pr=value(p,"p","0"); if(h>0&&!pr.isEmpty()){levels.add(2);hours.add(h);prices.add(pr);}} if(levels.isEmpty()){showMessage(getString(R.string.hot_no_plans_title),"后台还没有配置热门套餐"); return;} showHotPlanDialog(levels,hours,prices);}@Override public void onError(String message){showMessage(getString(R.string.hot_plans_failed), message);}}); }
    /**
     * The dialog is created before the cards so that each card's listener can dismiss it. idx
     * copies the loop index for the lambda.
     */
    private void showHotPlanDialog(List<Integer> levels,List<Integer> hours,List<String> prices){ android.widget.ScrollView scroll=new android.widget.ScrollView(this); LinearLayout form=linearV(); form.setPadding(dp(16),dp(12),dp(16),dp(8)); scroll.addView(form); TextView title=txt("选择加热方式",18,getColor(R.color.fiss_text)); title.setTypeface(null, android.graphics.Typeface.BOLD); title.setGravity(Gravity.CENTER); form.addView(title, lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); TextView sub=txt("热门提升曝光，超级热门拥有更醒目的金色边框和优先展示",12,getColor(R.color.fiss_muted)); sub.setGravity(Gravity.CENTER); sub.setPadding(dp(6),dp(8),dp(6),dp(14)); form.addView(sub, lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); AlertDialog dialog=new AlertDialog.Builder(this).setView(scroll).setNegativeButton("取消", null).create(); for(int i=0;i<levels.size(); i++){int idx=i; form.addView(hotPlanCard(levels.get(i), hours.get(i), prices.get(i), v->{dialog.dismiss(); buyHotWithUsdt(levels.get(idx), hours.get(idx));}), marginLp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,dp(10)));} dialog.show(); }
    /**
     * Level 2 gets a three-colour gradient, a crown and the super texts. Every other level gets
     * the two-colour regular card.
     */
    private View hotPlanCard(int level,int hours,String price, View.OnClickListener click){ boolean isSuper=level==2; LinearLayout card=linearH(); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(14),dp(13),dp(14),dp(13)); GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,isSuper?new int[]{Color.rgb(251,191,36),Color.rgb(249,115,22),Color.rgb(239,68,68)}:new int[]{Color.rgb(249,115,22),Color.rgb(239,68,68)}); bg.setCornerRadius(dp(12)); card.setBackground(bg); card.setOnClickListener(click); TextView icon=txt(isSuper?"👑":"🔥",30,Color.WHITE); icon.setGravity(Gravity.CENTER); icon.setBackground(roundRect(Color.argb(45,255,255,255),12,0,0)); card.addView(icon, lp(dp(56),dp(56))); LinearLayout info=linearV(); info.setPadding(dp(12),0,0,0); TextView t=txt(isSuper?"超级热门":"热门",16,Color.WHITE); t.setTypeface(null, android.graphics.Typeface.BOLD); TextView desc=txt(isSuper?"金色特效置顶，曝光更强":"动态加热置顶，提升浏览",11,Color.argb(225,255,255,255)); desc.setPadding(0,dp(4),0,0); info.addView(t); info.addView(desc); card.addView(info, lp(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); LinearLayout pay=linearV(); pay.setGravity(Gravity.RIGHT); TextView h=txt(hours+" 小时",12,Color.WHITE); h.setGravity(Gravity.RIGHT); TextView p=txt(price+" USDT",15,Color.WHITE); p.setTypeface(null, android.graphics.Typeface.BOLD); p.setGravity(Gravity.RIGHT); p.setPadding(0,dp(4),0,0); pay.addView(h); pay.addView(p); card.addView(pay, lp(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); return card; }
    /**
     * Sends hours and level as strings. On success the whole detail is reloaded through load, so
     * the new hot_level appears in the card.
     */
    private void buyHotWithUsdt(int level,int hours){ ApiClient.post("community_hot_order", ApiClient.params("post_id", postId, "hours", String.valueOf(hours), "hot_level", String.valueOf(level))).enqueue(new ApiCallback(){@Override public void onSuccess(JsonObject data,String msg){showMessage(getString(R.string.hot_success_title),"已从 USDT 余额扣款并生效"); load();}@Override public void onError(String message){showMessage(getString(R.string.status_operation_failed), message);}}); }

    /**
     * When logged out, this opens the login screen and returns false so the caller stops. The
     * original action is not retried after login.
     */
    private boolean requireLogin(){ if(FissApplication.get().session().isLoggedIn()) return true; startActivity(new Intent(this, LoginActivity.class)); return false; }
    /**
     * A null or empty id does nothing, which covers a post with no "user_id".
     */
    private void openUser(String userId){ if(userId==null||userId.isEmpty()) return; Intent intent=new Intent(this,UserProfileActivity.class); intent.putExtra("user_id",userId); startActivity(intent); }
    private void playVideo(String url){ Intent intent=new Intent(this,VideoActivity.class); intent.putExtra("video_url", url); startActivity(intent); }
    private void previewImage(String url){ Intent intent=new Intent(this,ImagePreviewActivity.class); intent.putExtra("url", url); startActivity(intent); }
    /**
     * Returns an empty array when "media" is missing or is not an array.
     */
    private JsonArray mediaArray(JsonObject item){ JsonElement e=item.get("media"); return e!=null&&e.isJsonArray()? e.getAsJsonArray(): new JsonArray(); }
    private TextView actionText(String text,boolean active){ TextView t=txt(text,12,getColor(active?R.color.fiss_blue:R.color.fiss_muted)); t.setGravity(Gravity.CENTER); return t; }
    /**
     * Takes the first character, upper-cased, and falls back to "F" for null or empty input.
     */
    private String initial(String v){ return v==null||v.isEmpty()?"F":v.substring(0,1).toUpperCase(); }
    /**
     * Treats the value as Unix seconds and multiplies by 1000 before formatting as M/d HH:mm in
     * the device's default time zone. A non-numeric value is shown unchanged, and an empty or null
     * one shows the just-now text.
     */
    private String formatTime(String s){ try{ long t=Long.parseLong(s)*1000L; return new SimpleDateFormat("M/d HH:mm", Locale.CHINA).format(new Date(t)); } catch(Exception e){ return s==null||s.isEmpty()?"刚刚":s; } }
    /**
     * Caps 100000 and above at "99999+", 10000 and above at "9999+", and 1000 and above at "999+".
     * Negative counts show as 0.
     */
    private String formatCount(int n){ if(n >= 100000) return "99999+"; if(n >= 10000) return "9999+"; if(n >= 1000) return "999+"; return String.valueOf(Math.max(0, n)); }
    /**
     * An empty string from ApiCallback.text is treated as missing, so the fallback is used.
     */
    private String value(JsonObject o,String k,String fallback){ String v=ApiCallback.text(o,k); return v.isEmpty()?fallback:v; }
    /**
     * A missing key or a value that cannot convert gives 0. Gson also parses numeric strings such
     * as "12".
     */
    private int num(JsonObject o,String k){ try{ return o.has(k)? o.get(k).getAsInt():0;}catch(Exception e){return 0;} }
    /**
     * A missing or non-boolean value gives false.
     */
    private boolean bool(JsonObject o,String k){ try{ return o.has(k)&&o.get(k).getAsBoolean();}catch(Exception e){return false;} }
    private LinearLayout.LayoutParams marginLp(int w,int h,int l,int t,int r,int b){ LinearLayout.LayoutParams p=lp(w,h); p.setMargins(l,t,r,b); return p; }
    /**
     * Fixed-width horizontal gap, one pixel high, used between the delete and report links.
     */
    private View space(int width){ View v=new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(width, 1)); return v; }
}
