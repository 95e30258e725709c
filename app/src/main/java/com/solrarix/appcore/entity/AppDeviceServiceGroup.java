/*
 * Groups a device's control services under one group id and name, together with an identifier and
 * its value, a display weight and a grouping flag. getValueStr searches the list of
 * AppDeviceService entries to turn a service id into that service's name. All state comes in
 * through setters; the list is neither created nor copied here, so it stays null until set.
 */
package com.solrarix.appcore.entity;

import com.solrarix.appcore.util.StringUtil;

import java.io.Serializable;
import java.util.List;

/**
 * 设备服务分组
 */
public class AppDeviceServiceGroup implements Serializable {

    /**
     * Holds the same number as AppDeviceService; serialization checks each class's value
     * separately, so the shared number causes no clash.
     */
    private static final long serialVersionUID = -3209873734072068169L;

    //    分组id
    private String groupId;
    //    设备Id
    private String deviceId;
    //    分组名称
    private String groupName;
    //    属性标识
    private String identifier;
    //    属性标识值
    private String identifierValue;
    //    显示权重
    private int orderWeight;
    //    是否分组
    private int grouping;

    private List<AppDeviceService> productServices;

    public String getGroupId() {
        return groupId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifierValue() {
        return identifierValue;
    }

    public void setIdentifierValue(String identifierValue) {
        this.identifierValue = identifierValue;
    }

    public int getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(int orderWeight) {
        this.orderWeight = orderWeight;
    }

    /**
     * Grouping flag kept as an int here, while AppProductServiceGroup keeps it as a String.
     */
    public int getGrouping() {
        return grouping;
    }

    public void setGrouping(int grouping) {
        this.grouping = grouping;
    }

    public List<AppDeviceService> getProductServices() {
        return productServices;
    }

    public void setProductServices(List<AppDeviceService> productServices) {
        this.productServices = productServices;
    }

    /**
     * Walks productServices in order and returns the name of the first service whose id equals
     * key, as compared by StringUtil.isEqual. Returns null when the list is unset, key is empty or
     * nothing matches. Example: for services with ids "a" and "b" named "On" and "Off", key "b"
     * gives "Off" and key "c" gives null.
     */
    public String getValueStr(String key) {
        if (this.productServices == null || StringUtil.isEmpty(key)) {
            return null;
        }
        for (int i = 0; i < productServices.size(); i++) {
            AppDeviceService productServiceTemp = productServices.get(i);
            if (StringUtil.isEqual(productServiceTemp.getId(), key)) {
                return productServiceTemp.getName();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "AppDeviceServiceGroup{" +
                "groupId='" + groupId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", groupName='" + groupName + '\'' +
                ", identifier='" + identifier + '\'' +
                ", identifierValue='" + identifierValue + '\'' +
                ", orderWeight=" + orderWeight +
                ", grouping=" + grouping +
                ", productServices=" + productServices +
                '}';
    }
}
