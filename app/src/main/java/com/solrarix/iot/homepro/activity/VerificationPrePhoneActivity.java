/*
 * Runs the step in which the user proves they own the account's current phone with an SMS code.
 * One button asks for a code, the code field submits it, and an accepted code opens the new-phone
 * screen. Both requests run as TaskSms tasks tagged with TAG. MyBroadcastReceiver acts only on
 * "android.sms.update.action" broadcasts whose tag extra equals TAG. A reply with no code starts a
 * shared two-minute countdown held in static fields, so a recreated instance picks up the
 * remaining time in resetView and then follows the per-second broadcasts.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskSms;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.MaxLengthWatcher;
import com.solrarix.iot.homepro.util.StatusBarUtil;

public class VerificationPrePhoneActivity extends BaseActivity implements View.OnClickListener {
    Toolbar toolbar;
    ImageView ivBtn;
    Button btnSendMsg;
    TextView tvVerificationCode;
    TextView tvNoVerificationCode;
    EditText etVerificationCode;
    TextView tvErrorTips;
    Button btnNextStep;
    LinearLayout sendMsgLayout;
    LinearLayout retryMsgLayout;
    UserInfo userInfo;

    /**
     * Registered in onCreate for both the countdown action and the SMS result action, and
     * unregistered and cleared in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;
    private static final String TAG = VerificationPrePhoneActivity.class.getSimpleName();
    /**
     * Values of the "message" extra on countdown broadcasts; MyBroadcastReceiver switches on them.
     */
    private static final String COUNT_TICK_MSG = "countTickMsg";
    private static final String COUNT_FINISH_MSG = "countFinishMsg";
    private static final String COUNT_BEGIN_MSG = "countBeginMsg";
    /**
     * True between onResume and onPause; an accepted-code reply opens the next screen only while
     * this is set.
     */
    boolean isResume;
    //倒计时提示
    private static final String COUNT_DOWN_ACTION = VerificationPrePhoneActivity.class.getSimpleName() + "countDownAction";
    /**
     * Static, so one countdown is shared by every instance and keeps running after this screen is
     * closed or recreated; it reports through the application context rather than through an
     * activity.
     */
    private final static CountDownTimer timer;
    /**
     * Last whole seconds left, written on every tick so resetView can show the remaining time
     * before the next broadcast arrives.
     */
    private static long secondUntilFinished;
    /**
     * True from the first tick until onFinish; resetView uses it to choose between the send layout
     * and the retry layout.
     */
    private static boolean isOnTick = false;
    static {
        // Runs for 120000 ms (2 * 60 * 1000) and ticks every 1000 ms.
        timer = new CountDownTimer(2 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                //倒计时期间一直显示还有多少s
                Intent timerIntent = new Intent(COUNT_DOWN_ACTION);
                timerIntent.putExtra("message", COUNT_TICK_MSG);
                // Integer division drops the fraction: 119999 ms left gives 119, shown as
                // "119秒后重发".
                secondUntilFinished = millisUntilFinished / 1000;
                timerIntent.putExtra("secondUntilFinished", secondUntilFinished);
                BaseApplication.getContext().sendBroadcast(timerIntent);

                isOnTick = true;
            }

            @Override
            public void onFinish() {
                //倒计时完成后显示重新请求验证码
                Intent timerIntent = new Intent(COUNT_DOWN_ACTION);
                timerIntent.putExtra("message", COUNT_FINISH_MSG);
                BaseApplication.getContext().sendBroadcast(timerIntent);
                isOnTick = false;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_phone_verification);

        ivBtn = findViewById(R.id.iv_back);
        toolbar = findViewById(R.id.toolbar);
        btnSendMsg = findViewById(R.id.btn_send_msg);
        tvVerificationCode = findViewById(R.id.tv_verification_code);
        etVerificationCode = findViewById(R.id.et_verification_code);
        tvErrorTips = findViewById(R.id.tv_error_tips);
        btnNextStep = findViewById(R.id.btn_confirm);
        tvNoVerificationCode = findViewById(R.id.tv_no_verification_code);
        sendMsgLayout = findViewById(R.id.send_msg_layout);
        retryMsgLayout = findViewById(R.id.retry_msg_layout);

        // Hidden before initView attaches its click listener; tapping it is the only path to
        // showNextActivity(false, null).
        if(tvNoVerificationCode != null)
            tvNoVerificationCode.setVisibility(View.GONE);

        initView();
        initListener();

        // The filter covers both the countdown broadcasts and the SMS replies, so one receiver
        // drives the whole screen.
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter(COUNT_DOWN_ACTION);
        filter.addAction("android.sms.update.action");
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);

        TextView textView = findViewById(R.id.tv_msg_to_phone);
        // Kept in a field because both SMS requests read the phone number from it.
        userInfo = BaseApplication.sqHelper.getUserInfo();

        if(StringUtil.isEmpty(userInfo.getHomeId()))
            tvNoVerificationCode.setVisibility(View.GONE);

        // The masked number replaces "%s" in both message strings below.
        String phone = StringUtil.mobileEncrypt(userInfo.getPhone());

        String str = getResources().getString(R.string.msg_to_phone).replace("%s", phone);
        SpannableString spannableString = new SpannableString(str);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_primary));
        // The highlight starts at the first '1' anywhere in the formatted text and covers 11
        // characters. It is applied only when the masked number is 11 characters long; otherwise
        // the text stays uncolored.
        int start = str.indexOf('1');
        if (phone.length() == 11 && start != -1) {
            spannableString.setSpan(foregroundColorSpan, start, start + 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);

        textView = findViewById(R.id.tv_get_msg_to_phone);
        str = getResources().getString(R.string.get_msg_to_phone).replace("%s", phone);
        spannableString = new SpannableString(str);
        foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_primary));
        start = str.indexOf('1');
        if (phone.length() == 11 && start != -1) {
            spannableString.setSpan(foregroundColorSpan, start, start + 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);

        etVerificationCode.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter sends both a down and an up event; swallowing the up event keeps
            // the submission from running twice.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                closeKeyboard();
                attemptNextStep();
                return true;
            }
            return false;
        });

        // Focusing the field clears any earlier error tip.
        etVerificationCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideErrorTip();
            }
        });

        // The limit of 6 matches the length isVarCodeValid requires.
        etVerificationCode.addTextChangedListener(new MaxLengthWatcher(6, etVerificationCode));

        resetView() ;
    }

    private void initListener() {
        ivBtn.setOnClickListener(this);
        btnSendMsg.setOnTouchListener(TouchUtil.getTouchScaleListener());
        btnSendMsg.setOnClickListener(this);
        tvVerificationCode.setOnClickListener(this);
        btnNextStep.setOnTouchListener(TouchUtil.getTouchScaleListener());
        btnNextStep.setOnClickListener(this);
        tvNoVerificationCode.setOnClickListener(this);
    }

    /**
     * Restores the layout for a new instance. If the shared countdown is running, the resend text
     * is disabled, grayed, labelled with the last stored seconds, and the retry layout is shown;
     * otherwise the send layout is shown.
     */
    private void resetView() {
        //获取验证码后再回到这个界面且仍然在倒计时
        if (isOnTick) {
            tvVerificationCode.setClickable(false);
            tvVerificationCode.setTextColor(ContextCompat.getColor(this, R.color.qmui_config_color_gray_6));
            String str = secondUntilFinished + "秒后重发";
            tvVerificationCode.setText(str);
            showNextView();
        } else {
            sendMsgLayout.setVisibility(View.VISIBLE);
            retryMsgLayout.setVisibility(View.GONE);
        }

        hideErrorTip();
    }

    private void showNextView() {
        sendMsgLayout.setVisibility(View.GONE);
        retryMsgLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 尝试提交验证码
     */
    private void attemptNextStep() {
        // Clearing focus lets the focus listener hide the error tip the next time the user taps
        // the field.
        etVerificationCode.clearFocus();

        String varCode = etVerificationCode.getText().toString();

        // 检查验证码是否有效
        if (StringUtil.isEmpty(varCode)) {
            showErrorTip(getString(R.string.hint_verification_code));
        } else if (!isVarCodeValid(varCode)) {
            showErrorTip(getString(R.string.error_verification_code));
        } else {
            closeKeyboard();
            //验证短信
            TaskSms taskSms = new TaskSms(getBaseContext(), userInfo.getPhone(), varCode, "update_phone");
            taskSms.setTag(TAG).execute();
            // The loading indicator stays up until a tagged SMS reply reaches hideLoading in the
            // receiver or the back button is pressed.
            showLoading();
        }

    }

    //显示下一步(界面)
    private void showNextActivity(boolean isPrePhoneVerified, String code) {
        // With true, the accepted old code is forwarded as "oldCode". With false, the target
        // depends on the current home's user type: type 1 opens VerificationSnCodeActivity, and
        // any other type opens VerificationNewPhoneActivity flagged as not verified.
        if(isPrePhoneVerified) {
            //认证过旧手机
            Intent intent = new Intent(this, VerificationNewPhoneActivity.class);
            intent.putExtra("isPrePhoneVerified", true);
            intent.putExtra("oldCode", code);
            startActivity(intent);
        } else {
            //未认证
            if(BaseApplication.sqHelper.getUserInfo().home().getUserType() == 1)
            {
                Intent intent = new Intent(this, VerificationSnCodeActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, VerificationNewPhoneActivity.class);
                intent.putExtra("isPrePhoneVerified", false);
                startActivity(intent);
            }
        }
    }

    @Override
    public void closeKeyboard() {
        // Uses the decor view's window token so the keyboard closes no matter which view has
        // focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    private boolean isVarCodeValid(String varCode) {
        return varCode.length() == 6;
    }

    private void showErrorTip(String message) {
        tvErrorTips.setText(message);
        tvErrorTips.setVisibility(View.VISIBLE);
    }

    private void hideErrorTip() {
        tvErrorTips.setVisibility(View.GONE);
    }

    /**
     * 请求验证码
     */
    private void sendSms() {
        closeKeyboard();
        // Without a code argument this asks for a code to be sent; the countdown starts only when
        // the reply arrives.
        TaskSms taskSms = new TaskSms(getBaseContext(), userInfo.getPhone(), "update_phone");
        taskSms.setTag(TAG).execute();
        showLoading();
    }

    @Override
    public void onResume() {
        isResume = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        isResume = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            // Unregistering here matters because the static timer keeps broadcasting after this
            // instance is gone.
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                hideLoading();
                if(!isFinishing())
                    AppActivityManager.finishActivity(this);
                break;
            case R.id.btn_confirm:
                attemptNextStep();
                break;
            case R.id.btn_send_msg:
                sendSms();
                break;
            case R.id.tv_verification_code:
                // During the countdown, setClickable(false) blocks this path; COUNT_FINISH_MSG
                // makes the view clickable again.
                if (v.isEnabled()) sendSms();
                break;
            case R.id.tv_no_verification_code:
                showNextActivity(false, null);
                break;
        }
    }

    /**
     * Starts the shared timer and announces the start, so every registered instance disables and
     * grays the resend text before the first tick relabels it.
     */
    private static void beginCount() {
        timer.start();
        Intent timerIntent = new Intent(COUNT_DOWN_ACTION);
        timerIntent.putExtra("message", COUNT_BEGIN_MSG);
        BaseApplication.getContext().sendBroadcast(timerIntent);
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            String tag = intent.getStringExtra("tag");
            // Countdown messages only update the resend text; if the seconds extra is missing, 0
            // is shown.
            if (COUNT_DOWN_ACTION.equals(action) && !StringUtil.isEmpty(message)) {
                switch (message) {
                    case COUNT_TICK_MSG:
                        String str = intent.getLongExtra("secondUntilFinished", 0) + "秒后重发";
                        tvVerificationCode.setText(str);
                        break;
                    case COUNT_FINISH_MSG:
                        String str1 = "重新发送";
                        tvVerificationCode.setText(str1);
                        tvVerificationCode.setClickable(true);
                        tvVerificationCode.setTextColor(ContextCompat.getColor(VerificationPrePhoneActivity.this, R.color.qmui_config_color_gray_1));
                        break;
                    case COUNT_BEGIN_MSG:
                        tvVerificationCode.setClickable(false);
                        tvVerificationCode.setTextColor(ContextCompat.getColor(VerificationPrePhoneActivity.this, R.color.qmui_config_color_gray_6));
                        break;
                }
            }

            if ("android.sms.update.action".equals(action)) {
                // Replies tagged for other screens are ignored, so a request made elsewhere does
                // not move this screen forward.
                if(!TAG.equals(tag)) return;

                hideLoading();
                // An "update" reply with no code answers a send request: it switches to the retry
                // layout and starts the two-minute wait. An "update" reply with a code answers a
                // successful check and passes that code to the next screen, but only while this
                // activity is resumed.
                if ("update".equals(message)) {
                    String code = intent.getStringExtra("code");
                    if (StringUtil.isEmpty(code)) {
                        showNextView();
                        beginCount();
                    } else {
                        if(isResume)
                            showNextActivity(true, code);
                    }
                } else if ("error".equals(message)) {
                    // Every "error" reply, whether it answers a send or a check, is shown as the
                    // invalid-code message.
                    showErrorTip(getString(R.string.error_verification_code));
                }
            }
        }
    }
}
