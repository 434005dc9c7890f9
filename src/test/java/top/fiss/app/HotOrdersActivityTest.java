/*
 * Tests paying for feed-post boosts and managing them in HotOrdersActivity. boostFirstCard opens
 * the boost sheet from the first feed card, picks the 6 hour option and closes the reply dialog.
 * One test has a funded user pay at once. The other has an unfunded user leave pending orders,
 * then cancel one, reopen its pay URL and confirm it once the balance covers it.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static top.fiss.app.PostDetailActivityTest.click;
import static top.fiss.app.PostDetailActivityTest.exact;
import static top.fiss.app.PostDetailActivityTest.root;
import static top.fiss.app.PostDetailActivityTest.shown;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ApiServer;

public class HotOrdersActivityTest extends AppTest {
    /** Orders a 6-hour boost for the first feed card through HotBoostSheet; waits for the reply's dialog and closes it. */
    private void boostFirstCard(String reply) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> findText(root(main), main.getString(R.string.feed_action_hot)) != null);
        findText(root(main), main.getString(R.string.feed_action_hot)).performClick();
        waitFor(() -> shown("6 小时") != null);
        click(findText(shown("6 小时").getWindow().getDecorView(), "6 小时"));
        // The reply dialog differs with the balance, so the caller passes the text to wait for.
        waitFor(() -> shown(reply) != null);
        shown(reply).dismiss();
    }

    @Test
    public void feedCardBoostIsPaidAndShowsInHotOrders() {
        ApiServer.User gina = loginAs("gina");
        gina.credit("usdt", 3);
        boostFirstCard("已从 USDT 余额扣款并生效");
        // A boost costs 1 here: a balance of 3 drops to 2.
        assertEquals(2, gina.balance("usdt"), 1e-9);

        HotOrdersActivity orders = Robolectric.buildActivity(HotOrdersActivity.class, new Intent()).setup().get();
        waitFor(() -> findText(root(orders), "已支付") != null);
        assertNotNull(findText(root(orders), server.community.posts.get(0).content));
        // A 6 hour boost bought moments earlier shows 5 hours 59 minutes left.
        assertNotNull(findText(root(orders), "剩余加热时间：5 小时 59 分"));
    }

    @Test
    public void pendingOrderOpensItsPayUrlIsCancelledOrPaidOnceTheBalanceCoversIt() {
        ApiServer.User hank = loginAs("hank");
        boostFirstCard("USDT 余额不足");
        // Two attempts without funds leave two unpaid orders on the server.
        boostFirstCard("USDT 余额不足");
        HotOrdersActivity orders = Robolectric.buildActivity(HotOrdersActivity.class, new Intent()).setup().get();
        waitFor(() -> findText(root(orders), "取消订单") != null);
        findText(root(orders), "取消订单").performClick();
        ((AlertDialog) shown("确定取消该待支付订单吗？")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> findText(root(orders), "已取消") != null);

        findText(root(orders), "重新支付").performClick();
        Intent pay = shadowOf(orders).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The pay action opens the pay_url of the server's second stored order as a view intent.
        assertEquals(server.community.hotOrders.get(1).get("pay_url").getAsString(), pay.getDataString());
        hank.credit("usdt", 1);
        exact(root(orders), "确认到账").performClick();
        waitFor(() -> findText(root(orders), "已支付") != null);
        // Crediting exactly the 1 USDT price lets the confirm action pay the order, bringing the
        // balance back to 0.
        assertEquals(0, hank.balance("usdt"), 1e-9);
    }
}
