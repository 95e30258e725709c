/*
 * Runs one of four group ("control") operations against the HTTP layer, chosen by taskType: add or
 * edit, delete, reorder, or fetch. The three mutating types keep the ResponseInfo, and on the main
 * thread its code decides the outcome: a 200 sends "android.control.update.action", a 7089 sends
 * "android.control.delete.confirm.action", and any other code shows a toast. The fetch type, built
 * by the second constructor, only checks that data came back and reports to a FreshDataTaskManager
 * query callback. Cancellation notifies only that callback.
 */
package com.solrarix.appcore.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.solrarix.appcore.entity.IotControlDTO;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.ToastUtil;

import java.util.List;
import java.util.Map;

public class TaskControl extends AsyncTask<Void,Void, Boolean> {

    private static final String TAG = TaskControl.class.getSimpleName();
    private final Context context;
    private final String taskType;
    /**
     * Its runtime type must match taskType: IotControlDTO for add or edit, a String or Map for
     * delete, a List for order, and a String for get.
     */
    private final Object param;
    private ResponseInfo responseInfo;
    public static final String TASK_ADD_OR_EDIT = "task_add_or_edit";
    public static final String TASK_DELETE = "task_delete";
    public static final String TASK_ORDER = "task_order";

    public static final String TASK_GET = "task_get";
    private String id;

    FreshDataTaskManager.QueryCallback queryCallback;

    public TaskControl(Context context,String taskType, Object param){
        this.context = context;
        this.taskType = taskType;
        this.param = param;
    }

    /**
     * Always builds a TASK_GET task. The sn code JSON is both the request argument and the value
     * handed back to the callback.
     */
    public TaskControl(Context context, String snCodeJson, FreshDataTaskManager.QueryCallback queryCallback) {
        this.context = context;
        this.taskType = TASK_GET;
        this.param = snCodeJson;
        this.queryCallback = queryCallback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        if (TASK_ADD_OR_EDIT.equals(taskType)) {
            responseInfo = httpUtil.addOrEditControl((IotControlDTO) param);
        } else if (TASK_DELETE.equals(taskType)) {
            // Stays empty when param is a plain String id, so the delete is sent without a
            // "password" value.
            String uid = "";
            if (param instanceof String) {
                this.id = (String) param;
            } else if (param instanceof  Map) {
                Map map = (Map) param;
                this.id = (String) map.get("id");
                uid = (String) map.get("password");
            }
            responseInfo = httpUtil.deleteControl(id,uid);
        } else if (TASK_ORDER.equals(taskType)) {
            responseInfo = httpUtil.orderControl((List) param);
        } else if (TASK_GET.equals(taskType)) {
            if(httpUtil.getControls((String) param) == null){
                return false;
            }
            return true;
        }

        // For the mutating types, any non-null response returns true whatever its code, so
        // onPostExecute must branch on the code itself. An unrecognised taskType leaves
        // responseInfo null and returns false.
        if(responseInfo != null){
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(aBoolean){
            if(!TASK_GET.equals(taskType)){
                if(responseInfo.getCode() == 200){
                    Intent updateIntent = new Intent("android.control.update.action");
                    updateIntent.putExtra("message", "update");
                    updateIntent.putExtra("taskType", taskType);
                    context.sendBroadcast(updateIntent);
                }else if (responseInfo.getCode() == 7089){
                    // Server asks for confirmation before the delete goes through
                    Intent intent = new Intent("android.control.delete.confirm.action");
                    intent.putExtra("message","confirm");
                    intent.putExtra("id",id);
                    intent.putExtra("taskType", taskType);
                    context.sendBroadcast(intent);
                }else{
                    ToastUtil.showShort(responseInfo.getMessage());
                }
            }else{
                LogUtil.i(TAG,"群组查询成功");
            }
        }else{
            LogUtil.i(TAG,"群组查询：请检查网络连接");
        }
        // Only fetch tasks have a callback. Mutating tasks report solely through broadcasts and
        // toasts.
        if(TASK_GET.equals(taskType)) {
            if (queryCallback != null) {
                queryCallback.onFinish(aBoolean, (String) param);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if(TASK_GET.equals(taskType)) {
            if (queryCallback != null) {
                queryCallback.onFinish(false, (String) param);
            }
        }
    }
}
