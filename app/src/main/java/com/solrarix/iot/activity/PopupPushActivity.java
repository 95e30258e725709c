/*
 * Handles the user opening a system push notification. It turns the notification's extra fields
 * into a MessageInfo and chooses a target screen. It then refreshes app data through
 * FreshDataTaskManager and, once that is done, starts the screen and finishes itself. A device or
 * control-device message whose target exists locally opens DeviceDetailActivity; anything else
 * opens MainActivity with type init. RefreshIntentCallback holds the chosen intent until the
 * refresh finishes.
 */
package com.solrarix.iot.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.pub.MessageInfo;
import com.solrarix.appcore.task.FreshDataTaskManager;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.activity.DeviceDetailActivity;
import com.gyf.immersionbar.ImmersionBar;

import java.util.Map;

/**
 * 打开推送通知后，刷新数据并跳转到对应页面
 */
public class PopupPushActivity extends AndroidPopupActivity {

    final static String TAG = "PopupPushActivity";

    FreshDataTaskManager freshDataTaskManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init();
        // Created in onCreate so that onSysNoticeOpened can start a refresh with it.
        freshDataTaskManager = new FreshDataTaskManager(this);
    }


    /**
     * 系统通知打开回调
     *
     * @param title    标题
     * @param summary  内容
     * @param extraMap 扩展字段
     */
    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap) {
        LogUtil.d(TAG, "OnPopupPushSysNoticeOpened, title: " + title + ", content: " + summary + ", extraMap: " + extraMap);

        Intent intent = null;
        MessageInfo messageInfo = null;
        try {
            // Round-trips the map through JSON to bind the string extras onto MessageInfo fields.
            // A parse failure, or a null result that throws on setTitle, is caught and leaves
            // messageInfo null, which leads to the MainActivity fallback.
            messageInfo = JSONObject.parseObject(JSONObject.toJSONString(extraMap), MessageInfo.class);
            messageInfo.setTitle(title);
            messageInfo.setBody(summary);
            Log.e(TAG, "点击系统通知，跳转到主页中...");
            LogUtil.w(TAG, messageInfo.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The detail page is chosen only for message type 1 with a non-empty snCode and a target
        // other than scene.
        if (messageInfo != null && messageInfo.getMessageType() == 1 && !"scene".equals(messageInfo.getDeviceTarget()) && !StringUtil.isEmpty(messageInfo.getSnCode())) {
            intent = new Intent(PopupPushActivity.this, DeviceDetailActivity.class);
            if ("control".equals(messageInfo.getDeviceTarget())) {

                // The local key is targetValue|snCode; for example, target value p1 and snCode A01
                // give p1|A01. An unknown control device drops the intent so the fallback applies.
                if (DeviceImpl.getControlDeviceQuickly(messageInfo.getDeviceTargetValue() + "|" + messageInfo.getSnCode()) != null) {
                    intent.putExtra("controlId", messageInfo.getDeviceTargetValue() + "|" + messageInfo.getSnCode());
                    intent.putExtra("messageInfo", JSONObject.toJSONString(messageInfo));
                } else {
                    intent = null;
                }
            } else {
                String deviceId = messageInfo.getDeviceTargetValue() + "|" + messageInfo.getSnCode();
                AppDevice device = DeviceImpl.getDeviceQuickly(deviceId);
                LogUtil.i(TAG, String.valueOf(device));
                if (device != null) {
                    intent.putExtra("deviceId", deviceId);
                    intent.putExtra("messageInfo", JSONObject.toJSONString(messageInfo));
                } else {
                    intent = null;
                }
            }
        }
        // The fallback also carries the parsed message when there is one.
        if (intent == null) {
            intent = new Intent(PopupPushActivity.this, MainActivity.class);
            intent.putExtra("type", "init");
            if (messageInfo != null) {
                intent.putExtra("messageInfo", JSONObject.toJSONString(messageInfo));
            }
        }
        // Navigation waits until the refresh finishes.
        RefreshIntentCallback callback = new RefreshIntentCallback(this, intent);
        freshDataTaskManager.refreshData(callback);
    }

    class RefreshIntentCallback implements FreshDataTaskManager.RefreshAllCallback {
        private Intent intent;
        private Context context;

        public RefreshIntentCallback(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        public Intent getIntent() {
            return intent;
        }

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onFinish(boolean isSuccess) {
            // Guards against a null intent, whether passed in or set later through setIntent.
            if (intent == null) {
                intent = new Intent(context, MainActivity.class);
                intent.putExtra("type", "init");
            }

            // Starts the target whether or not the refresh succeeded; CLEAR_TOP closes any
            // activities above an existing instance of the target in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PopupPushActivity.this.startActivity(intent);
            PopupPushActivity.this.finish();
        }
    }
}
