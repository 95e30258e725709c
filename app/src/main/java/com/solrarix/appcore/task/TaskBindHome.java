/*
 * Binds the current user to a different home through the HTTP layer on a worker thread, then
 * announces the outcome with an "android.changeHome.update.action" broadcast. Before the request,
 * doInBackground reads the home id stored locally for the user, so the broadcast can carry both
 * the previous and the requested home. A non-null response with code 200 counts as success and
 * restarts the MQ services; any other response shows the server's message as a toast. If the task
 * is cancelled, it broadcasts the error result instead.
 */
package com.solrarix.appcore.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.ToastUtil;

public class TaskBindHome extends AsyncTask<Void,Void, Boolean> {

    private final String homeId;
    private final Context context;
    public static final String RES_UPDATE = "update";
    public static final String RES_ERROR = "error";
    /**
     * Set on the worker thread before the request. It stays null when there is no local user
     * record, or when the task is cancelled before that read.
     */
    private String preHomeId;
    private ResponseInfo responseInfo = null;


    public TaskBindHome(Context context,String homeId){
        this.context = context;
        this.homeId = homeId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        if(userInfo != null) {
            preHomeId = userInfo.getHomeId();
        }
        // Kept in a field because onPostExecute runs later on the main thread and needs the
        // server's message for the failure toast.
        responseInfo = httpUtil.bindHome(homeId);
        if(responseInfo == null || responseInfo.getCode() != 200){
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(aBoolean){
            BaseMqService.reInitServices();
        }else{
            if( responseInfo!= null){
                ToastUtil.showShort(responseInfo.getMessage());
            }
        }
        // Sent on both success and failure, so a listener always hears back. Its "message" extra
        // is RES_UPDATE or RES_ERROR.
        Intent updateIntent = new Intent("android.changeHome.update.action");
        updateIntent.putExtra("message",aBoolean?RES_UPDATE:RES_ERROR);
        updateIntent.putExtra("preHomeId",preHomeId);
        updateIntent.putExtra("homeId",homeId);
        context.sendBroadcast(updateIntent);
    }

    @Override
    protected void onCancelled() {
        Intent updateIntent = new Intent("android.changeHome.update.action");
        updateIntent.putExtra("message",RES_ERROR);
        updateIntent.putExtra("preHomeId",preHomeId);
        updateIntent.putExtra("homeId",homeId);
        context.sendBroadcast(updateIntent);
    }



}
