/*
 * AsyncTask that binds a device to an sn code over HTTP. Success requires a response with code
 * 200. On failure it shows the server's message as a short toast, but only when a response
 * arrived. The result then goes to the callback, while cancellation calls onCancel instead of
 * onFinished.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.ToastUtil;

public class TaskBindDevice extends AsyncTask<Void,Void,Boolean>{

    private final static String TAG = TaskBindDevice.class.getSimpleName();
    private final String deviceId;
    private final String snCode;
    private final Callback callback;
    /**
     * Written in doInBackground and read in onPostExecute so the failure message can be shown
     * after the request.
     */
    private ResponseInfo responseInfo;

    public TaskBindDevice(String deviceId, String snCode, Callback callback) {
        this.deviceId = deviceId;
        this.snCode = snCode;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        responseInfo = HttpUtil.getInstance().bindDevice(deviceId,snCode);
        return responseInfo != null && responseInfo.getCode() == 200;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (aBoolean) {
            LogUtil.d(TAG, "设备权限绑定成功");
        } else {
            if (responseInfo != null)
                ToastUtil.showShort(responseInfo.getMessage());
        }
        if (callback != null)
            callback.onFinished(aBoolean);
    }

    @Override
    protected void onCancelled() {
        if (callback != null)
            callback.onCancel();
    }

    public interface Callback{
        void onFinished(Boolean success);
        void onCancel();
    }
}
