package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import retrofit2.Call;
import standin.ApiServer;

/** The app's client as FissApplication builds it: endpoint rotation and refresh, cookies, ApiCallback. */
public class ApiClientTest extends AppTest {
    /** Sends a call and returns what ApiCallback handed on: "ok DATA" or "CODE MESSAGE". */
    private static String call(Call<JsonObject> call) {
        String[] out = new String[1];
        call.enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) { out[0] = "ok " + data; }
            @Override public void onError(String message, int code, JsonObject data) { out[0] = code + " " + message; }
            @Override public void onError(String message) { }
        });
        waitFor(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void refreshedEndpointTakesOverWhenTheCurrentOneFails() throws Exception {
        String first = server.base();
        ApiServer other = new ApiServer();
        String second = other.start();
        try {
            // the first server's endpoint list names the second; the last refresh is long past
            server.on("api_endpoints", r -> ApiServer.obj("list", new String[] {second}));
            Field lastRefresh = EndpointManager.class.getDeclaredField("lastRefresh");
            lastRefresh.setAccessible(true);
            lastRefresh.setLong(null, 0);
            assertEquals("ok {}", call(ApiClient.get("check", null)));
            waitFor(() -> EndpointManager.all().contains(second));
            assertEquals(Arrays.asList(first, second, ApiConfig.BASE_URL, ApiConfig.FALLBACK_URL), EndpointManager.failoverOrder(false));

            // the first goes down: the request moves on to the second, which becomes current
            // (saved), and the failed one cools down at the end of the order
            server.stop();
            assertEquals("ok {}", call(ApiClient.get("check", null)));
            assertEquals(second, EndpointManager.current(false));
            assertEquals(second, FissApplication.get().getSharedPreferences("fiss_endpoints", Context.MODE_PRIVATE).getString("current", ""));
            assertEquals(Arrays.asList(second, ApiConfig.BASE_URL, ApiConfig.FALLBACK_URL, first), EndpointManager.failoverOrder(false));
        } finally {
            other.stop();
        }
    }

    @Test
    public void sessionCookieOutlivesTheClientUntilLogout() {
        server.addUser("frank", "frank@example.com", "secret123", 0);
        call(ApiClient.post("login", ApiClient.params("email", "frank@example.com", "password", "secret123")));
        // a restart: FissApplication builds a new cookie jar and client from the saved preferences
        FissApplication.get().onCreate();
        assertTrue(call(ApiClient.get("check", null)).contains("\"username\":\"frank\""));

        FissApplication.get().clearAuth();
        FissApplication.get().onCreate();
        assertEquals("ok {}", call(ApiClient.get("check", null)));
    }

    @Test
    public void repliesSplitIntoSuccessAndError() {
        server.addUser("gina", "gina@example.com", "secret123", 0);
        // status "error" in an HTTP 200 reply
        assertEquals("200 邮箱或密码错误", call(ApiClient.post("login", ApiClient.params("email", "gina@example.com", "password", "wrong"))));
        // an HTTP error whose JSON body carries the message
        assertEquals("401 请先登录", call(ApiClient.get("announcement_popup", null)));
        // an HTTP error without a JSON body: the text for its status code
        assertEquals("404 请求的内容不存在或已被删除", call(ApiClient.get("no_such_action", null)));
    }
}
