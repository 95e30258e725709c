/*
 * Collects a new phone number, checks it against the stored one and against a random arithmetic
 * captcha, then requests an SMS code for the new number. Extras from the previous screen are read
 * in onCreate and forwarded unchanged to ConfirmNewPhoneActivity once the SMS reply arrives.
 * attemptNextStep starts a TaskSms tagged with TAG, and MyBroadcastReceiver reacts only to replies
 * with that tag. The result field is shared between captcha drawing and validation, and isResume
 * blocks navigation while the screen is paused.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskSms;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.CommonUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.commonview.PatternEditText;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.MaxLengthWatcher;
import com.solrarix.iot.homepro.util.StatusBarUtil;

public class VerificationNewPhoneActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "VerificationNewPhoneActivity";

    Button            btnNextStep;
    Toolbar           toolbar;
    ImageView         ivBtn;
    ImageView         ivVerificationCode;
    PatternEditText   etPhoneNumber;
    EditText          etVerificationCode;
    TextView          tvErrorTips;
    /**
     * Expected captcha answer as a decimal string, replaced on every redraw and compared exactly
     * with the typed text.
     */
    String            result;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_phone_verification);
        ivBtn = findViewById(R.id.iv_back);
        toolbar = findViewById(R.id.toolbar);
        ivVerificationCode = findViewById(R.id.iv_verification_code);

        etPhoneNumber = findViewById(R.id.et_home_name);
        etVerificationCode = findViewById(R.id.et_verification_code);
        tvErrorTips = findViewById(R.id.tv_error_tips);
        btnNextStep = findViewById(R.id.btn_confirm);
        // These extras decide which credential is forwarded later; without extras the flag stays
        // false and both strings stay null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isPrePhoneVerified = bundle.getBoolean("isPrePhoneVerified", false);
            oldCode = bundle.getString("oldCode", "");
            snCode = bundle.getString("snCode", "");
        }
        initView();
        initListener();
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter updateFilter = new IntentFilter("android.sms.update.action");
        ContextCompat.registerReceiver(this, broadcastReceiver, updateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);

        etVerificationCode.setOnEditorActionListener((v1, actionId, event) -> {
            // Consumes every key-up event whatever the action, so a hardware Enter submits only on
            // its down event instead of twice.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_NULL) {
                closeKeyboard();
                attemptNextStep();
                return true;
            }
            return false;
        });
        etVerificationCode.setOnFocusChangeListener(((v, hasFocus) -> {
            if (hasFocus) {
                hideErrorTip();
            }
        }));

        etVerificationCode.addTextChangedListener(new MaxLengthWatcher(2, etVerificationCode));

        // This first captcha is redrawn at once by onResume.
        resetVcImageView();
    }

    private void showErrorTip(String tip) {
        tvErrorTips.setText(tip);
        tvErrorTips.setVisibility(View.VISIBLE);
    }

    private void hideErrorTip() {
        tvErrorTips.setVisibility(View.GONE);
    }

    private void resetVcImageView() {
        // The third random value picks addition when it is 1 and multiplication otherwise: op1 2
        // and op2 5 give "7" for "2+5=?" or "10" for "2X5=?".
        int op1 = CommonUtil.getRandom(0, 10);
        int op2 = CommonUtil.getRandom(0, 10);
        int operator;
        int number = CommonUtil.getRandom(0, 2);
        if (number == 1) {
            operator = '+';
            result = op1 + op2 + "";
        } else {
            operator = 'X';
            result = (op1 * op2) + "";
        }
        String messageSrc = op1 + "" + (char) operator + op2 + "=?";
        Bitmap bitmap = CommonUtil.createTextImage(getResources().getDimensionPixelSize(R.dimen.dp_26), messageSrc);
        ivVerificationCode.setImageBitmap(bitmap);
    }

    boolean isPrePhoneVerified;
    String oldCode;
    String snCode;

    /**
     * True only between onResume and onPause; checked by the receiver before it starts the next
     * activity.
     */
    boolean isResume;

    @Override
    public void onResume() {
        isResume = true;
        resetVcImageView();
        super.onResume();
    }

    @Override
    public void onPause() {
        isResume = false;
        super.onPause();
    }

    private void attemptNextStep() {
        etPhoneNumber.clearFocus();
        etVerificationCode.clearFocus();
        // The phone value from the PatternEditText is used for validation, the SMS request and the
        // next screen.
        String inputPhone = etPhoneNumber.getPhone();
        UserInfo sqUserInfo = BaseApplication.sqHelper.getUserInfo();
        // 校验二次
        if (StringUtil.isEmpty(inputPhone)) {
            // Three checks on the new number: it is present, StringUtil accepts its format, and it
            // differs from the stored phone. The last check is skipped when there is no stored
            // user.
            showErrorTip(getString(R.string.hint_phone_number));
            return;
        } else if (!StringUtil.isPhoneNumberValid(inputPhone)) {
            showErrorTip(getString(R.string.error_phone_number));
            return;
        } else if (sqUserInfo != null && StringUtil.isEqual(sqUserInfo.getPhone(), inputPhone)) {
            showErrorTip(getString(R.string.error_phone_repeat));
            return;
        }
        String realCaptcha = etVerificationCode.getText().toString();
        //如果输入框内容为空
        if (StringUtil.isEmpty(realCaptcha)) {
            showErrorTip(getString(R.string.hint_verification_code));
            return;
        }
        //判断先输入框内容和图形验证码内容是否一致
        if (!isVarCodeValid(realCaptcha)) {
            showErrorTip(getString(R.string.error_result_code));
            // A wrong answer redraws the captcha so the next guess is against a new problem; an
            // empty field keeps the current one.
            resetVcImageView();
            return;
        }
        closeKeyboard();
        // The SMS goes to the entered new number with purpose update_phone; the TAG tag routes the
        // reply back to this screen's receiver.
        new TaskSms(getBaseContext(), inputPhone, "update_phone").setTag(TAG).execute();
        showLoading();
    }

    private boolean isVarCodeValid(String verCode) {
        return StringUtil.isEqual(result, verCode);
    }

    private void showNextActivity() {
        Intent intent = new Intent(VerificationNewPhoneActivity.this, ConfirmNewPhoneActivity.class);
        intent.putExtra("isPrePhoneVerified", isPrePhoneVerified);
        intent.putExtra("newPhone", etPhoneNumber.getPhone());
        // Forwards the credential received in onCreate: oldCode when the previous phone was
        // verified, otherwise snCode, and only if it is not empty.
        if (isPrePhoneVerified) {
            intent.putExtra("oldCode", oldCode);
        } else {
            if (!StringUtil.isEmpty(snCode)) { // 只要生成了凭证 都尝试跟着传递
                intent.putExtra("snCode", snCode);
            }
        }
        startActivity(intent);
    }

    private void initListener() {
        ivBtn.setOnClickListener(this);
        ivVerificationCode.setOnClickListener(this);
        btnNextStep.setOnTouchListener(TouchUtil.getTouchScaleListener());
        btnNextStep.setOnClickListener(this);
    }

    /**
     * Acts only on the SMS-update action tagged for this screen. An "update" without a code opens
     * ConfirmNewPhoneActivity while resumed. Error and failure messages both redraw the captcha,
     * and loading is hidden in every matched case.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String message = intent.getStringExtra("message");
            String tag = intent.getStringExtra("tag");
            if ("android.sms.update.action".equals(action) && TAG.equals(tag)) {
                hideLoading();
                if ("update".equals(message)) {
                    String code = intent.getStringExtra("code");
                    if (StringUtil.isEmpty(code) && isResume) {
                        showNextActivity();
                    }
                } else if ("error".equals(message)) {
                    resetVcImageView();
                } else { // 失败情况
                    resetVcImageView();
                }
            }
        }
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
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            hideLoading();
            // Skips the finish call when the activity is already finishing.
            if (!isFinishing()) {
                AppActivityManager.finishActivity(VerificationNewPhoneActivity.this);
            }
        } else if (id == R.id.iv_verification_code) {
            resetVcImageView();
        } else if (id == R.id.btn_confirm) {
            attemptNextStep();
        }
    }
}
