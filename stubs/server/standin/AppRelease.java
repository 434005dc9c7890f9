// Part of the API stand-in (see ApiServer): the app's published releases, oldest first, seeded
// with the installed 1.0.43. app_update offers the newest one when its version code is above the
// app_version_code the app sends (with the URL where the stand-in serves its package and the
// package's SHA-256) and lists them all as history; app_version_report keeps what clients report.
// A test publishes a newer release with server.releases.publish(...).
package standin;

import static standin.ApiServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ApiServer.Upload;
import standin.ApiServer.User;

public final class AppRelease {
    private final ApiServer s;
    final List<JsonObject> releases = new CopyOnWriteArrayList<>();
    /** The version reports received: user_id (0 when logged out), version_code, version_name. */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();

    private AppRelease(ApiServer s) {
        this.s = s;
    }

    static AppRelease register(ApiServer s) {
        AppRelease a = new AppRelease(s);
        a.releases.add(obj("versionCode", 143, "versionName", "1.0.43", "notes", "原生 Android 版上线。", "force", false,
                "type", "apk", "downloadUrl", "", "sha256", "", "created_at", Community.now()));
        s.on("app_update", r -> {
            JsonObject latest = a.releases.get(a.releases.size() - 1);
            JsonObject out = latest.get("versionCode").getAsInt() > r.integer("app_version_code") ? latest.deepCopy() : obj();
            out.addProperty("enabled", out.has("versionCode"));
            JsonArray history = new JsonArray();
            for (JsonObject release : a.releases) history.add(obj("versionName", release.get("versionName"),
                    "notes", release.get("notes"), "created_at", release.get("created_at")));
            out.add("history", history);
            return out;
        });
        s.on("app_version_report", r -> {
            User u = r.userOrNull();
            a.reports.add(obj("user_id", u == null ? 0 : u.id, "version_code", r.integer("version_code"), "version_name", r.str("version_name")));
            return obj();
        });
        return a;
    }

    /** Publishes a release whose package the stand-in serves; returns it as app_update offers it. */
    public JsonObject publish(int versionCode, String versionName, String notes, boolean force, byte[] apk) throws Exception {
        String url = s.store(new Upload("fiss-" + versionName + ".apk", "application/vnd.android.package-archive", apk));
        JsonObject release = obj("versionCode", versionCode, "versionName", versionName, "notes", notes, "force", force, "type", "apk",
                "downloadUrl", url, "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)),
                "created_at", Community.now());
        releases.add(release);
        return release;
    }
}
