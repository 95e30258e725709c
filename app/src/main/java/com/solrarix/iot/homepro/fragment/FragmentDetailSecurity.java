/*
 * Builds the detail screen for a security-type device and vibrates the phone when its "alarm" or
 * "tamper" property reports its on-state. onCreateView first gets the root from the base class,
 * which uses createRootView to inflate the common-device layout and pick the visible power-state
 * block. It then runs initView, which adds one row per displayable property to the
 * other-properties container. Read-only rows are built locally with a red "on" text colour; other
 * types go to the inherited builders. refreshDeviceProperty here refreshes no views and only
 * triggers the vibration.
 */
package com.solrarix.iot.homepro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.builder.ReadOnlyPropertyBuilder;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.property.ReadOnlyPropertyPickerView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 安防设备自定义
 * alarm和tamper报警时需要震动
 */

public class FragmentDetailSecurity extends BaseFragmentDetail {

    /**
     * Container holding the device image; assigned in createRootView.
     */
    View mCenterBtnView;
    LinearLayout mPropertiesLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView reads mDevice and views such as mOtherPropertiesLayout, so it runs only after
        // the base onCreateView has produced mView.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        return mView;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false; the caller attaches the returned root.
        View fragmentDetailCommonDevice = inflater.inflate(R.layout.fragment_detail_common_device, container, false);
        mPropertiesLayout = fragmentDetailCommonDevice.findViewById(R.id.properties_layout);
        mOtherPropertiesLayout = fragmentDetailCommonDevice.findViewById(R.id.other_properties_layout);

        mCenterBtnView = fragmentDetailCommonDevice.findViewById(R.id.image_layout);
        mDeviceImageView = mCenterBtnView.findViewById(R.id.iv_device_image);
        View powerStateLayout = mPropertiesLayout.findViewById(R.id.powerstate_layout);
        // One of three blocks is shown: the no-power-state block when switching is unsupported,
        // the turn-on/turn-off buttons when a controlId exists, otherwise the centre layout.
        // powerStateLayout is reassigned in the first case, so the area and online-state text
        // views below come from whichever block is visible.
        if (!supportTurnOnOff()) {//不支持控制开关
            powerStateLayout.setVisibility(View.GONE);
            powerStateLayout = mPropertiesLayout.findViewById(R.id.no_powerstate_layout);
            powerStateLayout.setVisibility(View.VISIBLE);
        } else {
            if (StringUtil.isEmpty(mDevice.getControlId())) {//没有controlId,显示中间布局
                mPowerStateView = powerStateLayout.findViewById(R.id.center_layout);
                mPowerStateView.setVisibility(View.VISIBLE);
                View view = powerStateLayout.findViewById(R.id.control_center_layout);
                view.setVisibility(View.GONE);
            } else {//有controlId,显示开关按钮布局
                mPowerStateView = powerStateLayout.findViewById(R.id.control_center_layout);
                mBtnTurnOn = mPowerStateView.findViewById(R.id.btn_turn_on);
                mBtnTurnOff = mPowerStateView.findViewById(R.id.btn_turn_off);
                mPowerStateView.setVisibility(View.VISIBLE);
                View view = powerStateLayout.findViewById(R.id.center_layout);
                view.setVisibility(View.GONE);
            }
        }

        tvArea = powerStateLayout.findViewById(R.id.tv_group);
        tvOnlineState = powerStateLayout.findViewById(R.id.tv_online_state);

