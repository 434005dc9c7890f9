/*
 * Checks that the daily sign-in pays 5 points only once. Two SigninActivity screens are opened
 * before either signs in. The first succeeds; the second still shows the button, is refused by the
 * server, and the balance stays at 5.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ApiServer.User;

public class SigninTest extends AppTest {
    @Test
    public void signInOncePerDay() {
        User me = loginAs("me");
        // Two pages open before the sign-in, as on two phones: the second one's try reaches the server.
        View first = Robolectric.buildActivity(SigninActivity.class, new Intent()).setup().get().getWindow().getDecorView();
        View second = Robolectric.buildActivity(SigninActivity.class, new Intent()).setup().get().getWindow().getDecorView();
        waitFor(() -> findText(first, "立即签到") != null && findText(second, "立即签到") != null);
        findText(first, "立即签到").performClick();
        waitFor(() -> findText(first, "签到成功 +5.00") != null && findText(first, "今日已签到") != null);
        assertEquals(5, me.balance("points"), 1e-9);

        // The second page never saw the first sign-in, so this click reaches the server, and the
        // refusal text shows the server blocked it.
        findText(second, "立即签到").performClick();
        waitFor(() -> findText(second, "今日已签到，请明天再来") != null && findText(second, "今日已签到") != null);
        assertEquals(5, me.balance("points"), 1e-9);
    }
}
