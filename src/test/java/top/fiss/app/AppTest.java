package top.fiss.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import standin.ApiServer;

/**
 * Runs the app under Robolectric against a fresh API stand-in on 127.0.0.1, set as the app's
 * endpoint through its own setting ("fiss_endpoints"), as a deployment would point it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        String base = server.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("fiss_endpoints", Context.MODE_PRIVATE).edit()
                .putString("list", "[\"" + base + "\"]").putString("current", base).commit();
        EndpointManager.init(context);
        // a new process starts with no cached profile and no announcement on screen
        ProfileCache.clear();
        ReflectionHelpers.setStaticField(AnnouncementPresenter.class, "showing", false);
    }

    /**
     * Lets the requests in flight (polling screens) finish before the stand-in stops: a request
     * cut off there would fail over to ApiConfig's fixed addresses.
     */
    @After
    public void stopServer() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (FissApplication.get().http().dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, as replies arrive from the stand-in; its
     * clock moves on with real time, so delayed posts run as they would on a phone.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A user of the stand-in, logged in on the app as a login would leave it. */
    protected ApiServer.User loginAs(String username) {
        return loginAs(server.addUser(username, username + "@example.com", "secret123", 0));
    }

    protected ApiServer.User loginAs(ApiServer.User user) {
        HttpUrl url = HttpUrl.get(server.base());
        Cookie cookie = Cookie.parse(url, "PHPSESSID=" + server.login(user) + "; Path=/");
        FissApplication.get().http().cookieJar().saveFromResponse(url, Collections.singletonList(cookie));
        FissApplication.get().session().save(String.valueOf(user.id), user.username);
        return user;
    }

    /** The first TextView under root whose text contains the given text, or null. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }
}
