/*
 * Boots the process and acts as a shared hub for the rest of the app: onCreate sets up the config,
 * the static database helper and messaging-app API, SDKs, notification channels, an activity
 * lifecycle tracker and broadcast receivers. The tracker keeps the started-activity count behind
 * isForeground and a weak handle to the resumed activity, which the delete-confirmation dialog
 * uses as its window. AppReceiver turns app-wide broadcasts into navigation or a dialog. Home
 * switches move MQTT subscriptions through homeTopics, and readClipboardContent pulls a share code
 * out of clipboard text by the string template and confirms it with the server.
 */
package com.solrarix.iot.homepro.init;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.hzy.tvmao.KookongSDK;
import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.mqtt.MqttMessageReceiver;
import com.solrarix.appcore.observer.NetStateChangeReceiver;
import com.solrarix.appcore.task.FreshDataTaskManager;
import com.solrarix.appcore.task.TaskControl;
import com.solrarix.appcore.task.TaskShareConfirm;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.CommonUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.activity.BindHomeActivity;
import com.solrarix.iot.homepro.activity.LocalConfirmNewPhoneActivity;
import com.solrarix.iot.homepro.activity.LoginActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Application: creates the database helper and the messaging-app API, the notification
 * channels, and receives the app-wide broadcasts (logout, no home, phone change, delete confirm).
 */
public class BaseApplication extends Application {
    private static final String TAG = "BaseApplication";

    /**
     * Set once in onCreate and then reached statically across the app; null until onCreate runs.
     */
    public static SqliteHelper sqHelper;
    public static IWXAPI wxApi;

    /**
     * Assigned in onCreate; getContext and getInstance depend on it and fail or return null if
     * called before then.
     */
    private static BaseApplication instance;

    /**
     * Set once prepareConfig has parsed the product catalogue; read from the main thread.
     */
    private volatile boolean configReady = false;
    /**
     * Activities between onStart and onStop.
     */
    private int startedActivities = 0;
    /**
     * Weak, so a finished activity can still be collected; it may hold an activity that is paused
     * or gone, which confirmControlDelete checks.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Created on the first refreshData call and reused by later ones.
     */
    private FreshDataTaskManager freshDataTaskManager;

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Runs first, ahead of super.onCreate and the setup below that reads FanyunAppConfig
        // values.
        FanyunAppConfig.init(this);
        super.onCreate();
        // Set before the helpers below are created, so code run from here on can use getContext
        // and getInstance.
        instance = this;
        sqHelper = SqliteHelper.createSqlHelper(this);

        wxApi = WXAPIFactory.createWXAPI(this, FanyunAppConfig.WX_APP_ID, true);
        wxApi.registerApp(FanyunAppConfig.WX_APP_ID);
        KookongSDK.init(this);
        FeedbackAPI.init(this);

        // On Android O and later a notification can only be posted to a channel that already
        // exists.
        createNotificationChannels();
        // Feeds startedActivities and currentActivity.
        registerActivityLifecycleCallbacks(new LifecycleCallbacks());

        NetStateChangeReceiver.registerReceiver(this);
        // Not exported, so broadcasts from other apps are not delivered to these receivers.
        ContextCompat.registerReceiver(this, new MqttMessageReceiver(), MqttMessageReceiver.filter(), ContextCompat.RECEIVER_NOT_EXPORTED);

