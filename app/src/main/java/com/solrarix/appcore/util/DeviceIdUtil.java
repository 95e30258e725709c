/*
 * Returns ANDROID_ID when the platform gives one; otherwise a 32-character hex id made from a
 * random UUID without dashes, created on the first call and read back from the private preferences
 * file afterwards.
 */
package com.solrarix.appcore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * A stable id of this device: ANDROID_ID, or else a random id kept in the app's preferences.
 */
public class DeviceIdUtil {
    private static final String PREFS = "device_id";
    private static final String KEY = "id";

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!StringUtil.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY, null);
        if (StringUtil.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            // apply writes in the background while the same value is returned at once; later calls
            // find it in the preferences.
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
