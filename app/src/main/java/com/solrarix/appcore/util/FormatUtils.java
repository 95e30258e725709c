package com.solrarix.appcore.util;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Human-readable sizes.
 */
public class FormatUtils {

    /**
     * e.g. 1536000 gives "1.5 MB" (in the locale's format).
     */
    public static String formatSize(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }
}
