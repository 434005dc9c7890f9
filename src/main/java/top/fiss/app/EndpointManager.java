/*
 * Keeps two ordered lists of server base URLs, one general and one for IM, in static state guarded
 * by the class lock and saved to private preferences. init must run first to load the saved lists
 * and add seeds. Callers then take failoverOrder for the URLs to try and report each outcome
 * through markFailed or markSuccess; success can move the current endpoint. maybeRefresh fetches a
 * new list from the server at most once per ten minutes and merges it ahead of the known ones. The
 * IM pool falls back to the general pool when it has nothing of its own.
 */
package top.fiss.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class EndpointManager {
    private static final String DEFAULT_ENDPOINT = ApiConfig.BASE_URL;
    private static final long REFRESH_INTERVAL = 10 * 60 * 1000L;
    /**
     * A failed endpoint stays demoted for five minutes after its pool's latest failure.
     */
    private static final long BAD_COOLDOWN = 5 * 60 * 1000L;
    private static final OkHttpClient bare = new OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build();

    /**
     * Holds the endpoints plus the ones marked failed. badAt is one timestamp per pool, so any new
     * failure restarts the cooldown of every marked endpoint.
     */
    private static final class Pool {
        final List<String> endpoints = new ArrayList<>();
        final List<String> bad = new ArrayList<>();
        String current = "";
        long badAt = 0;

        /**
         * Only an empty list takes the fallback, which also becomes current. A null or empty
         * fallback leaves the pool empty, as happens for the IM pool.
         */
        void resetIfEmpty(String fallback) {
            if (endpoints.isEmpty() && fallback != null && !fallback.isEmpty()) {
                endpoints.add(fallback);
                current = fallback;
            }
        }
    }

    private static final Pool main = new Pool();
    private static final Pool im = new Pool();
    private static long lastRefresh = 0;
    /**
     * Set while a fetch is in flight, so overlapping maybeRefresh calls return at once.
     */
    private static boolean refreshing = false;

    private EndpointManager() {}

    /**
     * Rebuilds both pools from preferences and drops in-memory failure marks. The general pool
     * gets the configured base URL when nothing valid is saved; the IM pool may stay empty.
     */
    public static synchronized void init(Context c) {
        SharedPreferences p = prefs(c);
        main.endpoints.clear(); main.bad.clear();
        im.endpoints.clear(); im.bad.clear();
        loadPool(p, main, "list", "current", DEFAULT_ENDPOINT);
        loadPool(p, im, "im_list", "im_current", null);
        seedFallbacks();
    }

    private static void seedFallbacks() {
        for (String s : ApiConfig.seedEndpoints()) {
            // Seeds are appended after the saved entries, so saved order wins and duplicates are
            // skipped.
            if (!main.endpoints.contains(s)) main.endpoints.add(s);
        }
        if (main.current.isEmpty() && !main.endpoints.isEmpty()) main.current = main.endpoints.get(0);
    }

    private static void loadPool(SharedPreferences p, Pool pool, String listKey, String currentKey, String defaultFallback) {
        try {
            // Unreadable JSON or a non-string entry quietly drops the rest of the list and keeps
            // what was read so far.
            JsonArray saved = JsonParser.parseString(p.getString(listKey, "[]")).getAsJsonArray();
            for (JsonElement e : saved) {
                String url = normalize(e.getAsString());
                if (url != null && !pool.endpoints.contains(url)) pool.endpoints.add(url);
            }
        } catch (Exception ignored) {}
        String saved = normalize(p.getString(currentKey, ""));
        // A saved current is kept only if it is still listed; otherwise the first entry is used,
        // or "" when the list is empty.
        pool.current = (saved != null && pool.endpoints.contains(saved)) ? saved : (pool.endpoints.isEmpty() ? "" : pool.endpoints.get(0));
        pool.resetIfEmpty(defaultFallback);
    }

    public static synchronized String current(boolean isIm) {
        Pool pool = isIm ? im : main;
        // An IM pool with no current defers to the general pool's current, which may itself be
        // empty.
        if (pool.current.isEmpty()) pool = main;
        return pool.current;
    }

    public static synchronized List<String> all() {
        List<String> out = new ArrayList<>();
        for (String s : main.endpoints) if (!out.contains(s)) out.add(s);
        for (String s : im.endpoints) if (!out.contains(s)) out.add(s);
        return out;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("fiss_endpoints", Context.MODE_PRIVATE);
    }

    private static String normalize(String s) {
        if (s == null) return null;
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length()-1);
        if (s.startsWith("https://") && s.length() > 8) return s;
        if (s.startsWith("http://") && s.length() > 7) return s;
        return null;
    }

    public static synchronized List<String> failoverOrder(boolean isIm) {
        Pool pool = isIm ? im : main;
        // An IM pool with no endpoints is ordered from the general pool instead.
        if (pool.endpoints.isEmpty()) pool = main;
        long now = System.currentTimeMillis();
        List<String> order = new ArrayList<>();
        // Example: endpoints [A,B,C], current B, and A marked failed two minutes ago give [B,C,A];
        // after five minutes they give [B,A,C]. Current leads even while it is cooling down.
        if (!pool.current.isEmpty()) order.add(pool.current);
        // Recently failed endpoints are pushed to the end while cooling down
        for (String ep : pool.endpoints) {
            boolean inCool = pool.bad.contains(ep) && (now - pool.badAt < BAD_COOLDOWN);
            if (!order.contains(ep) && !inCool) order.add(ep);
        }
        // Cooling endpoints are still returned, just last, so no listed endpoint is dropped.
        for (String ep : pool.endpoints) if (!order.contains(ep)) order.add(ep);
        // Reached only when the chosen pool has neither a current nor endpoints, leaving the
        // general current as the only candidate.
        if (order.isEmpty() && !main.current.isEmpty()) order.add(main.current);
        return order;
    }

    public static synchronized void markFailed(String endpoint, boolean isIm) {
        Pool pool = isIm ? im : main;
        // The endpoint need not be in the pool. The mark lives in memory only and is never
        // persisted.
        if (!pool.bad.contains(endpoint)) pool.bad.add(endpoint);
        pool.badAt = System.currentTimeMillis();
    }

    public static synchronized void markSuccess(Context c, String endpoint, boolean isIm) {
        Pool pool = isIm ? im : main;
        // Success clears the failure mark. Current moves only to an endpoint the pool already
        // lists, and preferences are written only when current changes.
        pool.bad.remove(endpoint);
        if (!pool.current.equals(endpoint) && pool.endpoints.contains(endpoint)) {
            pool.current = endpoint;
            persist(c);
        }
    }

    public static synchronized void setEndpoints(Context c, List<String> endpoints) {
        setPool(c, main, endpoints, DEFAULT_ENDPOINT);
    }

    public static synchronized void setImEndpoints(Context c, List<String> endpoints) {
        // A null or empty IM list is ignored, so a refresh without IM endpoints keeps the previous
        // ones.
        if (endpoints == null || endpoints.isEmpty()) return;
        setPool(c, im, endpoints, null);
    }

    /**
     * The new order is the normalized, deduplicated input followed by old entries not in it, so
     * known endpoints are kept. For example, old [A,B] with input [C,A,C] becomes [C,A,B]. Input
     * with no valid URL changes nothing.
     */
    private static void setPool(Context c, Pool pool, List<String> endpoints, String fallback) {
        List<String> next = new ArrayList<>();
        if (endpoints != null) {
            for (String s : endpoints) {
                String n = normalize(s);
                if (n != null && !next.contains(n)) next.add(n);
            }
        }
        if (next.isEmpty()) return;
        for (String old : pool.endpoints) if (!next.contains(old)) next.add(old);
        pool.endpoints.clear(); pool.endpoints.addAll(next);
        // Since old entries are kept, current normally survives; it resets to the first entry only
        // when it was empty or not listed.
        if (!pool.endpoints.contains(pool.current)) pool.current = pool.endpoints.isEmpty() ? "" : pool.endpoints.get(0);
        pool.resetIfEmpty(fallback);
        // Both pools are written together, whichever one changed.
        persist(c);
    }

    private static void persist(Context c) {
        SharedPreferences.Editor e = prefs(c).edit();
        e.putString("list", new Gson().toJson(main.endpoints)).putString("current", main.current);
        e.putString("im_list", new Gson().toJson(im.endpoints)).putString("im_current", im.current);
        e.apply();
    }

    private static synchronized boolean shouldRefresh() {
        return System.currentTimeMillis() - lastRefresh > REFRESH_INTERVAL && !refreshing;
    }

    public static void maybeRefresh(final Context context, final String baseUrl) {
        synchronized (EndpointManager.class) {
            // The flag and timestamp are claimed under the lock before any network work, so only
            // one caller starts a fetch. Setting lastRefresh now makes a failed fetch also wait
            // the full interval.
            if (refreshing || !shouldRefresh()) return;
            refreshing = true;
            lastRefresh = System.currentTimeMillis();
        }
        // Client identification goes in the query and headers, and the call uses the dedicated
        // client with its ten-second call timeout.
        String url = baseUrl + ApiConfig.API_PATH + "?action=api_endpoints&app_client=uni-app&client_type=app&app_platform=uni-app&app_key=YOUR_APP_KEY&app_version_code=" + BuildConfig.VERSION_CODE + "&app_version=" + BuildConfig.VERSION_NAME;
        Request req = new Request.Builder().url(url)
            .header("X-FISS-CLIENT", "uni-app")
            .header("X-CLIENT-TYPE", "app")
            .header("X-APP-PLATFORM", "uni-app")
            .build();
        bare.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { synchronized (EndpointManager.class) { refreshing = false; } }
            @Override public void onResponse(Call call, Response response) {
                try {
                    String body = response.body() != null ? response.body().string() : "";
                    JsonObject p = JsonParser.parseString(body).getAsJsonObject();
                    // Only a success status is acted on. data.list is required: a missing or
                    // malformed one throws into the ignored catch and also skips the IM list.
                    if ("success".equals(p.has("status") ? p.get("status").getAsString() : "")) {
                        JsonObject d = p.getAsJsonObject("data");
                        List<String> list = new ArrayList<>();
                        for (JsonElement e : d.getAsJsonArray("list")) list.add(e.getAsString());
                        setEndpoints(context, list);
                        if (d.has("im_list") && d.get("im_list").isJsonArray()) {
                            List<String> imList = new ArrayList<>();
                            for (JsonElement e : d.getAsJsonArray("im_list")) imList.add(e.getAsString());
                            setImEndpoints(context, imList);
                        }
                    }
                } catch (Exception ignored) {}
                finally {
                    // The flag is cleared on every response path, including parse failures, so a
                    // refresh can start again once the interval has passed.
                    if (response.body() != null) response.close();
                    synchronized (EndpointManager.class) { refreshing = false; }
                }
            }
        });
    }
}
