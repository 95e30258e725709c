/*
 * Shows the detail page of a fresh air unit built around three properties looked up by id: power,
 * mode and wind speed. onCreateView takes its root view from the base class. initProperty then
 * resolves the properties, and initView fills in the current mode and speed texts and builds the
 * power toggle, the mode and speed pickers, and one view for each remaining service group. Every
 * picker built is appended to propertyPickerViews, and when the power value changes the power
 * callback walks that list to tell each picker the new state. createRootView chooses between a
 * plain power switch and separate on/off buttons, depending on whether the device has a control
 * id.
 */
package com.solrarix.iot.homepro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.PropertyEnumItem;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.builder.EnumPropertyBuilder;
import com.solrarix.iot.homepro.builder.TurnOnOffPropertyBuilder;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.PropertyChangeValue;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.EnumPropertyPickerView;
import com.solrarix.iot.homepro.view.property.TurnOnOffPropertyPickerView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 新风机详情界面
 *
 */
public class FragmentDetailFreshAir extends BaseFragmentDetail {

    /**
     * 模式属性
     */
    AppProperty modeProperty;

    /**
     * 风速属性
     */
    AppProperty windSpeedProperty;

    /**
     * 电源开关属性
     */
    AppProperty powerStateProperty;



    /**
     * 模式展现页面
     */
    View mModeView;
    /**
     * 风速展现页面
     */
    View mWindSpeedView;
    /**
     * 属性展现的布局
     */
    LinearLayout mPropertiesLayout;

    /**
     * Top texts for the current mode and wind speed, updated by freshCurrMode and
     * freshCurrWindSpeed.
     */
    TextView tvMode;
    TextView tvWindSpeed;
    /**
     * Enum pickers built in initView; each non-null one is also kept in propertyPickerViews.
     */
    EnumPropertyPickerView modeEnumPropertyPickerView;
    EnumPropertyPickerView windSpeedEnumPropertyPickerView;
    /**
     * Power toggle; it stays null when the power property or power view is missing, or when build
     * returns null.
     */
    TurnOnOffPropertyPickerView turnOnOffPropertyPickerView;


    /**
     * 系统创建布局
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initProperty must run before initView, since initView and initPowerStateView read the
        // three properties it sets.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        initProperty();
        initView();
        return mView;
    }


    /**
     * Reads mDevice, so the device must be set before this runs.
     */
    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        // 设置布局
        View view = inflater.inflate(R.layout.fragment_detail_fresh_air, container, false);

        // 顶部模式和风速文字
        tvMode = view.findViewById(R.id.tv_mode);
        tvWindSpeed = view.findViewById(R.id.tv_wind_speed);

        mPropertiesLayout = view.findViewById(R.id.properties_layout);

        // 设置其他属性展现的布局
        mOtherPropertiesLayout = view.findViewById(R.id.other_properties_layout);

        // 判断当前设备是否是控制设备
        if (StringUtil.isEmpty(mDevice.getControlId())) {
            // Without a control id, the single center switch is shown and the control button pair
            // is hidden. With one, the pair is shown instead and its on and off buttons are kept
            // for initPowerStateView.
            mPowerStateView = mPropertiesLayout.findViewById(R.id.center_layout);
            mPowerStateView.setVisibility(View.VISIBLE);
            mPropertiesLayout.findViewById(R.id.control_center_layout).setVisibility(View.GONE);
        } else {
            mPowerStateView = mPropertiesLayout.findViewById(R.id.control_center_layout);
            // mBtnTurnOn and mBtnTurnOff are assigned only here, so they stay unset for devices
            // without a control id.
            mBtnTurnOn = mPowerStateView.findViewById(R.id.btn_turn_on);
            mBtnTurnOff = mPowerStateView.findViewById(R.id.btn_turn_off);

            mPowerStateView.setVisibility(View.VISIBLE);
            mPropertiesLayout.findViewById(R.id.center_layout).setVisibility(View.GONE);
        }

        mModeView = mPropertiesLayout.findViewById(R.id.property_mode);
        mWindSpeedView = mPropertiesLayout.findViewById(R.id.property_windspeed);

