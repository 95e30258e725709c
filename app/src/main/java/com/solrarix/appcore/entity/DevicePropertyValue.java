/*
 * Serializable carrier of one changed property value; the ZigBee handler fills one per applied
 * value and broadcasts the whole list as a JSON array.
 */
package com.solrarix.appcore.entity;

import java.io.Serializable;

/**
 * A property value reported by a device, broadcast as JSON to the open screens.
 */
public class DevicePropertyValue implements Serializable {
    private static final long serialVersionUID = 5501768290384016257L;

    /**
     * Taken from the stored device that was looked up by its "id|snCode" key.
     */
    private String deviceId;
    /**
     * Key of the device's property map, not the funcId used in the message body.
     */
    private String propertyId;
    private String identifierValue;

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

    public String getIdentifierValue() {
        return identifierValue;
    }

    public void setIdentifierValue(String identifierValue) {
        this.identifierValue = identifierValue;
    }

    @Override
    public String toString() {
        return "DevicePropertyValue{" +
                "deviceId='" + deviceId + '\'' +
                ", propertyId='" + propertyId + '\'' +
                ", identifierValue='" + identifierValue + '\'' +
                '}';
    }
}
