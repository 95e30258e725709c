/*
 * Asks the server for the WeChat binding status on a background thread and passes the callback a
 * Boolean taken from the response data. The callback is told before any failure toast is shown,
 * and cancellation reaches it through the same onFinished method.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.ToastUtil;

public class TaskWxFollowStatus extends AsyncTask<Void, Void, Boolean> {

    private final Callback callback;
    private ResponseInfo responseInfo;

    public TaskWxFollowStatus(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        responseInfo = HttpUtil.getInstance().getWxBindStatus();
        return responseInfo != null && responseInfo.getCode() == 200;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            // Data is read only on success, where responseInfo is known to be non-null; the cast
            // throws ClassCastException if the data is not a Boolean.
            Boolean data = success ? (Boolean) responseInfo.getData() : null;
            callback.onFinished(success, data);
        }
        if (!success) {
            if (responseInfo != null)
                ToastUtil.showShort(responseInfo.getMessage());
        }
    }

    @Override
    protected void onCancelled() {
        // Cancellation looks to the callback like a failure with null data, but no toast is shown.
        if (callback != null) callback.onFinished(false, null);
    }

    public interface Callback {
        /**
         * 查询完成
         *
         * @param success 是否查询成功
         * @param data    查询结果，失败时为null
         */
        void onFinished(boolean success, Boolean data);
    }
}
