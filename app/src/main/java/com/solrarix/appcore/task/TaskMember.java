/*
 * Either fetches the member list or removes a user, chosen by taskType, and reports through a
 * two-method Callback. Any taskType other than TASK_GET takes the remove path with the JSON param.
 * A fetch succeeds when getMembers returns non-null and hands the list to onQueryFinish. A removal
 * succeeds only on code 200; otherwise it shows the server's message as a toast, and either way it
 * then calls onDeleteFinish. Cancellation calls the same method completion would, with false.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.MemberInfo;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.ToastUtil;

import java.util.List;

public class TaskMember extends AsyncTask<Void,Void, Boolean> {

    ResponseInfo responseInfo;
    List<MemberInfo> memberInfoList;
    public static final String TASK_GET = "task_get";
    public static final String TASK_DELETE = "task_delete";
    String taskType;
    /**
     * Read only by the remove path; a fetch never reads it, so it may be null there.
     */
    JSONObject param;
    Callback callback;

    private static final String TAG = "TaskMember";

    public TaskMember(String taskType,JSONObject param,Callback callback){
        this.taskType = taskType;
        this.param = param;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        if(TASK_GET.equals(taskType)) {
            memberInfoList = httpUtil.getMembers();
            if (memberInfoList == null) {
                return false;
            }
            return true;
        }else {
            // Whatever taskType holds, if it is not TASK_GET this line runs, so a misspelt type
            // becomes a removal.
            responseInfo = httpUtil.removeUser(param);
            if(responseInfo == null || responseInfo.getCode() != 200){
                return false;
            }
            return true;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(TASK_GET.equals(taskType)) {
            if (callback != null) {
                callback.onQueryFinish(aBoolean, memberInfoList);
            }
        }else{
            if(!aBoolean){
                if( responseInfo!= null){
                    ToastUtil.showShort(responseInfo.getMessage());
                }
            }
            if(callback != null) {
                callback.onDeleteFinish(aBoolean);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if(TASK_GET.equals(taskType)) {
            if (callback != null) {
                // The list may be null or already filled, depending on whether the cancel came
                // before or after getMembers returned.
                callback.onQueryFinish(false, memberInfoList);
            }
        }else {
            if (callback != null) {
                callback.onDeleteFinish(false);
            }
        }
    }

    public interface Callback{
        void onQueryFinish(boolean isSuccess,List<MemberInfo> memberInfoList);
        void onDeleteFinish(boolean isSuccess);
    }

}
