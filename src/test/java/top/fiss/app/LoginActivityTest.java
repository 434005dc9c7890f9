/*
 * Tests LoginActivity in register mode, started with mode 1, and in login mode. Registration asks
 * the server to mail a code, reads it from the server's mailbox, submits it and ends logged in.
 * After auth is cleared, the same account logs in through the form. A wrong password shows the
 * server's message on the status line and leaves the session logged out.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {
    @Test
    public void registerWithEmailedCodeThenLogIn() {
        LoginActivity register = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("mode", 1)).setup().get();
        View root = register.getWindow().getDecorView();
        type(root, R.id.register_username, "alice");
        type(root, R.id.register_email, "Alice@Example.com");
        type(root, R.id.register_password, "password1");
        ((CheckBox) root.findViewById(R.id.register_agree)).setChecked(true);
        root.findViewById(R.id.register_send_code).performClick();
        // The address was typed in mixed case, yet the code arrives under the lower-case address,
        // so the address is lowercased before the mail is sent.
        waitFor(() -> server.mailbox.containsKey("alice@example.com"));
        type(root, R.id.register_code, server.mailbox.get("alice@example.com"));
        root.findViewById(R.id.register_button).performClick();
        waitFor(() -> FissApplication.get().session().isLoggedIn());
        assertEquals("alice", FissApplication.get().session().username());

        // Clearing auth logs out, so the second half has to go through the login form.
        FissApplication.get().clearAuth();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        root = login.getWindow().getDecorView();
        type(root, R.id.email_input, "alice@example.com");
        type(root, R.id.password_input, "password1");
        root.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        // The session's userId is the server's numeric id as a string.
        assertEquals(String.valueOf(server.userByEmail("alice@example.com").id), FissApplication.get().session().userId());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        loginAs("bob");
        FissApplication.get().clearAuth();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = login.getWindow().getDecorView();
        type(root, R.id.email_input, "bob@example.com");
        type(root, R.id.password_input, "wrong-password");
        root.findViewById(R.id.login_button).performClick();
        waitFor(() -> text(root, R.id.login_status).equals("邮箱或密码错误"));
        assertTrue(!FissApplication.get().session().isLoggedIn());
    }
}
