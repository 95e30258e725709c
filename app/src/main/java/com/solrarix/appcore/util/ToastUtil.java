package com.solrarix.appcore.util;

import android.content.Context;
import android.widget.Toast;

import com.solrarix.appcore.db.SqliteHelper;

/**
 * Short toasts with the application context (the one SqliteHelper was created with). Called on
 * the main thread.
 */
public class ToastUtil {

    public static void showShort(String message) {
        Context context = SqliteHelper.getContext();
        if (context == null || message == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(HttpUtil.Result result) {
        if (result != null) {
            showShort(result.getMessage());
        }
    }
}
