/*
 * Serializable bean for one stored function value of a device, with plain accessors and a toString
 * that prints all four fields.
 */
package com.solrarix.appcore.entity;

import java.io.Serializable;

/**
 * The current value of one function of a device (table iot_device_property).
 */
public class AppDeviceProperty implements Serializable {
    private static final long serialVersionUID = -6625137906024581107L;

    /**
     * Key looked up in the body of a ZigBee status message to find this function's new value.
     */
    private String funcId;
    private String name;
    private String value;
    /**
     * Compared with the endpointId of a ZigBee status message; the value is applied only when the
     * two match, e.g. a function at "2" ignores a message for endpoint "3".
     */
    private String startingAddress;

    public String getFuncId() {
        return funcId;
    }

    public void setFuncId(String funcId) {
        this.funcId = funcId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getStartingAddress() {
        return startingAddress;
    }

    public void setStartingAddress(String startingAddress) {
        this.startingAddress = startingAddress;
    }

    @Override
    public String toString() {
        return "AppDeviceProperty{" +
                "funcId='" + funcId + '\'' +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", startingAddress='" + startingAddress + '\'' +
                '}';
    }
}
