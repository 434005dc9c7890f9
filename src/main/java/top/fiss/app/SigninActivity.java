/*
 * Shows the user's daily check-in status and lets them check in once per day. load() fetches the
 * status from "community_signin_status" into the status field, and render() rebuilds the
 * scrollable body from it. signIn() posts to "community_signin_do", stores the reply in notice and
 * calls load() again. The later successful load draws the page first and then puts notice back in
 * the footer line. The signing flag marks a post in flight and blocks repeat taps.
 */
package top.fiss.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Users who are not logged in are sent to LoginActivity before any view or request is made.
 */
public class SigninActivity extends BaseActivity {
    private LinearLayout root;
    private TextView state;
    private TextView button;
    /**
     * Set from the moment signIn() starts until its callback runs; render() reads it to choose the
     * button label.
     */
    private boolean signing;
    /**
     * Starts as an empty object, so a render before the first reply shows the "0" fallbacks and no
     * signed days.
     */
    private JsonObject status = new JsonObject();
    /** The last sign-in's reply, shown again once the reload after it has drawn the page. */
    private String notice = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The early return skips buildUi() and load(), so state and root stay null for a finishing
        // activity.
        if (!FissApplication.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        buildUi();
        load();
    }

    /**
     * Builds only the fixed frame: header, scrolling body and footer. root is the scroll's child
     * that render() clears and refills on each reload.
     */
    private void buildUi() {
        LinearLayout page = linearV();
        page.setPadding(dp(14), dp(18), dp(14), dp(18));
        page.setBackgroundColor(getColor(R.color.fiss_bg));
        LinearLayout header = linearH();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = txt("‹", 34, getColor(R.color.fiss_blue));
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        header.addView(back, lp(dp(44), dp(54)));
        TextView title = txt("FISS 签到", 17, getColor(R.color.fiss_text));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(title, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // An empty view the same width as the back arrow keeps the title centred across the
        // header.
        header.addView(new android.view.View(this), lp(dp(44), 1));
        page.addView(header, lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(64)));
        ScrollView scroll = new ScrollView(this);
        root = linearV();
        scroll.addView(root);
        page.addView(scroll, lp(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        state = txt("", 12, getColor(R.color.fiss_muted));
        state.setGravity(Gravity.CENTER);
        state.setPadding(0, dp(8), 0, 0);
        page.addView(state, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(page);
    }

    /**
     * Shows a loading text, then replaces the whole status object on success. On error the message
     * is shown, and both the old status and any pending notice are kept.
     */
    private void load() {
        state.setText(R.string.status_loading_checkin);
        ApiClient.get("community_signin_status", null).enqueue(new ApiCallback() {
            // render() runs first and notice is written after it, so a sign-in reply outlives the
            // "loading" text. Clearing notice afterwards stops it reappearing on a later plain
            // reload.
            @Override public void onSuccess(JsonObject json, String message) { status = json; render(); state.setText(notice); notice = ""; }
            @Override public void onError(String message) { state.setText(message); }
        });
    }

    /**
     * Rebuilds every card from the current status. The button label picks "already checked in"
     * over "submitting" over "check in now", so a status that says signed_today always wins.
     */
    private void render() {
        root.removeAllViews();
        root.addView(hero(), lpm(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(12)));
        boolean signed = flag(status, "signed_today");
        button = txt(signed ? "今日已签到" : (signing ? "正在提交..." : "立即签到"), 15, signed ? getColor(R.color.fiss_muted) : Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(null, android.graphics.Typeface.BOLD);
        button.setPadding(0, dp(15), 0, dp(15));
        button.setBackground(roundRect(signed ? Color.rgb(232, 237, 243) : getColor(R.color.fiss_blue), 8, 0, 0));
        // The listener is attached even when already signed; signIn() itself refuses the tap.
        button.setOnClickListener(v -> signIn());
        root.addView(button, lpm(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(12)));
        root.addView(bonusCard(), lpm(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(12)));
        LinearLayout reward = card(Color.rgb(254, 243, 199), Color.rgb(253, 230, 138));
        TextView rt = txt("签到推荐奖励", 14, Color.rgb(146, 64, 14));
        rt.setTypeface(null, android.graphics.Typeface.BOLD);
        reward.addView(rt);
        TextView rs = txt("好友签到时，邀请人也可获得对应推荐奖励。", 12, Color.rgb(180, 83, 9));
        rs.setPadding(0, dp(8), 0, 0);
        reward.addView(rs);
        root.addView(reward, lpm(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(12)));
        root.addView(calendarCard());
    }

    /**
     * Top banner with the streak and total counts and today's base reward. Each value falls back
     * to "0" when value() yields an empty string.
     */
    private View hero() {
        LinearLayout hero = linearV();
        hero.setPadding(dp(14), dp(18), dp(14), dp(18));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(37, 99, 235), Color.rgb(23, 43, 77)});
        bg.setCornerRadius(dp(10));
        hero.setBackground(bg);
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER);
        row.addView(stat(value(status, "streak", "0"), "连续签到（天）"), lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(stat(value(status, "total_count", "0"), "累计签到（天）"), lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        hero.addView(row);
        TextView base = txt("今日基础奖励  +" + money(value(status, "base_points", "0")), 15, Color.rgb(255, 209, 102));
        base.setGravity(Gravity.CENTER);
        base.setTypeface(null, android.graphics.Typeface.BOLD);
        base.setPadding(0, dp(18), 0, 0);
        hero.addView(base, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return hero;
    }

    private View stat(String num, String desc) {
        LinearLayout l = linearV();
        TextView n = txt(num, 28, Color.WHITE);
        n.setGravity(Gravity.CENTER);
        n.setTypeface(null, android.graphics.Typeface.BOLD);
        TextView d = txt(desc, 11, Color.rgb(199, 214, 238));
        d.setGravity(Gravity.CENTER);
        d.setPadding(0, dp(4), 0, 0);
        l.addView(n); l.addView(d);
        return l;
    }

    /**
     * Lists the 7-day and 30-day streak bonuses from status, formatted by money().
     */
    private View bonusCard() {
        LinearLayout card = card(Color.WHITE, Color.rgb(227, 232, 239));
        TextView title = txt("连续签到奖励", 14, Color.rgb(180, 83, 9));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(title);
        card.addView(kv("连续 7 天", "+" + money(value(status, "streak7_bonus", "0"))));
        card.addView(kv("连续 30 天", "+" + money(value(status, "streak30_bonus", "0"))));
        return card;
    }

    /**
     * Draws the current month as a 7-column grid with Sunday first: seven header cells, then blank
     * cells up to the first weekday, then one cell per day. Days are matched against signedDays()
     * by "yyyy-MM-dd" keys.
     */
    private View calendarCard() {
        LinearLayout card = card(Color.WHITE, Color.rgb(227, 232, 239));
        TextView title = txt("本月签到", 15, getColor(R.color.fiss_text));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(title, lpm(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(12)));
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(7);
        String[] weeks = {"日", "一", "二", "三", "四", "五", "六"};
        for (String w : weeks) grid.addView(day(w, false, false, true));
        Set<String> signed = signedDays();
        Calendar today = Calendar.getInstance();
        Calendar first = (Calendar) today.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK counts Sunday as 1, so this gives the number of leading blanks; a month
        // starting on Wednesday (4) gets 3 blank cells.
        int offset = first.get(Calendar.DAY_OF_WEEK) - 1;
        // getActualMaximum gives the real month length, e.g. 28 for February in a non-leap year.
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < offset; i++) grid.addView(day("", false, false, false));
        // Locale.US keeps the digits ASCII so keys match the server's date strings whatever the
        // device locale.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (int i = 1; i <= days; i++) {
            // Reuses the first-of-month Calendar as a cursor; today keeps the real date for the
            // highlight test.
            first.set(Calendar.DAY_OF_MONTH, i);
            String key = fmt.format(first.getTime());
            grid.addView(day(String.valueOf(i), signed.contains(key), i == today.get(Calendar.DAY_OF_MONTH), false));
        }
        card.addView(grid);
        return card;
    }

    /**
     * The today test is checked before signed, so today's cell shows the blue circle without the
     * check mark even after signing in.
     */
    private TextView day(String text, boolean signed, boolean today, boolean header) {
        TextView t = txt(text, header ? 11 : 13, getColor(header ? R.color.fiss_subtle : R.color.fiss_text));
        t.setGravity(Gravity.CENTER);
        GridLayout.LayoutParams p = new GridLayout.LayoutParams();
        // Splits the screen width, less 56dp of padding, into seven equal integer widths; a 1080px
        // screen at 3x density gives (1080−168)/7 = 130px.
        p.width = (getResources().getDisplayMetrics().widthPixels - dp(56)) / 7;
        p.height = dp(42);
        t.setLayoutParams(p);
        if (today) { t.setTextColor(Color.WHITE); t.setBackground(oval(getColor(R.color.fiss_blue))); }
        else if (signed) { t.setTextColor(getColor(R.color.fiss_blue)); t.setText(text + "✓"); }
        return t;
    }

    /**
     * Ignores taps while a post is pending or once today is signed. Setting signing before
     * render() makes the button read "submitting" straight away.
     */
    private void signIn() {
        if (signing || flag(status, "signed_today")) return;
        signing = true;
        render();
        state.setText(R.string.status_checking_in);
        ApiClient.post("community_signin_do", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject json, String message) {
                // An empty server message becomes the default success text, and the amount from
                // "total" is appended. A reply of "" with total "5" reads "签到成功 +5.00".
                state.setText(notice = (message.isEmpty() ? "签到成功" : message) + " +" + money(value(json, "total", "0")));
                // Both outcomes clear signing and reload, so the button state comes from fresh
                // server data, not from a local guess.
                signing = false; load();
            }
            @Override public void onError(String message) { state.setText(notice = message); signing = false; load(); }
        });
    }

