// Part of the API stand-in (see ApiServer): community posts with their comments, likes, favorites
// and reports, the banners, user pages, the public config, announcements, rewarded-ad events and
// hot boosts (paid from the USDT balance, or left pending until it covers them), kept in memory.
// Media posts (an image, short clips) are seeded on the first feed request, once the server has its
// address; a clip is a silent WAV track, which ExoPlayer plays under Robolectric without a decoder.
package standin;

import static standin.ApiServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

import standin.ApiServer.Fail;
import standin.ApiServer.Upload;
import standin.ApiServer.User;

public final class Community {
    public static final int AD_DAILY_LIMIT = 5;
    public static final double AD_POINTS = 2;

    /** One post, newest first in posts. */
    public static final class Post {
        public final int id;
        final User author;
        public final String content;
        final String mediaType;
        final List<String> media;
        final String createdAt = now();
        final long created = System.currentTimeMillis() / 1000;
        int views, hotLevel;
        long hotUntil;
        public final Set<Integer> likedBy = ConcurrentHashMap.newKeySet(), favoredBy = ConcurrentHashMap.newKeySet();
        public final List<JsonObject> comments = new CopyOnWriteArrayList<>();

        Post(int id, User author, String content, String mediaType, List<String> media) {
            this.id = id;
            this.author = author;
            this.content = content;
            this.mediaType = mediaType;
            this.media = media;
        }

        /** As the feed and lists show it; liked/favorited are the viewer's, when there is one. */
        JsonObject json(User viewer) {
            JsonObject o = obj("id", id, "user_id", author.id, "nickname", author.profile.get("nickname").getAsString(),
                    "avatar", author.profile.has("avatar") ? author.profile.get("avatar").getAsString() : "",
                    "content", content, "media_type", mediaType, "media", media, "likes", likedBy.size(), "comments", comments.size(),
                    "favorites", favoredBy.size(), "views", views, "hot_level", hotUntil > System.currentTimeMillis() ? hotLevel : 0,
                    "created_at", createdAt);
            if (viewer != null) {
                o.addProperty("liked", likedBy.contains(viewer.id));
                o.addProperty("favorited", favoredBy.contains(viewer.id));
            }
            if ("video".equals(mediaType)) o.addProperty("watch_ticket", Video.ticket(id));
            return o;
        }
    }

    public final List<Post> posts = new CopyOnWriteArrayList<>();
    public final List<JsonObject> hotOrders = new CopyOnWriteArrayList<>();
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    final List<JsonObject> banners = new CopyOnWriteArrayList<>();
    /** The admin's settings that community_public_config hands out. */
    public final JsonObject config = obj("publish_fee", 0, "reward_ad_enabled", true, "reward_ad_interval", 4, "reward_ad_points", AD_POINTS,
            "reward_ad_limit", AD_DAILY_LIMIT, "reward_adpid", "feed-reward", "interstitial_adpid", "video-interstitial",
            "interstitial_ad_enabled", true, "interstitial_ad_points", 1, "video_gate_seconds", 2);
    private boolean mediaSeeded;
    final List<JsonObject> announcements = new CopyOnWriteArrayList<>();
    final Map<Integer, Set<Integer>> announcementsRead = new ConcurrentHashMap<>();
    /** Ad events by id: user, source, claimed. */
    final Map<String, JsonObject> adEvents = new ConcurrentHashMap<>();

