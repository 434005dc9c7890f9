/*
 * Wires the settings rows to their screens and actions, shows the build's version name and code,
 * and returns to MainActivity on logout. The update row delegates to AppUpdater, with the status
 * line for progress. The history row fetches app_update on every tap and shows its entries in one
 * message dialog.
 */
package top.fiss.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Settings: password, agreement, update check and history, version and logout. */
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.settings_back).setOnClickListener(v -> finish());
        findViewById(R.id.settings_password).setOnClickListener(v -> startActivity(new Intent(this, ChangePasswordActivity.class)));
        findViewById(R.id.settings_agreement).setOnClickListener(v -> startActivity(new Intent(this, AgreementActivity.class)));
        TextView status = findViewById(R.id.settings_status);
        findViewById(R.id.settings_update).setOnClickListener(v -> AppUpdater.check(this, status, false));
        findViewById(R.id.settings_history).setOnClickListener(v -> ApiClient.get("app_update", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject data, String message) {
                StringBuilder lines = new StringBuilder();
                // Each entry becomes version and date on one line with the notes below, and a
                // blank line separates entries; trim drops the trailing blank lines.
                if (data.has("history") && data.get("history").isJsonArray()) for (JsonElement el : data.getAsJsonArray("history")) {
                    JsonObject item = el.getAsJsonObject();
                    lines.append(text(item, "versionName")).append("  ").append(text(item, "created_at")).append('\n').append(text(item, "notes")).append("\n\n");
                }
                // An absent or empty history shows no records instead of an empty dialog.
                showMessage(getString(R.string.settings_update_history), lines.length() == 0 ? getString(R.string.status_no_records) : lines.toString().trim());
            }
            @Override public void onError(String message) { status.setText(message); }
        }));
        ((TextView) findViewById(R.id.settings_version)).setText("当前版本 " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        // Back to the Mine tab, which then shows the logged-out state.
        findViewById(R.id.settings_logout).setOnClickListener(v -> AuthManager.logout((authenticated, message) -> {
            // Clear-top with single-top reuses the existing MainActivity, whose onNewIntent then
            // selects tab 4.
            startActivity(new Intent(this, MainActivity.class).putExtra("initial_tab", 4)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        }));
    }
}
