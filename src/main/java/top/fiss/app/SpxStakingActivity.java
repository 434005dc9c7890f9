/*
 * Builds an SPX001 staking screen. After a login check it fetches one payload from the
 * spx_staking_info endpoint, copies its config, user and network sections into fields, and
 * render() then rebuilds the whole scroll content from those fields. The cards placed by render()
 * read only these fields, so a change appears only after the next render(). Creating or
 * withdrawing a staking posts to the server and then calls load() again, which refetches and
 * redraws the page. Parsing goes through num() and str(), which turn a missing, null or mistyped
 * JSON value into 0 or an empty string, so a partial payload renders with zeros instead of
 * throwing.
 */
package top.fiss.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SpxStakingActivity extends BaseActivity {

  /**
   * Container inside the ScrollView. render() empties and refills it on every call, so repeated
   * renders never stack duplicate cards.
   */
  private LinearLayout root;
  /**
   * Reassigned each time buildCreateCard runs, so a reload after create or withdraw replaces the
   * field and anything typed into the previous input is lost.
   */
  private EditText amountInput;
  private int currentTab = 0; // 0=dividends, 1=level1, 2=level2
  /**
   * Target of loadTabContent, loadDividends and loadTeam. The network callbacks append to it and
   * do not clear it, so clearing is left to loadTabContent before a request is sent.
   */
  private LinearLayout tabContent;

  /**
   * Balance from the last load. doCreate checks it locally before posting, and the "all" button
   * copies its integer part into the input.
   */
  private double spxBalance = 0;
  /**
   * Stays null until the first successful load. num() returns 0 for a null object, so the builders
   * still work with it and show zeros.
   */
  private JsonObject config = null;
  /**
   * Latest staking object from the server, or null when the user has none. Several UI choices
   * depend on null here: the create card title, the dividends gate and the staking id sent to the
   * detail screen.
   */
  private JsonObject userStaking = null;
  /**
   * Every active staking of the user. Both summary cards sum "amount" and "total_reward" over this
   * array, and an empty array switches the staking card to its "not created" state.
   */
  private JsonArray activeStakings = new JsonArray();
  /**
   * Network-wide staked total. It is the denominator of every share-of-pool estimate in this
   * class.
   */
  private double totalStaking = 0;
  private double userReward = 0;
  private double referralReward = 0;
  private double estimatedRewardFor1m = 0;

  /**
   * Defaults that apply until load() replaces them with server values. load() clamps the three
   * period values to at least 1 so the texts never show zero days or periods.
   */
  private int periodDays = 90;
  private int settlementInterval = 10;
  private int periodCount = 9;
  /**
   * Referral rates as fractions, for example 0.03 shown by formatRate as "3%". load() overwrites
   * them without clamping.
   */
  private double referralRate1 = 0.03;
  private double referralRate2 = 0.02;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The session check runs before any UI or network work. finish() and return mean a logged-out
    // user never triggers load().
    if (!FissApplication.get().session().isLoggedIn()) {
      startActivity(new Intent(this, LoginActivity.class));
      finish();
      return;
    }
    buildUi();
    load();
  }

  /**
   * Creates the fixed frame: a white header bar and, beneath it, a ScrollView holding root. Page
   * content is added to root later by render(), once data arrives.
   */
  private void buildUi() {
    LinearLayout main = linearV();
    main.setBackgroundColor(Color.rgb(245, 247, 250));

    // Header (top bar - back button only)
    LinearLayout header = linearH();
    header.setPadding(dp(16), dp(12), dp(16), dp(12));
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setBackgroundColor(Color.WHITE);

    // The back button closes only this activity and returns to whatever started it.
    TextView backBtn =
        txt("←", 28, Color.rgb(30, 41, 59));
    backBtn.setGravity(Gravity.CENTER);
    backBtn.setPadding(dp(12), dp(8), dp(12), dp(8));
    backBtn.setOnClickListener(v -> finish());
    header.addView(backBtn, lp(dp(52), dp(44)));

    TextView title = txt("SPX 锁仓质押", 19, Color.rgb(30, 41, 59));
    title.setGravity(Gravity.CENTER);
    title.setTypeface(null, Typeface.BOLD);
    // Weight 1 with width 0 lets the title take all space left between the back button and the
    // spacer.
    header.addView(title, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    View spacer = new View(this);
    // A 52dp spacer matches the 52dp back button, so the weighted title stays centered in the bar.
    header.addView(spacer, lp(dp(52), 1));
    main.addView(header, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

    ScrollView sv = new ScrollView(this);
    sv.setPadding(dp(16), dp(16), dp(16), dp(16));
    root = linearV();
    sv.addView(root);
    // Height 0 with weight 1 lets the scroll area fill the space below the 56dp header.
    main.addView(sv, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    setContentView(main);
  }

  /**
   * Fetches the staking info and stores it in fields; render() is called only on success. On error
   * the old fields and views are left as they are and a toast shows the message.
   */
  private void load() {
    ApiClient.get("spx_staking_info", null)
        .enqueue(
            new ApiCallback() {
              @Override
              public void onSuccess(JsonObject data, String msg) {
                // Each section falls back to an empty JsonObject when absent or not an object, so
                // later num() calls read 0 instead of throwing.
                config = data.has("config") && data.get("config").isJsonObject() ? data.getAsJsonObject("config") : new JsonObject();
                JsonObject user = data.has("user") && data.get("user").isJsonObject() ? data.getAsJsonObject("user") : new JsonObject();
                JsonObject network =
                    data.has("network") && data.get("network").isJsonObject()
                        ? data.getAsJsonObject("network")
                        : new JsonObject();
                spxBalance = num(user, "spx_balance");
                totalStaking = num(network, "total_staking_amount");
                // Unlike the other sections this falls back to null, not an empty object. Code
                // elsewhere uses null to mean "no staking yet".
                userStaking =
                    user.has("staking") && user.get("staking").isJsonObject()
                        ? user.getAsJsonObject("staking")
                        : null;
                activeStakings =
                    user.has("stakings") && user.get("stakings").isJsonArray()
                        ? user.getAsJsonArray("stakings")
                        : new JsonArray();
                userReward = num(user, "user_reward");
                referralReward = num(user, "referral_reward");
                estimatedRewardFor1m = num(user, "estimated_reward_for_1m");

                // Casting to int truncates, and Math.max keeps at least 1. A missing key reads 0
                // and becomes 1, and 9.7 becomes 9.
                periodDays = Math.max(1, (int) num(config, "period_days"));
                settlementInterval = Math.max(1, (int) num(config, "settlement_interval"));
                periodCount = Math.max(1, (int) num(config, "period_count"));
                referralRate1 = num(config, "referrer_rate_1");
                referralRate2 = num(config, "referrer_rate_2");

                render();
              }

              @Override
              public void onError(String msg) {
                toast(msg);
              }
            });
  }

  /**
   * Rebuilds the page from the current fields in a fixed order: hero card, my staking, create
   * form, then three detail entries. Each entry passes a mode string, one of "dividends", "level1"
   * or "level2", to the detail screen.
   */
  private void render() {
    root.removeAllViews();

    root.addView(buildHeroCard());
    root.addView(space(16));
    root.addView(buildMyStakingCard());
    root.addView(space(16));
    root.addView(buildCreateCard());
    root.addView(space(16));
    root.addView(buildDetailEntry("我的周期收益", "查看每期收益、结算日期和状态", "dividends"));
    root.addView(space(10));
    root.addView(buildDetailEntry("一级分红", "查看一级成员质押和推荐奖励明细", "level1"));
    root.addView(space(10));
    root.addView(buildDetailEntry("二级分红", "查看二级成员质押和推荐奖励明细", "level2"));
  }

  /**
   * When there are no active stakings, shows a placeholder plus the referral line only if the
   * referral reward is positive. Otherwise shows totals and then one line per staking.
   */
  private LinearLayout buildMyStakingCard() {
    LinearLayout card = linearV();
    card.setPadding(dp(18), dp(18), dp(18), dp(18));
    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(Color.WHITE);
    cardBg.setCornerRadius(dp(16));
    cardBg.setStroke(dp(1), Color.rgb(226, 232, 240));
    card.setBackground(cardBg);

    TextView title = txt("我的质押详情", 17, Color.rgb(30, 41, 59));
    title.setTypeface(null, Typeface.BOLD);
    card.addView(title);
    card.addView(space(12));

    if (activeStakings.size() == 0) {
      card.addView(txt("尚未创建质押", 14, Color.rgb(148, 163, 184)));
      if (referralReward > 0) {
        detailLine(card, "团队推荐分红", formatBig(referralReward) + " SPX001");
      }
      return card;
    }

    // Principal and settled reward are summed on the client over the active stakings. The
    // accumulated-dividend row below uses the server's user_reward instead of this sum.
    double principal = 0;
    double settledReward = 0;
    for (JsonElement el : activeStakings) {
      JsonObject s = el.getAsJsonObject();
      principal += num(s, "amount");
      settledReward += num(s, "total_reward");
    }

    double expectedReward = 0;
    // The expected reward is the user's share of the remaining pool. Example: principal 200,000
    // with 1,000,000 staked network-wide and a remaining pool of 500,000 gives 0.2 × 500,000 =
    // 100,000. Math.max(1, …) prevents division by zero when the total is 0 or missing.
    if (principal > 0) {
      double poolRatio = principal / Math.max(1, totalStaking);
      expectedReward = num(config, "remaining_pool") * poolRatio;
    }
    // Payout estimate: principal plus reward already settled. It does not include the expected
    // future reward.
    double expectedWithdraw = principal + settledReward;

    detailLine(card, "进行中锁仓", activeStakings.size() + " 笔");
    detailLine(card, "锁仓本金", formatBig(principal) + " SPX001");
    detailLine(card, "累计分红", formatBig(userReward) + " SPX001");
    detailLine(card, "预计完整收益", formatBig(expectedReward) + " SPX001");
    detailLine(card, "团队推荐分红", formatBig(referralReward) + " SPX001");
    detailLine(card, "预计可提取", formatBig(expectedWithdraw) + " SPX001");
    // Dates come from the latest staking object. If it is null or lacks the keys, str() returns ""
    // and only the separator text shows.
    detailLine(card, "最新锁仓期限", str(userStaking, "start_date") + " 至 " + str(userStaking, "end_date"));

    for (JsonElement el : activeStakings) {
      JsonObject s = el.getAsJsonObject();
      TextView item =
          txt(
              "锁仓 #"
                  + (int) num(s, "id")
                  + "："
                  + formatBig(num(s, "amount"))
                  + " SPX001 · 已结算 "
                  + formatBig(num(s, "total_reward")),
              12,
              Color.rgb(100, 116, 139));
      item.setPadding(0, dp(4), 0, dp(4));
      card.addView(item);
    }
    return card;
  }

  /**
   * Two-column row with label and value in a 1:2 width ratio, the value right-aligned and bold.
   * addDetailRow is the unbolded 1:1 variant used in the popup.
   */
  private void detailLine(LinearLayout parent, String label, String value) {
    LinearLayout row = linearH();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(6), 0, dp(6));
    row.addView(txt(label, 13, Color.rgb(100, 116, 139)), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView val = txt(value, 13, Color.rgb(30, 41, 59));
    val.setGravity(Gravity.END);
    val.setTypeface(null, Typeface.BOLD);
    row.addView(val, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
    parent.addView(row);
  }

  /**
   * Builds a tappable row that opens SpxStakingDetailActivity with the given mode.
   */
  private LinearLayout buildDetailEntry(String title, String subtitle, String mode) {
    LinearLayout row = linearH();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(16), dp(14), dp(16), dp(14));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.WHITE);
    bg.setCornerRadius(dp(12));
    bg.setStroke(dp(1), Color.rgb(226, 232, 240));
    row.setBackground(bg);

    LinearLayout textCol = linearV();
    TextView t = txt(title, 15, Color.rgb(30, 41, 59));
    t.setTypeface(null, Typeface.BOLD);
    textCol.addView(t);
    TextView s = txt(subtitle, 11, Color.rgb(148, 163, 184));
    s.setPadding(0, dp(4), 0, 0);
    textCol.addView(s);
    row.addView(textCol, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    TextView arrow = txt("›", 25, Color.rgb(148, 163, 184));
    arrow.setPadding(dp(12), 0, 0, 0);
    row.addView(arrow);
    row.setOnClickListener(
        v -> {
          // Only the dividends mode needs an existing staking. The team modes open even without
          // one.
          if (userStaking == null && "dividends".equals(mode)) {
            toast("请先创建质押，再查看分红详情");
            return;
          }
          Intent i = new Intent(this, SpxStakingDetailActivity.class);
          i.putExtra("mode", mode);
          // With no staking, num() on null gives 0, so the team modes are sent staking_id 0.
          i.putExtra("staking_id", (int) num(userStaking, "id"));
          startActivity(i);
        });
    return row;
  }

  /**
   * Gradient banner. It shows total_pool twice, once in the title and once as a large stat, plus
   * the settlement interval, period length and the server's estimate for a 1,000,000 stake.
   */
  private LinearLayout buildHeroCard() {
    LinearLayout card = linearV();
    card.setPadding(dp(24), dp(24), dp(24), dp(24));
    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[]{Color.rgb(168, 85, 247), Color.rgb(236, 72, 153)});
    gd.setCornerRadius(dp(16));
    card.setBackground(gd);

    // Title
    TextView topTitle = txt("💎 " + formatBig(num(config, "total_pool")) + " SPX001 奖励池", 18, Color.WHITE);
    topTitle.setTypeface(null, Typeface.BOLD);
    card.addView(topTitle);
    card.addView(space(4));
    TextView topSub = txt("按质押比例分配 · 每" + settlementInterval + "天结算 · " + periodDays + "天到期", 13, Color.WHITE);
    topSub.setAlpha(0.85f);
    card.addView(topSub);
    TextView rewardHint =
        txt("100万 SPX001 预计周期收益约 " + formatBig(estimatedRewardFor1m) + " SPX001（按当前全网锁仓估算）", 12, Color.WHITE);
    rewardHint.setAlpha(0.85f);
    rewardHint.setPadding(0, dp(8), 0, 0);
    card.addView(rewardHint);

    card.addView(space(20));

    // Stats inside hero card
    LinearLayout statsRow = linearH();
    statsRow.setWeightSum(2f);

    LinearLayout col1 = linearV();
    TextView v1 = txt(formatBig(num(config, "total_pool")), 28, Color.WHITE);
    v1.setTypeface(null, Typeface.BOLD);
    col1.addView(v1);
    TextView l1 = txt("奖励池总额", 12, Color.WHITE);
    l1.setAlpha(0.7f);
    col1.addView(l1);
    statsRow.addView(col1, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    LinearLayout col2 = linearV();
    col2.setGravity(Gravity.END);
    // Values at or below zero display as "0". A positive total goes through formatBig, so
    // 1,250,000 shows as "1.3M" (%.1f rounding, separator per default locale).
    TextView v2 = txt(totalStaking > 0 ? formatBig(totalStaking) : "0", 28, Color.WHITE);
    v2.setTypeface(null, Typeface.BOLD);
    col2.addView(v2);
    TextView l2 = txt("全网总质押", 12, Color.WHITE);
    l2.setAlpha(0.7f);
    col2.addView(l2);
    statsRow.addView(col2, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    card.addView(statsRow);

    return card;
  }

  /**
   * Column with a bold white value above a faded label, meant for a colored background.
   */
  private LinearLayout buildStatusItem(String label, String value) {
    LinearLayout col = linearV();
    col.setGravity(Gravity.CENTER);
    TextView val = txt(value, 17, Color.WHITE);
    val.setTypeface(null, Typeface.BOLD);
    col.addView(val, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView lab = txt(label, 11, Color.WHITE);
    lab.setAlpha(0.75f);
    col.addView(lab);
    return col;
  }

  /**
   * Form for a new or additional staking: balance with an "all" button, a numeric input, the
   * minimum amount, the submit button and an estimate note. The title reads "start" when
   * userStaking is null and "add" otherwise.
   */
  private LinearLayout buildCreateCard() {
    LinearLayout card = linearV();
    card.setPadding(dp(20), dp(20), dp(20), dp(20));
    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(Color.WHITE);
    cardBg.setCornerRadius(dp(16));
    cardBg.setStroke(dp(1), Color.rgb(226, 232, 240));
    card.setBackground(cardBg);

    TextView title =
        txt(
            userStaking == null ? "🚀 开始质押" : "➕ 追加质押",
            17, Color.rgb(30, 41, 59));
    title.setTypeface(null, Typeface.BOLD);
    card.addView(title);
    card.addView(space(16));

    // Balance row
    LinearLayout balRow = linearH();
    balRow.setGravity(Gravity.CENTER_VERTICAL);
    balRow.addView(txt("可用余额：", 13, Color.rgb(100, 116, 139)));
    TextView balVal =
        txt(formatBig(spxBalance) + " SPX001", 13, Color.rgb(168, 85, 247));
    balVal.setTypeface(null, Typeface.BOLD);
    balRow.addView(balVal);
    // A zero-height spacer with weight 1 pushes the "all" button to the right edge of the row.
    balRow.addView(space(0), lp(0, 1, 1));
    TextView maxBtn = txt("全部", 12, Color.rgb(168, 85, 247));
    maxBtn.setTypeface(null, Typeface.BOLD);
    maxBtn.setPadding(dp(12), dp(6), dp(12), dp(6));
    GradientDrawable maxBg = new GradientDrawable();
    maxBg.setColor(Color.argb(15, 168, 85, 247));
    maxBg.setCornerRadius(dp(6));
    maxBtn.setBackground(maxBg);
    // Truncates to an integer, so 1234.9 becomes "1234". This fits the digits-only input type set
    // below.
    maxBtn.setOnClickListener(v -> amountInput.setText(String.valueOf((int) spxBalance)));
    balRow.addView(maxBtn);
    card.addView(balRow);
    card.addView(space(12));

    // Input
    amountInput = new EditText(this);
    amountInput.setHint("请输入质押金额");
    amountInput.setTextSize(22);
    amountInput.setTextColor(Color.rgb(30, 41, 59));
    amountInput.setHintTextColor(Color.rgb(203, 213, 225));
    // TYPE_CLASS_NUMBER without a decimal flag gives a digits-only keyboard. doCreate still parses
    // the text as a double.
    amountInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
    amountInput.setBackground(null);
    amountInput.setTypeface(null, Typeface.BOLD);
    amountInput.setPadding(0, dp(8), 0, dp(8));
    card.addView(amountInput, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    card.addView(space(8));
    card.addView(
        txt(
            "最低质押 " + formatBig(num(config, "min_amount")) + " SPX001",
            12, Color.rgb(148, 163, 184)));

    card.addView(space(16));

    // Deposit button
    TextView btnDep =
        txt("立即质押", 16, Color.WHITE);
    btnDep.setGravity(Gravity.CENTER);
    btnDep.setTypeface(null, Typeface.BOLD);
    btnDep.setPadding(0, dp(16), 0, dp(16));
    GradientDrawable btnBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[]{Color.rgb(168, 85, 247), Color.rgb(236, 72, 153)});
    btnBg.setCornerRadius(dp(12));
    btnDep.setBackground(btnBg);
    btnDep.setOnClickListener(v -> doCreate());
    card.addView(btnDep, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    card.addView(space(14));

    // The note estimates the full reward for a stake equal to the minimum amount, using the same
    // pool-share formula as estimateRewardForAmount.
    double minAmount = num(config, "min_amount");
    double sampleReward = estimateRewardForAmount(minAmount);
    TextView note =
        txt(
            "锁仓后每" + settlementInterval + "天结算一期，共" + periodCount + "期；预计完整收益约 " + formatBig(sampleReward) + " SPX001（按当前锁仓量估算）",
            12, Color.rgb(100, 116, 139));
    note.setLineSpacing(dp(3), 1f);
    card.addView(note);

    return card;
  }

  /**
   * Summary card for active stakings. It has a dark header showing the payout estimate, a progress
   * bar for the latest staking, three stat tiles, and one row per staking. A staking with no days
   * left also gets a withdraw button.
   */
  private LinearLayout buildActiveCard() {
    LinearLayout card = linearV();
    card.setPadding(0, 0, 0, 0);
    card.setBackground(roundRect(Color.WHITE, 18, 1, Color.rgb(226, 232, 240)));

    double principal = 0;
    double settledReward = 0;
    for (JsonElement el : activeStakings) {
      JsonObject s = el.getAsJsonObject();
      principal += num(s, "amount");
      settledReward += num(s, "total_reward");
    }
    // Same pool-share estimate as in buildMyStakingCard: principal divided by max(1,
    // totalStaking), times remaining_pool.
    double expectedReward = principal > 0 ? (principal / Math.max(1, totalStaking)) * num(config, "remaining_pool") : 0;
    double expectedWithdraw = principal + settledReward;

    LinearLayout summary = linearV();
    summary.setPadding(dp(16), dp(16), dp(16), dp(14));
    GradientDrawable summaryBg =
        new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] {Color.rgb(30, 41, 59), Color.rgb(88, 28, 135)});
    // The radii array holds four corner pairs in the order top-left, top-right, bottom-right,
    // bottom-left. Only the top two are rounded, so the summary fits the card's top edge.
    summaryBg.setCornerRadii(new float[] {dp(18), dp(18), dp(18), dp(18), 0, 0, 0, 0});
    summary.setBackground(summaryBg);

    LinearLayout head = linearH();
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView dot = txt("✦", 22, Color.WHITE);
    dot.setGravity(Gravity.CENTER);
    dot.setBackground(roundRect(Color.argb(48, 255, 255, 255), 10, 1, Color.argb(70, 255, 255, 255)));
    head.addView(dot, lp(dp(38), dp(38)));

    LinearLayout headText = linearV();
    headText.setPadding(dp(12), 0, 0, 0);
    TextView headTitle = txt("收益管理", 18, Color.WHITE);
    headTitle.setTypeface(null, Typeface.BOLD);
    headText.addView(headTitle);
    TextView headSub = txt("锁仓收益实时追踪", 12, Color.rgb(226, 232, 240));
    headSub.setPadding(0, dp(4), 0, 0);
    headText.addView(headSub);
    head.addView(headText, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    TextView stakingCount = txt(activeStakings.size() + " 笔进行中", 11, Color.rgb(233, 213, 255));
    stakingCount.setGravity(Gravity.CENTER);
    stakingCount.setPadding(dp(10), dp(6), dp(10), dp(6));
    stakingCount.setBackground(roundRect(Color.argb(42, 255, 255, 255), 10, 0, 0));
    head.addView(stakingCount);
    summary.addView(head);

    TextView withdrawLabel = txt("当前锁仓预计可提取", 12, Color.rgb(226, 232, 240));
    withdrawLabel.setPadding(0, dp(12), 0, dp(2));
    summary.addView(withdrawLabel);
    TextView withdrawValue = txt(formatBig(expectedWithdraw) + " SPX001", 24, Color.WHITE);
    withdrawValue.setTypeface(null, Typeface.BOLD);
    summary.addView(withdrawValue);
    TextView fullReward = txt("完整周期预计收益  +" + formatBig(expectedReward) + " SPX001", 12, Color.rgb(233, 213, 255));
    fullReward.setPadding(0, dp(3), 0, 0);
    summary.addView(fullReward);
    card.addView(summary);

    LinearLayout body = linearV();
    body.setPadding(dp(16), dp(14), dp(16), dp(14));

    LinearLayout progressTitle = linearH();
    TextView t = txt("最新锁仓进度", 13, Color.rgb(71, 85, 105));
    t.setTypeface(null, Typeface.BOLD);
    progressTitle.addView(t, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // A placeholder that is overwritten with "passed / total" further down in this same method,
    // before the card is returned.
    TextView daysText = txt("加载中", 12, Color.rgb(100, 116, 139));
    progressTitle.addView(daysText);
    body.addView(progressTitle);
    body.addView(space(9));

    // Progress uses the latest staking only, and the raw period_days from config rather than the
    // clamped periodDays field. Example: 90 days with 60 left gives passed = 30.
    int daysLeft = calcDaysLeft();
    int total = (int) num(config, "period_days");
    int passed = Math.max(0, total - daysLeft);

    LinearLayout pBarContainer = linearV();
    View pBarBg = new View(this);
    GradientDrawable trackBg = new GradientDrawable();
    trackBg.setColor(Color.rgb(226, 232, 240));
    trackBg.setCornerRadius(dp(6));
    pBarBg.setBackground(trackBg);
    pBarContainer.addView(pBarBg, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(6)));

    // With no day passed, only the grey track shows.
    if (passed > 0) {
      View pBarFill = new View(this);
      GradientDrawable fillBg =
          new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
              new int[]{Color.rgb(168, 85, 247), Color.rgb(236, 72, 153)});
      fillBg.setCornerRadius(dp(6));
      pBarFill.setBackground(fillBg);
      // Progress is scaled to weights out of 10000. For example, 30 of 90 days gives 3333 for the
      // fill and 6667 for the gap. passed > 0 means total > daysLeft >= 0, so total is positive here and
      // the division cannot be by zero.
      int pct = (int) ((double) passed / total * 10000);
      LinearLayout.LayoutParams fillLp = new LinearLayout.LayoutParams(0, dp(6));
      fillLp.weight = pct;
      pBarFill.setLayoutParams(fillLp);
      // Re-build as inner bar: use a horizontal linear layout with weights
      pBarContainer.removeView(pBarBg);
      LinearLayout innerBar = linearH();
      innerBar.addView(pBarFill, new LinearLayout.LayoutParams(0, dp(6), pct));
      // Once the whole period has passed there is no gap view, so the fill takes the full width.
      if (passed < total) {
        View gap = new View(this);
        gap.setBackground(trackBg);
        innerBar.addView(gap, new LinearLayout.LayoutParams(0, dp(6), 10000 - pct));
      }
      pBarContainer.removeAllViews();
      pBarContainer.addView(innerBar, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(6)));
    }
    daysText.setText(passed + " / " + total + " 天");
    body.addView(pBarContainer);
    body.addView(space(12));

    LinearLayout infoGrid = linearH();
    infoGrid.setWeightSum(3f);
    infoGrid.addView(buildStatItem("锁仓本金", formatBig(principal), Color.rgb(59, 130, 246)));
    infoGrid.addView(buildStatItem("已结算收益", formatBig(settledReward), Color.rgb(16, 185, 129)));
    infoGrid.addView(buildStatItem("剩余", daysLeft + "天", Color.rgb(245, 158, 11)));
    body.addView(infoGrid);
    body.addView(space(8));

    // List each staking
    for (JsonElement el : activeStakings) {
      JsonObject s = el.getAsJsonObject();
      int id = (int) num(s, "id");
      // Each staking is timed by its own end_date. calcDaysLeft returns 0 when the date is missing
      // or unparsable, so such a staking also counts as expired and gets a withdraw button.
      int stakingDaysLeft = calcDaysLeft(s);
      TextView itemTxt =
          txt(
              "#" + id + "  " + formatBig(num(s, "amount")) + " SPX001   ·   " + (stakingDaysLeft <= 0 ? "已到期" : "剩余 " + stakingDaysLeft + " 天"),
              12, Color.rgb(100, 116, 139));
      itemTxt.setGravity(Gravity.CENTER);
      itemTxt.setPadding(dp(10), dp(8), dp(10), dp(8));
      itemTxt.setBackground(roundRect(Color.rgb(248, 250, 252), 8, 1, Color.rgb(226, 232, 240)));
      body.addView(itemTxt, marginLp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(6), 0, 0));

      if (stakingDaysLeft <= 0) {
        TextView wBtn =
            txt("提取锁仓 #" + id + " 本金+收益", 14, Color.WHITE);
        wBtn.setGravity(Gravity.CENTER);
        wBtn.setTypeface(null, Typeface.BOLD);
        wBtn.setPadding(0, dp(12), 0, dp(12));
        wBtn.setBackground(roundRect(Color.rgb(16, 185, 129), 10, 0, 0));
        // The lambda captures this staking's id and object. The amounts in the confirm dialog are
        // read when the button is tapped.
        wBtn.setOnClickListener(v -> doWithdraw(id, num(s, "amount"), num(s, "total_reward")));
        body.addView(wBtn, marginLp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(8), 0, 0));
      }
    }

    card.addView(body);
    return card;
  }

  /**
   * Tile with a colored value over a grey label, on a very light tint of the same color (alpha 12
   * of 255).
   */
  private LinearLayout buildStatItem(String label, String value, int color) {
    LinearLayout col = linearV();
    col.setGravity(Gravity.CENTER);
    col.setPadding(dp(10), dp(12), dp(10), dp(12));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.argb(12, Color.red(color), Color.green(color), Color.blue(color)));
    bg.setCornerRadius(dp(8));
    col.setBackground(bg);

    TextView val = txt(value, 16, color);
    val.setTypeface(null, Typeface.BOLD);
    col.addView(val, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView lab = txt(label, 11, Color.rgb(100, 116, 139));
    col.addView(lab);
    return col;
  }

  // ==================== Tabs ====================

  private LinearLayout buildTabBar() {
    // Three equal tabs, index 0 to 2, matching the meanings of currentTab.
    LinearLayout tabs = linearH();
    tabs.setWeightSum(3f);
    tabs.setPadding(dp(4), dp(4), dp(4), dp(4));
    GradientDrawable tabBg = new GradientDrawable();
    tabBg.setColor(Color.WHITE);
    tabBg.setCornerRadius(dp(12));
    tabBg.setStroke(dp(1), Color.rgb(226, 232, 240));
    tabs.setBackground(tabBg);

    tabs.addView(buildTab("我的分红", 0));
    tabs.addView(buildTab("一级团队", 1));
    tabs.addView(buildTab("二级团队", 2));
    return tabs;
  }

  private TextView buildTab(String label, int idx) {
    // The active tab gets the accent color, bold text and a white rounded background. The others
    // stay plain grey.
    boolean active = currentTab == idx;
    TextView tv = txt(label, 14, active ? Color.rgb(168, 85, 247) : Color.rgb(100, 116, 139));
    tv.setGravity(Gravity.CENTER);
    tv.setPadding(0, dp(12), 0, dp(12));
    tv.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    if (active) {
      GradientDrawable tBg = new GradientDrawable();
      tBg.setColor(Color.WHITE);
      tBg.setCornerRadius(dp(8));
      tv.setBackground(tBg);
    }
    // A tap stores the index and then rebuilds the page with render().
    tv.setOnClickListener(
        v -> {
          currentTab = idx;
          render();
        });
    return tv;
  }

  /**
   * Clears tabContent and then either shows the no-staking message for the dividends tab or starts
   * the request for the chosen tab. Results arrive later and are appended.
   */
  private void loadTabContent() {
    tabContent.removeAllViews();
    if (userStaking == null && currentTab == 0) {
      TextView empty =
          txt("质押后才能查看收益记录", 14, Color.rgb(148, 163, 184));
      empty.setGravity(Gravity.CENTER);
      empty.setPadding(0, dp(40), 0, dp(40));
      tabContent.addView(empty);
      return;
    }

    if (currentTab == 0) {
      loadDividends();
    } else {
      // currentTab is 1 or 2 here. loadTeam treats 1 as the first level and any other value as the
      // second.
      loadTeam(currentTab);
    }
  }

  // ==================== Dividends ====================

  private void loadDividends() {
    ApiClient.get(
            "spx_staking_detail", ApiClient.params("staking_id", String.valueOf((int) num(userStaking, "id"))))
        .enqueue(
            new ApiCallback() {
              @Override
              public void onSuccess(JsonObject data, String msg) {
                JsonArray settlements =
                    data.has("settlements") && data.get("settlements").isJsonArray()
                        ? data.getAsJsonArray("settlements")
                        : new JsonArray();
                if (settlements.size() == 0) {
                  TextView empty =
                      txt("暂无分红记录", 14, Color.rgb(148, 163, 184));
                  empty.setGravity(Gravity.CENTER);
                  empty.setPadding(0, dp(40), 0, dp(40));
                  tabContent.addView(empty);
                  return;
                }
                for (JsonElement el : settlements) {
                  JsonObject s = el.getAsJsonObject();
                  tabContent.addView(buildDividendCard(s));
                  tabContent.addView(space(12));
                }
              }

              @Override
              public void onError(String msg) {
                TextView err = txt(msg, 14, Color.rgb(239, 68, 68));
                err.setGravity(Gravity.CENTER);
                err.setPadding(0, dp(40), 0, dp(40));
                tabContent.addView(err);
              }
            });
  }

  // ==================== Staking Detail Popup (all info) ====================

  private void showStakingDetail() {
    // Needs an existing staking, because the request below uses its id.
    if (userStaking == null) return;
    LinearLayout content = linearV();
    content.setPadding(dp(4), dp(4), dp(4), dp(4));
    content.addView(txt("正在加载详情...", 14, Color.rgb(100, 116, 139)));

    ScrollView sv = new ScrollView(this);
    sv.addView(content);
    // The dialog opens at once with a loading line. The callback later replaces the contents of
    // the same content view, so the dialog stays open while data arrives.
    new AlertDialog.Builder(this)
        .setTitle("质押详情")
        .setView(sv)
        .setPositiveButton("关闭", null)
        .create()
        .show();

    ApiClient.get(
            "spx_staking_detail", ApiClient.params("staking_id", String.valueOf((int) num(userStaking, "id"))))
        .enqueue(
            new ApiCallback() {
              @Override
              public void onSuccess(JsonObject data, String msg) {
                content.removeAllViews();

                // Falls back to the cached userStaking when the response has no staking object, so
                // the basic rows still show the locally known amount and dates.
                JsonObject s =
                    data.has("staking") && data.get("staking").isJsonObject()
                        ? data.getAsJsonObject("staking")
                        : userStaking;
                JsonArray settlements =
                    data.has("settlements") && data.get("settlements").isJsonArray()
                        ? data.getAsJsonArray("settlements")
                        : new JsonArray();
                JsonObject ref =
                    data.has("referral_summary") && data.get("referral_summary").isJsonObject()
                        ? data.getAsJsonObject("referral_summary")
                        : new JsonObject();

                // 基本信息
                addDetailSection(content, "基本信息");
                addDetailRow(content, "质押本金", formatBig(num(s, "amount")) + " SPX001");
                addDetailRow(content, "开始时间", str(s, "start_date"));
                addDetailRow(content, "到期时间", str(s, "end_date"));

                // Accumulated dividend here is summed from each settlement's user_reward. Example:
                // periods paying 120 and 80 give 200.
                double totalReward = 0;
                for (JsonElement el : settlements) {
                  totalReward += num(el.getAsJsonObject(), "user_reward");
                }
                addDetailRow(content, "累计分红", formatBig(totalReward) + " SPX001");
                // This row reuses the page-level referral reward from load(). The per-level
                // figures further down come from this response's referral_summary.
                addDetailRow(content, "推荐奖励", formatBig(referralReward) + " SPX001");

                // 分红明细
                addDetailSection(content, "分红明细");
                if (settlements.size() == 0) {
                  addDetailRow(content, "状态", "暂无结算记录");
                } else {
                  for (JsonElement el : settlements) {
                    JsonObject st = el.getAsJsonObject();
                    addDetailRow(
                        content,
                        "第 " + (int) num(st, "period") + " 期",
                        formatBig(num(st, "user_reward")) + " SPX001 · " + str(st, "settlement_date"));
                  }
                }

                // 推荐明细
                addDetailSection(content, "推荐明细");
                double ref1 = num(ref, "level1_reward");
                double ref2 = num(ref, "level2_reward");
                addDetailRow(content, "一级推荐奖励", formatBig(ref1) + " SPX001");
                addDetailRow(content, "二级推荐奖励", formatBig(ref2) + " SPX001");
              }

              @Override
              public void onError(String msg) {
                content.removeAllViews();
                addDetailRow(content, "加载失败", msg);
              }
            });
  }

  /**
   * Section heading in the accent color, with extra top padding to separate it from the previous
   * rows.
   */
  private void addDetailSection(LinearLayout parent, String title) {
    TextView s = txt(title, 15, Color.rgb(168, 85, 247));
    s.setTypeface(null, Typeface.BOLD);
    s.setPadding(0, dp(14), 0, dp(6));
    parent.addView(s);
  }

  private void addDetailRow(LinearLayout parent, String label, String value) {
    LinearLayout row = linearH();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(7), 0, dp(7));
    row.addView(txt(label, 13, Color.rgb(100, 116, 139)), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView val = txt(value, 13, Color.rgb(30, 41, 59));
    val.setGravity(Gravity.END);
    row.addView(val, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    parent.addView(row);
  }

  /**
   * One card per settlement: period number, a fixed "settled" badge, the user's reward and the
   * settlement date. The badge text does not depend on any field of the settlement.
   */
  private LinearLayout buildDividendCard(JsonObject s) {
    LinearLayout card = linearV();
    card.setPadding(dp(16), dp(14), dp(16), dp(14));
    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(Color.WHITE);
    cardBg.setCornerRadius(dp(12));
    cardBg.setStroke(dp(1), Color.rgb(226, 232, 240));
    card.setBackground(cardBg);

    LinearLayout header = linearH();
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView period = txt("第 " + (int) num(s, "period") + " 期", 15, Color.rgb(30, 41, 59));
    period.setTypeface(null, Typeface.BOLD);
    header.addView(period);
    header.addView(space(0), lp(0, 1, 1));
    TextView status = txt("已结算", 11, Color.rgb(16, 185, 129));
    status.setPadding(dp(8), dp(4), dp(8), dp(4));
    GradientDrawable sBg = new GradientDrawable();
    sBg.setColor(Color.argb(20, 16, 185, 129));
    sBg.setCornerRadius(dp(4));
    status.setBackground(sBg);
    header.addView(status);
    card.addView(header);
    card.addView(space(10));

    TextView reward =
        txt(formatBig(num(s, "user_reward")) + " SPX001", 18, Color.rgb(168, 85, 247));
    reward.setTypeface(null, Typeface.BOLD);
    card.addView(reward);
    card.addView(space(6));
    card.addView(txt(str(s, "settlement_date"), 12, Color.rgb(100, 116, 139)));

    return card;
  }

  // ==================== Team ====================

  private void loadTeam(int level) {
    ApiClient.get(level == 1 ? "spx_staking_team_level1" : "spx_staking_team_level2", null)
        .enqueue(
            new ApiCallback() {
              @Override
              public void onSuccess(JsonObject data, String msg) {
                JsonArray team =
                    data.has("team") && data.get("team").isJsonArray() ? data.getAsJsonArray("team") : new JsonArray();
                if (team.size() == 0) {
                  TextView empty =
                      txt("暂无团队数据", 14, Color.rgb(148, 163, 184));
                  empty.setGravity(Gravity.CENTER);
                  empty.setPadding(0, dp(40), 0, dp(40));
                  tabContent.addView(empty);
                  return;
                }
                for (JsonElement el : team) {
                  JsonObject m = el.getAsJsonObject();
                  tabContent.addView(buildTeamCard(m, level));
                  tabContent.addView(space(12));
                }
              }

              @Override
              public void onError(String msg) {
                TextView err = txt(msg, 14, Color.rgb(239, 68, 68));
                err.setGravity(Gravity.CENTER);
                err.setPadding(0, dp(40), 0, dp(40));
                tabContent.addView(err);
              }
            });
  }

  /**
   * Member card showing name, staked amount, and the reward credited to the current user with the
   * level's rate in the label. For example level 2 at 0.02 shows "2%".
   */
  private LinearLayout buildTeamCard(JsonObject m, int level) {
    LinearLayout card = linearV();
    card.setPadding(dp(16), dp(14), dp(16), dp(14));
    GradientDrawable cBg = new GradientDrawable();
    cBg.setColor(Color.WHITE);
    cBg.setCornerRadius(dp(12));
    cBg.setStroke(dp(1), Color.rgb(226, 232, 240));
    card.setBackground(cBg);

    TextView name = txt(str(m, "username"), 15, Color.rgb(30, 41, 59));
    name.setTypeface(null, Typeface.BOLD);
    card.addView(name);
    card.addView(space(10));

    LinearLayout row = linearH();
    row.setWeightSum(2f);

    LinearLayout col1 = linearV();
    col1.addView(txt(formatBig(num(m, "amount")), 14, Color.rgb(100, 116, 139)));
    col1.addView(txt("质押金额", 11, Color.rgb(148, 163, 184)));
    row.addView(col1, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    LinearLayout col2 = linearV();
    col2.setGravity(Gravity.END);
    TextView myRew = txt(formatBig(num(m, "my_reward")), 14, Color.rgb(16, 185, 129));
    myRew.setTypeface(null, Typeface.BOLD);
    col2.addView(myRew);
    col2.addView(
        txt(
            "我的即时奖励 ("
                + formatRate(level == 1 ? referralRate1 : referralRate2)
                + ")",
            11, Color.rgb(148, 163, 184)));
    row.addView(col2, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    card.addView(row);
    return card;
  }

  // ==================== Actions ====================

  private void doCreate() {
    // Checks run in order: empty text, parse failure, below minimum, above balance. Each shows its
    // own toast and stops before any request.
    String val = amountInput.getText().toString().trim();
    if (val.isEmpty()) {
      toast("请输入质押金额");
      return;
    }
    double amount;
    try {
      amount = Double.parseDouble(val);
    } catch (Exception e) {
      toast("金额格式错误");
      return;
    }
    // A missing min_amount reads 0, so any non-negative amount passes this check.
    double minAmt = num(config, "min_amount");
    if (amount < minAmt) {
      toast("最低质押 " + formatBig(minAmt));
      return;
    }
    if (amount > spxBalance) {
      toast("余额不足");
      return;
    }
    new AlertDialog.Builder(this)
        .setTitle("确认质押")
        .setMessage("质押 " + formatBig(amount) + " SPX001，锁定" + periodDays + "天；推荐奖励即时发放")
        .setPositiveButton(
            "确认",
            (d, w) ->
                ApiClient.post("spx_staking_create", ApiClient.params("amount", String.valueOf(amount)))
                    .enqueue(
                        new ApiCallback() {
                          @Override
                          public void onSuccess(JsonObject data, String msg) {
                            toast(msg);
                            // On success the page reloads, which refreshes the balance and
                            // stakings and rebuilds the create form.
                            load();
                          }

                          @Override
                          public void onError(String msg) {
                            toast(msg);
                          }
                        }))
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * Asks for confirmation and then posts only the staking id. The amount and reward serve only the
   * dialog text.
   */
  private void doWithdraw(int id, double amount, double reward) {
    new AlertDialog.Builder(this)
        .setTitle("确认提取")
        .setMessage("提取 " + formatBig(amount + reward) + " SPX001")
        .setPositiveButton(
            "确认",
            (d, w) ->
                ApiClient.post("spx_staking_withdraw", ApiClient.params("staking_id", String.valueOf(id)))
                    .enqueue(
                        new ApiCallback() {
                          @Override
                          public void onSuccess(JsonObject data, String msg) {
                            toast(msg);
                            load();
                          }

                          @Override
                          public void onError(String msg) {
                            toast(msg);
                          }
                        }))
        .setNegativeButton("取消", null)
        .show();
  }

  // ==================== Helpers ====================

  private double estimateRewardForAmount(double amount) {
    // Share of the remaining pool after adding the amount to the network total. Example: 1,000,000
    // added to 9,000,000 staked with a pool of 500,000 gives 1/10 × 500,000 = 50,000. It returns 0
    // when either input is zero or less.
    if (amount <= 0 || totalStaking <= 0) return 0;
    return amount / (totalStaking + amount) * num(config, "remaining_pool");
  }

  /**
   * Days left of the latest staking. It is 0 when there is none.
   */
  private int calcDaysLeft() {
    return calcDaysLeft(userStaking);
  }

  private int calcDaysLeft(JsonObject s) {
    if (s == null) return 0;
    try {
      // The format expects both date and time and uses the default time zone. A date-only string
      // throws and is caught below, which gives 0.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      long end = sdf.parse(str(s, "end_date")).getTime();
      // Dividing by 86,400,000 ms per day truncates toward zero, so 1.9 days left shows 1. An end
      // in the past gives a negative value, and Math.max turns it into 0.
      return Math.max(0, (int) ((end - System.currentTimeMillis()) / 86400000L));
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Examples: 2,500,000 gives "2.5M", 25,000 gives "25.0K", 1,500 gives "1.50K" and 999.6 gives
   * "1000". Anything below 1000, negatives included, uses the last branch. No Locale is passed, so
   * the decimal separator follows the device locale.
   */
  private String formatBig(double v) {
    if (v >= 1000000) return String.format("%.1fM", v / 1000000);
    if (v >= 10000) return String.format("%.1fK", v / 1000);
    if (v >= 1000) return String.format("%.2fK", v / 1000);
    return String.format("%.0f", v);
  }

  private String formatRate(double v) {
    // Locale.US fixes the dot as separator, which the regexes depend on. Example: 0.025 becomes
    // "2.500", then "2.5", so "2.5%". And 0.03 becomes "3.000", then "3.", then "3%".
    String s = String.format(Locale.US, "%.3f", v * 100);
    s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
    return s + "%";
  }

  /**
   * Returns 0 for a null object, a missing key, or a value Gson cannot read as a double, such as
   * JSON null, an object or a non-numeric string. Numeric strings like "12.5" still parse.
   */
  private double num(JsonObject o, String k) {
    if (o == null) return 0;
    if (!o.has(k)) return 0;
    try {
      return o.get(k).getAsDouble();
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Returns "" for a null object, a missing key, or a value that is not a primitive. Numbers come
   * back in their string form.
   */
  private String str(JsonObject o, String k) {
    if (o == null) return "";
    if (!o.has(k)) return "";
    try {
      return o.get(k).getAsString();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * A null message becomes an empty toast instead of being passed to makeText.
   */
  private void toast(String msg) {
    Toast.makeText(this, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
  }

  /**
   * With h at 0 or below no layout params are set, so the params given to addView apply. The
   * create card and dividend card use this for flexible weighted spacers.
   */
  private View space(int h) {
    View v = new View(this);
    if (h > 0) v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(h)));
    return v;
  }

  /**
   * Only the margins pass through dp. Width and height go in unchanged so that MATCH_PARENT and
   * WRAP_CONTENT keep their meanings.
   */
  private LinearLayout.LayoutParams marginLp(int w, int h, int l, int t, int r, int b) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
    p.setMargins(dp(l), dp(t), dp(r), dp(b));
    return p;
  }
}
