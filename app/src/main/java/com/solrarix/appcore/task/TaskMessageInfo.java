/*
 * Runs one message-notice request on a worker thread and reports the outcome as a broadcast with
 * action "android.userMessage.update.action". The task type given at construction picks the
 * request: fetch, mark as read, or delete by id. The Boolean from doInBackground decides whether
 * onPostExecute broadcasts RES_UPDATE or RES_ERROR, in both cases with the task type and the
 * original param, and then notifies the optional CallBack. A cancelled task broadcasts RES_ERROR
 * and reports false instead.
 */
package com.solrarix.appcore.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.ToastUtil;

import java.util.List;

public class TaskMessageInfo extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = TaskMessageInfo.class.getSimpleName();
    private final Context context;

    /**
     * Meant to hold one of TASK_GET, TASK_READ or TASK_DELETE; any other value makes no request,
     * and doInBackground returns false because responseInfo stays null.
     */
    private final String taskType;
    public static final String TASK_GET = "task_get";
    public static final String TASK_READ = "task_read";
    public static final String TASK_DELETE = "task_delete";

    private final JSONObject param;
    public static final String RES_UPDATE = "update";
    public static final String RES_ERROR = "error";

    private CallBack callBack;
    /**
     * Only the read and delete branches set this; the get branch decides success from its own
     * return value and leaves this null.
     */
    private ResponseInfo responseInfo;

    public TaskMessageInfo(Context context, String taskType, JSONObject param) {
        this.context = context;
        this.taskType = taskType;
        this.param = param;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        if( TASK_DELETE.equals(taskType) || TASK_READ.equals(taskType) ){
            List<String> ids;
            try {
                if( param != null ) {
                    // Re-serializing the "ids" value and parsing it back turns it into a
                    // List<String>. Malformed content raises JSONException, which is caught below
                    // and leaves responseInfo null, so the task fails. A null param sends no
                    // request and also fails.
                    ids = JSONArray.parseArray(JSONArray.toJSONString(param.get("ids")), String.class);
                    if (TASK_DELETE.equals(taskType)) {
                        responseInfo = httpUtil.deleteMessage(ids);
                    } else {
                        responseInfo = httpUtil.postReadMessage(ids);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if( TASK_GET.equals(taskType) ){
            // Success here means only that HttpUtil returned a non-null result; no response code
            // is examined.
            return httpUtil.getMessageInfo(param) != null;
        }

        // For read and delete, any non-null response counts as success, whatever its code.
        return responseInfo != null;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if( isSuccess ){
            Intent intent = new Intent("android.userMessage.update.action");
            intent.putExtra("message", RES_UPDATE);
            intent.putExtra("taskType", taskType);
            intent.putExtra("param", param);
            context.sendBroadcast(intent);
        } else {
            ToastUtil.showShort("网络连接可能有问题");
            LogUtil.i(TAG, "消息通知：请检查网络连接");
            Intent intent = new Intent("android.userMessage.update.action");
            intent.putExtra("message", RES_ERROR);
            intent.putExtra("taskType", taskType);
            intent.putExtra("param", param);
            context.sendBroadcast(intent);
        }

        // The callback runs on the main thread after the broadcast has been sent.
        if( callBack != null ){
            callBack.onFinished(isSuccess);
        }
    }


    @Override
    protected void onCancelled() {
        // onPostExecute is not called for a cancelled task, so this sends the same error broadcast
        // as a failed request and reports false to the callback.
        Intent intent = new Intent("android.userMessage.update.action");
        intent.putExtra("message", RES_ERROR);
        intent.putExtra("taskType", taskType);
        intent.putExtra("param", param);
        context.sendBroadcast(intent);
        if( callBack != null ){
            callBack.onFinished(false);
        }
    }

    /**
     * Returns this so the call can be chained before execute(); the callback is notified only if
     * it is set before the task finishes.
     */
    public TaskMessageInfo setCallBack(CallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public interface CallBack {
        void onFinished(boolean isSuc);
    }
}
