package com.baidu.appx.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class StringUtil {
    public static boolean isEmpty(@Nullable String string) {
        return string == null || string.isEmpty();
    }

    @NonNull
    public static String nullToEmpty(@Nullable String string) {
        return string == null ? "" : string;
    }

    /**
     * separator is an int, so char literals pass directly. For example, ("a/b.c", '.', true) gives
     * ".c". Returns "" when str is empty or has no separator.
     */
    @NonNull
    public static String substringAfterLast(@Nullable String str, int separator, boolean includeSeparator) {
        if (isEmpty(str)) {
            return "";
        }

        int pos = str.lastIndexOf(separator);
        if (pos < 0 || pos >= str.length())
            return "";

        return str.substring(pos + (includeSeparator ? 0 : 1));
    }

    @NonNull
    public static String getFileName(@Nullable String path) {
        return substringAfterLast(path, '/', false);
    }

    /**
     * The result keeps the dot when includeDot is set. A lone trailing dot is rejected by the
     * length check, so "img.png" gives ".png" (or "png") and "file." gives "".
     */
    @NonNull
    public static String getExtension(@Nullable String path, boolean includeDot) {
        String ext = substringAfterLast(path, '.', true);
        return ext.length() > 1 ? (includeDot ? ext : ext.substring(1)) : "";
    }
}
