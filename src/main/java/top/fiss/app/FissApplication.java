/*
 * Builds the process-wide singleton that creates the session store, cookie jar, OkHttp client and
 * Retrofit API once in onCreate and hands them out through getters, which return null until then.
 * Every request first passes an interceptor that retargets it at each EndpointManager endpoint in
 * failover order and reports the outcome back. Each attempt then passes a second interceptor that
 * adds fixed client headers. A lifecycle listener tracks the currently resumed activity.
 */
package top.fiss.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FissApplication extends Application {
    private static FissApplication instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared on pause or destroy only if it still refers to that activity, so a late destroy of
     * an older screen keeps the newer one; volatile makes main-thread writes visible to other
     * threads.
     */
    private volatile Activity foregroundActivity;
    public static final String API_BASE_URL = ApiConfig.apiUrl();
    private SessionStore sessionStore;
    private PersistentCookieJar cookieJar;
    private OkHttpClient httpClient;
    private FissApi api;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LocaleHelper.apply(this);
        sessionStore = new SessionStore(this);
        CrashHandler.install(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {}
            @Override public void onActivityStarted(android.app.Activity activity) {}
            @Override public void onActivityResumed(android.app.Activity activity) {
                foregroundActivity = activity;
            }
            @Override public void onActivityPaused(android.app.Activity activity) {
                if (foregroundActivity == activity) foregroundActivity = null;
            }
            @Override public void onActivityStopped(android.app.Activity activity) {}
            @Override public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState) {}
            @Override public void onActivityDestroyed(android.app.Activity activity) {
                if (foregroundActivity == activity) foregroundActivity = null;
            }
        });
        cookieJar = new PersistentCookieJar(this);
        // Must run before the first request, because the rotation interceptor reads its failover
        // order and reports results to it.
        EndpointManager.init(this);
        // Added before clientHeaders, so every proceed below runs the header interceptor on the
        // rewritten request; inside the lambda, this is the application passed to markSuccess and
        // maybeRefresh.
        Interceptor endpointRotation = chain -> {
            Request original = chain.request();
            String action = original.url().queryParameter("action");
            // Actions prefixed im_ use a separate failover order and separate success and failure
            // records.
            boolean im = action != null && action.startsWith("im_");
            List<String> candidates = EndpointManager.failoverOrder(im);
            // Only GET is retried on the same endpoint; other methods get one attempt per endpoint
            // but can still move on to the next one.
            int tries = "GET".equalsIgnoreCase(original.method()) ? ApiConfig.MAX_ATTEMPTS_PER_ENDPOINT : 1;
            IOException error = null;
            for (int i = 0; i < candidates.size(); i++) {
                String endpoint = candidates.get(i);
                HttpUrl alt = HttpUrl.parse(endpoint);
                // Unparsable entries are skipped without markFailed; if the last entry is one, the
                // loop ends and the throw after it reports the last error.
                if (alt == null) continue;
                // Only scheme, host and port change, so the Retrofit path and query survive and
                // any path in the endpoint string is ignored.
                Request request = original.newBuilder()
                        .url(original.url().newBuilder()
                                .scheme(alt.scheme()).host(alt.host()).port(alt.port()).build())
                        .build();
                for (int a = 0; a < tries; a++) {
                    try {
                        Response response = chain.proceed(request);
                        // Any response counts as success whatever its HTTP status; only an
                        // IOException leads to another attempt.
                        EndpointManager.markSuccess(this, endpoint, im);
                        EndpointManager.maybeRefresh(this, endpoint);
                        return response;
                    } catch (IOException e) {
                        error = e;
                        // Linear backoff with no wait after the last try: with three tries, the
                        // pauses are one and then two times RETRY_BACKOFF_MILLIS.
                        if (a + 1 < tries) sleepQuietly(ApiConfig.RETRY_BACKOFF_MILLIS * (a + 1));
                    }
                }
                EndpointManager.markFailed(endpoint, im);
                if (i == candidates.size() - 1) throw error == null ? new IOException("no available api endpoint") : error;
            }
            throw error == null ? new IOException("no available api endpoint") : error;
        };
        Interceptor clientHeaders = chain -> chain.proceed(chain.request().newBuilder()
                .addHeader("X-FISS-CLIENT", "uni-app")
                .addHeader("X-CLIENT-TYPE", "app")
                .addHeader("X-APP-PLATFORM", "uni-app")
                .build());
        httpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .addInterceptor(endpointRotation)
                .addInterceptor(clientHeaders)
                .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        // Supplies the path; the host is replaced on each request by the rotation interceptor.
        api = new Retrofit.Builder()
                .baseUrl(ApiConfig.baseUrlWithSlash())
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(FissApi.class);
    }

    public static FissApplication get() {
        return instance;
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; the caller then goes straight to its next attempt.
            Thread.currentThread().interrupt();
        }
    }

    public FissApi api() {
        return api;
    }

    public SessionStore session() {
        return sessionStore;
    }

    public OkHttpClient http() {
        return httpClient;
    }

    /**
     * Logs out locally by dropping the stored session, the cookies and the cached profile, and
     * stops the heartbeat.
     */
    public void clearAuth() {
        sessionStore.clear();
        cookieJar.clear();
        ProfileCache.clear();
        top.fiss.app.service.HeartbeatService.stop(this);
    }
}
