/*
 * Reports the installed build to the server and checks for a newer one. check asks the
 * "app_update" endpoint, compares its versionCode with BuildConfig.VERSION_CODE and, for an APK
 * update, shows a dialog whose confirm button starts UpdateActivity with the update fields as
 * extras. download streams an APK into app-private storage on a worker thread, posts progress to
 * the UI thread, checks an optional SHA-256 and hands the file to the system installer. The class
 * keeps no state; everything comes from arguments or the JSON.
 */
package top.fiss.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AppUpdater {
    /**
     * Static-only helper; the private constructor blocks instantiation.
     */
    private AppUpdater() {
    }

    /**
     * Both callbacks are empty, so a failed report is dropped with no retry and no status change.
     */
    public static void reportVersion() {
        ApiClient.post("app_version_report", ApiClient.params(
                "version_code", String.valueOf(BuildConfig.VERSION_CODE),
                "version_name", BuildConfig.VERSION_NAME
        )).enqueue(new ApiCallback() {
            @Override public void onError(String message) {
            }

            @Override public void onSuccess(JsonObject json, String message) {
            }
        });
    }

    /**
     * silent only hides the up-to-date and error texts; the checking status and the update dialog
     * still appear. status may be null because setStatus ignores null.
     */
    public static void check(Activity activity, TextView status, boolean silent) {
        setStatus(status, "正在检查更新...");
        ApiClient.get("app_update", null).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject json, String message) {
                boolean enabled = bool(json, "enabled");
                int remoteVersion = intValue(json, "versionCode");
                // A disabled flag, a missing versionCode (read as 0) or a code not above the
                // installed one all stop here; remote 12 against installed 12 counts as current.
                if (!enabled || remoteVersion <= BuildConfig.VERSION_CODE) {
                    if (!silent) setStatus(status, "当前已是最新版本");
                    return;
                }
                String url = text(json, "downloadUrl");
                String type = text(json, "type");
                // An explicit "apk" type or a URL containing ".apk" passes; anything else gets an
                // explanatory dialog instead of an install attempt.
                if (!isApkUpdate(type, url)) {
                    showMessage(activity, status, "暂不支持的更新包", "当前原生 Android 版只能直接安装 APK。请在后台上传 APK 更新包，或将更新类型设置为 apk。");
                    return;
                }
                String version = text(json, "versionName");
                String notes = text(json, "notes");
                boolean force = bool(json, "force");
                // The title falls back to the numeric code when versionName is empty, and the
                // message falls back to a default prompt when notes is empty.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("发现新版本 " + (version.isEmpty() ? remoteVersion : version))
                        .setMessage(notes.isEmpty() ? "是否立即下载并安装？" : notes)
                        .setPositiveButton("立即更新", (dialog, which) -> openUpdatePage(activity, json, url));
                // A forced update gets no negative button, though the dialog stays cancelable
                // because setCancelable is not called.
                if (!force) builder.setNegativeButton("稍后", null);
                builder.show();
                setStatus(status, "有新版本可用");
            }

            @Override
            public void onError(String message) {
                if (!silent) setStatus(status, message);
            }
        });
    }

    /**
     * Must run on the UI thread, since it builds views and shows a dialog before starting the
     * worker; only the worker's success or failure path dismisses the non-cancelable dialog.
     */
    static void download(Activity activity, TextView status, JsonObject json, String url) {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(activity, 18);
        container.setPadding(padding, padding, padding, padding / 2);
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        TextView progressText = new TextView(activity);
        progressText.setText(R.string.status_prepare_download);
        progressText.setTextColor(0xFF2563EB);
        progressText.setTextSize(13);
        progressText.setGravity(Gravity.CENTER);
        progressText.setPadding(0, dp(activity, 10), 0, 0);
        container.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 8)
        ));
        container.addView(progressText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("下载更新")
                .setView(container)
                .setCancelable(false)
                .show();
        setStatus(status, status.getContext().getString(R.string.status_downloading_update));
        // Network and file work run on a plain thread; every view change inside goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                // The fixed file name means each download overwrites the previous APK.
                File target = new File(new File(activity.getFilesDir(), "updates"), "fiss-update.apk");
                File parent = target.getParentFile();
                if (parent != null) {
                    //noinspection ResultOfMethodCallIgnored
                    parent.mkdirs();
                }
                // execute() blocks, which is why this runs off the main thread; an IOException
                // falls through to the catch below.
                Response response = FissApplication.get().http()
                        .newCall(new Request.Builder().url(url).build()).execute();
                try (Response autoClosed = response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IllegalStateException("下载失败，请稍后重试");
                    }
                    ResponseBody body = response.body();
                    // contentLength is -1 when the server sends no length, which updateProgress
                    // shows as an indeterminate bar with a KB count.
                    long contentLength = body.contentLength();
                    try (InputStream input = body.byteStream(); FileOutputStream output = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        long total = 0;
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                            total += read;
                            // Copied into an effectively final local so the lambda captures this
                            // chunk's total; one UI post is queued per read.
                            long downloaded = total;
                            activity.runOnUiThread(() -> updateProgress(progressBar, progressText, downloaded, contentLength));
                        }
                    }
                }
                // Checked after the streams close, so the length counts every written byte.
                if (target.length() <= 0) throw new IllegalStateException("更新文件为空");
                String expectedHash = text(json, "sha256");
                // Skipped when the server sends no sha256; the case-insensitive compare accepts
                // uppercase hex against the lowercase result of sha256.
                if (!expectedHash.isEmpty() && !expectedHash.equalsIgnoreCase(sha256(target))) {
                    throw new IllegalStateException("更新文件校验失败");
                }
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    installApk(activity, status, target);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    showMessage(activity, status, "更新失败", updateError(e));
                });
            }
        }).start();
    }

    /**
     * Missing keys become empty strings through text and false through bool.
     */
    private static void openUpdatePage(
            Activity activity,
            JsonObject json,
            String url
    ) {
        Intent intent = new Intent(activity, UpdateActivity.class);
        intent.putExtra("type", text(json, "type"));
        intent.putExtra("url", url);
        intent.putExtra("sha256", text(json, "sha256"));
        intent.putExtra("version", text(json, "versionName"));
        intent.putExtra("notes", text(json, "notes"));
        intent.putExtra("force", bool(json, "force"));
        activity.startActivity(intent);
    }

    private static void updateProgress(ProgressBar progressBar, TextView progressText, long downloaded, long contentLength) {
        if (contentLength > 0) {
            // 3,500,000 of 7,000,000 bytes gives 50; the clamp keeps a body longer than its
            // declared length at 100.
            int value = (int) Math.min(100, Math.max(0, downloaded * 100 / contentLength));
            progressBar.setIndeterminate(false);
            progressBar.setProgress(value);
            progressText.setText("已下载 " + value + "%");
        } else {
            progressBar.setIndeterminate(true);
            // Math.max shows at least 1 KB, so 500 bytes display as 1 KB.
            progressText.setText("已下载 " + Math.max(1L, downloaded / 1024L) + " KB");
        }
    }

    /**
     * Only the empty-file and checksum messages pass through; any other text, such as network
     * errors, becomes the generic retry message.
     */
    private static String updateError(Exception e) {
        String message = e == null ? "" : e.getMessage();
        return message == null || message.trim().isEmpty()
                ? "更新下载失败，请检查网络后重试"
                : message.contains("更新文件为空") || message.contains("更新文件校验失败")
                ? message
                : "更新下载失败，请检查网络后重试";
    }

    private static void installApk(Activity activity, TextView status, File file) {
        try {
            // From Android O the per-app unknown-sources grant is required; without it the user is
            // sent to settings and must check again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(settings);
                setStatus(status, "请允许安装未知应用后重新检查更新");
                return;
            }
            // The authority must match a FileProvider in the manifest whose paths cover
            // files/updates, or getUriForFile throws and the generic catch reports failure.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
            setStatus(status, "已打开安装程序");
        } catch (ActivityNotFoundException e) {
            showMessage(activity, status, "安装失败", "系统不支持安装 APK");
        } catch (Exception e) {
            showMessage(activity, status, "安装失败", "打开安装程序失败");
        }
    }

    private static boolean isApkUpdate(String type, String url) {
        // && binds tighter than ||, so the url is only examined when type is not "apk", and a null
        // url then gives false.
        return "apk".equalsIgnoreCase(type) || url != null && url.toLowerCase().contains(".apk");
    }

    /**
     * Reads in 8 KB chunks so the whole APK is never held in memory.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder();
        // Formatter adds 256 to negative bytes for %x, so each byte yields exactly two lowercase
        // digits, 64 in all.
        for (byte value : digest.digest()) builder.append(String.format("%02x", value));
        return builder.toString();
    }

    /**
     * The message also goes to the status view, so it stays visible after the dialog closes.
     */
    private static void showMessage(Activity activity, TextView status, String title, String message) {
        setStatus(status, message);
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("知道了", null).show();
    }

    /**
     * Missing keys, JSON null or values Gson cannot read as boolean give false instead of
     * throwing.
     */
    private static boolean bool(JsonObject json, String key) {
        try { return json.has(key) && json.get(key).getAsBoolean(); } catch (Exception e) { return false; }
    }

    /**
     * An absent or unreadable value becomes 0, which is not above any positive installed version
     * code.
     */
    private static int intValue(JsonObject json, String key) {
        try { return json.has(key) ? json.get(key).getAsInt() : 0; } catch (Exception e) { return 0; }
    }

    private static String text(JsonObject json, String key) { return ApiCallback.text(json, key); }

    private static void setStatus(TextView status, String message) {
        if (status != null) status.setText(message == null ? "" : message);
    }

    /**
     * Rounds to whole pixels: 18 dp at density 2.75 is 49.5, giving 50 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
