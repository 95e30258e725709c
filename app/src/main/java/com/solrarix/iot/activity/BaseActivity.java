/*
 * A base screen that sets up the status bar, registers itself with AppActivityManager and, one
 * main-loop pass after onCreate, adds a network-tips banner over the decor view. A receiver for
 * the app's "android.networkStatusChange.action" broadcast re-runs checkNetwork, which shows or
 * hides that banner from the stored login and network status. Dialogs shown through initShowDialog
 * are counted and, when tagged, kept in a map. This prevents a second dialog with the same tag,
 * and while any dialog is open the back key is not intercepted. A single loading dialog blocks
 * input and hides itself after 20 seconds if hideLoading is not called.
 */
package com.solrarix.iot.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.activity.LoginActivity;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.simpledialog.SimpleDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {
    public static final String MAIN_ACTIVITY = "MAIN_ACTIVITY";
    public static final String MESSAGE_ACTIVITY = "MESSAGE_ACTIVITY";
    public static final String LOGIN_ACTIVITY = "LOGIN_ACTIVITY";
    /**
     * Tag to dialog for tagged dialogs that are currently shown. An entry is added after show and
     * removed on dismiss.
     */
    private final Map<String, Dialog> mTagMap = new HashMap<>();
    protected View networkTips;
    protected TextView tvTips;
    protected ZLoadingDialog zLoadingDialog;
    private final Handler loadingHandler = new Handler();
    /**
     * Kept as one instance so that hideLoading can cancel the pending auto-hide with
     * removeCallbacks.
     */
    private final Runnable hideLoadingTask = this::hideLoading;
    protected boolean showNetworkTips = true;

    private MyBroadcastReceiver receiver;
    /**
     * Screen tag; the value MAIN_ACTIVITY makes onKeyDown pass the back key through.
     */
    private Object tag;
    /**
     * Open dialogs: raised in initShowDialog and lowered by its dismiss listener. onKeyDown only
     * handles the back key itself when this is 0.
     */
    private int dialogCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 在BaseActivity里初始化
        ImmersionBar.with(this)
                .transparentStatusBar()  //透明状态栏，不写默认透明色
                .statusBarDarkFont(true)   //状态栏字体是深色，不写默认为亮色
                .init();
        AppActivityManager.addActivity(this);
        // 导航栏为白色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.white));
        }
        // Posting defers the banner until onCreate has returned, so it is added to the decor view
        // after any content set there and is drawn above it. Until this runs, networkTips is null
        // and checkNetwork returns at once.
        new Handler().post(() -> {
            // 获取window的decorView
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            // 导入布局
            networkTips = LayoutInflater.from(this).inflate(R.layout.network_tips, decorView, false);
            tvTips = networkTips.findViewById(R.id.tv_network_tips);
            // 绘制上视图
            decorView.addView(networkTips);
            StatusBarUtil.setPaddingSmart(this, networkTips);
            // 网络提示
            networkTips.setVisibility(View.INVISIBLE);
            checkNetwork();
        });
        receiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.networkStatusChange.action");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the receiver is unregistered
        // in onDestroy.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    // 根据标识获取已显示的dialog
    public Dialog getDialog(String tag) {
        return mTagMap.get(tag);
    }

    /**
     * 设置显示网络状态提示  默认显示
     * false --- 如果网络问题 不显示网络提示栏
     * true --- 如果网络问题  显示网络提示栏
     *
     * @param show 是否显示
     */
    public void setShowNetStatusTip(boolean show) {
        showNetworkTips = show;
    }

    /**
     * 检查网络是否正常
     */
    protected void checkNetwork() {
        // Checks in order: no banner yet, so nothing to do; tips turned off, so hide; no user or
        // empty homeId, so leave the banner as is; network fine or app in the background, so hide
        // only if it is showing; otherwise show the error message.
        if (null == networkTips) {
            return;
        }
        if (!showNetworkTips) {// 不显示网络
            networkTips.setVisibility(View.INVISIBLE);
            return;
        }
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        if (null == userInfo || StringUtil.isEmpty(userInfo.getHomeId())) {
            // 没登录啥也不处理
            return;
        }
        // 判断网络状态
        SqliteHelper.NetworkStatus status = BaseApplication.sqHelper.getNetworkStatus();
        if (status.isOk() || !BaseApplication.getInstance().isForeground()) {// 网络已连接或在后台
            if (networkTips.getVisibility() == View.VISIBLE) {
                onNetworkOk();
            }
        } else { // 网络未连接
            onNetworkError(status.getErrorMsg());
        }
    }

    /**
     * 网络正常时处理
     */
    protected void onNetworkOk() {
        networkTips.setVisibility(View.INVISIBLE);
    }

    /**
     * 网络不通时处理
     * 用于提示网络不可用
     *
     * @param message 提示信息
     */
    protected void onNetworkError(String message) {
        // Reads the user again and shows the banner only when a homeId is present.
        if (!StringUtil.isEmpty(BaseApplication.sqHelper.getUserInfo().getHomeId())) {
            networkTips.setVisibility(View.VISIBLE);
            tvTips.setText(message);
        }
    }

    /**
     * 返回上一界面
     */
    public void back() {
        // 如果当前activity非已finish状态 则关闭
        if (!this.isFinishing()) {
            // Lets AppActivityManager finish the screen instead of calling finish here.
            AppActivityManager.finishActivity(this);
        }
    }

    /**
     * 按下返回键，手机设备左下角的返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Finishes via back() and consumes the key, except on a screen tagged MAIN_ACTIVITY, on
        // LoginActivity or while a dialog is open. In those cases default handling runs, so an
        // open dialog receives the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!MAIN_ACTIVITY.equals(tag) && !(this instanceof LoginActivity) && dialogCount == 0) {
                back();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (null != receiver) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    /**
     * 创建QMUIDialog.MessageDialogBuilder
     *
     * @return QMUIDialog.MessageDialogBuilder
     */
    public QMUIDialog.MessageDialogBuilder createDialogBuilder() {
        return new QMUIDialog.MessageDialogBuilder(this);
    }

    /**
     * 初始化并显示dialog
     *
     * @param dialog          当前dialog
     * @param onDismissListener 关闭监听
     * @param onCancelListener 取消监听
     * @param tag             当前dialog标识
     * @return 当前dialog
     */
    @SuppressLint("CheckResult")
    protected Dialog initShowDialog(Dialog dialog, DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnCancelListener onCancelListener, String tag) {
        // 如果此dialog是需控制唯一性  如果已存在 则不重复显示
        if (mTagMap.containsKey(tag)) return mTagMap.get(tag);

        // Wraps the caller's dismiss listener so the counter and tag map are always updated after
        // it runs.
        dialog.setOnDismissListener(dialog1 -> {
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialog1);
            }
            dialogCount--;
            // 若是需控制唯一性 则 在关闭时删除已存在的唯一标识
            if (!StringUtil.isEmpty(tag)) {
                mTagMap.remove(tag);
            }
        });
        dialog.setOnCancelListener(dialog1 -> {
            if (onCancelListener != null) {
                onCancelListener.onCancel(dialog1);
            }
        });

        // Counted before show so that the back key is already held back while the dialog opens.
        dialogCount++;
        dialog.show();
        // 若是需控制唯一性 则 tag 表示防多开  此map将保存已开启的dialog
        if (!StringUtil.isEmpty(tag)) {
            mTagMap.put(tag, dialog);
        }

        return dialog;
    }

    /**
     * 显示dialog
     *
     * @param builder builder
     */
    @Nullable
    public Dialog showDialog(QMUIDialog.MessageDialogBuilder builder) {
        return showDialog(builder, null, null, null);
    }

    @Nullable
    public Dialog showDialog(QMUIDialog.MessageDialogBuilder builder, String tag) {
        return showDialog(builder, null, null, tag);
    }

    @Nullable
    public Dialog showDialog(QMUIDialog.MessageDialogBuilder builder, DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnCancelListener onCancelListener, String tag) {
        // Returns null without showing anything when there is no builder or the screen is
        // finishing.
        if (null == builder || isFinishing()) {
            return null;
        }
        return initShowDialog(builder.create(R.style.QMUI_Dialog), onDismissListener, onCancelListener, tag);
    }

    /**
     * 创建 SimpleDialogBuilder
     *
     * @return Builder
     */
    public SimpleDialog.SimpleDialogBuilder createSimpleDialogBuilder() {
        return new SimpleDialog.SimpleDialogBuilder(this);
    }

    /**
     * 显示dialog
     *
     * @return AlertDialog
     */
    @Nullable
    public Dialog showDialog(SimpleDialog.SimpleDialogBuilder builder) {
        // Uses the animated style by default.
        return showDialog(builder, true, null, null, null);
    }

    @Nullable
    public Dialog showDialog(SimpleDialog.SimpleDialogBuilder builder, boolean isAnim) {
        return showDialog(builder, isAnim, null, null, null);
    }

    @Nullable
    public Dialog showDialog(SimpleDialog.SimpleDialogBuilder builder, boolean isAnim, String tag) {
        return showDialog(builder, isAnim, null, null, tag);
    }

    /**
     * 显示dialog
     *
     * @param builder builder
     * @return AlertDialog
     */
    @Nullable
    public Dialog showDialog(SimpleDialog.SimpleDialogBuilder builder, boolean isAnim, DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnCancelListener onCancelListener, String tag) {
        if (null == builder || isFinishing()) {
            return null;
        }
        // isAnim chooses between the animated and the non-animated dialog style.
        return initShowDialog(builder.create(isAnim ? R.style.simple_dialog_style : R.style.simple_dialog_no_anim_style), onDismissListener, onCancelListener, tag);
    }

    /**
     * 让页面不能重复点击
     */
    protected void showLoading() {
        // Only one loading dialog at a time; a call while one is showing does nothing and does not
        // restart the 20 s timer.
        if (zLoadingDialog == null) {
            zLoadingDialog = new ZLoadingDialog(this);
            zLoadingDialog.setLoadingBuilder(Z_TYPE.ROTATE_CIRCLE);
            zLoadingDialog.setLoadingColor(ContextCompat.getColor(this, com.solrarix.appcore.R.color.app_color_theme_6));
            zLoadingDialog.setCanceledOnTouchOutside(false);
            zLoadingDialog.setCancelable(false);
            zLoadingDialog.setDialogBackgroundColor(ContextCompat.getColor(this, R.color.alpha_background));
            zLoadingDialog.show();
            // 防止没有调用hideLoading 造成页面无法操作的极端操作
            loadingHandler.postDelayed(hideLoadingTask, 20000);
        }
    }

    /**
     * 隐藏Loading提示框
     */
    protected void hideLoading() {
        // Cancels the pending auto-hide first; when no loading dialog exists, that is all it does.
        loadingHandler.removeCallbacks(hideLoadingTask);
        if (zLoadingDialog != null) {
            zLoadingDialog.dismiss();
            zLoadingDialog = null;
        }
    }

    /**
     * 强制关闭键盘
     */
    public void closeKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Uses the decor view's window token so the keyboard closes whichever view has focus.
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    //网络状态变化广播接收器
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 网络状态变化
            if ("android.networkStatusChange.action".equals(intent.getAction())) {
                // Re-checks only when a user token is stored.
                if (null != BaseApplication.sqHelper.getUserToken()) {
                    checkNetwork();
                }
            }
        }
    }
}
