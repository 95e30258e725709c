/*
 * Shares a device using the given JSON param on a worker thread. On a 200 response it hands the
 * response data to the Callback as a String; on failure it shows the server message, if any, as a
 * toast. A cancelled task calls onCancel.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.ToastUtil;

public class TaskShareDevice extends AsyncTask<Void, Void, Boolean> {

    private final Callback callback;
    private final JSONObject param;
    private ResponseInfo responseInfo;

    public TaskShareDevice(JSONObject param, Callback callback) {
        this.param = param;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        responseInfo = HttpUtil.getInstance().shareDevice(param);
        return responseInfo != null && responseInfo.getCode() == 200;
    }

    @Override
    protected void onPostExecute(Boolean isSucceed) {
        // All result handling, the failure toast included, happens only when a callback is set;
        // without one, nothing is shown.
        if( callback != null ){
            String data = null;
            if( isSucceed){
               // isSucceed guarantees responseInfo is non-null; the data is cast to String
               // directly, so it must be a String or null.
               data = (String)responseInfo.getData();
            } else if( responseInfo != null ) {
                ToastUtil.showShort(responseInfo.getMessage());
            }
            callback.onFinish(isSucceed,data);
        }
    }

    @Override
    protected void onCancelled() {
        if( callback != null ){
            callback.onCancel();
        }
    }
    public interface Callback {
        void onFinish( boolean isSuc, String code );
        void onCancel();
    }
}
