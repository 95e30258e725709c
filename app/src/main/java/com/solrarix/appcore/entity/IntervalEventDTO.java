/*
 * Defines a schedule entry that adds timing fields and an action payload to the inherited
 * ScheduleBean fields (id, snCode, name, source, userId). The init methods turn UI lists of
 * PropertyInfo or ServiceGroupInfo into the JSON maps properties, zigBeeBody and groups. The
 * create methods reverse this. They find the device under the key sourceId|snCode in DeviceImpl,
 * load its product from SqliteHelper, and rebuild lists in the product's definition order. Set
 * sourceId, snCode and source before calling a create method, otherwise the device is not found
 * and null comes back.
 */
package com.solrarix.appcore.entity;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntervalEventDTO extends ScheduleBean implements Serializable {
    private static final long serialVersionUID = -3970113759361858819L;

    public static final String INTERVAL_ONCE = "ONCE";
    public static final String INTERVAL_EACH_DAY = "D";
    public static final String INTERVAL_EACH_WEEK = "W";
    public static final String INTERVAL_EACH_MONTH = "M";
    public static final String INTERVAL_DIY = "DIY";

    private String sourceId;
    private String start;
    private String end;
    private String frequency;
    private String cron;
    private boolean stop;
    private int year;
    /**
     * Maps property id to its value string, as filled by initPropertyInfoList.
     */
    private JSONObject properties;
    /**
     * Maps service group id to service id, as filled by initServiceGroupInfoList.
     */
    private JSONObject groups;
    /**
     * Maps a property's starting address to {"command": ..., "body": {funcId: value}}, as filled
     * by initZigBeePropertyInfoList.
     */
    private JSONObject zigBeeBody;
    private String content;

    public IntervalEventDTO() {
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    /**
     * Always replaces properties, so a null list leaves an empty object rather than null. Entries
     * with an empty value are dropped, and a repeated id keeps its last value. Example: [{id "A",
     * value "1"}, {id "B", value ""}] gives {"A":"1"}.
     */
    public void initPropertyInfoList(List<PropertyInfo> propertyInfoList) {
        properties = new JSONObject();
        if (propertyInfoList != null) {
            for (PropertyInfo info : propertyInfoList) {
                String identifierValue = info.getIdentifierValue();
                if (!StringUtil.isEmpty(identifierValue)) properties.put(info.getId(), identifierValue);
            }
        }
    }

    /**
     * An early return leaves any earlier zigBeeBody untouched, unlike initPropertyInfoList. Ids
     * the product does not define are skipped. Example: a property with startingAddress "S",
     * command "C", funcId "F" and value "1" gives {"S":{"command":"C","body":{"F":"1"}}}. Two
     * properties with the same starting address keep only the later one.
     */
    public void initZigBeePropertyInfoList(IotProductDTO productDTO, List<PropertyInfo> propertyInfoList) {
        if (productDTO == null || propertyInfoList == null || propertyInfoList.isEmpty()) return;
        zigBeeBody = new JSONObject();
        LinkedHashMap<String, AppProductProperty> productProperties = productDTO.getProductProperties();
        for (PropertyInfo info : propertyInfoList) {
            AppProductProperty property = productProperties.get(info.getId());
            if (property == null) continue;
            String identifierValue = info.getIdentifierValue();
            if (!StringUtil.isEmpty(identifierValue)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("command", property.getCommand());
                JSONObject body = new JSONObject();
                body.put(property.getFuncId(), identifierValue);
                jsonObject.put("body", body);
                zigBeeBody.put(property.getStartingAddress(), jsonObject);
            }
        }
    }

    /**
     * Returns null when both maps are null, when source is not DEVICE, ZIGBEE or CONTROL, when the
     * device is not found, or when no properties can be derived.
     */
    public List<PropertyInfo> createPropertyInfoList() {
        if (properties == null && zigBeeBody == null) return null;
        AppDevice appDevice = null;
        // With sourceId "s1" and snCode "sn9" the lookup key is "s1|sn9".
        String deviceKey = sourceId + "|" + snCode;
        if ("DEVICE".equals(source) || "ZIGBEE".equals(source)) {
            // DEVICE and ZIGBEE entries are both looked up among regular devices; CONTROL entries
            // are looked up among control devices.
            appDevice = DeviceImpl.getDeviceQuickly(deviceKey);
        } else if ("CONTROL".equals(source)) {
            appDevice = DeviceImpl.getControlDeviceQuickly(deviceKey);
        }
        if (appDevice != null) {
            IotProductDTO productDTO = SqliteHelper.getInstance().getIotProduct(appDevice.getProductId());
            LinkedHashMap<String, AppProductProperty> productProperties = productDTO.getProductProperties();
            List<PropertyInfo> propertyInfoList = new ArrayList<>();
            // A local copy, so the zigBeeBody fallback below never overwrites the field.
            JSONObject properties = this.properties;
            if (properties == null || properties.isEmpty()) {
                // When only zigBeeBody was stored, the device turns it back into an id-to-value
                // map.
                properties = appDevice.createZigBeeEditProperties(zigBeeBody);
            }
            if (properties == null || properties.isEmpty()) return null;

            // Key "0101" always comes first, whether or not the product defines it.
            if (properties.containsKey("0101")) {
                PropertyInfo info = new PropertyInfo();
                info.setId("0101");
                info.setIdentifierValue(properties.getString("0101"));
                propertyInfoList.add(info);
            }

            // The rest follow the product's LinkedHashMap order, and keys the product does not
            // define are dropped.
            Set<Map.Entry<String, AppProductProperty>> entries = productProperties.entrySet();
            for (Map.Entry<String, AppProductProperty> entry : entries) {
                if ("0101".equals(entry.getKey())) continue;
                if (properties.containsKey(entry.getKey())) {
                    PropertyInfo info = new PropertyInfo();
                    info.setId(entry.getKey());
                    info.setIdentifierValue(properties.getString(entry.getKey()));
                    propertyInfoList.add(info);
                }
            }
            return propertyInfoList;
        }
        return null;
    }

    public JSONObject getGroups() {
        return groups;
    }

    public void setGroups(JSONObject groups) {
        this.groups = groups;
    }

    public JSONObject getZigBeeBody() {
        return zigBeeBody;
    }

    public void setZigBeeBody(JSONObject zigBeeBody) {
        this.zigBeeBody = zigBeeBody;
    }

    /**
     * A null list gives an empty object. Unlike properties, no entries are filtered out.
     */
    public void initServiceGroupInfoList(List<ServiceGroupInfo> serviceGroupInfoList) {
        groups = new JSONObject();
        if (serviceGroupInfoList != null) {
            for (ServiceGroupInfo info : serviceGroupInfoList) {
                groups.put(info.getId(), info.getServiceId());
            }
        }
    }

    /**
     * Returns null when groups is empty or the device is not found. Returns an empty list when the
     * product has no service groups. Only DEVICE and CONTROL sources are looked up here, so ZIGBEE
     * entries always give null.
     */
    public List<ServiceGroupInfo> createServiceGroupInfoList() {
        if (groups == null || groups.isEmpty()) return null;
        String deviceKey = sourceId + "|" + snCode;
        AppDevice appDevice = null;
        if ("DEVICE".equals(source)) appDevice = DeviceImpl.getDeviceQuickly(deviceKey);
        else if ("CONTROL".equals(source)) appDevice = DeviceImpl.getControlDeviceQuickly(deviceKey);
        if (appDevice != null) {
            IotProductDTO productDTO = SqliteHelper.getInstance().getIotProduct(appDevice.getProductId());
            LinkedHashMap<String, AppProductServiceGroup> productServiceGroups = productDTO.getProductServiceGroups();
            List<ServiceGroupInfo> infoList = new ArrayList<>();
            if (productServiceGroups == null || productServiceGroups.isEmpty()) return infoList;

            // Same ordering as createPropertyInfoList: "0101" first, then the product's group
            // order.
            if (groups.containsKey("0101")) {
                ServiceGroupInfo info = new ServiceGroupInfo();
                info.setId("0101");
                info.setServiceId(groups.getString("0101"));
                infoList.add(info);
            }
            Set<Map.Entry<String, AppProductServiceGroup>> entries = productServiceGroups.entrySet();
            for (Map.Entry<String, AppProductServiceGroup> entry : entries) {
                if ("0101".equals(entry.getKey())) continue;
                if (groups.containsKey(entry.getKey())) {
                    ServiceGroupInfo info = new ServiceGroupInfo();
                    info.setId(entry.getKey());
                    info.setServiceId(groups.getString(entry.getKey()));
                    infoList.add(info);
                }
            }
            return infoList;
        }
        return null;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Includes the inherited ScheduleBean fields after this class's own fields.
        return "IntervalEventDTO{" +
                "sourceId='" + sourceId + '\'' +
                ", start='" + start + '\'' +
                ", end='" + end + '\'' +
                ", cron='" + cron + '\'' +
                ", frequency='" + frequency + '\'' +
                ", stop=" + stop +
                ", year=" + year +
                ", properties=" + properties +
                ", groups=" + groups +
                ", zigBeeBody=" + zigBeeBody +
                ", content='" + content + '\'' +
                ", id='" + id + '\'' +
                ", snCode='" + snCode + '\'' +
                ", name='" + name + '\'' +
                ", source='" + source + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }
}
