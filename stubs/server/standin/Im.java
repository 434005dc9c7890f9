// Part of the API stand-in (see ApiServer): chat. Friends and friend requests; groups with their
// members, roles, admins, mutes, kicks and blocks (group "0" is the official group, which every
// user is in); direct and group messages with read marks, recalled by their sender or deleted by
// a group's admin; and FC red packets, paid from the sender's "fc" balance and into each grabber's.
package standin;

import static standin.ApiServer.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.ApiServer.Fail;
import standin.ApiServer.User;

public final class Im {
    private static final Map<ApiServer, Im> AREAS = Collections.synchronizedMap(new WeakHashMap<>());
    /** Group ids are never used twice, as on a real server: the app caches members by group id. */
    private static final AtomicInteger GROUP_IDS = new AtomicInteger(100);

    public static final class Group {
        public final String id;
        public String name, announcement = "";
        final boolean official;
        public boolean muteAll, allowViewProfile = true, disablePrivateMessage;
        /** Members by user id: owner, admin or member. The official group lists only its admins here. */
        public final Map<Integer, String> roles = new LinkedHashMap<>();
        public final Set<Integer> muted = new HashSet<>(), blocked = new HashSet<>();

        Group(String id, String name, boolean official) {
            this.id = id;
            this.name = name;
            this.official = official;
        }

        /** The user's role, or null when the user is not a member. */
        public String role(int user) {
            if (official) return blocked.contains(user) ? null : roles.getOrDefault(user, "member");
            return roles.get(user);
        }

        boolean admin(int user) {
            return "owner".equals(role(user)) || "admin".equals(role(user));
        }
    }

    public static final class Message {
        public final long id;
        public final int from;
        public final String toType, toId, contentType;
        public String content;
        final long replyTo, at = System.currentTimeMillis() / 1000;
        boolean edited;
        String packetId = "";

        Message(long id, int from, String toType, String toId, String contentType, String content, long replyTo) {
            this.id = id;
            this.from = from;
            this.toType = toType;
            this.toId = toId;
            this.contentType = contentType;
            this.content = content;
            this.replyTo = replyTo;
        }
    }

    public static final class Request {
        public final int id, from, to;
        final String message;
        public String status = "pending";

