/*
 * Checks the FC to USDT swap screen: a swap at the server's price updates both balances, its
 * success dialog leads to the wallet's USDT view, and the records page lists it; a swap below the
 * minimum is refused before any request. Balances are seeded on the server user as "points", which
 * the screen shows as FC.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ApiServer;

public class ExchangeActivityTest extends WalletAppTest {
    @Test
    public void swapTurnsFcIntoUsdtAtTheSettledPrice() {
        ApiServer.User user = loginAs("hana");
        // The "points" balance is what the screen shows as FC.
        user.credit("points", 1000);
        ExchangeActivity activity = Robolectric.buildActivity(ExchangeActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("1000.00 FC币"));
        // At 0.0025 USDT per FC, swapping 400 FC yields 400 × 0.0025 = 1.0000 USDT.
        assertTrue(texts(root).contains("0.002500"));
        views(root, EditText.class).get(0).setText("400");
        click(root, "确认闪兑");
        waitFor(() -> dialogText().contains("已到账 1.0000 USDT"));
        // 1000 less the 400 swapped leaves 600.
        assertEquals(600, user.balance("points"), 1e-9);
        assertEquals(1, user.balance("usdt"), 1e-9);
        waitFor(() -> texts(root).contains("600.00 FC币"));

        // Its withdraw button opens the wallet on the USDT withdrawal.
        positive(dialog());
        // The wallet opened by the button shows the 1 USDT that arrived.
        View funding = Robolectric.buildActivity(FundingActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().getWindow().getDecorView();
        waitFor(() -> texts(funding).contains("$1.00"));

        // The records link opens ExchangeRecordsActivity, which lists the swap with both amounts.
        click(root, "闪兑记录  ›");
        View records = Robolectric.buildActivity(ExchangeRecordsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().getWindow().getDecorView();
        waitFor(() -> texts(records).contains("到账 1.0000 USDT"));
        assertTrue(texts(records).contains("400.00 FC币"));
    }

    @Test
    public void swapBelowTheMinimumIsRefusedBeforeAnyRequest() {
        loginAs("ian").credit("points", 1000);
        ExchangeActivity activity = Robolectric.buildActivity(ExchangeActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("1000.00 FC币"));
        settle();
        // 100 FC is below the 300 FC minimum, so the click only shows the minimum and sends
        // nothing.
        views(root, EditText.class).get(0).setText("100");
        click(root, "确认闪兑");
        assertTrue(dialogText().contains("最低起兑 300 FC币"));
        assertNothingSent();
    }
}
