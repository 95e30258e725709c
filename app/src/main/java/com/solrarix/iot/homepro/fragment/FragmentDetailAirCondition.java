/*
 * Shows and controls an air-conditioner device: it fills the header labels for current
 * temperature, target temperature, mode and wind speed, and builds a picker for power, mode,
 * temperature and wind speed plus generic service views. onCreateView runs the inherited setup,
 * then initProperty, then initView. The order matters because initView and the label refreshers
 * read the property fields that initProperty fills. Each picker's callback refreshes its header
 * label and passes the value on through checkServiceWithCommand. Pushed values arrive in
 * refreshDeviceProperty, which updates the device's stored value and the matching label.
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
import com.solrarix.iot.homepro.builder.TurnOnOffPropertyBuilder;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.PropertyChangeValue;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.EnumPropertyPickerView;
import com.solrarix.iot.homepro.view.property.NumberBoxPropertyPickerView;
import com.solrarix.iot.homepro.view.property.TurnOnOffPropertyPickerView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FragmentDetailAirCondition extends BaseFragmentDetail {

    /**
     * Header labels, written only by the fresh* methods below.
     */
    TextView tvCurrentTemperature;
    TextView tvTemperature;
    TextView tvMode;
    TextView tvWindSpeed;

    /**
     * Root views the builders attach their pickers to. They stay null when the layout lacks the
     * id, and initView then skips that picker.
     */
    View mModeView;
    View mTemperatureView;
    View mWindSpeedView;

    LinearLayout mPropertiesLayout;

    /**
     * Picker views kept for later access; each one that is built is also added to the inherited
     * propertyPickerViews list.
     */
    TurnOnOffPropertyPickerView turnOnOffPropertyPickerView;

    EnumPropertyPickerView modeEnumPropertyPickerView;
    EnumPropertyPickerView windSpeedEnumPropertyPickerView;
    NumberBoxPropertyPickerView numberBoxPropertyPickerView;

    /**
     * Properties looked up by fixed id in initProperty. Each is null when the device does not
     * report that id, and every use checks for that first.
     */
    AppProperty powerStateProperty;
    AppProperty modeProperty;
    AppProperty currTemperatureProperty;
    AppProperty temperatureProperty;
    AppProperty windSpeedProperty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initProperty and initView run after the inherited setup, so the view fields and mDevice
        // are available before they are read.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        initProperty();
        initView();
        return mView;
    }


    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {

        // Reads mDevice, so the device must already be set when this is called.
        View rootView = inflater.inflate(R.layout.fragment_detail_aircondition, container, false);

        tvCurrentTemperature = rootView.findViewById(R.id.tv_current_temperature);
        tvTemperature = rootView.findViewById(R.id.tv_temperature);
        tvMode = rootView.findViewById(R.id.tv_mode);
        tvWindSpeed = rootView.findViewById(R.id.tv_wind_speed);

        mPropertiesLayout = rootView.findViewById(R.id.properties_layout);
        mOtherPropertiesLayout = rootView.findViewById(R.id.other_properties_layout);

        // Without a control id the plain center_layout serves as the power view. With one,
        // control_center_layout and its on/off buttons are used. Exactly one of the two is left
        // visible.
        if (StringUtil.isEmpty(mDevice.getControlId())) {
            mPowerStateView = mPropertiesLayout.findViewById(R.id.center_layout);
            mPowerStateView.setVisibility(View.VISIBLE);
            mPropertiesLayout.findViewById(R.id.control_center_layout).setVisibility(View.GONE);

        } else {
            mPowerStateView = mPropertiesLayout.findViewById(R.id.control_center_layout);
            // The buttons are assigned only in this branch; initPowerStateView attaches them under
            // the same non-empty control-id test.
            mBtnTurnOn = mPowerStateView.findViewById(R.id.btn_turn_on);
            mBtnTurnOff = mPowerStateView.findViewById(R.id.btn_turn_off);
            mPowerStateView.setVisibility(View.VISIBLE);
            mPropertiesLayout.findViewById(R.id.center_layout).setVisibility(View.GONE);
        }

        // Looked up inside mPropertiesLayout, so ids outside it resolve to null.
        mModeView = mPropertiesLayout.findViewById(R.id.property_mode);
        mTemperatureView = mPropertiesLayout.findViewById(R.id.property_temperature);
        mWindSpeedView = mPropertiesLayout.findViewById(R.id.property_windspeed);

        tvArea = mPropertiesLayout.findViewById(R.id.tv_group);
        tvOnlineState = mPropertiesLayout.findViewById(R.id.tv_online_state);

        return rootView;
    }

    private void initProperty() {
        // Each id fetched here fixes the role of its field; the same "0101" string is used again
        // in initView to skip that service group.
        powerStateProperty = mDevice.getProperty("0101");
        modeProperty = mDevice.getProperty("0304");
        currTemperatureProperty = mDevice.getProperty("0302");
        temperatureProperty = mDevice.getProperty("0301");
        windSpeedProperty = mDevice.getProperty("0305");
    }

    private void freshTopPropertyView() {
        // Pushes each property's stored device value into its header label. A property with no
        // value definitions is skipped, leaving that label unchanged.
        if (currTemperatureProperty != null && currTemperatureProperty.getPropertyValues() != null) {
            freshCurrTemperature(currTemperatureProperty.getDeviceProperty().getValue());
        }
        if (temperatureProperty != null && temperatureProperty.getPropertyValues() != null) {
            freshTemperature(temperatureProperty.getDeviceProperty().getValue());
        }
        if (modeProperty != null && modeProperty.getPropertyValues() != null) {
            freshCurrMode(modeProperty.getDeviceProperty().getValue());
        }
        if (windSpeedProperty != null && windSpeedProperty.getPropertyValues() != null) {
            freshCurrWindSpeed(windSpeedProperty.getDeviceProperty().getValue());
        }
    }

    private void freshCurrTemperature(String value) {
        if (currTemperatureProperty != null && currTemperatureProperty.getPropertyValues() != null) {
            // The unit comes from the property definition and is appended to the parsed text. For
            // example, if parseTextWith yields "26" and the unit is "°C", the label reads "26°C".
            // An empty value shows "-" instead.
            String unit = currTemperatureProperty.getPropertyValues().getUnit();

            if (!StringUtil.isEmpty(value)) {
                tvCurrentTemperature.setText(currTemperatureProperty.parseTextWith(value) + unit);
            } else {
                tvCurrentTemperature.setText("-");
            }

        }
    }

    private void freshTemperature(String value) {
        if (temperatureProperty != null && temperatureProperty.getPropertyValues() != null) {
            String unit = temperatureProperty.getPropertyValues().getUnit();

            if (!StringUtil.isEmpty(value)) {
                tvTemperature.setText(temperatureProperty.parseTextWith(value) + unit);
            } else {
                tvTemperature.setText("-");
            }

        }
    }

    private void freshCurrMode(String value) {
        if (modeProperty != null && modeProperty.getPropertyValues() != null) {

            // Linear search for the enum item whose key equals value. Its enumText is shown, or
            // enumValue when the text is empty. If no key matches, the label keeps its previous
            // text. For example, with items {key "1", text "Cool"} and {key "2", text ""} and
            // value "2", the label shows item 2's enumValue.
            List<PropertyEnumItem> propertyEnumItems = modeProperty.getPropertyValues().getPropertyEnumItems();

            if (propertyEnumItems != null) {
                for (int i = 0; i < propertyEnumItems.size(); i++) {
                    PropertyEnumItem item = propertyEnumItems.get(i);
                    if (StringUtil.isEqual(item.getEnumKey(), value)) {
                        tvMode.setText(StringUtil.isEmpty(item.getEnumText()) ? item.getEnumValue() : item.getEnumText());
                        break;
                    }
                }
            }
        }
    }

    private void freshCurrWindSpeed(String value) {
        if (windSpeedProperty != null && windSpeedProperty.getPropertyValues() != null) {

            // Same key lookup and fallback as freshCurrMode, applied to the wind-speed enum items.
            List<PropertyEnumItem> propertyEnumItems = windSpeedProperty.getPropertyValues().getPropertyEnumItems();

            if (propertyEnumItems != null) {
                for (int i = 0; i < propertyEnumItems.size(); i++) {
                    PropertyEnumItem item = propertyEnumItems.get(i);
                    if (StringUtil.isEqual(item.getEnumKey(), value)) {
                        tvWindSpeed.setText(StringUtil.isEmpty(item.getEnumText()) ? item.getEnumValue() : item.getEnumText());
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void initPowerStateView() {
        if (powerStateProperty != null && mPowerStateView != null) {
            // The power picker is disabled only while the device is offline. Unlike the other
            // pickers, it is not disabled when power is off, so the device can still be switched
            // on.
            TurnOnOffPropertyBuilder builder = new TurnOnOffPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(!mDevice.online())
                    .setProperty(powerStateProperty)
                    .setRootView(mPowerStateView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue value) {
                            if (powerStateProperty.getPropertyValues() != null) {
                                // On means the new value equals the property's declared stateOn
                                // value. Every registered picker, including this one, is told the
                                // new power state and gets the value for the power property's id.
                                boolean stateOn = powerStateProperty.getPropertyValues().getStateOn().equals(value.getPropertyValue());
                                for (int i = 0; i < propertyPickerViews.size(); i++) {
                                    BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                                    pickerView.onPowerStateChange(stateOn);
                                    pickerView.freshServiceView(powerStateProperty.getId(), value.getPropertyValue());
                                }
                                resetControlPowerButtons(stateOn);
                            }
                        }
                    });
            // With a control id, the separate on/off buttons are wired in and set from the
            // device's current power state before the picker is built.
            if (!StringUtil.isEmpty(mDevice.getControlId())) {
                builder.setTurnOnBtn(mBtnTurnOn).setTurnOffBtn(mBtnTurnOff);
                resetControlPowerButtons(mDevice.powerStateOn());
            }
            turnOnOffPropertyPickerView = builder.build();
            if (turnOnOffPropertyPickerView != null) {
                propertyPickerViews.add(turnOnOffPropertyPickerView);
            }
        }
    }

    private void initView() {
        // initPowerStateView runs before the other pickers are added, so the power picker comes
        // first in propertyPickerViews.
        freshTopPropertyView();
        initPowerStateView();
        // Pickers start disabled when the device is offline, or when it has a power property and
        // power is off. For example, an online device that is switched off gives true. An online
        // device with no power property gives false.
        boolean disabled = !mDevice.online() || (powerStateProperty != null && !mDevice.powerStateOn());
        if (modeProperty != null && mModeView != null) {
            modeEnumPropertyPickerView = new EnumPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setEnumViewType(PropertyBuildOptions.TEXT_IMAGE_BUTTON)
                    .setProperty(modeProperty)
                    .setRootView(mModeView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue value) {
                            // The header label is updated right away from the picked value, before
                            // the command is passed on.
                            freshCurrMode(value.getPropertyValue());
                            checkServiceWithCommand(modeProperty.getId(), value.getPropertyValue());
                        }
                    })
                    .build();
            if (modeEnumPropertyPickerView != null) {
                propertyPickerViews.add(modeEnumPropertyPickerView);
            }
        }
        if (temperatureProperty != null && mTemperatureView != null) {
            numberBoxPropertyPickerView = new NumberBoxPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setProperty(temperatureProperty)
                    .setRootView(mTemperatureView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue value) {
                            // Same pattern as the mode callback: refresh the target-temperature
                            // label, then pass the property id and value on.
                            freshTemperature(value.getPropertyValue());
                            checkServiceWithCommand(temperatureProperty.getId(), value.getPropertyValue());
                        }
                    })
                    .build();
            if (numberBoxPropertyPickerView != null) {
                propertyPickerViews.add(numberBoxPropertyPickerView);
            }
        }
        if (windSpeedProperty != null && mWindSpeedView != null) {
            windSpeedEnumPropertyPickerView = new EnumPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setEnumViewType(PropertyBuildOptions.TEXT_IMAGE_BUTTON)
                    .setProperty(windSpeedProperty)
                    .setRootView(mWindSpeedView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue value) {
                            // Refreshes the wind-speed label from the picked enum key, then passes
                            // the id and value on.
                            freshCurrWindSpeed(value.getPropertyValue());
                            checkServiceWithCommand(windSpeedProperty.getId(), value.getPropertyValue());
                        }
                    })
                    .build();
            if (windSpeedEnumPropertyPickerView != null) {
                propertyPickerViews.add(windSpeedEnumPropertyPickerView);
            }
        }

        // Remaining service groups are added in the map's insertion order. The group keyed "0101",
        // the same id as powerStateProperty, is skipped because it already has its own picker.
        // Every added view shares the same initial disabled flag.
        LinkedHashMap<String, AppProductServiceGroup> productServiceGroups = mDevice.getProductServiceGroups();
        if (productServiceGroups != null) {
            for (Map.Entry<String, AppProductServiceGroup> stringAppProductServiceGroupEntry : productServiceGroups.entrySet()) {
                if (!"0101".equals(stringAppProductServiceGroupEntry.getKey())) {
                    addEnumServiceView(stringAppProductServiceGroupEntry.getValue(), disabled, true);
                }
            }
        }
    }

    @Override
    protected void refreshDeviceProperty(String deviceId, String propId, String value) {
        // Updates for any other device id are ignored.
        if (!StringUtil.isEqual(deviceId, mDevice.getId())) {
            return;
        }
        // Each matching property stores the new value in its device property, so a later
        // freshTopPropertyView shows it, and then refreshes its header label. The checks are
        // independent ifs, so a propId matching several fields updates all of them. Only labels
        // change here; the picker views and the power property are not touched.
        if (currTemperatureProperty != null && StringUtil.isEqual(propId, currTemperatureProperty.getId())) {
            currTemperatureProperty.getDeviceProperty().setValue(value);
            freshCurrTemperature(value);
        }
        if (temperatureProperty != null && StringUtil.isEqual(propId, temperatureProperty.getId())) {
            temperatureProperty.getDeviceProperty().setValue(value);
            freshTemperature(value);
        }
        if (modeProperty != null && StringUtil.isEqual(propId, modeProperty.getId())) {
            modeProperty.getDeviceProperty().setValue(value);
            freshCurrMode(value);
        }
        if (windSpeedProperty != null && StringUtil.isEqual(propId, windSpeedProperty.getId())) {
            windSpeedProperty.getDeviceProperty().setValue(value);
            freshCurrWindSpeed(value);
        }
    }
}
