/*
 * Shows the detail screen for one device or control, picking a device-specific fragment by product
 * class and forwarding live update broadcasts to it. processExtraData resolves the device from the
 * intent extras, trying deviceId first and then controlId. initView then either leaves through
 * back() or builds the fragment, and onNewIntent repeats both steps for a reused instance. A
 * private receiver checks each broadcast against the current device and calls the matching
 * IDeviceInfoUpdate method on the fragment in deviceDetailFragment. The toolbar menu offers timer,
 * edit or delete entries depending on the device's contents, its online state and the user's home
 * role.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.DevicePropertyValue;
import com.solrarix.appcore.entity.EventDeviceBean;
import com.solrarix.appcore.entity.IotHomeDTO;
import com.solrarix.appcore.entity.MemberInfo;
import com.solrarix.appcore.entity.PropertyInfo;
import com.solrarix.appcore.entity.ServiceGroupValue;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.pub.MessageInfo;
import com.solrarix.appcore.task.TaskMember;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.fragment.FragmentDetailAirCondition;
import com.solrarix.iot.homepro.fragment.FragmentDetailAirOrHeatingCondition;
import com.solrarix.iot.homepro.fragment.FragmentDetailBrightnessLight;
import com.solrarix.iot.homepro.fragment.FragmentDetailCommon;
import com.solrarix.iot.homepro.fragment.FragmentDetailDoubleCurtain;
import com.solrarix.iot.homepro.fragment.FragmentDetailEnvPanel;
import com.solrarix.iot.homepro.fragment.FragmentDetailFreshAir;
import com.solrarix.iot.homepro.fragment.FragmentDetailHumidity;
import com.solrarix.iot.homepro.fragment.FragmentDetailModeFan;
import com.solrarix.iot.homepro.fragment.FragmentDetailOnOffLight;
import com.solrarix.iot.homepro.fragment.FragmentDetailSecurity;
import com.solrarix.iot.homepro.fragment.FragmentDetailSimpleCurtain;
import com.solrarix.iot.homepro.fragment.FragmentDetailTCFPLight;
import com.solrarix.iot.homepro.fragment.FragmentDetailTCHPLight;
import com.solrarix.iot.homepro.fragment.FragmentDetailTFCLight;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.receiver.MyMessageReceiver;
import com.solrarix.iot.homepro.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceDetailActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = "DeviceDetailActivity";

	private Toolbar toolbar;
	private ImageView ivBackBtn, ivMenuBtn;
	private TextView tvTitle;
	private View maskView;
	/**
	 * Static handle to the live instance: set in onCreate and reset to null in back() and
	 * onDestroy, so other code reading it must expect null.
	 */
	public static DeviceDetailActivity activity;

	private String deviceId, controlId;
	private AppDevice device;

	/**
	 * Current detail fragment; the receiver casts it to IDeviceInfoUpdate for every update it
	 * forwards.
	 */
	Fragment deviceDetailFragment;
	/**
	 * Taken in a field initializer, so the same FragmentManager is used by every initFrags call
	 * for this instance.
	 */
	final FragmentManager fm = getSupportFragmentManager();
	
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Maps a device product class to the fragment class name that renders it; classes with no
	 * entry fall back to FragmentDetailCommon in buildDeviceDetailFragment.
	 */
	public static Map<String, String> detailClassMap = new HashMap<>();

	static {
		detailClassMap.put("powerLight", FragmentDetailOnOffLight.class.getName());
		detailClassMap.put("brightnessLight", FragmentDetailBrightnessLight.class.getName());
		detailClassMap.put("twoColorHalfPowerLight", FragmentDetailTCHPLight.class.getName());
		detailClassMap.put("twoColorFullPowerLight", FragmentDetailTCFPLight.class.getName());
		// threeColorLight and fourColorLight share one fragment, as do the curtain variants and
		// the numeric security codes below, so several keys can point to the same class.
		detailClassMap.put("threeColorLight", FragmentDetailTFCLight.class.getName());
		detailClassMap.put("fourColorLight", FragmentDetailTFCLight.class.getName());
		detailClassMap.put("multiAircondition", FragmentDetailAirCondition.class.getName());
		detailClassMap.put("airOrFloorHeatingAircondition", FragmentDetailAirOrHeatingCondition.class.getName());
		detailClassMap.put("freshAir", FragmentDetailFreshAir.class.getName());
		detailClassMap.put("modeFan", FragmentDetailModeFan.class.getName());
		detailClassMap.put("simpleStatusProportionCurtain", FragmentDetailSimpleCurtain.class.getName());
		detailClassMap.put("simpleStatusCurtain", FragmentDetailSimpleCurtain.class.getName());
		detailClassMap.put("doubleStatusProportionCurtain", FragmentDetailDoubleCurtain.class.getName());
		detailClassMap.put("doubleStatusCurtain", FragmentDetailDoubleCurtain.class.getName());
		detailClassMap.put("1204", FragmentDetailSecurity.class.getName());
		detailClassMap.put("1205", FragmentDetailSecurity.class.getName());
		detailClassMap.put("1206", FragmentDetailSecurity.class.getName());
		detailClassMap.put("1207", FragmentDetailSecurity.class.getName());
		detailClassMap.put("1304", FragmentDetailSecurity.class.getName());
		detailClassMap.put("1313", FragmentDetailEnvPanel.class.getName());
		detailClassMap.put("1302", FragmentDetailHumidity.class.getName());
		detailClassMap.put("1319", FragmentDetailHumidity.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.activity_device_detail);

		// Must run before initView, because initView relies on the device resolved here.
		processExtraData();

		broadcastReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("android.device.property.update.action");
		intentFilter.addAction("android.device.service.update.action");
		intentFilter.addAction("android.device.info.update.action");
		intentFilter.addAction("android.device.state.update.action");
		intentFilter.addAction("android.control.status.update.action");
		intentFilter.addAction("android.data.all.refresh.action");
		intentFilter.addAction("android.userInfo.update.action");
		intentFilter.setPriority(0);
		// The receiver stays registered for the activity's whole life and is removed in onDestroy.
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
		ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		toolbar = findViewById(R.id.toolbar);
		ivBackBtn = findViewById(R.id.iv_back);
		ivMenuBtn = findViewById(R.id.iv_menu);
		tvTitle = findViewById(R.id.toolbar_title);
		maskView = findViewById(R.id.mask_view);
		StatusBarUtil.immersive(this);
		StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);

		initView();
		initListener();

		// Shared static flag on AppDevice; it is set here and cleared in onDestroy, so it is true
		// only while this screen exists.
		AppDevice.first = true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed so processExtraData, which reads getIntent(), sees the new extras
		// rather than the ones from the first launch.
		setIntent(intent);
		processExtraData();
		initView();
	}

	/**
	 * Updates deviceId, controlId and device from the current intent. If there is no bundle, the
	 * previous ids are kept and the lookup is simply repeated.
	 */
	private void processExtraData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			deviceId = bundle.getString("deviceId");
			controlId = bundle.getString("controlId");

			// An optional message payload is passed to MyMessageReceiver. A parse or handling
			// failure is only printed, so the device lookup below still runs.
			String messageInfoJson = bundle.getString("messageInfo");
			if (messageInfoJson != null) {
				try {
					MessageInfo messageInfo = JSONObject.parseObject(messageInfoJson, MessageInfo.class);
					MyMessageReceiver.dealWith(getBaseContext(), messageInfo, false);
					MyMessageReceiver.readMessage(getBaseContext(), messageInfo, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		device = DeviceImpl.getDeviceQuickly(deviceId);
		// Fallback lookup: when no device matches deviceId and a controlId was given, the control
		// device is used instead. For example, a null deviceId with a controlId present resolves
		// through getControlDeviceQuickly.
		if (device == null && !StringUtil.isEmpty(controlId)) {
			device = DeviceImpl.getControlDeviceQuickly(controlId);
		}
	}

	private void initView() {
		// Leaving before initFrags matters, because buildDeviceDetailFragment dereferences device
		// to read its product class.
		if (device == null) {
			back();
			return;
		}
		tvTitle.setText(device.getName());
		initFrags();
	}

	private void initListener() {
		ivBackBtn.setOnClickListener(this);
		ivMenuBtn.setOnClickListener(this);
	}

	/**
	 * Always builds a new fragment: the first call adds it, later calls (from onNewIntent) or a
	 * fragment restored after recreation are replaced. The fragment gets deviceId and controlId as
	 * arguments.
	 */
	private void initFrags() {
		FragmentTransaction ft = fm.beginTransaction();
		if (deviceDetailFragment == null) {
			// After the activity is recreated the field is null, but the FragmentManager has
			// already restored the old fragment into lay_frame. Looking it up here makes the code
			// below replace it instead of adding a second fragment to the same container.
			deviceDetailFragment = fm.findFragmentById(R.id.lay_frame);
		}
		Fragment newFragment = buildDeviceDetailFragment();
		Bundle arguments = new Bundle();
		arguments.putString("deviceId", deviceId);
		arguments.putString("controlId", controlId);
		newFragment.setArguments(arguments);
		if (deviceDetailFragment == null) {
			deviceDetailFragment = newFragment;
			ft.add(R.id.lay_frame, deviceDetailFragment);
		} else {
			deviceDetailFragment = newFragment;
			ft.replace(R.id.lay_frame, deviceDetailFragment);
		}
		ft.show(deviceDetailFragment);
		ft.commit();
	}

	@Override
	protected void onNetworkOk() {
		// networkTips and tvTips belong to BaseActivity; the mask is hidden whenever the network
		// is reported as working.
		networkTips.setVisibility(View.INVISIBLE);
		maskView.setVisibility(View.GONE);
	}

	@Override
	protected void onNetworkError(String msg) {
		networkTips.setVisibility(View.VISIBLE);
		tvTips.setText(msg);
		// The mask is shown only if it is currently hidden and the activity is not finishing, so
		// repeated error reports do not reapply it.
		if (maskView.getVisibility() == View.GONE && !isFinishing()) {
			maskView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the fragment class by product class and creates it through its no-argument
	 * constructor. For example, product class 1205 maps to FragmentDetailSecurity, while an
	 * unmapped class gives FragmentDetailCommon. If class loading or construction throws, the
	 * exception is printed and null is returned.
	 */
	private Fragment buildDeviceDetailFragment() {
		String deviceDetailClassName = detailClassMap.get(device.getProductClass());
		if (StringUtil.isEmpty(deviceDetailClassName)) {
			deviceDetailClassName = FragmentDetailCommon.class.getName();
		}
		Fragment instance = null;
		try {
			Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(deviceDetailClassName);
			instance = (Fragment) clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	@Override
	public void back() {
		// back() can be reached from the back key, the toolbar button, initView and the refresh
		// broadcast. This guard stops a second call from starting MainActivity again or finishing
		// twice.
		if (isFinishing()) {
			return;
		}
		// Starts MainActivity when it is not alive, so closing this screen returns the user to the
		// main screen rather than exiting the app.
		if (MainActivity.mainActivity == null || MainActivity.mainActivity.isFinishing()) {
			startActivity(new Intent(this, MainActivity.class));
		}
		AppActivityManager.finishActivity(this);
		activity = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters only once and nulls the field, so a repeated onDestroy cannot unregister
		// twice.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		activity = null;
		AppDevice.first = false;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.iv_back) {
			back();
			return;
		}

		if (viewId == R.id.iv_menu) {
			EventDeviceBean bean = device.createEventDeviceBean();
			// The timer entry needs the device to have at least one service group or property and
			// to be online. For example, with one property and online() true, available becomes
			// true; with no groups and no properties it stays false.
			boolean available = bean.getGroups().isEmpty() && bean.getProperties().isEmpty();
			available = !available && device.online();
			List<String> menuList = new ArrayList<>();
			if (available) {
				menuList.add("设置定时");
			}

			UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
			IotHomeDTO home = null;
			if (userInfo != null) {
				home = userInfo.home();
			}
			// Edit and delete entries apply only to plain devices, not controls, and only when the
			// user has a home. User type 1 gets the edit entry; any other type gets the delete
			// entry.
			if (StringUtil.isEmpty(controlId) && home != null) {
				if (home.getUserType() == 1) {
					menuList.add("修改设备");
				} else {
					menuList.add("删除设备");
				}
			}

			// No popup is shown when none of the conditions added an entry.
			if (menuList.isEmpty()) {
				return;
			}

			View menuView = LayoutInflater.from(this).inflate(R.layout.menu_popupwindow, null);
			ListView lsvMore = menuView.findViewById(R.id.lsvMore);
			ArrayAdapter adapter = new ArrayAdapter(this, R.layout.simple_list_item, menuList);
			lsvMore.setAdapter(adapter);

			final PopupWindow popupWindow = new PopupWindow(menuView, (int) getResources().getDimension(R.dimen.dp_100), WindowManager.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.update();
			popupWindow.showAtLocation(ivMenuBtn, Gravity.END | Gravity.TOP, (int) getResources().getDimension(R.dimen.dp_3), (int) getResources().getDimension(R.dimen.dp_35));

			lsvMore.setOnItemClickListener((parent, view, position, id) -> {
				popupWindow.dismiss();
				if ("设置定时".equals(menuList.get(position))) {
					// Timer setup also requires a working network, a known product for the
					// device's productId and a model the device supports; each failed check shows
					// a toast and stops there.
					if (BaseApplication.sqHelper.getNetworkStatus().isOk()) {
						if (BaseApplication.sqHelper.getIotProduct(device.getProductId()) == null) {
							ToastUtil.showShort("暂不支持该设备类型定时设置");
							return;
						}
						if (device.noModelSupported()) {
							ToastUtil.showShort("暂不支持该设备模块定时设置");
							return;
						}
						Intent tmpIntent = new Intent(getApplicationContext(), IntervalEventsActivity.class);
						tmpIntent.putExtra("sourceId", device.realId());
						// Chooses the timer source type. A non-empty controlId on the device gives
						// CONTROL; otherwise a modularTypeId of ZIGBEE gives ZIGBEE; anything else
						// gives DEVICE.
						if (!StringUtil.isEmpty(device.getControlId())) {
							tmpIntent.putExtra("source", "CONTROL");
						} else if ("ZIGBEE".equals(device.getModularTypeId())) {
							tmpIntent.putExtra("source", "ZIGBEE");
						} else {
							tmpIntent.putExtra("source", "DEVICE");
						}
						tmpIntent.putExtra("snCode", device.getSnCode());
						startActivity(tmpIntent);
					} else {
						ToastUtil.showShort(getResources().getString(R.string.no_network));
					}
				} else if (getResources().getString(R.string.sync_state).equals(menuList.get(position))) {
					ToastUtil.showShort(menuList.get(position));
				} else if ("修改设备".equals(menuList.get(position))) {
					Intent tmpIntent = new Intent(getApplicationContext(), ModifyDeviceActivity.class);
					tmpIntent.putExtra("deviceId", device.getId());
					startActivity(tmpIntent);
				} else if ("删除设备".equals(menuList.get(position))) {
					showDialog(
						createDialogBuilder()
							.setTitle("删除设备")
							.setMessage("\r\n确定删除「" + device.getName() + "」吗？")
							.addAction("取消", (dialog, index) -> dialog.dismiss())
							.addAction("确定", (dialog, index) -> {
								dialog.dismiss();
								// Builds the delete request keyed by the device's sn code, shaped
								// as {"id": userId, "gateway": {snCode: {"deviceIds": [realId]}}},
								// so a single device id is sent under its gateway.
								JSONObject requestJson = new JSONObject();
								JSONObject gateways = new JSONObject();
								requestJson.put(device.getSnCode(), gateways);

								JSONArray jsonArray = new JSONArray();
								gateways.put("deviceIds", jsonArray);
								jsonArray.add(device.realId());

								JSONObject data = new JSONObject();
								data.put("id", BaseApplication.sqHelper.getUserInfo().getId());
								data.put("gateway", requestJson);
								TaskMember.Callback callback = new TaskMember.Callback() {
									@Override
									public void onQueryFinish(boolean success, List<MemberInfo> memberInfos) {}
	
									@Override
									public void onDeleteFinish(boolean success) {
										if (success) {
											// After a successful delete, the refresh broadcast
											// reaches this activity's own receiver. There the
											// device lookup fails and back() closes the screen.
											Intent intent = new Intent("android.data.all.refresh.action");
											sendBroadcast(intent);
										}
									}
								};
								// The delete request runs on the shared thread pool. The query
								// callback does nothing because this task only deletes.
								new TaskMember("task_delete", data, callback).executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
							})
					);
				}
			});
		}
	}

	/**
	 * Each branch ignores data for other devices. Any exception, including a fragment that does
	 * not implement IDeviceInfoUpdate or malformed JSON, is caught and printed at the end of
	 * onReceive.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if ("android.device.property.update.action".equals(action)) {
					String str = intent.getStringExtra("propertyValues");
					if (!StringUtil.isEmpty(str)) {
						List<DevicePropertyValue> devicePropertyValues = JSONArray.parseArray(str, DevicePropertyValue.class);
						List<PropertyInfo> propertyInfos = new ArrayList<>();
						boolean isPowerUp = false;
						// Keeps only the values for this deviceId and records whether any of them
						// has property id 0101. For example, two matching values where one is 0101
						// give two PropertyInfo entries and a true flag.
						for (int i = 0; i < devicePropertyValues.size(); i++) {
							DevicePropertyValue value = devicePropertyValues.get(i);
							if (StringUtil.isEqual(deviceId, value.getDeviceId())) {
								propertyInfos.add(new PropertyInfo(value.getPropertyId(), value.getIdentifierValue()));
								if (!isPowerUp && StringUtil.isEqual("0101", value.getPropertyId())) {
									isPowerUp = true;
								}
							}
						}
						IDeviceInfoUpdate fragment = (IDeviceInfoUpdate) deviceDetailFragment;
						// The fragment is called only when at least one value matched, so updates
						// for other devices do not reach it.
						if (fragment != null && !propertyInfos.isEmpty()) {
							fragment.onDevicePropertyUpdate(deviceId, propertyInfos, isPowerUp);
						}
					}
				} else if ("android.device.service.update.action".equals(action)) {
					String str = intent.getStringExtra("serviceGroupValues");
					if (!StringUtil.isEmpty(str)) {
						List<ServiceGroupValue> serviceGroupValues = JSONArray.parseArray(str, ServiceGroupValue.class);
						// Each service group value for this device triggers its own callback, so
						// one broadcast can cause several onServiceGroupUpdate calls.
						for (int i = 0; i < serviceGroupValues.size(); i++) {
							ServiceGroupValue value = serviceGroupValues.get(i);
							IDeviceInfoUpdate fragment = (IDeviceInfoUpdate) deviceDetailFragment;
							if (fragment != null) {
								if (StringUtil.isEqual(deviceId, value.getDeviceId())) {
									JSONObject openMapping = value.getOpenMapping();
									fragment.onServiceGroupUpdate(deviceId, value.getPowerstate(), openMapping);
								}
							}
						}
					}
				} else if ("android.device.info.update.action".equals(action)) {
					String str = intent.getStringExtra("deviceInfo");
					if (!StringUtil.isEmpty(str)) {
						JSONObject jsonObject = JSONObject.parseObject(str);
						String deviceInfoId = jsonObject.getString("id");
						if (device != null && StringUtil.isEqual(device.getId(), deviceInfoId)) {
							// The device is re-read from DeviceImpl and the name from the payload
							// is applied on top. If the re-read returns null, the field becomes
							// null and the title and fragment are left as they were.
							device = DeviceImpl.getDeviceQuickly(deviceInfoId);
							if (device != null) {
								String name = jsonObject.getString("name");
								if (!StringUtil.isEmpty(name)) {
									device.setName(name);
									tvTitle.setText(device.getName());
								}
								IDeviceInfoUpdate fragment = (IDeviceInfoUpdate) deviceDetailFragment;
								if (fragment != null) {
									fragment.onDeviceInfoUpdate(jsonObject);
								}
							}
						}
					}
				} else if ("android.device.state.update.action".equals(action)) {
					String updateDeviceId = intent.getStringExtra("deviceId");
					if (!StringUtil.isEmpty(updateDeviceId) && device != null && StringUtil.isEqual(device.getId(), updateDeviceId)) {
						device = DeviceImpl.getDeviceQuickly(updateDeviceId);
						if (device != null) {
							// A missing state extra defaults to 0, and that value is both stored
							// on the device and forwarded.
							int state = intent.getIntExtra("state", 0);
							device.setState(state);
							IDeviceInfoUpdate fragment = (IDeviceInfoUpdate) deviceDetailFragment;
							if (fragment != null) {
								fragment.onDeviceStateUpdate(updateDeviceId, state);
							}
						}
					}
				} else if ("android.control.status.update.action".equals(action)) {
					String str = intent.getStringExtra("controlInfo");
					if (!StringUtil.isEmpty(str)) {
						JSONObject jsonObject = JSONObject.parseObject(str);
						String controlStatusId = jsonObject.getString("id");
						String powerstate = jsonObject.getString("powerstate");
						Object propertyMap = jsonObject.get("propertyMap");
						Object propertyTrueMap = jsonObject.get("propertyTrueMap");
						IDeviceInfoUpdate fragment = (IDeviceInfoUpdate) deviceDetailFragment;
						// Control status is matched against deviceId. A payload can carry both
						// maps, in which case the service group callback runs before the property
						// callback.
						if (fragment != null && StringUtil.isEqual(deviceId, controlStatusId)) {
							if (propertyTrueMap != null) {
								fragment.onServiceGroupUpdate(deviceId, powerstate, (JSONObject) propertyTrueMap);
							}
							if (propertyMap != null) {
								fragment.onControlPropertyUpdate(deviceId, (JSONObject) propertyMap);
							}
						}
					}
				} else if ("android.data.all.refresh.action".equals(action)) {
					// Looks the device up again the same way processExtraData does. A missing or
					// hidden device closes the screen through back().
					AppDevice tmpDevice = DeviceImpl.getDeviceQuickly(deviceId);
					if (tmpDevice == null && !StringUtil.isEmpty(controlId)) {
						tmpDevice = DeviceImpl.getControlDeviceQuickly(controlId);
					}
					boolean back = tmpDevice == null || tmpDevice.isHide();
					if (back) {
						LogUtil.i(TAG, tmpDevice == null ? "设备被删" : "设备没有可见权限");
						DeviceDetailActivity.this.back();
					}
					if (tmpDevice != null) {
						// If the refreshed device exists but is offline, the held device is marked
						// STATE_OFFLINE and the fragment is told. This step still runs for a
						// hidden device after back() has been called.
						if (!tmpDevice.online() && device != null) {
							device.setState(AppDevice.STATE_OFFLINE);
							IDeviceInfoUpdate fragment = (IDeviceInfoUpdate) deviceDetailFragment;
							if (fragment != null) {
								fragment.onDeviceStateUpdate(deviceId, AppDevice.STATE_OFFLINE);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Callbacks the receiver uses to push updates into the detail fragment. Every fragment that
	 * initFrags places is cast to this type, so each class in detailClassMap and
	 * FragmentDetailCommon must implement it for updates to arrive.
	 */
	public interface IDeviceInfoUpdate {

		void onDevicePropertyUpdate(String deviceId, List<PropertyInfo> propertyInfos, boolean onlyPowerState);

		void onServiceGroupUpdate(String deviceId, String powerstate, JSONObject openMapping);

		void onDeviceInfoUpdate(JSONObject jsonObject);

		void onControlPropertyUpdate(String deviceId, JSONObject propertyMap);

		void onDeviceStateUpdate(String deviceId, int state);
	}
}
