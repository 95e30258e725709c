/*
 * Checks a web service for a newer build of this app, asks the user, downloads the APK, verifies
 * it and hands it to the system installer. startCheckUpdate runs TaskCheckUpdate, whose result is
 * stored in static fields and announced through an ordered in-package broadcast that the receiver
 * registered in onCreate turns into askToDownload. A finished download sends a second broadcast;
 * the receiver verifies the file with checkApk and calls installApkO, which may first route the
 * user through the unknown-sources settings screen. The static fields are shared by every
 * instance, and isInWaitToDealMsg gates the receiver so each broadcast is handled once.
 */
package com.solrarix.iot.homepro.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.AppUtil;
import com.solrarix.appcore.util.DownloadUtil;
import com.solrarix.appcore.util.FormatUtils;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.MD5Util;
import com.solrarix.appcore.util.SdUtils;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.DownloadCircleDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import me.jessyan.progressmanager.body.ProgressInfo;

/**
 * app更新功能的基类
 * 涉及一些非常规处理，需使用广播传递数据。
 */
public class BaseUpdateActivity extends BaseActivity {

    /**
     * Also sent as the "message" extra of both broadcasts.
     */
    private static final String TAG = BaseUpdateActivity.class.getSimpleName();
    /**
     * The %s is replaced by the package name in getApkSaveName.
     */
    private static final String APK_SAVE_NAME = "iotAcme_%s";
    /**
     * Sent as the "type" parameter of the update request.
     */
    private static final int PLAT_ANDROID = 1;

    /**
     * Set before the check task starts and cleared when it finishes or is cancelled; while true,
     * startCheckUpdate returns at once.
     */
    public static boolean isInWait = false;//外部检查是否在检查更新中

    /**
     * These statics hold the last successful server response; checkApk, the receiver and the skip
     * key all compare against them, so they must be filled before any download or install step
     * runs.
     */
    protected static String appVersion; //app内部的版本号
    protected static String appUrl;//下载地址
    protected static int versionCode; //app内部的版本码
    /**
     * Becomes true once a response body has parsed as JSON, even if its code is not 200; after
     * that, automatic checks are skipped and only user-initiated checks reach the server.
     */
    protected static boolean hasRequest; //是否已经最先发起过请求
    protected static boolean isUserUpdate = false; //用户手动选择的更新
    protected static boolean forceUpdate = false; //此次为强制更新
    /**
     * Set just before each broadcast is sent and cleared by the receiver after handling it; while
     * false, the receiver ignores both actions.
     */
    protected static boolean isInWaitToDealMsg = false;//等待下载更新，一次只能等待一次
    protected static String fileMd5; //apk文件的MD5校验码

    /**
     * Created lazily and used only for forced updates; the download callbacks assume it exists
     * whenever forceUpdate is true.
     */
    private DownloadCircleDialog dialogProgress;
    private BroadcastReceiver broadcastReceiver;
    protected static CheckUpdateCallback checkUpdateCallback;

