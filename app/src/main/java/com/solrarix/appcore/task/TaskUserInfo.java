/*
 * Fetches the user's profile on a background thread and reports the result by broadcasting
 * "android.userInfo.query.action" with a "message" extra of RES_UPDATE or RES_ERROR.
 * doInBackground clears the static finished flag, and onPostExecute or onCancelled sets it again,
 * so other code can poll whether a query is still running. On success the task also clears the
 * stored "user_info" change marker. When the profile has no home id, it passes this task's message
 * and businessType to SqliteHelper.sendNoHome.
 */
package com.solrarix.appcore.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;

public class TaskUserInfo extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = TaskUserInfo.class.getSimpleName();
    Context context;
    UserInfo userInfo;
    /**
     * Static, so every instance shares it, and overlapping tasks overwrite each other's flag.
     */
    public static boolean finished = false;
    String message = "您目前没有默认组织";
    int businessType = 2;
    public static final String RES_UPDATE = "update";
    public static final String RES_ERROR = "error";

    public TaskUserInfo(Context context) {
        this.context = context;
    }

    /**
     * Lets a caller pass the reason a home was lost; the one-argument form keeps the default
     * message and businessType 2.
     */
    public TaskUserInfo(Context context, String message, int businessType) {
        this.context = context;
        this.message = message;
        this.businessType = businessType;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        finished = false;
        // A null profile is the only failure case and leads to the RES_ERROR broadcast.
        userInfo = HttpUtil.getInstance().getUserInfo(false);
        return userInfo != null;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            LogUtil.i(TAG, "用户信息查询成功");
            Intent intent = new Intent("android.userInfo.query.action");
            intent.putExtra("message", RES_UPDATE);
            context.sendBroadcast(intent);
            // 若有变更数据，更新后复位
            if ("true".equals(SqliteHelper.getInstance().getDict(
                    "change",
                    "user_info")))
                SqliteHelper.getInstance().setDict("change",
                        "user_info", "");
            // The pushed reason (home dissolved, removed, disabled) reaches the user once no home is left.
            if (userInfo.getHomeId() == null || userInfo.getHomeId().isEmpty())
                SqliteHelper.getInstance().sendNoHome(message, businessType);
        } else {
            LogUtil.i(TAG, "用户信息查询：请检查网络连接");
            Intent intent = new Intent("android.userInfo.query.action");
            intent.putExtra("message", RES_ERROR);
            context.sendBroadcast(intent);
        }
        // Set last, so pollers see finished only after the broadcast and the database updates have
        // run.
        finished = true;
    }

    @Override
    protected void onCancelled() {
        finished = true;
        Intent intent = new Intent("android.userInfo.query.action");
        intent.putExtra("message", RES_ERROR);
        context.sendBroadcast(intent);
    }
}
