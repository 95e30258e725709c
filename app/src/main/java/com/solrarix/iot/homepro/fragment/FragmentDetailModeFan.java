/*
 * Builds the detail screen for a device with a power switch plus other properties and service
 * groups. createRootView picks one of three power layouts: a no-power block when on/off is
 * unsupported, a single centre toggle when the device has no control id, or separate on and off
 * buttons when it has one. initView first runs initPowerStateView, which binds a
 * TurnOnOffPropertyPickerView to the "0101" property or, if that property is absent, to the "0101"
 * service group. Its callbacks push each new power state to the pickers held in
 * propertyPickerViews at that moment, then update the control buttons and the device image.
 * initView then adds one view per remaining property, chosen by read/write mode and type, and one
 * enum service view per remaining service group. All of these start disabled when the device is
 * offline or switched off.
 */
package com.solrarix.iot.homepro.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.AppProductService;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.builder.TurnOnOffPropertyBuilder;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.PropertyChangeValue;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.TurnOnOffPropertyPickerView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FragmentDetailModeFan extends BaseFragmentDetail{

    LinearLayout mPropertiesLayout;//属性列表
    View mCenterBtnView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater,container,savedInstanceState);
        initView();
        return mView;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_detail_mode_fan, container,false);
        mPropertiesLayout = (LinearLayout) rootView.findViewById(R.id.properties_layout);
        mOtherPropertiesLayout = (LinearLayout) rootView.findViewById(R.id.other_properties_layout);
        mCenterBtnView = rootView.findViewById(R.id.image_layout);
        mDeviceImageView = (ImageView) mCenterBtnView.findViewById(R.id.iv_device_image);

        // When on/off is unsupported, the normal block is hidden and no_powerstate_layout is shown
        // in its place. tvArea and tvOnlineState are then read from whichever block ended up
        // visible.
        View mPowerStateLayout = mPropertiesLayout.findViewById(R.id.powerstate_layout);
        if (!this.supportTurnOnOff()) {//不支持开关机
            mPowerStateLayout.setVisibility(View.GONE);
            mPowerStateLayout = mPropertiesLayout.findViewById(R.id.no_powerstate_layout);
            mPowerStateLayout.setVisibility(View.VISIBLE);
        } else {
            // With an empty control id only the centre toggle is used and the turn-on and turn-off
            // buttons are never looked up here, which is why initPowerStateView checks them for
            // null.
            if (StringUtil.isEmpty(mDevice.getControlId())) {
                mPowerStateView = mPowerStateLayout.findViewById(R.id.center_layout);
                mPowerStateView.setVisibility(View.VISIBLE);
                mPowerStateLayout.findViewById(R.id.control_center_layout).setVisibility(View.GONE);
            } else {
                mPowerStateView = mPowerStateLayout.findViewById(R.id.control_center_layout);
                mBtnTurnOn = mPowerStateView.findViewById(R.id.btn_turn_on);
                mBtnTurnOff = mPowerStateView.findViewById(R.id.btn_turn_off);
                mPowerStateView.setVisibility(View.VISIBLE);
                mPowerStateLayout.findViewById(R.id.center_layout).setVisibility(View.GONE);
            }
        }
        tvArea = (TextView) mPowerStateLayout.findViewById(R.id.tv_group);
        tvOnlineState = (TextView) mPowerStateLayout.findViewById(R.id.tv_online_state);
        return rootView;
    }

    @Override
    protected void initPowerStateView() {
        if (mDevice == null) return;
        // The property path takes priority; the "0101" service group is consulted only when the
        // device has no "0101" property.
        final AppProperty powerStateProperty = this.mDevice.getProperty("0101");
        if (powerStateProperty != null) {
            TurnOnOffPropertyBuilder builder = new TurnOnOffPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(!mDevice.online())
                    .setProperty(powerStateProperty)
                    .setRootView(mPowerStateView)
                    .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                        @Override
                        public void onValueChange(PropertyChangeValue propertyValue) {
                            if (powerStateProperty.getPropertyValues() != null) {
                                // The power is on only when the reported value equals the
                                // property's configured on-value; any other string counts as off.
                                // For example, if getStateOn() returns "1", then "1" means on and
                                // "0" means off. Each picker also gets freshServiceView with the
                                // power property id so its service views can follow the change.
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

            // The explicit buttons are attached only when a control id exists and both buttons
            // were found; they are drawn at once from the device's current power state.
            if (!StringUtil.isEmpty(mDevice.getControlId()) && mBtnTurnOn != null && mBtnTurnOff != null) {
                builder.setTurnOnBtn(mBtnTurnOn).setTurnOffBtn(mBtnTurnOff);
                resetControlPowerButtons(mDevice.powerStateOn());
            }

            TurnOnOffPropertyPickerView propertyPickerView = builder.build();
            if (propertyPickerView != null) {
                this.propertyPickerViews.add(propertyPickerView);
            }

            // A second picker on the centre image is added only when power is the device's only
            // property and there is no control id. It swaps between two drawables for on and off.
            // Its callback leaves the control buttons alone because none exist in this layout.
            if (this.mDevice.isOnlyPowerStateProperty() && StringUtil.isEmpty(mDevice.getControlId())) {
                PropertyBuildOptions.ToggleImage toggleImage = new PropertyBuildOptions.ToggleImage();
                Bitmap onImage = BitmapFactory.decodeResource(getResources(), R.drawable.image_home);
                Bitmap offImage = BitmapFactory.decodeResource(getResources(), R.drawable.light_off);
                toggleImage.onImage = onImage;
                toggleImage.offImage = offImage;

                TurnOnOffPropertyPickerView centerBtnViewPickerView = new TurnOnOffPropertyBuilder(getContext())
                        .setDevice(mDevice)
                        .setDisabled(!mDevice.online())
                        .setProperty(powerStateProperty)
                        .setRootView(mCenterBtnView)
                        .setDeviceImage((ImageView) mCenterBtnView.findViewById(R.id.iv_device_image))
                        .setToggleImage(toggleImage)
                        .setValueChangeCallback(new BasePropertyPickerView.IValueChange() {
                            @Override
                            public void onValueChange(PropertyChangeValue propertyValue) {
                                if (powerStateProperty.getPropertyValues() != null) {
                                    boolean isPowerStateOn = powerStateProperty.getPropertyValues().getStateOn().equals(propertyValue.getPropertyValue());
                                    for (int i = 0; i < propertyPickerViews.size(); i++) {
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
        } else {
            AppProductServiceGroup powerStateProductServiceGroup = mDevice.getServiceGroup("0101");
            if (powerStateProductServiceGroup != null) {
                TurnOnOffPropertyBuilder builder = new TurnOnOffPropertyBuilder(getContext())
                        .setDevice(mDevice)
                        .setDisabled(!mDevice.online())
                        .setServiceGroup(powerStateProductServiceGroup)
                        .setRootView(mPowerStateView)
                        .setServiceChangeCallback(new BasePropertyPickerView.IServiceChange() {
                            @Override
                            public void onServiceChange(AppProductService productService, String propertyValue) {
                                if (productService != null) {
                                    // On the service-group path the power state is on only for the
                                    // exact string "true"; any other value, including null, counts
                                    // as off.
                                    boolean isPowerStateOn = "true".equals(propertyValue);

                                    //开启时，按服务值刷新各属性
                                    JSONObject serviceValue = productService.getServiceValue();
                                    if (serviceValue != null && isPowerStateOn) {
                                        Set<String> pids = serviceValue.keySet();
                                        Iterator<String> it = pids.iterator();
                                        while (it.hasNext()) {
                                            try {
                                                String key = it.next();
                                                String value = serviceValue.getString(key);
                                                checkServiceChange(key, value);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Pickers learn the power state only after the per-key service
                                    // values have been applied.
                                    for (int i=0; i<propertyPickerViews.size(); i++) {
                                        propertyPickerViews.get(i).onPowerStateChange(isPowerStateOn);
                                    }
                                    resetControlPowerButtons(isPowerStateOn);
                                    resetDeviceImage(isPowerStateOn);
                                }
                            }
                        });

                if (!StringUtil.isEmpty(mDevice.getControlId()) && mBtnTurnOn != null && mBtnTurnOff != null) {
                    builder.setTurnOnBtn(mBtnTurnOn).setTurnOffBtn(mBtnTurnOff);
                    resetControlPowerButtons(mDevice.powerStateOn());
                }

                TurnOnOffPropertyPickerView propertyPickerView = builder.build();
                // Unlike the property path, the built picker is added to the list without a null
                // check.
                this.propertyPickerViews.add(propertyPickerView);
            } else {
                // With neither a power property nor a power service group, the centre toggle and
                // its right-hand divider are hidden, both found directly in mPropertiesLayout.
                View powerStateView = this.mPropertiesLayout.findViewById(R.id.center_layout);
                View dividerLineV = mPropertiesLayout.findViewById(R.id.divider_line_right);
                powerStateView.setVisibility(View.GONE);
                dividerLineV.setVisibility(View.GONE);
            }
        }

        // The device image is set from the stored power state after all wiring; initView repeats
        // this.
        resetDeviceImage(mDevice.powerStateOn());
    }

    private void initView() {
        initPowerStateView();

        boolean isPowerStateOn = mDevice.powerStateOn();
        // A view starts disabled when the device is offline, or when it supports on/off and is
        // currently off. For example, an online device that is switched off is disabled, while an
        // online device without on/off support is never disabled by its power state.
        boolean disabled = false;
        if (!mDevice.online() || (supportTurnOnOff() && !isPowerStateOn)) {
            disabled = true;
        }
        resetDeviceImage(isPowerStateOn);

        Map<String, AppDeviceProperty> deviceProperties = mDevice.getProperties();
        String propertyId;
        AppProperty property;
        // This is false only until the first view is added; types that are skipped do not change
        // it.
        boolean hasPropertyView = false;
        for (Map.Entry<String,AppDeviceProperty> entryProperty : deviceProperties.entrySet()) {
            propertyId = entryProperty.getKey();
            // Keys from getProperties are resolved through getProperty. The loop then uses the
            // returned property, its product property and its value metadata without null checks.
            property = this.mDevice.getProperty(propertyId);
            // The power property is skipped because initPowerStateView already gave it a view.
            if ("0101".equals(property.getId())) continue;
            String type = property.getProductProperty().getType();
            // The read-only check comes before the type check, so a read-only BOOL, INT, FLOAT or
            // ENUM property gets a read-only view.
            if (StringUtil.isEqual("R", property.getPropertyValues().getReadWrite())) {//只读
                this.addReadOnlyPropertyView(property, disabled, hasPropertyView);
            } else if ("BOOL".equals(type)) {//布尔
                this.addBoolPropertyView(property, disabled, hasPropertyView);
            } else if ("INT".equals(type) || "FLOAT".equals(type)) {//数字
                this.addIntFloatPropertyView(property, disabled, hasPropertyView);
            } else if ("ENUM".equals(type)) {//枚举
                this.addEnumPropertyView(property,disabled,hasPropertyView);
            } else {
                // Any other type gets no view, and continue skips setting hasPropertyView.
                continue;
            }
            hasPropertyView = true;
        }

        // Groups are visited in the map's insertion order, and the "0101" power group is skipped.
        // The last argument to addEnumServiceView is always true here, unlike the property loop.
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
