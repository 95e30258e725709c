/*
 * Opens the system chooser for sending plain text, with the title used both as the subject and as
 * the chooser heading.
 */
package com.solrarix.appcore.util;

import android.content.Context;
import android.content.Intent;

/**
 * The system share sheet.
 */
public class ShareUtil {

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, title);
        // NEW_TASK lets a non-activity context, such as the application, start the chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
