// Part of the API stand-in (see ApiServer): invite team, team income, team leader, daily sign-in and
// the daily invite ranking. The team is real: a user's level-1 members are the users whose
// inviterId is theirs, level 2 their members' members. A valid member has put at least 10 USDT
// into FC finance (User.financeUsdt). What a member earns pays their inviters a share (earn),
// which is the team income.
package standin;

import static standin.ApiServer.arr;
import static standin.ApiServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ApiServer.Fail;
import standin.ApiServer.User;

public final class Team {
    static final double LEVEL_ONE = 0.10, LEVEL_TWO = 0.05;
    static final double BASE_POINTS = 5, STREAK7_BONUS = 20, STREAK30_BONUS = 100;
    /** level_code, level_name, min_members, monthly_points, sort_order */
    static final String[][] LEVELS = {{"silver", "银牌团队长", "3", "300", "1"}, {"gold", "金牌团队长", "10", "1200", "2"}, {"diamond", "钻石团队长", "30", "5000", "3"}};
    static final double[] RANK_REWARDS = {100, 50, 30};

    private final ApiServer s;
    /** Team income, one row per share paid: user_id (who got it), from_username, level, amount, currency, kind, created_at. */
    public final List<JsonObject> income = new CopyOnWriteArrayList<>();
    private final Map<Integer, Set<LocalDate>> signins = new ConcurrentHashMap<>();
    private final Map<Integer, JsonObject> applications = new ConcurrentHashMap<>();

