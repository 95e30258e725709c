/*
 * Refreshes the auth token for one auth type on a worker thread and reports through an optional
 * Callback. Success needs a non-null response with code 200. The callback is notified only if
 * setCallback is called before the task finishes, and a cancelled task gets onCancel rather than
 * onFinish.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;

public class TaskRefreshToken extends AsyncTask<Void, Void, Boolean> {

    private final String authType;
    /**
     * Kept after doInBackground so onPostExecute can log the whole response, including on failure.
     */
    private ResponseInfo responseInfo;
    private Callback callback;

    public static final String RES_UPDATE = "update";
    public static final String RES_ERROR = "error";


    public TaskRefreshToken(String authType) {
        this.authType = authType;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        responseInfo = httpUtil.refreshToken(authType);
        return responseInfo != null && responseInfo.getCode() == 200;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // The outcome, auth type and response are logged before the callback runs, even when no
        // callback is set.
        LogUtil.i("TaskRefreshToken","刷新token返回:"+isSuccess+"，authType = "+ authType+", responseInfo:"+ responseInfo);
        if( callback != null ){
            callback.onFinish( isSuccess);
        }
    }

    @Override
    protected void onCancelled() {
        if( callback != null ){
            callback.onCancel();
        }
    }

    public interface Callback {
        void onFinish( boolean isSuc );
        void onCancel();
    }
}
