/*
 * Either requests an SMS verification code or checks one, depending on whether a code was given,
 * and reports through the broadcast "android.sms.update.action" carrying the caller's tag. Code
 * 200 broadcasts RES_UPDATE with the phone and code, restricted to this app's package. Any other
 * code broadcasts RES_ERROR with "errorMsg" and shows it as a toast. A null response broadcasts
 * RES_NO_NETWORK with a no-network toast.
 */
package com.solrarix.appcore.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;

/**
 * 开启一个异步任务来获取验证码
 */
public class TaskSms extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private ResponseInfo responseInfo;
    private final String phone;
    /**
     * Null when the three-argument constructor is used; an empty or null code selects the send
     * path in doInBackground.
     */
    private String code;
    private final String dataType;
    /**
     * Optional label echoed in every broadcast so receivers can match the result to their request;
     * it stays null unless setTag is called.
     */
    private String tag;

    public static final String RES_NO_NETWORK = "no_network";
    public static final String RES_ERROR = "error";
    public static final String RES_UPDATE = "update";

    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_CLEAN_USER = "clean_user";
    public static final String TYPE_UPDATE_PHONE = "update_phone";

    public TaskSms( Context context, String phone, String dataType) {
        this.context = context;
        this.phone = phone;
        this.dataType = dataType;
    }

    public TaskSms( Context context, String phone, String code , String dataType ) {
        this.context = context;
        this.phone = phone;
        this.code = code;
        this.dataType = dataType;
    }

    /**
     * Returns this so it can be chained; it must be called before execute() for the tag to appear
     * in the broadcasts.
     */
    public TaskSms setTag(String tag) {
        this.tag = tag;
        return this;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        // For example, new TaskSms(ctx, phone, TYPE_LOGIN) requests a code, while the
        // four-argument form with a non-empty code checks it.
        if( StringUtil.isEmpty(code)){
            responseInfo = httpUtil.getVerificationCode(phone, dataType);
        } else {
            responseInfo = httpUtil.checkVerificationCode(phone,code, dataType);
        }
        // Any non-null response counts here; the server code is checked in onPostExecute.
        return responseInfo != null;
    }

    @Override
    protected void onPostExecute(Boolean isSucceed) {
        if( isSucceed ){
            if( responseInfo.getCode() == 200 ){
                // The "SMS sent" toast is shown only on the send path; a successful check shows
                // none.
                if( StringUtil.isEmpty( code)) {
                    ToastUtil.showShort("已发送短信，请留意接收验证码");
                }
                Intent intent = new Intent("android.sms.update.action");
                intent.putExtra("message",RES_UPDATE);
                intent.putExtra("tag",tag);
                intent.putExtra("phone",phone);
                // The code is null on the send path.
                intent.putExtra("code",code);
                // setPackage limits the success broadcast to receivers in this app's own package.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.sms.update.action");
                intent.putExtra("message",RES_ERROR);
                intent.putExtra("tag",tag);
                intent.putExtra("errorMsg",responseInfo.getMessage());
                context.sendBroadcast(intent);
                ToastUtil.showShort( responseInfo.getMessage());
            }
        } else {
            // A missing response is reported as RES_NO_NETWORK, with neither the phone nor the
            // error message attached.
            ToastUtil.showShort(HttpUtil.Result.ErrCodeNoNetwork.getMessage());
            Intent intent = new Intent("android.sms.update.action");
            intent.putExtra("message",RES_NO_NETWORK);
            intent.putExtra("tag",tag);
            context.sendBroadcast(intent);

        }
    }

    @Override
    protected void onCancelled() {
    }
}
