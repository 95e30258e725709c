/*
 * Represents a configured group of product services: an id, a group name, a display weight, a
 * grouping flag kept as a String, and an insertion-ordered map from key to AppProductService.
 * getValueStr resolves a key to that entry's name with a single map lookup.
 */
package com.solrarix.appcore.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * 配置的属性分组
 */
public class AppProductServiceGroup implements Serializable {

    private static final long serialVersionUID = -3209873734072068169L;

    //    分组id
    private String id;
    //    分组名称
    private String groupName;
    //    显示权重
    private int orderWeight;
    //    是否分组
    private String grouping;

    /**
     * LinkedHashMap iterates in insertion order, so services are listed in the order they were put
     * in.
     */
    private LinkedHashMap<String, AppProductService> productServices;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(int orderWeight) {
        this.orderWeight = orderWeight;
    }

    public String getGrouping() {
        return grouping;
    }

    public void setGrouping(String grouping) {
        this.grouping = grouping;
    }

    public LinkedHashMap<String, AppProductService> getProductServices() {
        return productServices;
    }

    public void setProductServices(LinkedHashMap<String, AppProductService> productServices) {
        this.productServices = productServices;
    }

    /**
     * Returns the name of the entry stored under key, or null when the map is unset, the key is
     * absent or the entry's name is null. Unlike AppDeviceServiceGroup, an empty or null key is
     * not rejected first; the lookup simply finds no entry unless one was stored under that key.
     */
    public String getValueStr(String key) {

        if(this.productServices==null){
            return null;
        }
        AppProductService productServiceTemp = productServices.get(key);
        if(productServiceTemp!=null){

            return productServiceTemp.getName();
        }

        return null;
    }

    @Override
    public String toString() {
        return "AppProductServiceGroup{" +
                "groupId='" + id + '\'' +
                ", groupName='" + groupName + '\'' +
                ", orderWeight=" + orderWeight +
                ", grouping=" + grouping +
                ", productServices=" + productServices +
                '}';
    }
}
