// Part of the API stand-in (see ApiServer): the task hall. A publisher pays reward x slots from the
// balance of the reward's currency (USDT, FC, SPX; FISS and any other are points) when publishing;
// an approved submission pays its reward to the submitter (and the submitter's inviters their team
// share, see Team.earn); deleting a task gives back what is left. Pinning costs USDT.
package standin;

import static standin.ApiServer.arr;
import static standin.ApiServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ApiServer.Fail;
import standin.ApiServer.Upload;
import standin.ApiServer.User;

public final class Tasks {
    private static final String[] REQUIRED = {"title", "summary", "category", "rules", "deadline", "reward", "total_slots", "contact"};
    private static final double[] PIN_USDT = {5, 10, 20, 30};
    private static final int[] PIN_HOURS = {12, 24, 48, 72};

    public static final class Task {
        public final int id;
        public final User owner;
        /** The fields as published (title, summary, ..., reward, reward_type, total_slots) and images. */
        public final JsonObject fields;
        public final long createdAt = System.currentTimeMillis();
        public int filled, paid, views;
        public long pinnedUntil;
        public boolean deleted;

        Task(int id, User owner, JsonObject fields) {
            this.id = id;
            this.owner = owner;
            this.fields = fields;
        }

        String field(String key) {
            return fields.has(key) ? fields.get(key).getAsString() : "";
        }

        double reward() {
            return Double.parseDouble(field("reward"));
        }

        int slots() {
            return Integer.parseInt(field("total_slots"));
        }

        JsonObject json() {
            JsonObject o = fields.deepCopy();
            boolean pinned = pinnedUntil > System.currentTimeMillis();
            o.addProperty("id", id);
            o.addProperty("filled_slots", filled);
            o.addProperty("views", views);
            o.addProperty("pinned", pinned);
            o.addProperty("pin_expiry", pinned ? Team.time(pinnedUntil) : "");
            o.addProperty("publisher", owner.username);
            o.addProperty("created_at", Team.time(createdAt));
            return o;
        }
    }

    public static final class Submission {
        public final int id;
        public final Task task;
        public final User user;
        public final String proof, contact;
        public final List<String> images;
        public final long createdAt = System.currentTimeMillis();
        public String status = "pending", comment = "";

        Submission(int id, Task task, User user, String proof, String contact, List<String> images) {
            this.id = id;
            this.task = task;
            this.user = user;
            this.proof = proof;
            this.contact = contact;
            this.images = images;
        }

        JsonObject json() {
            return obj("id", id, "task_id", task.id, "task_title", task.field("title"), "status", status, "proof", proof,
                    "contact", contact, "images", images, "review_comment", comment, "username", user.username,
                    "reward", task.field("reward"), "reward_type", task.field("reward_type"), "created_at", Team.time(createdAt));
        }
    }

    private final ApiServer s;
    private final Team team;
    public final Map<Integer, Task> all = new ConcurrentHashMap<>();
    /** Accepted tasks by user id: task id to the time it was accepted. */
    private final Map<Integer, Map<Integer, Long>> accepted = new ConcurrentHashMap<>();
    public final List<Submission> submissions = new CopyOnWriteArrayList<>();

    private Tasks(ApiServer s, Team team) {
        this.s = s;
        this.team = team;
    }

    /** The wallet a reward type is paid from. */
    static String wallet(String rewardType) {
        String t = rewardType.toLowerCase();
        return t.equals("usdt") || t.equals("fc") || t.equals("spx") ? t : "points";
    }

    /** Adds a task as publish_task does once the publisher has paid (also for seeding). */
    public Task add(User owner, JsonObject fields) {
        Task t = new Task(s.nextId(), owner, fields);
        all.put(t.id, t);
        return t;
    }

    public void accept(User u, Task t) {
        t.filled++;
        accepted.computeIfAbsent(u.id, k -> new ConcurrentHashMap<>()).put(t.id, System.currentTimeMillis());
    }

