package com.solrarix.iot.homepro.util;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * The unread count on the launcher icon.
 */
public class BadgeUtils {

    /**
     * Clears the launcher badge: the app's notifications are removed (launchers count those) and,
     * on Huawei launchers, which keep their own number, that number is set to 0.
     */
    public static void cleanNotificationBadge(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
        if (DeviceUtil.isHuawei()) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ComponentName component = launchIntent != null ? launchIntent.getComponent() : null;
            if (component == null) {
                return;
            }
            Bundle extra = new Bundle();
            extra.putString("package", context.getPackageName());
            extra.putString("class", component.getClassName());
            extra.putInt("badgenumber", 0);
            try {
                context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, extra);
            } catch (Exception e) {
                // An older launcher without the badge provider: nothing to clear there.
                e.printStackTrace();
            }
        }
    }
}
