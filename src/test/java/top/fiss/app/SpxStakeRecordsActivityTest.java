/*
 * Checks SpxStakeRecordsActivity's two modes against data seeded straight on the server. Mode
 * orders lists a 1000 SPX stake with its status and 90-day term. Mode dividends lists a 12.5 USDT
 * payout with its period and note.
 */
package top.fiss.app;

import static org.junit.Assert.assertNotNull;
import static top.fiss.app.SpxStakingActivityTest.view;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ApiServer;
import standin.Spx;

public class SpxStakeRecordsActivityTest extends AppTest {
    @Test
    public void ordersListStakesAndDividendsListPayouts() throws Exception {
        ApiServer.User dave = loginAs("dave");
        dave.wallet.put("spx", 1000d);
        // The wallet is funded first with the same 1000 that is staked; seeding goes through
        // Spx.of(server) and skips the UI.
        Spx.of(server).stake(dave, 1000);
        Spx.of(server).dividend(dave, "2025-01", 12.5, "第1期分红");
        SpxStakeRecordsActivity orders = Robolectric.buildActivity(SpxStakeRecordsActivity.class, new Intent().putExtra("mode", "orders")).setup().get();
        waitFor(() -> view(orders, "1000.0000 SPX") != null);
        assertNotNull(view(orders, "质押中"));
        assertNotNull(view(orders, "90 天"));
        SpxStakeRecordsActivity dividends = Robolectric.buildActivity(SpxStakeRecordsActivity.class, new Intent().putExtra("mode", "dividends")).setup().get();
        waitFor(() -> view(dividends, "12.5000 USDT") != null);
        assertNotNull(view(dividends, "分红 2025-01"));
        assertNotNull(view(dividends, "第1期分红"));
    }
}
