/*
 * Checks the caller's claim to the account by a device serial number and, on a match, opens the
 * new-phone screen. The number is typed into etSnCode or filled in from a QR scan: snQrCode asks
 * for camera permission, starts MyCaptureActivity through launcher, and the launcher callback
 * parses the returned "codedContent" and writes the SN into the field. The confirm button and the
 * keyboard's Done action both go through attemptNextStep, which rejects empty input, then checks
 * the hash with isSnCodeValid, then calls showNextActivity. onActivityResult repeats the scan
 * parsing for results that carry REQUEST_CODE_SCAN.
 */
package com.solrarix.iot.homepro.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.CheckPermission;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.MD5Util;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.zxinglibrary.bean.ZxingConfig;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;

/**
 * Alternative ownership check for user type 1. The typed or scanned SN is MD5-hashed and compared
 * with the stored gateway SN. The raw SN is then passed on.
 */
public class VerificationSnCodeActivity extends BaseActivity implements View.OnClickListener {
    Toolbar toolbar;
    ImageView ivBtn;
    ImageView ivSnCode;
    EditText etSnCode;
    TextView tvErrorTips;
    Button btnNextStep;
    private BroadcastReceiver broadcastReceiver;
    public static final String TAG = VerificationSnCodeActivity.class.getSimpleName();
    /**
     * Checked only in onActivityResult. Scans started through launcher carry no request code and
     * are handled in its callback.
     */
    private static final int REQUEST_CODE_SCAN = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sncode_verification);

        ivBtn = findViewById(R.id.iv_back);
        toolbar = findViewById(R.id.toolbar);
        ivSnCode = findViewById(R.id.iv_sncode);
        etSnCode = findViewById(R.id.et_sncode);
        tvErrorTips = findViewById(R.id.tv_error_tips);
        btnNextStep = findViewById(R.id.btn_confirm);

        initView();
        initListener();
    }

    private void initView() {
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);

        etSnCode.setOnEditorActionListener((v, actionId, event) -> {
            // Consuming the key-up half of a hardware Enter keeps attemptNextStep from running
            // twice, since the key-down half already arrives below as IME_NULL.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
            // IME_ACTION_DONE comes from the soft keyboard's Done key, and IME_NULL comes from a
            // hardware Enter.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                closeKeyboard();
                attemptNextStep();
                return true;
            }
            return false;
        });

        // attemptNextStep clears focus after showing a tip, so tapping back into the field always
        // gets here and hides the stale message before the user edits.
        etSnCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideErrorTip();
            }
        });
    }

    private void initListener() {
        ivBtn.setOnClickListener(this);
        ivSnCode.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);
    }

    /**
     * Registered in a field initializer so registration happens before the Activity is started,
     * which registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Logged for every result, including a cancelled scan, which returns a code other
                // than RESULT_OK and leaves the field untouched.
                LogUtil.i(TAG, "resultCode:" + result.getResultCode());
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        String content = data.getStringExtra("codedContent");
                        // The scan is read as a URL. The field is filled only when params.info is
                        // "solrarix" and params has an "sn" entry. Otherwise the input is left
                        // unchanged.
                        JSONObject jsonObject = StringUtil.getUrlInfo(content);
                        // jsonObject is used without a null check, so getUrlInfo must return an
                        // object even when content is null or is not a URL.
                        if (jsonObject.containsKey("params")) {
                            JSONObject paramJsonObject = jsonObject.getJSONObject("params");
                            if (paramJsonObject != null && StringUtil.isEqual(paramJsonObject.getString("info"), "solrarix")) {
                                if (paramJsonObject.containsKey("sn")) {
                                    String sn = paramJsonObject.getString("sn");
                                    etSnCode.setText(sn);
                                }
                            }
                        }
                    }
                }
            });

    private void snQrCode() {
        closeKeyboard();
        // The scanner opens only once camera permission is granted. A denial is passed to
        // CheckPermission.
        AndPermission.with(this).permission(Manifest.permission.CAMERA).onGranted(permissions -> {
            // Camera permission is allowed.
            Intent intent = new Intent(this, MyCaptureActivity.class);
            ZxingConfig config = new ZxingConfig();
            config.setPlayBeep(true);
            config.setShake(false);
            // Only QR codes are decoded, and only the "info" type is accepted because targetOnly
            // is set.
            config.setDecodeBarCode(false);
            config.setDrawText(getResources().getString(R.string.sn_draw_text));
            config.setFullScreenScan(false);
            intent.putExtra("zxingConfig", config);
            ArrayList<String> scanTypes = new ArrayList<>();
            scanTypes.add("info");
            intent.putExtra("types", scanTypes);
            //只扫描指定类型的二维码
            intent.putExtra("targetOnly", true);
            // The result comes back in launcher's callback above, not in onActivityResult.
            launcher.launch(intent);
        }).onDenied(permissions -> CheckPermission.onDenied(this, permissions)).start();
    }

    @Override
    public void closeKeyboard() {
        View view = getWindow().getDecorView();
        // The decor view's token hides the keyboard no matter which view holds focus. imm is used
        // without a check, so the input method service must be available.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call must stay. ComponentActivity forwards results from here to the registry
        // that feeds launcher's callback.
        super.onActivityResult(requestCode, resultCode, data);

        //处理扫描结果（在界面上显示）
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK && data != null) {
            String content = data.getStringExtra("codedContent");
            JSONObject jsonObject = StringUtil.getUrlInfo(content);
            if (jsonObject.containsKey("params")) {
                JSONObject paramJsonObject = jsonObject.getJSONObject("params");
                if (paramJsonObject != null && StringUtil.isEqual(paramJsonObject.getString("info"), "solrarix")) {
                    if (paramJsonObject.containsKey("sn")) {
                        String sn = paramJsonObject.getString("sn");
                        etSnCode.setText(sn);
                    }
                }
            }
        }
    }

    /**
     * 尝试提交验证
     */
    private void attemptNextStep() {
        // Dropping focus here is what lets the focus listener hide the error tip on the next tap.
        etSnCode.clearFocus();

        String snCode = etSnCode.getText().toString();

        // 检查序列号是否有效
        if (StringUtil.isEmpty(snCode)) {
            // An empty field gets the input hint. Any other failure, including no stored user or
            // home, gets the mismatch message below.
            showErrorTip(getString(R.string.hint_input_sncode));
        } else {
            if(!isSnCodeValid(snCode))
                showErrorTip(getString(R.string.error_sn_code));
            else {
                closeKeyboard();
                // showNextActivity rereads the field. Both calls run on the UI thread in one pass,
                // so it gets the same text that was just validated.
                showNextActivity();
            }
        }
    }

    private void showErrorTip(String message) {
        tvErrorTips.setText(message);
        tvErrorTips.setVisibility(View.VISIBLE);
    }

    private void hideErrorTip() {
        tvErrorTips.setVisibility(View.GONE);
    }

    private boolean isSnCodeValid(String snCode) {
        // Read on each attempt, so the check uses whatever user and gateway SN are stored at that
        // moment.
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        // Fails when there is no stored user or it has no home, so the hash is never computed.
        if(userInfo == null || userInfo.getHomeId() == null)
            return false;

        // The hash is uppercased before comparison, so the stored gateway SN must be uppercase hex
        // to match.
        snCode = MD5Util.generateMd5ForString(snCode);
        snCode = snCode.toUpperCase();
        // Example: if the stored gateway SN is the uppercase MD5 of "ABC123", typing "ABC123"
        // matches. Typing "abc123" hashes to a different value and fails, so case in the typed SN
        // matters.
        return StringUtil.isEqual(userInfo.getGatewaySnCode(), snCode);
    }

    //显示下一步(界面)
    private void showNextActivity() {
        String snCode = etSnCode.getText().toString();

        Intent intent = new Intent(this, VerificationNewPhoneActivity.class);
        // False tells the next screen that no SMS code from the old phone was verified. The SN
        // goes along in place of the oldCode extra.
        intent.putExtra("isPrePhoneVerified", false);
        // Passes the SN as typed, not its hash.
        intent.putExtra("snCode", snCode);
        startActivity(intent);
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
        switch (v.getId()) {
            case R.id.iv_back:
                // The isFinishing check keeps repeated taps on back from finishing the screen a
                // second time.
                if(!isFinishing())
                    AppActivityManager.finishActivity(this);
                break;
            case R.id.btn_confirm:
                attemptNextStep();
                break;
            case R.id.iv_sncode:
                // The field is filled only after permission is granted and a matching code is
                // scanned. The user still has to confirm to submit.
                snQrCode();
                break;
        }
    }
}
