/*
 * Joins a device property, a product property and the property's value settings under one id, and
 * turns a raw value string into display text. parseTextWith picks the conversion from the product
 * property's type and then reads the switch labels, scale, enum items or text map from the value
 * settings. The product property must be set through setProperty before parseTextWith is called
 * with a non-empty value.
 */
package com.solrarix.appcore.entity;

import com.solrarix.appcore.util.CommonUtil;
import com.solrarix.appcore.util.StringUtil;

import java.io.Serializable;
import java.util.List;

/**
 * 通用的属性实体  整合产品和设备属性实体及object数据
 */
public class AppProperty implements Serializable {

    private static final long serialVersionUID = -2311382067666658287L;

    private String id;
    //设备属性
    private AppDeviceProperty deviceProperty;
    //产品属性
    private AppProductProperty productProperty;
    //属性值
    private AppDevicePropertyValues propertyValues;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AppDeviceProperty getDeviceProperty() {
        return deviceProperty;
    }

    public void setDeviceProperty(AppDeviceProperty deviceProperty) {
        this.deviceProperty = deviceProperty;
    }

    public AppProductProperty getProductProperty() {
        return productProperty;
    }

    /**
     * Named setProperty although it fills productProperty, so its name does not pair with
     * getProductProperty.
     */
    public void setProperty(AppProductProperty appProductProperty) {
        this.productProperty = appProductProperty;
    }

    public AppDevicePropertyValues getPropertyValues() {
        return propertyValues;
    }

    public void setPropertyValues(AppDevicePropertyValues propertyValues) {
        this.propertyValues = propertyValues;
    }

    /**
     * Empty input returns "-" before the type is read, so this path works even when no product
     * property is set.
     */
    public String parseTextWith(String value) {
        if (StringUtil.isEmpty(value)) {
            return "-";
        }
        AppDevicePropertyValues propertyValuesTemp = this.getPropertyValues();
        //按属性的数据类型转换成显示文字，无法转换时返回 "-"
        switch (productProperty.getType()) {
            case AppProductProperty.BOOLEAN:
                if (propertyValuesTemp != null) {
                    // A text map, when present, takes precedence over the on/off strings. Its
                    // lookup result is returned directly, so an unmapped value gives null rather
                    // than "-".
                    if (propertyValuesTemp.valueTextMap != null) {
                        return propertyValuesTemp.valueTextMap.getString(value);
                    }
                    // The off value is checked only when an on value is configured. Example: with
                    // stateOn "1", stateOff "0" and no on text, value "1" gives "打开", "0" gives
                    // the off text or "关闭", and "2" gives "-".
                    if (!StringUtil.isEmpty(propertyValuesTemp.getStateOn())) {
                        if (StringUtil.isEqual(value, propertyValuesTemp.getStateOn())) {
                            value = propertyValuesTemp.getStateOnText();
                            if (!StringUtil.isEmpty(value)) {

                                return value;
                            } else {
                                return "打开";
                            }
                        } else if (StringUtil.isEqual(value, propertyValuesTemp.getStateOff())) {
                            value = propertyValuesTemp.getStateOffText();
                            if (!StringUtil.isEmpty(value)) {
                                return value;
                            } else {
                                return "关闭";
                            }
                        }
                    }
                }
                return "-";
            case AppProductProperty.INTEGER:
                try {
                    if (!StringUtil.isEmpty(value)) {
                        if (propertyValuesTemp != null) {
                            // Formats the value using the configured decimal scale. Any exception
                            // is printed and the method falls back to "-", as it also does when no
                            // value settings exist.
                            return CommonUtil.parseValueToStr(value, propertyValuesTemp.getScale());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "-";
            case AppProductProperty.ENUM:
                if (propertyValuesTemp != null) {
                    // The first item whose enum key equals value supplies the text, and no match
                    // yields "-". The item list must be non-null whenever value settings are
                    // present.
                    List<PropertyEnumItem> propertyEnumItems = propertyValuesTemp.propertyEnumItems;
                    for (int i = 0; i < propertyEnumItems.size(); i++) {
                        PropertyEnumItem itemTemp = propertyEnumItems.get(i);
                        if (StringUtil.isEqual(value, itemTemp.getEnumKey())) {
                            return itemTemp.getEnumText();
                        }
                    }
                }
                return "-";
            // FLOAT and any other type return the raw value unchanged.
            case AppProductProperty.FLOAT:
                break;
            default:
                break;
        }
        return value;
    }

    @Override
    public String toString() {
        return "AppProperty{" +
                "id='" + id + '\'' +
                ", deviceProperty=" + deviceProperty +
                ", productProperty=" + productProperty +
                ", propertyValues=" + propertyValues +
                '}';
    }
}
