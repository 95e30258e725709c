/*
 * Handles WeChat Open SDK callbacks delivered to this activity and acts on the authorization
 * result. onCreate passes the launching intent to the shared API object, which calls back into
 * onReq or onResp. For a successful auth response, onResp uses the returned state to choose
 * between logging in and binding the account, each run as a background task that shows and hides
 * the progress view. Failure, cancel and non-auth paths leave through back(), which opens the
 * login screen when no user token is stored and then finishes this activity.
 */
package com.solrarix.iot.homepro.wxapi;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solrarix.appcore.task.TaskUserLogin;
import com.solrarix.appcore.task.TaskWeChat;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.activity.BindPhoneActivity;
import com.solrarix.iot.homepro.activity.LoginActivity;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.IntentConstants;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.zyao89.view.zloading.ZLoadingView;
import com.zyao89.view.zloading.Z_TYPE;

public class WXEntryActivity extends BaseActivity implements View.OnClickListener, IWXAPIEventHandler {

	private ZLoadingView mProgressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_wx_confirm);
		StatusBarUtil.immersive(this);

        mProgressView = findViewById(R.id.login_progress);
        mProgressView.setLoadingBuilder(Z_TYPE.ROTATE_CIRCLE);
        mProgressView.setColorFilter(ContextCompat.getColor(this, R.color.app_color_theme_6));

		try {
			// handleIntent dispatches to onReq or onResp with this activity as handler; any
			// exception is only printed, so the screen then stays up with no result shown.
			BaseApplication.wxApi.handleIntent(getIntent(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setShowNetStatusTip(false);
	}

	/**
	 * Touching outside does not close the dialog, so its single action is the only way out; it
	 * dismisses the dialog and calls back(), which ends this activity after every error.
	 */
	final void showErrorTip(String title, String message) {
		showDialog(createDialogBuilder()
				.setTitle(title)
				.setMessage(message)
				.setCanceledOnTouchOutside(false)
				.addAction("确定", (dialog, index) -> {
					dialog.dismiss();
					back();
				}));
	}

	private BroadcastReceiver broadcastReceiver;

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
		// Both the cancel button and the back icon leave through back(), so the token check there
		// still decides whether the login screen opens.
		if(v.getId() == R.id.btn_cancel || v.getId() == R.id.iv_back){
			hideLoading();
			back();
		}

	}

    /**
     * 开始刷新
     */
    private void showProgressView() {
		mProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * 刷新结束
     */
    final void hideProgressView() {
    	mProgressView.setVisibility(View.GONE);
    }


	private void attemptJumpToMainActivity(){
		BaseApplication.sqHelper.getUserToken();

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("type", "login");
		startActivity(intent);
		// The "login" extra marks how MainActivity was reached; the manager is then asked to
		// finish every tracked activity except MainActivity.
		AppActivityManager.finishActivityExcept(MainActivity.class);
	}

	@Override
	public void back() {
		// A null token means no user is signed in, so the login screen is started before this
		// activity goes away.
		var token=BaseApplication.sqHelper.getUserToken();
		if (token==null){
			startActivity(new Intent(this,LoginActivity.class));
		}
		// Skips the finish request when the activity is already finishing, since back() can be
		// reached from several callbacks.
		if(!isFinishing()){
			AppActivityManager.finishActivity(this);
		}
	}

	@Override
	public void onReq(BaseReq req) {
        LogUtil.d(TAG, req.toString());
	}

	@Override
	public void onResp(BaseResp baseResp) {
		// Maps the SDK error code to a message resource; only the failed-auth branch below
		// displays it, so unknown codes fall to the generic message.
		int resultStringId ;
		switch (baseResp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				resultStringId = R.string.errcode_deny;
				break;
			case BaseResp.ErrCode.ERR_UNSUPPORT:
				resultStringId = R.string.errcode_unsupported;
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				resultStringId = R.string.errcode_cancel;
				break;
			case BaseResp.ErrCode.ERR_OK:
				resultStringId = R.string.errcode_success;
				break;
			default:
				resultStringId = R.string.errcode_unknown;
				break;
		}


		// Responses other than an auth result carry nothing to act on, so they just leave through
		// back().
		if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
				SendAuth.Resp authResp = (SendAuth.Resp)baseResp;
				final String code = authResp.code;

				// The state returned by WeChat decides the flow: the login constant starts a
				// login, the bind constant asks to bind, and any other value is rejected.
				if (StringUtil.isEqual(authResp.state, IntentConstants.WX_STATE_LOGIN)) {
					//登录
					showProgressView();

					// Only the WeChat code is passed to the login task; the two null arguments are
					// left empty.
					new TaskUserLogin(null, null, code, new TaskUserLogin.Callback() {
						@Override
						public void onFinished(Boolean success, int resultCode) {
							hideProgressView();
							if (success) {
								attemptJumpToMainActivity();
							} else if (HttpUtil.Result.ErrCodeUnbind.getCode() == resultCode) {
								Intent intent = new Intent(WXEntryActivity.this, BindPhoneActivity.class);
								intent.putExtra("wxCode", code);
								startActivity(intent);
								AppActivityManager.finishActivity(WXEntryActivity.this);
							} else {
								showErrorTip("登录失败", "微信授权登录失败");
							}
						}

						@Override
						public void onCancel() {
							hideProgressView();
							showErrorTip("登录失败", "微信授权登录中断");
						}
					}).executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
				} else if (StringUtil.isEqual(authResp.state, IntentConstants.WX_STATE_BIND)) {
					//绑定
					showDialog(createDialogBuilder()
							.setTitle("绑定微信")
							.setMessage("是否将您的星河账号跟微信账号绑定？")
							.setCanceledOnTouchOutside(false)
							.addAction("取消", (dialog, index) -> {
								dialog.dismiss();
								back();
							})
							.addAction("绑定", (dialog, index) -> {
								dialog.dismiss();

								showProgressView();

								//绑定
								new TaskWeChat(code, new TaskWeChat.Callback() {
									@Override
									public void onFinished(Boolean success) {
										hideProgressView();
										if (success) {
											// Broadcasts the bind action so that registered
											// receivers learn the binding succeeded before this
											// screen closes.
											Intent intent = new Intent("android.bindWx.action");
											sendBroadcast(intent);

											back();
										} else {
											showErrorTip("绑定失败", "绑定微信失败");
										}
									}

									@Override
									public void onCancel() {
										hideProgressView();
										showErrorTip("绑定失败", "绑定微信失败");
									}
								}).executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
							})
					);
				} else {
					showErrorTip("授权失败", "非法的授权类型");

				}
			} else {
				showErrorTip("授权失败", getString(resultStringId));
			}
		} else {
			back();
		}
	}

	public static final String TAG = "WXEntryActivity";

}
