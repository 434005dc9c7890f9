/*
 * Checks PaymentActivity's payout form. A name, an account and a picked QR image are saved to the
 * server's wallet data, and a reopened screen shows the saved name locked. A name that is not
 * Chinese is refused before anything is sent.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import standin.ApiServer;

public class PaymentActivityTest extends WalletAppTest {
    @Test
    public void alipayAccountIsSavedWithItsQrCodeAndLocksTheName() throws Exception {
        ApiServer.User user = loginAs("kai");
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("还没有绑定支付宝账户"));
        // The form's first EditText is the real name and the second is the account; both tests
        // rely on that order.
        views(root, EditText.class).get(0).setText("张三");
        views(root, EditText.class).get(1).setText("zhangsan@example.com");
        click(root, "选择图片");
        File png = new File(activity.getCacheDir(), "qr.png");
        Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // The picker request is answered by hand: receiveResult hands RESULT_OK and the cached
        // file's URI back to the activity, as a picker app would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        click(root, "保存");
        waitFor(() -> dialogText().contains("收款资料已保存"));
        // The image was uploaded, since the stored qr_url points under the server's /files/ path.
        assertTrue(server.wallet.rows("accounts", user).get(0).get("qr_url").getAsString().startsWith(server.base() + "/files/"));

        View again = Robolectric.buildActivity(PaymentActivity.class).setup().get().getWindow().getDecorView();
        // The second screen loads the saved account and shows the name masked in the lock notice,
        // e.g. *三 for 张三, while its field keeps the full name.
        waitFor(() -> texts(again).contains("真实姓名已锁定（*三）") && texts(again).contains("zhangsan@example.com"));
        assertEquals("张三", views(again, EditText.class).get(0).getText().toString());
    }

    @Test
    public void nameThatIsNotChineseIsRefusedBeforeAnyRequest() {
        loginAs("lee");
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("还没有绑定支付宝账户"));
        // Pending work is settled first, so that assertNothingSent only judges what the save click
        // sends.
        settle();
        views(root, EditText.class).get(0).setText("Zhang San");
        views(root, EditText.class).get(1).setText("zhangsan@example.com");
        click(root, "保存");
        assertTrue(texts(root).contains(activity.getString(R.string.error_real_name_rule)));
        assertNothingSent();
    }
}