        Request(int id, int from, int to, String message) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.message = message;
        }
    }

    public static final class Packet {
        final String id, bless;
        final int sender, count;
        final double total;
        public double left;
        /** Amounts grabbed, by user id, in the order grabbed. */
        public final Map<Integer, Double> grabs = new LinkedHashMap<>();

        Packet(String id, int sender, double total, int count, String bless) {
            this.id = id;
            this.sender = sender;
            this.total = total;
            this.left = total;
            this.count = count;
            this.bless = bless;
        }
    }

    /** The server's users, not the server itself, so that AREAS lets a stopped server go. */
    private final Map<Integer, User> users;
    private final Random random = new Random();
    private final Map<Integer, Set<Integer>> friends = new HashMap<>();
    public final List<Request> requests = new ArrayList<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final Group official = new Group("0", "FISS 官方交流群", true);
    public final List<Message> messages = new ArrayList<>();
    public final Map<String, Packet> packets = new HashMap<>();
    private final Map<String, Long> reads = new HashMap<>();
    private int lastId;

    private Im(ApiServer s) {
        users = s.users;
        official.announcement = "欢迎加入 FISS 官方交流群，请文明交流。";
        groups.put(official.id, official);
    }

    /** The chat state of a stand-in, for a test to seed and read. */
    public static Im of(ApiServer s) {
        return AREAS.get(s);
    }

    static void register(ApiServer s) {
        Im im = new Im(s);
        AREAS.put(s, im);
        im.on(s, "im_friends", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (int id : im.friendsOf(r.user().id)) list.add(im.person(im.users.get(id), "user_id"));
            return obj("list", list);
        });
        im.on(s, "im_friend_requests", r -> {
            User u = r.user();
            List<JsonObject> list = new ArrayList<>();
            for (Request q : im.requests) {
                if (q.to != u.id || !q.status.equals("pending")) continue;
                JsonObject o = im.person(im.users.get(q.from), "from_user");
                o.addProperty("id", q.id);
                o.addProperty("message", q.message);
                list.add(o);
            }
            return obj("list", list);
        });
        im.on(s, "im_user_search", r -> {
            User u = r.user();
            String keyword = r.required("keyword", "请输入搜索关键词").toLowerCase();
            List<JsonObject> list = new ArrayList<>();
            for (User x : im.users.values()) {
                if (x.id != u.id && (x.username.toLowerCase().contains(keyword) || im.nick(x).toLowerCase().contains(keyword)
                        || String.valueOf(x.id).equals(keyword))) list.add(im.person(x, "id"));
            }
            return obj("list", list);
        });
        im.on(s, "im_friend_add", r -> {
            User u = r.user();
            User to = im.users.get(r.integer("user_id"));
            if (to == null) throw new Fail("用户不存在");
            if (to.id == u.id) throw new Fail("不能添加自己为好友");
            if (im.friendsOf(u.id).contains(to.id)) throw new Fail("你们已经是好友了");
            for (Request q : im.requests) {
                if (q.from == u.id && q.to == to.id && q.status.equals("pending")) throw new Fail("已发送过好友申请，请等待对方处理");
            }
            Request q = new Request(++im.lastId, u.id, to.id, r.str("message"));
            im.requests.add(q);
            return ApiServer.message(obj("request_id", q.id), "好友申请已发送");
        });
        im.on(s, "im_friend_handle", r -> {
            User u = r.user();
            Request q = im.requests.stream().filter(x -> x.id == r.integer("request_id") && x.to == u.id && x.status.equals("pending"))
                    .findFirst().orElseThrow(() -> new Fail("申请不存在或已处理"));
            boolean accept = "accept".equals(r.str("action"));
            q.status = accept ? "accepted" : "rejected";
            if (accept) im.befriend(im.users.get(q.from), u);
            return ApiServer.message(obj(), accept ? "已添加好友" : "已拒绝");
        });

        im.on(s, "im_boot", r -> {
            User u = r.user();
            List<JsonObject> list = new ArrayList<>();
            for (Group g : im.groups.values()) if (!g.official && g.role(u.id) != null) list.add(im.group(g, u));
            return obj("official", im.group(im.official, u), "groups", list);
        });
        im.on(s, "im_group_members", r -> {
            Group g = im.member(r, r.user());
            List<JsonObject> list = new ArrayList<>();
            for (User x : g.official ? im.users.values() : members(im.users, g)) {
                if (g.role(x.id) == null) continue;
                JsonObject o = im.person(x, "user_id");
                o.addProperty("role", g.role(x.id));
                o.addProperty("muted", g.muted.contains(x.id) ? 1 : 0);
                o.addProperty("is_bot", 0);
                list.add(o);
            }
            return obj("list", list);
        });
        im.on(s, "im_group_create", r -> {
            User u = r.user();
            String name = r.required("name", "请输入群名称");
            if (name.length() > 30) throw new Fail("群名称不能超过 30 个字");
            List<User> members = new ArrayList<>();
            for (int id : ids(r.str("member_ids"))) if (im.users.containsKey(id)) members.add(im.users.get(id));
            return ApiServer.message(obj("group_id", im.group(u, name, members.toArray(new User[0])).id), "群聊已创建");
        });
        im.on(s, "im_group_invite", r -> {
            Group g = im.member(r, r.user());
            int added = 0;
            for (int id : ids(r.str("member_ids"))) {
                if (im.users.containsKey(id) && !g.blocked.contains(id) && g.roles.putIfAbsent(id, "member") == null) added++;
            }
            if (added == 0) throw new Fail("没有可邀请的成员");
            return ApiServer.message(obj("count", added), "已邀请 " + added + " 人");
        });
        im.on(s, "im_group_update", r -> {
            Group g = im.admin(r);
            g.name = r.required("name", "请输入群名称");
            g.announcement = r.str("announcement");
            g.allowViewProfile = "1".equals(r.str("allow_view_profile"));
            g.disablePrivateMessage = "1".equals(r.str("disable_private_message"));
            return ApiServer.message(obj(), "群设置已保存");
        });
        im.on(s, "im_group_mute_all", r -> {
            Group g = im.admin(r);
            g.muteAll = "1".equals(r.str("mute"));
            return ApiServer.message(obj(), g.muteAll ? "已开启全员禁言" : "已关闭全员禁言");
        });
        im.on(s, "im_group_block_member", r -> {
            Group g = im.admin(r);
            int target = r.integer("user_id");
            manageable(g, r.user().id, target);
            g.roles.remove(target);
            g.blocked.add(target);
            return ApiServer.message(obj(), "已拉黑并移出群聊");
        });
        im.on(s, "im_group_kick", r -> {
            Group g = im.admin(r);
            int target = r.integer("user_id");
            manageable(g, r.user().id, target);
            if (g.official) throw new Fail("官方交流群不能移出成员");
            g.roles.remove(target);
            g.muted.remove(target);
            return ApiServer.message(obj(), "已移出群聊");
        });
        im.on(s, "im_group_mute_member", r -> {
            Group g = im.admin(r);
            int target = r.integer("user_id");
            manageable(g, r.user().id, target);
            boolean mute = "1".equals(r.str("mute"));
            if (mute) g.muted.add(target);
            else g.muted.remove(target);
            return ApiServer.message(obj(), mute ? "已禁言" : "已解除禁言");
        });
        im.on(s, "im_group_set_admin", r -> {
            Group g = im.member(r, r.user());
            if (!"owner".equals(g.role(r.user().id))) throw new Fail("仅群主可以设置管理员");
            int target = r.integer("user_id");
            manageable(g, r.user().id, target);
            boolean set = "1".equals(r.str("set"));
            g.roles.put(target, set ? "admin" : "member");
            return ApiServer.message(obj(), set ? "已设为管理员" : "已取消管理员");
        });
        im.on(s, "im_group_leave", r -> {
            User u = r.user();
            Group g = im.member(r, u);
            if (g.official) throw new Fail("官方交流群不能退出");
            if ("owner".equals(g.role(u.id))) throw new Fail("群主不能退出，请解散群聊");
            g.roles.remove(u.id);
            return ApiServer.message(obj(), "已退出群聊");
        });
        im.on(s, "im_group_dissolve", r -> {
            Group g = im.member(r, r.user());
            if (!"owner".equals(g.role(r.user().id)) || g.official) throw new Fail("只有群主可以解散群聊");
            im.groups.remove(g.id);
            return ApiServer.message(obj(), "群聊已解散");
        });

        im.on(s, "im_messages", r -> {
            User u = r.user();
            String type = r.str("to_type"), id = r.str("to_id");
            if (type.equals("group")) im.member(r, u);
            int limit = r.integer("limit") > 0 ? r.integer("limit") : 30;
            long after = r.params.containsKey("after_id") ? (long) r.num("after_id") : -1, before = (long) r.num("before_id");
            List<JsonObject> list = new ArrayList<>();
            for (Message m : im.messages) {
                if (!im.inChat(m, u.id, type, id)) continue;
                if (after >= 0 ? m.id > after && list.size() < limit : before <= 0 || m.id < before) list.add(im.json(m, u));
            }
            return obj("list", after >= 0 ? list : list.subList(Math.max(0, list.size() - limit), list.size()));
        });
        im.on(s, "im_send", r -> {
            User u = r.user();
            String type = r.str("to_type"), content = r.required("content", "消息内容不能为空");
            return obj("id", im.send(u, type, r.str("to_id"), r.str("content_type").isEmpty() ? "text" : r.str("content_type"), content,
                    (long) r.num("reply_to")).id);
        });
        im.on(s, "im_upload", r -> {
            r.user();
            if (r.uploads("image").isEmpty()) throw new Fail("请选择图片");
            return obj("url", s.store(r.uploads("image").get(0)));
        });
        im.on(s, "im_message_edit", r -> {
            User u = r.user();
            Message m = im.messages.stream().filter(x -> x.id == (long) r.num("message_id") && x.from == u.id && x.contentType.equals("text"))
                    .findFirst().orElseThrow(() -> new Fail("只能编辑自己的文字消息"));
            m.content = r.required("content", "消息内容不能为空");
            m.edited = true;
            return ApiServer.message(obj(), "已编辑");
        });
        im.on(s, "im_message_recall", r -> {
            Message m = im.message(r);
            if (m.from != r.user().id) throw new Fail("只能撤回自己的消息");
            im.messages.remove(m);
            return ApiServer.message(obj(), "已撤回");
        });
        im.on(s, "im_message_delete", r -> {
            User u = r.user();
            Message m = im.message(r);
            Group g = m.toType.equals("group") ? im.groups.get(m.toId) : null;
            if (g == null || !g.admin(u.id)) throw new Fail("仅群主或管理员可以操作");
            if (g.role(m.from) != null) manageable(g, u.id, m.from);
            im.messages.remove(m);
            return ApiServer.message(obj(), "已删除");
        });
        im.on(s, "im_mark_read", r -> {
            String key = r.user().id + ":" + r.str("to_type") + ":" + r.str("to_id");
            im.reads.merge(key, (long) r.num("last_id"), Math::max);
            return obj();
        });
        im.on(s, "im_red_packet_send", r -> {
            User u = r.user();
            Group g = im.member(r, u);
            if (!g.admin(u.id)) throw new Fail("仅群主或管理员可以发红包");
            double total = r.num("total_points");
            int count = r.integer("total_count");
            if (total < 1 || count < 1 || count > 200 || total + 0.0001 < count * 0.01) throw new Fail("红包金额或个数不正确");
            u.spend("fc", total, "FC币余额不足");
            Packet p = new Packet(String.valueOf(++im.lastId), u.id, total, count, r.str("bless").isEmpty() ? "恭喜发财，大吉大利" : r.str("bless"));
            im.packets.put(p.id, p);
            im.send(u, "group", g.id, "redpacket", "[红包] " + p.bless, 0).packetId = p.id;
            return ApiServer.message(obj("packet_id", p.id), "红包已发出");
        });
        im.on(s, "im_red_packet_grab", r -> {
            User u = r.user();
            Packet p = im.packet(r.str("packet_id"));
            if (p.grabs.containsKey(u.id)) throw new Fail("你已经领过这个红包了");
            if (p.grabs.size() >= p.count) throw new Fail("红包已被领完");
            int rest = p.count - p.grabs.size();
            double amount = rest == 1 ? p.left : Math.max(0.01, Math.floor(im.random.nextDouble() * (p.left / rest * 2 - 0.01) * 100) / 100);
            amount = Math.min(cents(amount), cents(p.left - 0.01 * (rest - 1)));
            p.left = cents(p.left - amount);
            p.grabs.put(u.id, amount);
            u.credit("fc", amount);
            return obj("amount", amount, "detail", im.detail(p, u));
        });
        im.on(s, "im_red_packet_detail", r -> im.detail(im.packet(r.str("packet_id")), r.user()));
    }

    private void on(ApiServer s, String action, ApiServer.Action a) {
        s.on(action, r -> {
            synchronized (this) {
                return a.handle(r);
            }
        });
    }

    public synchronized void befriend(User a, User b) {
        friendsOf(a.id).add(b.id);
        friendsOf(b.id).add(a.id);
    }

    public synchronized Set<Integer> friendsOf(int id) {
        return friends.computeIfAbsent(id, k -> new java.util.TreeSet<>());
    }

    /** A new group owned by owner, as im_group_create makes it. */
    public synchronized Group group(User owner, String name, User... members) {
        Group g = new Group(String.valueOf(GROUP_IDS.incrementAndGet()), name, false);
        g.roles.put(owner.id, "owner");
        for (User m : members) g.roles.putIfAbsent(m.id, "member");
        groups.put(g.id, g);
        return g;
    }

    /** Posts a message as the user would through im_send; to a group only as one of its members. */
    public synchronized Message send(User u, String type, String to, String contentType, String content, long replyTo) throws Fail {
        if (type.equals("group")) {
            Group g = groups.get(to);
            if (g == null || g.role(u.id) == null) throw new Fail("你不在该群聊中");
            if (g.muted.contains(u.id) || g.muteAll && !g.admin(u.id)) throw new Fail("当前群聊已禁言");
        } else if (!users.containsKey((int) parse(to))) {
            throw new Fail("用户不存在");
        }
        Message m = new Message(++lastId, u.id, type.equals("group") ? "group" : "user", to, contentType, content, replyTo);
        messages.add(m);
        return m;
    }

    /** The last message id the user has marked read in the chat. */
    public synchronized long readUpTo(User u, String type, String id) {
        return reads.getOrDefault(u.id + ":" + type + ":" + id, 0L);
    }

    private boolean inChat(Message m, int me, String type, String id) {
        if (!m.toType.equals(type)) return false;
        if (type.equals("group")) return m.toId.equals(id);
        return m.from == me && m.toId.equals(id) || String.valueOf(m.from).equals(id) && m.toId.equals(String.valueOf(me));
    }

    private JsonObject json(Message m, User viewer) {
        User from = users.get(m.from);
        JsonObject o = obj("id", m.id, "from_user", m.from, "to_type", m.toType, "to_id", m.toId, "content_type", m.contentType,
                "content", m.content, "nickname", nick(from), "avatar_url", avatar(from), "mine", m.from == viewer.id, "edited", m.edited,
                "is_bot", false, "created_at_ts", m.at, "red_packet_id", m.packetId);
        if (m.toType.equals("group") && groups.containsKey(m.toId)) o.addProperty("sender_role", groups.get(m.toId).role(m.from));
        if (!m.packetId.isEmpty()) o.addProperty("red_packet_bless", packets.get(m.packetId).bless);
        for (Message q : messages) {
            if (q.id != m.replyTo) continue;
            o.addProperty("reply_to", q.id);
            o.addProperty("reply_nickname", nick(users.get(q.from)));
            o.addProperty("reply_content", q.content);
        }
        return o;
    }

    private JsonObject group(Group g, User u) {
        return obj("id", g.id, "name", g.name, "type", g.official ? "official" : "normal", "role", g.role(u.id),
                "announcement", g.announcement, "mute_all", g.muteAll ? 1 : 0, "allow_view_profile", g.allowViewProfile ? 1 : 0,
                "disable_private_message", g.disablePrivateMessage ? 1 : 0);
    }

    private JsonObject detail(Packet p, User u) {
        List<JsonObject> records = new ArrayList<>();
        double best = p.grabs.size() < p.count ? -1 : Collections.max(p.grabs.values());
        for (Map.Entry<Integer, Double> e : p.grabs.entrySet()) {
            JsonObject o = person(users.get(e.getKey()), "user_id");
            o.addProperty("amount", e.getValue());
            o.addProperty("is_best", e.getValue() == best ? 1 : 0);
            records.add(o);
        }
        return obj("sender_name", nick(users.get(p.sender)), "bless", p.bless, "grabbed", p.grabs.containsKey(u.id),
                "my_amount", p.grabs.getOrDefault(u.id, 0d), "total_count", p.count, "total_points", p.total, "records", records);
    }

    private Message message(ApiServer.Req r) throws Fail {
        for (Message m : messages) if (m.id == (long) r.num("message_id")) return m;
        throw new Fail("消息不存在");
    }

    /** Whether a user may act on a member: never on the owner, and only the owner on an admin. */
    private static void manageable(Group g, int by, int target) throws Fail {
        String role = g.role(target);
        if (role == null) throw new Fail("该用户不在群中");
        if (role.equals("owner") || !"owner".equals(g.role(by)) && !role.equals("member")) throw new Fail("无权操作该成员");
    }

    private Packet packet(String id) throws Fail {
        Packet p = packets.get(id);
        if (p == null) throw new Fail("红包不存在");
        return p;
    }

    /** The group named by to_id, or else group_id, of which the user is a member. */
    private Group member(ApiServer.Req r, User u) throws Fail {
        Group g = groups.get(r.str("to_id").isEmpty() ? r.str("group_id") : r.str("to_id"));
        if (g == null || g.role(u.id) == null) throw new Fail("你不在该群聊中");
        return g;
    }

    private Group admin(ApiServer.Req r) throws Fail {
        Group g = member(r, r.user());
        if (!g.admin(r.user().id)) throw new Fail("仅群主或管理员可以操作");
        return g;
    }

    private JsonObject person(User u, String idKey) {
        return obj(idKey, u.id, "username", u.username, "nickname", nick(u), "avatar_url", avatar(u));
    }

    private static List<User> members(Map<Integer, User> users, Group g) {
        List<User> list = new ArrayList<>();
        for (int id : g.roles.keySet()) list.add(users.get(id));
        return list;
    }

    private static String nick(User u) {
        return u.profile.get("nickname").getAsString();
    }

    private static String avatar(User u) {
        return u.profile.has("avatar") ? u.profile.get("avatar").getAsString() : "";
    }

    private static List<Integer> ids(String json) {
        List<Integer> list = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) list.add(e.getAsInt());
        } catch (RuntimeException ignored) {
        }
        return list;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double cents(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
