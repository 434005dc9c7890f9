/*
 * Checks redeeming a reward with FC points. A 500-point product is bought only once even when
 * submit is tapped twice, and the order then appears in the orders list and in the FC ledger. An
 * invalid email is refused before any request is sent.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ApiServer;

public class RewardsActivityTest extends WalletAppTest {
    @Test
    public void productIsRedeemedForFcAndShowsInOrdersAndRecords() {
        ApiServer.User user = loginAs("mia");
        // 1000 points show as 1000.00 FC币; the product costs 500, so one redemption leaves 500 and
        // a double one would leave 0.
        user.credit("points", 1000);
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        View root = rewards.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("1000.00 FC币") && texts(root).contains("视频会员月卡"));
        click(root, "视频会员月卡");
        // Built from the intent the product click started, so it carries that product's extras.
        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class, shadowOf(rewards).getNextStartedActivity()).setup().get();
        type(redeem.getWindow().getDecorView(), R.id.redeem_email, "mia@example.com");
        View submit = redeem.findViewById(R.id.redeem_submit);
        submit.performClick();
        // a second tap (a touch) while the first is sent redeems nothing more
        long t = SystemClock.uptimeMillis();
        // Unlike performClick, a real down and up touch passes through the view's enabled state,
        // and a disabled view consumes it without clicking.
        submit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        submit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(redeem::isFinishing);
        assertEquals(500, user.balance("points"), 1e-9);

        click(root, "兑换订单  ›");
        // The orders link starts RecordsActivity with its own intent, while the Mine-tab route
        // below builds it with none.
        View orders = Robolectric.buildActivity(RecordsActivity.class, shadowOf(rewards).getNextStartedActivity()).setup().get().getWindow().getDecorView();
        waitFor(() -> texts(orders).contains("视频会员月卡"));
        assertTrue(texts(orders), texts(orders).contains("待处理") && texts(orders).contains("mia@example.com"));
        // The Mine tab opens the records without a mode: the FC ledger.
        View records = Robolectric.buildActivity(RecordsActivity.class).setup().get().getWindow().getDecorView();
        waitFor(() -> texts(records).contains("兑换 视频会员月卡"));
        assertTrue(texts(records).contains("-500.00"));
    }

    @Test
    public void invalidEmailIsRefusedBeforeAnyRequest() {
        loginAs("ned").credit("points", 800);
        // The intent is built by hand for a digital product priced 500, with 800 points held.
        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class, new Intent().putExtra("product_id", "4")
                .putExtra("type", "digital").putExtra("price", 500d).putExtra("points", 800d)).setup().get();
        settle();
        type(redeem.getWindow().getDecorView(), R.id.redeem_email, "ned-at-example");
        redeem.findViewById(R.id.redeem_submit).performClick();
        // An email without an @ is rejected locally, and the message goes to redeem_status.
        assertEquals(redeem.getString(R.string.error_invalid_email), text(redeem.getWindow().getDecorView(), R.id.redeem_status));
        assertNothingSent();
    }
}
