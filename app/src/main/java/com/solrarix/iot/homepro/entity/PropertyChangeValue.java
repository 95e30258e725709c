package com.solrarix.iot.homepro.entity;

/**
 * A value a property picker reports: which device and property changed, the new value as text,
 * and the picker's own form of it in data (a String, RGB or CBV).
 */
public class PropertyChangeValue {
    private String deviceId;

    private String propertyId;

    private String propertyValue;

    private Object data;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
