/*
 * Exercises the funding screens against the server wallet. The tests cover four cases: a deposit
 * order paid on chain with its exact amount and picked up by polling, the FC balance card opening
 * TokenDetailActivity, a withdrawal that debits the balance and shows in FundingRecordsActivity,
 * and form checks that refuse bad input without sending anything. Balances are read from the user
 * on the server, and screens are read through their visible text.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import standin.ApiServer;

public class FundingActivityTest extends WalletAppTest {
    @Test
    public void depositOrderIsPaidOnChainThenListedWithItsDetail() {
        ApiServer.User user = loginAs("dora");
        FundingActivity activity = Robolectric.buildActivity(FundingActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        click(root, "充值");
        choose(1);
        views(dialogView(), EditText.class).get(0).setText("50");
        positive(dialog());
        waitFor(() -> dialogText().contains("充值订单"));
        // The figure to pay follows the warning text up to the next space. It is parsed from the
        // dialog rather than assumed to equal the 50 entered, and the later detail check expects
        // this same figure.
        String warn = dialogText().split("请务必准确转入 ")[1];
        String pay = warn.substring(0, warn.indexOf(' '));
        // The user transfers the exact amount; the chain watcher pays the order, and the app's
        // polling (every 5 s) shows it.
        assertTrue(server.wallet.transfer("USDT", Double.parseDouble(pay), "0x" + "ab".repeat(32)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The order dialog itself updates to show the credited 50 USDT once the poll sees the
        // payment.
        waitFor(() -> dialogText().contains("已到账 50 USDT"));
        assertEquals(50, user.balance("usdt"), 1e-9);
        // A usdt balance of 50 shows on the card as $50.00.
        waitFor(() -> texts(root).contains("$50.00"));

        click(root, "充值订单记录  ›");
        waitFor(() -> dialogText().contains("充值订单记录"));
        // Tapping the arrived row opens its detail, and the test reads that detail straight away.
        click(dialogView(), "已到账");
        String detail = dialogText();
        // The hash starts with 0xabab, the start of the transferred hash, so the detail reflects
        // the actual transfer.
        assertTrue(detail, detail.contains("应转金额：" + pay) && detail.contains("状态：已到账") && detail.contains("交易哈希：0xabab"));
    }

    @Test
    public void fcBalanceCardOpensTokenDetailWithTheDeposit() throws Exception {
        ApiServer.User user = loginAs("erin");
        // Funds 100 FC through a paid deposit order, then buys a month card that spends 30 of it.
        // That leaves the 70 available checked below.
        server.wallet.transfer("FC", server.wallet.deposit(user, "FC", 100).get("pay_amount").getAsDouble(), "0x" + "cd".repeat(32));
        server.wallet.buyCard(user, "month");
        FundingActivity funding = Robolectric.buildActivity(FundingActivity.class).setup().get();
        click(funding.getWindow().getDecorView(), funding.getString(R.string.wallet_fc_name));
        // The intent that the balance card started is used to build the detail activity, so it
        // gets the same extras.
        TokenDetailActivity detail = Robolectric.buildActivity(TokenDetailActivity.class, shadowOf(funding).getNextStartedActivity()).setup().get();
        View root = detail.getWindow().getDecorView();
        // the card's spend shows as an outflow, every row's time in one form, the worth at FC's price
        waitFor(() -> texts(root).contains("+100.0000") && texts(root).contains("-30.0000") && texts(root).contains("≈ $3.50"));
        assertTrue(texts(root), texts(root).contains("可用余额\n70.0000") && texts(root).contains("已到账"));
        // The pattern matches a digit, colon, two digits, colon and a digit, so any time shown
        // with seconds, such as 12:30:45, fails the test.
        assertFalse(texts(root), texts(root).matches("(?s).*\\d:\\d\\d:\\d.*"));
    }

    @Test
    public void withdrawalTakesTheBalanceAndShowsInTheRecords() {
        ApiServer.User user = loginAs("finn");
        // Credits 100 USDT directly on the server, so the withdrawal needs no deposit flow first.
        user.credit("usdt", 100);
        FundingActivity activity = Robolectric.buildActivity(FundingActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("$100.00"));
        click(root, "→ 提现");
        choose(1);
        views(dialogView(), EditText.class).get(0).setText("40");
        views(dialogView(), EditText.class).get(1).setText(ADDRESS);
        positive(dialog());
        waitFor(() -> dialogText().contains("提现申请已提交"));
        // Withdrawing 40 from 100 leaves 60 right after submission, while the request is still
        // under review.
        assertEquals(60, user.balance("usdt"), 1e-9);

        // Nothing in the app starts the records screen: started with its extras as the system would.
        View records = Robolectric.buildActivity(FundingRecordsActivity.class, new Intent().putExtra("mode", "withdraw")).setup().get().getWindow().getDecorView();
        waitFor(() -> texts(records).contains("40.0000 USDT"));
        assertTrue(texts(records).contains("审核中") && texts(records).contains("提现记录"));
        // Without a mode extra the records screen lists recharges, and this user has none.
        View recharges = Robolectric.buildActivity(FundingRecordsActivity.class).setup().get().getWindow().getDecorView();
        waitFor(() -> texts(recharges).contains("暂无记录"));
    }

    @Test
    public void badAmountOrAddressIsRefusedBeforeAnyRequest() {
        loginAs("gus").credit("usdt", 100);
        FundingActivity activity = Robolectric.buildActivity(FundingActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("$100.00"));
        settle();
        click(root, "充值");
        choose(0);
        views(dialogView(), EditText.class).get(0).setText("0");
        positive(dialog());
        // A deposit quantity of 0 is refused inside the dialog with its own message.
        assertTrue(dialogText().contains("请输入有效的充值数量"));

        click(root, "→ 提现");
        choose(1);
        // The withdrawal form is held so that the same open dialog can be corrected after each
        // refusal.
        AlertDialog form = dialog();
        views(form.getWindow().getDecorView(), EditText.class).get(0).setText("0");
        positive(form);
        assertTrue(dialogText().contains("请输入有效金额"));
        views(form.getWindow().getDecorView(), EditText.class).get(0).setText("5");
        // With amount 5 now valid, only the short address is left to be refused.
        views(form.getWindow().getDecorView(), EditText.class).get(1).setText("0x12345");
        positive(form);
        assertTrue(dialogText().contains("请输入有效的 BSC 地址"));
        // None of the three refusals sent a request to the server.
        assertNothingSent();
    }
}
