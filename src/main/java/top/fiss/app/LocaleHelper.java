/*
 * Stores the chosen language tag in the "fiss_settings" preferences and applies it app-wide
 * through AppCompatDelegate. apply() reapplies the saved tag, defaulting to "zh".
 */
package top.fiss.app;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

public final class LocaleHelper {
    private LocaleHelper() {}

    public static void apply(Context context) {
        String tag = context.getSharedPreferences("fiss_settings", Context.MODE_PRIVATE).getString("language", "zh");
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag));
    }

    public static void setLanguage(Context context, String tag) {
        context.getSharedPreferences("fiss_settings", Context.MODE_PRIVATE)
                .edit().putString("language", tag).apply();
        // The locale is applied right away, without waiting for the asynchronous preference write.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag));
    }
}
