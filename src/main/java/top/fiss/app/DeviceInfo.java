/*
 * Builds an ordered key/value description of this device. The id comes from ANDROID_ID when that
 * is at least 10 characters long. Otherwise it comes from a generated value kept in private
 * preferences, so later calls return the same one.
 */
package top.fiss.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class DeviceInfo {
    private DeviceInfo(){}

    public static Map<String, String> values(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() < 10) {
            // Fall back to a locally stored generated id when ANDROID_ID is unusable
            SharedPreferences prefs = context.getSharedPreferences("fiss_device", Context.MODE_PRIVATE);
            id = prefs.getString("id", "");
            if (id == null || id.length() < 10) {
                id = "fiss-" + UUID.randomUUID();
                prefs.edit().putString("id", id).apply();
            }
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("device_id", id);
        m.put("device_platform", "android");
        m.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
        m.put("device_os_version", Build.VERSION.RELEASE);
        m.put("device_app_version", BuildConfig.VERSION_NAME);
        m.put("is_simulator", "0");
        // The source is taken from the prefix the generated id carries, so a stored generated id
        // reports "generated" and a system id reports "android_id".
        m.put("device_source", id.startsWith("fiss-") ? "generated" : "android_id");
        return m;
    }
}
