/*
 * Fetches, adds or edits, updates the status of, or deletes a timed (interval) event through the
 * HTTP layer, chosen by taskType, and param is cast to IntervalEventDTO for all four. Each
 * completed run sends one "android.interval.event.update.action" broadcast carrying taskType and
 * the DTO's source, sourceId and snCode. On success the message is RES_UPDATE. On failure the
 * message is RES_ERROR, the busy flag is set, and a toast is shown. Cancellation sends nothing.
 */
package com.solrarix.appcore.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.solrarix.appcore.entity.IntervalEventDTO;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.ToastUtil;

public class TaskIntervalEvent extends AsyncTask<Void,Void, Boolean> {

    private static final String TAG = TaskIntervalEvent.class.getSimpleName();
    private final Context context;
    private final String taskType;
    private final Object param;
    private ResponseInfo responseInfo;
    public static final String TASK_ADD_OR_EDIT = "task_add_or_edit";
    public static final String TASK_DELETE = "task_delete";

    public static final String TASK_GET = "task_get";
    public static final String TASK_UPDATE_STATUS = "task_update_status";

    public static final String RES_UPDATE = "update";
    public static final String RES_ERROR = "error";

    /**
     * Cast from param in doInBackground, then read again on the main thread to fill the broadcast.
     */
    private IntervalEventDTO intervalEventDTO;


    public TaskIntervalEvent(Context context, String taskType, Object param){
        this.context = context;
        this.taskType = taskType;
        this.param = param;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        if(TASK_GET.equals(taskType)) {
            intervalEventDTO = (IntervalEventDTO) param;
            // The fetch path judges success from the returned list alone and never sets
            // responseInfo.
            return httpUtil.getIntervalEvents(intervalEventDTO.getSource(),intervalEventDTO.getSourceId(),intervalEventDTO.getSnCode()) != null;
        }else if (TASK_ADD_OR_EDIT.equals(taskType)) {
            intervalEventDTO = (IntervalEventDTO) param;
            responseInfo = httpUtil.addOrEditIntervalEvent(intervalEventDTO);
        } else if(TASK_UPDATE_STATUS.equals(taskType)){
            intervalEventDTO = (IntervalEventDTO) param;
            // The DTO's isStop value is sent as the new status.
            responseInfo = httpUtil.updateEventStatus(intervalEventDTO.getId(), intervalEventDTO.getSnCode(), intervalEventDTO.isStop());
        }else if (TASK_DELETE.equals(taskType)) {
            intervalEventDTO = (IntervalEventDTO) param;
            responseInfo = httpUtil.deleteEvent(intervalEventDTO.getId(), intervalEventDTO.getSnCode());
        }

        // Shared by the three mutating types: a missing response or any code other than 200 is a
        // failure.
        return responseInfo != null && responseInfo.getCode() == 200;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        Intent intent = new Intent("android.interval.event.update.action");
        intent.putExtra("taskType",taskType);
        intent.putExtra("source",intervalEventDTO.getSource());
        intent.putExtra("sourceId",intervalEventDTO.getSourceId());
        intent.putExtra("snCode",intervalEventDTO.getSnCode());

        if(aBoolean){
            if(!TASK_GET.equals(taskType)){
                // Each non-fetch broadcast names the event id so the receiver knows which event
                // changed.
                intent.putExtra("id", intervalEventDTO.getId());
                intent.putExtra("message", RES_UPDATE);
                if(TASK_ADD_OR_EDIT.equals(taskType)){
                    // Only add or edit attaches the whole DTO; a status change or delete sends
                    // just the id.
                    intent.putExtra("intervalEventDTO",intervalEventDTO);
                }
            }else{
                intent.putExtra("message", RES_UPDATE);
            }
        }else{
            LogUtil.i(TAG,"定时事件：请检查网络连接");
            intent.putExtra("message", RES_ERROR);
            intent.putExtra("busy",true);
            if(!TASK_GET.equals(taskType)){
                intent.putExtra("id", intervalEventDTO.getId());
            }
            // A null response means either the request got no answer or this was a fetch, which
            // never stores one. In both cases the generic no-network message is shown.
            if( responseInfo!= null){
                ToastUtil.showShort(responseInfo.getMessage());
            }else{
                ToastUtil.showShort(HttpUtil.Result.ErrCodeNoNetwork.getMessage());
            }
        }
        context.sendBroadcast(intent);
    }

    @Override
    protected void onCancelled() {
    }

}
