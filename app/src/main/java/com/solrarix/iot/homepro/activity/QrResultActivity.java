/*
 * Shows what a scanned QR code means and offers follow-up actions. onCreate reads the coded
 * content and the forceShowDetail flag, derives the type and registers a broadcast receiver.
 * initView then either shows the raw content or, for info codes whose URL has a host and port,
 * asks whether to bind the gateway to a cloud organization; binding continues in AddHomeActivity.
 * The receiver handles home-change and user-info broadcasts: it rebinds homes, asks whether to
 * make targetHomeId the default, or moves to MainActivity and closes other screens.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.pub.QrCodeInfo;
import com.solrarix.appcore.task.TaskBindHome;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.Map;

public class QrResultActivity extends BaseUpdateActivity {
    /**
     * Intent extra key shared with MyCaptureActivity; true shows the raw content regardless of
     * type.
     */
    public static final String FORCE_SHOW_DETAIL = "forceShowDetail";
    private static final String TAG = QrResultActivity.class.getSimpleName();
    private ImageView ivBack;
    private TextView tvQrInfo;
    private LinearLayout successLayout;
    private TextView tvTipInfo;
    private ImageView ivResultTag;
    private Button btnConfirm;
    private Button btnCancel;
    private boolean forceShowDetail;
    private QrCodeInfo qrCodeInfo;
    private String type;
    /**
     * Organization the user should end up in; the receiver's user-info branch acts only when it is
     * non-empty.
     */
    private String targetHomeId;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_result);

        ivBack = findViewById(R.id.iv_back);
        tvQrInfo = findViewById(R.id.tv_qr_info);
        successLayout = findViewById(R.id.success_layout);
        tvTipInfo = findViewById(R.id.tv_tip_info);
        ivResultTag = findViewById(R.id.iv_result_tag);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnCancel = findViewById(R.id.btn_cancel);
        RelativeLayout headerLayout = findViewById(R.id.headerLayout);

        StatusBarUtil.setPaddingSmart(this, headerLayout);

        Bundle extras = getIntent().getExtras();
        // Extras are read without a null check, so this screen must be started with at least the
        // codedContent extra.
        String codedContent = extras.getString("codedContent");
        forceShowDetail = extras.getBoolean(FORCE_SHOW_DETAIL, false);
        qrCodeInfo = new QrCodeInfo(codedContent);
        type = qrCodeInfo.getType();
        if ("login".equals(type)) {
            setTag("LOGIN_ACTIVITY");
        }
        setShowNetStatusTip(false);

        // Listens for five app-internal actions; onReceive has branches for the home-change and
        // user-info query actions.
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter("android.changeHome.update.action");
        filter.addAction("android.userLogin.action");
        filter.addAction("android.addUser.update.action");
        filter.addAction("android.userInfo.query.action");
        filter.addAction("android.createHome.update.action");
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        initView();
        initListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    private void initView() {

        // Forced detail skips type handling. Otherwise only info codes get the bind-to-cloud
        // check, and every other type shows the raw content.
        if (forceShowDetail) {
            showQrInfoView();
            return;
        }
        switch (type) {
            case "info":
                checkBindCloud();
                break;
            default:
                showQrInfoView();
                break;
        }
    }

    private void showQrInfoView() {
        successLayout.setVisibility(View.GONE);
        tvQrInfo.setVisibility(View.VISIBLE);
        tvQrInfo.setText(qrCodeInfo.getContent());
    }

    /**
     * Fills the result panel: an empty button label hides that button, and error chooses the error
     * or ok icon.
     */
    private void initSuccessResultView(String tipInfo, String confirmBtnText, String cancelBtnText, boolean error) {
        tvTipInfo.setText(tipInfo);
        if (!StringUtil.isEmpty(confirmBtnText)) {
            btnConfirm.setText(confirmBtnText);
            btnConfirm.setVisibility(View.VISIBLE);
        } else {
            btnConfirm.setVisibility(View.GONE);
        }
        if (!StringUtil.isEmpty(cancelBtnText)) {
            btnCancel.setText(cancelBtnText);
            btnCancel.setVisibility(View.VISIBLE);
        } else {
            btnCancel.setVisibility(View.GONE);
        }

        if (error) {
            ivResultTag.setImageResource(R.drawable.qr_error);
        } else {
            ivResultTag.setImageResource(R.drawable.qr_ok);
        }
    }

    /**
     * A null listener leaves that button's existing listener in place.
     */
    private void initSuccessResultListener(View.OnClickListener confirmBtnListener, View.OnClickListener cancelBtnListener) {
        if (confirmBtnListener != null) {
            btnConfirm.setOnClickListener(confirmBtnListener);
        }
        if (cancelBtnListener != null) {
            btnCancel.setOnClickListener(cancelBtnListener);
        }
    }


    private void initListener() {

        btnConfirm.setOnTouchListener(TouchUtil.getTouchScaleListener());
        btnCancel.setOnTouchListener(TouchUtil.getTouchScaleListener());

        // Back hides any loading indicator first, then finishes through AppActivityManager unless
        // already finishing.
        ivBack.setOnClickListener(v -> {
            hideLoading();
            if (!isFinishing()) {
                AppActivityManager.finishActivity(this);
            }
        });
    }

    private void checkBindCloud() {
        //检查是否需要绑定云组织
        Map<String, String> ipMap = StringUtil.getIpAndPort(qrCodeInfo.getUrl());
        String ip = ipMap.get("ip");
        String port = ipMap.get("port");
        if (StringUtil.isEmpty(ip) || StringUtil.isEmpty(port)) {
            showQrInfoView();
        } else {
            String confirmBtnText = getResources().getString(R.string.ok);
            String cancelBtnText = getResources().getString(R.string.cancel);
            initSuccessResultView("是否将该网关绑定到云组织?", confirmBtnText, cancelBtnText, false);
            // Confirm goes on to AddHomeActivity; cancel closes this screen.
            initSuccessResultListener(v -> gotoBindHome(), v -> AppActivityManager.finishCurrentActivity());
        }
    }

    private void gotoBindHome() {
        // Passes the full code content to AddHomeActivity and finishes this screen, so it is not
        // on the back stack afterwards.
        Intent intent = new Intent(this, AddHomeActivity.class);
        intent.putExtra("codedContent", qrCodeInfo.getContent());
        startActivity(intent);
        hideLoading();
        AppActivityManager.finishCurrentActivity();
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                String message = intent.getStringExtra("message");
                // Loading is hidden for any home-change message. Only an update message unbinds
                // the previous home id and binds the new one, then starts MainActivity and calls
                // finishAllActivity.
                if ("android.changeHome.update.action".equals(action)) {
                    hideLoading();
                    if ("update".equals(message)) {
                        String preHomeId = intent.getStringExtra("preHomeId");
                        String homeId = intent.getStringExtra("homeId");
                        BaseApplication.getInstance().unbindHome(preHomeId);
                        BaseApplication.getInstance().bindHome(homeId);
                        Intent mainIntent = new Intent(QrResultActivity.this, MainActivity.class);
                        QrResultActivity.this.startActivity(mainIntent);
                        AppActivityManager.finishAllActivity();
                    }
                }

                if ("android.userInfo.query.action".equals(action)) {
                    // Runs only for an update message with a target home; any other message just
                    // hides loading.
                    if ("update".equals(message) && !StringUtil.isEmpty(targetHomeId)) {
                        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
                        // A null default home, or one equal to the target, takes this branch. A
                        // non-empty home id goes to MainActivity, while a null one only logs. A
                        // different default home leads to the dialog below.
                        if (userInfo.getHomeId() == null || StringUtil.isEqual(targetHomeId, userInfo.getHomeId())) {
                            if (!StringUtil.isEmpty(userInfo.getHomeId())) {
                                attemptJumpToMainActivity();
                            } else {
                                LogUtil.i(TAG, "没有默认组织，BaseApplication有统一的处理");
                            }
                        } else {
                            // Loading is hidden before asking. Cancel keeps the current default
                            // and moves on. Confirm starts TaskBindHome for the target and shows
                            // loading again, which later broadcast branches or the back button
                            // hide.
                            hideLoading();
                            QMUIDialog.MessageDialogBuilder messageDialogBuilder = createDialogBuilder()
                                    .setTitle("提示")
                                    .setMessage("目标组织不是默认组织，是否设置为默认组织？")
                                    .setCanceledOnTouchOutside(true)
                                    .addAction("取消", (dialog, index) -> {
                                        dialog.dismiss();
                                        attemptJumpToMainActivity();
                                    })
                                    .addAction("确定", (dialog, index) -> {
                                        dialog.dismiss();
                                        TaskBindHome task = new TaskBindHome(getBaseContext(), targetHomeId);
                                        task.execute();
                                        showLoading();
                                    });
                            showDialog(messageDialogBuilder);
                        }
                    } else {
                        hideLoading();
                    }
                }
            } catch (Exception e) {
                // Any exception in handling is printed and loading is hidden, so the indicator is
                // not left on screen.
                e.printStackTrace();
                hideLoading();
            }

        }

        private void attemptJumpToMainActivity() {
            BaseApplication.sqHelper.getUserToken();
            // Starts MainActivity with type login, hides loading, then asks AppActivityManager to
            // finish all activities other than MainActivity.
            Intent intent = new Intent(QrResultActivity.this, MainActivity.class);
            intent.putExtra("type", "login");
            QrResultActivity.this.startActivity(intent);
            hideLoading();
            AppActivityManager.finishActivityExcept(MainActivity.class);
        }

    }
}
