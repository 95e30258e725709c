/*
 * Binds one numeric device property to a SeekBar whose progress runs from 0 to max − min, so a
 * value equals min plus progress. When the build options give min and max, the slider works on
 * that scale, and values are converted to and from the property's own numberMin–numberMax range.
 * Dragging snaps the progress to the step grid and updates the shown value through refreshValue.
 * With rangingAction set, each change is reported and a PushActionThread sends changed values
 * about every 100 ms until the finger lifts. Without it, one command is sent on release. isTouch
 * and preValue are volatile because that thread reads and writes them.
 */
package com.solrarix.iot.homepro.view.property;

import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.AppDevicePropertyValues;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.PropertyChangeValue;

import java.math.BigDecimal;

public class RangeSliderPropertyPickerView extends BasePropertyPickerView {
	/**
	 * Poll interval of PushActionThread, in milliseconds.
	 */
	private static final long SLEEP_MILLIS = 100;

	TextView tvPropertyName;
	TextView tvPropertyValue;
	View sliderView;
	SeekBar seekBar;
	String value;
	String dataType;
	String unit;
	AppProperty productProperty;
	BigDecimal max, min, step;
	/**
	 * Offset of the value from min, i.e. value − min, used directly as the SeekBar progress.
	 */
	BigDecimal progress;
	/**
	 * Last value PushActionThread compared against; it starts as the loaded value, or "0" when
	 * empty.
	 */
	volatile String preValue;
	/**
	 * True from onStartTrackingTouch to onStopTrackingTouch; PushActionThread stops after its
	 * first pass that sees it false.
	 */
	volatile boolean isTouch;

	public RangeSliderPropertyPickerView(PropertyBuildOptions propertyBuildOptions) throws Throwable {
		if (propertyBuildOptions == null) throw new Throwable("构造 RangeSliderPropertyPickerView 时缺少配置");
		init(propertyBuildOptions);
	}

	private void init(PropertyBuildOptions propertyBuildOptions) {
		this.propertyBuildOptions = propertyBuildOptions;
		View itemView = this.propertyBuildOptions.rootView;
		tvPropertyName = itemView.findViewById(R.id.tv_property_name);
		sliderView = itemView.findViewById(R.id.slider_view);
		seekBar = itemView.findViewById(R.id.seek_bar);
		tvPropertyValue = itemView.findViewById(R.id.tv_value);
		initProperty();
		initListener();
		freshView();
	}

	private void initProperty() {
		AppProperty property = propertyBuildOptions.property;
		this.productProperty = property;
		AppDevicePropertyValues propertyValues = property.getPropertyValues();
		String values = property.getDeviceProperty().getValue();
		value = checkPropertyValue(values, property.getProductProperty().getType(), propertyValues);
		this.preValue = !StringUtil.isEmpty(this.value) ? this.value : "0";
		unit = "";
		if (propertyBuildOptions.showUnit && propertyValues != null) {
			unit = propertyValues.getUnit();
		}
		// Option bounds put the slider on their own scale, so the loaded value is translated into
		// it. For example, with property range 0–255 and value 128 and options 0–100, percent is
		// 0.501961 and the slider value is 50.
		if (propertyBuildOptions.min != null && propertyBuildOptions.max != null) {
			min = propertyBuildOptions.min;
			max = propertyBuildOptions.max;
			translatePropertyValue(value);
		} else if (propertyValues != null) {
			min = propertyValues.getNumberMin();
			max = propertyValues.getNumberMax();
			step = propertyValues.getStep();
		} else {
			min = BigDecimal.ZERO;
			max = BigDecimal.valueOf(100);
			step = BigDecimal.ONE;
		}
		// A null or zero step becomes 1, which keeps the divide in getCurrentValue from dividing
		// by zero.
		if (step == null || step.compareTo(BigDecimal.ZERO) == 0) {
			step = BigDecimal.ONE;
		}
		dataType = property.getProductProperty().getType();
		// With no value or no device the slider sits at 0 and the text shows "-".
		if (StringUtil.isEmpty(this.value) || propertyBuildOptions.device == null) {
			progress = BigDecimal.ZERO;
			this.value = "";
		} else {
			progress = new BigDecimal(this.value).subtract(min);
		}
	}

