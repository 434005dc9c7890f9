/*
 * Shows a community user's profile page. The activity reads a user id from its launch intent,
 * builds a fixed top bar and a scrolling column that holds a loading message, then requests the
 * profile from the server. On success the column is cleared and refilled with a profile card
 * (cover, avatar, name, bio, and a gender/location/birthday line) followed by one card per post.
 * On failure only the loading text changes, to the error message. Post cards open the post detail,
 * an image preview or the video player through intents, and missing JSON fields fall back to
 * default strings through value().
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserProfileActivity extends BaseActivity {
    private String userId;
    /**
     * Scrolling content column, created in buildShell() and cleared and refilled by render().
     */
    private LinearLayout root;
    /**
     * Holds the loading text and then any error message from load(); render() removes it along
     * with everything else in root.
     */
    private TextView state;

    /**
     * Without a non-empty user_id the activity finishes and returns at once, so neither the layout
     * nor the request is created.
     */
    @Override protected void onCreate(Bundle s) { super.onCreate(s); userId = getIntent().getStringExtra("user_id"); if (userId == null || userId.isEmpty()) { finish(); return; } buildShell(); load(); }
    private void buildShell() {
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(getColor(R.color.fiss_bg));
        LinearLayout top = linearH(); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView back = txt("‹", 34, getColor(R.color.fiss_blue)); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> finish()); top.addView(back, lp(dp(44), dp(48)));
        TextView title = txt("用户主页", 18, getColor(R.color.fiss_text)); title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD); top.addView(title, lp(0,WRAP_CONTENT,1));
        // The empty 44dp view matches the back button's width so the weighted title stays centred
        // in the bar.
        top.addView(new View(this), lp(dp(44),1)); page.addView(top, lp(MATCH_PARENT, dp(64)));
        ScrollView scroll = new ScrollView(this); root = linearV(); root.setPadding(dp(14), dp(8), dp(14), dp(24));
        state = txt("正在加载用户主页...", 13, getColor(R.color.fiss_muted)); state.setGravity(Gravity.CENTER); state.setPadding(0, dp(48), 0, dp(48)); root.addView(state, lp(MATCH_PARENT,WRAP_CONTENT));
        // The scroll area gets height 0 with weight 1, so it fills whatever height the 64dp top
        // bar leaves.
        scroll.addView(root); page.addView(scroll, lp(MATCH_PARENT,0,1)); setContentView(page);
    }
    /**
     * Success hands the whole response object to render(); an error only replaces the state text
     * and leaves the loading layout in place.
     */
    private void load() { ApiClient.get("community_user_profile", ApiClient.params("user_id", userId)).enqueue(new ApiCallback() { @Override public void onSuccess(JsonObject data, String message) { render(data); } @Override public void onError(String message) { state.setText(message); } }); }
    private void render(JsonObject data) {
        // Clearing first drops the loading message, so calling render again does not duplicate
        // cards.
        root.removeAllViews();
        LinearLayout card = linearV(); card.setBackground(roundRect(Color.WHITE, 9, 1, Color.rgb(227,232,239)));
        FrameLayout cover = new FrameLayout(this); cover.setBackgroundColor(Color.rgb(220,232,251));
        ImageView coverImage = new ImageView(this); coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // When background_url is missing or empty, the cover keeps its flat background colour.
        String backgroundUrl = value(data, "background_url", ""); if (!backgroundUrl.isEmpty()) Glide.with(getApplicationContext()).load(backgroundUrl).centerCrop().into(coverImage);
        cover.addView(coverImage, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); card.addView(cover, lp(MATCH_PARENT, dp(116)));
        LinearLayout body = linearV(); body.setGravity(Gravity.CENTER_HORIZONTAL); body.setPadding(dp(12),0,dp(12),dp(18));
        // The avatar letter is the nickname's first character uppercased. For example, nickname
        // "alice" gives "A", and a missing nickname gives "F".
        FrameLayout avatar = new FrameLayout(this); TextView avatarText = txt(initial(value(data, "nickname", "F")), 26, getColor(R.color.fiss_blue));
        avatarText.setGravity(Gravity.CENTER); avatarText.setTypeface(null, Typeface.BOLD); avatarText.setBackground(oval(Color.rgb(232,240,255), dp(4), Color.WHITE));
        // The image URL is avatar_url, else avatar, else empty. The image is layered over the
        // letter in the same frame and stays hidden without a URL, so the letter shows through.
        ImageView avatarImage = new ImageView(this); avatarImage.setVisibility(View.GONE); String avatarUrl = value(data,"avatar_url", value(data,"avatar",""));
        if (!avatarUrl.isEmpty()) { avatarImage.setVisibility(View.VISIBLE); Glide.with(getApplicationContext()).load(avatarUrl).circleCrop().into(avatarImage); }
        avatar.addView(avatarText, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); avatar.addView(avatarImage, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        LinearLayout.LayoutParams ap = lp(dp(74), dp(74)); ap.setMargins(0, dp(12), 0, dp(8)); body.addView(avatar, ap);
        TextView name = txt(value(data,"nickname","FISS 用户"), 17, getColor(R.color.fiss_text)); name.setTypeface(null, Typeface.BOLD); body.addView(name);
        TextView bio = txt(value(data,"bio","暂无简介"), 13, getColor(R.color.fiss_muted)); bio.setGravity(Gravity.CENTER); bio.setPadding(0,dp(7),0,0); body.addView(bio);
        // Birthday and its separator are appended only when present. For example, gender male with
        // no location and no birthday gives the male label, a dot, then the no-region placeholder.
        TextView meta = txt(genderName(value(data,"gender","unknown"))+" · "+value(data,"location","未设置地区")+(value(data,"birthday","").isEmpty()?"":" · "+value(data,"birthday","")), 11, getColor(R.color.fiss_subtle)); meta.setPadding(0,dp(7),0,0); body.addView(meta); card.addView(body); root.addView(card, marginLp(MATCH_PARENT,WRAP_CONTENT,0,0,0,dp(16)));
        // A missing or non-array posts field is treated as an empty list.
        JsonArray posts = data.has("posts") && data.get("posts").isJsonArray() ? data.getAsJsonArray("posts") : new JsonArray();
        // The count is the raw array size, so non-object entries skipped by the loop below are
        // still counted.
        TextView postsTitle = txt("动态 "+posts.size(), 16, getColor(R.color.fiss_text)); postsTitle.setTypeface(null, Typeface.BOLD); root.addView(postsTitle, marginLp(MATCH_PARENT,WRAP_CONTENT,0,0,0,dp(10)));
        // With no posts, a placeholder is added and the method returns before the loop.
        if (posts.size()==0) { TextView empty=txt("暂无动态",13,getColor(R.color.fiss_muted)); empty.setGravity(Gravity.CENTER); empty.setPadding(0,dp(44),0,dp(44)); root.addView(empty,lp(MATCH_PARENT,WRAP_CONTENT)); return; }
        for (JsonElement item : posts) if (item.isJsonObject()) root.addView(postCard(item.getAsJsonObject()), marginLp(MATCH_PARENT,WRAP_CONTENT,0,0,0,dp(10)));
    }
    /**
     * Builds one post card from optional text, a 150dp preview of the first media entry only, and
     * a footer with time, likes and comments. Tapping the card opens the post detail with the
     * post's id.
     */
    private View postCard(JsonObject post) {
        LinearLayout card=linearV(); card.setPadding(dp(12),dp(12),dp(12),dp(12)); card.setBackground(roundRect(Color.WHITE,8,1,Color.rgb(227,232,239)));
        // The preview loads cover when present and the media URL otherwise. A media_type of video
        // adds a centred play badge and opens the player; any other type opens the image preview.
        // Both pass the media URL, not the cover.
        String content=value(post,"content",""); if(!content.isEmpty()){TextView c=txt(content,14,getColor(R.color.fiss_text));c.setLineSpacing(dp(3),1);card.addView(c);} JsonArray media=mediaArray(post); if(media.size()>0){String url=media.get(0).getAsString(); FrameLayout mf=new FrameLayout(this); ImageView im=new ImageView(this); im.setScaleType(ImageView.ScaleType.CENTER_CROP); String cover=value(post,"cover",url); Glide.with(getApplicationContext()).load(cover).centerCrop().into(im); mf.addView(im,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); if("video".equals(value(post,"media_type",""))){TextView p=txt("▶",30,Color.WHITE);p.setGravity(Gravity.CENTER);p.setBackground(roundRect(Color.argb(150,0,0,0),28,0,0));mf.addView(p,new FrameLayout.LayoutParams(dp(58),dp(58),Gravity.CENTER));mf.setOnClickListener(v->playVideo(url));}else mf.setOnClickListener(v->previewImage(url)); card.addView(mf,marginLp(MATCH_PARENT,dp(150),0,dp(10),0,0)); }
        // The time cell takes weight 1, which pushes the likes and comments text to the right
        // edge; both counts default to "0".
        LinearLayout meta=linearH();meta.setGravity(Gravity.CENTER_VERTICAL);meta.setPadding(0,dp(10),0,0);TextView time=txt(formatTime(value(post,"createdAt","")),11,getColor(R.color.fiss_subtle));meta.addView(time,lp(0,WRAP_CONTENT,1));meta.addView(txt("♡ "+value(post,"likes","0")+" · 评论 "+value(post,"comments","0"),11,getColor(R.color.fiss_subtle)));card.addView(meta);card.setOnClickListener(v->{Intent intent=new Intent(this,PostDetailActivity.class);intent.putExtra("post_id",value(post,"id",""));startActivity(intent);});return card;
    }
    private void previewImage(String url){Intent intent=new Intent(this,ImagePreviewActivity.class);intent.putExtra("url",url);startActivity(intent);}
    private void playVideo(String url){Intent intent=new Intent(this,VideoActivity.class);intent.putExtra("video_url",url);startActivity(intent);}
    /**
     * A missing or non-array media field yields an empty array, so postCard adds no preview.
     */
    private JsonArray mediaArray(JsonObject post){JsonElement e=post.get("media");return e!=null&&e.isJsonArray()?e.getAsJsonArray():new JsonArray();}
    /**
     * Only the exact lowercase values male and female map to labels; anything else, including the
     * "unknown" default, shows the unset label.
     */
    private String genderName(String g){return "male".equals(g)?"男":"female".equals(g)?"女":"未设置";}
    private String initial(String s){return s==null||s.isEmpty()?"F":s.substring(0,1).toUpperCase();}
    /**
     * createdAt is read as seconds since the epoch and multiplied by 1000 for Date (60 becomes
     * 60000 ms), then formatted as month/day hour:minute. A non-numeric value is shown unchanged,
     * and an empty one makes parseLong throw, so the just-now text is shown.
     */
    private String formatTime(String raw){try{long l=Long.parseLong(raw);return new SimpleDateFormat("M/d HH:mm",Locale.CHINA).format(new Date(l*1000L));}catch(Exception e){return raw==null||raw.isEmpty()?"刚刚":raw;}}
    /**
     * value() returns the fallback whenever ApiCallback.text yields an empty string, so empty and
     * missing fields are treated alike. oval() adds a border only for a positive stroke width.
     */
    private String value(JsonObject o,String k,String f){String v=ApiCallback.text(o,k);return v.isEmpty()?f:v;} private LinearLayout.LayoutParams marginLp(int w,int h,int l,int t,int r,int b){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h);p.setMargins(l,t,r,b);return p;} private GradientDrawable oval(int fill,int stroke,int strokeColor){GradientDrawable d=new GradientDrawable();d.setShape(GradientDrawable.OVAL);d.setColor(fill);if(stroke>0)d.setStroke(stroke,strokeColor);return d;}
}
