/*
 * Refreshes the label list through HttpUtil.getLabels on a worker thread and reports success to a
 * FreshDataTaskManager query callback. Success only means a non-null result; the labels are not
 * kept here. The callback's second argument is always null.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;

public class TaskLabel extends AsyncTask<Void,Void, Boolean> {

    private static final String TAG = TaskLabel.class.getSimpleName();

    FreshDataTaskManager.QueryCallback queryCallback;


    public TaskLabel(FreshDataTaskManager.QueryCallback queryCallback){
        this.queryCallback = queryCallback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpUtil httpUtil = HttpUtil.getInstance();

        if(httpUtil.getLabels() == null){
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(aBoolean){
            LogUtil.i(TAG,"标签查询成功！");
        }else{
            LogUtil.i(TAG,"产品查询：请检查网络连接");
        }
        // Called on both outcomes, and onCancelled sends false, so the callback hears once from
        // every run.
        if(queryCallback != null) {
            queryCallback.onFinish(aBoolean,null);
        }
    }

    @Override
    protected void onCancelled() {
        if(queryCallback != null) {
            queryCallback.onFinish(false, null);
        }
    }
}