	/**
	 * Reports the slider-scale value as data and its translation into the property range as the
	 * property value; it is skipped while noCallBack is set.
	 */
	private void onValueChangeCallback(){
		if(noCallBack) return;
		if (propertyBuildOptions.valueChangeCallback != null) {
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

	private void initListener() {
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
				if (propertyBuildOptions.disabled) return;
				// Only drags are handled here, so programmatic setProgress calls don't re-enter
				// refreshValue through this listener.
				if (isTouch) {
					refreshValue(seekBar);
					if(propertyBuildOptions.rangingAction) onValueChangeCallback();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (propertyBuildOptions.disabled) return;
				// isTouch is set before the thread starts because the thread stops once it reads
				// isTouch as false.
				isTouch = true;
				if(propertyBuildOptions.rangingAction) {
					PushActionThread pushActionThread = new PushActionThread();
					pushActionThread.start();
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (propertyBuildOptions.disabled) return;
				// The progress is snapped to the step grid before the final value is read.
				checkSeekBar(seekBar);
				isTouch = false;
				if(!propertyBuildOptions.rangingAction) {
					int intValue = getCurrentValue().intValue();
					String endValue = intValue + "";
					pushAction(toCommandValue(endValue));
					onValueChangeCallback();
					// 置灰，不可用
					if(!propertyBuildOptions.disabled){
						sliderView.setAlpha(0.6f);
						seekBar.setEnabled(false);
						new Handler().postDelayed(() -> {
							sliderView.setAlpha(propertyBuildOptions.disabled?0.6f:1f);
							seekBar.setEnabled(!propertyBuildOptions.disabled);
						},propertyBuildOptions.recoverDelay);
					}
				}
			}
		};
		seekBar.setOnSeekBarChangeListener(listener);
	}

	/**
	 * Snaps progress to the step grid. The index is progress / step, rounded half up to one
	 * decimal and then by Math.round, and the result is min + step × index. For example, min 10,
	 * step 5, progress 13 gives 2.6, then 3, then 25.
	 */
	private BigDecimal getCurrentValue() {
		float index = new BigDecimal(seekBar.getProgress()).add(min).subtract(min).divide(step, 1, BigDecimal.ROUND_HALF_UP).floatValue();
		int result = Math.round(index);
		return min.add(step.multiply(new BigDecimal(result)));
	}

	private void checkSeekBar(SeekBar seekBar) {
		BigDecimal currentValue = getCurrentValue();
		// Writes back the snapped value minus min, e.g. 25 − 10 = 15.
		seekBar.setProgress(Math.round(currentValue.subtract(min).floatValue()));
	}

	/**
	 * Maps a value from the property's own range onto min..max. Nothing changes when the property
	 * has no property values or the value is empty.
	 */
	private void translatePropertyValue(String value) {
		if (productProperty.getPropertyValues() != null) {
			BigDecimal sourceMin = productProperty.getPropertyValues().getNumberMin();
			BigDecimal sourceMax = productProperty.getPropertyValues().getNumberMax();
			if (StringUtil.isEmpty(value)) return;
			BigDecimal percent = new BigDecimal(value).subtract(sourceMin)
					.divide(sourceMax.subtract(sourceMin), 6, BigDecimal.ROUND_HALF_UP);
			this.value = Math.round(max.subtract(min).multiply(percent).add(min).floatValue()) + "";
		}
	}

	public void setProgress(BigDecimal progress) {
		seekBar.setProgress(Math.round(progress.floatValue()));
		refreshValue(seekBar);
	}

	/**
	 * Data is taken as already on the slider's scale. setPropertyValue below takes it on the
	 * property's scale and translates it when the options set the bounds.
	 */
	public void setValue(String data) {
		noCallBack = true;
		this.value = data;
		if(!StringUtil.isEmpty(data)) {
			setProgress(new BigDecimal(this.value).subtract(min));
		}
		noCallBack = false;
	}

	public void setPropertyValue(String data) {
		noCallBack = true;
		if (propertyBuildOptions.min != null && propertyBuildOptions.max != null) {
			min = propertyBuildOptions.min;
			max = propertyBuildOptions.max;
			translatePropertyValue(data);
		} else {
			this.value = data;
		}
		if(!StringUtil.isEmpty(this.value)) {
			setProgress(new BigDecimal(this.value).subtract(min));
		}
		noCallBack = false;
	}

	public void freshView() {
		noCallBack = true;
		if(tvPropertyName != null) tvPropertyName.setText(productProperty.getProductProperty().getName());
		if (progress != null) {
			// Range length as an int, e.g. bounds 10..110 give a SeekBar maximum of 100.
			seekBar.setMax(max.subtract(min).intValue());
			seekBar.setProgress(Math.round(progress.floatValue()));
			this.progress = progress;
		}
		if (propertyBuildOptions.sliderDrawable != null) {
			seekBar.setProgressDrawable(propertyBuildOptions.sliderDrawable.progress);
			seekBar.setThumb(propertyBuildOptions.sliderDrawable.thumb);
		}
		if(!propertyBuildOptions.disabled && productProperty.getPropertyValues() != null){
			sliderView.setAlpha(1.0f);
			seekBar.setEnabled(true);
		}else{
			sliderView.setAlpha(0.6f);
			seekBar.setEnabled(false);
		}
		if(tvPropertyValue != null){
			tvPropertyValue.setText(!StringUtil.isEmpty(value)?(value+unit):"-");
		}
		noCallBack = false;
	}

	/**
	 * Snaps first, then derives the value from the corrected progress. "INT" uses Math.round,
	 * others one decimal half up. It also stores the result in the device property so that a later
	 * initProperty starts from it.
	 */
	private void refreshValue(SeekBar seekBar) {
		// 校验进度
		checkSeekBar(seekBar);

		this.progress = new BigDecimal(seekBar.getProgress());
		BigDecimal amount = progress.add(min);
		if("INT".equals(dataType)) {
			this.value = Math.round(amount.floatValue()) + "";
		}else{
			this.value = amount.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "";
		}
		/*** 记录值 ***/
		if(tvPropertyValue != null){
			tvPropertyValue.setText(!StringUtil.isEmpty(value)?(value+unit):"-");
		}
		if(productProperty.getDeviceProperty() != null) productProperty.getDeviceProperty().setValue(value);
	}

	/**
	 * Maps a slider value onto the property range: percent = (v − min) / (max − min) to 6
	 * decimals, then sourceMin + percent × range. For example, options 0–100, property 0–255 and v
	 * 50 give 0.5, then 127.5, then "128" for "INT". Without option bounds, min and max are the
	 * property's own, so the mapping leaves the value as it is.
	 */
	private String getPropertyValue(String value) {
		String result = value;
		if (productProperty != null && productProperty.getPropertyValues() != null) {
			BigDecimal nowValue = new BigDecimal(value);
			BigDecimal sourceMin = productProperty.getPropertyValues().getNumberMin();
			BigDecimal sourceMax = productProperty.getPropertyValues().getNumberMax();
			BigDecimal percent = (nowValue.subtract(min)).divide(max.subtract(min), 6, BigDecimal.ROUND_HALF_UP);
			float resultVal = sourceMin.add(percent.multiply(sourceMax.subtract(sourceMin))).floatValue();
			if("INT".equals(productProperty.getProductProperty().getType())) {
				result = Math.round(resultVal) + "";
			}else{
				result = this.parseValue(resultVal)+"";
			}
		}
		return result;
	}

	/**
	 * Converts to the property's scale only when the options set the bounds; otherwise the slider
	 * value is already on it.
	 */
	private String toCommandValue(String sliderValue) {
		if (propertyBuildOptions.min != null && propertyBuildOptions.max != null) {
			return getPropertyValue(sliderValue);
		}
		return sliderValue;
	}

	private float parseValue(float value) {
		return new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	private void pushAction(String value) {
		if(!StringUtil.isEmpty(value) && productProperty != null && productProperty.getPropertyValues() != null) {
			if(propertyBuildOptions.devices != null) {
				for (int i = 0; i < propertyBuildOptions.devices.size(); i++) {
					propertyBuildOptions.devices.get(i).sendPropertyCommand(productProperty.getId(), value);
				}
			}
		}
	}

	/**
	 * Both values must be non-empty, but only endValue is sent to each device.
	 */
	private void pushAction(String preValue, String endValue) {
		if(!StringUtil.isEmpty(preValue) && !StringUtil.isEmpty(endValue) && productProperty != null && productProperty.getPropertyValues() != null) {
			if(propertyBuildOptions.devices != null) {
				for (int i = 0; i < propertyBuildOptions.devices.size(); i++) {
					propertyBuildOptions.devices.get(i).sendPropertyCommand(productProperty.getId(), (endValue)+"");
				}
			}
		}
	}

	/**
	 * Each pass sleeps, snaps the current progress and sends the value if it differs from
	 * preValue, then records it. The pass that sees isTouch false is the last, so the value at
	 * release is still sent. An interrupt is printed and the loop goes on.
	 */
	private class PushActionThread extends Thread {
		private boolean isPushRunning;

		@Override
		public void run() {
			while (isPushRunning) {
				try {
					Thread.sleep(SLEEP_MILLIS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				int intValue = getCurrentValue().intValue();
				String endValue = intValue + "";
				if (!StringUtil.isEqual(preValue, endValue)) {
					pushAction(preValue, toCommandValue(endValue));
				}
				preValue = endValue;
				if(!isTouch){
					end();
				}
			}
		}

		public void start() {
			// The flag must be set before super.start, or run could find it false and exit at
			// once.
			isPushRunning = true;
			super.start();
		}

		public void end() {
			isPushRunning = false;
		}
	}

	@Override
	public void freshPropertyView(String pid, String data, boolean isFromSelf) {
		// Only acts when isFromSelf is true and the user isn't dragging, so an incoming value
		// never moves the slider under the finger.
		if (isFromSelf && !isTouch && propertyBuildOptions.property != null) {
			if (propertyBuildOptions.property.getId().equals(pid)) {
				AppDeviceProperty deviceProperty = propertyBuildOptions.property.getDeviceProperty();
				if(deviceProperty != null) {
					deviceProperty.setValue(data);
				}
				refresh();
			}
		}
	}

	@Override
	public void onPowerStateChange(boolean powerState) {
		propertyBuildOptions.disabled = !powerState;
		freshView();
	}

	@Override
	public void refresh() {
		initProperty();
		freshView();
	}
}
