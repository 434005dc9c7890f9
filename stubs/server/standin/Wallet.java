// Part of the API stand-in (see ApiServer): balances, FC price, deposit orders and withdrawals, the
// FC/USDT swap, FC finance, month cards and their commissions, payout accounts, and points products
// with their redemptions. Balances are User.wallet: usdt, fc (deposited FC) and points (the reward
// FC the swap and the products spend). A deposit order is paid when its exact amount arrives on chain:
// transfer() is that chain watcher, which a tester calls as the user's transfer lands.
package standin;

import static standin.ApiServer.arr;
import static standin.ApiServer.message;
import static standin.ApiServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ApiServer.Fail;
import standin.ApiServer.Req;
import standin.ApiServer.User;

public final class Wallet {
    static final String ADDRESS = "0x5b3e9a7c1d2f4e6a8b0c9d1e2f3a4b5c6d7e8f90";
    static final double FC_PRICE = 0.05, SWAP_PRICE = 0.0025, SWAP_POOL = 5000, CARD_RECHARGE_MIN = 10;
    static final double[] TREND = {0.0021, 0.0023, 0.0022, 0.0025};
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final JsonArray PLANS = arr(List.of(
            obj("id", "free", "name", "免费档", "daily_ad_limit", 5, "ad_points", 1, "price", 0, "duration_days", 0),
            obj("id", "month", "name", "月卡", "daily_ad_limit", 20, "ad_points", 2, "price", 30, "duration_days", 30),
            obj("id", "season", "name", "季卡", "daily_ad_limit", 50, "ad_points", 3, "price", 80, "duration_days", 90)));
    static final JsonArray PRODUCTS = arr(List.of(
            obj("id", "1", "title", "支付宝现金 10 元", "product_type", "cash", "points_price", 1000),
            obj("id", "2", "title", "品牌保温杯", "product_type", "physical", "points_price", 3000),
            obj("id", "3", "title", "手机话费 20 元", "product_type", "phone", "points_price", 2000),
            obj("id", "4", "title", "视频会员月卡", "product_type", "digital", "points_price", 500)));
    static final JsonArray FINANCE = arr(List.of(
            obj("id", "f1", "name", "FC 稳健理财", "daily_rate", 0.01, "min_usdt", 10, "cap_multiple", 10),
            obj("id", "f3", "name", "FC 进阶理财", "daily_rate", 0.03, "min_usdt", 100, "cap_multiple", 3),
            obj("id", "f10", "name", "FC 尊享理财", "daily_rate", 0.10, "min_usdt", 1000, "cap_multiple", 2)));

    private final ApiServer s;
    /** Each user's rows by kind (deposits, withdrawals, swaps, cards, ...), newest first. */
    private final Map<String, List<JsonObject>> rows = new ConcurrentHashMap<>();
    /** Bound real names by user id. */
    private final Map<Integer, String> realNames = new ConcurrentHashMap<>();
    private double swapRemaining = SWAP_POOL;

    private Wallet(ApiServer s) {
        this.s = s;
    }

