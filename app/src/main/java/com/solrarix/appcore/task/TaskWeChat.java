/*
 * Binds a WeChat account with an authorization code or unbinds it, on a background thread. The
 * constructor chosen fixes taskType: the one taking a code binds, and the callback-only one
 * unbinds. A response code of 200 is success and is only logged. A failure toasts the server
 * message when a response exists, and the callback, if any, then gets the result or the
 * cancellation.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.ToastUtil;

public class TaskWeChat extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = TaskWeChat.class.getSimpleName();

    public static final String TASK_BIND = "bind";
    public static final String TASK_UNBIND = "unbind";
    private final String taskType;
    private ResponseInfo responseInfo;
    private String code;
    private final Callback callback;

    public TaskWeChat(String code, Callback callback) {
        taskType = TASK_BIND;
        this.code = code;
        this.callback = callback;
    }

    public TaskWeChat(Callback callback) {
        taskType = TASK_UNBIND;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // taskType is final and set only by the two constructors, so anything other than TASK_BIND
        // means unbind.
        if (TASK_BIND.equals(taskType)) {
            responseInfo = HttpUtil.getInstance().bindWx(code);
        } else {
            responseInfo = HttpUtil.getInstance().unbindWx();
        }
        // A null response gives false, and onPostExecute then shows no toast because there is no
        // message.
        return responseInfo != null && responseInfo.getCode() == 200;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            LogUtil.d(TAG, "微信" + (TASK_BIND.equals(taskType) ? "绑定" : "解绑") + "成功");
        } else {
            if (responseInfo != null)
                ToastUtil.showShort(responseInfo.getMessage());
        }
        if (callback != null) callback.onFinished(success);
    }

    @Override
    protected void onCancelled() {
        if (callback != null) callback.onCancel();
    }

    public interface Callback {
        void onFinished(Boolean success);

        void onCancel();
    }
}
