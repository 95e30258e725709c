/*
 * Confirms deleting the logged-in account with an SMS code sent to the stored phone. On create it
 * requires an 11-character stored phone, highlights the masked number in the prompt and starts the
 * 120-second resend countdown at once. The countdown timer is static and reports through
 * COUNT_DOWN_ACTION broadcasts, which the inner receiver turns into label text and clickability.
 * The same receiver handles tagged SMS results, restarting the countdown or showing an error.
 * Confirm checks the code length and asks in a dialog, then TaskCleanUser calls the server; on
 * code 200 it clears the local cache and shows the success view, after which back leads to login.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskSms;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.MaxLengthWatcher;
import com.solrarix.iot.homepro.util.StatusBarUtil;

public class ConfirmCleanUserActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = ConfirmCleanUserActivity.class.getSimpleName();
    ImageView ivBtn;
    Toolbar toolbar;
    TextView tvVerificationCode;
    EditText etVerificationCode;
    TextView tvErrorTips;
    Button btnConfirm;
    Button btnCancel;
    Button btnOk;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Set once the account is deleted. It switches back() from closing this screen to going to
     * login.
     */
    boolean success;

    /**
     * These values go in the "message" extra of COUNT_DOWN_ACTION broadcasts and select the branch
     * in the receiver.
     */
    private static final String COUNT_BEGIN_MSG = "confirmCountBeginMsg";
    private static final String COUNT_TICK_MSG = "confirmCountTickMsg";
    private static final String COUNT_FINISH_MSG = "confirmCountFinishMsg";
    /**
     * Resolves to "ConfirmCleanUserActivityconfirmCountDownAction".
     */
    private static final String COUNT_DOWN_ACTION = ConfirmCleanUserActivity.class.getSimpleName() + "confirmCountDownAction";

    /**
     * Static, so it belongs to no single instance and cannot reach views directly. Instead it
     * broadcasts through the application context. For example, a tick with 59000 ms left sends
     * secondUntilFinished = 59.
     */
    private static final CountDownTimer timer = new CountDownTimer(120000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            Intent intent = new Intent(COUNT_DOWN_ACTION);
            intent.putExtra("message", COUNT_TICK_MSG);
            intent.putExtra("secondUntilFinished", millisUntilFinished / 1000);
            BaseApplication.getContext().sendBroadcast(intent);
        }

        @Override
        public void onFinish() {
            Intent intent = new Intent(COUNT_DOWN_ACTION);
            intent.putExtra("message", COUNT_FINISH_MSG);
            BaseApplication.getContext().sendBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_user_confirm);
        ivBtn = findViewById(R.id.iv_back);
        toolbar = findViewById(R.id.toolbar);
        tvVerificationCode = findViewById(R.id.tv_verification_code);
        etVerificationCode = findViewById(R.id.et_verification_code);
        tvErrorTips = findViewById(R.id.tv_error_tips);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnCancel = findViewById(R.id.btn_cancel);
        btnOk = findViewById(R.id.btn_ok);

        initView();
        initListener();

        // Registered before beginCount so this receiver is already listening when the begin
        // broadcast is sent.
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(COUNT_DOWN_ACTION);
        intentFilter.addAction("android.sms.update.action");
        intentFilter.addAction("android.phone.update.action");
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The countdown starts on entry, so the resend label begins unclickable, since the code is
        // treated as already sent.
        beginCount();
    }

    private void initView() {
        // 此处添加状态栏适配代码
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);

        btnConfirm.setText(getResources().getString(R.string.ok));
        TextView tvGetMsgToPhone = findViewById(R.id.tv_get_msg_to_phone);
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        // With no stored user or a phone that is not exactly 11 characters, a logout is sent. The
        // method then returns before the prompt text and the code-field listeners are set.
        if(userInfo == null || userInfo.getPhone() == null || userInfo.getPhone().length() != 11) {
            SqliteHelper.getInstance().sendLogout("");
            return;
        }
        // The "%s" in the prompt is replaced by the masked phone.
        String getMsgTip = getResources().getString(R.string.get_msg_to_new_phone).replace("%s", StringUtil.mobileEncrypt(userInfo.getPhone()));
        SpannableString spannableString = new SpannableString(getMsgTip);
        ForegroundColorSpan blueForegroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_primary));
        // The highlight spans 11 characters from the first '1' in the prompt. For example, a '1'
        // at index 8 colors indices 8 through 18.
        int startIndex = getMsgTip.indexOf('1');
        if(userInfo.getPhone().length() == 11 && startIndex != -1) {
            spannableString.setSpan(blueForegroundColorSpan, startIndex, startIndex + 11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        tvGetMsgToPhone.setText(spannableString);

        etVerificationCode.setOnEditorActionListener((v, actionId, event) -> {
            // Key-up events are consumed with no action, so a hardware Enter, which sends both
            // down and up, submits only once.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
            // Done or Enter submits directly through confirm().
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                closeKeyboard();
                confirm();
                return true;
            }
            return false;
        });
        etVerificationCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideErrorTip();
            }
        });
        // Watcher configured with 6, the same length isVarCodeValid checks.
        etVerificationCode.addTextChangedListener(new MaxLengthWatcher(6, etVerificationCode));
    }

    private void initListener() {
        ivBtn.setOnClickListener(this);
        tvVerificationCode.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    private void showErrorTip(String msg) {
        tvErrorTips.setText(msg);
        tvErrorTips.setVisibility(View.VISIBLE);
    }

    private void hideErrorTip() {
        tvErrorTips.setVisibility(View.GONE);
    }

    private boolean isVarCodeValid(String code) {
        // Only the length is checked, so any six characters pass, e.g. "12ab56". confirm() catches
        // empty input before this.
        return code.length() == 6;
    }

    /**
     * An empty code shows the hint text, and a code of the wrong length shows the error text.
     * Otherwise a dialog asks for confirmation, and deletion starts only from its "确定" action.
     */
    private void confirm() {
        etVerificationCode.clearFocus();
        String varCode = etVerificationCode.getText().toString();
        if (StringUtil.isEmpty(varCode)) {
            showErrorTip(getString(R.string.hint_verification_code));
        } else if (!isVarCodeValid(varCode)) {
            showErrorTip(getString(R.string.error_verification_code));
        } else {
            closeKeyboard();
            showDialog(createDialogBuilder()
                    .setTitle("删除账户")
                    .setMessage(getResources().getString(R.string.clean_tip))
                    .setCanceledOnTouchOutside(true)
                    .addAction("取消", (dialog, index) -> dialog.dismiss())
                    .addAction("确定", (dialog, index) -> {
                        dialog.dismiss();
                        // Runs through AsyncTask.execute, the serial default executor, and passes
                        // the code the user typed.
                        new TaskCleanUser(varCode).execute();
                    }));
        }
    }

    /**
     * Hides the code form and shows the success layout. Setting success first changes what back()
     * does.
     */
    private void showSuccessView() {
        success = true;
        LinearLayout msgLayout = findViewById(R.id.msg_view_layout);
        LinearLayout successLayout = findViewById(R.id.success_view_layout);
        msgLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
    }

    private void backToMainActivity() {
        // Leaves only MainActivity, which drops this screen without deleting anything.
        AppActivityManager.finishActivityExcept(MainActivity.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public void back() {
        // After deletion the session is gone, so back goes to login. Otherwise this activity is
        // closed unless it is already finishing.
        if(success) {
            BaseApplication.getInstance().gotoLogin();
        } else {
            if (!isFinishing()) {
                AppActivityManager.finishActivity(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                back();
                break;
            case R.id.btn_confirm:
                confirm();
                break;
            case R.id.tv_verification_code:
                // Requests a "clean_user" SMS to the stored phone, tagged so the receiver matches
                // the result. Nothing is sent when no user is stored.
                if (v.isEnabled()) {
                    closeKeyboard();
                    UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
                    if(userInfo != null) {
                        new TaskSms(getBaseContext(), userInfo.getPhone(), "clean_user")
                                .setTag(ConfirmCleanUserActivity.TAG)
                                .execute();
                    }
                }
                break;
            case R.id.btn_cancel:
                // Cancel on the success-or-confirm layout returns to MainActivity.
                backToMainActivity();
                break;
            case R.id.btn_ok:
                // The OK button on the success layout goes to login, as back() does after
                // deletion.
                BaseApplication.getInstance().gotoLogin();
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling before starting restarts the countdown from 120 s even if one is running. The
     * begin broadcast then grays out the label and makes it unclickable.
     */
    private static void beginCount() {
        timer.cancel();
        timer.start();
        Intent intent = new Intent(COUNT_DOWN_ACTION);
        intent.putExtra("message", COUNT_BEGIN_MSG);
        BaseApplication.getContext().sendBroadcast(intent);
    }

    /**
     * 接收倒计时和短信发送结果的广播，更新发送按键状态显示。
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        public MyBroadcastReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            String tag = intent.getStringExtra("tag");

            // A null message would make the string switch throw, so it is filtered out first.
            if(COUNT_DOWN_ACTION.equals(action) && message != null) {
                switch(message) {
                    case COUNT_TICK_MSG:
                        // Defaults to 0 when the extra is missing. A value of 45 shows "45秒后重发".
                        String leftTime = intent.getLongExtra("secondUntilFinished", 0) + "秒后重发";
                        tvVerificationCode.setText(leftTime);
                        break;
                    case COUNT_FINISH_MSG:
                        tvVerificationCode.setText("重新发送");
                        tvVerificationCode.setClickable(true);
                        tvVerificationCode.setTextColor(ContextCompat.getColor(ConfirmCleanUserActivity.this, R.color.qmui_config_color_gray_1));
                        break;
                    case COUNT_BEGIN_MSG:
                        tvVerificationCode.setClickable(false);
                        tvVerificationCode.setTextColor(ContextCompat.getColor(ConfirmCleanUserActivity.this, R.color.qmui_config_color_gray_6));
                        break;
                    default:
                        break;
                }
            }

            // Only SMS results tagged for this activity are handled. An update with no code
            // restarts the countdown, and "error" shows the verification-code error.
            if("android.sms.update.action".equals(action) && TAG.equals(tag)) {
                if ("update".equals(message)) {
                    String code = intent.getStringExtra("code");
                    if (StringUtil.isEmpty(code)) {
                        beginCount();
                    }
                } else if ("error".equals(message)) {
                    showErrorTip(getString(R.string.error_verification_code));
                }
            }
        }

    }

    /**
     * An inner class, so onPostExecute can reach showSuccessView and the activity's state.
     * responseInfo carries the server reply from the worker thread to the UI thread.
     */
    public class TaskCleanUser extends AsyncTask<Void, Void, Boolean> {
        private final String code;
        private ResponseInfo responseInfo;

        TaskCleanUser(String code) {
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            responseInfo = HttpUtil.getInstance().cleanUser(code);
            // Succeeds only when a response arrived and its code is 200. A null response counts as
            // failure.
            return null != responseInfo && responseInfo.getCode() == 200;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // Clears the local cache before showing the success view, so only login remains
                // reachable.
                BaseApplication.sqHelper.clearCache(true);
                showSuccessView();
            } else {
                // On failure it shows the server's message when there is a response, or a network
                // hint when the call returned nothing.
                if(null != responseInfo) {
                    ToastUtil.showShort(responseInfo.getMessage());
                } else {
                    ToastUtil.showShort("请检查网络连接");
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
