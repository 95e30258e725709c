/*
 * Builds an on/off toggle picker view from options set through chained setters, each of which
 * stores one value in a shared PropertyBuildOptions and returns the builder. Unlike the RGB
 * builder, it also accepts a whole device list, a service group, the on and off button views and a
 * container view. build() fills two defaults before construction: power-state bitmaps when no
 * toggle image was supplied, and a one-device list when only a single device was set. It then
 * passes the options to the view and returns null if anything throws.
 */
package com.solrarix.iot.homepro.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.CrashManager;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.TurnOnOffPropertyPickerView;

import java.util.ArrayList;
import java.util.List;

public class TurnOnOffPropertyBuilder {
    private PropertyBuildOptions propertyBuildOptions;
    public TurnOnOffPropertyBuilder(Context context){
        propertyBuildOptions = new PropertyBuildOptions();
        propertyBuildOptions.context = context;
    }

    public TurnOnOffPropertyBuilder setDevice(AppDevice device){
        propertyBuildOptions.device = device;
        return this;
    }

    /**
     * A non-null list set here takes precedence in build(), which then does not wrap the single
     * device from setDevice into a list.
     */
    public TurnOnOffPropertyBuilder setDevices(List<AppDevice> devices){
        propertyBuildOptions.devices = devices;
        return this;
    }

    public TurnOnOffPropertyBuilder setDisabled(boolean disabled){
        propertyBuildOptions.disabled = disabled;
        return this;
    }

    /**
     * Overrides the options' default of true, so it only changes what the view receives when false
     * is passed.
     */
    public TurnOnOffPropertyBuilder setDelay(boolean delay){
        propertyBuildOptions.delay = delay;
        return this;
    }

    /**
     * The options default alpha to 0, so a caller who never sets it passes 0 to the view.
     */
    public TurnOnOffPropertyBuilder setAlpha(float alpha){
        propertyBuildOptions.alpha = alpha;
        return this;
    }

    public TurnOnOffPropertyBuilder setProperty(AppProperty property) {
        propertyBuildOptions.property = property;
        return this;
    }

    public TurnOnOffPropertyBuilder setServiceGroup(AppProductServiceGroup serviceGroup){
        propertyBuildOptions.serviceGroup = serviceGroup;
        return this;
    }

    public TurnOnOffPropertyBuilder setRootView(View rootView){
        propertyBuildOptions.rootView = rootView;
        return this;
    }

    public TurnOnOffPropertyBuilder setTurnOnBtn(View turnOnBtn){
        propertyBuildOptions.turnOnBtn = turnOnBtn;
        return this;
    }

    public TurnOnOffPropertyBuilder setTurnOffBtn(View turnOffBtn){
        propertyBuildOptions.turnOffBtn = turnOffBtn;
        return this;
    }

    public TurnOnOffPropertyBuilder setDeviceImage(ImageView deviceImage){
        propertyBuildOptions.deviceImage = deviceImage;
        return this;
    }

    public TurnOnOffPropertyBuilder setContainerView(View containerView){
        propertyBuildOptions.containerView = containerView;
        return this;
    }

    public TurnOnOffPropertyBuilder setValueChangeCallback(BasePropertyPickerView.IValueChange valueChangeCallback){
        propertyBuildOptions.valueChangeCallback = valueChangeCallback;
        return this;
    }

    public TurnOnOffPropertyBuilder setServiceChangeCallback(BasePropertyPickerView.IServiceChange serviceChangeCallback){
        propertyBuildOptions.serviceChangeCallback = serviceChangeCallback;
        return this;
    }

    public TurnOnOffPropertyBuilder setToggleImage(PropertyBuildOptions.ToggleImage toggleImage){
        propertyBuildOptions.toggleImage = toggleImage;
        return this;
    }

    public TurnOnOffPropertyPickerView build(){
        TurnOnOffPropertyPickerView result = null;
        try{
            // options and propertyBuildOptions name the same object throughout, since
            // setToggleImage returns this builder and its reassignment yields that same options
            // object.
            PropertyBuildOptions options = propertyBuildOptions;
            // With no custom images, both default drawables are decoded from the Context's
            // resources; a null Context throws here, and build() then returns null.
            if (propertyBuildOptions.toggleImage == null){
                PropertyBuildOptions.ToggleImage toggleImage = new PropertyBuildOptions.ToggleImage();
                Bitmap on = BitmapFactory.decodeResource(propertyBuildOptions.context.getResources(), R.drawable.powerstate_on);
                Bitmap off = BitmapFactory.decodeResource(propertyBuildOptions.context.getResources(),R.drawable.powerstate_off);
                toggleImage.onImage = on;
                toggleImage.offImage = off;
                options = setToggleImage(toggleImage).propertyBuildOptions;
            }
            if (propertyBuildOptions.devices == null && propertyBuildOptions.device!=null){
                propertyBuildOptions.devices = new ArrayList<>();
                propertyBuildOptions.devices.add(propertyBuildOptions.device);
            }
            result = new TurnOnOffPropertyPickerView(options);
        }catch (Throwable throwable){
            // Failures are logged and reported rather than rethrown, so a missing resource or a
            // constructor error yields a null view.
            throwable.printStackTrace();
            CrashManager.collectThrowable(BaseApplication.getContext(),throwable);
        }
        return result;

    }
}
