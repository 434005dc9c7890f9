/*
 * Holds one profile JSON object in static memory with a five-minute lifetime: get honors the
 * expiry, peek ignores age, put ignores null, clear empties it.
 */
package top.fiss.app;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

public final class ProfileCache {
    private static final long TTL_MS = 5 * 60 * 1000;
    private static JsonObject cached;
    private static long fetchedAt;

    private ProfileCache() {}

    @Nullable
    public static JsonObject get() {
        if (cached == null) return null;
        // TTL_MS is 300000 ms; expired data stays reachable through peek.
        if (System.currentTimeMillis() - fetchedAt > TTL_MS) return null;
        return cached;
    }

    @Nullable
    public static JsonObject peek() {
        return cached;
    }

    public static void put(@Nullable JsonObject data) {
        if (data == null) return;
        cached = data;
        fetchedAt = System.currentTimeMillis();
    }

    public static void clear() {
        cached = null;
        fetchedAt = 0;
    }
}
