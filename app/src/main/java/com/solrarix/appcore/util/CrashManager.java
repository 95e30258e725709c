/*
 * Writes a caught throwable to the log and, when a Context is given, appends a time-stamped stack
 * trace to crash/crash.log under the app's private files directory. Every failure along the way is
 * swallowed by the outer catch.
 */
package com.solrarix.appcore.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records caught exceptions: logs them and appends them to files/crash/crash.log. Never throws.
 */
public class CrashManager {
    private static final String TAG = "CrashManager";

    public static void collectThrowable(Context context, Throwable throwable) {
        if (throwable == null) {
            return;
        }
        try {
            LogUtil.w(TAG, throwable);
            // Without a context only the log line is written.
            if (context == null) {
                return;
            }
            File dir = new File(context.getFilesDir(), "crash");
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            // The true argument opens the file in append mode, so earlier records are kept;
            // try-with-resources closes the writer even if printing fails.
            try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash.log"), true))) {
                writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                throwable.printStackTrace(writer);
            }
        } catch (Throwable ignored) {
            // recording a crash must never crash
        }
    }
}
