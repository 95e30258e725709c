/*
 * Creates a home from a JSON payload through the HTTP layer and reports success to an optional
 * callback. Success means a non-null response with code 200. On failure, the server's message, if
 * there is one, is shown as a toast before the callback fires. A cancelled task reports false
 * through onFinish.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.ToastUtil;

public class TaskCreateHome extends AsyncTask<Void,Void, Boolean> {

    private ResponseInfo responseInfo = null;
    private final JSONObject param;
    private final Callback callback;

    public interface Callback{
        void onCancel();
        void onFinish(boolean isSuccess);
    }

    public TaskCreateHome( JSONObject param,Callback callback){
        this.param = param;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        responseInfo = httpUtil.createHome(param);
        if(responseInfo == null || responseInfo.getCode() != 200){
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(!aBoolean){
            if( responseInfo!= null){
                ToastUtil.showShort(responseInfo.getMessage());
            }
        }
        // Runs after the toast, so the callback sees the same outcome the user was shown.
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
