/*
 * Refreshes the device list for one sn code on a worker thread and reports the result, with that
 * same sn code, to a FreshDataTaskManager query callback. Success only means getDevices returned
 * non-null; the devices themselves are not kept here. Cancellation reports false.
 */
package com.solrarix.appcore.task;

import android.content.Context;
import android.os.AsyncTask;

import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;

public class TaskDeviceList extends AsyncTask<Void,Void, Boolean> {

    private static final String TAG = TaskDeviceList.class.getSimpleName();

    Context context;
    String snCode;

    FreshDataTaskManager.QueryCallback queryCallback;


    public TaskDeviceList(Context context, String snCode,FreshDataTaskManager.QueryCallback queryCallback){
        this.context = context;
        this.snCode = snCode;
        this.queryCallback = queryCallback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpUtil httpUtil = HttpUtil.getInstance();

        if(httpUtil.getDevices(null,snCode) == null){
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(aBoolean){
            LogUtil.i(TAG,"设备查询成功");
        }else{
            LogUtil.i(TAG,"设备查询：请检查网络连接");
        }
        // Passing snCode back lets the callback match this result to the request that produced it.
        if(queryCallback != null) {
            queryCallback.onFinish(aBoolean,snCode);
        }
    }

    @Override
    protected void onCancelled() {
        if(queryCallback != null) {
            queryCallback.onFinish(false, snCode);
        }
    }
}
