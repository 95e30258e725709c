/*
 * Lets the user enter a new phone number, checks it locally, then starts TaskModifyPhone and shows
 * a loading indicator. The outcome arrives as an "android.phone.update.action" broadcast, which
 * the inner receiver handles: it hides the loading and, when the message is "update", writes the
 * reported phone into the stored UserInfo and swaps the form for a success panel. The success flag
 * set there decides whether the back arrow returns to MainActivity or only closes this screen. The
 * receiver is registered in onCreate and released in onDestroy.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskModifyPhone;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.commonview.PatternEditText;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;

public class LocalConfirmNewPhoneActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "LocalConfirmNewPhoneActivity";

    ImageView ivBtn;
    Toolbar toolbar;
    PatternEditText etPhoneNumber;
    TextView tvErrorTips;
    Button btnConfirm, btnCancel, btnOk;
    /**
     * Set only by showSuccessView; read by the back-arrow handler.
     */
    boolean success;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_phone_local_confirm);
        ivBtn = findViewById(R.id.iv_back);
        toolbar = findViewById(R.id.toolbar);
        etPhoneNumber = findViewById(R.id.et_home_name);
        tvErrorTips = findViewById(R.id.tv_error_tips);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnCancel = findViewById(R.id.btn_cancel);
        btnOk = findViewById(R.id.btn_ok);
        initView();
        initListener();
        broadcastReceiver = new LocalConfirmNewPhoneActivity.MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.phone.update.action");
        // Not exported, so other apps cannot deliver this action here; this registration is paired
        // with the unregister in onDestroy.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);
        //设置确认按钮的文字
        btnConfirm.setText(this.getResources().getString(R.string.ok));
        //设置 “确定” 按钮的事件:
        etPhoneNumber.setOnEditorActionListener((viewx, actionId, event) -> {
            // Key-up events are consumed without acting, so a hardware Enter that reports both a
            // down and an up event runs confirm only once.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
            // UNSPECIFIED covers Enter from a hardware keyboard or an IME with no configured
            // action, alongside the Done key.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                closeKeyboard();
                confirm();
                return true;
            }
            return false;
        });
        // Regaining focus means the user is editing again, so any earlier validation message is
        // cleared.
        etPhoneNumber.setOnFocusChangeListener((viewx, hasFocus) -> {
            if (hasFocus) {
                hideErrorTip();
            }
        });
    }

    private void initListener() {
        ivBtn.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    private void showErrorTip(String errorMsg) {
        tvErrorTips.setText(errorMsg);
        tvErrorTips.setVisibility(View.VISIBLE);
    }

    private void hideErrorTip() {
        tvErrorTips.setVisibility(View.GONE);
    }

    private void confirm() {
        // Focus is cleared first so the focus listener cannot hide the error shown below; it
        // disappears only when the field is focused again.
        etPhoneNumber.clearFocus();
        String hostPhone = etPhoneNumber.getPhone();
        // Emptiness is tested before format, so blank input gets the "enter phone" hint rather
        // than the invalid-number message.
        if (StringUtil.isEmpty(hostPhone)) {
            showErrorTip(getString(R.string.hint_input_phone));
            return;
        }
        if (!StringUtil.isPhoneNumberValid(hostPhone)) {
            showErrorTip(getString(R.string.error_phone_number));
            return;
        }
        closeKeyboard();
        JSONObject json = new JSONObject();
        json.put("phone", hostPhone);
        // The request body is {"phone": number}; this method reads no result, and the loading
        // shown next is hidden by MyBroadcastReceiver or by leaving the screen.
        TaskModifyPhone task = new TaskModifyPhone(getBaseContext(), json);
        task.execute();
        showLoading();
    }

    private void showSuccessView() {
        // Marks the change as done so the back arrow leads to MainActivity instead of this form.
        success = true;
        LinearLayout msgViewLayout = findViewById(R.id.msg_view_layout);
        LinearLayout successViewLayout = findViewById(R.id.success_view_layout);
        TextView tvSuccessTip = findViewById(R.id.tv_success_tip);
        String showMsg = "修改成功";
        tvSuccessTip.setText(showMsg);
        msgViewLayout.setVisibility(View.GONE);
        successViewLayout.setVisibility(View.VISIBLE);
    }

    private void backToMainActivity() {
        hideLoading();
        // Hands navigation to AppActivityManager, finishing activities except MainActivity.
        AppActivityManager.finishActivityExcept(MainActivity.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check plus clearing the field prevents a second unregister if this runs again.
        if (null != broadcastReceiver) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Before success, the back arrow only closes this screen; the isFinishing check
                // avoids finishing it twice.
                if (success) {
                    backToMainActivity();
                } else {
                    hideLoading();
                    if (!isFinishing()) {
                        AppActivityManager.finishActivity(LocalConfirmNewPhoneActivity.this);
                    }
                }
                break;
            case R.id.btn_confirm:
                confirm();
                break;
            case R.id.btn_cancel:
            // Cancel and OK share the same exit, back to MainActivity.
            case R.id.btn_ok:
                backToMainActivity();
                break;

        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            if ("android.phone.update.action".equals(action)) {
                // Loading is hidden for any message on this action, so a reply other than "update"
                // leaves the form in place for another try, with no error shown.
                hideLoading();
                JSONObject json = JSONObject.parseObject(intent.getStringExtra("param"));
                if ("update".equals(message)) {
                    // The saved number comes from the broadcast's "param" JSON, not from the text
                    // field, so the store holds what the reply reports.
                    String phoneNumber = json.getString("phone");
                    UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
                    userInfo.setPhone(phoneNumber);
                    BaseApplication.sqHelper.saveUserInfo(userInfo);
                    showSuccessView();
                }
            }
        }
    }

}
