/*
 * Shows the signed-in user's team-leader standing and lets them apply for the level the server
 * says they qualify for. onCreate builds a fixed frame with a header, a scrolling root column and
 * a status line, then load fetches one JSON payload whose sections render turns into cards inside
 * root. render also stores the eligible level code and name and the valid-member count in fields,
 * which later card builders, the confirm dialog and the apply request read. Once an apply request
 * succeeds, the same load and render path runs again, so the page always mirrors the latest server
 * response.
 */
package top.fiss.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** KOL 团队长中心：等级门槛、申请、团队统计、奖励记录。 */
public class TeamLeaderActivity extends BaseActivity {
    /**
     * Bottom status line shared by load and doApply; it shows progress text, server messages and
     * errors outside the scrolling content.
     */
    private TextView state;
    /**
     * Column inside the ScrollView that render clears and refills on every successful load.
     */
    private LinearLayout root;
    /**
     * Set by render from eligible_level; an empty value means no level can be applied for, and
     * doApply sends it as level_code.
     */
    private String eligibleCode = "";
    private String eligibleName = "";
    /**
     * Kept as text and parsed inside buildLevelCard, so render must assign it before building the
     * level cards.
     */
    private String validMembers = "0";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A user who is not logged in goes to the login screen and this activity finishes and
        // returns before any UI is built, so load never runs without a session.
        if (!FissApplication.get().session().isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        buildUi();
        load();
    }

