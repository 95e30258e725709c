/*
 * Collects settings for a colour and brightness picker on one PropertyBuildOptions object and
 * hands that object to a CbRadiusPropertyPickerView in build(). Each setter writes one field and
 * returns the builder, so calls can be chained in any order, and only build() reads the fields
 * back. build() turns a lone device into a one-element device list before constructing the view.
 * Any failure is reported and makes build() return null.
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
import com.solrarix.iot.homepro.view.property.CbRadiusPropertyPickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 彩色半径属性拾取器建造者模式
 *
 */
public class CbRadiusPropertyBuilder {

    /**
     * Created once in the constructor and shared by every setter. build() passes this same
     * instance to the view, so a second build() sees whatever the first one added.
     */
    private final PropertyBuildOptions propertyBuildOptions;


    /**
     * The context is stored in the options for the view; build() reports errors through the
     * application context instead.
     */
    public CbRadiusPropertyBuilder(Context context){
        propertyBuildOptions = new PropertyBuildOptions();
        propertyBuildOptions.context = context;
    }

    /** 设备实体 */
    public CbRadiusPropertyBuilder setDevice(AppDevice device) {
        propertyBuildOptions.device = device;
        return this;
    }

    /** 设备实体 */
    public CbRadiusPropertyBuilder setDevices(List<AppDevice> devices) {
        propertyBuildOptions.devices = devices;
        return this;
    }

    /** 是否禁用 */
    public CbRadiusPropertyBuilder setDisabled(boolean disabled) {
        this.propertyBuildOptions.disabled = disabled;
        return this;
    }

    /** 值变化回调 */
    public CbRadiusPropertyBuilder setValueChangeCallback(BasePropertyPickerView.IValueChange valueChangeCallback) {
        propertyBuildOptions.valueChangeCallback = valueChangeCallback;
        return this;
    }

    /** 自定义滑块drawable */
    public CbRadiusPropertyBuilder setSliderDrawable(PropertyBuildOptions.SliderDrawable sliderDrawable) {
        this.propertyBuildOptions.sliderDrawable = sliderDrawable;
        return this;
    }

    /** 组别 */
    public CbRadiusPropertyBuilder setRootView(View rootView) {
        propertyBuildOptions.rootView = rootView;
        return this;
    }

    /** 亮度高值在左侧 */
    public CbRadiusPropertyBuilder setLeftHigh(boolean leftHigh){
        this.propertyBuildOptions.leftHigh = leftHigh;
        return this;
    }

    /** 当前的颜色值 */
    public CbRadiusPropertyBuilder setColor(float color){
        // The float color and brightness values and the int colorValue and brightnessValue are
        // separate fields. The builder never derives one from another, so each must be set on its
        // own.
        this.propertyBuildOptions.color = color;
        return this;
    }

    /** 当前的亮度值 */
    public CbRadiusPropertyBuilder setBrightness(float brightness){
        this.propertyBuildOptions.brightness = brightness;
        return this;
    }

    /** 当前的颜色物模型值 */
    public CbRadiusPropertyBuilder setColorValue(int colorValue){
        this.propertyBuildOptions.colorValue = colorValue;
        return this;
    }

    /** 当前的亮度物模型值 */
    public CbRadiusPropertyBuilder setBrightnessValue(int brightnessValue){
        this.propertyBuildOptions.brightnessValue = brightnessValue;
        return this;
    }

    /** 亮度属性实体 */
    public CbRadiusPropertyBuilder setBrightnessProperty(AppProperty brightnessProperty){
        this.propertyBuildOptions.brightnessProperty = brightnessProperty;
        return this;
    }

    /** 颜色属性实体 */
    public CbRadiusPropertyBuilder setColorProperty(AppProperty colorProperty){
        this.propertyBuildOptions.colorProperty = colorProperty;
        return this;
    }

    public CbRadiusPropertyPickerView build(){
        CbRadiusPropertyPickerView view = null;
        try{
            // Only a null list gets filled. setDevice(a) alone yields [a], but a list given to
            // setDevices, even an empty one, is kept and the single device is not added.
            if (this.propertyBuildOptions.devices == null && this.propertyBuildOptions.device != null){
                this.propertyBuildOptions.devices = new ArrayList<>();
                this.propertyBuildOptions.devices.add(this.propertyBuildOptions.device);
            }
            view = new CbRadiusPropertyPickerView(this.propertyBuildOptions);
        }catch (Throwable e){
            // Any Throwable, Errors included, is printed and reported, so callers get null instead
            // of an exception and must check the result.
            e.printStackTrace();
            CrashManager.collectThrowable(BaseApplication.getContext(), e);
        }
        return view;
    }
}
