/*
 * Binds one numeric device property to a NumberBoxView stepper, with a name label (plus unit) and
 * an enabled or dimmed state. initProperty takes the bounds from the build options, else from the
 * property's values, else uses 0–100 with step 1, and loads them and the current value into the
 * widget. freshView then draws the label and the enabled state. Widget events go through the
 * listener to onNumberBoxChange, which stores the rounded value and sends it to the devices on a
 * button click. It then reports the value to valueChangeCallback unless noCallBack is set. The
 * refresh hooks re-run initProperty and then freshView.
 */
package com.solrarix.iot.homepro.view.property;

import android.view.View;
import android.widget.TextView;

import com.solrarix.appcore.entity.AppDevicePropertyValues;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.commonview.NumberBoxView;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.PropertyChangeValue;

import java.math.BigDecimal;

public class NumberBoxPropertyPickerView extends BasePropertyPickerView {
	private static final String TAG = NumberBoxPropertyPickerView.class.getSimpleName();

	TextView tvPropertyName;
	View numberBoxLayout;
	NumberBoxView numberBoxView;
	/**
	 * Text form of the current amount: whole-number text for "INT" properties, otherwise one
	 * decimal place once refreshValue has run.
	 */
	String value;
	String dataType;
	AppProperty productProperty;
	BigDecimal max, min, step;

	public NumberBoxPropertyPickerView(PropertyBuildOptions propertyBuildOptions) throws Throwable {
		if (propertyBuildOptions == null)
			throw new Throwable("构造 NumberBoxPropertyPickerView 时缺少配置");
		init(propertyBuildOptions);
	}

	private void init(PropertyBuildOptions propertyBuildOptions) {
		this.propertyBuildOptions = propertyBuildOptions;
		View itemView = this.propertyBuildOptions.rootView;
		tvPropertyName = itemView.findViewById(R.id.tv_property_name);

		numberBoxLayout = itemView.findViewById(R.id.number_box_layout);
		numberBoxView = itemView.findViewById(R.id.number_box_view);
		initProperty();
		initListener();
		freshView();
	}

	private void initProperty() {
		AppProperty property = propertyBuildOptions.property;
		this.productProperty = property;
		AppDevicePropertyValues propertyValues = property.getPropertyValues();
		// Both bounds must come from the options to be used; this branch sets no step, so step
		// keeps whatever an earlier call left, and on the first call it is null and becomes 1
		// below.
		if (propertyBuildOptions.min != null && propertyBuildOptions.max != null) {
			min = propertyBuildOptions.min;
			max = propertyBuildOptions.max;
		} else if (propertyValues != null) {
			min = propertyValues.getNumberMin();
			max = propertyValues.getNumberMax();
			step = productProperty.getPropertyValues().getStep();
		} else {
			min = BigDecimal.ZERO;
			max = BigDecimal.valueOf(100);
			step = BigDecimal.ONE;
		}
		// A missing, zero or negative step becomes 1, so the widget always gets a positive
		// increment.
		if (step == null || step.compareTo(BigDecimal.ZERO) <= 0) {
			step = BigDecimal.ONE;
		}
		dataType = property.getProductProperty().getType();
		value = checkPropertyValue(property.getDeviceProperty().getValue(), property.getProductProperty().getType(), propertyValues);
		if (numberBoxView != null) {
			numberBoxView.setMin(min.floatValue());
			numberBoxView.setMax(max.floatValue());
			numberBoxView.setStep(step.floatValue());
			// Any type other than "INT" is handled as a float.
			numberBoxView.setDataType("INT".equals(dataType) ? NumberBoxView.INTEGER : NumberBoxView.FLOAT);
			numberBoxView.setAmount(!StringUtil.isEmpty(value) ? Float.parseFloat(value) : null);
		}
	}

	private void initListener() {
		// Each event has a float and an int overload, and only the one that matches the widget's
		// data type acts. Typing (onAmountChange) updates and reports without sending; a button
		// click (onBtnClick) also sends the value.
		NumberBoxView.OnAmountChangeListener listener = new NumberBoxView.OnAmountChangeListener() {
			@Override
			public void onAmountChange(View view, float amount) {
				if (numberBoxView.getDataType() == NumberBoxView.FLOAT)
					onNumberBoxChange(amount, false);
			}

			@Override
			public void onAmountChange(View view, int amount) {
				if (numberBoxView.getDataType() == NumberBoxView.INTEGER)
					onNumberBoxChange(amount, false);
			}

			@Override
			public void onBtnClick(View view, float amount) {
				if (numberBoxView.getDataType() == NumberBoxView.FLOAT)
					onNumberBoxChange(amount, true);
			}

			@Override
			public void onBtnClick(View view, int amount) {
				if (numberBoxView.getDataType() == NumberBoxView.INTEGER)
					onNumberBoxChange(amount, true);
			}
		};
		numberBoxView.setOnAmountChangeListener(listener);
	}