    private Community() {
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    static Community register(ApiServer s) {
        Community c = new Community();
        User official = s.addUser("fiss_official", "official@fiss.example", "official-only", 0);
        official.profile.addProperty("nickname", "FISS 官方");
        String[] seeds = {"欢迎来到 FISS 社区，发布你的第一条动态吧！", "每日签到可领取积分，别忘了哦。", "任务大厅上新了一批任务。",
                "邀请好友加入团队，一起赚取收益。", "FC 理财产品已开放申购。"};
        for (String text : seeds) c.posts.add(new Post(s.nextId(), official, text, "text", new ArrayList<>()));
        c.announcements.add(obj("id", s.nextId(), "title", "社区公告", "content", "请文明发言，违规内容将被删除。"));

        s.on("community_public_config", r -> {
            User u = r.userOrNull();
            JsonObject config = c.config.deepCopy();
            config.addProperty("reward_ad_remaining", u == null ? AD_DAILY_LIMIT : AD_DAILY_LIMIT - c.adClaimsToday(u));
            return config;
        });
        s.on("community_feed", r -> {
            c.seedMedia(s);
            JsonArray list = new JsonArray();
            for (Post p : c.posts) list.add(p.json(r.userOrNull()));
            return obj("list", list, "shareBase", s.base(), "banners", c.banners);
        });
        s.on("community_post_detail", r -> {
            c.seedMedia(s);
            Post p = c.post(r.integer("post_id"));
            p.views++;
            JsonObject o = p.json(r.userOrNull());
            o.addProperty("createdAt", p.created);
            o.addProperty("shareBase", s.base());
            return o;
        });
        s.on("community_comments", r -> {
            Post p = c.post(r.integer("post_id"));
            if ("GET".equals(r.method)) return obj("list", p.comments);
            User u = r.user();
            JsonObject comment = obj("id", s.nextId(), "post_id", p.id, "user_id", u.id, "nickname", u.profile.get("nickname").getAsString(),
                    "avatar_url", u.profile.has("avatar") ? u.profile.get("avatar").getAsString() : "",
                    "content", r.required("content", "请输入评论内容"), "created_at", now());
            p.comments.add(comment);
            return ApiServer.message(comment.deepCopy(), "评论成功");
        });
        s.on("community_comment_delete", r -> {
            User u = r.user();
            for (Post p : c.posts) {
                for (JsonObject comment : p.comments) {
                    if (comment.get("id").getAsInt() != r.integer("comment_id")) continue;
                    if (comment.get("user_id").getAsInt() != u.id && p.author.id != u.id) throw new Fail("只能删除自己的评论");
                    p.comments.remove(comment);
                    return ApiServer.message(obj(), "评论已删除");
                }
            }
            throw new Fail("评论不存在或已删除");
        });
        s.on("community_like", r -> {
            User u = r.user();
            Post p = c.post(r.integer("post_id"));
            boolean on = p.likedBy.add(u.id);
            if (!on) p.likedBy.remove(u.id);
            return obj("liked", on, "likes", p.likedBy.size());
        });
        s.on("community_favorite", r -> {
            User u = r.user();
            Post p = c.post(r.integer("post_id"));
            boolean on = p.favoredBy.add(u.id);
            if (!on) p.favoredBy.remove(u.id);
            return obj("favorited", on, "favorites", p.favoredBy.size());
        });
        s.on("community_report", r -> {
            User u = r.user();
            int target = r.integer("target_id");
            if ("post".equals(r.str("target_type"))) c.post(target);
            else if (c.comment(target) == null) throw new Fail("举报对象不存在");
            c.reports.add(obj("user_id", u.id, "target_type", r.str("target_type"), "target_id", target,
                    "reason", r.required("reason", "请填写举报原因"), "created_at", now()));
            return ApiServer.message(obj(), "举报已提交，我们会尽快处理");
        });
        s.on("community_post_delete", r -> {
            User u = r.user();
            Post p = c.post(r.integer("post_id"));
            if (p.author.id != u.id) throw new Fail("只能删除自己的动态");
            c.posts.remove(p);
            return ApiServer.message(obj(), "动态已删除");
        });
        s.on("community_user_profile", r -> {
            User target = s.users.get(r.integer("user_id"));
            if (target == null) throw new Fail(404, "用户不存在", null);
            JsonObject o = target.profile.deepCopy();
            JsonArray posts = new JsonArray();
            for (Post p : c.posts) {
                if (p.author != target) continue;
                JsonObject post = p.json(r.userOrNull());
                post.addProperty("createdAt", p.created);
                posts.add(post);
            }
            o.addProperty("user_id", target.id);
            o.add("posts", posts);
            return o;
        });
        s.on("community_my_posts", r -> {
            User u = r.user();
            JsonArray list = new JsonArray();
            for (Post p : c.posts) if (p.author == u) list.add(p.json(u));
            return obj("list", list);
        });
        s.on("community_favorites", r -> {
            User u = r.user();
            JsonArray list = new JsonArray();
            for (Post p : c.posts) if (p.favoredBy.contains(u.id)) list.add(p.json(u));
            return obj("list", list);
        });
        s.on("community_publish", r -> {
            User u = r.user();
            List<String> media = new ArrayList<>();
            for (Upload up : r.uploads("images[]")) media.add(s.store(up));
            for (Upload up : r.uploads("video")) media.add(s.store(up));
            if (r.str("content").isEmpty() && media.isEmpty()) throw new Fail("请输入内容或选择图片/视频");
            String type = r.uploads("video").isEmpty() ? (media.isEmpty() ? "text" : "image") : "video";
            Post p = new Post(s.nextId(), u, r.str("content"), type, media);
            c.posts.add(0, p);
            return ApiServer.message(obj("id", p.id), "发布成功");
        });
        s.on("announcement_popup", r -> {
            User u = r.user();
            Set<Integer> read = c.announcementsRead.getOrDefault(u.id, Set.of());
            for (JsonObject a : c.announcements) if (!read.contains(a.get("id").getAsInt())) return a;
            return obj();
        });
        s.on("announcement_read", r -> {
            User u = r.user();
            c.announcementsRead.computeIfAbsent(u.id, k -> ConcurrentHashMap.newKeySet()).add(r.integer("announcement_id"));
            return obj();
        });
        s.on("community_ad_event", r -> {
            User u = r.user();
            String id = "ad" + s.nextId();
            c.adEvents.put(id, obj("user_id", u.id, "source", r.str("source_video_id"), "claimed", false, "day", LocalDate.now().toString()));
            return obj("eventId", id);
        });
        s.on("community_video_ad_reward", r -> {
            User u = r.user();
            JsonObject e = c.adEvents.get(r.str("event_id"));
            if (e == null || e.get("user_id").getAsInt() != u.id) throw new Fail("广告事件不存在");
            if (e.get("claimed").getAsBoolean()) throw new Fail("该广告奖励已领取");
            if (r.str("trans_id").isEmpty()) throw new Fail("广告未完成观看");
            boolean feedCard = "feed_card".equals(e.get("source").getAsString());
            if (feedCard && c.adClaimsToday(u) >= AD_DAILY_LIMIT) throw new Fail("今日广告奖励额度已用完");
            e.addProperty("claimed", true);
            double points = feedCard ? AD_POINTS : 0;
            u.credit("points", points);
            return ApiServer.message(obj("points", points), "奖励已到账");
        });
        s.on("community_hot_plans", r -> obj("enabled", true,
                "plans", new JsonObject[] {obj("h", 6, "p", "1"), obj("h", 24, "p", "3")},
                "super_plans", new JsonObject[] {obj("h", 24, "p", "10")}));
        s.on("community_hot_order", r -> {
            User u = r.user();
            Post p = c.post(r.integer("post_id"));
            int level = r.integer("hot_level");
            JsonObject plans = (JsonObject) s.handle("community_hot_plans", r);
            String price = null;
            for (var e : plans.getAsJsonArray(level == 2 ? "super_plans" : "plans")) {
                if (e.getAsJsonObject().get("h").getAsInt() == r.integer("hours")) price = e.getAsJsonObject().get("p").getAsString();
            }
            if (price == null) throw new Fail("加热方案不存在");
            int id = s.nextId();
            JsonObject order = obj("id", id, "user_id", u.id, "post_id", p.id, "post_excerpt", p.content, "hours", r.integer("hours"),
                    "hot_level", level, "price", price, "status", "pending", "pay_url", s.base() + "/pay?order=" + id, "created_at", now());
            c.hotOrders.add(0, order);
            if (!c.pay(u, order)) throw new Fail("USDT 余额不足，已生成待支付订单，可在「我的加热」中支付");
            return ApiServer.message(c.orderJson(order), "加热已生效");
        });
        s.on("community_hot_orders", r -> {
            User u = r.user();
            JsonArray list = new JsonArray();
            for (JsonObject o : c.hotOrders) if (o.get("user_id").getAsInt() == u.id) list.add(c.orderJson(o));
            return list;
        });
        s.on("community_hot_order_status", r -> {
            JsonObject order = c.order(r.user(), r.integer("order"));
            if ("pending".equals(order.get("status").getAsString())) c.pay(r.user(), order);
            return c.orderJson(order);
        });
        s.on("community_hot_order_cancel", r -> {
            JsonObject order = c.order(r.user(), r.integer("order"));
            if (!"pending".equals(order.get("status").getAsString())) throw new Fail("只有待支付的订单可以取消");
            order.addProperty("status", "cancelled");
            return ApiServer.message(obj(), "订单已取消");
        });
        return c;
    }

    /** Pays a pending hot order from the user's USDT balance and heats its post; false if it falls short. */
    synchronized boolean pay(User u, JsonObject order) throws Fail {
        double price = order.get("price").getAsDouble();
        if (u.balance("usdt") + 1e-9 < price) return false;
        Post p = post(order.get("post_id").getAsInt());
        u.spend("usdt", price, "USDT 余额不足");
        p.hotLevel = order.get("hot_level").getAsInt();
        p.hotUntil = System.currentTimeMillis() + order.get("hours").getAsLong() * 3600_000;
        order.addProperty("status", "paid");
        order.addProperty("expires_at", p.hotUntil);
        return true;
    }

    /** An order as HotOrdersActivity reads it: a paid one with its remaining seconds and active level. */
    JsonObject orderJson(JsonObject order) {
        JsonObject o = order.deepCopy();
        if (o.has("expires_at")) {
            long remaining = Math.max(0, (o.get("expires_at").getAsLong() - System.currentTimeMillis()) / 1000);
            o.addProperty("remaining", remaining);
            o.addProperty("active_hot_level", remaining > 0 ? o.get("hot_level").getAsInt() : 0);
        }
        return o;
    }

    JsonObject order(User u, int id) throws Fail {
        for (JsonObject o : hotOrders) if (o.get("id").getAsInt() == id && o.get("user_id").getAsInt() == u.id) return o;
        throw new Fail("订单不存在");
    }

    JsonObject comment(int id) {
        for (Post p : posts) for (JsonObject comment : p.comments) if (comment.get("id").getAsInt() == id) return comment;
        return null;
    }

    /** Stores the seeded media once the server serves files: two banners, a poster and two clips. */
    synchronized void seedMedia(ApiServer s) {
        User official = s.userByName("fiss_official");
        if (mediaSeeded) return;
        mediaSeeded = true;
        for (int rgb : new int[] {0x2563EB, 0xF97316}) banners.add(obj("image", s.store(new Upload("banner.png", "image/png", png(rgb))), "link", ""));
        posts.add(new Post(s.nextId(), official, "社区活动海报", "image", List.of(s.store(new Upload("poster.png", "image/png", png(0x10B981))))));
        for (String title : new String[] {"FISS 短视频：新手指南", "FISS 短视频：签到攻略"}) {
            posts.add(new Post(s.nextId(), official, title, "video", List.of(s.store(new Upload("clip.wav", "audio/wav", clip(3))))));
        }
    }

    static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A silent mono 8 kHz 16-bit WAV track of the given length. */
    static byte[] clip(int seconds) {
        int bytes = 8000 * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        return b.array();
    }

    int adClaimsToday(User u) {
        int n = 0;
        for (JsonObject e : adEvents.values()) {
            if (e.get("user_id").getAsInt() == u.id && e.get("claimed").getAsBoolean() && "feed_card".equals(e.get("source").getAsString())
                    && LocalDate.now().toString().equals(e.get("day").getAsString())) n++;
        }
        return n;
    }

    Post post(int id) throws Fail {
        for (Post p : posts) if (p.id == id) return p;
        throw new Fail(404, "动态不存在或已删除", null);
    }
}
