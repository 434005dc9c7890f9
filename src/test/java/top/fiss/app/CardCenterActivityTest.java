/*
 * Checks the card centre: buying a month card with FC, the commissions inviters earn on a bought
 * card, and refusal when deposits are below the minimum. Users are funded through the server
 * wallet's deposit and transfer path before the screen opens, and results are read from both the
 * screen and the server's balances.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ApiServer;

public class CardCenterActivityTest extends WalletAppTest {
    /**
     * Creates a deposit order and settles it with a transfer of exactly the pay_amount that order
     * asked for, so the server credits it as a completed deposit; the hash is a fixed 64 hex digit
     * value.
     */
    private void paidFcDeposit(ApiServer.User user, double amount) throws Exception {
        server.wallet.transfer("FC", server.wallet.deposit(user, "FC", amount).get("pay_amount").getAsDouble(), "0x" + "ef".repeat(32));
    }

    @Test
    public void monthCardIsPaidFromFcAndRaisesTheAdLimit() throws Exception {
        ApiServer.User user = loginAs("ivy");
        paidFcDeposit(user, 50);
        CardCenterActivity activity = Robolectric.buildActivity(CardCenterActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("免费用户"));
        click(root, "立即购买");
        positive(dialog());
        waitFor(() -> dialogText().contains("月卡已开通"));
        // With 50 FC deposited, 20 left means the month card took 30 FC.
        assertEquals(20, user.balance("fc"), 1e-9);
        waitFor(() -> texts(root).contains("每天 20 条广告 · 每条 2 FC · 剩余 30 天"));
        assertTrue(texts(root).contains("当前档位 · 续费叠加"));
    }

    @Test
    public void invitersSeeTheirCommissionOnACardBought() throws Exception {
        ApiServer.User alice = loginAs("alice");
        // Builds an invite chain: alice invited bob and bob invited carl, so bob is carl's direct
        // inviter and alice the indirect one.
        ApiServer.User bob = server.addUser("bob", "bob@example.com", "secret123", alice.id);
        ApiServer.User carl = server.addUser("carl", "carl@example.com", "secret123", bob.id);
        paidFcDeposit(carl, 100);
        server.wallet.buyCard(carl, "season");
        // The season card costs 80 FC; bob's 8 is 10% of it, and alice's indirect share is 80 × 5%
        // = 4, as the record below shows.
        assertEquals(8, bob.balance("fc"), 1e-9);
        CardCenterActivity activity = Robolectric.buildActivity(CardCenterActivity.class).setup().get();
        click(activity.getWindow().getDecorView(), "分销奖励记录");
        // Opens the commission page from the intent the button started.
        View root = Robolectric.buildActivity(CardCommissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().getWindow().getDecorView();
        waitFor(() -> texts(root).contains("间推奖励"));
        assertTrue(texts(root), texts(root).contains("4 FC\n共 1 笔") && texts(root).contains("carl 购卡 80 FC · 比例 5%"));
        assertEquals(4, alice.balance("fc"), 1e-9);
    }

    @Test
    public void cardBeforeTheDepositMinimumIsRefusedBeforeAnyRequest() throws Exception {
        ApiServer.User user = loginAs("jo");
        // 10 FC stays below the deposit minimum a card needs.
        paidFcDeposit(user, 10);
        CardCenterActivity activity = Robolectric.buildActivity(CardCenterActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("免费用户"));
        // Lets the screen's loading finish first, so that what assertNothingSent sees depends only
        // on the click.
        settle();
        click(root, "立即购买");
        assertTrue(dialogText().contains("充值门槛未达成"));
        assertNothingSent();
    }
}
