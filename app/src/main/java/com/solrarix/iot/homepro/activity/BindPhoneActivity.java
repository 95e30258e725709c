/*
 * Binds a phone number to a login that carries a wxCode. The user enters a phone number and taps
 * the code label, which runs a TaskSms. That task's result comes back as an
 * "android.sms.update.action" broadcast tagged with TAG, and the inner receiver uses it to start
 * the 120-second resend countdown and clear the busy state. The confirm button checks both fields,
 * then runs TaskUserLogin with the phone, the code and the wxCode. On success it opens
 * MainActivity and asks AppActivityManager to finish every activity except MainActivity.
 * isInRequest is the busy flag both buttons share to stop overlapping requests.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.task.TaskSms;
import com.solrarix.appcore.task.TaskUserLogin;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.commonview.PatternEditText;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.MaxLengthWatcher;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.zyao89.view.zloading.ZLoadingView;
import com.zyao89.view.zloading.Z_TYPE;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = BindPhoneActivity.class.getSimpleName();
    ZLoadingView mProgressView;
    ImageView ivBtn;
    Toolbar toolbar;
    TextView tvVerificationCode;
    PatternEditText etPhoneNumber;
    EditText etVerificationCode;
    TextView tvErrorTips;
    Button btnConfirm;
    private BroadcastReceiver broadcastReceiver;
    /**
     * True while an SMS or login request is running. showProgressView sets it and hideProgressView
     * clears it, and both buttons check it before starting a request.
     */
    boolean isInRequest;
    /**
     * Read from the launching intent's extras and passed unchanged to TaskUserLogin. It stays null
     * when the intent has no extras.
     */
    String wxCode;

    /**
     * Resend countdown of 120 s in 1 s ticks. The label shows whole seconds left, e.g. 119000 ms
     * gives "119秒后重发". Only beginCount starts it, and beginCount also makes the label unclickable.
     * onFinish makes the label clickable again so a new code can be requested.
     */
    CountDownTimer timer = new CountDownTimer(120000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String leftTime = millisUntilFinished / 1000 + "秒后重发";
            tvVerificationCode.setText(leftTime);
        }
        @Override
        public void onFinish() {
            tvVerificationCode.setText("重新发送");
            tvVerificationCode.setClickable(true);
            tvVerificationCode.setTextColor(ContextCompat.getColor(BindPhoneActivity.this, R.color.qmui_config_color_gray_1));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone_verification);
        ivBtn = findViewById(R.id.iv_back);
        toolbar = findViewById(R.id.toolbar);
        tvVerificationCode = findViewById(R.id.tv_verification_code);
        etPhoneNumber = findViewById(R.id.et_home_name);
        etVerificationCode = findViewById(R.id.et_verification_code);
        tvErrorTips = findViewById(R.id.tv_error_tips);
        btnConfirm = findViewById(R.id.btn_confirm);

        mProgressView = findViewById(R.id.login_progress);
        mProgressView.setLoadingBuilder(Z_TYPE.ROTATE_CIRCLE);
        mProgressView.setColorFilter(ContextCompat.getColor(this, R.color.app_color_theme_6));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            wxCode = bundle.getString("wxCode");
        }

        initView();
        initListener();

        // Receives the SMS task's result broadcast. It is registered as not exported, so it only
        // gets broadcasts from this app, and onDestroy unregisters it.
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.sms.update.action");
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        // 此处添加状态栏适配代码
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);

        // Done or Enter on the code field only closes the keyboard. Submitting still requires the
        // confirm button.
        etVerificationCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                closeKeyboard();
                return true;
            }
            return false;
        });
        // Focusing the code field clears any old validation message so the user can retype.
        etVerificationCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideErrorTip();
            }
        });
        // Watcher configured with 6, the same length isVarCodeValid requires.
        etVerificationCode.addTextChangedListener(new MaxLengthWatcher(6, etVerificationCode));
    }

    private void showErrorTip(String msg) {
        tvErrorTips.setText(msg);
        tvErrorTips.setVisibility(View.VISIBLE);
    }

    private void hideErrorTip() {
        tvErrorTips.setVisibility(View.GONE);
    }

    private boolean isVarCodeValid(String verificationCode) {
        // Accepts exactly six ASCII digits: "123456" passes, while "12345" and "12345a" fail. A
        // null code returns false.
        return verificationCode != null && verificationCode.matches("^\\d{6}$");
    }

    private void initListener() {
        ivBtn.setOnClickListener(this);
        // One scale-on-touch listener is shared by the code label and the confirm button.
        View.OnTouchListener onTouchListener = TouchUtil.getTouchScaleListener();
        tvVerificationCode.setOnTouchListener(onTouchListener);
        tvVerificationCode.setOnClickListener(this);
        btnConfirm.setOnTouchListener(onTouchListener);
        btnConfirm.setOnClickListener(this);
    }

    private void showProgressView() {
        isInRequest = true;
        mProgressView.setVisibility(View.VISIBLE);
    }

    private void hideProgressView() {
        isInRequest = false;
        mProgressView.setVisibility(View.GONE);
    }

    private void attemptWxLoginAndBind() {
        // Ignores taps while an SMS or login request is still running.
        if (isInRequest) {
            return;
        }

        // Clears focus before reading the fields so the inputs are settled.
        etPhoneNumber.clearFocus();
        etVerificationCode.clearFocus();

        // 先校验手机号，再校验验证码
        String phoneNumber = etPhoneNumber.getPhone();
        String varCode = etVerificationCode.getText().toString();
        // The phone is checked before the code, so when both are wrong only the phone error shows.
        if (StringUtil.isEmpty(phoneNumber) || !StringUtil.isPhoneNumberValid(phoneNumber)) {
            showErrorTip(getString(R.string.error_phone_number));
        } else if (StringUtil.isEmpty(varCode) || !isVarCodeValid(varCode)) {
            showErrorTip(getString(R.string.error_verification_code));
        } else {
            hideErrorTip();
            showProgressView();
            isInRequest = true;

            // In both callbacks the progress view is hidden and the busy flag cleared. Only a
            // successful result navigates on; a failure leaves the user on this screen with no
            // message from here.
            TaskUserLogin taskUserLogin = new TaskUserLogin(phoneNumber, varCode, wxCode, new TaskUserLogin.Callback() {
                @Override
                public void onFinished(Boolean success, int cost) {
                    hideProgressView();
                    if (success) {
                        attemptJumpToMainActivity();
                    }
                    isInRequest = false;
                }

                @Override
                public void onCancel() {
                    hideProgressView();
                    isInRequest = false;
                }
            });

            // Runs on the shared thread pool rather than the default AsyncTask executor.
            taskUserLogin.executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no later tick or finish writes to this destroyed activity's
        // label.
        timer.cancel();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                hideLoading();
                back();
                break;
            case R.id.btn_confirm:
                attemptWxLoginAndBind();
                break;
            case R.id.tv_verification_code:
                // Does nothing while the countdown has made the label unclickable or while a
                // request is in flight.
                if (v.isClickable() && !isInRequest) {
                    closeKeyboard();
                    etPhoneNumber.clearFocus();
                    String phoneNumber = etPhoneNumber.getPhone();
                    if (StringUtil.isPhoneNumberValid(phoneNumber)) {
                        showProgressView();
                        isInRequest = true;
                        // Requests an SMS of type "login". The TAG lets the receiver pick out this
                        // activity's result, and the busy flag stays set until that broadcast
                        // arrives.
                        new TaskSms(getBaseContext(), etPhoneNumber.getPhone(), "login")
                                .setTag(BindPhoneActivity.TAG)
                                .executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
                    } else {
                        showErrorTip(getString(R.string.error_phone_number));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void attemptJumpToMainActivity() {
        BaseApplication.sqHelper.getUserToken();
        Intent intent = new Intent(this, MainActivity.class);
        // Tells MainActivity that it was reached through a login.
        intent.putExtra("type", "login");
        startActivity(intent);
        // Clears the activity stack down to MainActivity, so back does not return to this screen.
        AppActivityManager.finishActivityExcept(MainActivity.class);
    }

    /**
     * Starts the countdown and grays out the label. The label stays unclickable until the timer's
     * onFinish.
     */
    private void beginCount() {
        timer.start();
        tvVerificationCode.setClickable(false);
        tvVerificationCode.setTextColor(ContextCompat.getColor(this, R.color.qmui_config_color_gray_6));
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        public MyBroadcastReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            String tag = intent.getStringExtra("tag");

            // Only handles SMS results tagged for this activity. Any message other than "update"
            // just clears the busy state.
            if ("android.sms.update.action".equals(action) && BindPhoneActivity.TAG.equals(tag)) {
                if ("update".equals(message)) {
                    String code = intent.getStringExtra("code");
                    // Only an update with no code switches SERVICE_URL to WEB_SERVICE_URL and
                    // starts the countdown. With a code present, the label stays clickable.
                    if (StringUtil.isEmpty(code)) {
                        FanyunAppConfig.SERVICE_URL = FanyunAppConfig.WEB_SERVICE_URL;
                        beginCount();
                    }
                }
                // Runs for every matching broadcast, so the spinner and busy flag are always reset
                // after an SMS result.
                hideProgressView();
                isInRequest = false;
            }
        }

    }

}
