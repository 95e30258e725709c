package com.solrarix.appcore.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage folders of the app.
 */
public class SdUtils {

    /**
     * Folder for downloaded APKs, ending with a separator. It lies in the app's external files
     * (or internal files) folder, which the app's FileProvider serves.
     */
    public static String getAppDownloadPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
