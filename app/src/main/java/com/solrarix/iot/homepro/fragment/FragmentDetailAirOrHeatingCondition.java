/*
 * Shows a detail page for one climate device: a top summary of current temperature, set
 * temperature, mode and wind speed, plus pickers that change those values and a power control.
 * onCreateView fetches the six properties by id before building any view, because every render
 * step reads those fields and skips any that are null. Picker callbacks update the top summary at
 * once and then send the change through checkServiceWithCommand. The power callback passes the new
 * state to every picker in propertyPickerViews. refreshDeviceProperty handles pushed updates for
 * this device, storing each value on the cached device property before redrawing the matching
 * summary text.
 */
package com.solrarix.iot.homepro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.PropertyEnumItem;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.builder.EnumPropertyBuilder;
import com.solrarix.iot.homepro.builder.NumberBoxPropertyBuilder;
import com.solrarix.iot.homepro.builder.ReadOnlyPropertyBuilder;
import com.solrarix.iot.homepro.builder.TurnOnOffPropertyBuilder;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.PropertyChangeValue;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.EnumPropertyPickerView;
import com.solrarix.iot.homepro.view.property.NumberBoxPropertyPickerView;
import com.solrarix.iot.homepro.view.property.ReadOnlyPropertyPickerView;
import com.solrarix.iot.homepro.view.property.TurnOnOffPropertyPickerView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FragmentDetailAirOrHeatingCondition extends BaseFragmentDetail {
    /**
     * Parent of the property rows; every row view and the area and online labels are looked up
     * inside it rather than in the whole root view.
     */
    LinearLayout mPropertiesLayout;
    TextView tvCurrentTemperature;
    TextView tvTemperature;
    TextView tvMode;
    TextView tvWindSpeed;
    View mWatervalvestateView;
    View mModeView;
    View mTemperatureView;
    View mWindSpeedView;
    ReadOnlyPropertyPickerView watervalveStatePropertyPickerView;
    EnumPropertyPickerView modeEnumPropertyPickerView;
    NumberBoxPropertyPickerView numberBoxPropertyPickerView;
    EnumPropertyPickerView windSpeedEnumPropertyPickerView;
    TurnOnOffPropertyPickerView turnOnOffPropertyPickerView;
    /**
     * Each property field is null when the device has no property under its id, and every method
     * below checks for that before use.
     */
    AppProperty powerStateProperty;
    AppProperty watervalvestateProperty;
    AppProperty modeProperty;
    AppProperty currTemperatureProperty;
    AppProperty temperatureProperty;
    AppProperty windSpeedProperty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initProperty must run before initView, because initView and the refresh helpers read the
        // property fields and treat null as a missing feature.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        initProperty();
        initView();
        return mView;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_detail_air_or_heating_condition, container, false);
        tvCurrentTemperature = view.findViewById(R.id.tv_current_temperature);
        tvTemperature = view.findViewById(R.id.tv_temperature);
        tvMode = view.findViewById(R.id.tv_mode);
        tvWindSpeed = view.findViewById(R.id.tv_wind_speed);
        mPropertiesLayout = view.findViewById(R.id.properties_layout);
        mOtherPropertiesLayout = view.findViewById(R.id.other_properties_layout);
        // With no control id, the plain center switch is used and the control layout is hidden.
        // With a control id, the control layout and its on and off buttons are used instead. Only
        // this second branch assigns mBtnTurnOn and mBtnTurnOff, and initPowerStateView reads them
        // only in that same case.
        if (StringUtil.isEmpty(mDevice.getControlId())) {
            mPowerStateView = mPropertiesLayout.findViewById(R.id.center_layout);
            mPowerStateView.setVisibility(View.VISIBLE);
            mPropertiesLayout.findViewById(R.id.control_center_layout).setVisibility(View.GONE);
        } else {
            mPowerStateView = mPropertiesLayout.findViewById(R.id.control_center_layout);
            mBtnTurnOn = mPowerStateView.findViewById(R.id.btn_turn_on);
            mBtnTurnOff = mPowerStateView.findViewById(R.id.btn_turn_off);
            mPowerStateView.setVisibility(View.VISIBLE);
            mPropertiesLayout.findViewById(R.id.center_layout).setVisibility(View.GONE);
        }
        mWatervalvestateView = mPropertiesLayout.findViewById(R.id.property_watervalvestate);
        mModeView = mPropertiesLayout.findViewById(R.id.property_mode);
        mTemperatureView = mPropertiesLayout.findViewById(R.id.property_temperature);
        mWindSpeedView = mPropertiesLayout.findViewById(R.id.property_windspeed);
        // The area and online labels sit inside the property rows layout, not in the root view.
        tvArea = mPropertiesLayout.findViewById(R.id.tv_group);// 区域
        tvOnlineState = mPropertiesLayout.findViewById(R.id.tv_online_state);// 在线状态
        return view;
    }

    private void initProperty() {
        // Ids are looked up as given; a device lacking one leaves that field null, so its row or
        // summary text is never built.
        powerStateProperty = mDevice.getProperty("0101");
        watervalvestateProperty = mDevice.getProperty("0102");
        modeProperty = mDevice.getProperty("0304");
        currTemperatureProperty = mDevice.getProperty("0302");
        temperatureProperty = mDevice.getProperty("0301");
        windSpeedProperty = mDevice.getProperty("0305");
    }

    /**
     * 刷新顶部属性渲染视图
     */
    private void freshTopPropertyView() {
        // Seeds the summary from the cached device values. The getPropertyValues check guards the
        // unit and enum lookups the helpers make. Each helper repeats the check so it can also be
        // called from picker callbacks and pushed updates.
        if (currTemperatureProperty != null && currTemperatureProperty.getPropertyValues() != null) {
            String deviceValue = currTemperatureProperty.getDeviceProperty().getValue();
            freshCurrTemperature(deviceValue);
        }
        if (temperatureProperty != null && temperatureProperty.getPropertyValues() != null) {
            String deviceValue = temperatureProperty.getDeviceProperty().getValue();
            freshTemperature(deviceValue);
        }
        if (modeProperty != null && modeProperty.getPropertyValues() != null) {
            String deviceValue = modeProperty.getDeviceProperty().getValue();
            freshCurrMode(deviceValue);
        }
        if (windSpeedProperty != null && windSpeedProperty.getPropertyValues() != null) {
            String deviceValue = windSpeedProperty.getDeviceProperty().getValue();
            freshCurrWindSpeed(deviceValue);
        }
    }

    /**
     * 刷新当前温度
     */
    private void freshCurrTemperature(String deviceValue) {
        if (currTemperatureProperty != null && currTemperatureProperty.getPropertyValues() != null) {
            String unit = currTemperatureProperty.getPropertyValues().getUnit();
            if (!StringUtil.isEmpty(deviceValue)) {
                // The text is the parsed value followed by the unit, so a parsed "26" with unit
                // "°C" reads "26°C". An empty device value shows "-" instead.
                tvCurrentTemperature.setText(currTemperatureProperty.parseTextWith(deviceValue) + unit);
            } else {
                tvCurrentTemperature.setText("-");
            }
        }
    }

    /**
     * 刷新设定温度
     */
    private void freshTemperature(String deviceValue) {
        if (temperatureProperty != null && temperatureProperty.getPropertyValues() != null) {
            String unit = temperatureProperty.getPropertyValues().getUnit();
            if (!StringUtil.isEmpty(deviceValue)) {
                tvTemperature.setText(temperatureProperty.parseTextWith(deviceValue) + unit);
            } else {
                tvTemperature.setText("-");
            }
        }
    }

    /**
     * 刷新当前模式
     */
    private void freshCurrMode(String deviceValue) {
        if (modeProperty != null && modeProperty.getPropertyValues() != null) {
            // Scans the enum items in order and stops at the first key equal to the device value.
            // The label prefers the enum text and falls back to the enum value when the text is
            // empty. If no key matches, tvMode keeps whatever it showed before.
            List<PropertyEnumItem> enumItems = modeProperty.getPropertyValues().getPropertyEnumItems();
            for (int i = 0; i < enumItems.size(); i++) {
                PropertyEnumItem enumItem = enumItems.get(i);
                if (StringUtil.isEqual(enumItem.getEnumKey(), deviceValue)) {
                    tvMode.setText(StringUtil.isEmpty(enumItem.getEnumText()) ? enumItem.getEnumValue() : enumItem.getEnumText());
                    break;
                }
            }
        }
    }

    /**
     * 刷新当前风速
     */
    private void freshCurrWindSpeed(String deviceValue) {
        if (windSpeedProperty != null && windSpeedProperty.getPropertyValues() != null) {
            // Same lookup as freshCurrMode, run against the wind speed enum list and written to
            // tvWindSpeed.
            List<PropertyEnumItem> enumItems = windSpeedProperty.getPropertyValues().getPropertyEnumItems();
            for (int i = 0; i < enumItems.size(); i++) {
                PropertyEnumItem enumItem = enumItems.get(i);
                if (StringUtil.isEqual(enumItem.getEnumKey(), deviceValue)) {
                    tvWindSpeed.setText(StringUtil.isEmpty(enumItem.getEnumText()) ? enumItem.getEnumValue() : enumItem.getEnumText());
                    break;
                }
            }
        }
    }

    @Override
    protected void initPowerStateView() {
        // The switch is built only when the device has this property and the layout gave a power
        // view. It is disabled while the device is offline, whatever its power state.
        if (powerStateProperty != null && mPowerStateView != null) {
            TurnOnOffPropertyBuilder builder = new TurnOnOffPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(!mDevice.online())
                    .setProperty(powerStateProperty)
                    .setRootView(mPowerStateView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue changeValue) {
                            if (powerStateProperty.getPropertyValues() != null) {
                                // The picked value counts as on only when it equals the property's
                                // stateOn value; any other value is treated as off.
                                boolean on = powerStateProperty.getPropertyValues().getStateOn().equals(changeValue.getPropertyValue());
                                // The list is read when the callback fires, so it also reaches the
                                // pickers that initView registers after this method returns,
                                // including this switch itself. Each picker gets the new on/off
                                // flag plus the power property id and value to refresh its service
                                // view.
                                for(int i = 0; i < propertyPickerViews.size(); i++) {
                                    BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                                    pickerView.onPowerStateChange(on);
                                    pickerView.freshServiceView(powerStateProperty.getId(), changeValue.getPropertyValue());
                                }
                                resetControlPowerButtons(on);
                            }
                        }
                    });
            // With a control id, the external on and off buttons drive the same property. They are
            // set from the device's current power state before the switch is built.
            if (!StringUtil.isEmpty(mDevice.getControlId())) {
                builder.setTurnOnBtn(mBtnTurnOn).setTurnOffBtn(mBtnTurnOff);
                resetControlPowerButtons(mDevice.powerStateOn());
            }
            turnOnOffPropertyPickerView = builder.build();
            // build() may return null; only a built picker is registered, so the power callback
            // never gets a null entry.
            if (turnOnOffPropertyPickerView != null) {
                propertyPickerViews.add(turnOnOffPropertyPickerView);
            }
        }
    }

    /**
     * 初始化页面内容
     */
    private void initView() {
        // 显示顶部当前温度 设定温度 当前模式 当前风速
        freshTopPropertyView();
        // 电源开关
        initPowerStateView();
        // 设备是否不可操作
        boolean disabled = !mDevice.online() || (powerStateProperty != null && !mDevice.powerStateOn());
        // 属性渲染
        // 水阀
        if (watervalvestateProperty != null && mWatervalvestateView != null) {
            // disabled is true when the device is offline, or when it has a power property and
            // that power is off. A device without a power property is disabled only when offline.
            // The water valve row is read only, so its change callback does nothing.
            watervalveStatePropertyPickerView = new ReadOnlyPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setProperty(watervalvestateProperty)
                    .setRootView(mWatervalvestateView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue changeValue) {
                        }
                    })
                    .build();
            if (watervalveStatePropertyPickerView != null) {
                propertyPickerViews.add(watervalveStatePropertyPickerView);
            }
        }
        // 模式
        if (modeProperty != null && mModeView != null) {
            // A mode pick updates the top mode label first, so the summary shows the choice at
            // once. It then hands the property id and new value to checkServiceWithCommand.
            modeEnumPropertyPickerView = new EnumPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setEnumViewType(PropertyBuildOptions.TEXT_IMAGE_BUTTON)
                    .setProperty(modeProperty)
                    .setRootView(mModeView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue changeValue) {
                            freshCurrMode(changeValue.getPropertyValue());
                            checkServiceWithCommand(modeProperty.getId(), changeValue.getPropertyValue());
                        }
                    }).build();
            // Registered so the power callback can switch this picker along with the device power.
            if (modeEnumPropertyPickerView != null) {
                propertyPickerViews.add(modeEnumPropertyPickerView);
            }
        }
        // 温度
        if (temperatureProperty != null && mTemperatureView != null) {
            // The set temperature uses a number box, and its callback redraws the top set
            // temperature with the picked value before sending it on.
            numberBoxPropertyPickerView = new NumberBoxPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setProperty(temperatureProperty)
                    .setRootView(mTemperatureView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue changeValue) {
                            // 刷新顶部的设定温度值
                            freshTemperature(changeValue.getPropertyValue());
                            checkServiceWithCommand(temperatureProperty.getId(), changeValue.getPropertyValue());
                        }
                    }).build();
            if (numberBoxPropertyPickerView != null) {
                propertyPickerViews.add(numberBoxPropertyPickerView);
            }
        }
        // 风速
        if (windSpeedProperty != null && mWindSpeedView != null) {
            // The wind speed picker mirrors the mode picker: it updates the top label, then sends
            // the value on.
            windSpeedEnumPropertyPickerView = new EnumPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setEnumViewType(PropertyBuildOptions.TEXT_IMAGE_BUTTON)
                    .setProperty(windSpeedProperty)
                    .setRootView(mWindSpeedView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue changeValue) {
                            freshCurrWindSpeed(changeValue.getPropertyValue());
                            checkServiceWithCommand(windSpeedProperty.getId(), changeValue.getPropertyValue());
                        }
                    }).build();
            if (windSpeedEnumPropertyPickerView != null) {
                propertyPickerViews.add(windSpeedEnumPropertyPickerView);
            }
        }
        // 渲染其他服务
        LinkedHashMap<String, AppProductServiceGroup> groups = mDevice.getProductServiceGroups();
        // getProductServiceGroups returns a LinkedHashMap, so the remaining service groups are
        // added in insertion order. The group keyed "0101" is skipped; that is the same id the
        // power switch property is read from.
        if (groups != null) {
            Iterator<Map.Entry<String, AppProductServiceGroup>> iterator = groups.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, AppProductServiceGroup> next = iterator.next();
                AppProductServiceGroup group = next.getValue();
                // 电源
                if ("0101".equals(next.getKey())) {
                    continue;
                }
                addEnumServiceView(group, disabled, true);
            }
        }
    }

    @Override
    protected void refreshDeviceProperty(String deviceId, String pid, String value) {
        // Updates pushed for other devices are ignored.
        if (!StringUtil.isEqual(deviceId, mDevice.getId())) {
            return;
        }
        // 渲染顶部的属性数据 当前温度 设定温度 模式 风速
        if (currTemperatureProperty != null && StringUtil.isEqual(pid, currTemperatureProperty.getId())) {
            // The value is written into the cached device property so that it matches what is
            // shown. Only the four summary properties are handled here.
            currTemperatureProperty.getDeviceProperty().setValue(value);
            freshCurrTemperature(value);
        }
        if (temperatureProperty != null && StringUtil.isEqual(pid, temperatureProperty.getId())) {
            temperatureProperty.getDeviceProperty().setValue(value);
            freshTemperature(value);
        }
        if (modeProperty != null && StringUtil.isEqual(pid, modeProperty.getId())) {
            modeProperty.getDeviceProperty().setValue(value);
            freshCurrMode(value);
        }
        if (windSpeedProperty != null && StringUtil.isEqual(pid, windSpeedProperty.getId())) {
            windSpeedProperty.getDeviceProperty().setValue(value);
            freshCurrWindSpeed(value);
        }
    }
}