    /** Adds a submission as submit_task does (also for seeding). */
    public Submission submit(User u, Task t, String proof, String contact, List<String> images) {
        Submission sub = new Submission(s.nextId(), t, u, proof, contact, images);
        submissions.add(sub);
        return sub;
    }

    private Task task(String id) throws Fail {
        Task t = id.matches("\\d+") ? all.get(Integer.parseInt(id)) : null;
        if (t == null || t.deleted) throw new Fail("任务不存在或已删除");
        return t;
    }

    private Task own(User u, String id) throws Fail {
        Task t = task(id);
        if (t.owner != u) throw new Fail("只能管理自己发布的任务");
        return t;
    }

    private Submission last(User u, Task t) {
        Submission found = null;
        for (Submission sub : submissions) if (sub.user == u && sub.task == t) found = sub;
        return found;
    }

    private static JsonArray newest(List<JsonObject> rows) {
        rows.sort(Comparator.comparing((JsonObject o) -> o.get("created_at").getAsString()).thenComparing(o -> o.get("id").getAsInt()).reversed());
        return arr(rows);
    }

    static Tasks register(ApiServer s, Team team) {
        Tasks t = new Tasks(s, team);
        s.on("tasks", r -> {
            List<Task> open = new ArrayList<>();
            for (Task task : t.all.values()) if (!task.deleted) open.add(task);
            long now = System.currentTimeMillis();
            open.sort(Comparator.comparing((Task task) -> task.pinnedUntil > now).thenComparingInt(task -> task.id).reversed());
            List<JsonObject> rows = new ArrayList<>();
            for (Task task : open) rows.add(task.json());
            return arr(rows);
        });
        s.on("task_detail", r -> t.task(r.str("id")).json());
        s.on("view_task", r -> obj("views", ++t.task(r.str("id")).views));
        s.on("accept_task", r -> {
            User u = r.user();
            Task task = t.task(r.str("task_id"));
            if (task.owner == u) throw new Fail("不能领取自己发布的任务");
            if (t.accepted.getOrDefault(u.id, Map.of()).containsKey(task.id)) throw new Fail("你已领取过该任务");
            if (task.filled >= task.slots()) throw new Fail("任务名额已满");
            t.accept(u, task);
            return ApiServer.message(new JsonObject(), "领取成功，请按要求完成后提交");
        });
        s.on("publish_task", r -> {
            User u = r.user();
            for (String key : REQUIRED) r.required(key, "请填写所有必填项");
            double reward = r.num("reward");
            int slots = r.integer("total_slots");
            if (reward <= 0 || slots <= 0) throw new Fail("单份奖励和名额须大于 0");
            String type = r.str("reward_type").isEmpty() ? "FISS" : r.str("reward_type");
            u.spend(wallet(type), reward * slots, "余额不足，无法支付任务奖励");
            JsonObject fields = new JsonObject();
            for (String key : new String[] {"title", "summary", "category", "description", "rules", "deadline", "contact", "task_link"}) {
                fields.addProperty(key, r.str(key));
            }
            fields.addProperty("reward", r.str("reward"));
            fields.addProperty("reward_type", type);
            fields.addProperty("total_slots", String.valueOf(slots));
            List<String> images = new ArrayList<>();
            for (Upload up : r.uploads("images[]")) images.add(s.store(up));
            fields.add("images", ApiServer.GSON.toJsonTree(images));
            return ApiServer.message(obj("id", t.add(u, fields).id), "任务发布成功");
        });
        s.on("my_tasks", r -> {
            User u = r.user();
            List<JsonObject> rows = new ArrayList<>();
            for (Task task : t.all.values()) {
                if (task.owner != u || task.deleted) continue;
                JsonObject o = task.json();
                o.addProperty("status", task.filled >= task.slots() ? "名额已满" : "进行中");
                rows.add(o);
            }
            return newest(rows);
        });
        s.on("my_accepted_tasks", r -> {
            User u = r.user();
            List<JsonObject> rows = new ArrayList<>();
            for (Map.Entry<Integer, Long> e : t.accepted.getOrDefault(u.id, Map.of()).entrySet()) {
                Task task = t.all.get(e.getKey());
                Submission sub = t.last(u, task);
                JsonObject o = task.json();
                o.addProperty("task_id", task.id);
                o.addProperty("accept_status", task.deleted ? "任务已删除" : "accepted");
                o.addProperty("submitted", sub == null ? 0 : 1);
                o.addProperty("submission_status", sub == null ? "" : sub.status);
                o.addProperty("created_at", Team.time(e.getValue()));
                rows.add(o);
            }
            return newest(rows);
        });
        s.on("submit_task", r -> {
            User u = r.user();
            Task task = t.task(r.str("task_id"));
            if (!t.accepted.getOrDefault(u.id, Map.of()).containsKey(task.id)) throw new Fail("请先领取该任务");
            Submission before = t.last(u, task);
            if (before != null && !"rejected".equals(before.status)) throw new Fail("该任务已提交，请勿重复提交");
            String proof = r.required("proof", "请填写完成说明"), contact = r.required("contact", "请填写联系方式");
            if (r.uploads("images[]").isEmpty()) throw new Fail("请至少上传一张截图");
            List<String> images = new ArrayList<>();
            for (Upload up : r.uploads("images[]")) images.add(s.store(up));
            t.submit(u, task, proof, contact, images);
            return ApiServer.message(new JsonObject(), "提交成功，等待发布者审核");
        });
        s.on("my_submissions", r -> {
            User u = r.user();
            List<JsonObject> rows = new ArrayList<>();
            for (Submission sub : t.submissions) if (sub.user == u) rows.add(sub.json());
            return newest(rows);
        });
        s.on("task_submissions", r -> {
            User u = r.user();
            List<JsonObject> rows = new ArrayList<>();
            for (Submission sub : t.submissions) if (sub.task.owner == u && !sub.task.deleted) rows.add(sub.json());
            return newest(rows);
        });
        s.on("review_task", r -> {
            User u = r.user();
            Submission sub = null;
            for (Submission x : t.submissions) if (String.valueOf(x.id).equals(r.str("submission_id"))) sub = x;
            if (sub == null || sub.task.owner != u || sub.task.deleted) throw new Fail("提交不存在或无权审核");
            if (!"pending".equals(sub.status)) throw new Fail("该提交已审核");
            String status = r.str("status");
            if (!status.equals("approved") && !status.equals("rejected")) throw new Fail("审核结果不正确");
            sub.status = status;
            sub.comment = r.str("comment");
            if (status.equals("rejected")) return ApiServer.message(new JsonObject(), "已驳回该提交");
            Task task = sub.task;
            task.paid++;
            String type = task.field("reward_type");
            sub.user.credit(wallet(type), task.reward());
            team.earn(sub.user, task.reward(), type, "task");
            return ApiServer.message(new JsonObject(), "审核通过，奖励已发放");
        });
        s.on("pin_task", r -> {
            User u = r.user();
            Task task = t.own(u, r.str("task_id"));
            int level = r.integer("level");
            if (level < 1 || level > PIN_USDT.length) throw new Fail("置顶套餐不存在");
            u.spend("usdt", PIN_USDT[level - 1], "USDT 余额不足");
            task.pinnedUntil = Math.max(System.currentTimeMillis(), task.pinnedUntil) + PIN_HOURS[level - 1] * 3600_000L;
            return ApiServer.message(new JsonObject(), "置顶成功");
        });
        s.on("delete_task", r -> {
            User u = r.user();
            Task task = t.own(u, r.str("task_id"));
            task.deleted = true;
            u.credit(wallet(task.field("reward_type")), task.reward() * (task.slots() - task.paid));
            return ApiServer.message(new JsonObject(), "任务已删除，未发放的奖励已退回");
        });
        return t;
    }
}
