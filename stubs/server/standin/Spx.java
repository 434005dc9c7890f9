// Part of the API stand-in (see ApiServer): SPX001 staking (the user's "spx" balance locked for a
// period, with one- and two-level referral rewards paid at once from the reward pool), its records
// and USDT dividends, and the on-chain radar's seeded tokens, listed per tab, with K-lines computed
// per timeframe.
package standin;

import static standin.ApiServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.ApiServer.Fail;
import standin.ApiServer.User;

public final class Spx {
    private static final Map<ApiServer, Spx> AREAS = Collections.synchronizedMap(new WeakHashMap<>());
    static final double POOL = 10_000_000, MIN = 100, RATE1 = 0.03, RATE2 = 0.02;
    static final int DAYS = 90, INTERVAL = 10, PERIODS = 9;
    /** The server's users, not the server itself, so that AREAS lets a stopped server go. */
    private final Map<Integer, User> users;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<JsonObject> stakings = Collections.synchronizedList(new ArrayList<>());
    /** Referral rewards: to, from, level, reward. */
    private final List<JsonObject> rewards = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> dividends = Collections.synchronizedList(new ArrayList<>());
    private double paid;
    /** How many creates reached the stand-in, refused or not. */
    public int creates;
    /**
     * The radar's tokens by pool. Its lists order them by their own fields: trending by 24h change,
     * new by listing time, hot by 24h volume and watch by 5m change, each highest first.
     */
    private final Map<String, JsonObject> tokens = Map.of("0xa11ce0000000000000000000000000000000f155", obj(
            "address", "0xf155000000000000000000000000000000000001", "symbol", "FISS", "token_name", "FISS Token",
            "price", "0.0125", "change_m5", "0.4", "change_h1", "-1.2", "change_h6", "3.5", "change_h24", "12.5",
            "liquidity", "1234567", "volume_h24", "456789", "market_cap", "9876543", "listed_at", "2026-03-01 10:00:00"),
            "0xb0b0000000000000000000000000000000000b0b", obj(
            "address", "0xb0b0000000000000000000000000000000000002", "symbol", "FROG", "token_name", "Frog Coin",
            "price", "0.00000123", "change_m5", "2.1", "change_h1", "5.3", "change_h6", "-4.0", "change_h24", "-8.2",
            "liquidity", "345678", "volume_h24", "1890000", "market_cap", "2100000", "listed_at", "2026-11-20 08:30:00"),
            "0xca7e000000000000000000000000000000000ca7", obj(
            "address", "0xca7e000000000000000000000000000000000003", "symbol", "CAKEX", "token_name", "Cake X",
            "price", "1.84", "change_m5", "-0.7", "change_h1", "0.9", "change_h6", "6.2", "change_h24", "35.4",
            "liquidity", "890000", "volume_h24", "120000", "market_cap", "5400000", "listed_at", "2026-12-10 16:00:00"),
            "0xd09e000000000000000000000000000000000d09", obj(
            "address", "0xd09e000000000000000000000000000000000004", "symbol", "MOON", "token_name", "Moon Dog",
            "price", "0.0451", "change_m5", "5.6", "change_h1", "11.2", "change_h6", "18.9", "change_h24", "4.1",
            "liquidity", "67000", "volume_h24", "98000", "market_cap", "450000", "listed_at", "2026-12-15 21:45:00"));

    private Spx(ApiServer s) {
        this.users = s.users;
    }

    /** The staking state of a stand-in, for a test to seed. */
    public static Spx of(ApiServer s) {
        return AREAS.get(s);
    }

