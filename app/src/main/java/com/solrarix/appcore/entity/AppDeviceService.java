/*
 * Describes one control service of a device, such as on, off or set: its ids, the channel and
 * group it belongs to, a display name, an identifier with its label, a display weight and the
 * command parameters as a JSON object. AppDeviceServiceGroup keeps a list of these and resolves a
 * service id to its name. The state is held by plain getters and setters; no method checks or
 * links the fields.
 */
package com.solrarix.appcore.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 设备服务  控制的类型  on  off,set 之类的
 */
public class AppDeviceService implements Serializable {
    private static final long serialVersionUID = -3209873734072068169L;

    /**
     * Service names written as lowercase words; AppProductService defines constants of the same
     * names as "true" and "false", so the two sets are not interchangeable.
     */
    public static final String SERVICE_ON_NAME = "on";
    public static final String SERVICE_OFF_NAME = "off";
    //    控制类型Id
    private String id;
    //    通道id
    private String passagewayId;
    //    分组id
    private String groupId;
    //    名字
    private String name;
    //    服务标识
    private String identifier;
    //    服务标识名称
    private String identifierName;
    //    显示权重
    private int orderWeight;
    //    控制属性参数
    private JSONObject commands;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassagewayId() {
        return passagewayId;
    }

    public void setPassagewayId(String passagewayId) {
        this.passagewayId = passagewayId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifierName() {
        return identifierName;
    }

    public void setIdentifierName(String identifierName) {
        this.identifierName = identifierName;
    }

    /**
     * Display weight; it stays 0 when never set.
     */
    public int getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(int orderWeight) {
        this.orderWeight = orderWeight;
    }

    /**
     * Returns the stored JSON object itself, so edits made by the caller change this service's
     * commands.
     */
    public JSONObject getCommands() {
        return commands;
    }

    public void setCommands(JSONObject commands) {
        this.commands = commands;
    }

    @Override
    public String toString() {
        return "AppDeviceService{" +
                "id='" + id + '\'' +
                ", passagewayId='" + passagewayId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", name='" + name + '\'' +
                ", identifier='" + identifier + '\'' +
                ", identifierName='" + identifierName + '\'' +
                ", orderWeight=" + orderWeight +
                ", commands=" + commands +
                '}';
    }
}