        // One receiver handles the four app actions and tells them apart by the action string.
        IntentFilter filter = new IntentFilter("android.logout.action");
        filter.addAction("android.noHome.action");
        filter.addAction("android.updatePhone.action");
        filter.addAction("android.control.delete.confirm.action");
        ContextCompat.registerReceiver(this, new AppReceiver(), filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26; on older versions nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("solrarix",
                    "消息通知", NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel("downloadChannelId",
                    "下载", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * True while at least one activity is between onStart and onStop.
     */
    public boolean isForeground() {
        return startedActivities > 0;
    }

    /**
     * Starts the MQTT service (it does nothing without a stored user).
     */
    public void bindService() {
        BaseMqService.actionStart(this);
    }

    public boolean isConfigReady() {
        return configReady;
    }

    /**
     * Parses the product catalogue in assets/json into the database. Runs off the main thread.
     */
    public void prepareConfig() {
        // Blocks until parsing ends, so configReady turns true only afterwards; being volatile,
        // that write is seen by the main thread.
        sqHelper.parseJsonFile();
        configReady = true;
    }

    public void refreshData(FreshDataTaskManager.RefreshAllCallback callback) {
        if (freshDataTaskManager == null) {
            freshDataTaskManager = new FreshDataTaskManager(this);
        }
        freshDataTaskManager.refreshData(callback);
    }

    public void gotoLogin() {
        gotoLogin(null);
    }

    /**
     * Opens the login screen on a new task and finishes every other screen. data is scanned QR
     * content that the login screen hands on after login.
     */
    public void gotoLogin(String data) {
        // Other screens are finished first, and the two flags also clear the task; NEW_TASK is
        // needed because this starts from the Application, not an activity.
        AppActivityManager.finishAllActivity();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The extra is added only for a non-empty payload; the no-argument overload passes null.
        if (!StringUtil.isEmpty(data)) {
            intent.putExtra("data", data);
        }
        startActivity(intent);
    }

    /**
     * Drops the MQTT subscriptions of the home that is no longer the default.
     */
    public void unbindHome(String homeId) {
        // homeTopics returns null for an empty id or when no MQTT service is connected, and then
        // nothing changes.
        List<String> topics = homeTopics(homeId);
        if (topics != null) {
            // The topics go in the first argument here, while bindHome passes them in the second
            // with the first null.
            BaseMqService.service.subscribeTopics(topics, null);
        }
    }

    /**
     * Subscribes the MQTT topics of the new default home.
     */
    public void bindHome(String homeId) {
        List<String> topics = homeTopics(homeId);
        if (topics != null) {
            BaseMqService.service.subscribeTopics(null, topics);
        }
    }

    private List<String> homeTopics(String homeId) {
        if (StringUtil.isEmpty(homeId) || BaseMqService.service == null
                || !BaseMqService.service.isConnected()) {
            return null;
        }
        // A UserInfo holding only the home id is all getTopics is given to build the topics.
        UserInfo home = new UserInfo();
        home.setHomeId(homeId);
        return BaseMqService.service.getTopics(home);
    }

    /**
     * Reads a share code from the clipboard (text made from R.string.share_content), confirms it
     * with the server unless the current user shared it, and clears the clipboard.
     *
     * @return true when a share code of another user was found
     */
    public boolean readClipboardContent() {
        // shareCode yields null for empty clipboard text or text that does not fit the template.
        String code = shareCode(CommonUtil.getClipboardContent(this));
        if (StringUtil.isEmpty(code)) {
            return false;
        }
        // When isShareCodeShow is false the code counts as the user's own: nothing is sent and the
        // clipboard is left as it is.
        if (!sqHelper.isShareCodeShow(code)) {
            LogUtil.d(TAG, "own share code " + code);
            return false;
        }
        // Cleared before the request so a later read does not pick up the same code again.
        CommonUtil.clearClipboard(this);
        new TaskShareConfirm(code, new TaskShareConfirm.Callback() {
            @Override
            public void onFinish(boolean isSuc, String data) {
                if (isSuc) {
                    ToastUtil.showShort("已接受分享");
                    refreshData(null);
                }
            }

            @Override
            public void onCancel() {
            }
        }).execute();
        return true;
    }

    /**
     * The code at the place of %code in the share text template, or null.
     */
    String shareCode(String text) {
        if (StringUtil.isEmpty(text)) {
            return null;
        }
        // The share text template; the code sits where its %code placeholder is.
        String template = getResources().getString(R.string.share_content);
        int at = template.indexOf("%code");
        if (at < 0) {
            return null;
        }
        String before = template.substring(0, at);
        String after = template.substring(at + "%code".length());
        // Only the fixed text next to %code is matched, up to the neighbouring placeholders.
        before = before.substring(Math.max(0, before.lastIndexOf('%') + 1));
        // Strips the letters of the preceding placeholder's name, so before keeps only fixed text
        // ending right at %code.
        before = before.replaceFirst("^[a-z]+", "");
        // after is cut at the next placeholder and trimmed; if it ends up empty the code is taken
        // as the next run of non-space characters.
        int next = after.indexOf('%');
        if (next >= 0) {
            after = after.substring(0, next);
        }
        after = after.trim();
        // Example: for the template "Home %name, code %code, open the app", before is ", code "
        // and after is ", open the app", so in "Home Ann, code AB12, open the app" group 1 is
        // "AB12". Pattern.quote keeps template punctuation literal.
        Matcher matcher = Pattern.compile(Pattern.quote(before) + "\\s*"
                + (after.isEmpty() ? "(\\S+)" : "(.+?)\\s*" + Pattern.quote(after))).matcher(text);
        // find takes the first match anywhere, so text around the share message does not stop a
        // match.
        return matcher.find() ? matcher.group(1) : null;
    }

    private class AppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            if ("android.logout.action".equals(action)) {
                // On logout the cache is cleared and the MQTT service stopped before the login
                // screen replaces every other screen.
                sqHelper.clearCache(true);
                BaseMqService.actionStop(context);
                if (!StringUtil.isEmpty(message)) {
                    ToastUtil.showShort(message);
                }
                gotoLogin();
            } else if ("android.noHome.action".equals(action)) {
                // Ignored when no user is stored.
                if (sqHelper.getUserInfo() == null) {
                    return;
                }
                if (!StringUtil.isEmpty(message)) {
                    ToastUtil.showShort(message);
                }
                // The home list: choose a default home, or scan a gateway to create one.
                Intent homes = new Intent(context, BindHomeActivity.class);
                // NEW_TASK is required because the activity is started from the Application
                // context.
                homes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homes);
            } else if ("android.updatePhone.action".equals(action)) {
                if (sqHelper.getUserInfo() == null) {
                    return;
                }
                Intent confirm = new Intent(context, LocalConfirmNewPhoneActivity.class);
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The messageInfo extra is handed on unchanged.
                confirm.putExtra("messageInfo", intent.getStringExtra("messageInfo"));
                startActivity(confirm);
            } else if ("android.control.delete.confirm.action".equals(action)) {
                confirmControlDelete(intent.getStringExtra("id"));
            }
        }
    }

    /**
     * The server asks for the password before a group is deleted: ask for it on the screen in
     * front and send the delete again with it.
     */
    private void confirmControlDelete(String id) {
        // A dialog needs an activity window, so the last resumed activity is used; the request is
        // dropped when there is none, it is finishing, or the id is empty.
        Activity activity = currentActivity != null ? currentActivity.get() : null;
        if (activity == null || activity.isFinishing() || StringUtil.isEmpty(id)) {
            return;
        }
        EditText password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity)
                .setTitle("删除确认")
                .setMessage("请输入密码确认删除")
                .setView(password)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> {
                    // The password is read when the button is tapped, and the delete is sent again
                    // with it and the id.
                    Map<String, String> param = new HashMap<>();
                    param.put("id", id);
                    param.put("password", password.getText().toString());
                    // Application context, so the task keeps no reference to the dialog's
                    // activity.
                    new TaskControl(getContext(), TaskControl.TASK_DELETE, param).execute();
                })
                .show();
    }

    private class LifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Paired with the decrement in onActivityStopped; isForeground reads the count.
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Overwritten on every resume and never cleared, so it can point at a paused or
            // destroyed activity until another one resumes.
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
