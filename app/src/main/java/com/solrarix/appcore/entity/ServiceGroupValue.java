/*
 * Holds one device's entry in a service group: the device id, its power state string and the JSON
 * mapping used when it is on, with plain accessors; toString prints all three fields.
 */
package com.solrarix.appcore.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 服务分组信息
 * <p>
 *
 */
public class ServiceGroupValue implements Serializable {

    private String deviceId;     //设备id
    private String powerstate;   //开关状态，psOpen/psClose
    /**
     * A fastjson JSONObject, so the mapping keeps whatever keys it was built with rather than a
     * fixed shape.
     */
    private JSONObject openMapping; //开时的映射值

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPowerstate() {
        return powerstate;
    }

    public void setPowerstate(String powerstate) {
        this.powerstate = powerstate;
    }

    public JSONObject getOpenMapping() {
        return openMapping;
    }

    public void setOpenMapping(JSONObject openMapping) {
        this.openMapping = openMapping;
    }

    @Override
    public String toString() {
        return "ServiceGroupValue{" +
                "deviceId='" + deviceId + '\'' +
                ", powerstate='" + powerstate + '\'' +
                ", openMapping=" + openMapping +
                '}';
    }
}
