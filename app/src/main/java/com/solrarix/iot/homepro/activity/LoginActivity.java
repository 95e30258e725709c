/*
 * Runs the phone-number login screen. The user types an 11-digit phone number, requests an SMS
 * code, enters the six-digit code, and then logs in or registers through a background
 * TaskUserLogin; a SendAuth request through BaseApplication.wxApi is offered as the other route.
 * Each SMS result comes back as a broadcast to MyBroadcastReceiver, which starts the 120-second
 * resend countdown. The isInRequest flag is set by showProgressView and cleared by
 * hideProgressView, and it blocks repeated login attempts while a request runs. On every create or
 * new intent, processExtraData either forwards a "data" extra to QrResultActivity, checks for
 * updates once privacy is accepted, or starts the privacy dialog chain.
 */
package com.solrarix.iot.homepro.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.entity.pub.QrCodeInfo;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.task.TaskSms;
import com.solrarix.appcore.task.TaskUserLogin;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.AppUtil;
import com.solrarix.appcore.util.CheckPermission;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.commonview.PatternEditText;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.MaxLengthWatcher;
import com.solrarix.iot.homepro.util.BadgeUtils;
import com.solrarix.iot.homepro.util.IntentConstants;
import com.solrarix.simpledialog.SimpleDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zyao89.view.zloading.ZLoadingView;
import com.zyao89.view.zloading.Z_TYPE;

/**
 * Suppresses the lint warning raised because onClick switches on R.id values.
 */
@SuppressLint("NonConstantResourceId")
public class LoginActivity extends BaseUpdateActivity implements OnClickListener {
    /**
     * Besides logging, TAG is given to TaskSms as its tag, and the receiver matches it so this
     * screen handles only its own SMS results.
     */
    private static final String TAG = "LoginActivity";
    /**
     * Window in milliseconds within which a second back press leaves the screen.
     */
    private static final int TIME_EXIT = 2000;
    private EditText etVerificationCode;
    /**
     * Starts at 0, so the first back press always falls outside the window and only shows the
     * toast.
     */
    private long mBackPressed;
    private PatternEditText etPhoneNumber;
    /**
     * True while the register tip box is ticked; it is passed as the third argument of
     * TaskUserLogin and switches the button text between register and login.
     */
    boolean check;
    private CheckedTextView checkedTextView;
    private TextView tvErrorTips;
    private TextView tvVerificationCode;

    private ImageView ivWxLogin;
    private ZLoadingView mProgressView;
    // UI references.
    private Button loginBtn;
    /**
     * Created only when privacy has not been accepted, and set to null after agreeing or exiting,
     * which turns every show*Dialog method into a no-op.
     */
    SimpleDialog.SimpleDialogBuilder builder;

    private MyBroadcastReceiver broadcastReceiver;

    /**
     * Set while the spinner is visible; attemptCloudLogin returns at once while it is true.
     */
    private boolean isInRequest;

    /**
     * Static reference assigned in onCreate; the delayed privacy runnable proceeds only when it is
     * non-null.
     */
    private static LoginActivity activity;
    /**
     * Plain full-screen Dialog shown behind the privacy dialog; it is dismissed and cleared on
     * agreement.
     */
    private Dialog bgDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first so the runnable posted later in processExtraData finds it set.
        activity = this;
        setContentView(R.layout.activity_login);       
        setTag("LOGIN_ACTIVITY");
        ImageView logo = findViewById(R.id.login_logo);
        // On tablets the logo is removed from layout entirely (GONE), giving the form more room.
        if (AppUtil.isPad(getBaseContext())) {            
            logo.setVisibility(View.GONE);
        }
        etPhoneNumber = findViewById(R.id.et_home_name);
        etVerificationCode = findViewById(R.id.et_verification_code);
        tvVerificationCode = findViewById(R.id.tv_verification_code);
        tvErrorTips = findViewById(R.id.error_tips);
        loginBtn = findViewById(R.id.btn_login);
       