    private Team(ApiServer s) {
        this.s = s;
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    private static LocalDate day(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    List<User> members(User u) {
        List<User> out = new ArrayList<>();
        for (User m : s.users.values()) if (m.inviterId == u.id) out.add(m);
        out.sort(Comparator.comparingInt(m -> -m.id));
        return out;
    }

    private List<User> second(List<User> direct) {
        List<User> out = new ArrayList<>();
        for (User m : direct) out.addAll(members(m));
        return out;
    }

    private static boolean valid(User u) {
        return u.financeUsdt >= 10;
    }

    /** A member earned amount: their inviter gets LEVEL_ONE of it, the inviter's inviter LEVEL_TWO. */
    public void earn(User member, double amount, String currency, String kind) {
        User up = s.users.get(member.inviterId);
        for (int level = 1; level <= 2 && up != null; level++) {
            double share = amount * (level == 1 ? LEVEL_ONE : LEVEL_TWO);
            up.credit(Tasks.wallet(currency), share);
            income.add(obj("user_id", up.id, "from_username", member.username, "level", level, "amount", share,
                    "currency", currency, "kind", kind, "created_at", time(System.currentTimeMillis())));
            up = s.users.get(up.inviterId);
        }
    }

    private JsonArray incomeOf(User u, int level, String kind, boolean sameKind) {
        JsonArray out = new JsonArray();
        for (JsonObject row : income) {
            if (row.get("user_id").getAsInt() != u.id || (level > 0 && row.get("level").getAsInt() != level)) continue;
            if (kind == null || kind.equals(row.get("kind").getAsString()) == sameKind) out.add(row);
        }
        return out;
    }

    private static double sum(JsonArray rows) {
        double total = 0;
        for (int i = 0; i < rows.size(); i++) total += rows.get(i).getAsJsonObject().get("amount").getAsDouble();
        return total;
    }

    private String link(User u) {
        return s.base() + "/login.php?ref=" + u.inviteCode;
    }

    private static JsonArray rows(List<User> users, int level) {
        List<JsonObject> out = new ArrayList<>();
        for (User m : users) {
            out.add(obj("user_id", m.id, "username", m.username, "nickname", m.profile.get("nickname").getAsString(),
                    "avatar_url", m.profile.has("avatar") ? m.profile.get("avatar").getAsString() : "",
                    "level", level, "created_at", time(m.createdAt)));
        }
        return arr(out);
    }

    private int streak(Set<LocalDate> days) {
        LocalDate d = LocalDate.now();
        if (!days.contains(d)) d = d.minusDays(1);
        int n = 0;
        for (; days.contains(d); d = d.minusDays(1)) n++;
        return n;
    }

    private String eligible(int validMembers) {
        String code = "";
        for (String[] level : LEVELS) if (validMembers >= Integer.parseInt(level[2])) code = level[0];
        return code;
    }

    private static String levelName(String code) {
        for (String[] level : LEVELS) if (level[0].equals(code)) return level[1];
        return "";
    }

    static Team register(ApiServer s) {
        Team t = new Team(s);
        s.on("community_invite_team", r -> {
            User u = r.user();
            List<User> one = t.members(u), two = t.second(one);
            // fcoin_income counts the shares of kind "video"; no stand-in action earns that kind, so it stays 0.
            return obj("invite_code", u.inviteCode, "invite_link", t.link(u),
                    "income", obj("total", sum(t.incomeOf(u, 0, null, true)), "direct_count", one.size(), "indirect_count", two.size()),
                    "fcoin_income", obj("direct", sum(t.incomeOf(u, 1, "video", true)), "indirect", sum(t.incomeOf(u, 2, "video", true)),
                            "total", sum(t.incomeOf(u, 0, "video", true))),
                    "rates", obj("level_one", LEVEL_ONE, "level_two", LEVEL_TWO),
                    "direct_members", rows(one, 1), "indirect_members", rows(two, 2));
        });
        s.on("get_invite_info", r -> {
            User u = r.user();
            List<User> one = t.members(u);
            return obj("refer_code", u.inviteCode, "invite_link", t.link(u), "team_count", one.size(),
                    "total_team_count", one.size() + t.second(one).size(), "total_team_income", sum(t.incomeOf(u, 0, null, true)));
        });
        s.on("team_members", r -> {
            User u = r.user();
            List<User> one = t.members(u);
            JsonArray all = rows(one, 1);
            all.addAll(rows(t.second(one), 2));
            JsonArray page = new JsonArray();
            int from = (Math.max(1, r.integer("page")) - 1) * 20;
            for (int i = from; i < Math.min(all.size(), from + 20); i++) page.add(all.get(i));
            return obj("members", page, "total", all.size());
        });
        s.on("team_income_stats", r -> {
            User u = r.user();
            List<User> one = t.members(u);
            return arr(List.of(obj("level", 1, "count", one.size(), "total", sum(t.incomeOf(u, 1, null, true))),
                    obj("level", 2, "count", t.second(one).size(), "total", sum(t.incomeOf(u, 2, null, true)))));
        });
        s.on("team_income_records", r -> {
            JsonArray rows = t.incomeOf(r.user(), 0, "task", false);
            return obj("records", rows, "total", rows.size());
        });
        s.on("task_team_income", r -> t.incomeOf(r.user(), 0, "task", true));
        s.on("community_team_leader", r -> {
            User u = r.user();
            List<User> one = t.members(u), team = new ArrayList<>(one);
            team.addAll(t.second(one));
            int validMembers = 0, signed = 0;
            for (User m : one) if (valid(m)) validMembers++;
            LocalDate since = LocalDate.now().minusDays(30);
            for (User m : team) {
                for (LocalDate d : t.signins.getOrDefault(m.id, Set.of())) if (d.isAfter(since)) { signed++; break; }
            }
            List<JsonObject> levels = new ArrayList<>();
            for (String[] l : LEVELS) {
                levels.add(obj("level_code", l[0], "level_name", l[1], "min_members", Integer.parseInt(l[2]),
                        "monthly_points", Integer.parseInt(l[3]), "sort_order", Integer.parseInt(l[4])));
            }
            String code = t.eligible(validMembers);
            // Applications are approved by the back office, which is not here: no membership, no rewards.
            return obj("stats", obj("valid_members", validMembers, "signed_members", signed, "checkin_rate", team.isEmpty() ? 0 : (double) signed / team.size()),
                    "membership", new JsonObject(), "application", t.applications.getOrDefault(u.id, new JsonObject()),
                    "eligible_level", code.isEmpty() ? new JsonObject() : obj("level_code", code, "level_name", levelName(code)),
                    "levels", arr(levels), "rewards", new JsonArray());
        });
        s.on("community_team_leader_apply", r -> {
            User u = r.user();
            int validMembers = 0;
            for (User m : t.members(u)) if (valid(m)) validMembers++;
            String code = r.str("level_code");
            if (code.isEmpty() || !code.equals(t.eligible(validMembers))) throw new Fail("尚未满足该等级的申请条件");
            JsonObject old = t.applications.get(u.id);
            if (old != null && "pending".equals(old.get("status").getAsString())) throw new Fail("已有待审核的申请");
            t.applications.put(u.id, obj("level_code", code, "level_name", levelName(code), "status", "pending", "created_at", time(System.currentTimeMillis())));
            return ApiServer.message(new JsonObject(), "申请已提交，等待后台审核");
        });
        s.on("community_signin_status", r -> {
            Set<LocalDate> days = t.signins.getOrDefault(r.user().id, Set.of());
            List<String> month = new ArrayList<>();
            for (LocalDate d : new TreeSet<>(days)) if (d.withDayOfMonth(1).equals(LocalDate.now().withDayOfMonth(1))) month.add(d.toString());
            return obj("signed_today", days.contains(LocalDate.now()), "streak", t.streak(days), "total_count", days.size(),
                    "base_points", BASE_POINTS, "streak7_bonus", STREAK7_BONUS, "streak30_bonus", STREAK30_BONUS, "signed_days", month);
        });
        s.on("community_signin_do", r -> {
            User u = r.user();
            Set<LocalDate> days = t.signins.computeIfAbsent(u.id, k -> ConcurrentHashMap.newKeySet());
            if (!days.add(LocalDate.now())) throw new Fail("今日已签到，请明天再来");
            int streak = t.streak(days);
            double total = BASE_POINTS + (streak == 7 ? STREAK7_BONUS : 0) + (streak == 30 ? STREAK30_BONUS : 0);
            u.credit("points", total);
            return ApiServer.message(obj("total", total, "streak", streak), "签到成功");
        });
        s.on("community_invite_daily_ranking", r -> {
            User me = r.user();
            LocalDate today = LocalDate.now();
            List<Object[]> ranked = new ArrayList<>();
            for (User u : s.users.values()) {
                int n = 0;
                for (User m : t.members(u)) if (valid(m) && day(m.createdAt).equals(today)) n++;
                if (n > 0) ranked.add(new Object[] {u, n});
            }
            ranked.sort(Comparator.comparingInt(a -> -(int) a[1]));
            List<JsonObject> list = new ArrayList<>();
            Integer myRank = null;
            for (Object[] a : ranked) {
                User u = (User) a[0];
                list.add(obj("user_id", u.id, "nickname", u.profile.get("nickname").getAsString(), "valid_invites", a[1]));
                if (u.id == me.id) myRank = list.size();
            }
            return obj("date", today.toString(), "my_rank", myRank, "rewards", RANK_REWARDS, "list", arr(list));
        });
        return t;
    }
}
