/*
 * Detail screen for a light controlled through a power switch and service groups. createRootView
 * reuses one list layout as both mPropertiesLayout and mOtherPropertiesLayout, and picks the
 * centre toggle or explicit on and off buttons depending on whether the device has a control id.
 * initPowerStateView always builds a power picker for the "0101" property and keeps it in
 * powerStatePickerView. It adds a second picker on the centre image when the device has exactly
 * one property and no control id. initView then adds enum service views for every service group
 * except "0101"; no views are built here for other device properties.
 */
package com.solrarix.iot.homepro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.builder.TurnOnOffPropertyBuilder;
import com.solrarix.iot.homepro.entity.PropertyChangeValue;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.TurnOnOffPropertyPickerView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FragmentDetailOnOffLight extends BaseFragmentDetail {

    LinearLayout mPropertiesLayout;//属性列表

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater,container,savedInstanceState);
        initView();
        return mView;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_detail_onoff_light, container,false);
        // Both fields point to the same LinearLayout, so views added to the "other properties"
        // area land in the main property list.
        mOtherPropertiesLayout = mPropertiesLayout = (LinearLayout) rootView.findViewById(R.id.properties_layout);
        // This first lookup is replaced in both branches below, so mPowerStateView always ends up
        // as either center_layout or control_center_layout.
        mPowerStateView = mPropertiesLayout.findViewById(R.id.power_state_view);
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

        mCenterBtnView = rootView.findViewById(R.id.image_layout);
        mDeviceImageView = (ImageView) mCenterBtnView.findViewById(R.id.iv_device_image);
        tvArea = (TextView) mPropertiesLayout.findViewById(R.id.tv_group);
        tvOnlineState = (TextView) mPropertiesLayout.findViewById(R.id.tv_online_state);
        return rootView;
    }

    @Override
    protected void initPowerStateView() {
        if (mDevice == null) return;
        // There is no service-group fallback here: the result of getProperty goes straight to the
        // builder, with no null check.
        final AppProperty powerStateProperty = this.mDevice.getProperty("0101");

        TurnOnOffPropertyBuilder builder = new TurnOnOffPropertyBuilder(getContext())
                .setDevice(mDevice)
                .setDisabled(!mDevice.online())
                .setProperty(powerStateProperty)
                .setRootView(mPowerStateView)
                .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                    @Override
                    public void onValueChange(PropertyChangeValue propertyValue) {
                        if (powerStateProperty.getPropertyValues() != null) {
                            // The power is on only when the reported value equals the property's
                            // configured on-value. The new state then reaches every registered
                            // picker, the control buttons and the device image.
                            boolean isPowerStateOn = powerStateProperty.getPropertyValues().getStateOn().equals(propertyValue.getPropertyValue());
                            for (int i=0; i<propertyPickerViews.size(); i++) {
                                BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                                pickerView.onPowerStateChange(isPowerStateOn);
                                pickerView.freshServiceView(powerStateProperty.getId(), propertyValue.getPropertyValue());
                            }
                            resetControlPowerButtons(isPowerStateOn);
                            resetDeviceImage(isPowerStateOn);
                        }
                    }
                });
        // The power state is read once here and used both for the initial control-button state and
        // for the final image reset.
        final boolean isPowerStateOn = mDevice.powerStateOn();

        // The buttons are attached without null checks. createRootView looks them up whenever the
        // control id is non-empty, which is the same condition used here.
        if (!StringUtil.isEmpty(mDevice.getControlId())) {
            builder.setTurnOnBtn(mBtnTurnOn).setTurnOffBtn(mBtnTurnOff);
            resetControlPowerButtons(isPowerStateOn);
        }

        this.powerStatePickerView = builder.build();
        if (powerStatePickerView != null) {
            this.propertyPickerViews.add(powerStatePickerView);
        }

        Map<String, AppDeviceProperty> deviceProperties = mDevice.getProperties();
        // A centre-image picker is added only when the device has exactly one property and no
        // control id. Unlike the fan screen, no toggle images are supplied, and its callback
        // leaves the control buttons alone.
        if (deviceProperties.size() == 1 && StringUtil.isEmpty(mDevice.getControlId())) {
            TurnOnOffPropertyPickerView centerBtnViewPickerView = new TurnOnOffPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(!mDevice.online())
                    .setProperty(powerStateProperty)
                    .setRootView(mCenterBtnView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue propertyValue) {
                            if (powerStateProperty.getPropertyValues() != null) {
                                boolean isPowerStateOn = powerStateProperty.getPropertyValues().getStateOn().equals(propertyValue.getPropertyValue());
                                for (int i=0; i<propertyPickerViews.size(); i++) {
                                    BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                                    pickerView.onPowerStateChange(isPowerStateOn);
                                    pickerView.freshServiceView(powerStateProperty.getId(), propertyValue.getPropertyValue());
                                }
                                resetDeviceImage(isPowerStateOn);
                            }
                        }
                    })
                    .build();
            if (centerBtnViewPickerView != null) {
                this.propertyPickerViews.add(centerBtnViewPickerView);
            }
        }

        // The device image is reset to the power state read at the start of this method.
        resetDeviceImage(isPowerStateOn);
    }

    private void initView() {
        initPowerStateView();
        boolean isPowerStateOn = mDevice.powerStateOn();
        boolean disabled = false;
        // This check uses the device's own supportTurnOnOff rather than the fragment's. For
        // example, an online light that supports on/off and is switched off starts with its
        // service views disabled.
        if (!mDevice.online() || (mDevice.supportTurnOnOff() && !isPowerStateOn)) {
            disabled = true;
        }
        // Service groups are added in the map's insertion order. The power group "0101" is skipped
        // because its switch is already shown by the power picker.
        LinkedHashMap<String, AppProductServiceGroup> productServiceGroups = mDevice.getProductServiceGroups();
        if (productServiceGroups != null) {
            Set<Map.Entry<String, AppProductServiceGroup>> entries = productServiceGroups.entrySet();
            for (Map.Entry<String, AppProductServiceGroup> entry : entries) {
                AppProductServiceGroup productServiceGroup = entry.getValue();
                if (!"0101".equals(entry.getKey())) {
                    this.addEnumServiceView(productServiceGroup, disabled, true);
                }
            }
        }
    }
}
