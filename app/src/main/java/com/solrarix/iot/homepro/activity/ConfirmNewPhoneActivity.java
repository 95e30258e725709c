/*
 * Verifies a new phone number with an SMS code and submits the phone change. onCreate reads the
 * extras, builds the UI, registers a receiver for countdown and task broadcasts, then starts a
 * resend lockout. A single static CountDownTimer broadcasts begin, tick and finish messages, and
 * the receiver turns them into updates of the resend label. confirm validates the code and builds
 * one of three request payloads for TaskModifyPhone. The task's result comes back as a broadcast,
 * which switches the screen to the success layout and sets the flag that changes back navigation.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskModifyPhone;
import com.solrarix.appcore.task.TaskSms;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.MaxLengthWatcher;
import com.solrarix.iot.homepro.util.StatusBarUtil;

/**
 * 发送验证码到新手机，验证是否是用户本人，如果是则绑定到用户，否则失败
 */
public class ConfirmNewPhoneActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "ConfirmNewPhoneActivity";
    /**
     * Used as both the broadcast action and the receiver filter, so the countdown messages reach
     * only receivers that filter on this exact string.
     */
    private static final String COUNT_DOWN_ACTION = ConfirmNewPhoneActivity.class.getSimpleName() + "confirmCountDownAction";
    private static final String COUNT_BEGIN_MSG = "confirmCountBeginMsg";
    private static final String COUNT_TICK_MSG = "confirmCountTickMsg";
    private static final String COUNT_FINISH_MSG = "confirmCountFinishMsg";
    /**
     * Static, so every instance of this screen shares one countdown. A new instance's beginCount
     * cancels and restarts it instead of running a second one.
     */
    private static final CountDownTimer timer;
    /**
     * When true, the old phone was already verified with oldCode, and confirm sends both phones.
     * This takes priority over snCode.
     */
    boolean isPrePhoneVerified;
    String newPhone;

    ImageView ivBtn;

    Toolbar toolbar;
    TextView tvVerificationCode;

    EditText etVerificationCode;
    TextView tvErrorTips;
    Button btnConfirm;

    //成功后添加UI显示内容
    Button btnCancel;

    Button btnOk;

    String oldCode;
    /**
     * A non-empty value selects the administrator path in confirm and the direct-change wording in
     * the labels.
     */
    String snCode;
    /**
     * Set only by showSuccessView. Afterwards the back icon returns to MainActivity instead of the
     * previous screen.
     */
    boolean success;
    private BroadcastReceiver broadcastReceiver;

    static {
        // Runs for 120 s and ticks every 1 s. onTick receives milliseconds, and integer division
        // floors them, so 119 950 ms is shown as 119.
        timer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long l) {
                Intent countDown = new Intent(COUNT_DOWN_ACTION);
                countDown.putExtra("message", COUNT_TICK_MSG);
                countDown.putExtra("secondUntilFinished", l / 1000);
                // Sent through the application context because the static timer has no activity of
                // its own. Whichever instance has a receiver registered picks the message up.
                BaseApplication.getContext().sendBroadcast(countDown);
            }

            @Override
            public void onFinish() {
                //广播通知页面进行UI更新
                Intent countDown = new Intent(COUNT_DOWN_ACTION);
                countDown.putExtra("message", COUNT_FINISH_MSG);
                BaseApplication.getContext().sendBroadcast(countDown);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_phone_confirm);
        ivBtn = (ImageView) findViewById(R.id.iv_back);
        toolbar = findViewById(R.id.toolbar);
        tvVerificationCode = findViewById(R.id.tv_verification_code);
        etVerificationCode = (EditText) findViewById(R.id.et_verification_code);
        tvErrorTips = findViewById(R.id.tv_error_tips);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);

        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnOk = (Button) findViewById(R.id.btn_ok);
        // Defaults apply only when a bundle exists. The three modes in confirm depend on these
        // values.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isPrePhoneVerified = extras.getBoolean("isPrePhoneVerified", false);
            newPhone = extras.getString("newPhone", "");
            oldCode = extras.getString("oldCode", "");
            snCode = extras.getString("snCode", "");
        }

        initView();
        initListener();
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(COUNT_DOWN_ACTION);
        intentFilter.addAction("android.sms.update.action");
        intentFilter.addAction("android.phone.update.action");
        // Registered before beginCount so that the begin broadcast, which disables the resend
        // label, has a receiver when it is delivered.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        beginCount();
    }

    private void initView() {
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);

        String btnText;
        // Shows the direct-change label when the old phone is verified or an sn code is present.
        // Otherwise the request goes to a manager for review, which matches the modes in confirm.
        if (isPrePhoneVerified || !StringUtil.isEmpty(snCode)) {
            btnText = getResources().getString(R.string.ok);
        } else {
            btnText = getResources().getString(R.string.submit_to_manager);
        }
        btnConfirm.setText(btnText);

        TextView tvMsgToPhone = (TextView) findViewById(R.id.tv_get_msg_to_phone);
        String msg = getResources().getString(R.string.get_msg_to_new_phone).replace("%s", newPhone);
        SpannableString spannableString = new SpannableString(msg);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                ContextCompat.getColor(this, R.color.red));
        // 高亮显示11位手机号
        int start = msg.indexOf('1');
        if (newPhone.length() == 11 && start != -1) {
            spannableString.setSpan(foregroundColorSpan, start, start + 11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        tvMsgToPhone.setText(spannableString);

        etVerificationCode.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true on the key-up half of a hardware Enter press means confirm runs once,
            // on key-down or on the IME action, not twice.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                closeKeyboard();
                confirm();
                return true;
            }
            return false;
        });
        // Gaining focus clears any earlier error. confirm clears focus first, so the next tap can
        // hide a new tip.
        etVerificationCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideErrorTip();
            }
        });
        // The cap of 6 matches the exact length that isVarCodeValid requires.
        etVerificationCode.addTextChangedListener(new MaxLengthWatcher(6, etVerificationCode));
    }

    private void initListener() {
        ivBtn.setOnClickListener(this);
        tvVerificationCode.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    private void showErrorTip(String tip) {
        tvErrorTips.setText(tip);
        tvErrorTips.setVisibility(View.VISIBLE);
    }

    private void hideErrorTip() {
        tvErrorTips.setVisibility(View.GONE);
    }

    private boolean isVarCodeValid(String varCode) {
        // Checks only the length, so any six characters pass, for example "12345a".
        return varCode.length() == 6;
    }

    private void confirm() {
        // Clearing focus here lets the focus listener hide the tip on the next tap after an error
        // is shown.
        etVerificationCode.clearFocus();
        String verificationCode = etVerificationCode.getText().toString();
        if (StringUtil.isEmpty(verificationCode)) {
            showErrorTip(getString(R.string.hint_verification_code));
        } else if (!isVarCodeValid(verificationCode)) {
            showErrorTip(getString(R.string.error_verification_code));
        } else {
            closeKeyboard();

            //提交新手机到服务器
            UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phone", newPhone);
            jsonObject.put("code", verificationCode);

            // Example payloads: when pre-verified, phone, code, oldPhone and oldCode, with snCode
            // ignored even if set. With an snCode, phone, code and snCode. Otherwise phone and
            // code only, which is submitted for review.
            if (isPrePhoneVerified) {
                // 需要新旧手机验证
                jsonObject.put("oldPhone", userInfo.getPhone());
                jsonObject.put("oldCode", oldCode);
                LogUtil.i(TAG, "旧手机号加新手机号修改 (管理员或非管理员均可)");
            } else {
                if (!StringUtil.isEmpty(snCode)) {
                    //走管理员sn码修改
                    jsonObject.put("snCode", snCode);
                    LogUtil.i(TAG, "管理员sn码修改手机");
                } else {
                    LogUtil.i(TAG, "非管理员提交送审");
                }
            }

            // Runs without waiting for a result. Success is reported by the
            // "android.phone.update.action" broadcast that MyBroadcastReceiver handles.
            new TaskModifyPhone(getBaseContext(), jsonObject).execute();
        }
    }

    private void showSuccessView() {
        success = true;
        LinearLayout msgViewLayout = (LinearLayout) findViewById(R.id.msg_view_layout);
        LinearLayout successViewLayout = (LinearLayout) findViewById(R.id.success_view_layout);

        TextView tvSuccessTip = (TextView) findViewById(R.id.tv_success_tip);
        String tip;
        // Uses the same condition as the button label in initView, so the success text matches the
        // action that was offered.
        if (isPrePhoneVerified || !StringUtil.isEmpty(snCode)) {
            tip = "修改成功";
        } else {
            tip = "提交成功";
        }
        tvSuccessTip.setText(tip);

        msgViewLayout.setVisibility(View.GONE);
        successViewLayout.setVisibility(View.VISIBLE);
    }

    private void backToMainActivity() {
        // Closes every tracked activity except MainActivity, which leaves the user on the main
        // screen.
        AppActivityManager.finishActivityExcept(MainActivity.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field after unregistering makes a repeated call skip the unregister.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // The isFinishing guard stops a second finish request while the activity is
                // already closing.
                if (success) {
                    backToMainActivity();
                } else if (!isFinishing()) {
                    AppActivityManager.finishActivity(this);
                }
                break;
            case R.id.tv_verification_code:
                // Clicks only reach this point while the label is clickable, and the receiver
                // turns that off during the countdown. The TAG set on TaskSms is matched again in
                // the receiver.
                if (v.isEnabled()) {
                    closeKeyboard();
                    new TaskSms(getBaseContext(), newPhone, "update_phone")
                            .setTag(TAG).execute();
                }
                break;
            case R.id.btn_confirm:
                confirm();
                break;
            case R.id.btn_cancel:
            case R.id.btn_ok:
                backToMainActivity();
                break;
            default:
                break;
        }
    }

    private static void beginCount() {
        // Cancelling first makes a repeat call restart the full 120 s instead of being ignored
        // while the timer is already running.
        timer.cancel();
        timer.start();

        Intent countDown = new Intent(COUNT_DOWN_ACTION);
        countDown.putExtra("message", COUNT_BEGIN_MSG);
        BaseApplication.getContext().sendBroadcast(countDown);
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            String tag = intent.getStringExtra("tag");
            // Broadcasts without a message are ignored for countdown handling.
            if (COUNT_DOWN_ACTION.equals(action) && message != null) {
                switch (message) {
                    case COUNT_BEGIN_MSG:
                        // Blocks resend for the whole countdown. The label keeps its text until
                        // the first tick replaces it.
                        tvVerificationCode.setClickable(false);
                        tvVerificationCode.setTextColor(
                                ContextCompat.getColor(ConfirmNewPhoneActivity.this, R.color.qmui_config_color_gray_6));
                        break;
                    case COUNT_TICK_MSG:
                        // Falls back to 0 if the extra is missing.
                        long l = intent.getLongExtra("secondUntilFinished", 0);
                        String tickContent = l + "秒后重发";
                        tvVerificationCode.setText(tickContent);
                        break;
                    case COUNT_FINISH_MSG:
                        // Resend becomes available again only when the countdown ends, unless the
                        // success path cancelled it first.
                        tvVerificationCode.setText("重新发送");
                        tvVerificationCode.setClickable(true);
                        tvVerificationCode.setTextColor(
                                ContextCompat.getColor(ConfirmNewPhoneActivity.this, R.color.qmui_config_color_gray_1));
                        break;
                    default:
                        break;
                }
            }
            // The tag check limits handling to SMS requests started from this screen. Only an
            // update that carries no code restarts the countdown.
            if ("android.sms.update.action".equals(action) && TAG.equals(tag)) {
                if ("update".equals(message)) {
                    String code = intent.getStringExtra("code");
                    if (StringUtil.isEmpty(code)) {
                        //验证码已发送，开始倒计时
                        beginCount();
                    }
                } else if ("error".equals(message)) {
                    showErrorTip(getString(R.string.error_verification_code));
                }
            }
            // There is no tag check here, so any phone update broadcast counts as success.
            // Cancelling the timer stops the finish message from re-enabling resend behind the
            // success view.
            if ("android.phone.update.action".equals(action) && "update".equals(message)) {
                timer.cancel();
                showSuccessView();
            }
        }
    }
}
