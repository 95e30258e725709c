/*
 * Abstract base for property picker views, built around shared build options that hold the current
 * property. setProperty swaps that property, and freshPropertyNameView renames it and then calls
 * the overridable refresh hook. Subclasses supply freshPropertyView and onPowerStateChange.
 * checkPropertyValue clamps a raw value string to the property's numeric range, and
 * shakeOnPushAction gives short haptic feedback when the stored setting allows it.
 */
package com.solrarix.iot.homepro.view.property;

import android.content.Context;
import android.os.Vibrator;

import com.solrarix.appcore.entity.AppDevicePropertyValues;
import com.solrarix.appcore.entity.AppProductService;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.PropertyChangeValue;
import com.solrarix.iot.homepro.init.BaseApplication;

import java.math.BigDecimal;

public abstract class BasePropertyPickerView {
    /**
     * Must be non-null before freshPropertyNameView, setProperty or getOptions is used.
     */
    protected PropertyBuildOptions propertyBuildOptions;
    protected boolean noCallBack;

    public void freshPropertyNameView(String name){
        // A missing property or an empty name leaves the name untouched and skips refresh.
        if(propertyBuildOptions.property!=null){
            if(!StringUtil.isEmpty(name)){
                propertyBuildOptions.property.getDeviceProperty().setName(name);
                refresh();
            }
        }
    }

    public void refresh(){

    };

    public PropertyBuildOptions getOptions() {
        return propertyBuildOptions;
    }

    public void setProperty(AppProperty property){
        propertyBuildOptions.property=property;
    }

    public abstract void freshPropertyView(String productId,String value,boolean isSet);

    public void freshServiceView(String productId,String serviceId){

    }
    public abstract void onPowerStateChange(boolean isChecked);
    public void onDestroy(){};

    public interface IValueChange{
        void onValueChange(PropertyChangeValue value);
    }
    public interface IServiceChange{
        void onServiceChange(AppProductService service, String key);
    }

    /**
     * A null property yields an empty string; otherwise the device's current value is checked
     * against the product type and value range.
     */
    public String checkPropertyValue(AppProperty property){
        if(property==null){
            return "";
        }
        AppDevicePropertyValues proValues=property.getPropertyValues();
        return checkPropertyValue(property.getDeviceProperty().getValue(),property.getProductProperty().getType(), proValues);
    }


    /**
     * Only the types INT and FLOAT are clamped, and other types return the value unchanged. For
     * example, INT "15" with max 10 gives "10", and FLOAT "2.5" with min 3 gives "3.0".
     */
    public String checkPropertyValue(String value,String type,AppDevicePropertyValues proValues){
        if(proValues==null||type==null){
            return  "";
        }
        try {
            BigDecimal bdMin = proValues.getNumberMin();
            BigDecimal bdMax = proValues.getNumberMax();
            switch (type){
                case "INT":
                    int _value = Integer.parseInt(value);
                    // The minimum is tested first, so the maximum is only checked when the value
                    // is not below the minimum.
                    if(bdMin!=null&&bdMin.compareTo(new BigDecimal(_value))>0){
                        _value=bdMin.intValue();
                    }else if(bdMax!=null&&bdMax.compareTo(new BigDecimal(_value))<0){
                        _value=bdMax.intValue();
                    }
                    value=""+_value;
                    break;
                case "FLOAT":
                    float _fValue = Float.parseFloat(value);
                    if (bdMin != null && bdMin.compareTo(new BigDecimal(_fValue)) > 0) {
                        _fValue = bdMin.floatValue();
                    } else if (bdMax != null && bdMax.compareTo(new BigDecimal(_fValue)) < 0) {
                        _fValue = bdMax.floatValue();
                    }

                    value = "" + _fValue;
                    break;
            }

        }catch (Exception e){
            // An unparsable or null value resets numeric types to "0".
            switch (type){
                case "INT":
                case "FLOAT":
                    value="0";
                    break;
            }
            LogUtil.d("PropertyPickerView",e.toString());
        }
        return  value;
    }


    public void shakeOnPushAction() {
        String value = BaseApplication.sqHelper.getSysDict("system_set", "shake");
        // Vibration is on unless the setting is explicitly something other than "true"
        boolean shake=StringUtil.isEmpty(value)||"true".equals(value);
        if(shake){
            Vibrator vibrator = (Vibrator) BaseApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 20 milliseconds.
            vibrator.vibrate(20);
        }
    }


}
