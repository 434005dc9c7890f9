package top.fiss.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** Settings: password, agreement, version and logout. */
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.settings_back).setOnClickListener(v -> finish());
        findViewById(R.id.settings_password).setOnClickListener(v -> startActivity(new Intent(this, ChangePasswordActivity.class)));
        findViewById(R.id.settings_agreement).setOnClickListener(v -> startActivity(new Intent(this, AgreementActivity.class)));
        ((TextView) findViewById(R.id.settings_version)).setText("当前版本 " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        // Back to the Mine tab, which then shows the logged-out state.
        findViewById(R.id.settings_logout).setOnClickListener(v -> AuthManager.logout((authenticated, message) -> {
            startActivity(new Intent(this, MainActivity.class).putExtra("initial_tab", 4)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        }));
    }
}
