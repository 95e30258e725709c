/*
 * Logs in on a background thread, either with user name and password through cloudLogin or, when a
 * WeChat code is given, through wxLogin. Only a response code of 200 counts as success. On success
 * the credentials are saved with SqliteHelper.updateLogin on the UI thread. On failure the
 * server's message is toasted if a response arrived. The callback then receives the outcome and
 * the code, which is 500 when responseInfo is null.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;

public class TaskUserLogin extends AsyncTask<Void, Void, Boolean> {
    private final String mUserName;
    private final String mPassword;
    private boolean mRegister;
    private String mWxCode;
    private Callback mCallback;

    private ResponseInfo responseInfo;

    public TaskUserLogin(String userName, String password, boolean register, Callback callback) {
        mUserName = userName;
        mPassword = password;
        mRegister = register;
        mCallback = callback;
    }

    /**
     * mRegister stays false here, and doInBackground ignores it on the WeChat path anyway.
     */
    public TaskUserLogin(String userName, String password, String wxCode, Callback callback) {
        mUserName = userName;
        mPassword = password;
        mWxCode = wxCode;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        // The first constructor never sets mWxCode, so that case relies on StringUtil.isEmpty to
        // route it to cloudLogin.
        if (StringUtil.isEmpty(mWxCode)) {
            responseInfo = httpUtil.cloudLogin(mUserName, mPassword, mRegister);
        } else {
            responseInfo = httpUtil.wxLogin(mUserName, mPassword, mWxCode);
        }
        return responseInfo != null && responseInfo.getCode() == 200;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            SqliteHelper.getInstance().updateLogin(mUserName, mPassword);
        } else {
            if (responseInfo != null)
                ToastUtil.showShort(responseInfo.getMessage());
        }
        if (mCallback != null)
            mCallback.onFinished(success, responseInfo != null ? responseInfo.getCode() : 500);
    }

    /**
     * On cancellation the callback gets onCancel instead of onFinished, and no credentials are
     * saved.
     */
    @Override
    protected void onCancelled() {
        if (mCallback != null)
            mCallback.onCancel();
    }

    public interface Callback {
        /**
         * 登录完成
         *
         * @param success 是否成功登陆
         * @param code    响应码，无响应时为500
         */
        void onFinished(Boolean success, int code);

        /**
         * 登录取消
         */
        void onCancel();
    }
}
