/*
 * Runs HttpUtil's refresh-data request on a worker thread and tells the optional Callback whether
 * the server answered with code 200. A cancelled task calls onCancel instead of onFinish.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;

public class TaskRefreshData extends AsyncTask<Void, Void, Boolean> {

    private final Callback callback;

    public TaskRefreshData( Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        ResponseInfo responseInfo = HttpUtil.getInstance().getRefreshData();
        // A null response, or any code other than 200 such as 401, yields false.
        return responseInfo != null && responseInfo.getCode() == 200;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if( callback != null ){
            callback.onFinish(isSuccess);
        }
    }

    @Override
    protected void onCancelled() {
        if( callback != null ){
            callback.onCancel();
        }
    }

    public interface Callback {
        void onFinish(boolean isSuc);
        void onCancel();
    }
}
