/*
 * Static page that introduces SPX staking and opens SpxStakingActivity from its one button. Users
 * who are not logged in are sent to LoginActivity first. buildUi() builds everything once, with a
 * header bar, a gradient entry card and a rule card. No data is loaded and no state is kept, so
 * all text on the page is fixed.
 */
package top.fiss.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SpxStakeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!FissApplication.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        buildUi();
    }

    private void buildUi() {
        LinearLayout root = linearV();
        root.setBackgroundColor(Color.rgb(245, 247, 250));

        // 顶栏
        LinearLayout headerBar = linearH();
        headerBar.setPadding(dp(16), dp(12), dp(16), dp(12));
        headerBar.setGravity(Gravity.CENTER_VERTICAL);
        headerBar.setBackgroundColor(Color.WHITE);
        TextView back = txt("←", 28, Color.rgb(30, 41, 59));
        back.setGravity(Gravity.CENTER);
        back.setPadding(dp(12), dp(8), dp(12), dp(8));
        back.setOnClickListener(v -> finish());
        headerBar.addView(back, lp(dp(52), dp(44)));
        TextView title = txt("SPX 质押", 19, Color.rgb(30, 41, 59));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        headerBar.addView(title, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // An empty view as wide as the back button balances the row so the title stays centred.
        headerBar.addView(new View(this), lp(dp(52), 1));
        root.addView(headerBar, lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        ScrollView scroll = new ScrollView(this);
        // The 80dp bottom padding leaves room below the last card when scrolled to the end.
        scroll.setPadding(dp(16), dp(16), dp(16), dp(80));
        LinearLayout content = linearV();
        scroll.addView(content);
        root.addView(scroll, lp(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // 质押入口卡片
        LinearLayout stakeCard = linearV();
        stakeCard.setPadding(dp(24), dp(24), dp(24), dp(24));
        GradientDrawable cardBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.rgb(168, 85, 247), Color.rgb(236, 72, 153)});
        cardBg.setCornerRadius(dp(16));
        stakeCard.setBackground(cardBg);
        TextView cardTitle = txt("🔒 SPX 锁仓质押", 22, Color.WHITE);
        cardTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        stakeCard.addView(cardTitle);
        TextView cardDesc = txt("锁定 SPX001 获取周期收益\n1000万奖励池由质押收益和上下级奖励共同使用\n锁仓越多，按全网比例分到的收益越多", 14, Color.rgb(250, 232, 255));
        cardDesc.setPadding(0, dp(12), 0, dp(20));
        cardDesc.setLineSpacing(dp(4), 1.0f);
        stakeCard.addView(cardDesc);
        TextView btn = txt("立即参与 →", 16, Color.WHITE);
        btn.setGravity(Gravity.CENTER);
        btn.setTypeface(null, android.graphics.Typeface.BOLD);
        // A translucent white fill lets the purple-to-pink gradient show through the button.
        btn.setBackground(roundRect(Color.parseColor("#33FFFFFF"), 10, 0, 0));
        btn.setPadding(0, dp(14), 0, dp(14));
        btn.setOnClickListener(v -> startActivity(new Intent(this, SpxStakingActivity.class)));
        stakeCard.addView(btn, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(stakeCard);

        // 说明卡片
        LinearLayout infoCard = linearV();
        infoCard.setPadding(dp(20), dp(20), dp(20), dp(20));
        infoCard.setBackground(roundRect(Color.WHITE, 16, 0, 0));
        // These params give a 16dp top margin below the entry card. They take effect because
        // content.addView(infoCard) is called without its own params.
        infoCard.setLayoutParams(lpMargin(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(16), 0, 0));
        TextView infoTitle = txt("计划说明", 17, Color.rgb(30, 41, 59));
        infoTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        infoCard.addView(infoTitle);

        infoCard.addView(infoItem("💰 总奖励池", "1000万 SPX001（共享总池）"));
        infoCard.addView(infoItem("📊 分配方式", "按个人锁仓量 ÷ 全网锁仓量计算"));
        infoCard.addView(infoItem("⏰ 结算周期", "按后台配置周期自动结算"));
        infoCard.addView(infoItem("🔒 锁仓期限", "按后台配置到期自动返还"));
        infoCard.addView(infoItem("👥 推荐奖励", "一级、二级奖励也从1000万总池扣除"));
        infoCard.addView(infoItem("✅ 追加锁仓", "支持多笔锁仓，分别计算到期"));
        content.addView(infoCard);

        setContentView(root);
    }

    /**
     * Stacks a small grey label over a bold value, with 14dp above each item to space them out.
     */
    private View infoItem(String label, String value) {
        LinearLayout l = linearV();
        l.setPadding(0, dp(14), 0, 0);
        l.addView(txt(label, 13, Color.rgb(100, 116, 139)));
        TextView val = txt(value, 15, Color.rgb(30, 41, 59));
        val.setTypeface(null, android.graphics.Typeface.BOLD);
        val.setPadding(0, dp(4), 0, 0);
        l.addView(val);
        return l;
    }

    /**
     * Builds plain LinearLayout params with the given size and pixel margins.
     */
    private LinearLayout.LayoutParams lpMargin(int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(l, t, r, b);
        return p;
    }
}
