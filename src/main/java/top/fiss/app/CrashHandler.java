/*
 * Installed as the process-wide default uncaught-exception handler, it writes each crash report to
 * a log file under the app's files directory. It then passes the exception on to the handler it
 * replaced. install wraps whatever handler was set before, persist builds and writes the report,
 * and trim keeps the folder to the newest MAX_FILES logs.
 */
package top.fiss.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 全局未捕获异常收集器。
 *
 * 未被接住的异常都走这里：
 *   1) 把异常 stacktrace + 设备信息落盘到 {@code filesDir/crashes/crash_<ts>.log}
 *   2) 调原先的 default handler 让进程按预期走完崩溃流程（不吞异常）
 *
 * 日志只存本地，最多保留最近的 {@link #MAX_FILES} 个文件。
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String DIR = "crashes";
    private static final int MAX_FILES = 20;

    private final Thread.UncaughtExceptionHandler delegate;
    private final Context appContext;

    private CrashHandler(Context context, Thread.UncaughtExceptionHandler delegate) {
        this.appContext = context.getApplicationContext();
        this.delegate = delegate;
    }

    public static void install(Context context) {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Skips wrapping when a CrashHandler is already the default, so a second call cannot chain
        // it to itself and log each crash twice.
        if (old instanceof CrashHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, old));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Any failure while saving the report is swallowed, so the previous handler still receives
        // the crash on the next line.
        try { persist(thread, throwable); } catch (Throwable ignored) { /* never crash inside crash handler */ }
        if (delegate != null) delegate.uncaughtException(thread, throwable);
    }

    private void persist(Thread thread, Throwable throwable) {
        File dir = new File(appContext.getFilesDir(), DIR);
        // If the folder is missing and cannot be created, the crash is not recorded.
        if (!dir.exists() && !dir.mkdirs()) return;
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // File names have one-second resolution. Two crashes in the same second share a file, and
        // append mode keeps both reports.
        File file = new File(dir, "crash_" + ts + ".log");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("time    : " + new Date());
        pw.println("thread  : " + (thread == null ? "?" : thread.getName()));
        pw.println("device  : " + Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")");
        pw.println("version : " + versionName());
        pw.println();
        throwable.printStackTrace(pw);
        pw.flush();
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(sw.toString());
        } catch (Exception ignore) {
            return;
        }
        // Trimming runs only after a successful write, since a failed write returns early.
        trim(dir);
    }

    private String versionName() {
        try {
            PackageInfo info = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (Exception ignored) {
            // Falls back to the build-time version name when the package lookup fails.
            return BuildConfig.VERSION_NAME;
        }
    }

    private void trim(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= MAX_FILES) return;
        // Files are sorted oldest first by modification time, so with 23 files the loop deletes
        // the 3 oldest and keeps 20.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length - MAX_FILES; i++) files[i].delete();
    }
}
