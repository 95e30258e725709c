/*
 * Builds a numeric input picker. Setters store the device, property, limits, step and callbacks on
 * one PropertyBuildOptions object. build() wraps a single device into a list when none was given,
 * then passes the options to a NumberBoxPropertyPickerView. Failures are reported and make build()
 * return null.
 */
package com.solrarix.iot.homepro.builder;

import android.content.Context;
import android.view.View;

import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.CrashManager;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.NumberBoxPropertyPickerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 数字输入框属性拾取器建造者模式
 *
 */
public class NumberBoxPropertyBuilder {

    /**
     * The single options object shared by all setters; build() hands this same instance to the
     * view.
     */
    private final PropertyBuildOptions propertyBuildOptions;


    /**
     * The context goes into the options for the view; error reporting in build() uses the
     * application context instead.
     */
    public NumberBoxPropertyBuilder(Context context){
        propertyBuildOptions = new PropertyBuildOptions();
        propertyBuildOptions.context = context;
    }

    /** 设备实体 */
    public NumberBoxPropertyBuilder setDevice(AppDevice device) {
        propertyBuildOptions.device = device;
        return this;
    }

    /** 设备实体 */
    public NumberBoxPropertyBuilder setDevices(List<AppDevice> devices) {
        propertyBuildOptions.devices = devices;
        return this;
    }

    /** 是否禁用 */
    public NumberBoxPropertyBuilder setDisabled(boolean disabled) {
        this.propertyBuildOptions.disabled = disabled;
        return this;
    }

    /** 属性实体 */
    public NumberBoxPropertyBuilder setProperty(AppProperty property) {
        propertyBuildOptions.property = property;
        return this;
    }

    /** 组别 */
    public NumberBoxPropertyBuilder setRootView(View rootView) {
        propertyBuildOptions.rootView = rootView;
        return this;
    }

    /** 值变化回调 */
    public NumberBoxPropertyBuilder setValueChangeCallback(BasePropertyPickerView.IValueChange valueChangeCallback) {
        propertyBuildOptions.valueChangeCallback = valueChangeCallback;
        return this;
    }

    /** 自定义滑块drawable */
    public NumberBoxPropertyBuilder setSliderDrawable(PropertyBuildOptions.SliderDrawable sliderDrawable) {
        this.propertyBuildOptions.sliderDrawable = sliderDrawable;
        return this;
    }

    /** 最小阈值 */
    public NumberBoxPropertyBuilder setMin(BigDecimal min){
        // min, max and step are stored as given. The builder neither checks min against max nor
        // rejects a null or zero step.
        this.propertyBuildOptions.min = min;
        return this;
    }

    /** 最大阈值 */
    public NumberBoxPropertyBuilder setMax(BigDecimal max){
        this.propertyBuildOptions.max = max;
        return this;
    }

    /** 步进值 */
    public NumberBoxPropertyBuilder setStep(BigDecimal step){
        this.propertyBuildOptions.step = step;
        return this;
    }

    public NumberBoxPropertyPickerView build(){
        NumberBoxPropertyPickerView view = null;
        try{
            // Only a null list is filled. setDevice(a) alone gives [a], while a list from
            // setDevices, even an empty one, is kept and the device is not added.
            if (this.propertyBuildOptions.devices == null && this.propertyBuildOptions.device != null){
                this.propertyBuildOptions.devices = new ArrayList<>();
                this.propertyBuildOptions.devices.add(this.propertyBuildOptions.device);
            }
            view = new NumberBoxPropertyPickerView(this.propertyBuildOptions);
        }catch (Throwable e){
            // Any Throwable is printed and reported through the application context, and the
            // method falls through to return null.
            e.printStackTrace();
            CrashManager.collectThrowable(BaseApplication.getContext(), e);
        }
        return view;
    }
}
