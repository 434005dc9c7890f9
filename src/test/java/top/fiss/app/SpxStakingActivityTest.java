/*
 * Drives the SPX staking pages. The intro leads to SpxStakingActivity, where a confirmed stake
 * shows in the user's list and opens its periods page. Invalid amounts are refused by toast with
 * no request, and the team pages list referred users' stakes with the rewards they paid. The
 * helpers open, view and texts are package-visible and used by SpxStakeRecordsActivityTest.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;
import standin.Spx;

public class SpxStakingActivityTest extends AppTest {
    @Test
    public void stakeShowsInMyStakingAndOpensItsPeriods() {
        ApiServer.User alice = loginAs("alice");
        alice.wallet.put("spx", 5000d);
        SpxStakeActivity intro = Robolectric.buildActivity(SpxStakeActivity.class, new Intent()).setup().get();
        view(intro, "立即参与 →").performClick();
        SpxStakingActivity page = open(intro, SpxStakingActivity.class);
        // The 5000 SPX balance is shown compact as 5.00K, and after staking 1000 it reads 4.00K.
        waitFor(() -> view(page, "5.00K SPX001") != null);
        input(page).setText("1000");
        view(page, "立即质押").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> view(page, "4.00K SPX001") != null);
        assertEquals(4000, alice.balance("spx"), 1e-9);
        TextView line = texts(page.getWindow().getDecorView()).stream().filter(t -> t.getText().toString().startsWith("锁仓 #")).findFirst().get();
        // The line reads "锁仓 #<id>：<amount> · 已结算 0"; only the part after the full-width colon is
        // compared, since the id varies.
        assertEquals("1.00K SPX001 · 已结算 0", line.getText().toString().split("：")[1]);

        click(view(page, "我的周期收益"));
        SpxStakingDetailActivity detail = open(page, SpxStakingDetailActivity.class);
        // The detail page was opened for this stake, because its staking_id extra rebuilds the
        // same line.
        assertEquals(line.getText().toString(), "锁仓 #" + detail.getIntent().getIntExtra("staking_id", 0) + "：1.00K SPX001 · 已结算 0");
        waitFor(() -> view(detail, "第 9 期") != null);
        // 9 periods are listed, each with a settlement date line starting 20xx-.
        assertEquals(9, texts(detail.getWindow().getDecorView()).stream().filter(t -> t.getText().toString().matches("结算日期  20\\d\\d-.*")).count());
    }

    @Test
    public void stakeBelowMinimumOrAboveBalanceIsRefusedBeforeAnyRequest() {
        ApiServer.User bob = loginAs("bob");
        bob.wallet.put("spx", 500d);
        SpxStakingActivity page = Robolectric.buildActivity(SpxStakingActivity.class).setup().get();
        waitFor(() -> view(page, "500 SPX001") != null);
        // Each case is checked in turn against the 500 balance: an empty amount, one below the
        // minimum of 100, and one above the balance.
        for (String[] c : new String[][] {{"", "请输入质押金额"}, {"50", "最低质押 100"}, {"600", "余额不足"}}) {
            input(page).setText(c[0]);
            view(page, "立即质押").performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // No confirm dialog opened, and the server counted no creates.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, Spx.of(server).creates);
        click(view(page, "我的周期收益"));
        // Without a stake the periods row only shows a toast and starts nothing.
        assertEquals("请先创建质押，再查看分红详情", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void teamPagesListMembersWhoStakedWithTheRewardsTheyPaid() throws Exception {
        ApiServer.User alice = loginAs("alice");
        // bob is referred by alice and carol by bob, which makes them level 1 and level 2 of
        // alice's team.
        ApiServer.User bob = server.addUser("bob", "bob@example.com", "secret123", alice.id);
        ApiServer.User carol = server.addUser("carol", "carol@example.com", "secret123", bob.id);
        bob.wallet.put("spx", 1000d);
        carol.wallet.put("spx", 2000d);
        Spx.of(server).stake(bob, 1000);
        Spx.of(server).stake(carol, 2000);
        SpxStakingActivity page = Robolectric.buildActivity(SpxStakingActivity.class).setup().get();
        // The shown total of 70 is 30 from bob's 1000 stake plus 40 from carol's 2000, that is 3%
        // and 2%.
        waitFor(() -> view(page, "70 SPX001") != null);
        click(view(page, "一级分红"));
        SpxStakingDetailActivity level1 = open(page, SpxStakingDetailActivity.class);
        waitFor(() -> view(level1, "bob") != null);
        assertNotNull(view(level1, "+30.00 SPX001"));
        assertNotNull(view(level1, "质押金额  1,000.00 SPX001"));
        // Both levels are opened from the same staking page, and each click consumes its own
        // started intent.
        click(view(page, "二级分红"));
        SpxStakingDetailActivity level2 = open(page, SpxStakingDetailActivity.class);
        waitFor(() -> view(level2, "carol") != null);
        assertNotNull(view(level2, "+40.00 SPX001"));
        assertNotNull(view(level2, "质押金额  2,000.00 SPX001"));
    }

    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static TextView view(Activity a, String text) {
        // Matches the whole text exactly and returns null when nothing matches, whereas input
        // fails instead.
        return texts(a.getWindow().getDecorView()).stream().filter(t -> t.getText().toString().equals(text)).findFirst().orElse(null);
    }

    static List<TextView> texts(View v) {
        List<TextView> all = new ArrayList<>();
        if (v instanceof TextView) all.add((TextView) v);
        // Preorder: a parent comes before its children, and children keep their order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    private static EditText input(Activity a) {
        // The first EditText on the page is taken as the amount field.
        return (EditText) texts(a.getWindow().getDecorView()).stream().filter(t -> t instanceof EditText).findFirst().get();
    }

    /** Clicks the view, or the row around it that takes the click. */
    private static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }
}
