/*
 * Stand-in for com.lidroid.xutils.util.IOUtils (xUtils 2, not served by the registry): closes a
 * cursor, ignoring null and any error.
 */
package com.lidroid.xutils.util;

import android.database.Cursor;

public class IOUtils {
    private IOUtils() {
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
