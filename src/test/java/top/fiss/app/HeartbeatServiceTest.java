package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import standin.ApiServer;
import standin.Heartbeats;
import top.fiss.app.service.HeartbeatService;

public class HeartbeatServiceTest extends AppTest {
    @Test
    public void loggedInLaunchBeatsToTheApiServerAndLogoutStopsIt() {
        ApiServer.User user = loginAs("erin");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedService() != null);
        assertEquals(HeartbeatService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        ServiceController<HeartbeatService> service = Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1);
        waitFor(() -> !server.heartbeats.beats.isEmpty());
        Heartbeats.Beat beat = server.heartbeats.beats.get(0);
        assertEquals(String.valueOf(user.id), beat.user());
        assertFalse(beat.device().isEmpty());

        AuthManager.logout((authenticated, message) -> { });
        waitFor(() -> !FissApplication.get().session().isLoggedIn());
        assertEquals(HeartbeatService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }
}
