/*
 * Static helpers that read the API's JSON leniently, mostly returning defaults instead of
 * throwing. parsePosts turns a response's data.list into Post objects, trying alternate key names
 * for several fields. allMedia resolves a post's media URLs from one of three possible fields. The
 * other helpers read typed values with fallbacks, format point amounts, and pull the error message
 * out of a failed Retrofit response.
 */
package top.fiss.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public final class JsonApi {
    private JsonApi() {}

    public static List<Post> parsePosts(JsonObject res) {
        List<Post> posts = new ArrayList<>();
        // A null response, or a data or list field that is missing or of the wrong type, yields an
        // empty list. Non-object items are skipped.
        if (res == null || !res.has("data") || !res.get("data").isJsonObject()) return posts;
        JsonObject data = res.getAsJsonObject("data");
        JsonElement el = data.get("list");
        if (el == null || !el.isJsonArray()) return posts;
        for (JsonElement item : el.getAsJsonArray()) {
            if (!item.isJsonObject()) continue;
            JsonObject c = item.getAsJsonObject();
            String mediaType = str(c, "media_type", "");
            List<String> allMedia = allMedia(c);
            String firstMediaUrl = allMedia.isEmpty() ? "" : allMedia.get(0);
            String videoUrl = str(c, "video_url", "");
            // A video post with no "video_url" uses its first media URL instead.
            if (videoUrl.isEmpty() && "video".equals(mediaType)) videoUrl = firstMediaUrl;
            // Tries "cover", then "cover_url", then "video_cover", then uses an empty string.
            String cover = str(c, "cover", str(c, "cover_url", str(c, "video_cover", "")));
            posts.add(new Post(
                    str(c, "id", str(c, "post_id", "")),
                    str(c, "nickname", "FISS User"),
                    str(c, "avatar", str(c, "avatar_url", "")),
                    str(c, "content", ""),
                    num(c, "likes"),
                    num(c, "comments"),
                    num(c, "views"),
                    str(c, "createdAt", str(c, "created_at", "")),
                    mediaType,
                    allMedia,
                    firstMediaUrl,
                    videoUrl,
                    cover,
                    str(c, "watch_ticket", ""),
                    num(c, "hot_level")
            ));
        }
        return posts;
    }

    public static String firstMedia(JsonObject c) {
        List<String> list = allMedia(c);
        return list.isEmpty() ? "" : list.get(0);
    }

    /**
     * Tries three sources in order and reads a later one only when the earlier ones gave nothing:
     * the "media" array, the "images" array, then the "media_json" string parsed as a JSON array.
     * Null elements are skipped. For example, media [] and images ["a"] give ["a"].
     */
    public static List<String> allMedia(JsonObject c) {
        List<String> list = new ArrayList<>();
        JsonElement medias = c.get("media");
        if (medias != null && medias.isJsonArray()) {
            for (JsonElement e : medias.getAsJsonArray()) if (!e.isJsonNull()) list.add(e.getAsString());
        }
        JsonElement images = c.get("images");
        if (list.isEmpty() && images != null && images.isJsonArray()) {
            for (JsonElement e : images.getAsJsonArray()) if (!e.isJsonNull()) list.add(e.getAsString());
        }
        String mediaJson = str(c, "media_json", "");
        if (list.isEmpty() && !mediaJson.isEmpty()) {
            try {
                JsonElement parsed = JsonParser.parseString(mediaJson);
                if (parsed.isJsonArray()) for (JsonElement e : parsed.getAsJsonArray()) if (!e.isJsonNull()) list.add(e.getAsString());
            } catch (Exception ignored) {}
        }
        return list;
    }

    public static String str(JsonObject o, String k, String d) {
        JsonElement e = o.get(k);
        // A missing key or a JSON null returns the default.
        return e == null || e.isJsonNull() ? d : e.getAsString();
    }
    public static int num(JsonObject o, String k) {
        // A missing or non-numeric value gives 0.
        try { return o.has(k) ? o.get(k).getAsInt() : 0; } catch (Exception e) { return 0; }
    }
    public static double numberVal(JsonObject o, String k, double d) {
        try { return o.has(k) ? o.get(k).getAsDouble() : d; } catch (Exception e) { return d; }
    }

    public static String formatPointText(double value) {
        // Values within 0.0001 of a whole number print without decimals, so 5.00003 gives "5".
        // Other values get two decimals, so 12.5 gives "12.50". Locale.US keeps the decimal point
        // a dot.
        if (Math.abs(value - Math.rint(value)) < 0.0001d) return String.valueOf((int) Math.rint(value));
        return String.format(Locale.US, "%.2f", value);
    }
    public static boolean boolVal(JsonObject o, String k, boolean d) {
        // A missing key makes o.get return null, and the resulting exception falls through to the
        // default.
        try { return o.get(k).getAsBoolean(); } catch (Exception e) { return d; }
    }
    public static JsonObject bodyData(JsonObject o) {
        // Returns a new empty object rather than null, so callers can read fields directly.
        return o != null && o.has("data") && o.get("data").isJsonObject() ? o.getAsJsonObject("data") : new JsonObject();
    }
    public static String errMsg(Response<JsonObject> res, String d) {
        try {
            if (res.errorBody() != null) {
                JsonObject o = JsonParser.parseString(res.errorBody().string()).getAsJsonObject();
                String m = str(o, "message", "");
                if (!m.isEmpty()) return m;
            }
        } catch (Exception ignored) {}
        // Reached when there is no error body, the body cannot be parsed, or it has no "message";
        // the text then comes from the HTTP status code.
        return ApiCallback.statusMessage(res.code());
    }
}