    static Wallet register(ApiServer s) {
        Wallet w = new Wallet(s);
        s.on("balance", r -> obj("usdt", r.user().balance("usdt"), "fcoin", r.user().balance("fc")));
        s.on("fc_price", r -> obj("price_usd", FC_PRICE, "fc_per_usdt", 1 / FC_PRICE, "change_h24", 1.5, "min_finance_usdt", 10));
        s.on("fcoin_purchase_info", r -> obj("rate", FC_PRICE));
        s.on("recharge_address", r -> obj("address", ADDRESS));
        // Manual tx-hash recharges and SPX001 recharges: nothing on the app's reachable paths
        // makes them, so their lists are empty.
        s.on("recharge_history", r -> obj("list", new JsonArray()));
        s.on("spx001_recharge_history", r -> obj("list", new JsonArray()));
        s.on("fc_deposit_create", r -> w.deposit(r.user(), r.str("currency"), r.num("amount")));
        s.on("fc_deposit_status", r -> {
            for (JsonObject o : w.deposits(r.user())) if (o.get("id").getAsString().equals(r.str("order_id"))) return obj("status", o.get("status"));
            throw new Fail("订单不存在");
        });
        s.on("fc_deposit_list", r -> obj("list", arr(w.deposits(r.user()))));
        s.on("withdraw", w::withdraw);
        s.on("withdraw_history", r -> {
            List<JsonObject> list = w.rows("withdrawals", r.user());
            return obj("list", arr(list), "today_submitted", list.stream().anyMatch(o -> o.get("created_at").getAsString().startsWith(today())));
        });
        s.on("fcoin_ledger_list", r -> obj("list", arr(w.rows("fc_ledger", r.user()))));
        s.on("fiss_exchange_info", w::swapInfo);
        s.on("fiss_exchange_submit", w::swap);
        s.on("fiss_exchange_history", r -> obj("list", arr(w.rows("swaps", r.user()))));
        s.on("fc_finance_info", r -> {
            User u = r.user();
            JsonObject order = w.financeOrder(u);
            // Payouts are settled daily from T+1; the stand-in runs no settlement, so none are made.
            return obj("fc_price", FC_PRICE, "fc_change", 1.5, "fcoin_balance", u.balance("fc"), "finance_usdt", w.financeUsdt(u),
                    "order", order, "products", FINANCE, "payouts", new JsonArray());
        });
        s.on("fc_finance_subscribe", w::subscribe);
        s.on("card_plans", w::cardPlans);
        s.on("card_buy", r -> {
            w.buyCard(r.user(), r.str("plan_id"));
            return message(obj(), "月卡已开通");
        });
        s.on("card_commission_list", r -> {
            List<JsonObject> list = w.rows("commissions", r.user());
            return obj("total", list.stream().mapToDouble(o -> o.get("amount").getAsDouble()).sum(), "count", list.size(), "records", arr(list));
        });
        s.on("community_realname", r -> {
            String name = w.realNames.get(r.user().id);
            return obj("bound", name != null, "nameMask", name == null ? "" : "*" + name.substring(1));
        });
        s.on("community_accounts", r -> "POST".equals(r.method) ? w.saveAccount(r) : obj("list", arr(w.rows("accounts", r.user()))));
        s.on("community_points", r -> obj("available", r.user().balance("points")));
        s.on("community_products", r -> PRODUCTS);
        s.on("community_redeem", w::redeem);
        s.on("community_orders", r -> obj("list", arr(w.rows("orders", r.user()))));
        s.on("reward_records", r -> obj("list", arr(w.rows("points_ledger", r.user()))));
        return w;
    }

    /**
     * The chain watcher: a transfer of exactly this amount to the deposit address pays the pending
     * order asking for it and credits its amount. Returns whether an order matched.
     */
    public boolean transfer(String currency, double amount, String txHash) {
        for (User u : s.users.values()) {
            for (JsonObject o : deposits(u)) {
                if (!"pending".equals(o.get("status").getAsString()) || !o.get("currency").getAsString().equals(currency)
                        || Math.abs(o.get("pay_amount").getAsDouble() - amount) > 0.001) continue;
                o.addProperty("status", "paid");
                o.addProperty("tx_hash", txHash);
                u.credit("FC".equals(currency) ? "fc" : "usdt", o.get("credit_amount").getAsDouble());
                return true;
            }
        }
        return false;
    }

    public List<JsonObject> rows(String kind, User u) {
        return rows.computeIfAbsent(kind + "#" + u.id, k -> new CopyOnWriteArrayList<>());
    }

