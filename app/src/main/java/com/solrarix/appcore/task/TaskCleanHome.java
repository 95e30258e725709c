/*
 * Asks the server to clear the given home on a worker thread and reports a pass or fail flag to an
 * optional callback. Only a non-null response with code 200 counts as success, and the result and
 * any server message are only logged. A cancelled task reports false through the same callback,
 * because AsyncTask calls onCancelled in place of onPostExecute.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;

public class TaskCleanHome extends AsyncTask<Void,Void, Boolean> {
    private static final String TAG = TaskCleanHome.class.getSimpleName();

    private ResponseInfo responseInfo = null;
    private final String homeId;

    public interface Callback{
        void onFinish(boolean isSuccess);
    }

    Callback callback;

    public TaskCleanHome(String homeId,Callback callback){
        this.homeId = homeId;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        responseInfo = httpUtil.cleanHome(homeId);
        if(responseInfo == null || responseInfo.getCode() != 200){
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(aBoolean){
            LogUtil.i(TAG,"删除组织成功！");
        }else{
            if(responseInfo != null) {
                LogUtil.i(TAG, "删除组织：" + responseInfo.getMessage());
            }
        }
        // The callback may be null, in which case the task runs only for its effect on the server.
        if(callback != null) {
            callback.onFinish(aBoolean);
        }
    }

    @Override
    protected void onCancelled() {
        if(callback != null) {
            callback.onFinish(false);
        }
    }
}
