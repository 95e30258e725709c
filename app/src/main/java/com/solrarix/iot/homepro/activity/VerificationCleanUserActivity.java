/*
 * Guards the clean-user flow with two checks before an SMS code is requested: the user must type
 * the last four digits of the stored phone number and solve a random arithmetic captcha drawn as
 * an image. The confirm button and the keyboard's done key both run attemptNextStep, which
 * validates in a fixed order, then starts a TaskSms tagged with TAG and shows loading.
 * MyBroadcastReceiver handles only replies with that tag, hides loading, and then either opens
 * ConfirmCleanUserActivity or redraws the captcha. The result field links captcha drawing to
 * validation, and isResume stops navigation while the screen is paused.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskSms;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.CommonUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.MaxLengthWatcher;
import com.solrarix.iot.homepro.util.StatusBarUtil;

public class VerificationCleanUserActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "VerificationCleanUserActivity";

    Button  btnNextStep;
    Toolbar toolbar;
    ImageView ivBtn;
    ImageView ivVerificationCode;
    EditText  etPhoneNumber;
    EditText  etVerificationCode;
    TextView  tvErrorTips;
    /**
     * Expected captcha answer as a decimal string; each resetVcImageView call replaces it and the
     * typed text must match it exactly.
     */
    String    result;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_user_verification);
        ivBtn = findViewById(R.id.iv_back);
        toolbar = findViewById(R.id.toolbar);
        ivVerificationCode = findViewById(R.id.iv_verification_code);
        etPhoneNumber = findViewById(R.id.et_home_name);
        etVerificationCode = findViewById(R.id.et_verification_code);
        tvErrorTips = findViewById(R.id.tv_error_tips);
        btnNextStep = findViewById(R.id.btn_confirm);
        initView();
        initListener();
        // Not exported, so only broadcasts from inside the app with this action reach the
        // receiver; onReceive then filters them by tag.
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter updateFilter = new IntentFilter("android.sms.update.action");
        ContextCompat.registerReceiver(this, broadcastReceiver, updateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the field at four characters: pasting 123456 leaves 1234 with the cursor
                // after it. The setText call fires this callback again with length 4, which does
                // nothing, so it does not recurse.
                if (s.length() > 4) {
                    etPhoneNumber.setText(s.subSequence(0, 4));
                    etPhoneNumber.setSelection(4);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etVerificationCode.setOnEditorActionListener((v1, actionId, event) -> {
            // A hardware Enter sends IME_NULL for both key down and key up; consuming the non-down
            // events means one press submits only once.
            if (actionId == EditorInfo.IME_NULL && event != null
                    && event.getAction() != KeyEvent.ACTION_DOWN) {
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
        // Hides any earlier error tip while the user retypes the answer.
        etVerificationCode.setOnFocusChangeListener(((v, hasFocus) -> {
            if (hasFocus) {
                hideErrorTip();
            }
        }));

        etVerificationCode.addTextChangedListener(new MaxLengthWatcher(2, etVerificationCode));

        // Draws a first captcha; onResume draws another straight after, so the one the user sees
        // comes from onResume.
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
        // The third random value picks the operator: 1 gives addition, anything else
        // multiplication. For op1 3 and op2 4, '+' stores result "7" and renders "3+4=?", while
        // 'X' stores "12" and renders "3X4=?".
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

    /**
     * showNextActivity passes these on as extras: oldCode when isPrePhoneVerified is true,
     * otherwise snCode if it is not empty.
     */
    boolean isPrePhoneVerified;
    String oldCode;
    String snCode;

    /**
     * True between onResume and onPause; the receiver checks it so a reply that arrives while the
     * screen is in the background does not start the next activity.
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
        String inputPhoneTail = etPhoneNumber.getText().toString();
        UserInfo sqUserInfo = BaseApplication.sqHelper.getUserInfo();
        //等于空说明出错了
        if (sqUserInfo == null || sqUserInfo.getPhone() == null || sqUserInfo.getPhone().length() != 11) {
            // Without an 11-character stored phone there is no tail to compare, so the session is
            // logged out and no tip is shown.
            SqliteHelper.getInstance().sendLogout("");
            return;
        }
        // Characters 7 to 10 of the 11-character value, so a stored number ending in 1234 yields
        // "1234".
        String userPhoneTail = sqUserInfo.getPhone().substring(7);
        // 校验
        if (StringUtil.isEmpty(inputPhoneTail) || inputPhoneTail.length() != 4) {
            // Checks run in order: tail length, tail match, captcha present, captcha correct. The
            // first failure shows its tip and stops.
            showErrorTip("请输入手机号后四位");
            return;
        }
        if (!StringUtil.isEqual(userPhoneTail, inputPhoneTail)) {
            showErrorTip("手机号后四位验证不通过");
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
            // Only a wrong answer redraws the captcha, so each guess faces a new problem; an empty
            // field keeps the current one.
            resetVcImageView();
            return;
        }

        closeKeyboard();
        // The SMS request uses the stored phone with purpose clean_user. The tag lets only this
        // screen's receiver act on the reply, and that receiver also hides the loading shown next.
        new TaskSms(getBaseContext(), sqUserInfo.getPhone(), "clean_user").setTag(TAG).execute();
        showLoading();
    }

    private boolean isVarCodeValid(String verCode) {
        return StringUtil.isEqual(result, verCode);
    }

    private void showNextActivity() {
        Intent intent = new Intent(VerificationCleanUserActivity.this, ConfirmCleanUserActivity.class);
        intent.putExtra("isPrePhoneVerified", isPrePhoneVerified);
        // Under the newPhone key this screen sends the four characters typed as the tail.
        intent.putExtra("newPhone", etPhoneNumber.getText().toString());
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
     * Handles the in-app SMS-update broadcast for this screen only. An "update" message without a
     * code opens the next screen, but only while resumed. Any other message redraws the captcha,
     * so a retry needs a new answer.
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
            if (!isFinishing()) {
                AppActivityManager.finishActivity(VerificationCleanUserActivity.this);
            }
        } else if (id == R.id.iv_verification_code) {
            resetVcImageView();
        } else if (id == R.id.btn_confirm) {
            attemptNextStep();
        }
    }
}
