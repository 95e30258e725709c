/*
 * Confirms a share code on a worker thread and, on success, hands the response data to the
 * Callback as a String. A failed request shows the server message as a toast. A cancelled task
 * calls onCancel instead.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.ToastUtil;

public class TaskShareConfirm extends AsyncTask<Void, Void, Boolean> {

    private final String code;
    private final Callback callback;
    private ResponseInfo responseInfo;

    public TaskShareConfirm( String code, Callback callback) {
        this.code = code;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        responseInfo = HttpUtil.getInstance().shareConfirm(code);
        return responseInfo != null && responseInfo.getCode() == 200;
    }

    @Override
    protected void onPostExecute(Boolean isSucceed) {
        String data = null;
        // isSucceed is true only when responseInfo is non-null. If the data is not a String, the
        // cast throws and is caught, so the callback gets isSucceed true with null data.
        if( isSucceed && responseInfo.getData() != null ){
            try {
                data = (String) responseInfo.getData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if( responseInfo != null ) {
            ToastUtil.showShort(responseInfo.getMessage());
        }

        if( callback != null ){
            // The callback's second parameter receives the response data, or null.
            callback.onFinish(isSucceed, data);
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
