/*
 * Shows a detail page for a single dimmable light: a power control, a slider for the property
 * under "0201", and the device's remaining service groups. Controls are disabled when the device
 * is offline, or when it supports on/off and is off. While the light is off, the slider shows the
 * value the device's power-on command would set, if that command holds one for this property.
 */
package com.solrarix.iot.homepro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.builder.RangeSliderPropertyBuilder;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.property.RangeSliderPropertyPickerView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 详情中的单路调光灯
 */
public class FragmentDetailBrightnessLight extends BaseFragmentDetail {
    LinearLayout mPropertiesLayout;
    View mBrightnessView;
    RangeSliderPropertyPickerView rangeSliderPropertyPickerView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        return mView;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_detail_brightness_light, container, false);
        mDeviceImageView = view.findViewById(R.id.iv_device_image);
        mPropertiesLayout = view.findViewById(R.id.properties_layout);
        mOtherPropertiesLayout = view.findViewById(R.id.other_properties_layout);
        // The power row lives in powerstate_layout, and its area and online labels are read from
        // there too.
        View powerstateView = mPropertiesLayout.findViewById(R.id.powerstate_layout);
        // With no control id, the plain center switch is shown and the control layout is hidden.
        // Otherwise the control layout is shown and its on and off buttons are kept.
        if (StringUtil.isEmpty(mDevice.getControlId())) {
            mPowerStateView = powerstateView.findViewById(R.id.center_layout);
            mPowerStateView.setVisibility(View.VISIBLE);
            powerstateView.findViewById(R.id.control_center_layout).setVisibility(View.GONE);
        } else {
            mPowerStateView = powerstateView.findViewById(R.id.control_center_layout);
            mBtnTurnOn = mPowerStateView.findViewById(R.id.btn_turn_on);
            mBtnTurnOff = mPowerStateView.findViewById(R.id.btn_turn_off);
            mPowerStateView.setVisibility(View.VISIBLE);
            powerstateView.findViewById(R.id.center_layout).setVisibility(View.GONE);
        }
        // After either branch, mPowerStateView is pointed at power_state_view, so that is the view
        // later power code gets. The visibility set in the branch, and any buttons found there,
        // remain in place.
        mPowerStateView = powerstateView.findViewById(R.id.power_state_view);
        tvArea = powerstateView.findViewById(R.id.tv_group);// 区域
        tvOnlineState = powerstateView.findViewById(R.id.tv_online_state);// 在线状态
        mBrightnessView = mPropertiesLayout.findViewById(R.id.property_brightness);// 亮度的父布局
        return view;
    }

    private void initView() {
        // 电源开关
        initPowerStateView();
        // This may be null when the device has no power-on command. It is read below only when it
        // is non-null and the device is off.
        JSONObject powerOnCommand = mDevice.findPowerOnCommandValue();
        // 当前设备电源状态
        boolean powerStateOn = mDevice.powerStateOn();
        boolean disabled = !mDevice.online() || (supportTurnOnOff() && !powerStateOn);
        // 根据电源状态调整设备图片
        resetDeviceImage(powerStateOn);
        // 渲染亮度属性
        AppProperty property = mDevice.getProperty("0201");
        if (property != null) {
            // The progress and thumb drawables give the slider its styling and are loaded with the
            // application context.
            PropertyBuildOptions.SliderDrawable sliderDrawable = new PropertyBuildOptions.SliderDrawable();
            sliderDrawable.progress = ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.seekbar_shape_brightness);
            sliderDrawable.thumb = ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.selector_thumb_brightness);
            rangeSliderPropertyPickerView = new RangeSliderPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setProperty(property)
                    .setRootView(mBrightnessView)
                    .setSliderDrawable(sliderDrawable)// 设置滑动条的样式
                    .setValueChangeCallback(changeValue -> {
                        // A slider change goes straight to checkServiceWithCommand with the
                        // property id, because this page has no summary text to refresh.
                        checkServiceWithCommand(property.getId(), changeValue.getPropertyValue());
                    })
                    .build();
            if (rangeSliderPropertyPickerView != null) {
                // For example, if the light is off and the command JSON maps this property id to
                // "60", the slider shows 60. A missing or empty entry leaves the value the builder
                // set.
                if (powerOnCommand != null && !powerStateOn) {
                    // 未开机时显示开机指令中的属性值
                    String prePowerOnValue = powerOnCommand.getString(property.getId());
                    if (!StringUtil.isEmpty(prePowerOnValue)) {
                        rangeSliderPropertyPickerView.setPropertyValue(prePowerOnValue);
                    }
                }
                propertyPickerViews.add(rangeSliderPropertyPickerView);
            }
        }
        // 渲染其他服务
        LinkedHashMap<String, AppProductServiceGroup> groups = mDevice.getProductServiceGroups();
        // The remaining service groups are added in the map's insertion order, skipping the group
        // keyed "0101".
        if (groups != null) {
            Iterator<Map.Entry<String, AppProductServiceGroup>> iterator = groups.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, AppProductServiceGroup> next = iterator.next();
                AppProductServiceGroup group = next.getValue();
                if ("0101".equals(next.getKey())) {// 电源
                    continue;
                }
                addEnumServiceView(group, disabled,true);
            }
        }
    }
}
