/*
 * Builds the detail screen for a light with two range sliders and a set of enum service views. One
 * slider is bound to property 0207 and drawn with the cold drawables; the other is bound to 0206
 * and drawn with the warm ones. Every service group except 0101 gets an enum service view.
 * createRootView inflates the layout, picks the power-state block and stores the two slider roots.
 * onCreateView then runs initView, which hands those roots to the builders. The sliders and
 * service views share one disabled rule, and each slider that gets built joins the inherited
 * propertyPickerViews list.
 */
package com.solrarix.iot.homepro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FragmentDetailTCFPLight extends BaseFragmentDetail {

    LinearLayout mPropertiesLayout;
    /**
     * Null until initColdWarmView builds them. They stay null if the device lacks property 0207 or
     * 0206, or if the builder returns null.
     */
    RangeSliderPropertyPickerView coldRangeSliderPropertyPickerView,warmRangeSliderPropertyPickerView;
    View mColdView,mWarmView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        // Runs only after the root view is in mView, so the fields it reads, such as mColdView and
        // mWarmView, are already assigned.
        initView();
        return mView;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        int layoutId = R.layout.fragment_detail_tcfp_light;
        View view = inflater.inflate(layoutId, container, false);

        mDeviceImageView = (ImageView) view.findViewById(R.id.iv_device_image);

        mPropertiesLayout = (LinearLayout) view.findViewById(R.id.properties_layout);
        mOtherPropertiesLayout = (LinearLayout) view.findViewById(R.id.other_properties_layout);

        View powerStateLayout = mPropertiesLayout.findViewById(R.id.powerstate_layout);

        // With no control id, the plain center_layout is the power-state view. Otherwise
        // control_center_layout is shown and its on and off buttons are bound, so mBtnTurnOn and
        // mBtnTurnOff stay unset in the first case. Exactly one of the two blocks ends up visible.
        if (StringUtil.isEmpty(mDevice.getControlId())) {
            mPowerStateView = powerStateLayout.findViewById(R.id.center_layout);
            mPowerStateView.setVisibility(View.VISIBLE);
            powerStateLayout.findViewById(R.id.control_center_layout).setVisibility(View.GONE);
        } else {
            mPowerStateView = powerStateLayout.findViewById(R.id.control_center_layout);
            mBtnTurnOn = mPowerStateView.findViewById(R.id.btn_turn_on);
            mBtnTurnOff = mPowerStateView.findViewById(R.id.btn_turn_off);
            mPowerStateView.setVisibility(View.VISIBLE);
            powerStateLayout.findViewById(R.id.center_layout).setVisibility(View.GONE);
        }
        tvArea = (TextView) powerStateLayout.findViewById(R.id.tv_group);
        tvOnlineState = (TextView) powerStateLayout.findViewById(R.id.tv_online_state);

        // These roots go to the slider builders; findViewById gives null if the layout lacks
        // either id.
        mColdView=mPropertiesLayout.findViewById(R.id.property_cold);
        mWarmView=mPropertiesLayout.findViewById(R.id.property_warm);
        return view;
    }

    private void initView() {

        initPowerStateView();
        initColdWarmView();

        // True when the device is offline, or when it supports on/off and is off. For example, an
        // online light with on/off support that is switched off gives true.
        boolean disabled = !mDevice.online() || (supportTurnOnOff() && !mDevice.powerStateOn());
        LinkedHashMap<String, AppProductServiceGroup> productServiceGroups = mDevice.getProductServiceGroups();
        if (productServiceGroups != null) {
            Set<Map.Entry<String, AppProductServiceGroup>> servicevalues = productServiceGroups.entrySet();
            // LinkedHashMap keeps insertion order, so service views are added in the device's
            // group order. Group 0101 gets no enum view.
            for (Map.Entry<String, AppProductServiceGroup> lhm : servicevalues) {
                if ("0101".equals(lhm.getKey())) {
                    continue;
                }
                AppProductServiceGroup productServiceGroup = lhm.getValue();
                addEnumServiceView(productServiceGroup, disabled, true);
            }
        }
    }

    private void initColdWarmView() {
        JSONObject powerOnCommandValue = mDevice.findPowerOnCommandValue();
        boolean powerStateOn = mDevice.powerStateOn();
        boolean disabled = !mDevice.online() || (supportTurnOnOff() && !powerStateOn);
        AppProperty coldProperty = mDevice.getProperty("0207");
        // Each slider gets its own SliderDrawable object, built even when its property is absent.
        PropertyBuildOptions.SliderDrawable sliderDrawable = new PropertyBuildOptions.SliderDrawable();
        sliderDrawable.progress = ContextCompat.getDrawable(BaseApplication.getContext(),R.drawable.seekbar_shape_cold);
        sliderDrawable.thumb =  ContextCompat.getDrawable(BaseApplication.getContext(),R.drawable.selector_thumb_cold);
        if (coldProperty != null) {
            // Moving the slider passes this property's id and the picked value to the inherited
            // checkServiceWithCommand.
            coldRangeSliderPropertyPickerView=new
                    RangeSliderPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setProperty(coldProperty)
                    .setRootView(mColdView)
                    .setSliderDrawable(sliderDrawable)
                    .setValueChangeCallback(value -> checkServiceWithCommand(coldProperty.getId(), value.getPropertyValue()))
                    .build();

            if(coldRangeSliderPropertyPickerView!=null){
                // While the device is off, a non-empty value stored under this property id in the
                // power-on command replaces the shown value. For example, with the light off and
                // that JSON holding a 0207 entry, the cold slider shows that entry.
                if(powerOnCommandValue!=null&&!powerStateOn){
                    String tmpColdValue = powerOnCommandValue.getString(coldProperty.getId());
                    if(!StringUtil.isEmpty(tmpColdValue)){
                        coldRangeSliderPropertyPickerView.setPropertyValue(tmpColdValue);
                    }
                }
                // Registered only when the builder returned a picker.
                propertyPickerViews.add(coldRangeSliderPropertyPickerView);
            }
        }

        // Repeats the cold steps for property 0206, with its own drawables and picker field.
        AppProperty warmProperty = mDevice.getProperty("0206");
        PropertyBuildOptions.SliderDrawable warmSliderDrawable = new PropertyBuildOptions.SliderDrawable();
        warmSliderDrawable.progress = ContextCompat.getDrawable(BaseApplication.getContext(),R.drawable.seekbar_shape_warm);
        warmSliderDrawable.thumb =  ContextCompat.getDrawable(BaseApplication.getContext(),R.drawable.selector_thumb_warm);
        if (warmProperty != null) {
            warmRangeSliderPropertyPickerView=new
                    RangeSliderPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setProperty(warmProperty)
                    .setRootView(mWarmView)
                    .setSliderDrawable(warmSliderDrawable)
                    .setValueChangeCallback(value -> checkServiceWithCommand(warmProperty.getId(), value.getPropertyValue()))
                    .build();

            if(warmRangeSliderPropertyPickerView!=null){
                if(powerOnCommandValue!=null&&!powerStateOn){
                    String tmpWarmValue = powerOnCommandValue.getString(warmProperty.getId());
                    if(!StringUtil.isEmpty(tmpWarmValue)){
                        warmRangeSliderPropertyPickerView.setPropertyValue(tmpWarmValue);
                    }
                }
                propertyPickerViews.add(warmRangeSliderPropertyPickerView);
            }
        }
    }
}
