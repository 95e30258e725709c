/*
 * Holds one device or control entry of an event or automation: an id, its property settings and
 * its service groups. The lookups return the first entry with a matching id, and the add methods
 * create each list on first use, so a list may be null until something is added or set.
 */
package com.solrarix.appcore.entity;

import com.solrarix.appcore.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 事件和自动化 - 控制，设备
 */
public class EventDeviceBean implements Serializable {

    private static final long serialVersionUID = -3970113749361855719L;

    private String id;
    private List<PropertyInfo> properties;
    private List<ServiceGroupInfo> groups;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<PropertyInfo> getProperties() {
        return properties;
    }

    public void setProperties(List<PropertyInfo> properties) {
        this.properties = properties;
    }

    public List<ServiceGroupInfo> getGroups() {
        return groups;
    }

    public void setGroups(List<ServiceGroupInfo> groups) {
        this.groups = groups;
    }

    /**
     * Linear search by id; returns null when the list is unset, the id is empty or nothing
     * matches.
     */
    public PropertyInfo getEventDevicePropertyValue(String propertyId){
        if (this.properties == null||StringUtil.isEmpty(propertyId)) {
            return null;
        }
        for (int i=0;i<properties.size();i++) {
            PropertyInfo property = properties.get(i);
            if(StringUtil.isEqual(property.getId(),propertyId)){
                return property;
            }
        }
        return null;
    }

    public void addProperty(PropertyInfo property){
        if (this.properties == null) {
            this.properties = new ArrayList<>();
        }
        properties.add(property);
    }

    /**
     * Inserts at index and shifts later items. An index below 0 or above the current size throws
     * IndexOutOfBoundsException, so on a newly created empty list only 0 is allowed.
     */
    public void addProperty(int index,PropertyInfo property){
        if (this.properties == null) {
            this.properties = new ArrayList<>();
        }
        properties.add(index,property);
    }

    /**
     * Uses the same first-match search as getEventDevicePropertyValue, here over groups by their
     * id.
     */
    public ServiceGroupInfo getEventDeviceServiceGroup(String groupId){
        if (this.groups == null||StringUtil.isEmpty(groupId)) {
            return null;
        }
        for (int i=0;i<groups.size();i++) {
            ServiceGroupInfo group = groups.get(i);
            if(StringUtil.isEqual(group.getId(),groupId)){
                return group;
            }
        }
        return null;
    }

    /**
     * Creates the groups list on first use, then appends; duplicates are not checked.
     */
    public void addGroup(ServiceGroupInfo serviceGroupInfo){
        if (this.groups == null) {
            this.groups = new ArrayList<>();
        }
        groups.add(serviceGroupInfo);
    }

    public void addGroup(int index,ServiceGroupInfo serviceGroupInfo){
        if (this.groups == null) {
            this.groups = new ArrayList<>();
        }
        groups.add(index,serviceGroupInfo);
    }

    @Override
    public String toString() {
        return "EventDeviceBean{" +
                "id='" + id + '\'' +
                ", properties=" + properties +
                ", groups=" + groups +
                '}';
    }
}
