/*
 * Checks the app's update flow against the local ApiServer: the settings screen's manual check and
 * release history, the prompt MainActivity shows at start, and UpdateActivity's download, SHA-256
 * check and hand-off to the package installer. Each test publishes a release through
 * server.releases, drives the screens with Robolectric and waits on the main looper for the
 * replies. The app reports its own version code to the server (143 here), so a release published
 * as 144 is newer, while with nothing published the check says the app is current.
 */
package top.fiss.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class AppUpdateTest extends AppTest {
    /**
     * The bytes served as the package; the download is compared against this same array, so what
     * is published and what is asserted stay in step.
     */
    private static final byte[] APK = "FISS 1.0.44 package".getBytes();

    /**
     * The path UpdateActivity saves the download to, under the app's files dir; reading it back
     * proves the saved file matches what was served.
     */
    private File apk(UpdateActivity page) {
        return new File(page.getFilesDir(), "updates/fiss-update.apk");
    }

    @Test
    public void settingsCheckSaysLatestAndListsTheHistory() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        root.findViewById(R.id.settings_update).performClick();
        // The check is a network call whose reply is handled on the main looper, hence waitFor
        // rather than a direct assertion.
        waitFor(() -> text(root, R.id.settings_status).equals("当前已是最新版本"));
        root.findViewById(R.id.settings_history).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1.0.43"));
    }

    @Test
    public void newerReleaseIsOfferedAtStartDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        // 144 is one above the 143 the app reports, so it is offered; the false flag leaves it
        // optional, unlike the forced release in the next test.
        server.releases.publish(144, "1.0.44", "修复若干问题", false, APK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The version report and the prompt arrive as separate replies, so both are waited for
        // before reading the report.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !server.releases.reports.isEmpty());
        assertEquals(143, server.releases.reports.get(0).get("version_code").getAsInt());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the started activity has been recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), open.getComponent().getClassName());

        UpdateActivity page = Robolectric.buildActivity(UpdateActivity.class, open).setup().get();
        View root = page.getWindow().getDecorView();
        // Installs from unknown sources are not yet allowed here, so the page first asks for that
        // permission and opens its settings screen; granting it below lets the retry go on to the
        // download.
        waitFor(() -> findText(root, "请允许安装未知应用") != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(page).getNextStartedActivity().getAction());
        shadowOf(page.getPackageManager()).setCanRequestPackageInstalls(true);
        findText(root, "立即更新").performClick();
        waitFor(() -> findText(root, "已打开安装程序") != null);
        Intent install = shadowOf(page).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over as a content URI from the app's FileProvider, not as a raw
        // file path.
        assertEquals("top.fiss.app.fileprovider", install.getData().getAuthority());
        assertArrayEquals(APK, Files.readAllBytes(apk(page).toPath()));
    }

    @Test
    public void wrongChecksumOrEmptyUrlIsRefusedAndAForcedUpdateStays() throws Exception {
        // The real download URL is used so the download succeeds and only the checksum "00ff"
        // fails.
        String url = server.releases.publish(144, "1.0.44", "", true, APK).get("downloadUrl").getAsString();
        UpdateActivity page = Robolectric.buildActivity(UpdateActivity.class, new Intent()
                .putExtra("url", url).putExtra("sha256", "00ff").putExtra("force", true)).setup().get();
        View root = page.getWindow().getDecorView();
        waitFor(() -> findText(root, "更新文件校验失败") != null);
        assertNull(shadowOf(page).getNextStartedActivity());
        // A forced update ignores Back, so the page stays open.
        page.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(page.isFinishing());

        // An empty URL shows its error string without starting any download.
        UpdateActivity empty = Robolectric.buildActivity(UpdateActivity.class, new Intent().putExtra("url", "")).setup().get();
        assertNotNull(findText(empty.getWindow().getDecorView(), empty.getString(R.string.error_update_url_empty)));
    }
}