	private void onNumberBoxChange(float amount, boolean isPushAction) {
		// The value must be refreshed first so that pushAction and the callback both see the new
		// amount.
		refreshValue(amount);
		if (isPushAction) pushAction();
		if (propertyBuildOptions.valueChangeCallback != null && !noCallBack) {
			PropertyChangeValue propertyChange = new PropertyChangeValue();
			propertyChange.setDeviceId(propertyBuildOptions.device.getId());
			if (productProperty != null) {
				propertyChange.setPropertyId(productProperty.getId());
			}
			propertyChange.setPropertyValue(getPropertyValue(value));
			propertyChange.setData(value);
			propertyBuildOptions.valueChangeCallback.onValueChange(propertyChange);
		}
	}

	public void setAmount(float value) {
		numberBoxView.setAmount(value);
		refreshValue(value);
	}

	/**
	 * Programmatic update: noCallBack is raised so that any change the widget reports meanwhile
	 * doesn't reach valueChangeCallback. Empty data is skipped, and unparseable data is logged and
	 * dropped, leaving the old value.
	 */
	public void setValue(String data) {
		noCallBack = true;
		if (!StringUtil.isEmpty(data)) {
			try {
				setAmount(Float.parseFloat(data));
			} catch (NumberFormatException e) {
				// 输入异常
				LogUtil.d(TAG, e.toString());
			}
		}
		noCallBack = false;
	}

	/**
	 * Needs productProperty, so initProperty must have run first; the box is dimmed and disabled
	 * when the options say disabled or the property has no property values.
	 */
	public void freshView() {
		if (tvPropertyName != null) {
			AppDevicePropertyValues propertyValues = productProperty.getPropertyValues();
			String unit = "";
			if(propertyValues != null) unit = productProperty.getPropertyValues().getUnit();
			tvPropertyName.setText(productProperty.getProductProperty().getName() + (!StringUtil.isEmpty(unit) ? "(" + unit + ")" : ""));
		}
		if(!StringUtil.isEmpty(value)) {
			setAmount(Float.parseFloat(value));
		}

		if(!propertyBuildOptions.disabled && productProperty.getPropertyValues() != null){
			numberBoxLayout.setAlpha(1.0f);
			numberBoxView.setEnabled(true);
		}else{
			numberBoxLayout.setAlpha(0.6f);
			numberBoxView.setEnabled(false);
		}
	}

	private void refreshValue(float value) {
		// new BigDecimal(float) keeps the float's exact binary value. intValue truncates toward
		// zero, so 3.7 gives "3". The float branch rounds half up to one decimal, so 2.25 gives
		// "2.3".
		BigDecimal amount = new BigDecimal(value);
		if("INT".equals(dataType)) {
			this.value = amount.intValue() + "";
		}else{
			this.value = amount.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "";
		}
	}

	/**
	 * Without property values the text is returned unchanged. Otherwise "INT" values go through
	 * Math.round ("2.5" gives "3") and others are rounded half up to one decimal.
	 */
	private String getPropertyValue(String value) {
		String result = value;
		if (productProperty != null && productProperty.getPropertyValues() != null) {
			// Keeps the value as shown; it is only rounded below to suit the property type.
			float nowValue = new BigDecimal(value).floatValue();
			if("INT".equals(productProperty.getProductProperty().getType())) {
				result = Math.round(nowValue) + "";
			}else{
				result = this.parseValue(nowValue)+"";
			}
		}
		return result;
	}

	private float parseValue(float value) {
		return new BigDecimal(value).setScale(1,  BigDecimal.ROUND_HALF_UP).floatValue();
	}

	/**
	 * Sends the same value to every device in the devices list; nothing is sent, and there is no
	 * shake, when the value is empty or the list is null.
	 */
	private void pushAction() {
		String nowValue = value;
		if(!StringUtil.isEmpty(nowValue) && productProperty != null) {
			String propertyValue = getPropertyValue(nowValue);
			if(propertyBuildOptions.devices != null) {
				for (int i = 0; i < propertyBuildOptions.devices.size(); i++) {
					propertyBuildOptions.devices.get(i).sendPropertyCommand(productProperty.getId(), propertyValue);
				}
				shakeOnPushAction();
			}
		}
	}

	/**
	 * Acts only for this property's id: it stores data in the device property, then initProperty
	 * re-checks it through checkPropertyValue before the view is redrawn.
	 */
	@Override
	public void freshPropertyView(String pid, String data, boolean isFromSelf) {
		if (propertyBuildOptions.property != null && propertyBuildOptions.property.getId().equals(pid)) {
			propertyBuildOptions.property.getDeviceProperty().setValue(data);
			initProperty();
			freshView();
		}
	}

	@Override
	public void onPowerStateChange(boolean powerState) {
		// Power off marks the options disabled, which freshView turns into a dimmed, disabled box.
		propertyBuildOptions.disabled = !powerState;
		freshView();
	}

	@Override
	public void refresh() {
		initProperty();
		freshView();
	}
}