        tvArea = mPropertiesLayout.findViewById(R.id.tv_group);
        tvOnlineState = mPropertiesLayout.findViewById(R.id.tv_online_state);
        return view;
    }

    /**
     * 初始化属性
     */
    private void initProperty() {
        // 电源开关
        powerStateProperty = mDevice.getProperty("0101");
        // 模式
        modeProperty = mDevice.getProperty("0304");
        // 风速
        windSpeedProperty = mDevice.getProperty("0305");
    }

    /**
     * 刷新顶部属性的view
     */
    private void freshTopPropertyView() {

        // Each text is refreshed only when its property exists and has value definitions; the
        // device's current value is then looked up among the enum items.
        if (modeProperty != null && modeProperty.getPropertyValues() != null) {
            freshCurrMode(modeProperty.getDeviceProperty().getValue());
        }

        if (windSpeedProperty != null && windSpeedProperty.getPropertyValues() != null) {
            freshCurrWindSpeed(windSpeedProperty.getDeviceProperty().getValue());
        }
    }

    /**
     * 刷新模式的属性
     *
     */
    private void freshCurrMode(String currModeKey) {
        // Finds the enum item whose key equals currModeKey and shows its text, or its value when
        // the text is empty; e.g. key "2" with empty text and value "Auto" shows Auto. With no
        // match the label keeps its old text.
        if (modeProperty == null || modeProperty.getPropertyValues() == null) {
            return;
        }
        List<PropertyEnumItem> propertyEnumItems = modeProperty.getPropertyValues().getPropertyEnumItems();
        for (int i = 0; i < propertyEnumItems.size(); i++) {
            PropertyEnumItem itemValue = propertyEnumItems.get(i);
            if (StringUtil.isEqual(itemValue.getEnumKey(), currModeKey)) {
                tvMode.setText(StringUtil.isEmpty(itemValue.getEnumText()) ? itemValue.getEnumValue() : itemValue.getEnumText());
                return;
            }
        }
    }

    /**
     * 刷新风速
     *
     */
    private void freshCurrWindSpeed(String currWindSpeedValue) {
        // Same lookup as freshCurrMode, applied to the speed property and tvWindSpeed.
        if (windSpeedProperty == null || windSpeedProperty.getPropertyValues() == null) {
            return;
        }
        List<PropertyEnumItem> propertyEnumItems = windSpeedProperty.getPropertyValues().getPropertyEnumItems();
        for (int i = 0; i < propertyEnumItems.size(); i++) {
            PropertyEnumItem itemValue = propertyEnumItems.get(i);
            if (StringUtil.isEqual(itemValue.getEnumKey(), currWindSpeedValue)) {
                tvWindSpeed.setText(StringUtil.isEmpty(itemValue.getEnumText()) ? itemValue.getEnumValue() : itemValue.getEnumText());
                return;
            }
        }
    }


    /**
     * 初始化电源开关按钮
     */
    @Override
    protected void initPowerStateView() {

        // Nothing is built when the device lacks the power property or the layout has no power
        // view.
        if (powerStateProperty == null || mPowerStateView == null) {
            return;
        }

        TurnOnOffPropertyBuilder builder = new TurnOnOffPropertyBuilder(getContext())
                // 设备信息
                .setDevice(mDevice)
                // 状态是否禁用
                .setDisabled(!mDevice.online())
                // 属性
                .setProperty(powerStateProperty)
                .setRootView(mPowerStateView)
                // 属性改变后的回调
                .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {

                    //当电源有变化的刷新面板的可用性
                    @Override
                    public void onValueChange(PropertyChangeValue value) {

                        // isOn is true when the new value equals the property's defined on value.
                        if (powerStateProperty.getPropertyValues() != null) {
                            boolean isOn = powerStateProperty.getPropertyValues().getStateOn().equals(value.getPropertyValue());


                            // 刷新相应电源关闭和开启信息
                            for (int i = 0; i < propertyPickerViews.size(); i++) {
                                // Every registered picker, this power toggle included, gets the
                                // new power state and is passed the power property id and new
                                // value through freshServiceView.
                                BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                                pickerView.onPowerStateChange(isOn);
                                pickerView.freshServiceView(powerStateProperty.getId(), value.getPropertyValue());
                            }

                            // 刷新电源
                            resetControlPowerButtons(isOn);

                        }
                    }
                });
        // Control devices switch power through the two buttons, which are handed to the builder
        // and set to the device's current power state before build.
        if (!StringUtil.isEmpty(mDevice.getControlId())) {
            builder.setTurnOnBtn(mBtnTurnOn).setTurnOffBtn(mBtnTurnOff);
            resetControlPowerButtons(mDevice.powerStateOn());
        }

        turnOnOffPropertyPickerView = builder.build();

        if (turnOnOffPropertyPickerView != null) {
            propertyPickerViews.add(turnOnOffPropertyPickerView);
        }
    }




    /**
     * 初始化页面布局信息
     */
    private void initView() {

        //刷新顶部view
        freshTopPropertyView();

        //电源状态按钮
        initPowerStateView();

        //模式按钮
        boolean initDisable = true;

        // Pickers start enabled only when the device is online and either has no power property or
        // is powered on; e.g. an online unit that is switched off starts with mode and speed
        // disabled.
        if (mDevice.online() && (powerStateProperty == null || mDevice.powerStateOn())) {
            // 判断当前是否是在线并且当前时开机状态
            initDisable = false;
        }


        // Mode and speed use the text-and-image button style. Choosing a value updates the top
        // label first, then calls checkServiceWithCommand with the property id and the chosen
        // value.
        if (modeProperty != null && mModeView != null) {
            modeEnumPropertyPickerView = new EnumPropertyBuilder(getContext())
                    // 设置当前设备信息
                    .setDevice(mDevice)
                    // 是否禁用
                    .setDisabled(initDisable)
                    // 设置枚举显示类型
                    .setEnumViewType(PropertyBuildOptions.TEXT_IMAGE_BUTTON)
                    // 设置属性
                    .setProperty(modeProperty)
                    // 设置属性布局显示
                    .setRootView(mModeView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue value) {
                            // 刷新当前模式
                            freshCurrMode(value.getPropertyValue());
                            checkServiceWithCommand(modeProperty.getId(), value.getPropertyValue());

                        }
                    })
                    .build();

            // A null build result is left out of propertyPickerViews, so it gets no power-state
            // changes.
            if (modeEnumPropertyPickerView != null) {
                propertyPickerViews.add(modeEnumPropertyPickerView);
            }
        }

        // 设置风速
        if (windSpeedProperty != null && mWindSpeedView != null) {
            windSpeedEnumPropertyPickerView = new EnumPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(initDisable)
                    .setEnumViewType(PropertyBuildOptions.TEXT_IMAGE_BUTTON)
                    .setProperty(windSpeedProperty)
                    .setRootView(mWindSpeedView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue value) {
                            // 刷新当前风速
                            freshCurrWindSpeed(value.getPropertyValue());
                            checkServiceWithCommand(windSpeedProperty.getId(), value.getPropertyValue());
                        }
                    })
                    .build();
            if (windSpeedEnumPropertyPickerView != null) {
                propertyPickerViews.add(windSpeedEnumPropertyPickerView);
            }
        }


        // 初始化属性
        LinkedHashMap<String, AppProductServiceGroup> productServiceGroups = mDevice.getProductServiceGroups();
        // When getProductServiceGroups returns null, no service views are added.
        if (productServiceGroups != null) {
            for (Map.Entry<String, AppProductServiceGroup> entry : productServiceGroups.entrySet()) {
                AppProductServiceGroup serviceGroup = entry.getValue();
                // The group keyed "0101", the id also used for the power property, is skipped
                // because power has its own view. Every other group gets an enum service view,
                // disabled by the same rule as the pickers.
                if (!"0101".equals(entry.getKey())) {
                    addEnumServiceView(serviceGroup, initDisable, true);
                }
            }
        }


    }


}
