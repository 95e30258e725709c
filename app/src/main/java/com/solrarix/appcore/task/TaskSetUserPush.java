/*
 * Posts notification-push settings on a worker thread and tells the Callback whether the server
 * returned code 200; a cancelled task reports false through the same onFinished.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.ToastUtil;

public class TaskSetUserPush extends AsyncTask<Void, Void, Boolean> {

    private final Callback callback;
    private final JSONObject param;
    private ResponseInfo responseInfo;

    public TaskSetUserPush(JSONObject param, Callback callback) {
        this.param = param;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        responseInfo = HttpUtil.getInstance().postNoticeSet(param);
        return responseInfo != null && responseInfo.getCode() == 200;
    }

    @Override
    protected void onPostExecute(Boolean isSucceed) {
        // The callback is notified before any toast is shown.
        if( callback != null ){
            callback.onFinished(isSucceed);
        }
        if( !isSucceed ){
            // A failure with a server response shows its message; a null response fails without a
            // toast.
            if( responseInfo != null ) {
                ToastUtil.showShort(responseInfo.getMessage());
            }
        }
    }

    @Override
    protected void onCancelled() {
        if( callback != null ){
            callback.onFinished(false);
        }
    }

    public interface Callback {
        void onFinished(boolean isSuc);
    }
}
