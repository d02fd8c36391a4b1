package com.baidu.appx.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * The app's cache folder once initialize has set the app context; before that the process's
     * temporary folder, which Android points at the same cache folder.
     */
    public static String getCacheDirPath() {
        return getCacheDirPath(PackageUtil.getAppContext());
    }

    public static String getCacheDirPath(Context context) {
        File dir = (context != null) ? context.getCacheDir() : null;
        return (dir != null) ? dir.getAbsolutePath() : System.getProperty("java.io.tmpdir");
    }

    /**
     * Writes the whole stream to path, creating its folder, and closes the stream. A null stream
     * throws.
     */
    public static void saveStream(String path, InputStream stream) throws Exception {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        boolean saved = false;
        try {
            copy(stream, out);
            saved = true;
        } finally {
            closeQuietly(out);
            closeQuietly(stream);
            if (!saved) {
                file.delete();
            }
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copy(stream, bos);
        return bos.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The external storage root, or null when no card is mounted.
     */
    public static String getSdCardPath() {
        return isExternalStorageAvailable() ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
    }

    public static String getLogDir() {
        return getSdCardPath();
    }

    /**
     * The app's external files folder, or its cache folder when there is none.
     */
    public static String getExternalDir(Context context) {
        if (context == null) {
            context = PackageUtil.getAppContext();
        }
        File dir = (context != null && isExternalStorageAvailable()) ? context.getExternalFilesDir(null) : null;
        return dir != null ? dir.getAbsolutePath() : getCacheDirPath(context);
    }

    /**
     * A file: uri gives its path; a content: uri the _data column of its row, or null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
