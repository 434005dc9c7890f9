/*
 * Exercises MainActivity opened on its Mine tab, and the profile, password, notifications and
 * settings screens reached from it, under Robolectric. Each test logs a user in, clicks rows by
 * their visible label, reads the intent the click started and builds that activity from it. The
 * chain from tab to row to started screen is followed one link at a time. Results are checked both
 * on screen and in the server's user data.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.ApiServer;

public class MineTabTest extends AppTest {
    /**
     * Set only by openMineTab, so every test that reads main.get() or drives its lifecycle must
     * call openMineTab first.
     */
    private ActivityController<MainActivity> main;

    private View openMineTab() {
        // Extra initial_tab 4 selects the Mine tab, and setup() runs the activity through create,
        // start and resume so the tab is laid out before it is searched.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("initial_tab", 4)).setup();
        return main.get().getWindow().getDecorView();
    }

    /** Clicks the row whose label is text and starts the screen it asks for. */
    private <T extends Activity> T open(Activity from, String text, Class<T> type) {
        View view = findText(from.getWindow().getDecorView(), text);
        (view.isClickable() ? view : (View) view.getParent()).performClick();
        // The recorded intent is consumed here, so each started screen can be read once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The new screen is built from the very intent that was started, so its extras reach it.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void mineTabShowsTheUserAndItsFavoritesRowOpensFavorites() {
        loginAs("alice");
        View root = openMineTab();
        // Loading is asynchronous; the user name appearing marks the profile as loaded.
        waitFor(() -> findText(root, "alice") != null);
        assertNotNull(findText(root, "账号：alice@example.com"));
        ((View) findText(root, main.get().getString(R.string.mine_entry_favorites)).getParent()).performClick();
        assertEquals("favorites", shadowOf(main.get()).getNextStartedActivity().getStringExtra("mode"));
    }

    @Test
    public void editedNicknameIsSavedAndShowsOnTheMineTabAndAnEmptyOneIsRefused() {
        ApiServer.User alice = loginAs("alice");
        View root = openMineTab();
        waitFor(() -> findText(root, "alice") != null);
        ProfileActivity profile = open(main.get(), "编辑", ProfileActivity.class);
        View form = profile.getWindow().getDecorView();
        waitFor(() -> text(form, R.id.profile_nickname).equals("alice"));
        // A nickname of only spaces must be refused locally, with the length error shown in
        // profile_status.
        type(form, R.id.profile_nickname, "  ");
        form.findViewById(R.id.profile_save).performClick();
        assertEquals(profile.getString(R.string.error_nickname_length), text(form, R.id.profile_status));

        type(form, R.id.profile_nickname, "小爱");
        form.findViewById(R.id.profile_save).performClick();
        waitFor(() -> text(form, R.id.profile_status).equals("资料已保存"));
        // The save reached the server: the user's stored profile now holds the new nickname.
        assertEquals("小爱", alice.profile.get("nickname").getAsString());
        // Cycling main through pause, stop, restart and resume lets the Mine tab reload, so the
        // new name shows without rebuilding the activity.
        main.pause().stop().restart().resume();
        waitFor(() -> findText(root, "小爱") != null);
    }

    @Test
    public void passwordChangedWithTheMailedCodeLogsIn() {
        loginAs("alice");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ChangePasswordActivity change = open(settings, settings.getString(R.string.settings_change_password), ChangePasswordActivity.class);
        View form = change.getWindow().getDecorView();
        type(form, R.id.password_email, "alice@example.com");
        form.findViewById(R.id.password_send).performClick();
        // The sent code lands in server.mailbox under the address; the test reads it back and
        // types it as the user would.
        waitFor(() -> server.mailbox.containsKey("alice@example.com"));
        type(form, R.id.password_code, server.mailbox.get("alice@example.com"));
        type(form, R.id.password_new, "newpass1");
        type(form, R.id.password_confirm, "newpass1");
        form.findViewById(R.id.password_submit).performClick();
        waitFor(change::isFinishing);

        // Clearing auth forces a fresh login, which can only succeed if the server now accepts the
        // new password.
        FissApplication.get().clearAuth();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View page = login.getWindow().getDecorView();
        type(page, R.id.email_input, "alice@example.com");
        type(page, R.id.password_input, "newpass1");
        page.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        assertEquals("alice", FissApplication.get().session().username());
    }

    @Test
    public void notificationsListTheAnnouncementAndTheWelcome() {
        loginAs("alice");
        openMineTab();
        NotificationsActivity page = open(main.get(), "消息通知", NotificationsActivity.class);
        View root = page.getWindow().getDecorView();
        waitFor(() -> findText(root, "欢迎加入 FISS") != null);
        assertNotNull(findText(root, "请文明发言"));
        assertEquals(View.GONE, root.findViewById(R.id.notification_state).getVisibility());
    }

    @Test
    public void logoutClearsTheSessionAndTheMineTabShowsLoggedOut() {
        loginAs("alice");
        View root = openMineTab();
        waitFor(() -> findText(root, "alice") != null);
        SettingsActivity settings = open(main.get(), "⚙", SettingsActivity.class);
        assertEquals("当前版本 1.0.43 (143)", text(settings.getWindow().getDecorView(), R.id.settings_version));
        // Only the started class is checked for the agreement; the settings screen stays the one
        // clicked next.
        open(settings, settings.getString(R.string.settings_agreement), AgreementActivity.class);
        settings.findViewById(R.id.settings_logout).performClick();
        waitFor(settings::isFinishing);
        assertFalse(FissApplication.get().session().isLoggedIn());
        // Logout starts an intent back to main; delivering it through newIntent refreshes the
        // existing tab, which must drop the user name while still listing the favorites entry.
        main.newIntent(shadowOf(settings).getNextStartedActivity());
        assertNull(findText(root, "alice"));
        assertNotNull(findText(root, main.get().getString(R.string.mine_entry_favorites)));
    }
}
