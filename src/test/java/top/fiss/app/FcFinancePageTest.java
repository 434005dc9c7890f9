/*
 * Drives the FC finance tab of MainActivity against the server. financeTab funds the user with 200
 * USDT by paying a deposit order on chain, opens the tab, waits for the available amount and
 * checks that the page has a height. The tests then buy through the dialog and check the order
 * card and both balances, or check that a zero amount is refused without any request.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ApiServer;

public class FcFinancePageTest extends WalletAppTest {
    private View financeTab(ApiServer.User user) throws Exception {
        // The deposit reply gives the exact pay_amount to transfer. Transferring that figure with
        // a 64-hex-digit hash is what credits the 200 USDT that the tab must show.
        server.wallet.transfer("USDT", server.wallet.deposit(user, "USDT", 200).get("pay_amount").getAsDouble(), "0x" + "12".repeat(32));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PostDetailActivityTest.closeAnnouncement();
        View root = main.getWindow().getDecorView();
        click(root, main.getString(R.string.nav_fc_finance));
        // The tab loads its balance after the click, so the test waits for the text rather than
        // reading it at once.
        waitFor(() -> texts(root).contains("可理财 USDT 200"));
        // the page fills the tab: inside another ScrollView it would get no height
        assertTrue(PostDetailActivityTest.first(root, SwipeRefreshLayout.class).getHeight() > 0);
        return root;
    }

    @Test
    public void subscriptionTakesUsdtAndTheRebuiltTabShowsTheOrder() throws Exception {
        ApiServer.User user = loginAs("olga");
        View root = financeTab(user);
        click(root, "立即购买");
        views(dialogView(), EditText.class).get(0).setText("100");
        positive(dialog());
        waitFor(() -> texts(root).contains("进行中 · 日化 1% · 10 倍封顶"));
        // A principal of 100 at a 10 times cap gives the 1000 USDT ceiling. Taking 100 from the
        // 200 deposited leaves 100 available, both on the tab and in the user's usdt balance.
        assertTrue(texts(root).contains("本金 100 USDT · 已产出 0 FC（封顶 1000 USDT）") && texts(root).contains("可理财 USDT 100"));
        assertEquals(100, user.balance("usdt"), 1e-9);
    }

    @Test
    public void amountNotAboveZeroIsRefusedBeforeAnyRequest() throws Exception {
        View root = financeTab(loginAs("pia"));
        settle();
        click(root, "立即购买");
        views(dialogView(), EditText.class).get(0).setText("0");
        positive(dialog());
        // The dialog stays open and shows its own refusal for an amount of 0.
        assertTrue(dialogText().contains("请输入有效金额"));
        assertNothingSent();
    }
}
