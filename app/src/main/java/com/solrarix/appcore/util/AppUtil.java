/*
 * Static helpers that ask the package manager for this app's or an APK file's name and version,
 * check and open notification settings, and end the app. The two version getters share
 * packageInfo, which turns a lookup failure into a logged null that they map to "" or 0.
 */
package com.solrarix.appcore.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * Package, version and notification helpers.
 */
public class AppUtil {

    /**
     * Closes every activity and ends the process.
     */
    public static void exitApp(Context context) {
        // Activities are finished before the process is killed, because killProcess on the app's
        // own pid ends everything after it.
        AppActivityManager.finishAllActivity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Package name of an APK file; null when it is no readable APK.
     */
    public static String getApkPackageName(Context context, String apkPath) {
        // Flags 0 asks only for the basic package fields; a missing file or one that fails to
        // parse yields null.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }

    public static String getApkVersion(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.versionName;
    }

    /**
     * Version code of an APK file; -1 when it is no readable APK.
     */
    public static int getApkVersionCode(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? -1 : info.versionCode;
    }

    /**
     * True when the app may show notifications and the given channel (if it exists) is not
     * switched off.
     */
    public static boolean isNotificationEnabled(Context context, String channelId) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        // Notification channels exist from Android 8 (O); below it, or with no channel id, the
        // app-wide switch decides alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = nm == null ? null : nm.getNotificationChannel(channelId);
            // A channel that has not been created yet counts as enabled; only importance NONE,
            // which is how a channel switched off by the user reports, counts as off.
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /**
     * Opens the system's notification settings of this app.
     */
    public static void openPush(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 the app's notification page opens directly; earlier versions fall
            // back to the app details page, addressed by a package: URI.
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // Starting an activity from a context that is not an activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean isPad(Context context) {
        // The size bits of screenLayout are ordered SMALL < NORMAL < LARGE < XLARGE, so a LARGE or
        // XLARGE screen counts as a tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("AppUtil", e.toString());
            return null;
        }
    }
}