        checkedTextView = findViewById(R.id.register_tips);
        ivWxLogin = findViewById(R.id.iv_wx);
        mProgressView = findViewById(R.id.login_progress);
        // Spinner style and theme tint; the view's visibility is toggled by showProgressView and
        // hideProgressView.
        mProgressView.setLoadingBuilder(Z_TYPE.ROTATE_CIRCLE);
        mProgressView.setColorFilter(ContextCompat.getColor(this, R.color.app_color_theme_6));
       
        // Called before the listeners are attached, so with empty fields the code link and login
        // button start disabled at half alpha.
        resetFormView();
        initListener();
        // Turns off the inherited network status tip for this screen.
        setShowNetStatusTip(false);
        // One receiver covers three actions, but onReceive acts only on the SMS update action;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.sms.update.action");
        intentFilter.addAction("android.userLogin.action");
        intentFilter.addAction("android.password.update.action");
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        //重置数据库
        BaseApplication.sqHelper.clearCache(true);
        // Stops BaseMqService on entering the login screen.
        BaseMqService.actionStop(getApplicationContext());
       
        // Runs last, after the views and receiver are ready, because it may show dialogs or start
        // update checks.
        processExtraData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in processExtraData would keep returning the intent that
        // first created the activity.
        setIntent(intent);
        processExtraData();
    }

    /**
     * Chooses one of three branches in priority order: a non-empty "data" extra wins, then a
     * stored "true" under the sys dict privacy/agree key, otherwise the privacy dialog.
     */
    private void processExtraData() {
        BadgeUtils.cleanNotificationBadge(getBaseContext());
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String codedContent = null;
        if (extras != null) {
            codedContent = extras.getString("data");
        }
        String agree = BaseApplication.sqHelper.getSysDict("privacy", "agree");
        if (!StringUtil.isEmpty(codedContent)) {
            // Copied into a local variable because codedContent is reassigned, and the lambda
            // needs an effectively final variable.
            String content = codedContent;
            // After a 1000 ms delay the raw content is wrapped in QrCodeInfo, and its content is
            // sent to QrResultActivity.
            new Handler().postDelayed(() -> {
                QrCodeInfo codeInfo = new QrCodeInfo(content);
                Intent showIntent = new Intent(LoginActivity.this, QrResultActivity.class);
                showIntent.putExtra("codedContent", codeInfo.getContent());
                showIntent.putExtra("forceShowDetail", false);  // 扫码出来的结果,不进行过多处理
                LoginActivity.this.startActivity(showIntent);
            }, 1000);
        }else if ("true".equals(agree)) {
            // The update check runs with an empty callback, so its result has no effect on this
            // screen.
            startCheckUpdate(false, result -> {
            });
        } else {
            // After 500 ms the builder is created and the privacy dialog shown, provided the
            // static activity reference is set.
            new Handler().postDelayed(() -> {
                if (activity != null) {
                    builder = createSimpleDialogBuilder();
                    showPrivacyDialog();
                }
            }, 500);
        }
    }

    /**
     * Null-safe: nothing happens if the checkbox view is missing.
     */
    private void setSelectedState(boolean selected) {
        if (checkedTextView == null) {
            return;
        }
        checkedTextView.setChecked(selected);
        Drawable drawable;
        if (selected) {
            drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.spinnerview_pop_icon_ck_selected);
        } else {
            drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.spinnerview_pop_icon_ck_normal);
        }
        if (drawable != null) {
            // setCompoundDrawables uses the drawable's own bounds, so they are set from the two
            // dimension resources first; otherwise the icon would not be sized as intended.
            drawable.setBounds(
                    0
                    , 0
                    , getApplicationContext().getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_width)
                    , getApplicationContext().getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_height)
            );
            checkedTextView.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * The same builder serves all three dialogs in the chain; each one rewrites its title,
     * message, buttons and listener. This first dialog cannot be dismissed by back or an outside
     * tap, and its buttons are stacked vertically.
     */
    private void showPrivacyDialog() {
        if(builder != null) {
            builder.setTitle("温馨提示")
                    .setMessage("感谢您对示例科技一直以来的信任！我们依据最新的监管要求更新了" + "《示例科技隐私权政策》"
                            + "（点击了解更新后的详细内容），特向您说明如下：\n"
                            + "1、为向您提供示例科技产品和服务相关基础功能，我们会收集、使用必要的信息；\n"
                            + "2、基于您的授权，我们可能会获取您的相册等信息，您有权拒绝或取消授权；\n"
                            + "3、未经您的同意，我们不会从第三方处获取，共享或向其提供您的信息；\n"
                            + "4、我们会采取业界先进的安全措施保护您的信息安全；\n"
                            + "5、您可以查询、更正、删除您的个人信息，也可以通过多种渠道与我们联系。").setConfirmText("同意")
                    .setCancelText("不同意").setCanceledOnTouchOutside(false).setCancelable(false)
                    .setActionContainerOrientation(LinearLayout.VERTICAL)
                    .setSimpleDialogListener(new SimpleDialog.ISimpleDialogListener() {
                        // Agreement stores "true" under privacy/agree, which processExtraData
                        // checks next time, then drops both dialog references and starts the
                        // update check.
                        @Override
                        public void onConfirmClick(SimpleDialog dialog) {
                            dialog.dismiss();
                            bgDialog.dismiss();
                            BaseApplication.sqHelper.setSysDict("privacy", "agree", "true");
                            builder = null;
                            bgDialog = null;
                            startCheckUpdate(false, result -> {
                            });
                        }

                        @Override
                        public void onCancelClick(SimpleDialog dialog) {
                            showFirstRefuseDialog();
                        }
                    });
            // On returning from a refusal dialog, the builder's dialog is still showing, so its
            // view is rebuilt in place; on the first call the background dialog appears first,
            // then the builder's dialog.
            if(builder.getDialog() != null && builder.getDialog().isShowing()) {
                builder.reInitDialogView();
            } else {
                bgDialog = new Dialog(this, R.style.dialogutil_popwindow_style);
                bgDialog.setCancelable(false);
                bgDialog.show();
                this.showDialog(builder,false);
            }                  
            // The policy title inside the message becomes a link: start is its index in the
            // rendered text, and end adds the title's 11 characters, so a title at index 20 spans
            // 20 to 31.
            TextView tvMessage = builder.getContentTextView();
            if (tvMessage != null) {                
                String pattern = "《示例科技隐私权政策》";
                String message = tvMessage.getText().toString();
                int start = message.indexOf(pattern);
                int end =  start + pattern.length();
                SpannableString spannableString = new SpannableString(message);
                // The link target is WEB_SERVICE_URL followed by "/privacyPolicy".
                spannableString.setSpan(new MySpan(FanyunAppConfig.WEB_SERVICE_URL + "/privacyPolicy"), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                tvMessage.setText(spannableString);                
                // 装载TextView，否则无法生效
                tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            }    
        }
        
    }

    /**
     * Overrides URLSpan's default click, which would fire an ACTION_VIEW intent, and opens the URL
     * in WebViewActivity instead.
     */
    private class MySpan extends URLSpan{
        
        private final String mUrl;
        
        MySpan(String url) {
            super(url);
            this.mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            LogUtil.i(TAG, "mUrl = " + mUrl);
            Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
            intent.putExtra("url", mUrl);
            LoginActivity.this.startActivity(intent);
        }
    }

    /**
     * Reuses the showing dialog through reInitDialogView: view agreement returns to the privacy
     * text, while refusing again moves to the final prompt.
     */
    private void showFirstRefuseDialog() {
        if(builder != null) {
            builder.setTitle("您需要同意本隐私政策才能继续使用示例科技")
                    .setMessage("若您不同意本隐私权政策，很遗憾我们将无法为您提供服务。")
                    .setConfirmText("查看协议").setCancelText("仍不同意")
                    .setActionContainerOrientation(LinearLayout.HORIZONTAL)
                    .setSimpleDialogListener(new SimpleDialog.ISimpleDialogListener() {
                        @Override
                        public void onConfirmClick(SimpleDialog dialog) {
                            LogUtil.d(TAG, "查看协议");
                            showPrivacyDialog();
                        }

                        @Override
                        public void onCancelClick(SimpleDialog dialog) {
                            LogUtil.d(TAG, "仍不同意");
                            showSecondRefuseDialog();
                        }
                    }).reInitDialogView();
        }        
    }

    /**
     * The last step of the chain has an empty message: look again returns to the privacy text,
     * while exit dismisses the dialog, drops the builder and calls AppUtil.exitApp.
     */
    private void showSecondRefuseDialog() {
        if(builder != null) {
            builder.setTitle("亲，要不要再想想？").setMessage("")
                    .setConfirmText("再次查看").setCancelText("退出应用")
                    .setActionContainerOrientation(LinearLayout.HORIZONTAL)
                    .setSimpleDialogListener(new SimpleDialog.ISimpleDialogListener() {
                        @Override
                        public void onConfirmClick(SimpleDialog dialog) {
                            LogUtil.d(TAG, "再次查看");
                            showPrivacyDialog();
                        }

                        @Override
                        public void onCancelClick(SimpleDialog dialog) {
                            LogUtil.d(TAG, "退出应用");
                            dialog.dismiss();
                            builder = null;
                            AppUtil.exitApp(getApplicationContext());
                        }
                    }).reInitDialogView();
        }        
    }

    /**
     * Focusing either field hides the error tip. One text watcher shared by both fields calls
     * resetFormView on every change, so the enabled states always follow the current input.
     */
    private void initListener() {
        OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
            if (hasFocus) {
                hideErrorTip();
            }
        };
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetFormView();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        etPhoneNumber.setOnFocusChangeListener(focusChangeListener);
        etVerificationCode.setOnFocusChangeListener(focusChangeListener);
        etPhoneNumber.addTextChangedListener(textWatcher);
        etVerificationCode.addTextChangedListener(textWatcher);
        
        tvVerificationCode.setOnClickListener(this);
        tvVerificationCode.setOnTouchListener(TouchUtil.getTouchScaleListener());
        // The new state is the inverse of the current checked state, so each tap toggles both the
        // icon and the button label.
        checkedTextView.setOnClickListener(view -> {
            check = !checkedTextView.isChecked();
            setSelectedState(check);
            if(check) {
                loginBtn.setText(getResources().getString(R.string.register));
            }else{ 
                loginBtn.setText(getResources().getString(R.string.login));
            }
        });
        // "Done" 或回车键时直接尝试登录
        etVerificationCode.setOnEditorActionListener((textView, id, keyEvent) -> {
            // IME_NULL covers the Enter key, which arrives without an IME action; returning true
            // consumes the event.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                closeKeyboard();
                attemptCloudLogin();
                return true;
            }
            return false;
        });
        // Caps the code field at six characters, matching the length isVarCodeValid requires.
        etVerificationCode.addTextChangedListener(new MaxLengthWatcher(6, etVerificationCode));

        View.OnTouchListener touchListener = TouchUtil.getTouchScaleListener();
        loginBtn.setOnTouchListener(touchListener);
        loginBtn.setOnClickListener(this);

       
        ivWxLogin.setOnTouchListener(touchListener);
        ivWxLogin.setOnClickListener(this);
    }
    

    /**
     * The code link needs getPhone to return exactly 11 characters; the login button also needs a
     * valid code. For example, 11 digits with "12345" enables the link and leaves the button at
     * 0.5 alpha, while "123456" enables both.
     */
    private void resetFormView() {
        String phone = etPhoneNumber.getPhone();
       
        if(phone != null && phone.length() == 11) {
            // Enabling here does not bypass the countdown, because onClick also checks
            // isClickable, which beginCount clears until the timer finishes.
            tvVerificationCode.setEnabled(true);
            tvVerificationCode.setAlpha(1);
            if (isVarCodeValid(etVerificationCode.getText().toString())) {
                loginBtn.setEnabled(true);
                loginBtn.setAlpha(1.0f);
            } else {
                loginBtn.setEnabled(false);
                loginBtn.setAlpha(0.5f);
            }
        } else {
            tvVerificationCode.setEnabled(false);
            tvVerificationCode.setAlpha(0.5f);
            loginBtn.setEnabled(false);
            loginBtn.setAlpha(0.5f);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {        
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so onTick and onFinish stop touching this activity's views after it
        // is destroyed.
        timer.cancel();
        if (this.broadcastReceiver != null) {
            // Unregisters the receiver from onCreate; nulling the field keeps it from being
            // unregistered twice.
            unregisterReceiver(this.broadcastReceiver);
            this.broadcastReceiver = null;
        }
       
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to CheckPermission.check for handling.
        CheckPermission.check(this,permissions,grantResults);
    }

    private void showErrorTip(String error) {
        tvErrorTips.setVisibility(View.VISIBLE);
        tvErrorTips.setText(error);
    }

    private void hideErrorTip() {
        if (tvErrorTips.getVisibility() == View.VISIBLE) {
            // INVISIBLE rather than GONE keeps the tip's space in the layout, so the form does not
            // shift when the tip toggles.
            tvErrorTips.setVisibility(View.INVISIBLE);
        }
    }

    // ---------------------------Login-----------------------------------------------------------
    /**
     * 尝试登录获取token
     */
    private void attemptCloudLogin() {
        // Returns silently while a login or SMS request is in flight.
        if (isInRequest)
            return;
        etPhoneNumber.clearFocus();
        etVerificationCode.clearFocus();
        // Store values at the time of the login attempt.
        String phone = etPhoneNumber.getPhone();
        String password = etVerificationCode.getText().toString();
        // Despite its name, error stays true only when the phone number passes, and only then is
        // the code checked.
        boolean error = true;
        if(StringUtil.isEmpty(phone) || !StringUtil.isPhoneNumberValid(phone)){
            error = false;
            showErrorTip(getString(R.string.error_phone_number));
        }
        if (error) {
            if (!StringUtil.isEmpty(password) && isVarCodeValid(password)) {
                hideErrorTip();
                showProgressView();
                // check decides between login and registration; on success the callback moves to
                // MainActivity, and on false or cancel it only hides the spinner.
                TaskUserLogin loginTask = new TaskUserLogin(phone, password, check, new TaskUserLogin.Callback() {
                    @Override
                    public void onFinished(Boolean b, int errorId) {
                        hideProgressView();
                        if (b) {
                            attemptJumpToMainActivity();
                        }
                    }

                    @Override
                    public void onCancel() {
                        hideProgressView();
                    }
                });
                loginTask.executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
            } else {
                showErrorTip(getString(R.string.error_verification_code));
            }
        }
    }

    /**
     * Sends an auth request with the scope and state constants, then finishes this screen without
     * waiting for a response.
     */
    private void attemptWxLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = IntentConstants.WX_SCOPE_USERINFO;
        req.state = IntentConstants.WX_STATE_LOGIN;        
        BaseApplication.wxApi.sendReq(req);
        AppActivityManager.finishActivity(this);
    }

    /**
     * Accepts exactly six ASCII digits: "123456" passes, "12a456" fails the regex, and "1234567"
     * fails the length check.
     */
    private boolean isVarCodeValid(String varCode) {
        if (varCode == null) {
            return false;
        }
        String regexp = "^\\d+$";
        return varCode.length() == 6 && varCode.matches(regexp);
    }

    /**
     * Runs for 120 s and ticks each second; integer division truncates the remaining time, so
     * 45300 ms shows 45.
     */
    CountDownTimer timer = new CountDownTimer(120000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            String showTime = (millisUntilFinished / 1000) + "秒后重发";
            tvVerificationCode.setText(showTime);
        }

        @Override
        public void onFinish() {
            // At the end the link shows resend and becomes clickable again in the normal colour.
            tvVerificationCode.setText("重新发送");
            tvVerificationCode.setClickable(true);
            tvVerificationCode.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.qmui_config_color_gray_1));
        }
    };

    /**
     * Called only from the receiver after a successful SMS send; it makes the link unclickable and
     * grey until onFinish.
     */
    private void beginCount() {
        timer.start();
        tvVerificationCode.setClickable(false);
        tvVerificationCode.setTextColor(ContextCompat.getColor(this, R.color.qmui_config_color_gray_6));

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_verification_code:
                if (view.isClickable()) {
                    closeKeyboard();
                    etPhoneNumber.clearFocus();

                    // The spinner shown here is hidden by the receiver once a broadcast tagged
                    // with TAG arrives; "login" is passed to TaskSms with the phone number.
                    if(StringUtil.isPhoneNumberValid(etPhoneNumber.getPhone())) {
                        showProgressView();
                        TaskSms task = new TaskSms(getBaseContext(), etPhoneNumber.getPhone(), "login");
                        task.setTag(TAG);
                        task.executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
                    } else {
                        showErrorTip(getString(R.string.error_phone_number));
                    }
                }
                break;
            case R.id.btn_login:
                closeKeyboard();
                attemptCloudLogin();
                break;
            case R.id.iv_wx:
                closeKeyboard();
                attemptWxLogin();
                break;
            default:
                break;
        }
    }

    /**
     * Also acts as the request lock: it sets isInRequest along with showing the spinner.
     */
    private void showProgressView() {
        isInRequest = true;
        mProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the lock, so after any finish, cancel or SMS broadcast a new request can start.
     */
    private void hideProgressView() {
        isInRequest = false;
        mProgressView.setVisibility(View.GONE);
    }



    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms stores that time, and a press at 11500 ms satisfies 10000 +
        // 2000 > 11500, so the screen exits; a press at 12500 ms would only show the toast again.
        if ((mBackPressed + TIME_EXIT) > System.currentTimeMillis()) {
            super.onBackPressed();
            // moveTaskToBack(false) moves the task to the background only when this activity is
            // the task's root.
            moveTaskToBack(false);
            // Resets the inherited hasRequest flag on leaving.
            hasRequest = false;
        } else {
            ToastUtil.showShort("再点击一次退出程序");
            mBackPressed = System.currentTimeMillis();
        }
    }

   

    /**
     * 跳转到主界面
     */
    private void attemptJumpToMainActivity() {
        // Starts MainActivity with type "login", then asks AppActivityManager to finish the other
        // activities except MainActivity, which includes this one.
        BaseApplication.sqHelper.getUserToken();
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("type","login");
        startActivity(intent);
        AppActivityManager.finishActivityExcept(MainActivity.class);
    }
   

    public class MyBroadcastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                String action = intent.getAction();
                String message = intent.getStringExtra("message");
                
                String tag = intent.getStringExtra("tag");
                if ("android.sms.update.action".equals(action)) {
                    if (TAG.equals(tag)) {
                        if ("update".equals(message)) {                            
                            String errorTip = intent.getStringExtra("code");
                            if (StringUtil.isEmpty(errorTip)) {
                                FanyunAppConfig.SERVICE_URL = FanyunAppConfig.WEB_SERVICE_URL;    
                                beginCount();                               
                            }
                        }
                        hideProgressView();
                    }

                }
            } catch (Exception e) {
                // Any exception is logged, and the spinner is hidden so isInRequest cannot stay
                // set.
                LogUtil.e(TAG, e.toString());
                e.printStackTrace();
                hideProgressView();
               

            }
        }
    }
    
}