        return fragmentDetailCommonDevice;
    }

    private void initView() {
        Log.d("点开详情页",mDevice.toString());
        //设置产品图
        boolean enablePowerState = mDevice.powerStateOn();
        // Rows are disabled when the device is offline, or when it supports switching and is
        // currently off. Example: online, switchable and off gives true; online with no switch
        // support gives false.
        boolean disablePowerState = false;
        if (!mDevice.online() || (supportTurnOnOff() && !enablePowerState)) {
            disablePowerState = true;
        }
        resetDeviceImage(enablePowerState);
        LinkedHashMap<String, AppDeviceProperty> properties = mDevice.getProperties();
        AppProperty property;
        // False only until the first property that is not skipped, so that row gets no divider and
        // each later row gets one. A property of an unhandled type still sets it to true.
        boolean lastHasShow = false;
        String mProductId = mDevice.getProductId();
        Log.d("点开详情页",mProductId);
        for (Map.Entry<String, AppDeviceProperty> map : properties.entrySet()) {
            property = mDevice.getProperty(map.getKey());
            if (property == null)
                continue;

            //开关属性不需要显示
            if ("0101".equals(property.getId())) {
                continue;
            }

            // Properties whose readWrite is "R" become read-only rows. Every other property is
            // dispatched by its product type, and types other than BOOL, ENUM, INT and FLOAT add
            // no view.
            if (property.getPropertyValues() != null && "R".equals(property.getPropertyValues().getReadWrite())) {//只读属性,单独显示，不作为控制
                addReadOnlyPropertyView(property, disablePowerState, lastHasShow);
                Log.d("点开详情页属性",property.toString());
            } else {//读写属性或者无定义的属性
                Log.d("点开详情页属性不进入的部分",property.toString());
                String propertyType = property.getProductProperty().getType();
                if ("BOOL".equals(propertyType)) {
                    addBoolPropertyView(property,disablePowerState,lastHasShow);
                }else if ("ENUM".equals(propertyType)) {
                    addEnumPropertyView(property,disablePowerState,lastHasShow);
                }else if ("INT".equals(propertyType) || "FLOAT".equals(propertyType)) {
                    addIntFloatPropertyView(property,disablePowerState,lastHasShow);
                }
            }
            lastHasShow = true;
        }
    }

    /**
     * 添加一个只读属性View
     *
     * @param property
     * @param disablePowerState
     * @param addDivide
     */
    @Override
    protected void addReadOnlyPropertyView(AppProperty property, boolean disablePowerState, boolean addDivide) {
        // Each row is a fixed dp_73-high RelativeLayout; the optional divider is inflated before
        // the read-only layout inside it.
        RelativeLayout rootView = new RelativeLayout(getContext());
        int imageBallHeight = getResources().getDimensionPixelSize(R.dimen.dp_73);
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageBallHeight));

        if (addDivide)
            View.inflate(getContext(), R.layout.property_divide_line, rootView);

        View.inflate(getContext(), R.layout.property_readonly_layout, rootView);

        // The change callback is empty because the row is display-only. The builder result is kept
        // only when non-null, but the row is added to the container either way.
        ReadOnlyPropertyPickerView propertyPickerView = new ReadOnlyPropertyBuilder(getContext())
                .setDevice(mDevice).setDisabled(disablePowerState).setProperty(property)
                .setRootView(rootView).setBoolOnTextColor(ContextCompat.getColor(
                        BaseApplication.getContext(), R.color.red_light)).setValueChangeCallback(cv -> {

        }).build();

        if (propertyPickerView != null)
            propertyPickerViews.add(propertyPickerView);
        mOtherPropertiesLayout.addView(rootView);
    }

    @Override
    protected void refreshDeviceProperty(String deviceId, String propertyId, String newValue) {
        if(mDevice == null)
            return;
        // Only "alarm" and "tamper" are checked, and the phone vibrates for 200 ms when the new
        // value equals the property's stateOn value. Example: stateOn "1" with newValue "1"
        // vibrates; newValue "0" does nothing.
        if ("alarm".equals(propertyId) || "tamper".equals(propertyId)) {
            AppProperty property = mDevice.getProperty(propertyId);
            if (property != null && property.getPropertyValues() != null) {
                String noticeValue = property.getPropertyValues().getStateOn();
                if (StringUtil.isEqual(noticeValue, newValue)) {
                    Vibrator vibrator = (Vibrator) BaseApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(200L);
                }
            }
        }
    }
}
