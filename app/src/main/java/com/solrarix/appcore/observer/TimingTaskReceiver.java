/*
 * Hands timed broadcasts to one process-wide listener. onReceive drops intents whose "param" extra
 * is null or empty, then reads "cmd" (default 0) and passes both values to the listener set
 * through setOnCallBackExecuteCmd. With no listener registered, the broadcast is ignored.
 */
package com.solrarix.appcore.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solrarix.appcore.util.LogUtil;

public class TimingTaskReceiver extends BroadcastReceiver {

    private static final String TAG = "TimingTaskReceiver";
    /**
     * Static, so one listener serves every receiver instance; each call to the setter replaces the
     * previous one, and null stops dispatch.
     */
    private static CallBackExecuteCmd callBackExecuteCmd;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.isEmpty(intent.getStringExtra("param"))) {
            return;
        }
        if (callBackExecuteCmd != null) {
            int cmd = intent.getIntExtra("cmd", 0);
            String param = intent.getStringExtra("param");
            LogUtil.d(TAG, "定时任务执行：cmd=" + cmd + ",param=" + param);
            callBackExecuteCmd.callbackTimingTask(cmd, param);
        }
    }

    public interface CallBackExecuteCmd {
        void callbackTimingTask(int cmd, String param);
    }

    public static void setOnCallBackExecuteCmd(CallBackExecuteCmd callBackExecuteCmd) {
        TimingTaskReceiver.callBackExecuteCmd = callBackExecuteCmd;
    }
}