    static void register(ApiServer s) {
        Spx spx = new Spx(s);
        AREAS.put(s, spx);
        s.on("spx_staking_info", r -> spx.info(r.user()));
        s.on("spx_staking_create", r -> {
            spx.creates++;
            double amount = r.num("amount");
            if (amount < MIN) throw new Fail("最低质押 " + (int) MIN + " SPX001");
            spx.stake(r.user(), amount);
            return ApiServer.message(obj(), "质押成功");
        });
        s.on("spx_staking_detail", r -> {
            JsonObject staking = spx.mine(r.user()).stream().filter(o -> o.get("id").getAsInt() == r.integer("staking_id"))
                    .findFirst().orElseThrow(() -> new Fail("质押不存在"));
            return obj("staking", staking, "settlements", new JsonArray(), "config", spx.config());
        });
        s.on("spx_staking_team_level1", r -> obj("team", spx.team(r.user(), 1)));
        s.on("spx_staking_team_level2", r -> obj("team", spx.team(r.user(), 2)));
        s.on("spx_stake_records", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject o : spx.mine(r.user())) {
                list.add(obj("id", o.get("id"), "plan_name", "锁仓质押", "status", o.get("status"), "amount", o.get("amount"),
                        "coefficient", 1, "days", DAYS, "unlock_at", o.get("end_date"), "created_at", o.get("start_date")));
            }
            return obj("list", list);
        });
        s.on("spx_stake_dividends", r -> {
            int id = r.user().id;
            List<JsonObject> list = new ArrayList<>();
            synchronized (spx.dividends) {
                for (JsonObject o : spx.dividends) if (o.get("user_id").getAsInt() == id) list.add(o);
            }
            return obj("list", list);
        });
        s.on("community_radar_list", r -> spx.radar(r.str("tab")));
        s.on("community_radar_token", r -> spx.token(r.str("pool")));
        s.on("community_radar_kline", r -> spx.kline(r.str("pool"), r.str("tf")));
    }

    /** Locks amount of the user's spx for DAYS and pays the inviters' rewards, as a create does. */
    public synchronized JsonObject stake(User u, double amount) throws Fail {
        u.spend("spx", amount, "余额不足");
        long now = System.currentTimeMillis();
        JsonObject o = obj("id", ids.incrementAndGet(), "user_id", u.id, "amount", amount, "total_reward", 0, "status", "active",
                "start_date", date(now), "end_date", date(now + DAYS * 86400000L));
        stakings.add(o);
        User up = users.get(u.inviterId);
        for (int level = 1; up != null && level <= 2; level++) {
            double reward = amount * (level == 1 ? RATE1 : RATE2);
            up.credit("spx", reward);
            paid += reward;
            rewards.add(obj("to", up.id, "from", u.id, "level", level, "reward", reward));
            up = users.get(up.inviterId);
        }
        return o;
    }

    /** Pays the user a USDT dividend for a period, as a settlement does. */
    public void dividend(User u, String periodKey, double amount, String note) {
        u.credit("usdt", amount);
        dividends.add(obj("user_id", u.id, "period_key", periodKey, "amount", amount, "note", note, "created_at", date(System.currentTimeMillis())));
    }

    private synchronized JsonObject info(User u) {
        List<JsonObject> mine = mine(u);
        double total = 0, reward = 0, referral = 0;
        for (JsonObject o : stakings) total += o.get("amount").getAsDouble();
        for (JsonObject o : mine) reward += o.get("total_reward").getAsDouble();
        for (JsonObject o : rewards) if (o.get("to").getAsInt() == u.id) referral += o.get("reward").getAsDouble();
        JsonObject user = obj("spx_balance", u.balance("spx"), "stakings", mine, "user_reward", reward, "referral_reward", referral,
                "estimated_reward_for_1m", 1_000_000 / (total + 1_000_000) * (POOL - paid));
        if (!mine.isEmpty()) user.add("staking", mine.get(mine.size() - 1));
        return obj("config", config(), "user", user, "network", obj("total_staking_amount", total));
    }

    private synchronized JsonObject config() {
        return obj("total_pool", POOL, "remaining_pool", POOL - paid, "min_amount", MIN, "period_days", DAYS,
                "settlement_interval", INTERVAL, "period_count", PERIODS, "referrer_rate_1", RATE1, "referrer_rate_2", RATE2);
    }

    private List<JsonObject> mine(User u) {
        List<JsonObject> list = new ArrayList<>();
        synchronized (stakings) {
            for (JsonObject o : stakings) if (o.get("user_id").getAsInt() == u.id) list.add(o);
        }
        return list;
    }

    /** The members level steps below the user who staked, with the rewards they paid the user. */
    private synchronized List<JsonObject> team(User me, int level) {
        List<JsonObject> team = new ArrayList<>();
        for (User m : users.values()) {
            User up = users.get(m.inviterId);
            if (level == 2 && up != null) up = users.get(up.inviterId);
            if (up == null || up.id != me.id) continue;
            double amount = 0, got = 0;
            for (JsonObject o : mine(m)) amount += o.get("amount").getAsDouble();
            List<JsonObject> periods = new ArrayList<>();
            for (JsonObject o : rewards) {
                if (o.get("to").getAsInt() != me.id || o.get("from").getAsInt() != m.id) continue;
                got += o.get("reward").getAsDouble();
                periods.add(obj("period", 0, "reward", o.get("reward")));
            }
            if (amount > 0) team.add(obj("username", m.username, "amount", amount, "my_reward", got, "reward_periods", periods));
        }
        return team;
    }

    private JsonObject token(String pool) throws Fail {
        JsonObject t = tokens.get(pool);
        if (t == null) throw new Fail("代币不存在");
        return t.deepCopy();
    }

    private JsonObject radar(String tab) throws Fail {
        String key = Map.of("trending", "change_h24", "new", "listed_at", "hot", "volume_h24", "watch", "change_m5").get(tab);
        if (key == null) throw new Fail("不支持的榜单");
        List<JsonObject> list = new ArrayList<>();
        tokens.forEach((pool, t) -> {
            JsonObject row = t.deepCopy();
            row.addProperty("pool", pool);
            list.add(row);
        });
        Comparator<JsonObject> order = key.equals("listed_at") ? Comparator.comparing(t -> t.get(key).getAsString()) : Comparator.comparingDouble(t -> t.get(key).getAsDouble());
        list.sort(order.reversed());
        return obj("list", list);
    }

    /** 40 candles of [time, open, high, low, close], newest first, ending at the token's price. */
    private JsonObject kline(String pool, String tf) throws Fail {
        double price = token(pool).get("price").getAsDouble();
        int i = List.of("5m", "15m", "1h", "4h", "1d").indexOf(tf);
        if (i < 0) throw new Fail("不支持的周期");
        long step = new long[] {300, 900, 3600, 14400, 86400}[i], t = System.currentTimeMillis() / 1000 / step * step;
        Random random = new Random((pool + tf).hashCode());
        List<double[]> list = new ArrayList<>();
        for (int k = 0; k < 40; k++, t -= step) {
            double open = price * (1 + (random.nextDouble() - 0.5) * 0.01 * (i + 1));
            list.add(new double[] {t, open, Math.max(open, price) * 1.002, Math.min(open, price) * 0.998, price});
            price = open;
        }
        return obj("list", list);
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
