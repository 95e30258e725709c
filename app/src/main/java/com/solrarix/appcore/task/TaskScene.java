/*
 * Queries the scenes for one device serial code on a worker thread and reports to a
 * FreshDataTaskManager.QueryCallback, passing the serial code back so the callback knows which
 * query finished. Success means only that getScenes returned a non-null result. Cancellation is
 * reported as a failed query.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;

public class TaskScene extends AsyncTask<Void, Void, Boolean> {

    private final String snCode;
    private static final String TAG = TaskScene.class.getSimpleName();
    FreshDataTaskManager.QueryCallback queryCallback;

    public TaskScene(String snCode, FreshDataTaskManager.QueryCallback queryCallback) {
        this.snCode = snCode;
        this.queryCallback = queryCallback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        // Only a null return counts as failure; the content is not checked.
        return httpUtil.getScenes(snCode) != null;
    }

    @Override
    protected void onPostExecute(Boolean isSucceed) {
        if( isSucceed ){
            LogUtil.i(TAG, "场景查询成功！");
        } else {
            LogUtil.i(TAG,"场景查询：请检查网络连接");
        }
        if( queryCallback != null ){
            queryCallback.onFinish(isSucceed,snCode);
        }
    }

    @Override
    protected void onCancelled() {
        if( queryCallback != null ){
            // A cancelled query reports false with the same snCode, just as a failed one does.
            queryCallback.onFinish(false,snCode);
        }
    }
}
