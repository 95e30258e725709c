/*
 * Holds one product-level service entry: a display name, a display weight and the service value as
 * a JSON object. AppProductServiceGroup maps keys to these entries and returns their names.
 */
package com.solrarix.appcore.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 设备服务  控制的类型  on  off,set 之类的
 */
public class AppProductService implements Serializable {
    private static final long serialVersionUID = -3209873734072068169L;

    /**
     * On and off are spelled "true" and "false" here, not "on" and "off" as in AppDeviceService.
     */
    public static final String SERVICE_ON_NAME = "true";
    public static final String SERVICE_OFF_NAME = "false";

    //名称
    private String name;
    //显示权重
    private int orderWeight;
    //值
    private JSONObject serviceValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(int orderWeight) {
        this.orderWeight = orderWeight;
    }

    /**
     * Returns the stored JSON object itself, so edits made by the caller change this entry.
     */
    public JSONObject getServiceValue() {
        return serviceValue;
    }

    public void setServiceValue(JSONObject serviceValue) {
        this.serviceValue = serviceValue;
    }

    @Override
    public String toString() {
        return "AppProductService{" +
                ", name='" + name + '\'' +
                ", orderWeight=" + orderWeight +
                ", serviceValue=" + serviceValue +
                '}';
    }
}
