/*
 * Shows the signed-in user's invite screen: it fetches team invite data from the
 * "community_invite_team" endpoint and rebuilds a scrolling stack of cards from the reply.
 * onCreate sends users without a session to login; otherwise it builds a fixed frame (back bar,
 * scroll area, status line) and starts the request. On success, render first turns the reply into
 * the invite code, link and QR image address held in fields, then builds the cards, because
 * heroCard, qrCard, copy and share read those fields. Missing or mistyped JSON keys become empty
 * objects, empty arrays or default strings, so every card still renders.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.util.Locale;

public class CommunityInviteActivity extends BaseActivity {
    /**
     * Empty string means "not known yet": render fills these, qrCard skips the image when qrUrl is
     * empty, and copy and share do nothing when their input is empty.
     */
    private String inviteCode = ""; private String inviteLink = ""; private String qrUrl = "";
    /**
     * root is the container inside the scroll view that render clears and refills; state is the
     * single status line for loading text, API errors and copy confirmations.
     */
    private LinearLayout root; private TextView state;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!FissApplication.get().session().isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        // buildUi must run before load, because load writes to state at once and the callback
        // writes to root.
        buildUi(); load();
    }

    private void buildUi() {
        LinearLayout page = linearV(); page.setPadding(dp(14), dp(18), dp(14), dp(18)); page.setBackgroundColor(getColor(R.color.fiss_bg));
        LinearLayout top = linearH(); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = txt("‹", 34, getColor(R.color.fiss_blue)); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> finish());
        top.addView(back, lp(dp(44), dp(54)));
        TextView title = txt("邀请与好友", 17, getColor(R.color.fiss_text)); title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD); top.addView(title, lp(0, WRAP_CONTENT, 1));
        // A blank view as wide as the back button balances the row, so the weighted title stays
        // centred on the screen.
        top.addView(new View(this), lp(dp(44), 1)); page.addView(top, lp(MATCH_PARENT, dp(64)));
        // Height 0 with weight 1 lets the scroll view take all space between the top bar and the
        // status line below it.
        ScrollView scroll = new ScrollView(this); root = linearV(); scroll.addView(root); page.addView(scroll, lp(MATCH_PARENT, 0, 1));
        state = txt("", 12, getColor(R.color.fiss_muted)); state.setGravity(Gravity.CENTER); state.setPadding(0,dp(8),0,0); page.addView(state, lp(MATCH_PARENT,WRAP_CONTENT));
        setContentView(page);
    }

    private void load() {
        state.setText(R.string.status_loading_invites);
        ApiClient.get("community_invite_team", null).enqueue(new ApiCallback() {
            // The status is cleared only after render has rebuilt the cards; on error the cards
            // from any earlier render stay and the message replaces the loading text.
            @Override public void onSuccess(JsonObject data, String message) { render(data); state.setText(""); }
            @Override public void onError(String message) { state.setText(message); }
        });
    }

    private void render(JsonObject data) {
        // Clearing first keeps a repeated render from stacking a second set of cards under the old
        // ones.
        root.removeAllViews();
        // When the server sends no link, one is built from the code as a ref query parameter, e.g.
        // code AB12 gives a link ending in "?ref=AB12"; an empty code leaves the link empty too.
        inviteCode = value(data, "invite_code", ""); inviteLink = value(data, "invite_link", inviteCode.isEmpty() ? "" : "https://www.invite-app.example/login.php?ref=" + inviteCode);
        // The whole link is URL-encoded into the data parameter so its own ?, & and = don't split
        // the QR service's query, e.g. "?ref=AB12" becomes "%3Fref%3DAB12"; an encoding failure
        // just leaves the QR image blank.
        try { qrUrl = inviteLink.isEmpty() ? "" : "https://api.qrserver.com/v1/create-qr-code/?size=420x420&margin=18&data=" + URLEncoder.encode(inviteLink, "UTF-8"); } catch (Exception ignored) { qrUrl = ""; }
        // object returns a fresh empty JsonObject for a missing key, so each value lookup on it
        // falls back to its default, such as "0".
        JsonObject income = object(data, "income");
        JsonObject fcoinIncome = object(data, "fcoin_income");
        // The add order fixes the card order on screen; every card except the last member section
        // gets a 14dp bottom margin.
        root.addView(heroCard(income, fcoinIncome), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(14)));
        root.addView(boostCard(), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(14)));
        root.addView(qrCard(), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(14)));
        root.addView(statsCard(income), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(14)));
        root.addView(fcoinStatsCard(fcoinIncome), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(14)));
        root.addView(ruleCard(object(data, "rates")), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(14)));
        root.addView(memberSection("直推成员", arr(data, "direct_members")), marginLp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, dp(14)));
        root.addView(memberSection("间接成员", arr(data, "indirect_members")));
    }

    private View heroCard(JsonObject income, JsonObject fcoinIncome) {
        LinearLayout card = linearV(); card.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(23, 43, 77), Color.rgb(37, 99, 235)});
        gradient.setCornerRadius(dp(14)); card.setBackground(gradient);
        TextView brand = txt("FISS GROWTH PARTNER", 10, Color.rgb(199, 214, 238)); brand.setLetterSpacing(.08f); card.addView(brand);
        TextView headline = txt("邀请好友加入 FISS", 22, Color.WHITE); headline.setTypeface(null, Typeface.BOLD); headline.setPadding(0, dp(8), 0, 0); card.addView(headline);
        TextView desc = txt("好友注册后自动绑定关系，推广收益实时进入团队数据。", 12, Color.rgb(219, 229, 246)); desc.setPadding(0, dp(8), 0, dp(16)); card.addView(desc);
        LinearLayout codeRow = linearH(); codeRow.setGravity(Gravity.CENTER_VERTICAL); codeRow.setPadding(dp(14), dp(12), dp(14), dp(12));
        codeRow.setBackground(roundRect(Color.argb(38, 255, 255, 255), 12, 1, Color.argb(70, 255, 255, 255)));
        // Shows a placeholder until a code arrives; the copy button beside it does nothing while
        // inviteCode is empty.
        LinearLayout codeBox = linearV(); codeBox.addView(txt("专属邀请码", 11, Color.rgb(199, 214, 238))); TextView code = txt(inviteCode.isEmpty() ? "生成中" : inviteCode, 28, Color.WHITE); code.setTypeface(null, Typeface.BOLD); code.setPadding(0, dp(4), 0, 0); codeBox.addView(code);
        codeRow.addView(codeBox, lp(0, WRAP_CONTENT, 1));
        TextView copy = action("复制", false, v -> copy(inviteCode, "邀请码已复制")); codeRow.addView(copy, lp(dp(76), dp(40)));
        card.addView(codeRow);
        LinearLayout metrics = linearH(); metrics.setPadding(0, dp(14), 0, 0);
        // The first figure comes from fcoin_income while the two counts come from income, so the
        // hero card mixes both objects.
        metrics.addView(metric(value(fcoinIncome, "total", "0"), "累计FC币收益"), lp(0, WRAP_CONTENT, 1));
        metrics.addView(metric(value(income, "direct_count", "0"), "直推"), lp(0, WRAP_CONTENT, 1));
        metrics.addView(metric(value(income, "indirect_count", "0"), "间推"), lp(0, WRAP_CONTENT, 1));
        card.addView(metrics); return card;
    }

    private View qrCard() {
        LinearLayout card = card(Color.WHITE, Color.rgb(219, 228, 241)); LinearLayout head = linearH(); head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = linearV(); TextView title = txt("推广二维码", 17, getColor(R.color.fiss_text)); title.setTypeface(null, Typeface.BOLD); texts.addView(title);
        texts.addView(txt("面对面扫码注册，自动带入邀请码", 12, getColor(R.color.fiss_muted))); head.addView(texts, lp(0,WRAP_CONTENT,1));
        TextView share = action("分享", true, v -> share()); head.addView(share, lp(dp(82),dp(38))); card.addView(head);
        ImageView qr = new ImageView(this); qr.setPadding(dp(18),dp(18),dp(18),dp(18)); qr.setBackground(roundRect(Color.rgb(248,250,252),12,1,Color.rgb(226,232,240)));
        // With an empty qrUrl no request is made and the box shows only its padded background.
        if (!qrUrl.isEmpty()) Glide.with(getApplicationContext()).load(qrUrl).into(qr);
        card.addView(qr, marginLp(MATCH_PARENT, dp(238), 0, dp(16), 0, dp(12)));
        TextView link = txt(inviteLink, 11, getColor(R.color.fiss_blue)); link.setGravity(Gravity.CENTER); card.addView(link);
        LinearLayout buttons = linearH(); buttons.setPadding(0, dp(14), 0, 0);
        buttons.addView(action("复制链接", false, v -> copy(inviteLink, "邀请链接已复制")), lp(0,dp(42),1)); buttons.addView(action("立即分享", true, v -> share()), lp(0,dp(42),1));
        card.addView(buttons); return card;
    }

    private View statsCard(JsonObject income) {
        LinearLayout card = card(Color.WHITE, Color.rgb(219, 228, 241)); TextView title = txt("历史 FC币收益", 15, getColor(R.color.fiss_text)); title.setTypeface(null, Typeface.BOLD); card.addView(title);
        // Reads total and the two counts from income, not from fcoin_income as the next card does.
        LinearLayout row = linearH(); row.setPadding(0, dp(12), 0, 0); row.addView(stat(value(income, "total", "0"), "累计 FC币"), lp(0,WRAP_CONTENT,1)); row.addView(stat(value(income, "direct_count", "0"), "直接成员"), lp(0,WRAP_CONTENT,1)); row.addView(stat(value(income, "indirect_count", "0"), "间接成员"), lp(0,WRAP_CONTENT,1)); card.addView(row); return card;
    }

    private View fcoinStatsCard(JsonObject fcoinIncome) {
        LinearLayout card = card(Color.WHITE, Color.rgb(219, 228, 241));
        TextView title = txt("视频推荐FC币收益", 15, getColor(R.color.fiss_text));
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);
        LinearLayout row = linearH();
        row.setPadding(0, dp(12), 0, 0);
        row.addView(stat(value(fcoinIncome, "direct", "0"), "一级"), lp(0,WRAP_CONTENT,1));
        row.addView(stat(value(fcoinIncome, "indirect", "0"), "二级"), lp(0,WRAP_CONTENT,1));
        row.addView(stat(value(fcoinIncome, "total", "0"), "合计 FC币"), lp(0,WRAP_CONTENT,1));
        card.addView(row);
        return card;
    }

    /**
     * Rates come as fractions and percent turns them into whole percentages, e.g. 0.1 shows as
     * "10%".
     */
    private View ruleCard(JsonObject rates) { LinearLayout card = card(Color.WHITE, Color.rgb(219, 228, 241)); TextView title = txt("收益规则", 15, getColor(R.color.fiss_text)); title.setTypeface(null, Typeface.BOLD); card.addView(title); card.addView(kv("直推成员观看奖励", percent(rates, "level_one"))); card.addView(kv("间推成员观看奖励", percent(rates, "level_two"))); return card; }

    private View memberSection(String title, JsonArray items) {
        // The count in the heading is the full array size, even though at most five rows follow
        // and entries that are not JSON objects are skipped, so fewer rows than the count may
        // show.
        LinearLayout card = card(Color.WHITE, Color.rgb(219, 228, 241)); TextView label = txt(title + "（" + items.size() + "）", 15, getColor(R.color.fiss_text)); label.setTypeface(null, Typeface.BOLD); card.addView(label);
        // The empty text is chosen by the title's first character: "直推成员" starts with 直 and gets
        // the share prompt, "间接成员" does not.
        if (items.size() == 0) { TextView empty = txt(title.startsWith("直") ? "还没有直推成员，先分享邀请码" : "还没有间接成员", 12, getColor(R.color.fiss_muted)); empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(20), 0, dp(10)); card.addView(empty); return card; }
        // Only the first five members are listed
        for (int i = 0; i < Math.min(5, items.size()); i++) if (items.get(i).isJsonObject()) card.addView(member(items.get(i).getAsJsonObject())); return card;
    }

    private View member(JsonObject item) {
        LinearLayout row = linearH(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(12), 0, 0); row.addView(avatar(item), lp(dp(42),dp(42)));
        // created_at goes through format, which swaps every 'T' for a space, so a timestamp such
        // as "…T10:00:00" reads as date then time.
        LinearLayout texts = linearV(); texts.setPadding(dp(10),0,0,0); TextView name = txt(value(item, "nickname", "FISS 用户"), 14, getColor(R.color.fiss_text)); name.setTypeface(null, Typeface.BOLD); texts.addView(name); texts.addView(txt(format(value(item, "created_at", "")), 11, getColor(R.color.fiss_subtle))); row.addView(texts, lp(0,WRAP_CONTENT,1)); return row;
    }

    private View avatar(JsonObject item) {
        // The initial letter is added first and the image is stacked above it in the FrameLayout,
        // so the letter shows whenever there is no avatar_url.
        FrameLayout box = new FrameLayout(this); TextView fallback = txt(initial(value(item, "nickname", "F")), 14, getColor(R.color.fiss_blue)); fallback.setGravity(Gravity.CENTER); fallback.setTypeface(null, Typeface.BOLD); fallback.setBackground(oval(Color.rgb(232, 240, 255))); box.addView(fallback, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        String url = value(item, "avatar_url", ""); if (!url.isEmpty()) { ImageView img = new ImageView(this); Glide.with(getApplicationContext()).load(url).circleCrop().into(img); box.addView(img, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); }
        return box;
    }

    /**
     * Hero-card figure in white on the gradient; stat below is the same pattern in blue for the
     * white cards.
     */
    private View metric(String number, String label) { LinearLayout col = linearV(); TextView n = txt(number, 16, Color.WHITE); n.setGravity(Gravity.CENTER); n.setTypeface(null, Typeface.BOLD); TextView l = txt(label, 10, Color.rgb(199, 214, 238)); l.setGravity(Gravity.CENTER); l.setPadding(0, dp(4), 0, 0); col.addView(n); col.addView(l); return col; }
    private View stat(String number, String label) { LinearLayout col = linearV(); col.setGravity(Gravity.CENTER); TextView n = txt(number, 18, getColor(R.color.fiss_blue)); n.setGravity(Gravity.CENTER); n.setTypeface(null, Typeface.BOLD); TextView l = txt(label, 11, getColor(R.color.fiss_muted)); l.setGravity(Gravity.CENTER); l.setPadding(0, dp(5), 0, 0); col.addView(n); col.addView(l); return col; }
    /**
     * solid picks a filled blue button with white text; otherwise a pale fill with blue text and
     * no border.
     */
    private TextView action(String label, boolean solid, View.OnClickListener action) { TextView view = txt(label, 13, solid ? Color.WHITE : getColor(R.color.fiss_blue)); view.setGravity(Gravity.CENTER); view.setTypeface(null, Typeface.BOLD); view.setBackground(roundRect(solid ? getColor(R.color.fiss_blue) : Color.rgb(234, 242, 255), 8, 0, 0)); view.setOnClickListener(action); return view; }
    private LinearLayout kv(String title, String value) { LinearLayout row = linearH(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(12), 0, 0); row.addView(txt(title, 13, getColor(R.color.fiss_text)), lp(0,WRAP_CONTENT,1)); TextView valueView = txt(value, 14, getColor(R.color.fiss_blue)); valueView.setTypeface(null, Typeface.BOLD); row.addView(valueView); return row; }
    /**
     * Empty text returns before touching the clipboard, so no confirmation appears; otherwise the
     * text is copied under the label "FISS" and success goes to the status line.
     */
    private void copy(String text, String success) { if (text.isEmpty()) return; ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("FISS", text)); state.setText(success); }
    /**
     * Guards on inviteCode only; the shared text is the code, a newline, then the link, sent
     * through a system chooser titled "分享邀请".
     */
    private void share() { if (inviteCode.isEmpty()) return; Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("text/plain"); intent.putExtra(Intent.EXTRA_TEXT, "加入 FISS，我的邀请码：" + inviteCode + "\n" + inviteLink); startActivity(Intent.createChooser(intent, "分享邀请")); }
    /**
     * A missing or non-array key becomes an empty array, which memberSection shows as its
     * empty-state message.
     */
    private JsonArray arr(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }
    /**
     * Null passes through unchanged; only the 'T' characters are replaced.
     */
    private String format(String s) { return s == null ? s : s.replace('T',' '); }
    /**
     * Null or empty gives "F"; otherwise the first UTF-16 char is uppercased with Locale.ROOT,
     * e.g. "anna" gives "A", so the result doesn't depend on the device language.
     */
    private String initial(String s) { return s == null || s.isEmpty() ? "F" : s.substring(0,1).toUpperCase(Locale.ROOT); }
    private JsonObject object(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject(); }
    /**
     * A missing key makes o.get return null and the call throw, as does a non-numeric value; both
     * show "0%". Rounding is half-up, e.g. 0.125 → 12.5 → "13%".
     */
    private String percent(JsonObject o, String k) { try { return Math.round(o.get(k).getAsDouble() * 100) + "%"; } catch (Exception ignored) { return "0%"; } }
    /**
     * Any empty string from ApiCallback.text is replaced by d, so a blank server value and a
     * missing one show the same default.
     */
    private String value(JsonObject o, String k, String d) { String v = ApiCallback.text(o,k); return v.isEmpty() ? d : v; }
    /**
     * Shared white card frame: 16dp padding and a 12dp rounded rectangle with a 1dp border in the
     * stroke colour.
     */
    private LinearLayout card(int fill, int stroke) { LinearLayout card = linearV(); card.setPadding(dp(16), dp(16), dp(16), dp(16)); card.setBackground(roundRect(fill, 12, 1, stroke)); return card; }
    /**
     * Margins are raw pixels, so callers pass values already converted with dp.
     */
    private LinearLayout.LayoutParams marginLp(int w, int h, int l, int t, int r, int b) { LinearLayout.LayoutParams p = lp(w, h); p.setMargins(l, t, r, b); return p; }
    private GradientDrawable oval(int color) { GradientDrawable drawable = new GradientDrawable(); drawable.setShape(GradientDrawable.OVAL); drawable.setColor(color); return drawable; }

    /**
     * All text here is fixed in code, including the 10% and 5% figures; it reads none of the
     * server's rates, which ruleCard shows separately.
     */
    private View boostCard() {
        LinearLayout card = linearV();
        card.setPadding(dp(16),dp(16),dp(16),dp(16));
        card.setBackground(roundRect(getColor(R.color.fiss_card),14,1,getColor(R.color.fiss_border)));
        LinearLayout head = linearH(); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = txt("团队加速 · 直推 10% / 间推 5%", 15, getColor(R.color.fiss_text)); t.setTypeface(null, Typeface.BOLD);
        head.addView(t, lp(0,WRAP_CONTENT,1));
        TextView tag = txt("每日到账", 10, getColor(R.color.fiss_primary));
        tag.setPadding(dp(8),dp(3),dp(8),dp(3));
        tag.setBackground(roundRect(getColor(R.color.fiss_primary_soft),20,0,0));
        head.addView(tag);
        card.addView(head);
        TextView lead = txt("你邀请的好友每购买一份 FC 理财，他的每日产出都会按比例分给你，真金白银进你的 FC 余额，不是积分、不能作废。", 12, getColor(R.color.fiss_muted));
        lead.setPadding(0, dp(10), 0, 0); lead.setLineSpacing(dp(3), 1);
        card.addView(lead);
        // Section headings get their own top and bottom margins; the bullet items rely only on
        // their own padding.
        card.addView(section("怎么算"), marginLp(MATCH_PARENT,WRAP_CONTENT,0,dp(10),0,dp(4)));
        card.addView(item("直推（你直接邀请的人）：拿他每日产出的 10%"));
        card.addView(item("间推（你下级邀请的人）：拿他每日产出的 5%"));
        card.addView(item("下级当天产出多少，你就按比例拿多少，天天结算"));
        card.addView(section("举个真实例子"), marginLp(MATCH_PARENT,WRAP_CONTENT,0,dp(12),0,dp(4)));
        // The worked example sits in its own tinted rounded box, with the line about the user's
        // share drawn bold in the primary colour.
        LinearLayout ex = linearV();
        ex.setPadding(dp(12),dp(12),dp(12),dp(12));
        ex.setBackground(roundRect(getColor(R.color.fiss_primary_soft),10,0,0));
        ex.addView(txt("好友 A 买了 1000 USDT（日化 10%）", 12, getColor(R.color.fiss_text)));
        ex.addView(txt("A 每天产出 100 USDT ≈ 100 FC", 12, getColor(R.color.fiss_text)));
        TextView yourShare = txt("你作为直推，每天拿 10 USDT 等值的 FC", 12, getColor(R.color.fiss_primary));
        yourShare.setTypeface(null, Typeface.BOLD); yourShare.setPadding(0, dp(6), 0, 0);
        ex.addView(yourShare);
        ex.addView(txt("A 的订单出局前，这笔奖励每天都有；A 出局后停止", 11, getColor(R.color.fiss_muted)));
        card.addView(ex);
        card.addView(section("为什么说是真实加速"), marginLp(MATCH_PARENT,WRAP_CONTENT,0,dp(12),0,dp(4)));
        card.addView(item("· 和下级同一天结算，T+1 就见效，不用等下个月"));
        card.addView(item("· 直接发 FC 到你钱包余额，可提现、可再买理财"));
        card.addView(item("· 不限人数：你带 10 个活跃下级，就是 10 份持续产出"));
        card.addView(item("· 二级也拿 5%，团队越深越稳"));
        return card;
    }

    /**
     * Bold heading style for boostCard's sections, in the main text colour.
     */
    private View section(String s) { TextView tv = txt(s, 12, getColor(R.color.fiss_text)); tv.setTypeface(null, Typeface.BOLD); tv.setPadding(0,dp(4),0,dp(2)); return tv; }
    /**
     * Muted body line with extra line spacing, used for each bullet under a section.
     */
    private View item(String s) { TextView tv = txt(s, 12, getColor(R.color.fiss_muted)); tv.setPadding(0,dp(4),0,dp(4)); tv.setLineSpacing(dp(2), 1); return tv; }
}
