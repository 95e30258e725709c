/*
 * Queries the gateway sync time through the HTTP layer and passes a success flag to an optional
 * callback. Only a non-null response with code 200 counts as success. The response itself is used
 * only for the failure log. Cancellation reports false.
 */
package com.solrarix.appcore.task;

import android.content.Context;
import android.os.AsyncTask;

import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;

public class TaskGatewaySync extends AsyncTask<Void,Void, Boolean> {

    private static final String TAG = TaskGatewaySync.class.getSimpleName();

    Context context;
    ResponseInfo responseInfo;

    public interface Callback{
        void onFinish(boolean isSuccess);
    }

    Callback callback;

    public TaskGatewaySync(Context context,Callback callback){
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpUtil httpUtil = HttpUtil.getInstance();

        // Kept in a field because onPostExecute runs later on the main thread and reads the
        // message for its failure log.
        responseInfo = httpUtil.getGatewaySync();
        if(responseInfo == null || responseInfo.getCode() != 200){
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(aBoolean){
            LogUtil.i(TAG,"网关同步时间查询成功！");
        }else{
            if(responseInfo != null) {
                LogUtil.i(TAG, "网关同步时间查询：" + responseInfo.getMessage());
            }
        }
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