    private void buildUi() {
        android.widget.LinearLayout page = linearV();
        page.setBackgroundColor(Color.rgb(0xF5, 0xF7, 0xFA));

        // Header bar: back button, centered title, spacer
        android.widget.LinearLayout header = linearH(); header.setPadding(dp(16), dp(12), dp(16), dp(12)); header.setGravity(Gravity.CENTER_VERTICAL); header.setBackgroundColor(Color.WHITE);
        TextView back = txt("←", 28, Color.rgb(0x1E, 0x29, 0x3B)); back.setGravity(Gravity.CENTER); back.setPadding(dp(12), dp(8), dp(12), dp(8)); back.setOnClickListener(v -> finish()); header.addView(back, lp(dp(52), dp(44)));
        // The empty 52dp view on the right matches the back button's width, so the weighted title
        // stays visually centered.
        TextView title = txt("KOL 团队长", 19, Color.rgb(0x1E, 0x29, 0x3B)); title.setGravity(Gravity.CENTER); title.setTypeface(null, android.graphics.Typeface.BOLD); header.addView(title, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); header.addView(new View(this), lp(dp(52), 1));
        page.addView(header, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        // A height of 0 with weight 1 lets the ScrollView take whatever space the header and
        // status line leave, which keeps the status line at the bottom of the screen.
        ScrollView sv = new ScrollView(this); sv.setPadding(dp(16), dp(16), dp(16), dp(16)); sv.addView(root = linearV()); page.addView(sv, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        state = txt("", 13, Color.rgb(0x64, 0x74, 0x8B)); state.setGravity(Gravity.CENTER); state.setPadding(0, dp(10), 0, dp(10)); page.addView(state, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(page);
    }

    private void load() {
        state.setText(R.string.status_loading);
        // render runs before the status text is cleared; on error the previous cards stay in place
        // because root is only cleared inside render.
        ApiClient.get("community_team_leader", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String m) { render(data); state.setText(""); }
            @Override public void onError(String m) { state.setText(m); }
        });
    }

    private void render(JsonObject d) {
        // Clearing first keeps a reload, such as the one after a successful apply, from stacking a
        // second copy of every card.
        root.removeAllViews();
        // obj and arr return empty containers for missing or mistyped keys, so every section below
        // can be read without null checks.
        JsonObject stats = obj(d, "stats");
        JsonObject membership = obj(d, "membership");
        JsonObject application = obj(d, "application");
        JsonObject eligible = obj(d, "eligible_level");
        JsonArray levels = arr(d, "levels");
        JsonArray rewards = arr(d, "rewards");
        eligibleCode = value(eligible, "level_code", "");
        eligibleName = value(eligible, "level_name", "");

        // Hero card for the current membership level
        if (membership.has("level_name")) { root.addView(buildHeroCard(membership)); root.addView(space(16)); }
        // This must stay before the level loop, because buildLevelCard compares each level's
        // min_members against this count.
        validMembers = value(stats, "valid_members", "0");

        // Team stats card
        root.addView(buildStatsCard(stats)); root.addView(space(16));

        // Level thresholds
        root.addView(sectionTitle("💎 等级门槛")); root.addView(space(8));
        for (JsonElement el : levels) {
            if (!el.isJsonObject()) continue;
            JsonObject lv = el.getAsJsonObject();
            // A level is marked current or eligible by matching level_code strings against the
            // membership and eligible_level sections.
            boolean isCurrent = value(membership, "level_code", "").equals(value(lv, "level_code", ""));
            boolean isEligible = value(eligible, "level_code", "").equals(value(lv, "level_code", ""));
            root.addView(buildLevelCard(lv, isCurrent, isEligible));
            root.addView(space(12));
        }

        // Application status card
        root.addView(space(4));
        boolean isPending = "pending".equals(value(application, "status", ""));
        boolean isApproved = "approved".equals(value(membership, "status", ""));
        // Applying needs an eligible code and no pending application, and an approved member may
        // apply only for a different level; for example, approved at level A and eligible for A
        // gives false, while eligible for B gives true.
        boolean canApply = !eligibleCode.isEmpty() && !isPending && (!isApproved || !eligibleCode.equals(value(membership, "level_code", "")));
        // The card's message follows a fixed priority: pending first, then approved, then
        // can-apply, then the default encouragement.
        root.addView(buildApplyCard(isPending, isApproved, canApply));
        root.addView(space(16));

        // Reward records
        if (rewards.size() > 0) {
            root.addView(sectionTitle("🎁 奖励记录")); root.addView(space(8));
            for (JsonElement el : rewards) {
                if (!el.isJsonObject()) continue;
                root.addView(buildRewardCard(el.getAsJsonObject())); root.addView(space(8));
            }
        }
    }

    /**
     * Every monetary label falls back to FC币 when monthly_reward_currency is empty, and
     * next_reward_at goes through fmt, so a missing date reads 待审核.
     */
    private LinearLayout buildHeroCard(JsonObject membership) {
        android.widget.LinearLayout card = linearV();
        card.setPadding(dp(24), dp(24), dp(24), dp(24));
        android.graphics.drawable.GradientDrawable heroBg = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(0x63,0x66,0xF1), Color.rgb(0xA8,0x55,0xF7)});
        heroBg.setCornerRadius(dp(16)); card.setBackground(heroBg);
        // Header row: 👑 + label
        android.widget.LinearLayout top = linearH(); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView crown = txt("👑", 24, Color.WHITE); top.addView(crown);
        top.addView(space(8), dp(8), dp(8));
        TextView lbl = txt("当前等级", 14, Color.WHITE); lbl.setAlpha(0.85f); top.addView(lbl);
        card.addView(top); card.addView(space(8));
        // Level name, large and bold
        TextView levelName = txt(value(membership, "level_name", ""), 28, Color.WHITE);
        levelName.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(levelName); card.addView(space(20));
        // Monthly + Next reward
        android.widget.LinearLayout info = linearH(); info.setWeightSum(2);
        android.widget.LinearLayout monthlyCol = linearV();
        TextView monthlyLabel = txt("月度奖励 · " + value(membership, "monthly_reward_currency", "FC币"), 12, Color.WHITE); monthlyLabel.setAlpha(.7f); monthlyCol.addView(monthlyLabel);
        TextView monthlyAmount = txt(value(membership, "monthly_points", "0") + " " + value(membership, "monthly_reward_currency", "FC币"), 20, Color.WHITE);
        monthlyAmount.setTypeface(null, android.graphics.Typeface.BOLD); monthlyCol.addView(monthlyAmount); info.addView(monthlyCol, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        android.widget.LinearLayout nextCol = linearV(); nextCol.setGravity(Gravity.END);
        TextView nextLabel = txt("下次奖励", 12, Color.WHITE); nextLabel.setAlpha(.7f); nextCol.addView(nextLabel);
        TextView nextTime = txt(fmt(value(membership, "next_reward_at", "")), 14, Color.WHITE); nextTime.setTypeface(null, android.graphics.Typeface.BOLD); nextCol.addView(nextTime);
        info.addView(nextCol, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(info);
        return card;
    }

    private LinearLayout buildStatsCard(JsonObject s) {
        android.widget.LinearLayout c = linearV(); c.setPadding(dp(20), dp(20), dp(20), dp(20));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(); bg.setColor(Color.WHITE); bg.setCornerRadius(dp(16)); bg.setStroke(dp(1), Color.rgb(0xE2,0xE8,0xF0)); c.setBackground(bg);
        TextView title = txt("📊 团队数据", 17, Color.rgb(0x1E, 0x29, 0x3B)); title.setTypeface(null, android.graphics.Typeface.BOLD); c.addView(title); c.addView(space(16));
        // 3 col
        android.widget.LinearLayout cols = linearH(); cols.setWeightSum(3);
        cols.addView(buildStatItem("有效用户", value(s, "valid_members", "0"), "人", Color.rgb(0x3B,0x82,0xF6)), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cols.addView(buildStatItem("近30天签到", value(s, "signed_members", "0"), "人", Color.rgb(0x10,0xB9,0x81)), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The unit is empty here because rate already appends the percent sign; the other two
        // items append 人 to the raw count.
        cols.addView(buildStatItem("签到覆盖率", rate(value(s, "checkin_rate", "0")), "", Color.rgb(0xF5,0x9E,0x0B)), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        c.addView(cols); return c;
    }

    private LinearLayout buildStatItem(String label, String value, String unit, int color) {
        // Faint tint of the item color as background
        android.widget.LinearLayout item = linearV(); item.setGravity(Gravity.CENTER); item.setPadding(dp(12), dp(12), dp(12), dp(12));
        // An alpha of 12 out of 255 gives each item a faint tint of its accent color, while the
        // value text uses the full color.
        android.graphics.drawable.GradientDrawable dbg = new android.graphics.drawable.GradientDrawable(); dbg.setColor(Color.argb(12, Color.red(color), Color.green(color), Color.blue(color))); dbg.setCornerRadius(dp(8)); item.setBackground(dbg);
        TextView valueView = txt(value + unit, 18, color); valueView.setTypeface(null, android.graphics.Typeface.BOLD);
        item.addView(valueView, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.addView(txt(label, 11, Color.rgb(0x64, 0x74, 0x8B)));
        return item;
    }

    private LinearLayout buildLevelCard(JsonObject lv, boolean isCurrent, boolean isEligible) {
        android.widget.LinearLayout card = linearV(); card.setPadding(dp(18), dp(16), dp(18), dp(16));
        // sort_order is clamped to 0..3 before it drives styling; for example, 5 becomes 3 (gold
        // border, 2dp stroke, 16dp corners, elevation 4), while a missing or non-numeric value
        // becomes 0 (grey, 1dp).
        int sort = Math.max(0, Math.min(3, num(lv, "sort_order", 0)));
        int borderCol = sort >= 3 ? Color.rgb(0xD9,0x77,0x06) : sort == 2 ? Color.rgb(0x8B,0x5C,0xF6) : sort == 1 ? Color.rgb(0x3B,0x82,0xF6) : Color.rgb(0xCB,0xD5,0xE1);
        int stroke = sort >= 3 || sort == 2 ? dp(2) : dp(1);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(); bg.setCornerRadius(dp(sort >= 3 ? 16 : 12));
        // The current level gets a purple gradient with a light border that overrides the tier
        // border color; otherwise eligible levels get a pale amber fill and amber border instead
        // of the tier color.
        if (isCurrent) { bg.setColors(new int[]{Color.rgb(0x4F,0x46,0xE5), Color.rgb(0x93,0x33,0xEA)}); bg.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT); bg.setStroke(stroke, sort >= 3 ? Color.rgb(0xFD,0xE6,0x8A) : Color.argb(190,255,255,255)); }
        else { bg.setColor(isEligible ? Color.rgb(0xFF,0xFB,0xEB) : Color.WHITE); bg.setStroke(stroke, isEligible ? Color.rgb(0xF5,0x9E,0x0B) : borderCol); }
        card.setBackground(bg);
        // Only tiers 2 and up, or the current level, are raised, by 4dp for tier 3 and 2dp
        // otherwise.
        if (sort >= 2 || isCurrent) card.setElevation(dp(sort >= 3 ? 4 : 2));

        int txtCol = isCurrent ? Color.WHITE : Color.rgb(0x1E, 0x29, 0x3B);
        int subCol = isCurrent ? Color.WHITE : isEligible ? Color.rgb(0x92,0x40,0x0E) : Color.rgb(0x64,0x74,0x8B);

        // Header: name + points badge
        android.widget.LinearLayout h = linearH(); h.setGravity(Gravity.CENTER_VERTICAL);
        TextView levelName = txt(value(lv, "level_name", ""), 17, txtCol); levelName.setTypeface(null, android.graphics.Typeface.BOLD); h.addView(levelName, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        android.widget.LinearLayout ptsB = linearV(); ptsB.setPadding(dp(10), dp(6), dp(10), dp(6)); ptsB.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable pbg = new android.graphics.drawable.GradientDrawable(); pbg.setColor(isCurrent ? Color.argb(30,255,255,255) : Color.argb(15,99,102,241)); pbg.setCornerRadius(dp(6)); ptsB.setBackground(pbg);
        TextView ptsN = txt(value(lv, "monthly_points", "0"), 16, txtCol); ptsN.setTypeface(null, android.graphics.Typeface.BOLD); ptsB.addView(ptsN);
        TextView ptsL = txt("新周期 FC币/月", 10, txtCol); ptsL.setAlpha(isCurrent ? .7f : 1f); ptsB.addView(ptsL);
        h.addView(ptsB); card.addView(h); card.addView(space(10));

        // Requirement text
        int minMembers = 0; try { minMembers = Integer.parseInt(value(lv, "min_members", "0")); } catch (Exception ignored) {}
        int currentUsers = 0; try { currentUsers = Integer.parseInt(validMembers); } catch (Exception ignored) {}
        // For example, a minimum of 10 with validMembers 7 shows 当前 7/10, and with 12 it shows
        // 已达标.
        String reqText = "📋 要求：" + minMembers + " 个有效用户（下级购买理财 ≥ 10 USDT）· " + (currentUsers >= minMembers ? "已达标" : "当前 " + currentUsers + "/" + minMembers);
        TextView req = txt(reqText, 13, subCol); if (isCurrent) req.setAlpha(.85f); card.addView(req);

        // Badge
        if (isCurrent) {
            card.addView(space(10)); TextView cb = txt("✓ 当前等级", 12, Color.WHITE); cb.setTypeface(null, android.graphics.Typeface.BOLD);
            cb.setPadding(dp(10), dp(5), dp(10), dp(5)); android.graphics.drawable.GradientDrawable cbg = new android.graphics.drawable.GradientDrawable(); cbg.setColor(Color.argb(40,255,255,255)); cbg.setCornerRadius(dp(4)); cb.setBackground(cbg); card.addView(cb);
        } else if (isEligible) {
            card.addView(space(10)); TextView eb = txt("🎉 可申请", 12, Color.rgb(0xA1,0x62,0x07)); eb.setTypeface(null, android.graphics.Typeface.BOLD);
            eb.setPadding(dp(10), dp(5), dp(10), dp(5)); android.graphics.drawable.GradientDrawable ebg = new android.graphics.drawable.GradientDrawable(); ebg.setColor(Color.argb(30,161,98,7)); ebg.setCornerRadius(dp(4)); eb.setBackground(ebg); card.addView(eb);
        }
        return card;
    }

    private LinearLayout buildApplyCard(boolean isPending, boolean isApproved, boolean canApply) {
        android.widget.LinearLayout card = linearV(); card.setPadding(dp(20), dp(18), dp(20), dp(18));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(); bg.setColor(Color.rgb(0xF0,0xFD,0xF4)); bg.setCornerRadius(dp(16)); bg.setStroke(dp(1), Color.rgb(0xBB,0xF7,0xD0)); card.setBackground(bg);
        TextView title = txt("📝 申请状态", 15, Color.rgb(0x16, 0x65, 0x34)); title.setTypeface(null, android.graphics.Typeface.BOLD); card.addView(title); card.addView(space(12));
        String msg;
        if (isPending) msg = "⏳ 申请已提交，正在等待后台审核。审核通过满 30 天后进入奖励周期。";
        else if (isApproved) msg = "✅ 恭喜！你的团队长身份已审核通过。如需升级到更高等级，请重新提交申请。";
        else if (canApply) msg = "🎉 你已满足 " + eligibleName + " 的条件，可以提交申请。";
        else msg = "💪 让更多下级购买 10 USDT 以上理财成为有效用户，即可达到团队长条件。";
        TextView body = txt(msg, 14, Color.rgb(0x16, 0x65, 0x34)); body.setLineSpacing(dp(5), 1f); card.addView(body);
        // The apply button exists only when canApply is true, which makes it the sole entry point
        // to confirmApply.
        if (canApply) {
            card.addView(space(16));
            TextView applyBtn = txt("申请 " + eligibleName, 16, Color.WHITE); applyBtn.setGravity(Gravity.CENTER); applyBtn.setTypeface(null, android.graphics.Typeface.BOLD);
            applyBtn.setPadding(0, dp(14), 0, dp(14));
            android.graphics.drawable.GradientDrawable abg = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.rgb(0x63,0x66,0xF1), Color.rgb(0xA8,0x55,0xF7)}); abg.setCornerRadius(dp(12)); applyBtn.setBackground(abg);
            applyBtn.setOnClickListener(v -> confirmApply());
            card.addView(applyBtn, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return card;
    }

    private LinearLayout buildRewardCard(JsonObject r) {
        // Any status other than exactly paid is styled as pending, with an amber amount and 待处理.
        boolean isPaid = "paid".equals(value(r, "status", ""));
        android.widget.LinearLayout card = linearH(); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(18), dp(16), dp(18), dp(16));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(); bg.setColor(Color.WHITE); bg.setCornerRadius(dp(12)); bg.setStroke(dp(1), Color.rgb(0xE2,0xE8,0xF0)); card.setBackground(bg);
        android.widget.LinearLayout left = linearV();
        // cycle_due_at goes through fmt, so an empty due time is shown as 待审核.
        TextView dt = txt(fmt(value(r, "cycle_due_at", "")), 15, Color.rgb(0x1E, 0x29, 0x3B)); dt.setTypeface(null, android.graphics.Typeface.BOLD); left.addView(dt);
        left.addView(space(4));
        left.addView(txt(value(r, "level_code", "") + " · " + (isPaid ? "已发放" : "待处理"), 12, Color.rgb(0x64, 0x74, 0x8B)));
        card.addView(left, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        android.widget.LinearLayout right = linearV(); right.setGravity(Gravity.CENTER); right.setPadding(dp(12), dp(8), dp(12), dp(8));
        int statusCol = isPaid ? Color.rgb(0x10,0xB9,0x81) : Color.rgb(0xEA,0xB3,0x08);
        // A 15 out of 255 alpha tint of the status color backs the amount badge.
        android.graphics.drawable.GradientDrawable rbg = new android.graphics.drawable.GradientDrawable(); rbg.setColor(Color.argb(15, Color.red(statusCol), Color.green(statusCol), Color.blue(statusCol))); rbg.setCornerRadius(dp(8)); right.setBackground(rbg);
        TextView amt = txt("+" + value(r, "amount", "0") + " FC币", 14, statusCol); amt.setTypeface(null, android.graphics.Typeface.BOLD); right.addView(amt);
        card.addView(right); return card;
    }

    private TextView sectionTitle(String s) { TextView t = txt(s, 17, Color.rgb(0x1E, 0x29, 0x3B)); t.setTypeface(null, android.graphics.Typeface.BOLD); t.setPadding(0, 0, 0, dp(8)); return t; }

    private void confirmApply() {
        // Only the positive button calls doApply; the negative button has no listener and simply
        // closes the dialog.
        new AlertDialog.Builder(this).setTitle("提交团队长申请").setMessage("申请等级：" + eligibleName + "\n\n申请后由后台审核，审核通过满 30 天后进入奖励周期。")
                .setNegativeButton("取消", null).setPositiveButton("提交", (d, w) -> doApply()).show();
    }

    private void doApply() {
        state.setText(R.string.status_submitting);
        // eligibleCode is read when the request is sent, so it reflects the most recent render.
        ApiClient.post("community_team_leader_apply", ApiClient.params("level_code", eligibleCode)).enqueue(new ApiCallback() {
            // An empty server message is replaced by a default confirmation, and load then
            // re-renders so the apply card shows the new pending status.
            @Override public void onSuccess(JsonObject data, String m) { state.setText(m.isEmpty() ? "申请已提交" : m); load(); }
            @Override public void onError(String m) { state.setText(m); }
        });
    }

    /**
     * Spacers get a fixed dp height with full width only when h is positive; otherwise no explicit
     * layout params are set.
     */
    private View space(int h) { View v = new View(this); if (h > 0) v.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(h))); return v; }
    private JsonObject obj(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject(); }
    private JsonArray arr(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }
    /**
     * A blank result from ApiCallback.text is treated like a missing value and replaced by def, so
     * the JSON can never yield an empty string here.
     */
    private String value(JsonObject o, String k, String def) { String v = ApiCallback.text(o, k); return v.isEmpty() ? def : v; }
    /**
     * Any exception while reading the value as an int, such as from non-numeric content, returns
     * def instead of failing the render.
     */
    private int num(JsonObject o, String k, int def) { try { return o.has(k) ? o.get(k).getAsInt() : def; } catch (Exception e) { return def; } }
    /**
     * The value is read as a fraction; for example, 0.456 gives 45.6, which rounds to 46%, and
     * unparseable input gives 0%.
     */
    private String rate(String v) { try { return String.valueOf(Math.round(Double.parseDouble(v) * 100)) + "%"; } catch (Exception e) { return "0%"; } }
    /**
     * A T separator becomes a space and the result is cut to at most 16 characters, so
     * YYYY-MM-DDThh:mm:ss shows as YYYY-MM-DD hh:mm; null or empty input reads 待审核.
     */
    private String fmt(String v) { return v == null || v.isEmpty() ? "待审核" : v.replace('T', ' ').substring(0, Math.min(16, v.length())); }
}
