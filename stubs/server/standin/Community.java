// Part of the API stand-in (see ApiServer): community posts, the public config, announcements,
// rewarded-ad events and hot boosts, kept in memory.
package standin;

import static standin.ApiServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ApiServer.Fail;
import standin.ApiServer.Upload;
import standin.ApiServer.User;

public final class Community {
    public static final int AD_DAILY_LIMIT = 5;
    public static final double AD_POINTS = 2;

    /** One post, newest first in posts. */
    public static final class Post {
        final int id;
        final User author;
        public final String content;
        final String mediaType;
        final List<String> media;
        final String createdAt = now();
        int likes, comments, views, hotLevel;

        Post(int id, User author, String content, String mediaType, List<String> media) {
            this.id = id;
            this.author = author;
            this.content = content;
            this.mediaType = mediaType;
            this.media = media;
        }

        JsonObject json() {
            return obj("id", id, "user_id", author.id, "nickname", author.profile.get("nickname").getAsString(),
                    "avatar", author.profile.has("avatar") ? author.profile.get("avatar").getAsString() : "",
                    "content", content, "media_type", mediaType, "media", media, "likes", likes, "comments", comments,
                    "views", views, "hot_level", hotLevel, "created_at", createdAt);
        }
    }

    public final List<Post> posts = new CopyOnWriteArrayList<>();
    final List<JsonObject> hotOrders = new CopyOnWriteArrayList<>();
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
            return obj("publish_fee", 0, "reward_ad_enabled", true, "reward_ad_interval", 4, "reward_ad_points", AD_POINTS,
                    "reward_ad_limit", AD_DAILY_LIMIT, "reward_ad_remaining", u == null ? AD_DAILY_LIMIT : AD_DAILY_LIMIT - c.adClaimsToday(u),
                    "reward_adpid", "feed-reward", "interstitial_adpid", "video-interstitial");
        });
        s.on("community_feed", r -> {
            JsonArray list = new JsonArray();
            for (Post p : c.posts) list.add(p.json());
            return obj("list", list, "shareBase", s.base());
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
            JsonObject order = obj("id", id, "user_id", u.id, "post_id", p.id, "hours", r.integer("hours"), "hot_level", level,
                    "amount", price, "status", "pending", "pay_url", s.base() + "/pay?order=" + id, "created_at", now());
            c.hotOrders.add(order);
            return ApiServer.message(order.deepCopy(), "加热订单已创建");
        });
        return c;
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
