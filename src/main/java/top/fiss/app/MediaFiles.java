package top.fiss.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Copies user-selected Android content URIs into the app cache. */
public final class MediaFiles {
    private MediaFiles() {
    }

    /**
     * Copies the content into a new cache file named with the current millis and a sanitised name.
     * For example, "my photo (1).jpg" becomes "<millis>_my_photo__1_.jpg". The caller owns the
     * file afterwards.
     */
    public static File copyToCache(Context context, Uri uri, String fallbackName) throws Exception {
        String displayName = displayName(context, uri);
        String name = displayName == null || displayName.isEmpty() ? fallbackName : displayName;
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + name.replaceAll("[^a-zA-Z0-9._-]", "_"));
        try (InputStream input = context.getContentResolver().openInputStream(uri); FileOutputStream output = new FileOutputStream(file)) {
            // openInputStream may return null. By this point the output file has already been
            // created; the catch below deletes it.
            if (input == null) {
                throw new IllegalArgumentException("无法读取所选文件");
            }
            byte[] buffer = new byte[8192];
            for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // An empty or partial copy is removed before the caller hears of the failure.
            file.delete();
            throw e;
        }
        return file;
    }

    public static String mimeType(Context context, Uri uri, String fallback) {
        String type = context.getContentResolver().getType(uri);
        return type == null || type.isEmpty() ? fallback : type;
    }

    /**
     * Returns "" when no name can be read. Query errors are swallowed so that the caller falls
     * back to its own name. A null column value is also handled by the caller.
     */
    private static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
