/*
 * Performs one smart-rule operation chosen by taskType: list, update status, delete or execute.
 * The one-argument constructor always builds a TASK_GET task that reports to a QueryCallback; the
 * three-argument one takes the type, param and a Callback. Get succeeds when getSmarts returns
 * non-null. The other types need a JSONObject param with "id" and "snCode" and succeed only on a
 * 200 response. Their failures also show the server message as a toast.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.ToastUtil;

public class TaskSmart extends AsyncTask<Void, Void, Boolean> {

    public static final String TASK_GET = "task_get";
    public static final String TASK_UPDATE = "task_update";
    public static final String TASK_DELETE = "task_delete";
    public static final String TASK_EXECUTE = "task_execute";
    private static final String TAG = TaskSmart.class.getSimpleName();

    private final String taskType;
    /**
     * Must be a JSONObject for update, delete and execute; any other type skips the request,
     * leaving responseInfo null, so the task fails.
     */
    private Object param;
    private ResponseInfo responseInfo;

    FreshDataTaskManager.QueryCallback queryCallback;
    private Callback callback;

    public TaskSmart(FreshDataTaskManager.QueryCallback queryCallback) {
        this.taskType = TASK_GET;
        this.queryCallback = queryCallback;
    }

    /**
     * Passing TASK_GET here leaves queryCallback null, and onPostExecute skips the Callback for
     * that type, so no listener is notified.
     */
    public TaskSmart(String taskType, Object param, Callback callback ) {
        this.taskType = taskType;
        this.param = param;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        if( TASK_GET.equals(taskType) ){
            // Returns early: get success is a non-null result, with no response code check.
            return httpUtil.getSmarts() != null;
        } else if( TASK_UPDATE.equals(taskType) ) {
            if (param instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) param;
                // fastjson's getBooleanValue returns false when "status" is missing, so an absent
                // status is sent as false.
                responseInfo = httpUtil.updateSmartStatus(jsonObject.getString("id"), jsonObject.getString("snCode"), jsonObject.getBooleanValue("status"));
            }
        } else if( TASK_DELETE.equals(taskType) ) {
            if (param instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) param;
                responseInfo = httpUtil.deleteSmart(jsonObject.getString("id"), jsonObject.getString("snCode"));
            }
        } else if( TASK_EXECUTE.equals(taskType) ) {
            if (param instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) param;
                responseInfo = httpUtil.executeSmart(jsonObject.getString("id"), jsonObject.getString("snCode"));
            }
        }

        // Also reached for an unknown task type, which leaves responseInfo null and yields false.
        return responseInfo != null && responseInfo.getCode() == 200;
    }

    @Override
    protected void onPostExecute(Boolean isSucceed) {
        if( !isSucceed ){
            // Get failures are silent: they show no toast.
            if( responseInfo != null && !TASK_GET.equals(taskType) ) {
                ToastUtil.showShort(responseInfo.getMessage());
                LogUtil.d(TAG, responseInfo.getMessage());
            }
        }
        if( queryCallback != null && TASK_GET.equals(taskType)){
            // The second argument is null because this query has no serial code.
            queryCallback.onFinish(isSucceed,null);
        }
        if( callback != null && !TASK_GET.equals(taskType)){
            callback.onFinish(isSucceed);
        }
    }

    @Override
    protected void onCancelled() {
        // Notified on any cancellation regardless of type, though only the get constructor sets
        // it.
        if( queryCallback != null ){
            queryCallback.onFinish(false,null);
        }
        if( callback != null && !TASK_GET.equals(taskType)){
            callback.onCancel();
        }
    }

    public interface Callback {
        void onFinish(boolean isSuc);
        void onCancel();
    }
}
