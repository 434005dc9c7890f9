/*
 * Presents an available update and starts the download at once, using the URL and checksum from
 * the intent. The sha256 extra is wrapped in a JsonObject, the form AppUpdater.download receives.
 * The button reruns the same start step after a failure.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

/**
 * The update page AppUpdater opens: the new version and its notes, then the package is
 * downloaded, checked and handed to the installer by AppUpdater.download.
 */
public class UpdateActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        JsonObject json = new JsonObject();
        json.addProperty("sha256", intent.getStringExtra("sha256"));
        LinearLayout root = page();
        root.addView(pageHeader("APP UPDATE", "发现新版本 " + intent.getStringExtra("version"), intent.getStringExtra("notes")));
        TextView status = txt("", 13, getColor(R.color.fiss_blue));
        root.addView(status, lpMargin(0, 0, 0, dp(16)));
        MaterialButton download = bluePill("立即更新");
        root.addView(download, lp(MATCH_PARENT, dp(48)));
        setContentView(root);
        Runnable start = () -> {
            // A missing or empty URL only shows an error; no download starts.
            if (url == null || url.isEmpty()) status.setText(R.string.error_update_url_empty);
            else AppUpdater.download(this, status, json, url);
        };
        download.setOnClickListener(v -> start.run());
        // A forced update cannot be left with back.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(intent.getBooleanExtra("force", false)) {
            @Override public void handleOnBackPressed() {
            }
        });
        // Runs once on open, so the download begins without a tap.
        start.run();
    }
}
