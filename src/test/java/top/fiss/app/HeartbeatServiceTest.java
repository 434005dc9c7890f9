/*
 * Checks when HeartbeatService is started and stopped and which user its beats carry. Logging in
 * from the mine tab starts the service only once MainActivity is back in front. A running service
 * sends beats with the user id and a non-empty device, and logging out stops it. A service started
 * before login reports the user after a later start command.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static top.fiss.app.PostDetailActivityTest.exact;
import static top.fiss.app.PostDetailActivityTest.open;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.ApiServer;
import standin.Heartbeats;
import top.fiss.app.service.HeartbeatService;

public class HeartbeatServiceTest extends AppTest {
    @Test
    public void loginFromTheMineTabBeatsToTheApiServerAndLogoutStopsIt() {
        ApiServer.User user = server.addUser("erin", "erin@example.com", "secret123", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View root = main.getWindow().getDecorView();
        exact(root, main.getString(R.string.nav_mine)).performClick();
        exact(root, "编辑").performClick();
        // MainActivity is paused and stopped as it would be beneath the profile and login screens,
        // so any start must wait for it to resume.
        controller.pause().stop();
        LoginActivity login = open(open(main, ProfileActivity.class), LoginActivity.class);
        View form = login.getWindow().getDecorView();
        type(form, R.id.email_input, "erin@example.com");
        type(form, R.id.password_input, "secret123");
        form.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        // A finished login alone has not started the service.
        assertNull(shadowOf(main).peekNextStartedService());
        controller.restart().resume();
        assertEquals(HeartbeatService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // Robolectric only records a started service, so the service is built and started here to
        // make it actually beat.
        ServiceController<HeartbeatService> service = Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1);
        waitFor(() -> !server.heartbeats.beats.isEmpty());
        Heartbeats.Beat beat = server.heartbeats.beats.get(0);
        assertEquals(String.valueOf(user.id), beat.user());
        assertFalse(beat.device().isEmpty());

        // The callback is ignored; the test waits on the session state instead.
        AuthManager.logout((authenticated, message) -> { });
        waitFor(() -> !FissApplication.get().session().isLoggedIn());
        assertEquals(HeartbeatService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void aServiceStartedBeforeTheLoginBeatsForTheUserLoggedInThen() {
        ServiceController<HeartbeatService> service = Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1);
        ApiServer.User user = loginAs("fay");
        // The first start command ran while logged out. This second one, after login, makes the
        // beats carry fay's id.
        service.startCommand(0, 2);
        waitFor(() -> !server.heartbeats.beats.isEmpty());
        assertEquals(String.valueOf(user.id), server.heartbeats.beats.get(0).user());
        service.destroy();
    }
}
