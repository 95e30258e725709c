/*
 * AsyncTask that fetches areas over HTTP and counts a non-null response as success. It logs the
 * outcome and reports it to the query callback with a null sn code, since areas are not tied to
 * one sn code. Cancellation is reported as failure, so a waiting counter such as requestCount
 * still gets its completion.
 */
package com.solrarix.appcore.task;

import android.content.Context;
import android.os.AsyncTask;

import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;

public class TaskArea extends AsyncTask<Void,Void,Boolean> {

    private static final String TAG = TaskArea.class.getSimpleName();
    FreshDataTaskManager.QueryCallback queryCallback;
    Context context;

    public TaskArea(Context context, FreshDataTaskManager.QueryCallback queryCallback) {
        this.context = context;
        this.queryCallback = queryCallback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return HttpUtil.getInstance().getAreas() != null;
    }

    @Override
    protected void onPostExecute(Boolean state) {
        if (state) {
            LogUtil.i(TAG, "区域查询成功！");
        } else {
            LogUtil.i(TAG, "区域查询：请检查网络连接");
        }
        if (queryCallback != null)
            queryCallback.onFinish(state, null);
    }

    @Override
    protected void onCancelled() {
        if (queryCallback != null)
            queryCallback.onFinish(false, null);
    }
}
