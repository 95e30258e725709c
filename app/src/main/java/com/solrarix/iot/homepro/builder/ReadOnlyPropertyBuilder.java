/*
 * Builds a read-only property display. Setters store the device, property, callback and the text
 * colours for boolean on and off states on one PropertyBuildOptions object. build() wraps a single
 * device into a list when none was given, then constructs a ReadOnlyPropertyPickerView. It returns
 * null after reporting any failure.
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
import com.solrarix.iot.homepro.view.property.ReadOnlyPropertyPickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 只读属性拾取器建造者模式
 *
 */
public class ReadOnlyPropertyBuilder {

    /**
     * Assigned only in the constructor and shared by every setter; build() passes this instance to
     * the view.
     */
    private PropertyBuildOptions propertyBuildOptions;


    public ReadOnlyPropertyBuilder(Context context){
        propertyBuildOptions = new PropertyBuildOptions();
        propertyBuildOptions.context = context;
    }

    /** 设备实体 */
    public ReadOnlyPropertyBuilder setDevice(AppDevice device) {
        propertyBuildOptions.device = device;
        return this;
    }

    /** 设备实体 */
    public ReadOnlyPropertyBuilder setDevices(List<AppDevice> devices) {
        propertyBuildOptions.devices = devices;
        return this;
    }

    /** 是否禁用 */
    public ReadOnlyPropertyBuilder setDisabled(boolean disabled) {
        this.propertyBuildOptions.disabled = disabled;
        return this;
    }

    /** 属性实体 */
    public ReadOnlyPropertyBuilder setProperty(AppProperty property) {
        propertyBuildOptions.property = property;
        return this;
    }

    /** 组别 */
    public ReadOnlyPropertyBuilder setRootView(View rootView) {
        propertyBuildOptions.rootView = rootView;
        return this;
    }

    /** 值变化回调 */
    public ReadOnlyPropertyBuilder setValueChangeCallback(BasePropertyPickerView.IValueChange valueChangeCallback) {
        propertyBuildOptions.valueChangeCallback = valueChangeCallback;
        return this;
    }

    /** bool类型开启时颜色 */
    public ReadOnlyPropertyBuilder setBoolOnTextColor(int boolOnTextColor){
        // The on and off colours are plain ints, stored as given with no default or conversion
        // applied by the builder.
        this.propertyBuildOptions.boolOnTextColor = boolOnTextColor;
        return this;
    }

    /** bool类型关闭时颜色 */
    public ReadOnlyPropertyBuilder setBoolOffTextColor(int boolOffTextColor){
        this.propertyBuildOptions.boolOffTextColor = boolOffTextColor;
        return this;
    }

    public ReadOnlyPropertyPickerView build(){
        ReadOnlyPropertyPickerView view = null;
        try{
            // Only a null list is filled. setDevice(a) alone gives [a], while a list from
            // setDevices is used as is and the device is not added.
            if (this.propertyBuildOptions.devices == null && this.propertyBuildOptions.device != null){
                this.propertyBuildOptions.devices = new ArrayList<>();
                this.propertyBuildOptions.devices.add(this.propertyBuildOptions.device);
            }
            view = new ReadOnlyPropertyPickerView(this.propertyBuildOptions);
        }catch (Throwable e){
            // Any Throwable is printed and reported through the application context, and callers
            // get null.
            e.printStackTrace();
            CrashManager.collectThrowable(BaseApplication.getContext(), e);
        }
        return view;
    }
}