    static String now() {
        return LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static String today() {
        return now().substring(0, 10);
    }

    static double cents(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** Writes a row onto the user's ledger of that balance (fc_ledger or points_ledger). */
    void ledger(User u, String currency, double amount, String type, String note) {
        rows(currency + "_ledger", u).add(0, obj("id", s.nextId(), "ledger_type", type, "note", note,
                "amount", String.format(Locale.US, "%.2f", amount), "balance_after", u.balance(currency), "created_at", now()));
    }

    /** The user's deposit orders, those past their time marked expired. */
    List<JsonObject> deposits(User u) {
        List<JsonObject> list = rows("deposits", u);
        for (JsonObject o : list) {
            if ("pending".equals(o.get("status").getAsString()) && o.get("expires_at").getAsString().compareTo(now()) < 0) o.addProperty("status", "expired");
        }
        return list;
    }

    /** Places a deposit order for the user; the reply of fc_deposit_create. */
    public JsonObject deposit(User u, String currency, double amount) throws Fail {
        if (amount <= 0 || !("FC".equals(currency) || "USDT".equals(currency))) throw new Fail("请输入有效的充值数量");
        // The amount to pay is made unique among pending orders by a few cents on top, so the
        // chain watcher can tell the orders apart.
        double pay = cents(amount);
        for (int k = 1; k < 100; k++) {
            pay = cents(amount + k / 100.0);
            boolean taken = false;
            for (User other : s.users.values()) {
                for (JsonObject o : deposits(other)) {
                    taken |= "pending".equals(o.get("status").getAsString()) && Math.abs(o.get("pay_amount").getAsDouble() - pay) < 0.001;
                }
            }
            if (!taken) break;
        }
        String id = "D" + s.nextId();
        String expires = LocalDateTime.now(ZONE).plusMinutes(10).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        rows("deposits", u).add(0, obj("id", id, "currency", currency, "pay_amount", pay, "credit_amount", amount,
                "status", "pending", "created_at", now(), "expires_at", expires, "tx_hash", ""));
        return obj("order_id", id, "address", ADDRESS, "pay_amount", pay, "credit_amount", amount, "currency", currency);
    }

    private Object withdraw(Req r) throws Fail {
        User u = r.user();
        String currency = r.str("currency");
        double amount = r.num("amount");
        if (!("FCOIN".equals(currency) || "USDT".equals(currency))) throw new Fail("不支持的提现币种");
        if (!r.str("address").matches("0x[a-fA-F0-9]{40}")) throw new Fail("请输入有效的 BSC 地址");
        double min = "FCOIN".equals(currency) ? 10 : 1;
        if (amount < min) throw new Fail("最低提现 " + (int) min);
        u.spend("FCOIN".equals(currency) ? "fc" : "usdt", amount, "余额不足");
        double fee = "FCOIN".equals(currency) ? 0 : amount * 0.1;
        rows("withdrawals", u).add(0, obj("id", s.nextId(), "currency", currency, "amount", amount, "fee", fee,
                "address", r.str("address"), "status", "pending", "created_at", now()));
        return message(obj(), "提现申请已提交，等待审核");
    }

    private Object swapInfo(Req r) throws Fail {
        User u = r.user();
        JsonArray trend = new JsonArray();
        for (int i = 0; i < TREND.length; i++) trend.add(obj("date", LocalDateTime.now(ZONE).minusDays(TREND.length - 1 - i).toLocalDate().toString(), "price", TREND[i]));
        return obj("enabled", 1, "available", u.balance("points"), "unit_price", SWAP_PRICE, "settle_date", today(),
                "settle_time", "13:00", "profit_pool", SWAP_POOL, "remaining_profit", swapRemaining,
                "max_points", Math.floor(swapRemaining / SWAP_PRICE), "min_points", 300, "daily_limit", 3,
                "today_exchanged", swapsToday(u), "usdt_balance", u.balance("usdt"), "trend", trend,
                // The withdrawal settings FundingActivity reads from this reply.
                "withdraw_fee_rate", 0.1, "fiss_withdraw_min", 1000, "fcoin_withdraw_enabled", true,
                "fcoin_withdraw_min", 10, "usdt_withdraw_min", 1, "spx_withdraw_min", 1);
    }

    private long swapsToday(User u) {
        return rows("swaps", u).stream().filter(o -> o.get("created_at").getAsString().startsWith(today())).count();
    }

    private synchronized Object swap(Req r) throws Fail {
        User u = r.user();
        double points = r.num("points");
        if (points < 300) throw new Fail("最低起兑 300 FC币");
        if (swapsToday(u) >= 3) throw new Fail("今日闪兑次数已用完");
        double usdt = cents(points * SWAP_PRICE * 10000) / 10000;
        if (usdt > swapRemaining) throw new Fail("超出本轮可兑额度");
        u.spend("points", points, "有效 FC币不足");
        u.credit("usdt", usdt);
        swapRemaining -= usdt;
        ledger(u, "points", -points, "exchange", "闪兑 USDT");
        rows("swaps", u).add(0, obj("id", "E" + s.nextId(), "points_used", points, "unit_price", SWAP_PRICE, "amount_usdt", usdt, "created_at", now()));
        return message(obj("points", points, "amount_usdt", usdt), "闪兑成功");
    }

    /** The user's finance order still paying out, or null. */
    private JsonObject financeOrder(User u) {
        return rows("finance", u).stream().filter(o -> o.get("paid_usdt").getAsDouble() < o.get("principal_usdt").getAsDouble() * o.get("cap_multiple").getAsDouble())
                .findFirst().orElse(null);
    }

    /** USDT that may buy finance: what paid USDT deposits brought in, less what finance took, within the balance. */
    private double financeUsdt(User u) {
        double deposited = deposits(u).stream().filter(o -> "paid".equals(o.get("status").getAsString()) && "USDT".equals(o.get("currency").getAsString()))
                .mapToDouble(o -> o.get("credit_amount").getAsDouble()).sum();
        double used = rows("finance", u).stream().mapToDouble(o -> o.get("principal_usdt").getAsDouble()).sum();
        return Math.max(0, Math.min(u.balance("usdt"), deposited - used));
    }

    private Object subscribe(Req r) throws Fail {
        User u = r.user();
        JsonObject p = null;
        for (int i = 0; i < FINANCE.size(); i++) if (FINANCE.get(i).getAsJsonObject().get("id").getAsString().equals(r.str("product_id"))) p = FINANCE.get(i).getAsJsonObject();
        if (p == null) throw new Fail("理财产品不存在");
        double amount = r.num("amount");
        if (amount < p.get("min_usdt").getAsDouble()) throw new Fail("起投 " + p.get("min_usdt").getAsInt() + " USDT");
        if (financeOrder(u) != null) throw new Fail("同一时间只能持有一份理财");
        if (amount > financeUsdt(u) + 1e-9) throw new Fail("可理财 USDT 不足");
        u.spend("usdt", amount, "可理财 USDT 不足");
        rows("finance", u).add(0, obj("product_id", p.get("id"), "product_name", p.get("name"), "principal_usdt", amount, "paid_usdt", 0,
                "fc_paid", 0, "daily_rate", p.get("daily_rate"), "cap_multiple", p.get("cap_multiple"), "created_at", now()));
        return message(obj(), "购买成功，T+1 起每日发放 FC");
    }

    private static JsonObject plan(String id) {
        for (int i = 0; i < PLANS.size(); i++) if (PLANS.get(i).getAsJsonObject().get("id").getAsString().equals(id)) return PLANS.get(i).getAsJsonObject();
        return null;
    }

    /** FC credited by the user's paid FC deposit orders. */
    private double recharged(User u) {
        return deposits(u).stream().filter(o -> "paid".equals(o.get("status").getAsString()) && "FC".equals(o.get("currency").getAsString()))
                .mapToDouble(o -> o.get("credit_amount").getAsDouble()).sum();
    }

    private Object cardPlans(Req r) throws Fail {
        User u = r.user();
        // The card in force is the dearest one not yet expired.
        JsonObject card = null;
        for (JsonObject c : rows("cards", u)) {
            if (c.get("expires").getAsLong() > System.currentTimeMillis()
                    && (card == null || plan(c.get("plan_id").getAsString()).get("price").getAsDouble() > plan(card.get("plan_id").getAsString()).get("price").getAsDouble())) card = c;
        }
        JsonObject p = plan(card == null ? "free" : card.get("plan_id").getAsString());
        JsonObject myCard = obj("has_card", card != null, "plan_id", p.get("id"), "plan_name", p.get("name"), "daily_ad_limit", p.get("daily_ad_limit"));
        if (card != null) {
            long left = card.get("expires").getAsLong() - System.currentTimeMillis();
            myCard.addProperty("days_left", (left + 86399999) / 86400000);
            myCard.addProperty("expires_at", LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(card.get("expires").getAsLong()), ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        }
        return obj("enabled", true, "recharged", recharged(u), "recharge_min", CARD_RECHARGE_MIN, "ad_points", p.get("ad_points"),
                "my_card", myCard, "plans", PLANS);
    }

    /** Pays a card from the user's FC; the inviter gets 10% and the inviter's inviter 5%. */
    public void buyCard(User u, String planId) throws Fail {
        JsonObject p = plan(planId);
        if (p == null || p.get("price").getAsDouble() <= 0) throw new Fail("月卡不存在");
        if (recharged(u) <= CARD_RECHARGE_MIN) throw new Fail("累计充值未达到购买门槛");
        double price = p.get("price").getAsDouble();
        u.spend("fc", price, "FC 余额不足");
        ledger(u, "fc", -price, "card_buy", "购买" + p.get("name").getAsString());
        long duration = p.get("duration_days").getAsLong() * 86400000L;
        JsonObject same = rows("cards", u).stream().filter(c -> c.get("plan_id").getAsString().equals(planId)
                && c.get("expires").getAsLong() > System.currentTimeMillis()).findFirst().orElse(null);
        if (same != null) same.addProperty("expires", same.get("expires").getAsLong() + duration);
        else rows("cards", u).add(0, obj("plan_id", planId, "expires", System.currentTimeMillis() + duration));
        User referrer = s.users.get(u.inviterId);
        for (int level = 1; level <= 2 && referrer != null; level++) {
            double rate = level == 1 ? 0.10 : 0.05;
            referrer.credit("fc", price * rate);
            ledger(referrer, "fc", price * rate, "card_commission", (level == 1 ? "直推" : "间推") + "购卡奖励");
            rows("commissions", referrer).add(0, obj("level", level, "rate", rate, "base_amount", price, "amount", price * rate,
                    "buyer", u.username, "created_at", now()));
            referrer = s.users.get(referrer.inviterId);
        }
    }

    private Object saveAccount(Req r) throws Fail {
        User u = r.user();
        String name = r.required("holder_name", "请填写真实姓名");
        String bound = realNames.putIfAbsent(u.id, name);
        if (bound != null && !bound.equals(name)) throw new Fail("真实姓名已绑定，不可修改");
        JsonObject account = rows("accounts", u).stream().filter(o -> r.str("channel").equals(o.get("channel").getAsString())).findFirst().orElse(null);
        if (account == null) {
            account = obj("id", s.nextId(), "channel", r.str("channel"), "qr_url", "");
            rows("accounts", u).add(account);
        }
        account.addProperty("holder_name", name);
        account.addProperty("account", r.str("account"));
        if (!r.uploads("qr_image").isEmpty()) account.addProperty("qr_url", s.store(r.uploads("qr_image").get(0)));
        return message(obj("id", account.get("id"), "qr_url", account.get("qr_url")), "收款资料已保存");
    }

    private Object redeem(Req r) throws Fail {
        User u = r.user();
        JsonObject product = null;
        for (int i = 0; i < PRODUCTS.size(); i++) if (PRODUCTS.get(i).getAsJsonObject().get("id").getAsString().equals(r.str("product_id"))) product = PRODUCTS.get(i).getAsJsonObject();
        if (product == null) throw new Fail("商品不存在");
        String type = product.get("product_type").getAsString();
        JsonObject receiver = new JsonObject();
        if ("cash".equals(type)) {
            JsonObject account = rows("accounts", u).stream().filter(o -> o.get("id").getAsString().equals(r.str("account_id"))).findFirst().orElse(null);
            if (account == null) throw new Fail("请先绑定支付宝收款账户");
            receiver = obj("payment_channel", account.get("channel"), "payment_holder", account.get("holder_name"), "payment_account", account.get("account"));
        }
        for (String k : new String[] {"name", "phone", "province", "city", "district", "address", "email"}) if (!r.str(k).isEmpty()) receiver.addProperty(k, r.str(k));
        double price = product.get("points_price").getAsDouble();
        u.spend("points", price, "FC币余额不足");
        ledger(u, "points", -price, "redeem_freeze", "兑换 " + product.get("title").getAsString());
        rows("orders", u).add(0, obj("id", "R" + s.nextId(), "title", product.get("title"), "product_type", type, "points_amount", price,
                "status", "pending", "receiver", receiver, "created_at", now()));
        return message(obj(), "兑换申请已提交");
    }
}
