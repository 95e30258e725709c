/*
 * Renames a home, given its id and a new name, on a worker thread and tells the optional Callback
 * whether the server returned code 200. A failure with a server response logs the message and
 * shows it as a toast, while a null response only reports false. A cancelled task also reports
 * false.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.ToastUtil;

public class TaskUpdateHome extends AsyncTask<Void, Void, Boolean> {

    private final String homeId;
    private final String homeName;
    Callback callback;
    /**
     * Stays null when the request gets no response, which makes onPostExecute skip the log and the
     * toast.
     */
    private ResponseInfo responseInfo = null;
    private static final String TAG = TaskUpdateHome.class.getSimpleName();


    public TaskUpdateHome(String homeId, String homeName, Callback callback) {
        this.homeId = homeId;
        this.homeName = homeName;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        responseInfo = HttpUtil.getInstance().updateHome(homeId,homeName);
        return responseInfo != null && responseInfo.getCode() == 200;
    }

    @Override
    protected void onPostExecute(Boolean isSucceed) {
        if( isSucceed ){
            LogUtil.i(TAG,"修改组织成功！");
        } else {
            if( responseInfo != null) {
                LogUtil.i(TAG, "修改组织：" + responseInfo.getMessage());
                ToastUtil.showShort( responseInfo.getMessage() );
            }
        }

        if( callback != null ){
            callback.onFinish(isSucceed);
        }
    }

    @Override
    protected void onCancelled() {
        // Cancellation is reported through the same onFinish as a failed update, since the
        // Callback has no separate cancel method.
        if( callback != null ){
            callback.onFinish(false);
        }

    }
    public interface Callback {
        void onFinish(boolean isSuc);
    }
}
