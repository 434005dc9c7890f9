/*
 * Builds the home feed rows in code and binds them, placing reward-ad cards between posts. Post
 * data and ad state come from the Callbacks the host screen supplies, and view helpers come from
 * the BaseActivity host. getItemCount, getItemViewType and feedPostIndex share one mapping: with
 * ads on, every position where (position + 1) is a multiple of adInterval + 1 is an ad, and a post
 * position subtracts the ad slots before it. Each bind resets every view property it sets, because
 * holders are reused. A super-hot card's glow animator is kept in the item view's tag so that the
 * next bind or a recycle can cancel it.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.List;

// 首页 Feed 适配器 · 原生 RecyclerView
// 依赖主 Activity 的工具方法（dp / roundRect / linearH 等），通过 BaseActivity 句柄访问

public final class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.VH> {

    /**
     * Supplies dp conversion, drawables and view factories, and is the Context used for Glide and
     * for every Intent started from a card.
     */
    private final BaseActivity host;
    /**
     * Called again on every count, type and bind call instead of being cached in the adapter.
     */
    private final Callbacks cbs;

    // 主 Activity 的状态/方法以接口形式回调
    public interface Callbacks {
        List<Post> posts();                    // 当前主列表
        boolean adEnabled();
        /**
         * Used as a divisor in getItemCount, getItemViewType and feedPostIndex, and read there
         * only when adEnabled returns true.
         */
        int adInterval();
        boolean isAdCardCompleted(String key);
        /**
         * When true and the card is not completed, the ad button shows a fixed out-of-quota
         * message instead of the reward text.
         */
        boolean adExhausted();
        double adPoints();
        /**
         * Appended straight after the formatted reward text on an open ad card.
         */
        String adQuotaText();
        String adCardKey(int feedPosition);    // 广告卡按钮的键
        String countText(int n);               // 数字格式化
        void showPostCopyActions(Post p);      // 长按弹出复制选项
        void showHotOptions(Post p);           // 点热度按钮
        void startRewardAd(TextView adButton, String cardKey); // 点广告挂件
    }

    public FeedAdapter(BaseActivity host, Callbacks cbs) {
        this.host = host;
        this.cbs = cbs;
    }

    // ================ ViewHolder ================

    public static final class VH extends RecyclerView.ViewHolder {
        // 帖子卡片引用
        final ImageView avatarImage;
        final TextView avatarView;
        final TextView authorName;
        final TextView authorTime;
        final TextView hotBadge;
        final TextView contentView;
        final LinearLayout mediaBox;
        final TextView likesView, commentsView, viewsView, hotBtn;
        // 广告卡引用
        final TextView adButton;

        /**
         * Post-card holder. adButton stays null, so this holder must only go through bindPostCard.
         */
        VH(View root, ImageView avatarImage, TextView avatarView, TextView authorName,
           TextView authorTime, TextView hotBadge, TextView contentView, LinearLayout mediaBox,
           TextView likesView, TextView commentsView, TextView viewsView, TextView hotBtn) {
            super(root);
            this.avatarImage = avatarImage;
            this.avatarView = avatarView;
            this.authorName = authorName;
            this.authorTime = authorTime;
            this.hotBadge = hotBadge;
            this.contentView = contentView;
            this.mediaBox = mediaBox;
            this.likesView = likesView;
            this.commentsView = commentsView;
            this.viewsView = viewsView;
            this.hotBtn = hotBtn;
            this.adButton = null;
        }

        /**
         * Ad-card holder. Every post view is null, so only bindAdCard may use it. This depends on
         * bind dispatch using the same viewType that created the holder.
         */
        VH(View root, TextView adButton) {
            super(root);
            this.adButton = adButton;
            // 广告卡其余引用不需要
            this.avatarImage = null; this.avatarView = null; this.authorName = null; this.authorTime = null;
            this.hotBadge = null; this.contentView = null; this.mediaBox = null;
            this.likesView = null; this.commentsView = null; this.viewsView = null; this.hotBtn = null;
        }
    }

    // ================ 创建 ================

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 1 is an ad card, matching getItemViewType. Any other value builds a post card.
        if (viewType == 1) {
            // 广告卡
            LinearLayout c = host.linearV();
            c.setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14));
            c.setBackground(host.roundRect(host.getColor(R.color.fiss_success_bg), 9, 1, host.getColor(R.color.fiss_success_border)));
            // The bottom margin spaces consecutive cards.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.setMargins(0, 0, 0, host.dp(8));
            c.setLayoutParams(lp);

            TextView adBadge = host.txt(host.getString(R.string.feed_ad_label), 11, host.getColor(R.color.fiss_success));
            adBadge.setTypeface(null, android.graphics.Typeface.BOLD);

            // The points figure is read only once, when the holder is created. bindAdCard rewrites
            // the button on every bind, but this hint keeps the value from creation time.
            TextView rewardText = host.txt(host.getString(R.string.feed_ad_reward_hint, JsonApi.formatPointText(cbs.adPoints())),
                13, host.getColor(R.color.fiss_text));
            rewardText.setPadding(0, host.dp(5), 0, host.dp(10));

            TextView adButton = actionBtn(host.getString(R.string.feed_ad_watch));
            adButton.setTextColor(host.getColor(R.color.fiss_success));

            c.addView(adBadge);
            c.addView(rewardText);
            c.addView(adButton);
            return new VH(c, adButton);
        }

        // 帖子卡
        LinearLayout card = host.linearV();
        card.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(10));
        card.setBackground(host.roundRect(host.getColor(R.color.fiss_card), 9, 1, host.getColor(R.color.fiss_border)));
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, host.dp(8));
        card.setLayoutParams(lp);

        // 头部
        LinearLayout head = host.linearH();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, 0, 0, host.dp(6));

        // The initial letter and the image share one frame. The image is added second so it draws
        // over the letter, and it stays GONE until a post with an avatar is bound.
        FrameLayout avatarWrap = new FrameLayout(parent.getContext());
        ImageView avatarImg = new ImageView(parent.getContext());
        avatarImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImg.setVisibility(View.GONE);
        TextView avatarTxt = host.txt("F", 13, host.getColor(R.color.fiss_primary));
        avatarTxt.setGravity(Gravity.CENTER);
        avatarTxt.setBackground(host.roundRect(host.getColor(R.color.fiss_primary_soft), 16, 0, 0));
        avatarWrap.addView(avatarTxt, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        avatarWrap.addView(avatarImg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        head.addView(avatarWrap, host.lp(host.dp(32), host.dp(32)));

        LinearLayout author = host.linearV();
        author.setPadding(host.dp(8), 0, 0, 0);
        TextView authorName = host.txt("", 13, host.getColor(R.color.fiss_text));
        authorName.setTypeface(null, android.graphics.Typeface.BOLD);
        TextView authorTime = host.txt("", 11, host.getColor(R.color.fiss_muted));
        author.addView(authorName); author.addView(authorTime);
        head.addView(author, host.lp(0, WRAP_CONTENT, 1));

        TextView hotBadge = host.txt("", 10, Color.WHITE);
        hotBadge.setPadding(host.dp(8), host.dp(4), host.dp(8), host.dp(4));
        hotBadge.setTypeface(null, android.graphics.Typeface.BOLD);
        hotBadge.setVisibility(View.GONE);
        head.addView(hotBadge, host.lp(WRAP_CONTENT, WRAP_CONTENT));
        card.addView(head);

        // 正文
        TextView content = host.txt("", 14, host.getColor(R.color.fiss_text));
        content.setLineSpacing(host.dp(3), 1.0f);
        content.setPadding(0, 0, 0, host.dp(6));
        content.setMaxLines(5);
        content.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(content);

        // 媒体容器（初始占位，onBind 时填充）
        LinearLayout media = host.linearV();
        media.setVisibility(View.GONE);
        card.addView(media, host.lp(MATCH_PARENT, WRAP_CONTENT));

        // 底部动作
        LinearLayout actions = host.linearH();
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, host.dp(7), 0, 0);
        TextView likeBtn = actionBtn(host.getString(R.string.feed_action_like));
        TextView commentBtn = actionBtn(host.getString(R.string.feed_action_comment));
        TextView viewBtn = actionBtn(host.getString(R.string.feed_action_views));
        actions.addView(likeBtn, host.lp(WRAP_CONTENT, WRAP_CONTENT));
        actions.addView(host.spacer(host.dp(16)));
        actions.addView(commentBtn, host.lp(WRAP_CONTENT, WRAP_CONTENT));
        actions.addView(host.spacer(host.dp(16)));
        actions.addView(viewBtn, host.lp(WRAP_CONTENT, WRAP_CONTENT));
        actions.addView(host.spacer(0), host.lp(0, 1, 1));
        TextView hotBtn = actionBtn(host.getString(R.string.feed_action_hot));
        hotBtn.setTextColor(host.getColor(R.color.fiss_warning));
        actions.addView(hotBtn, host.lp(WRAP_CONTENT, WRAP_CONTENT));
        card.addView(actions);

        return new VH(card, avatarImg, avatarTxt, authorName, authorTime, hotBadge,
            content, media, likeBtn, commentBtn, viewBtn, hotBtn);
    }

    // ================ 绑定 ================

    @Override
    public void onBindViewHolder(VH h, int position) {
        // Uses the same type rule as onCreateViewHolder, so each bind method gets a holder whose
        // views it needs are non-null.
        if (getItemViewType(position) == 1) {
            bindAdCard(h, position);
        } else {
            bindPostCard(h, position);
        }
    }

    private void bindAdCard(VH h, int position) {
        // The callback derives the key from the adapter position, not from any post, so completion
        // is tracked per ad slot.
        String cardKey = cbs.adCardKey(position);
        boolean completed = cbs.isAdCardCompleted(cardKey);
        boolean exhausted = cbs.adExhausted();
        // Three states. A completed card shows the done text. Otherwise, an exhausted quota shows
        // a fixed message. Otherwise, the card shows the reward text with the formatted points
        // followed by the quota text.
        h.adButton.setText(completed
            ? host.getString(R.string.feed_ad_done)
            : (exhausted
               ? "今日额度已用完 · 开通月卡看更多"
               : host.getString(R.string.feed_ad_watch_reward, JsonApi.formatPointText(cbs.adPoints())) + cbs.adQuotaText()));
        h.adButton.setTextColor(host.getColor(completed ? R.color.fiss_muted : R.color.fiss_success));
        h.adButton.setBackground(host.roundRect(host.getColor(completed ? R.color.fiss_border : R.color.fiss_success_bg), 7, 0, 0));
        h.adButton.setPadding(host.dp(10), host.dp(7), host.dp(10), host.dp(7));
        // Colors, background, enabled state and listener are set in both states, because the
        // holder may be reused from a card in the other state. A completed card is disabled and
        // gets no listener.
        h.adButton.setEnabled(!completed);
        // The tapped button is passed along with its key, so the callback receives the exact view
        // on screen.
        h.adButton.setOnClickListener(completed ? null : v -> cbs.startRewardAd(h.adButton, cardKey));
    }

    private void bindPostCard(VH h, int position) {
        // Subtracts the earlier ad slots. For example, with adInterval 5, position 6 gives 7 / 6 =
        // 1 ad, so the post index is 5.
        int postIndex = feedPostIndex(position);
        List<Post> posts = cbs.posts();
        // An index outside the current list returns without touching the holder.
        if (postIndex < 0 || postIndex >= posts.size()) return;
        Post p = posts.get(postIndex);

        // 头像
        String initial = (p.author == null || p.author.isEmpty()) ? "F" : p.author.substring(0,1).toUpperCase();
        h.avatarView.setText(initial);
        // In the no-avatar branch, Glide.clear cancels any load still pending from this holder's
        // previous post, so a reused view won't later show another author's avatar.
        if (p.avatar != null && !p.avatar.isEmpty()) {
            h.avatarImage.setVisibility(View.VISIBLE);
            Glide.with(host).load(p.avatar).placeholder(R.drawable.bg_avatar_placeholder).circleCrop().into(h.avatarImage);
        } else {
            h.avatarImage.setVisibility(View.GONE);
            Glide.with(host).clear(h.avatarImage);
        }

        // 作者 / 时间
        h.authorName.setText(p.author == null ? host.getString(R.string.feed_anonymous_author) : p.author);
        h.authorTime.setText(p.createdAt);

        // 热度动画清理
        Object oldTag = h.itemView.getTag();
        if (oldTag instanceof ValueAnimator) ((ValueAnimator) oldTag).cancel();
        h.itemView.setTag(null);

        // 热度徽章 + 卡片边框
        if (p.hotLevel == 1) {
            h.hotBadge.setVisibility(View.VISIBLE);
            h.hotBadge.setText(host.getString(R.string.feed_action_hot));
            h.hotBadge.setBackground(host.roundRect(host.getColor(R.color.fiss_warning), 10, 0, 0));
            h.itemView.setBackground(host.roundRect(host.getColor(R.color.fiss_card), 9, 2, host.getColor(R.color.fiss_warning_soft_border)));
        } else if (p.hotLevel == 2) {
            h.hotBadge.setVisibility(View.VISIBLE);
            h.hotBadge.setText(host.getString(R.string.feed_action_super_hot));
            h.hotBadge.setBackground(host.roundRect(host.getColor(R.color.fiss_gold), 10, 0, 0));
            h.itemView.setBackground(host.roundRect(host.getColor(R.color.fiss_card), 9, 3, host.getColor(R.color.fiss_gold)));
            // The border color moves gold → danger → warning over 2200 ms, then reverses, with no
            // end. Each frame builds a new background drawable with the interpolated color.
            ValueAnimator glow = ValueAnimator.ofObject(
                new ArgbEvaluator(),
                host.getColor(R.color.fiss_gold),
                host.getColor(R.color.fiss_danger),
                host.getColor(R.color.fiss_warning)
            );
            glow.setDuration(2200);
            glow.setRepeatCount(ValueAnimator.INFINITE);
            glow.setRepeatMode(ValueAnimator.REVERSE);
            glow.addUpdateListener(anim -> h.itemView.setBackground(
                host.roundRect(host.getColor(R.color.fiss_card), 9, 3, (int) anim.getAnimatedValue())
            ));
            glow.start();
            // The tag is the only reference to the animator kept here. The next bind and
            // onViewRecycled read it back to cancel it.
            h.itemView.setTag(glow);
        } else {
            h.hotBadge.setVisibility(View.GONE);
            h.itemView.setBackground(host.roundRect(host.getColor(R.color.fiss_card), 9, 1, host.getColor(R.color.fiss_border)));
        }

        // 正文
        h.contentView.setText(p.content.isEmpty() ? host.getString(R.string.feed_media_only) : p.content);
        h.contentView.setVisibility(p.content.isEmpty() && p.mediaList.isEmpty() ? View.GONE : View.VISIBLE);
        // A long press on the body and a long press on the whole card both open the copy actions
        // for this post.
        h.contentView.setOnLongClickListener(v -> { cbs.showPostCopyActions(p); return true; });

        // 媒体区
        bindMediaBox(h.mediaBox, p);

        // 动作按钮
        h.likesView.setText(host.getString(R.string.feed_likes, cbs.countText(p.likes)));
        h.commentsView.setText(host.getString(R.string.feed_comments, cbs.countText(p.comments)));
        h.viewsView.setText(host.getString(R.string.feed_views, cbs.countText(p.views)));
        // The listener is replaced on each bind, so it always refers to the post currently shown.
        h.hotBtn.setOnClickListener(v -> cbs.showHotOptions(p));

        // 进详情
        h.itemView.setOnClickListener(v -> {
            // Posts with a null or empty id don't open. Otherwise PostDetailActivity receives the
            // id under post_id.
            if (p.id == null || p.id.isEmpty()) return;
            Intent i = new Intent(host, PostDetailActivity.class);
            i.putExtra("post_id", p.id);
            host.startActivity(i);
        });
        h.itemView.setOnLongClickListener(v -> { cbs.showPostCopyActions(p); return true; });
    }

    private void bindMediaBox(LinearLayout container, Post p) {
        // Old children are removed first because the same container is reused across posts.
        container.removeAllViews();
        if (p.mediaList.isEmpty()) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        container.setPadding(0, host.dp(8), 0, 0);

        // A video post gets one cover with a play overlay. The URL falls back to the first media
        // item when videoUrl is null or empty, and the cover falls back to that URL.
        if ("video".equals(p.mediaType)) {
            String videoUrl = (p.videoUrl == null || p.videoUrl.isEmpty()) ? p.mediaList.get(0) : p.videoUrl;
            String cover = (p.cover == null || p.cover.isEmpty()) ? videoUrl : p.cover;
            FrameLayout videoBox = new FrameLayout(host);
            ImageView coverView = new ImageView(host);
            coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverView.setBackground(host.roundRect(host.getColor(R.color.fiss_input_bg), 8, 0, 0));
            Glide.with(host).load(cover).placeholder(R.drawable.bg_image_placeholder).centerCrop().into(coverView);
            videoBox.addView(coverView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            TextView playBtn = host.txt("▶", 30, Color.WHITE);
            playBtn.setGravity(Gravity.CENTER);
            playBtn.setBackground(host.roundRect(Color.argb(150, 0, 0, 0), 28, 0, 0));
            videoBox.addView(playBtn, new FrameLayout.LayoutParams(host.dp(58), host.dp(58), Gravity.CENTER));
            // The video screen receives the post id, the resolved URL and watchTicket as extras.
            videoBox.setOnClickListener(v -> {
                Intent i = new Intent(host, VideoActivity.class);
                i.putExtra("video_id", p.id);
                i.putExtra("video_url", videoUrl);
                i.putExtra("watch_ticket", p.watchTicket);
                host.startActivity(i);
            });
            container.addView(videoBox, host.lp(MATCH_PARENT, host.dp(176)));
            return;
        }

        // A single image fills the width at 176 dp. Two or more images go into a three-column
        // grid.
        if (p.mediaList.size() == 1) {
            ImageView image = mediaImage(p.mediaList.get(0));
            container.addView(image, host.lp(MATCH_PARENT, host.dp(176)));
            return;
        }

        GridLayout grid = new GridLayout(host);
        grid.setColumnCount(3);
        int gap = host.dp(6);
        int screenW = host.getResources().getDisplayMetrics().widthPixels;
        // Cell side = (screen width − 28 dp − 32 dp − two gaps) / 3, at least 1 px. For example,
        // 1080 px at 3x density gives (1080 − 84 − 96 − 36) / 3 = 288.
        int cell = Math.max(1, (screenW - host.dp(28) - host.dp(32) - gap * 2) / 3);
        // At most nine images are shown. Later items in mediaList are not displayed.
        int count = Math.min(9, p.mediaList.size());
        for (int i = 0; i < count; i++) {
            ImageView image = mediaImage(p.mediaList.get(i));
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            gp.width = cell; gp.height = cell;
            // Every cell gets a bottom gap. The right gap is left off the third column (i % 3 ==
            // 2), so a row holds three cells plus exactly the two gaps counted in the cell size.
            gp.setMargins(0, 0, (i % 3 == 2) ? 0 : gap, gap);
            grid.addView(image, gp);
        }
        container.addView(grid, host.lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Loads the URL through Glide with a placeholder. A tap opens ImagePreviewActivity with that
     * URL.
     */
    private ImageView mediaImage(String url) {
        ImageView image = new ImageView(host);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(host.roundRect(host.getColor(R.color.fiss_input_bg), 8, 0, 0));
        Glide.with(host).load(url).placeholder(R.drawable.bg_image_placeholder).centerCrop().into(image);
        image.setOnClickListener(v -> {
            Intent i = new Intent(host, ImagePreviewActivity.class);
            i.putExtra("url", url);
            host.startActivity(i);
        });
        return image;
    }

    // 回收时取消热度动画
    @Override
    public void onViewRecycled(VH h) {
        // Stops a super-hot card's glow when its holder leaves the screen, before the holder is
        // reused.
        Object tag = h.itemView.getTag();
        if (tag instanceof ValueAnimator) ((ValueAnimator) tag).cancel();
        h.itemView.setTag(null);
        super.onViewRecycled(h);
    }

    @Override
    public int getItemCount() {
        // Each full block of adInterval posts adds one ad. For example, 12 posts with adInterval 5
        // gives 12 + 2 = 14 items, with ads at positions 5 and 11.
        int posts = cbs.posts().size();
        int ads = cbs.adEnabled() ? posts / cbs.adInterval() : 0;
        return posts + ads;
    }

    /**
     * Must agree with getItemCount and feedPostIndex. With ads off, every position is type 0.
     */
    @Override
    public int getItemViewType(int position) {
        // 每 (adInterval + 1) 个位置插入一个广告卡：位置索引 adInterval / 2*adInterval+1 ...
        return (cbs.adEnabled() && ((position + 1) % (cbs.adInterval() + 1) == 0)) ? 1 : 0;
    }

    // 位置 → 帖子真实索引
    public int feedPostIndex(int position) {
        // Counts the ad slots up to and including this position. At an ad position, e.g. 5 with
        // interval 5, the result is 5 − 1 = 4, the post before it. Callers should check the item
        // type first.
        int ads = cbs.adEnabled() ? ((position + 1) / (cbs.adInterval() + 1)) : 0;
        return position - ads;
    }

    /**
     * Muted size-11 text with no padding. bindAdCard later sets its own padding, colors and
     * background on the ad button.
     */
    private TextView actionBtn(String text) {
        TextView t = host.txt(text, 11, host.getColor(R.color.fiss_muted));
        t.setPadding(0, 0, 0, 0);
        return t;
    }
}
