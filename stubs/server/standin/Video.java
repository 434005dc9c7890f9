// Part of the API stand-in (see ApiServer): the short-video feed (the community's video posts, each
// with a watch ticket), watch sessions with their heartbeats and feed gates, and interstitial-ad
// points, kept in memory.
package standin;

import static standin.ApiServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.ApiServer.Fail;
import standin.ApiServer.User;
import standin.Community.Post;

public final class Video {
    /** One watch session, opened by community_video_watch_start. */
    public static final class Watch {
        public final int userId, videoId;
        public final boolean gate;
        public final double requiredSeconds;
        public int heartbeats;
        public double watched;
        public boolean completed;

        Watch(int userId, int videoId, boolean gate, double requiredSeconds) {
            this.userId = userId;
            this.videoId = videoId;
            this.gate = gate;
            this.requiredSeconds = requiredSeconds;
        }
    }

    public final Map<String, Watch> watches = new ConcurrentHashMap<>();
    final Set<String> interstitialEvents = ConcurrentHashMap.newKeySet();

    private Video() {
    }

    /** The ticket the feed hands out with a video, and watch_start asks back. */
    static String ticket(int videoId) {
        return UUID.nameUUIDFromBytes(("fiss-video-" + videoId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static Video register(ApiServer s) {
        Video v = new Video();
        Community c = s.community;
        s.on("community_video_feed", r -> {
            User u = r.user();
            c.seedMedia(s);
            JsonObject data = (JsonObject) s.handle("community_public_config", r);
            JsonArray list = new JsonArray();
            for (Post p : c.posts) {
                if (!"video".equals(p.mediaType) || p.media.isEmpty()) continue;
                list.add(obj("id", p.id, "title", p.content, "video_url", p.media.get(0), "watch_ticket", ticket(p.id)));
            }
            data.add("list", list);
            data.addProperty("fcoin_balance", u.balance("fc"));
            return data;
        });
        s.on("community_video_watch_start", r -> {
            User u = r.user();
            Post p = c.post(r.integer("video_id"));
            if (!ticket(p.id).equals(r.str("watch_ticket"))) throw new Fail("观看凭证无效，请刷新后重试");
            boolean gate = "1".equals(r.str("feed_gate"));
            double required = gate ? c.config.get("video_gate_seconds").getAsDouble() : 0;
            String token = UUID.randomUUID().toString().replace("-", "");
            v.watches.put(token, new Watch(u.id, p.id, gate, required));
            p.views++;
            return obj("watch_token", token, "required_seconds", required);
        });
        s.on("community_video_watch_heartbeat", r -> {
            Watch w = v.watch(r);
            w.heartbeats++;
            w.watched = Math.max(w.watched, r.num("current_time"));
            return obj("watched", w.watched);
        });
        s.on("community_video_gate_complete", r -> {
            Watch w = v.watch(r);
            w.watched = Math.max(w.watched, r.num("current_time"));
            if (!w.gate) throw new Fail("该观看任务无需完成");
            if (w.watched + 0.2 < w.requiredSeconds) throw new Fail("观看时长不足");
            w.completed = true;
            return ApiServer.message(obj(), "已完成观看，可以继续浏览");
        });
        s.on("community_interstitial_ad_reward", r -> {
            User u = r.user();
            String event = r.required("client_event_id", "广告事件无效");
            if (!v.interstitialEvents.add(u.id + ":" + event)) throw new Fail("该广告奖励已领取");
            double points = c.config.get("interstitial_ad_points").getAsDouble();
            u.credit("points", points);
            return ApiServer.message(obj("points", points), "奖励已到账");
        });
        return v;
    }

    Watch watch(ApiServer.Req r) throws Fail {
        Watch w = watches.get(r.str("watch_token"));
        if (w == null || w.userId != r.user().id) throw new Fail("观看任务不存在，请重新开始");
        return w;
    }
}
