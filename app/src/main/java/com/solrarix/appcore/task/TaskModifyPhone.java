/*
 * Sends a phone-number change request on a worker thread and reports the result by broadcasting
 * "android.phone.update.action" with the request param as a JSON string. doInBackground keeps the
 * server response, and onPostExecute picks one of four outcomes. Code 200 gives RES_UPDATE.
 * CODE_PHONE_EXIST gives RES_ERROR plus a "code" extra. Any other code gives RES_ERROR and shows
 * the server message as a toast. A null response gives RES_NO_NETWORK and a no-network toast.
 */
package com.solrarix.appcore.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.ToastUtil;

/**
 * 开启一个异步任务来修改手机号
 */
public class TaskModifyPhone extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final JSONObject param;
    private ResponseInfo responseInfo;

    public static final String RES_UPDATE = "update";
    public static final String RES_NO_NETWORK = "no_network";
    public static final String RES_ERROR = "error";
    /**
     * Server code that gets its own error broadcast carrying the "code" extra, so receivers can
     * tell it apart from other failures; no toast is shown for it.
     */
    public static final int  CODE_PHONE_EXIST= 1002;

    public TaskModifyPhone( Context context, JSONObject param) {
        this.context = context;
        this.param = param;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Only a null response counts as failure here; server codes are sorted out in
        // onPostExecute.
        responseInfo = HttpUtil.getInstance().modifyPhone(param);
        return responseInfo != null;
    }

    @Override
    protected void onPostExecute(Boolean isSucceed) {
        if( isSucceed ){
                // isSucceed is true only when responseInfo is non-null, so getCode() can be called
                // directly.
                if (responseInfo.getCode() == 200) {
                    Intent intent = new Intent("android.phone.update.action");
                    intent.putExtra("message", RES_UPDATE);
                    // param must not be null, because every branch, the no-network one included,
                    // serializes it.
                    intent.putExtra("param", param.toJSONString());
                    context.sendBroadcast(intent);

                } else if (responseInfo.getCode() == CODE_PHONE_EXIST ) {
                    Intent intent = new Intent("android.phone.update.action");
                    intent.putExtra("message", RES_ERROR);
                    intent.putExtra("code", responseInfo.getCode());
                    intent.putExtra("param", param.toJSONString());
                    context.sendBroadcast(intent);

                } else {
                    Intent intent = new Intent("android.phone.update.action");
                    intent.putExtra("message", RES_ERROR);
                    intent.putExtra("param", param.toJSONString());
                    context.sendBroadcast(intent);
                    ToastUtil.showShort(responseInfo.getMessage());
                }
        } else {
            // A missing response is broadcast as RES_NO_NETWORK rather than RES_ERROR, so
            // receivers can handle it separately.
            ToastUtil.showShort(HttpUtil.Result.ErrCodeNoNetwork);
            Intent intent = new Intent("android.phone.update.action");
            intent.putExtra("message", RES_NO_NETWORK);
            intent.putExtra("param", param.toJSONString());
            context.sendBroadcast(intent);
        }
    }

    @Override
    protected void onCancelled() {

    }
}
