/*
 * Shows a sensor's temperature, humidity and battery level on a device detail screen.
 * createRootView inflates the layout and caches the value, unit and battery widgets. onCreateView
 * then runs initView, which looks up the three properties on mDevice by key, labels them from
 * their product property names and paints their current values. refreshDeviceProperty handles
 * pushed updates: it stores the new value on the matching property and repaints it through the
 * same fresh methods. Both paths rely on the three property fields, which initView sets.
 */
package com.solrarix.iot.homepro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrarix.appcore.entity.AppProductProperty;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;

public class FragmentDetailHumidity extends BaseFragmentDetail {

	LinearLayout mPropertiesLayout;//属性列表

	View mCenterBtnView;

	/**
	 * Each of these is looked up once in initPropertyView and stays null when the device has no
	 * property under that key, so every display and refresh path checks it for null first.
	 */
	AppProperty temperatureProperty;
	AppProperty humidityProperty;
	AppProperty batteryPercentageProperty;

	TextView tvTemperature;
	TextView tvTemperatureUnit;
	TextView tvHumidity;
	TextView tvHumidityUnit;
	ProgressBar batteryProgressBar;
	TextView tvBatteryPercentage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mView must be assigned before initView runs, because initPropertyView finds the name
		// labels through mView rather than through the root passed to createRootView.
		mView = super.onCreateView(inflater,container,savedInstanceState);
		initView();
		return mView;
	}

	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.fragment_detail_humidity, container,false);
		mPropertiesLayout = (LinearLayout) rootView.findViewById(R.id.properties_layout);
		mOtherPropertiesLayout = (LinearLayout) rootView.findViewById(R.id.other_properties_layout);
		mCenterBtnView = rootView.findViewById(R.id.image_layout);
		mDeviceImageView = (ImageView) mCenterBtnView.findViewById(R.id.iv_device_image);

		// The area and online-state texts are looked up inside the power-state block of the
		// property list, not in the whole root view.
		View mPowerStateLayout = mPropertiesLayout.findViewById(R.id.powerstate_layout);
		tvArea = (TextView) mPowerStateLayout.findViewById(R.id.tv_group);
		tvOnlineState = (TextView) mPowerStateLayout.findViewById(R.id.tv_online_state);

		//主屏温度和湿度显示
		tvTemperature = (TextView) rootView.findViewById(R.id.tv_temperature);
		tvTemperatureUnit = (TextView) rootView.findViewById(R.id.tv_temperature_unit);
		tvHumidity = (TextView) rootView.findViewById(R.id.tv_humidity);
		tvHumidityUnit = (TextView) rootView.findViewById(R.id.tv_humidity_unit);
		batteryProgressBar = (ProgressBar) rootView.findViewById(R.id.pgb_battery);
		tvBatteryPercentage = (TextView) rootView.findViewById(R.id.tv_battery_percentage);

		return rootView;
	}

	private void initPropertyView() {
		//温度和湿度
		temperatureProperty = mDevice.getProperty("temperature");
		humidityProperty = mDevice.getProperty("humidity");
		batteryPercentageProperty = mDevice.getProperty("batPercentage");

		if (temperatureProperty != null) {
			// The label text comes from the product property's name. The unit is set only here;
			// freshTemperature later just shows or hides it.
			AppProductProperty productProperty = temperatureProperty.getProductProperty();
			((TextView) mView.findViewById(R.id.tv_temperature_pro_name)).setText(productProperty.getName());
			tvTemperatureUnit.setText(temperatureProperty.getPropertyValues().getUnit());
		}

		if (humidityProperty != null) {
			AppProductProperty productProperty = humidityProperty.getProductProperty();
			((TextView) mView.findViewById(R.id.tv_humidity_pro_name)).setText(productProperty.getName());
			tvHumidityUnit.setText(humidityProperty.getPropertyValues().getUnit());
		}

		if (batteryPercentageProperty != null) {
			AppProductProperty productProperty = batteryPercentageProperty.getProductProperty();
			((TextView) mView.findViewById(R.id.tv_battery_pro_name)).setText(productProperty.getName());
		}
	}

	private void initView() {
		initPropertyView();
		// A value is painted only when the property has value metadata. The fresh methods repeat
		// this check, so refreshDeviceProperty can call them directly.
		if (temperatureProperty != null && temperatureProperty.getPropertyValues() != null) {//温度
			String propertyValue = temperatureProperty.getDeviceProperty().getValue();
			freshTemperature(propertyValue);
		}

		if (humidityProperty != null && humidityProperty.getPropertyValues() != null) {//湿度
			String propertyValue = humidityProperty.getDeviceProperty().getValue();
			freshHumidity(propertyValue);
		}

		if (batteryPercentageProperty != null && batteryPercentageProperty.getPropertyValues() != null) {//电量
			String propertyValue = batteryPercentageProperty.getDeviceProperty().getValue();
			freshBatteryPercentage(propertyValue);
		}
	}

	/**
	 * The value must be a whole-number string, because Integer.parseInt feeds the progress bar.
	 * For example, "85" with unit "%" sets progress 85 and shows "85%", while a string such as
	 * "85.5" makes parseInt throw. An empty value resets the bar to 0 and shows "-".
	 */
	private void freshBatteryPercentage(String propertyValue) {
		if (batteryPercentageProperty == null || batteryPercentageProperty.getPropertyValues() == null) {
			return;
		}
		String unit = batteryPercentageProperty.getPropertyValues().getUnit();
		if (!StringUtil.isEmpty(propertyValue)) {
			batteryProgressBar.setProgress(Integer.parseInt(propertyValue));
			tvBatteryPercentage.setText(propertyValue + unit);
		} else {
			batteryProgressBar.setProgress(0);
			tvBatteryPercentage.setText("-");
		}
	}

	/**
	 * The text is formatted through parseTextWith. The unit view is visible only beside a real
	 * reading and is set to GONE when "-" is shown, so no unit appears next to the dash.
	 */
	private void freshTemperature(String propertyValue) {
		if (temperatureProperty == null || temperatureProperty.getPropertyValues() == null) {
			return;
		}
		if (!StringUtil.isEmpty(propertyValue)) {
			tvTemperature.setText(temperatureProperty.parseTextWith(propertyValue));
			tvTemperatureUnit.setVisibility(View.VISIBLE);
		} else {
			tvTemperature.setText("-");
			tvTemperatureUnit.setVisibility(View.GONE);
		}
	}

	private void freshHumidity(String propertyValue) {
		if (humidityProperty == null || humidityProperty.getPropertyValues() == null) {
			return;
		}
		if (!StringUtil.isEmpty(propertyValue)) {
			tvHumidity.setText(humidityProperty.parseTextWith(propertyValue));
			tvHumidityUnit.setVisibility(View.VISIBLE);
		} else {
			tvHumidity.setText("-");
			tvHumidityUnit.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates for any other device are dropped. An update is matched by comparing propertyId with
	 * each cached property's id. The value is written back to the device property before
	 * repainting, so later reads see it. For example, an update carrying the humidity id and "55"
	 * stores "55" and calls freshHumidity("55").
	 */
	@Override
	protected void refreshDeviceProperty(String deviceId,String propertyId, String propertyValue) {
		if (!StringUtil.isEqual(deviceId, mDevice.getId())) return;
		if (temperatureProperty != null && StringUtil.isEqual(propertyId, temperatureProperty.getId())) {
			temperatureProperty.getDeviceProperty().setValue(propertyValue);
			freshTemperature(propertyValue);
		}

		if (humidityProperty != null && StringUtil.isEqual(propertyId, humidityProperty.getId())) {
			humidityProperty.getDeviceProperty().setValue(propertyValue);
			freshHumidity(propertyValue);
		}

		if (batteryPercentageProperty != null && StringUtil.isEqual(propertyId, batteryPercentageProperty.getId())) {
			batteryPercentageProperty.getDeviceProperty().setValue(propertyValue);
			freshBatteryPercentage(propertyValue);
		}
	}
}
