/*
 * Keeps the user's favourite videos on the device in a private SharedPreferences file. Full
 * entries are stored as a JSON array string under "items", and their keys as a string set under
 * "ids". Entries are matched by key; toggle and remove rebuild the array, adjust the key set and
 * save both in one apply(). Readers call items() for the entries and ids() for a membership set.
 */
package top.fiss.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

public final class VideoFavorites {
    private VideoFavorites() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("video_favorites", Context.MODE_PRIVATE);
    }

    public static JsonArray items(Context context) {
        try {
            // Stored text that is unparseable or not an array yields an empty array instead of an
            // exception.
            JsonElement element = JsonParser.parseString(prefs(context).getString("items", "[]"));
            return element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
        } catch (Exception ignored) {
            return new JsonArray();
        }
    }

    public static Set<String> ids(Context context) {
        // The stored set is copied before any change, as Android requires for sets returned by
        // getStringSet. Keys found in the entries are merged in, so the set covers both records.
        Set<String> result = new HashSet<>(prefs(context).getStringSet("ids", new HashSet<>()));
        for (JsonElement element : items(context)) {
            if (element.isJsonObject()) {
                String key = ApiCallback.text(element.getAsJsonObject(), "key");
                if (!key.isEmpty()) {
                    result.add(key);
                }
            }
        }
        return result;
    }

    /**
     * Removes every entry with this key, duplicates included, or appends a new entry if none
     * matched. Returns true when the video was added and false when it was removed.
     */
    public static boolean toggle(Context context, String key, String id, String title, String url, String ticket) {
        JsonArray source = items(context);
        JsonArray updated = new JsonArray();
        boolean removed = false;
        for (JsonElement element : source) {
            if (element.isJsonObject() && key.equals(ApiCallback.text(element.getAsJsonObject(), "key"))) {
                removed = true;
                continue;
            }
            updated.add(element);
        }
        if (!removed) {
            JsonObject item = new JsonObject();
            item.addProperty("key", key);
            item.addProperty("id", id);
            item.addProperty("title", title);
            item.addProperty("url", url);
            item.addProperty("ticket", ticket);
            updated.add(item);
        }
        Set<String> ids = ids(context);
        if (removed) {
            ids.remove(key);
        } else {
            ids.add(key);
        }
        // Both values go in one edit, and apply() saves them asynchronously.
        prefs(context).edit().putString("items", updated.toString()).putStringSet("ids", ids).apply();
        return !removed;
    }

    public static void remove(Context context, String key) {
        JsonArray updated = new JsonArray();
        for (JsonElement element : items(context)) {
            if (element.isJsonObject() && key.equals(ApiCallback.text(element.getAsJsonObject(), "key"))) {
                continue;
            }
            updated.add(element);
        }
        Set<String> ids = ids(context);
        ids.remove(key);
        prefs(context).edit().putString("items", updated.toString()).putStringSet("ids", ids).apply();
    }
}