    /**
     * Starts the system installer. If that screen is cancelled during a forced update, a
     * non-cancelable dialog offers either to exit the app or to run installApkO again on the same
     * file; for optional updates the result is only logged.
     */
    private final ActivityResultLauncher<Intent> installLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                //设置了安装未知应用后的回调。。。
                LogUtil.i(TAG, "设置了安装未知应用后的回调。。。resultCode:" + result.getResultCode());
                if (result.getResultCode() == Activity.RESULT_CANCELED && forceUpdate) {
                    showDialog(createDialogBuilder().setTitle("温馨提示")
                            .setMessage("您取消了APP安装，但该版本必须更新才能使用")
                            .setCanceledOnTouchOutside(false)
                            .setCancelable(false)
                            .addAction("退出应用", (dialog, which) -> {
                                dialog.dismiss();
                                AppUtil.exitApp(getBaseContext());
                            }).addAction("继续安装", (dialog, which) -> {
                                dialog.dismiss();
                                // Rebuilds the same path that downloadApk saved to.
                                installApkO(SdUtils.getAppDownloadPath(this) + getApkSaveName());
                            })
                    );
                }
            });
    /**
     * Returns from the unknown-sources settings screen and retries installApkO whatever the result
     * code, so if the permission is still off, the permission dialog appears again.
     */
    private final ActivityResultLauncher<Intent> launcher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                LogUtil.i(TAG, "设置了安装未知应用后的回调。。。resultCode:" + result.getResultCode());
                installApkO(SdUtils.getAppDownloadPath(this) + getApkSaveName());
            });

    /**
     * Called once per started check with true when the server returned a body, even if it held no
     * update or failed to parse, and false on no response or cancellation.
     */
    public interface CheckUpdateCallback {

        void onFinished(boolean requestSuccessful);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastReceiver = new MyBroadcastReceiver();
        // Both update actions arrive on this one receiver; the sending intents also set this
        // package, and the receiver is registered as not exported.
        IntentFilter intentFilter = new IntentFilter("android.apk.ready.action");
        intentFilter.addAction("android.apk.check.back.action");
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Removes a leftover APK from an earlier download if it matches the installed build or is
        // older than it.
        new AsyncTaskDeleteFile(this, SdUtils.getAppDownloadPath(this) + getApkSaveName()).executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Returns while a check is running. A user-initiated check always proceeds otherwise; an
     * automatic one proceeds only until one response has been received. isUserUpdate is stored
     * before the second early return, so it changes even when no request is made.
     */
    public void startCheckUpdate(boolean isUserUpdate, CheckUpdateCallback callback) {
        if (isInWait) {
            return;
        }
        BaseUpdateActivity.isUserUpdate = isUserUpdate;
        if (!isUserUpdate && hasRequest) {
            return;
        }
        checkUpdateCallback = callback;
        isInWait = true;
        new TaskCheckUpdate(BaseApplication.getContext()).execute();
    }

    /**
     * Example: package "a.b.c" becomes "iotAcme_a.b.c", then "iotAcme_a_b_c" once the dots are
     * replaced, then "iotAcme_a_b_c.apk"; the extension is appended after the replacement, so it
     * keeps its dot.
     */
    private String getApkSaveName() {
        return APK_SAVE_NAME.replace("%s",
                AppUtil.getPackageName(this)).replace(".", "_") + ".apk";
    }

    public void askToDownload(String url, String appDesc) {
        // Forced updates offer exiting the app; user-initiated checks offer "later"; automatic
        // checks offer ignoring this version.
        String left = forceUpdate ? "退出应用" : (isUserUpdate ? "以后再说" : "忽略该版本");
        String downFile = SdUtils.getAppDownloadPath(this) + getApkSaveName();
        // Evaluated once when the dialog is built, so the right-hand label and action reflect the
        // file as it was at that moment.
        boolean hasFile = checkApk(getBaseContext(), downFile, appVersion, versionCode, fileMd5);
        String right = hasFile ? "确定安装" : "确定下载";
        showDialog(createDialogBuilder().setTitle("软件更新")
                .setMessage(HtmlCompat.fromHtml(appDesc, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setCanceledOnTouchOutside(false)
                .setCancelable(!forceUpdate)
                .addAction(left, (dialog, which) -> {
                    dialog.dismiss();
                    if (forceUpdate) {
                        AppUtil.exitApp(getBaseContext());
                    } else {
                        // Stores versionCode followed by fileMd5 as a skip key, for example
                        // version 57 with MD5 "abc" gives "57abc"; TaskCheckUpdate skips automatic
                        // prompts while the server still returns that pair.
                        SqliteHelper.helper.setSysDict("app_update", "version", versionCode + fileMd5);
                    }
                }).addAction(right, (dialog, which) -> {
                    dialog.dismiss();
                    if (!hasFile) {
                        downloadApk(url);
                    } else {
                        installApkO(downFile);
                    }
                })
        );
    }

    /**
     * A file already on disk that passes checkApk is installed without downloading. An empty URL
     * returns silently. Forced updates show a modal progress dialog; otherwise progress goes to a
     * notification.
     */
    public void downloadApk(String appUrl) {
        String apkSaveName = getApkSaveName();
        String downFile = SdUtils.getAppDownloadPath(this) + apkSaveName;
        if (checkApk(getBaseContext(), downFile, appVersion, versionCode, fileMd5)) {
            installApkO(downFile);
            return;
        }
        if (StringUtil.isEmpty(appUrl)) {
            return;
        }
        if (forceUpdate) {
            if (dialogProgress == null) {
                dialogProgress = new DownloadCircleDialog(this);
            }
            dialogProgress.show();
        }
        DownloadUtil.getInstance().download(appUrl, SdUtils.getAppDownloadPath(this),
                apkSaveName, new DownloadUtil.OnDownloadListener() {
                    // A fixed ID, so each notify call replaces the same notification, and cancel
                    // removes it.
                    private final int notificationId = 1234;
                    private RemoteViews views;
                    private Notification notification;
                    private NotificationManager nm;
                    private int downloadPercent = 0;

                    @Override
                    public void beforeDownload() {
                        // nm, views and notification are created only here and only for optional
                        // updates, so the later non-forced callbacks depend on this callback
                        // having run first.
                        if (!forceUpdate) {
                            nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            views = new RemoteViews(getPackageName(), R.layout.update);
                            notification = new NotificationCompat.Builder(BaseUpdateActivity.this,
                                    "downloadChannelId")
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setTicker(getString(R.string.app_name) + "更新")
                                    .setWhen(System.currentTimeMillis())
                                    .setOnlyAlertOnce(true)
                                    .setContent(views).build();
                            nm.notify(notificationId, notification);
                            ToastUtil.showShort("已开始后台下载，完成后安装");
                        }
                    }

                    @Override
                    public void onDownloadSuccess() {
                        if (forceUpdate) {
                            dialogProgress.dismiss();
                        } else {
                            // Cancelling the notification clears the download progress once the
                            // file is complete.
                            downloadPercent = 0;
                            nm.cancel(notificationId);
                        }
                        ToastUtil.showShort("下载成功，开始安装！");
                        String filePath = SdUtils.getAppDownloadPath(BaseUpdateActivity.this) + apkSaveName;
                        LogUtil.i(TAG, "下载成功，开始安装！==" + filePath);
                        //下载完成后通过广播校验安装包并安装
                        Intent intent = new Intent("android.apk.ready.action");
                        intent.setPackage(getPackageName());
                        intent.putExtra("message", TAG);
                        intent.putExtra("path", filePath);
                        intent.putExtra("appVersion", appVersion);
                        intent.putExtra("versionCode", versionCode);
                        intent.putExtra("fileMd5", fileMd5);
                        // Must be set before sending, or the receiver drops the broadcast.
                        isInWaitToDealMsg = true;
                        getBaseContext().sendOrderedBroadcast(intent, null);
                    }

                    @Override
                    public void onDownloading(ProgressInfo progressInfo) {
                        // For forced updates, the dialog shows a formatted speed; a speed of zero
                        // or less is printed as the raw number, for example "(0/s)正在下载...". For
                        // optional updates, the percentage is written into the RemoteViews and the
                        // same notification is re-posted, which setOnlyAlertOnce keeps from
                        // alerting again.
                        boolean downloadFinished = progressInfo.isFinish();
                        long speed = progressInfo.getSpeed();
                        int progress = progressInfo.getPercent();
                        if (forceUpdate) {
                            dialogProgress.setProgress(progress);
                            if (!downloadFinished) {
                                dialogProgress.setMsg("(" + (speed > 0 ? "" + FormatUtils.formatSize(BaseApplication.getContext(), speed) : speed)
                                        + "/s)" + "正在下载...");
                            } else {
                                dialogProgress.setMsg("下载完成！");
                            }
                        } else {
                            downloadPercent = progress;
                            if (downloadFinished) {
                                views.setTextViewText(R.id.tvProcess, "下载完成！");
                            } else {
                                views.setTextViewText(R.id.tvProcess, "已下载" + downloadPercent + "%");
                                views.setProgressBar(R.id.pbDownload, 100, downloadPercent, false);
                            }
                            // The updated views are reassigned to the notification before
                            // re-posting it.
                            notification.contentView = views;
                            nm.notify(notificationId, notification);
                        }
                    }

                    @Override
                    public void onDownloadFailed() {
                        if (forceUpdate) {
                            dialogProgress.dismiss();
                        } else {
                            nm.cancel(notificationId);
                        }
                        ToastUtil.showShort("下载失败！");
                    }
                });
    }

    /**
     * Returns true only when the file exists and all four match: the archive's package name equals
     * the running app's, and its version name, version code and MD5 equal the expected values. A
     * missing file gives false, and any exception while reading the archive also gives false.
     */
    public boolean checkApk(Context context, String filePath, String appVersion, int versionCode, String fileMd5) {
        //比较安装包是否完整
        File file = new File(filePath);
        if (file.exists()) {
            try {
                String packageName = AppUtil.getPackageName(context);
                String apkPackageName = AppUtil.getApkPackageName(context, filePath);
                String apkVersion = AppUtil.getApkVersion(context, filePath);
                int apkVersionCode = AppUtil.getApkVersionCode(context, filePath);
                String md5 = MD5Util.generateMd5ForFile(file);
                return StringUtil.isEqual(packageName, apkPackageName) &&
                        StringUtil.isEqual(apkVersion, appVersion) &&
                        apkVersionCode == versionCode &&
                        StringUtil.isEqual(md5, fileMd5);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * On Android 8.0 and later, installing needs the unknown-sources permission. Without it, a
     * dialog is posted through a Handler on the current thread's looper to send the user to
     * settings, and the launcher callback retries afterwards. Older versions install directly.
     */
    public void installApkO(String downFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                LogUtil.i(TAG, "8.0手机已经拥有安装未知来源应用的权限，直接安装！");
                installApk(downFile);
            } else {
                new Handler().post(() -> {
                    // A forced update can only be left by exiting the app; the dialog cannot be
                    // cancelled by a touch or back press.
                    String left = forceUpdate ? "退出应用" : "以后再说";
                    showDialog(createDialogBuilder().setTitle("权限设置")
                            .setMessage("安装应用需要打开安装未知来源应用权限，请去设置中开启权限")
                            .setCanceledOnTouchOutside(!forceUpdate)
                            .setCancelable(!forceUpdate)
                            .addAction(left, (dialog, which) -> {
                                dialog.dismiss();
                                if (forceUpdate) {
                                    AppUtil.exitApp(getBaseContext());
                                }
                            }).addAction("前往设置", (dialog, which) -> {
                                dialog.dismiss();
                                Uri packageUri = Uri.parse("package:" + AppUtil.getPackageName(BaseApplication.getContext()));
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                                launcher.launch(intent);
                            })
                    );
                });
            }
        } else {
            installApk(downFile);
        }
    }

    /**
     * A missing file returns silently. From Android 7.0, the file is shared as a content URI from
     * the FileProvider at "<package>.fileprovider", and every activity that resolves the view
     * intent is granted read and write access to it; older versions use a plain file URI.
     */
    public void installApk(String filePath) {
        File file = new File(filePath);
        Log.d(TAG, "安装路径==" + filePath);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "getPackageName(context):" + getPackageName());
            String authority = getPackageName() + ".fileprovider";
            Uri contentUri = FileProvider.getUriForFile(this, authority, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            List<ResolveInfo> resInfoList = getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        installLauncher.launch(intent);
    }

    /**
     * Posts the platform type and the installed version code to the update endpoint in the
     * background; the result only says whether a body came back, and the parsing happens on the
     * main thread in onPostExecute.
     */
    public class TaskCheckUpdate extends AsyncTask<Void, Void, Boolean> {

        String res = null;
        private final Context context;

        public TaskCheckUpdate(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            JSONObject params = new JSONObject();
            params.put("type", PLAT_ANDROID);
            params.put("version", AppUtil.getVersionCode(context));
            res = HttpUtil.getInstance().post(FanyunAppConfig.WEB_SERVICE_URL + "/loginCheckUpdate", params, null);
            return res != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    JSONObject obj = JSON.parseObject(res);
                    //注意：只有请求成功才算一次请求完成
                    if (!hasRequest) {
                        hasRequest = true;
                    }
                    // Only code 200 carries release data; its fields overwrite the static state
                    // that the later steps read.
                    if (obj != null && obj.containsKey("code") && obj.getInteger("code") == 200) {
                        obj = obj.getJSONObject("data");
                        appUrl = obj.getString("appUrl");
                        String appDesc = obj.getString("appDesc");
                        versionCode = obj.getIntValue("version");
                        appVersion = obj.getString("appVersion");
                        fileMd5 = obj.getString("fileMd5");
                        // getBoolean yields a Boolean object that is unboxed here, so a missing
                        // "updateApp" raises an exception that is handled by the catch below.
                        forceUpdate = obj.getBoolean("updateApp");
                        // 检查是否需要更新
                        if (versionCode >= AppUtil.getVersionCode(context)) {
                            String version = SqliteHelper.helper.getSysDict("app_update", "version");
                            // Example: on an automatic check with stored skip key "57abc", a
                            // response of version 57 with MD5 "abc" sends nothing, while a new MD5
                            // prompts again; forced and user-initiated checks ignore the key.
                            if (forceUpdate || isUserUpdate || !StringUtil.isEqual(version, versionCode + fileMd5)) {
                                Intent mIntent = new Intent("android.apk.check.back.action");
                                mIntent.setPackage(getPackageName());
                                mIntent.putExtra("message", TAG);
                                mIntent.putExtra("url", appUrl);
                                mIntent.putExtra("appDesc", appDesc);
                                isInWaitToDealMsg = true;
                                getBaseContext().sendOrderedBroadcast(mIntent, null);
                            }
                        }
                    } else {
                        if (obj != null && obj.containsKey("message")) {
                            Log.e(TAG, "检查更新，错误：" + obj.getString("message"));
                        }
                        // A non-200 reply is reported to a user-initiated check as already up to
                        // date.
                        if (isUserUpdate) {
                            ToastUtil.showShort("已是最新版本");
                        }
                    }
                } catch (Exception e) {
                    if (isUserUpdate) {
                        ToastUtil.showShort("已是最新版本");
                    }
                    LogUtil.i(TAG, e.toString());
                }
            } else {
                LogUtil.e(TAG, "检查更新：请检查网络");
            }
            // Reached on every path, so the busy flag is cleared and the callback fires exactly
            // once per completed task.
            isInWait = false;
            if (checkUpdateCallback != null) {
                checkUpdateCallback.onFinished(result);
            }
        }

        /**
         * A cancelled task reports failure and releases the busy flag, just as a finished one
         * does.
         */
        @Override
        protected void onCancelled() {
            isInWait = false;
            if (checkUpdateCallback != null) {
                checkUpdateCallback.onFinished(false);
            }
        }
    }

    /**
     * Holds the context only weakly; if it has been collected, nothing is deleted. The file is
     * removed when it has the installed package, version name and version code, or when its
     * version code is lower than the installed one. Example: installed 57, file 56 is deleted,
     * while file 58 is kept so that askToDownload can offer to install it. Exceptions are printed
     * and give false.
     */
    private static class AsyncTaskDeleteFile extends AsyncTask<Void, Void, Boolean> {

        WeakReference<Context> weakReference;
        final String filePath;

        AsyncTaskDeleteFile(Context context, String path) {
            weakReference = new WeakReference<>(context);
            this.filePath = path;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (filePath != null) {
                File file = new File(filePath);
                Context context = weakReference.get();
                if (file.exists() && context != null) {
                    try {
                        String packageName = AppUtil.getPackageName(context);
                        String appVersion = AppUtil.getVersionName(context);
                        int versionCode = AppUtil.getVersionCode(context);
                        String apkPackageName = AppUtil.getApkPackageName(context, filePath);
                        String apkVersion = AppUtil.getApkVersion(context, filePath);
                        int apkVersionCode = AppUtil.getApkVersionCode(context, filePath);
                        boolean sameApk = StringUtil.isEqual(packageName, apkPackageName) && StringUtil.isEqual(apkVersion, appVersion) && apkVersionCode == versionCode;
                        if (sameApk || apkVersionCode < versionCode) {
                            if (DownloadUtil.getInstance().deleteFile(filePath)) {
                                LogUtil.e(TAG, "删除已安装过的AcmeAPP安装包");
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Every live instance registers one of these receivers. Ordered delivery is one receiver at a
     * time, and the static flag is cleared by the first receiver that handles the broadcast, so
     * the others skip it.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if ("android.apk.ready.action".equals(action) && isInWaitToDealMsg) {
                    String expectedPath = SdUtils.getAppDownloadPath(BaseUpdateActivity.this) + getApkSaveName();
                    // A broadcast for a different path returns early and leaves isInWaitToDealMsg
                    // set.
                    if (!StringUtil.isEqual(intent.getStringExtra("path"), expectedPath)) {
                        return;
                    }
                    String filePath = expectedPath;
                    String appVersion = BaseUpdateActivity.appVersion;
                    int versionCode = BaseUpdateActivity.versionCode;
                    String fileMd5 = BaseUpdateActivity.fileMd5;
                    // Verifies against the static release data; a file that fails is deleted so
                    // the next attempt downloads it again.
                    if (checkApk(context, filePath, appVersion, versionCode, fileMd5)) {
                        installApkO(filePath);
                    } else {
                        ToastUtil.showShort("下载的apk包验证错误");
                        if (DownloadUtil.getInstance().deleteFile(filePath)) {
                            LogUtil.w(TAG, "删除错误的安装包");
                        }
                    }
                    isInWaitToDealMsg = false;
                } else if ("android.apk.check.back.action".equals(action) && isInWaitToDealMsg) {
                    String url = intent.getStringExtra("url");
                    // Drops an announcement whose URL no longer matches the latest stored
                    // response.
                    if (!StringUtil.isEqual(url, appUrl)) {
                        return;
                    }
                    String appDesc = intent.getStringExtra("appDesc");
                    askToDownload(url, appDesc);
                    isInWaitToDealMsg = false;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, e.toString());
            }
        }
    }
}
