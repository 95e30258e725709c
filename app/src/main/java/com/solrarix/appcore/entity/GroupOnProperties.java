/*
 * A JSONObject with typed accessors: the power state under key "0101", which matches
 * AppProductProperty.POWER_STATE, and a nested object under "properties". toString returns the
 * JSONObject's own text.
 */
package com.solrarix.appcore.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * 自定义分类属性
 */
public class GroupOnProperties extends JSONObject {

    private static final long serialVersionUID = -3209473735072068169L;

    // 功能码 0101 - 设备开关
    public String getPowerState() {
        return this.getString("0101");
    }

    public void setPowerState(String powerState) {
        this.put("0101", powerState);
    }

    public JSONObject getProperties() {

        return this.getJSONObject("properties");
    }

    public void setProperties(JSONObject properties) {

        this.put("properties", properties);
    }

    @Override
    public String toString() {

        return super.toString();
    }
}