    /**
     * True when the value reads as boolean true or its string form is "1". Missing keys are false.
     * Values that can't be read as a primitive, such as an object or array, throw and are treated
     * as false.
     */
    private boolean flag(JsonObject json, String key) {
        try { return json.has(key) && (json.get(key).getAsBoolean() || "1".equals(json.get(key).getAsString())); }
        catch (Exception ignored) { return false; }
    }

    private LinearLayout card(int color, int border) {
        LinearLayout l = linearV();
        l.setPadding(dp(14), dp(14), dp(14), dp(14));
        l.setBackground(roundRect(color, 9, 1, border));
        return l;
    }

    private LinearLayout kv(String k, String v) {
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, 0);
        row.addView(txt(k, 13, getColor(R.color.fiss_text)), lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView val = txt(v, 14, getColor(R.color.fiss_blue));
        val.setTypeface(null, android.graphics.Typeface.BOLD);
        row.addView(val);
        return row;
    }

    /**
     * Formats numeric strings to two decimals ("12" → "12.00") and returns anything unparsable
     * unchanged.
     */
    private String money(String v) {
        try { return String.format(Locale.CHINA, "%.2f", Double.parseDouble(v)); }
        catch (Exception ignored) { return v; }
    }

    /**
     * Returns the date keys from the "signed_days" array. A missing or non-array field gives an
     * empty set. An element that can't be read as a string ends the loop and keeps the keys
     * gathered so far.
     */
    private Set<String> signedDays() {
        Set<String> out = new HashSet<>();
        try {
            if (status.has("signed_days") && status.get("signed_days").isJsonArray()) {
                for (JsonElement e : status.getAsJsonArray("signed_days")) out.add(e.getAsString());
            }
        } catch (Exception ignored) { }
        return out;
    }

    /**
     * Substitutes the fallback whenever ApiCallback.text returns an empty string.
     */
    private String value(JsonObject json, String key, String fallback) { String v = ApiCallback.text(json, key); return v.isEmpty() ? fallback : v; }
    private LinearLayout.LayoutParams lpm(int w, int h, int l, int t, int r, int b) { LinearLayout.LayoutParams p = lp(w, h); p.setMargins(l, t, r, b); return p; }
    private GradientDrawable oval(int c) { GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(c); return d; }
}
