/*
 * Models one smart-home device as the app sees it: identity and gateway fields, a map of live
 * property values keyed by property id, and helpers that look up the device's product definition
 * in the local SqliteHelper cache on every call. Read-side methods combine the device's own values
 * with the product's property, service-group and value-range definitions to decide whether the
 * device is on, which icon or image to show, and what default values a scene event should carry.
 * Write-side methods turn a property or service change into a binary frame, or a JSON object for
 * the ZIGBEE module type, and pass it to BaseMqService. Sending first needs a stored user token
 * and user info and a connected MQTT service. The switch is identified by the id "0101", used both
 * as a property id and as a service-group id.
 */
package com.solrarix.appcore.entity;

import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.util.CommonUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses the raw Comparable type, so compareTo casts its argument to AppDevice and throws
 * ClassCastException if a sorted collection holds another type. Devices sort in ascending
 * orderWeight.
 */
public class AppDevice implements Serializable, Comparable {
    private final static String TAG = "AppDevice";
    /**
     * Compared with modularTypeId to pick the JSON send path in sendPropertyCommand, to skip the
     * binary-only senders, and to choose how getPropertyValues builds its lookup key.
     */
    public static final String ZIGBEE = "ZIGBEE";
    /*0:在线；1:离线*/
    public static final int STATE_ONLINE = 0;
    public static final int STATE_OFFLINE = 1;
    /**
     * NO_POWER, PROPERTY_POWER and SERVICE_POWER are the three results powerStateTag can return.
     */
    public static final int NO_POWER = 0;
    /*设备可通过属性0101控制开关*/
    public static final int PROPERTY_POWER = 1;
    /*设备可通过服务组0101控制开关*/
    public static final int SERVICE_POWER = 2;
    /**
     * May hold several segments joined by '|'; realId() keeps the first one, which is the id
     * written into ZIGBEE JSON and into control and service frames.
     */
    private String id;
    private boolean hide;/*是否隐藏*/
    private String name;
    private int state;/*0:在线；1:离线*/
    private String productId;
    private String modularId;/*模块id*/
    /**
     * When empty, the send methods fall back to the current user's gateway sn code, and online()
     * asks UserInfo whether the gateway with this code is online.
     */
    private String snCode;/*所在网关的sn码*/
    /**
     * Besides selecting ZIGBEE handling, it forms the first segment of the value-range key that
     * getPropertyValues builds for non-ZIGBEE devices.
     */
    private String modularTypeId;/*模块类型id*/

    /**
     * The only field compareTo looks at.
     */
    private int orderWeight; // 排序权重
    private String areaId;
    /**
     * When set, icon() and image() try this label's pictures before falling back to the product's.
     */
    private String labelId;

    /**
     * Parsed with Short.parseShort when sending; "0" or empty writes a 0 flag and no group byte,
     * while "3" writes flag 1 followed by the byte 3.
     */
    private String grouping;/*灯属于哪个组，0为单控*/
    /**
     * Only stored and printed; getGroupingName reads the product's grouping map, not this field.
     */
    private JSONObject groupingMap;/*分组名列表*/
    /**
     * A non-empty value switches every sender to a TARGET_CONTROL frame, and delayTime uses the
     * control's device count.
     */
    private String controlId;

    private boolean disablePush;

    /**
     * Keyed by property id; each entry carries the device's current value, its startingAddress
     * (the endpoint) and its funcId. Only getDevicePropertyById, getDeviceProperty and
     * noModelSupported check the map for null; the other methods expect it to be set.
     */
    private LinkedHashMap<String, AppDeviceProperty> properties;
    /*通过服务组0101bindPowerState服务控制开关*/
    private GroupOnProperties groupOnProperties;

    private JSONObject body;
    /**
     * Static, so one value is shared by every AppDevice; each control-target frame copies it as a
     * 1 or 0 byte at the moment it is built.
     */
    public static boolean first = false;

    /**
     * Product classes for which serviceGroupEditable returns false; the two curtain classes are
     * filled in by the static block below.
     */
    static List<String> notEditableClassList = new ArrayList<>();

    static {
        notEditableClassList.add("simpleStatusProportionCurtain");
        notEditableClassList.add("doubleStatusProportionCurtain");
    }

    /**
     * Splits on a literal '|' (the regex is escaped), so "12ab|3" gives "12ab", an id with no '|'
     * is returned whole, and a null id gives null.
     */
    public String realId() {
        if (id == null) {
            return null;
        }
        String[] words = this.id.split("\\|");
        return words[0];
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(int orderWeight) {
        this.orderWeight = orderWeight;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public String getGrouping() {
        return grouping;
    }

    public void setGrouping(String grouping) {
        this.grouping = grouping;
    }

    public JSONObject getGroupingMap() {
        return groupingMap;
    }

    public void setGroupingMap(JSONObject groupingMap) {
        this.groupingMap = groupingMap;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public boolean isDisablePush() {
        return disablePush;
    }

    public void setDisablePush(boolean disablePush) {
        this.disablePush = disablePush;
    }

    public String getModularId() {
        return modularId;
    }

    public void setModularId(String modularId) {
        this.modularId = modularId;
    }

    public String getModularTypeId() {
        return modularTypeId;
    }

    public String getSnCode() {
        return snCode;
    }

    public void setSnCode(String snCode) {
        this.snCode = snCode;
    }

    public void setModularTypeId(String modularTypeId) {
        this.modularTypeId = modularTypeId;
    }

    public LinkedHashMap<String, AppDeviceProperty> getProperties() {
        return properties;
    }

    public void setProperties(LinkedHashMap<String, AppDeviceProperty> properties) {
        this.properties = properties;
    }

    public GroupOnProperties getGroupOnProperties() {
        return groupOnProperties;
    }

    public void setGroupOnProperties(GroupOnProperties groupOnProperties) {
        this.groupOnProperties = groupOnProperties;
    }

    public JSONObject getBody() {
        return body;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    /*获取设备的开关状态值，1：通过属性控制；2：通过服务组控制;0:不可以通过手机控制。*/
    public int powerStateTag() {
        // The service group is checked first, so a product that defines both a "0101" service
        // group and a "0101" property reports SERVICE_POWER. Both checks query SqliteHelper again.
        if (getBindPowerStateServiceGroup() != null) {
            return SERVICE_POWER;
        }
        if (getBindPowerStateProperty() != null) {
            return PROPERTY_POWER;
        }
        return NO_POWER;
    }

    /*获取产品服务组*/
    public AppProductServiceGroup getServiceGroup(String groupId) {
        // Returns null when the product is not cached, when it defines no service groups, or when
        // groupId is not among them.
        IotProductDTO product = SqliteHelper.getInstance().getIotProduct(productId);
        if (product == null) {
            Log.e(TAG, "找不到产品，productId = " + productId);
            return null;
        }
        LinkedHashMap<String, AppProductServiceGroup> map = product.getProductServiceGroups();
        if (map != null) {
            return map.get(groupId);
        }

        return null;
    }

    /*获取产品服务组*/
    public AppProductServiceGroup getServiceGroupById(String groupId) {
        // Gives the same result as getServiceGroup; the product's group map is fetched twice from
        // the DTO instead of being held in a local.
        IotProductDTO product = SqliteHelper.getInstance().getIotProduct(productId);
        if (product == null) {
            Log.e(TAG, "找不到产品，productId = " + productId);
            return null;
        }
        if (product.getProductServiceGroups() != null) {
            return product.getProductServiceGroups().get(groupId);
        }

        return null;
    }

    /*获取属性*/
    public AppProperty getProperty(String propertyId) {
        // Joins three sources under one AppProperty: the device's stored value from properties,
        // the product's definition, and the value range from getPropertyValues. A result exists
        // only when the product defines propertyId; the device entry and the value range inside it
        // may still be null. Any exception, including one from a null properties map, is printed
        // and turned into null.
        try {
            IotProductDTO iotProductDTO = SqliteHelper.getInstance().getIotProduct(productId);
            if (iotProductDTO == null) {
                Log.e(TAG, "找不到产品，productId = " + productId);
                return null;
            }
            if (iotProductDTO.getProductProperties() == null) {
                Log.e(TAG, "产品未定义属性 productId = " + productId);
                return null;
            }
            AppDeviceProperty appDeviceProperty = properties.get(propertyId);
            AppProductProperty productProperty = iotProductDTO.getProductProperties().get(propertyId);
            AppDevicePropertyValues propertyValues = getPropertyValues(iotProductDTO, propertyId);
            if (productProperty != null) {
                AppProperty appProperty = new AppProperty();
                appProperty.setId(propertyId);
                appProperty.setDeviceProperty(appDeviceProperty);
                appProperty.setProperty(productProperty);
                appProperty.setPropertyValues(propertyValues);

                return appProperty;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /*获取设备属性*/
    public AppDeviceProperty getDevicePropertyById(String propertyId) {
        // A null or empty map gives null instead of throwing, unlike most other accessors of
        // properties.
        if (properties == null || properties.size() <= 0) {
            return null;
        }
        return properties.get(propertyId);
    }

    /**
     * On the property path the value range supplies the on or off text; on the service-group path
     * the result is "true" or "false", the same ids used as "0101" service keys in
     * sendServiceCommand. With neither, "" is returned. The property path wins here, the reverse
     * of powerStateTag.
     */
    public String getPowerStateValue(boolean on) {
        String result = "";
        AppProperty devicePowerProperty = getBindPowerStateProperty();
        if (devicePowerProperty != null) {
            AppDevicePropertyValues propertyValues = devicePowerProperty.getPropertyValues();
            result = on ? propertyValues.getStateOn() : propertyValues.getStateOff();
        } else {
            AppProductServiceGroup groupOnProperties = this.getBindPowerStateServiceGroup();
            if (groupOnProperties != null) {
                result = on ? "true" : "false";
            }
        }
        return result;
    }

    /**
     * Builds the default payload for a scene or event: the switch entry first, then the other
     * writable properties, then the remaining service groups, each carrying a default value or
     * service. The product must be in the cache, because productDTO and its property map are used
     * without a null check.
     */
    public EventDeviceBean createEventDeviceBean() {
        EventDeviceBean bean = new EventDeviceBean();
        bean.setId(this.getId());
        List<PropertyInfo> properties = new ArrayList<>();
        bean.setProperties(properties);
        List<ServiceGroupInfo> groups = new ArrayList<>();
        bean.setGroups(groups);

        IotProductDTO productDTO = SqliteHelper.getInstance().getIotProduct(productId);
        LinkedHashMap<String, AppProductProperty> productProperties = productDTO.getProductProperties();
        LinkedHashMap<String, AppProductServiceGroup> productServiceGroups = productDTO.getProductServiceGroups();
        /*先添加开关属性，没有开关属性时添加开关服务组*/
        if (productProperties.containsKey("0101")) {
            // A null entry from createEventDevicePropertyValue (for example a read-only switch)
            // leaves the bean without a switch property.
            PropertyInfo val = createEventDevicePropertyValue("0101");
            if (val != null) {
                properties.add(val);
            }
        } else {
            // The "0101" service group is used only when the product has no "0101" property, so at
            // most one switch entry is added.
            if (productServiceGroups != null && productServiceGroups.containsKey("0101")) {
                ServiceGroupInfo val = createEventDeviceServiceGroup("0101");
                if (val != null) {
                    groups.add(val);
                }
            }
        }

        for (Map.Entry<String, AppProductProperty> entry : productProperties.entrySet()) {
            // For the two proportion-curtain classes, any property id containing "0401" is left
            // out of the event.
            if (("simpleStatusProportionCurtain".equals(productDTO.getProductClass()) || "doubleStatusProportionCurtain".equals(productDTO.getProductClass())) && entry.getKey().contains("0401")) {
                continue;
            }
            AppDevicePropertyValues propertyValues = getPropertyValues(productDTO, entry.getKey());
            // Properties without a value range and read-only ("R") ones are skipped; the switch
            // was already placed first, so it is not added a second time.
            if (propertyValues != null && !StringUtil.isEqual("R", propertyValues.getReadWrite())) {
                /*开关属性单独处理*/
                if ("0101".equals(entry.getKey())) {
                    continue;
                }
                PropertyInfo val = createEventDevicePropertyValue(entry.getKey());
                if (val != null) {
                    properties.add(val);
                }
            }
        }

        /*添加服务组*/
        if (productServiceGroups != null) {
            // LinkedHashMap iteration keeps the product's definition order for the groups.
            for (Map.Entry<String, AppProductServiceGroup> entry : productServiceGroups.entrySet()) {
                if ("0101".equals(entry.getKey())) {
                    /*开关属性不在这里添加*/
                    continue;
                }
                ServiceGroupInfo val = createEventDeviceServiceGroup(entry.getKey());
                if (val != null) {
                    groups.add(val);
                }
            }
        }

        return bean;
    }

    /*判断属性类型，并设置相应的初始值，不保存到数据库*/
    public PropertyInfo createEventDevicePropertyValue(String propertyId) {
        // The same range and "R" filter as in createEventDeviceBean is applied here, so callers
        // passing an id directly get the same rule.
        if (StringUtil.isEmpty(propertyId)) {
            return null;
        }
        AppProperty appProperty = getProperty(propertyId);
        if (appProperty != null && appProperty.getPropertyValues() != null && !StringUtil.isEqual("R", appProperty.getPropertyValues().getReadWrite())) {
            return createEventDevicePropertyValue(appProperty);
        }

        return null;
    }

    /*判断属性类型，并设置相应的初始值，不保存到数据库*/
    public PropertyInfo createEventDevicePropertyValue(AppProperty appProperty) {
        // Reads appProperty.getDeviceProperty() and getProductProperty() without null checks, so
        // the AppProperty must hold both, as getProperty builds it when the device and product
        // both know the id.
        if (appProperty == null) {
            return null;
        }

        AppDevicePropertyValues propertyValues = appProperty.getPropertyValues();
        if (propertyValues == null) {
            return null;
        }

        PropertyInfo val = new PropertyInfo();
        val.setId(appProperty.getId());
        String propertyValue = appProperty.getDeviceProperty().getValue();
        /*类型：INT：整型；FLOAT：浮点型；BOOL：布尔型；ENUM：枚举型*/
        String propertyType = appProperty.getProductProperty().getType();
        // With no stored value, a default is chosen by type: BOOL takes stateOff, INT and FLOAT
        // take numberMin as text (a minimum of 0 becomes "0"), and ENUM takes the first item with
        // a non-empty key. Other types, or an ENUM without items, keep the empty value.
        if (StringUtil.isEmpty(propertyValue)) {
            if (StringUtil.isEqual(propertyType, "BOOL")) {
                propertyValue = propertyValues.getStateOff();
            } else if (StringUtil.isEqual(propertyType, "INT") || StringUtil.isEqual(propertyType, "FLOAT")) {
                propertyValue = propertyValues.getNumberMin() + "";
            } else if (StringUtil.isEqual(propertyType, "ENUM")) {
                if (propertyValues.propertyEnumItems != null) {
                    for (PropertyEnumItem propertyEnumItem : propertyValues.propertyEnumItems) {
                        if (!StringUtil.isEmpty(propertyEnumItem.getEnumKey())) {
                            propertyValue = propertyEnumItem.getEnumKey();
                            break;
                        }
                    }
                }
            }
        }

        // A non-empty stored device value is passed through unchanged; defaults apply only when it
        // is empty.
        val.setIdentifierValue(propertyValue);

        return val;
    }

    /*获取服务组默认服务值*/
    public ServiceGroupInfo createEventDeviceServiceGroup(String groupId) {
        // Returns null when the product or the group is missing.
        AppProductServiceGroup serviceGroup = getServiceGroupById(groupId);
        if (serviceGroup != null) {
            return createEventDeviceServiceGroup(serviceGroup);
        }

        return null;
    }

    /*获取服务组默认服务值*/
    public ServiceGroupInfo createEventDeviceServiceGroup(AppProductServiceGroup serviceGroup) {
        // The group needs at least one service. By default the first service in insertion order is
        // chosen. For "0101" with a non-empty powerState, the service whose id equals powerState
        // is chosen, so powerState "true" picks service "true".
        if (serviceGroup != null) {
            LinkedHashMap<String, AppProductService> productServices = serviceGroup.getProductServices();
            if (productServices != null && productServices.size() > 0) {
                ServiceGroupInfo serviceGroupInfo = new ServiceGroupInfo();
                serviceGroupInfo.setId(serviceGroup.getId());

                /*将HashMap的集合转换成数组，方便取出第一个值*/
                Object[] serviceIds = productServices.keySet().toArray();
                /*控制设备开关时，服务值特殊处理*/
                if ("0101".equals(serviceGroup.getId())) {
                    if (groupOnProperties != null && !StringUtil.isEmpty(groupOnProperties.getPowerState())) {
                        int i = 0;
                        for (; i < serviceIds.length; i++) {
                            String serviceId = (String) serviceIds[i];
                            if (StringUtil.isEqual(groupOnProperties.getPowerState(), serviceId)) {
                                serviceGroupInfo.setServiceId(serviceId);
                                break;
                            }
                        }

                        // i reaches the size only when the loop ran without a break, meaning no
                        // service id matched powerState; the first service is then used.
                        if (i == productServices.size()) {
                            serviceGroupInfo.setServiceId((String) serviceIds[0]);
                        }

                        return serviceGroupInfo;
                    }
                }

                serviceGroupInfo.setServiceId((String) serviceIds[0]);
                return serviceGroupInfo;
            }
        }

        return null;
    }

    /*获取设备属性*/
    public AppDeviceProperty getDeviceProperty(String startingAddress) {
        // Linear search by startingAddress in insertion order; the first property with a matching
        // address wins, and several properties can share one address.
        if (this.properties != null) {
            for (Map.Entry<String, AppDeviceProperty> entry : properties.entrySet()) {
                AppDeviceProperty property = entry.getValue();
                if (StringUtil.isEqual(property.getStartingAddress(), startingAddress)) {
                    return property;
                }
            }
        }

        return null;
    }

    /*是否在线*/
    public boolean online() {
        // Both conditions must hold: the device state is STATE_ONLINE and UserInfo reports the
        // gateway for snCode as online. A stored UserInfo is required, as it is used without a
        // null check.
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        return this.state == STATE_ONLINE && userInfo.isGatewayOnline(this.snCode);
    }

    //产品图片
    private Bitmap productIcon(IotLabel.Callback callback, String iconKey) {
        // Fallback chain: this product's URL for iconKey, then the parent product found by using
        // productTypeId as a product id; if the key was ICON_CLOSE and still nothing is found, the
        // same two steps repeat with ICON_ONLINE. The bitmap comes from whichever DTO supplied the
        // URL, using the key that finally matched, and the callback is passed through unchanged.
        IotProductDTO iotProductDTO = SqliteHelper.getInstance().getIotProduct(this.productId);
        if (iotProductDTO == null) {
            return null;
        }
        IotProductDTO parntProductDTO = SqliteHelper.getInstance().getIotProduct(iotProductDTO.getProductTypeId());
        String fileUrl = iotProductDTO.getIconFileUrl(iconKey);
        IotProductDTO iconProductDTO = iotProductDTO;
        /*图片为空时取类别设备图片*/
        if (StringUtil.isEmpty(fileUrl) && parntProductDTO != null) {
            /*产品设备图片为空时，取产品类别图片*/
            fileUrl = parntProductDTO.getIconFileUrl(iconKey);
            iconProductDTO = parntProductDTO;
        }
        /*取关闭状态图片为空时，取在线图片*/
        if (StringUtil.isEmpty(fileUrl) && IotProductDTO.ICON_CLOSE.equals(iconKey)) {
            iconKey = IotProductDTO.ICON_ONLINE;
            fileUrl = iotProductDTO.getIconFileUrl(iconKey);
            iconProductDTO = iotProductDTO;
            /*当前产品在线图片为空时，取产品类别图片*/
            if (StringUtil.isEmpty(fileUrl) && parntProductDTO != null) {
                fileUrl = parntProductDTO.getIconFileUrl(iconKey);
                iconProductDTO = parntProductDTO;
            }
        }
        if (!StringUtil.isEmpty(fileUrl)) {
            return iconProductDTO.getIconBitmap(iconKey, callback);
        }
        return null;
    }

    /*图片*/
    public Bitmap icon(IotLabel.Callback callback) {
        /*修改图标，离线--离线图片，有开关--开关，无开关--在线*/
        String iconKey = online() ? (supportTurnOnOff() ? (powerStateOn() ? IotProductDTO.ICON_ONLINE : IotProductDTO.ICON_CLOSE) : IotProductDTO.ICON_ONLINE) : IotProductDTO.ICON_OFFLINE;
        // The key resolves as: offline gives ICON_OFFLINE; online without a switch gives
        // ICON_ONLINE; online with a switch gives ICON_ONLINE when on and ICON_CLOSE when off.
        // online, supportTurnOnOff and powerStateOn each read SqliteHelper.
        return icon(iconKey, callback);
    }

    public Bitmap icon(String iconKey, IotLabel.Callback callback) {
        // Without a label, or with a label that has no URL for this key, the product chain in
        // productIcon is used; a label's missing picture is not looked up again under another key.
        if (StringUtil.isEmpty(labelId)) {
            return productIcon(callback, iconKey);
        }
        /*从标签获取图片，标签图片为空时，从产品获取*/
        IotLabel label = SqliteHelper.getInstance().getLabelQuickly(labelId);
        String iconLabelUrl = label != null ? label.getIconFileUrl(iconKey) : null;
        if (StringUtil.isEmpty(iconLabelUrl)) {
            return productIcon(callback, iconKey);
        }
        return label.getIconBitmap(iconKey, callback);
    }

    //产品图片
    private Bitmap productImage(String imageKey, IotLabel.Callback callback) {
        // Same fallback chain as productIcon, with IMAGE_CLOSE falling back to IMAGE.
        IotProductDTO iotProductDTO = SqliteHelper.getInstance().getIotProduct(this.productId);
        if (iotProductDTO == null) {
            return null;
        }
        IotProductDTO parntProductDTO = SqliteHelper.getInstance().getIotProduct(iotProductDTO.getProductTypeId());
        String fileUrl = iotProductDTO.getImageFileUrl(imageKey);
        IotProductDTO iconProductDTO = iotProductDTO;
        if (StringUtil.isEmpty(fileUrl) && parntProductDTO != null) {
            fileUrl = parntProductDTO.getImageFileUrl(imageKey);
            iconProductDTO = parntProductDTO;
        }
        if (StringUtil.isEmpty(fileUrl) && IotProductDTO.IMAGE_CLOSE.equals(imageKey)) {
            imageKey = IotProductDTO.IMAGE;
            fileUrl = iotProductDTO.getImageFileUrl(imageKey);
            iconProductDTO = iotProductDTO;
            if (StringUtil.isEmpty(fileUrl) && parntProductDTO != null) {
                fileUrl = parntProductDTO.getImageFileUrl(imageKey);
                iconProductDTO = parntProductDTO;
            }
        }
        if (!StringUtil.isEmpty(fileUrl)) {
            return iconProductDTO.getImageBitmap(imageKey, callback);
        }
        return null;
    }

    /*图片*/
    public Bitmap image(String imageKey, IotLabel.Callback callback) {
        // Same label-then-product order as icon(String, Callback), using image URLs and bitmaps
        // instead of icons.
        if (StringUtil.isEmpty(labelId)) {
            return productImage(imageKey, callback);
        }
        /*从标签获取图片，标签图片为空时，从产品获取*/
        IotLabel label = SqliteHelper.getInstance().getLabelQuickly(labelId);
        String iconLabelUrl = label != null ? label.getImageFileUrl(imageKey) : null;
        if (StringUtil.isEmpty(iconLabelUrl)) {
            return productImage(imageKey, callback);
        }
        return label.getImageBitmap(imageKey, callback);
    }

    /*开关状态发送需要延时*/
    public int delayTime() {
        // Returns 100 per device count: a "0101" service group gives 1100, a control listing 5
        // user devices gives 500, a control with an empty list gives 0, and anything else gives
        // 100.
        int deviceCount = 1;
        AppProductServiceGroup serviceGroup = this.getBindPowerStateServiceGroup();
        if (serviceGroup != null) {
            deviceCount = 11;
        } else {
            if (!StringUtil.isEmpty(controlId)) {
                IotControlDTO control = SqliteHelper.getInstance().getControlQuickly(controlId);
                if (control != null && control.getUserDeviceIds() != null) {
                    deviceCount = control.getUserDeviceIds().size();
                }
            }
        }

        return 100 * deviceCount;
    }

    public boolean isOnlyPowerStateProperty() {
        // True only when the device holds exactly one property and its id is "0101"; the map must
        // not be null.
        return properties.size() == 1 && properties.containsKey("0101");
    }

    //绑定的开关属性
    public AppProperty getBindPowerStateProperty() {
        // Goes through getProperty, so it is null when the product does not define "0101", even if
        // the device map holds that id.
        return getProperty("0101");
    }

    //绑定开关属性的服务组
    public AppProductServiceGroup getBindPowerStateServiceGroup() {
        // Queries the product on each call; a missing product is logged and gives null.
        IotProductDTO product = SqliteHelper.getInstance().getIotProduct(productId);
        if (product == null) {
            LogUtil.e(TAG, "找不到产品：" + productId);
            return null;
        }
        LinkedHashMap<String, AppProductServiceGroup> map = product.getProductServiceGroups();
        if (map != null) {
            return map.get("0101");
        }

        return null;
    }

    //有开关属性或开关服务组时，支持开关操作
    public boolean supportTurnOnOff() {
        // Both lookups run even when the first already succeeds.
        AppProperty devicePowerProperty = getBindPowerStateProperty();
        AppProductServiceGroup groupOnProperties = getBindPowerStateServiceGroup();
        return devicePowerProperty != null || groupOnProperties != null;
    }

    //判断是否处于开启状态
    public boolean powerStateOn() {
        // The property path compares the range's stateOn text with the device's stored value, and
        // is used only when the property, its range and its device entry are all present.
        // Otherwise, if the product has a "0101" service group, the result is whether
        // groupOnProperties.powerState equals "true".
        boolean isOn = false;
        AppProperty devicePowerProperty = getBindPowerStateProperty();
        if (devicePowerProperty != null && devicePowerProperty.getPropertyValues() != null && devicePowerProperty.getDeviceProperty() != null) {
            isOn = devicePowerProperty.getPropertyValues().getStateOn().equals(devicePowerProperty.getDeviceProperty().getValue());
        } else {
            AppProductServiceGroup serviceGroup = getBindPowerStateServiceGroup();
            if (serviceGroup != null) {
                isOn = "true".equals(groupOnProperties.getPowerState());
            }
        }
        return isOn;
    }

    /*赋值属性属性*/
    public void sendPropertyCommand(String propertyId, String propertyValue) {
        // Builds and sends one property change. The checks below run in order and any failure logs
        // and returns without sending. Frames for a device target carry, after the user id: header
        // bytes, the 8-byte modular id, the group flag and number, a subnet byte, one endpoint,
        // one function code, the data type and the value.
        UserToken userToken = SqliteHelper.getInstance().getUserToken();
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        if (userToken == null || userInfo == null) {
            LogUtil.e(TAG, "未登录");
            return;
        }
        if (BaseMqService.service == null || !BaseMqService.service.isConnected()) {
            LogUtil.e(TAG, "mqtt未连接");
            return;
        }

        /*设备没有网关sn码时，使用当前用户的网关sn码发送*/
        String selectSnCode = this.snCode;
        if (StringUtil.isEmpty(selectSnCode)) {
            selectSnCode = SqliteHelper.getInstance().getUserInfo().getGatewaySnCode();
        }

        /*如果是zigbee设备，使用JSON格式发送*/
        if (ZIGBEE.equals(modularTypeId)) {
            // Sends {id: realId, endpointId: startingAddress, command, body: {funcId: value}}. If
            // either the product or the device entry lacks the property, the empty object is still
            // sent. The product must be cached.
            JSONObject result = new JSONObject();
            IotProductDTO iotProductDTO = SqliteHelper.getInstance().getIotProduct(productId);
            LinkedHashMap<String, AppProductProperty> productProperties = iotProductDTO.getProductProperties();
            AppProductProperty productProperty = productProperties.get(propertyId);
            AppDeviceProperty deviceProperty = properties.get(propertyId);
            if (deviceProperty != null && productProperty != null) {
                result.put("id", this.realId());
                result.put("endpointId", deviceProperty.getStartingAddress());
                result.put("command", productProperty.getCommand());
                JSONObject body = new JSONObject();
                body.put(deviceProperty.getFuncId(), propertyValue);
                result.put("body", body);
            }

            BaseMqService.sendZigBeeCommand(result, selectSnCode);
        } else {
            //设置数据类型
            AppDevicePropertyValues devicePropertyValues = getPropertyValues(null, propertyId);
            // getPropertyValues was given null, so it loads the product itself; a null range means
            // the device entry, the product definition or the cached range for the derived key is
            // missing.
            if (devicePropertyValues == null) {
                LogUtil.e(TAG, "找不到属性的取值范围，propertyId=" + (propertyId));
                return;
            }
            // terminalType() gives the wire data-type byte for this range; null means the range's
            // configured type has no mapping.
            Byte dataType = devicePropertyValues.terminalType();
            if (dataType == null) {
                LogUtil.e(TAG, "取值范围数据类型配置异常，propertyId=" + (propertyId));
                return;
            }

            // The user id string must convert to exactly 16 bytes; these form the start of every
            // binary frame built in this class.
            byte[] userIdByte = CommonUtil.toByteArray(userInfo.getId());
            if (userIdByte == null || userIdByte.length != 16) {
                LogUtil.e(TAG, "userId数据有误");
                return;
            }

            /*开始填入userId*/
            List<Byte> messageBytes = new ArrayList<>(512);
            // 512 is only an initial list capacity; the frame grows as needed.
            for (byte b : userIdByte) {
                messageBytes.add(b);
            }

            // TARGET_DEVICE stays unless the controlId branch replaces it with TARGET_CONTROL.
            int commandType = BaseMqService.TARGET_DEVICE;
            if (StringUtil.isEmpty(controlId)) {
                /*0--控制终端，1--控制群组*/
                messageBytes.add((byte) 0);
                messageBytes.add((byte) 0);
                //控制灯
                messageBytes.add((byte) 2);
                /*控制对象数量*/
                messageBytes.add((byte) 1);
                // getBytes uses the platform default charset, so an 8-character ASCII id passes
                // while other text may give a different length.
                byte[] modularIdByteArray = this.modularId.getBytes();
                if (modularIdByteArray.length != 8) {
                    LogUtil.e(TAG, "模块id长度不符合：" + modularId);
                    return;
                }
                for (byte b : modularIdByteArray) {
                    messageBytes.add(b);
                }
                short groupNo = 0;
                /*如果设备已加入组*/
                if (!StringUtil.isEmpty(this.grouping)) {
                    // A non-numeric grouping throws NumberFormatException out of the method.
                    // Numbers above 127 wrap when cast to a byte (200 becomes -56), and a negative
                    // number writes flag 1 with no group byte, since only positive numbers add
                    // one.
                    groupNo = Short.parseShort(this.grouping);
                }
                messageBytes.add((byte) (groupNo == 0 ? 0 : 1));
                if (groupNo > 0) {
                    messageBytes.add((byte) groupNo);
                }

                /*子网id0为本地网络，1为远程网络*/
                messageBytes.add((byte) 0);

                /*endPointCount*/
                messageBytes.add((byte) 1);
                // The device entry is looked up only after the header bytes were added; a missing
                // entry still returns before anything is sent.
                AppDeviceProperty deviceProperty = properties.get(propertyId);
                if (deviceProperty == null) {
                    LogUtil.e(TAG, "未找到属性：" + propertyId);
                    return;
                }
                // startingAddress is parsed as a decimal short and written high byte first: "257"
                // gives 0x01, 0x01.
                short endPoint = Short.parseShort(deviceProperty.getStartingAddress());
                messageBytes.add((byte) ((endPoint >> 8) & 0xff));
                messageBytes.add((byte) (endPoint & 0xff));

                /*funcIdCount*/
                messageBytes.add((byte) 1);
                String funcId = deviceProperty.getFuncId();/*endPoint里包含的属性功能码集合*/
                byte[] funcIdByte = CommonUtil.toByteArray(funcId);
                // The function code must convert to exactly one byte.
                if (funcIdByte == null || funcIdByte.length != 1) {
                    LogUtil.e(TAG, "功能码异常：" + funcId);
                    return;
                }
                messageBytes.add(funcIdByte[0]);

                /*dataType*/
                messageBytes.add(dataType);
                /*dataValue*/
                if (dataType != 0x09) {
                    /*根据数据类型保存不同长度的数据*/
                    int len = CommonUtil.getByteLength(dataType);
                    // Numeric types keep the last len bytes of int2Bytes's result, len coming from
                    // getByteLength for this type; a non-integer value throws
                    // NumberFormatException.
                    byte[] valueBytes = CommonUtil.int2Bytes(Integer.parseInt(propertyValue));
                    for (int j = valueBytes.length - len; j < valueBytes.length; j++) {
                        messageBytes.add(valueBytes[j]);
                    }
                } else {
                    /*dataType为字符串，设置字符串长度*/
                    messageBytes.add((byte) propertyValue.length());
                    // The length byte counts characters while the payload is default-charset
                    // bytes, so non-ASCII text makes them differ, and strings over 127 characters
                    // wrap the length byte.
                    byte[] valueByte = propertyValue.getBytes();
                    for (byte b : valueByte) {
                        messageBytes.add(b);
                    }
                }
            } else {
                commandType = BaseMqService.TARGET_CONTROL;
                // The control target writes the 4 bytes of realId(), not of controlId; any other
                // length logs and returns.
                byte[] controlIdByte = this.realId().getBytes();
                if (controlIdByte.length != 4) {
                    LogUtil.e(TAG, "群组编号异常，controlId = " + controlId);
                    return;
                }
                for (byte b : controlIdByte) {
                    messageBytes.add(b);
                }

                /*是否控制明暗 真：控制明暗  假：不控制明暗（控制开关）*/
                messageBytes.add((byte) (first ? 1 : 0));
                /*控制终端*/
                messageBytes.add((byte) 1);

                // Sits where the list overload writes the property count (properties.size()); one
                // property is sent here.
                messageBytes.add((byte) 1);

                // The property id itself must convert to exactly two bytes.
                byte[] propertyIdByte = CommonUtil.toByteArray(propertyId);
                if (propertyIdByte == null || propertyIdByte.length != 2) {
                    LogUtil.e(TAG, "属性编号异常，propertyId = " + propertyId);
                    return;
                }
                messageBytes.add(propertyIdByte[0]);
                messageBytes.add(propertyIdByte[1]);

                /*dataType*/
                messageBytes.add(dataType);
                /*dataValue*/
                if (dataType != 0x09) {
                    /*根据数据类型保存不同长度的数据*/
                    int len = CommonUtil.getByteLength(dataType);
                    // Same value encoding as the device branch: the last len bytes of the integer
                    // for numeric types.
                    byte[] valueBytes = CommonUtil.int2Bytes(Integer.parseInt(propertyValue));
                    for (int j = valueBytes.length - len; j < valueBytes.length; j++) {
                        messageBytes.add(valueBytes[j]);
                    }
                } else {
                    /*dataType为字符串，设置字符串长度*/
                    messageBytes.add((byte) propertyValue.length());
                    byte[] valueByte = propertyValue.getBytes();
                    for (byte b : valueByte) {
                        messageBytes.add(b);
                    }
                }

                /*场景id*/
                messageBytes.add((byte) 0);
            }

            // The boxed List is copied into a Byte[] because sendCommand takes that form, along
            // with the target type and the chosen gateway sn code.
            Byte[] messageArray = new Byte[messageBytes.size()];
            messageBytes.toArray(messageArray);
            BaseMqService.sendCommand(messageArray, commandType, selectSnCode);
        }
    }

    /**
     * Batch version for several properties in one frame. ZIGBEE devices are ignored. The product
     * is loaded once and passed to getPropertyValues for every property; a missing productId
     * leaves it null, so getPropertyValues loads it per call.
     */
    public void sendPropertyCommand(List<PropertyInfo> properties, List<PropertyInfo> powerOnProperties) {
        /*zigbee设备不进行处理*/
        if (ZIGBEE.equals(modularTypeId)) {
            return;
        }
        IotProductDTO IotProductDTO = null;
        if (!StringUtil.isEmpty(productId)) {
            IotProductDTO = SqliteHelper.getInstance().getIotProduct(productId);
        }

        // A non-null powerOnProperties replaces properties entirely; the two lists are not merged.
        if (powerOnProperties != null) {
            properties = powerOnProperties;
        }
        UserToken userToken = SqliteHelper.getInstance().getUserToken();
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        if (userToken == null || userInfo == null) {
            LogUtil.e(TAG, "未登录");
            return;
        }
        if (BaseMqService.service == null || !BaseMqService.service.isConnected()) {
            LogUtil.e(TAG, "mqtt未连接");
            return;
        }

        /*设备没有网关sn码时，使用当前用户的网关sn码发送*/
        String selectSnCode = this.snCode;
        if (StringUtil.isEmpty(selectSnCode)) {
            selectSnCode = SqliteHelper.getInstance().getUserInfo().getGatewaySnCode();
        }

        byte[] userIdByte = CommonUtil.toByteArray(userInfo.getId());
        if (userIdByte == null || userIdByte.length != 16) {
            LogUtil.e(TAG, "userId数据有误");
            return;
        }

        /*开始填入userId*/
        List<Byte> messageBytes = new ArrayList<>(512);
        for (byte b : userIdByte) {
            messageBytes.add(b);
        }

        int commandType = BaseMqService.TARGET_DEVICE;
        if (StringUtil.isEmpty(controlId)) {
            /*0--控制终端，1--控制群组*/
            messageBytes.add((byte) 0);
            messageBytes.add((byte) 0);
            //控制灯
            messageBytes.add((byte) 2);
            /*控制对象数量*/
            messageBytes.add((byte) 1);

            byte[] modularIdByteArray = this.modularId.getBytes();
            if (modularIdByteArray.length != 8) {
                LogUtil.e(TAG, "模块id长度不符合：" + modularId);
                return;
            }
            for (byte b : modularIdByteArray) {
                messageBytes.add(b);
            }

            short groupNo = 0;
            /*如果设备已加入组*/
            if (!StringUtil.isEmpty(this.grouping)) {
                groupNo = Short.parseShort(this.grouping);
            }
            messageBytes.add((byte) (groupNo == 0 ? 0 : 1));
            if (groupNo > 0) {
                messageBytes.add((byte) groupNo);
            }

            /*按起始地址归并属性：地址 -> (功能码 -> 属性值)*/
            JSONObject addressMap = new JSONObject();
            // properties here is the parameter list, while this.properties is the device map.
            // Entries sharing a startingAddress are grouped under one endpoint keyed by funcId, so
            // A (address "1", func "02") and B (address "1", func "03") give one endpoint with two
            // function codes; a later entry with the same address and funcId replaces the earlier
            // one. An unknown property id aborts the whole send.
            for (PropertyInfo property : properties) {
                AppDeviceProperty appDeviceProperty = this.properties.get(property.getId());
                if (appDeviceProperty == null) {
                    LogUtil.e(TAG, "找不到属性，propertyId = " + property.getId());
                    return;
                }
                JSONObject infoMap = addressMap.getJSONObject(appDeviceProperty.getStartingAddress());
                if (infoMap == null) {
                    infoMap = new JSONObject();
                }
                infoMap.put(appDeviceProperty.getFuncId(), property);
                addressMap.put(appDeviceProperty.getStartingAddress(), infoMap);
            }
            // The endpoint count is written as two bytes, high byte first: 2 endpoints give 0x00,
            // 0x02.
            int addressCount = addressMap.size();
            messageBytes.add((byte) ((addressCount >> 8) & 0xff));
            messageBytes.add((byte) (addressCount & 0xff));
            // The JSONObject's key order decides the endpoint order, which need not match the
            // order of the input list.
            for (String address : addressMap.keySet()) {
                short endPoint = Short.parseShort(address);
                messageBytes.add((byte) ((endPoint >> 8) & 0xff));
                messageBytes.add((byte) (endPoint & 0xff));
                JSONObject infoMap = addressMap.getJSONObject(address);
                // The number of function codes for this endpoint, as one byte.
                messageBytes.add((byte) infoMap.size());
                for (String funcId : infoMap.keySet()) {
                    byte[] funcIdByte = CommonUtil.toByteArray(funcId);
                    if (funcIdByte == null || funcIdByte.length != 1) {
                        LogUtil.e(TAG, "功能码异常：" + funcId);
                        return;
                    }
                    messageBytes.add(funcIdByte[0]);
                    // The PropertyInfo was stored as a plain object in the JSONObject, so it is
                    // cast back here.
                    PropertyInfo property = (PropertyInfo) infoMap.get(funcId);
                    if (property == null) {
                        LogUtil.e(TAG, "功能码异常：" + funcId);
                        return;
                    }

                    //设置数据类型
                    AppDevicePropertyValues devicePropertyValues = getPropertyValues(IotProductDTO, property.getId());
                    // Both a missing range and a range whose type has no mapping abort the send.
                    if (devicePropertyValues == null || devicePropertyValues.terminalType() == null) {
                        LogUtil.e(TAG, "属性取值范围配置错误，propertyId = " + property.getId());
                        return;
                    }
                    Byte dataType = devicePropertyValues.terminalType();
                    messageBytes.add(dataType);
                    String propertyValue = property.getIdentifierValue();
                    /*dataValue*/
                    if (dataType != 0x09) {
                        /*根据数据类型保存不同长度的数据*/
                        int len = CommonUtil.getByteLength(dataType);
                        byte[] valueBytes = CommonUtil.int2Bytes(Integer.parseInt(propertyValue));
                        for (int j = valueBytes.length - len; j < valueBytes.length; j++) {
                            messageBytes.add(valueBytes[j]);
                        }
                    } else {
                        /*dataType为字符串，设置字符串长度*/
                        messageBytes.add((byte) propertyValue.length());
                        byte[] valueByte = propertyValue.getBytes();
                        for (byte b : valueByte) {
                            messageBytes.add(b);
                        }
                    }
                }
            }
        } else {
            // The control frame lists properties in input order without grouping by address, each
            // as a 2-byte property id, a type and a value.
            commandType = BaseMqService.TARGET_CONTROL;

            byte[] controlIdByte = this.realId().getBytes();
            if (controlIdByte.length != 4) {
                LogUtil.e(TAG, "群组编号异常，controlId = " + controlId);
                return;
            }
            for (byte b : controlIdByte) {
                messageBytes.add(b);
            }

            /*是否控制明暗 真：控制明暗  假：不控制明暗（控制开关）*/
            messageBytes.add((byte) (first ? 1 : 0));
            /*控制终端*/
            messageBytes.add((byte) 1);
            /*属性个数*/
            messageBytes.add((byte) properties.size());

            // Any property whose id does not convert to exactly two bytes aborts the whole frame.
            for (PropertyInfo property : properties) {
                byte[] propertyIdByte = CommonUtil.toByteArray(property.getId());
                if (propertyIdByte == null || propertyIdByte.length != 2) {
                    LogUtil.e(TAG, "属性编号异常，propertyId = " + property.getId());
                    return;
                }
                messageBytes.add(propertyIdByte[0]);
                messageBytes.add(propertyIdByte[1]);

                //设置数据类型
                AppDevicePropertyValues devicePropertyValues = getPropertyValues(IotProductDTO, property.getId());
                if (devicePropertyValues == null || devicePropertyValues.terminalType() == null) {
                    LogUtil.e(TAG, "属性取值范围配置错误，propertyId = " + property.getId());
                    return;
                }
                Byte dataType = devicePropertyValues.terminalType();
                if (dataType == null) {
                    LogUtil.e(TAG, "属性取值范围数据类型配置错误，propertyId = " + property.getId());
                    return;
                }
                messageBytes.add(dataType);
                String propertyValue = property.getIdentifierValue();
                /*dataValue*/
                if (dataType != 0x09) {
                    /*根据数据类型保存不同长度的数据*/
                    int len = CommonUtil.getByteLength(dataType);
                    byte[] valueBytes = CommonUtil.int2Bytes(Integer.parseInt(propertyValue));
                    for (int j = valueBytes.length - len; j < valueBytes.length; j++) {
                        messageBytes.add(valueBytes[j]);
                    }
                } else {
                    /*dataType为字符串，设置字符串长度*/
                    messageBytes.add((byte) propertyValue.length());
                    byte[] valueByte = propertyValue.getBytes();
                    for (byte b : valueByte) {
                        messageBytes.add(b);
                    }
                }
            }

            /*场景id*/
            messageBytes.add((byte) 0);
        }

        Byte[] messageArray = new Byte[messageBytes.size()];
        messageBytes.toArray(messageArray);
        BaseMqService.sendCommand(messageArray, commandType, selectSnCode);
    }

    /*赋值服务属性*/
    public void sendServiceCommand(String groupId, String serviceId) {
        if (ZIGBEE.equals(modularTypeId)) {
            return;
        }
        IotProductDTO iotProductDTO = SqliteHelper.getInstance().getIotProduct(productId);
        AppProductServiceGroup group = iotProductDTO.getProductServiceGroups().get(groupId);
        if (group == null) {
            return;
        }
        AppProductService service = group.getProductServices().get(serviceId);
        if (service == null) {
            return;
        }

        UserToken userToken = SqliteHelper.getInstance().getUserToken();
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        if (userToken == null || userInfo == null) {
            LogUtil.e(TAG, "未登录");
            return;
        }
        if (BaseMqService.service == null || !BaseMqService.service.isConnected()) {
            LogUtil.e(TAG, "mqtt未连接");
            return;
        }

        /*设备没有网关sn码时，使用当前用户的网关sn码发送*/
        String selectSnCode = this.snCode;
        if (StringUtil.isEmpty(selectSnCode)) {
            selectSnCode = SqliteHelper.getInstance().getUserInfo().getGatewaySnCode();
        }

        byte[] userIdByte = CommonUtil.toByteArray(userInfo.getId());
        if (userIdByte == null || userIdByte.length != 16) {
            LogUtil.e(TAG, "userId数据有误");
            return;
        }

        /*开始填入userId*/
        List<Byte> messageBytes = new ArrayList<>(512);
        for (byte b : userIdByte) {
            messageBytes.add(b);
        }

        int commandType = BaseMqService.TARGET_DEVICE;
        if (StringUtil.isEmpty(controlId)) {
            // For the "0101" group on a device target, a short frame follows the user id: flag 0,
            // count 1, the 4 realId bytes, 1 for service "true" or 0 otherwise, and a trailing 0.
            // No modular id is written.
            if ("0101".equals(groupId)) {
                /*设备是否已加入分组，0：未加入分组，1：已加入分组*/
                messageBytes.add((byte) 0);
                /*属性个数*/
                messageBytes.add((byte) 1);
                byte[] deviceId = this.realId().getBytes();
                if (deviceId.length != 4) {
                    LogUtil.e(TAG, "设备编号异常，deviceId = " + id);
                    return;
                }
                for (byte b : deviceId) {
                    messageBytes.add(b);
                }
                /*设备是否属于分组绑定的开关0x00：否；0x01：是*/
                messageBytes.add("true".equals(serviceId) ? (byte) 1 : (byte) 0);
                // Trailing byte that follows the on/off flag in this short frame.
                messageBytes.add((byte) 0);
            } else {
                //控制灯
                messageBytes.add((byte) 0);
                // Other groups use the same header and modular id layout as the device branch of
                // sendPropertyCommand.
                messageBytes.add((byte) 0);
                messageBytes.add((byte) 2);
                /*"控制对象数量"*/
                messageBytes.add((byte) 1);
                byte[] modularIdByteArray = this.modularId.getBytes();
                if (modularIdByteArray.length != 8) {
                    LogUtil.e(TAG, "模块id长度不符合：" + modularId);
                    return;
                }
                for (byte b : modularIdByteArray) {
                    messageBytes.add(b);
                }
                short groupNo = 0;
                /*如果设备已加入组*/
                if (!StringUtil.isEmpty(this.grouping)) {
                    groupNo = Short.parseShort(this.grouping);
                }
                messageBytes.add((byte) (groupNo == 0 ? 0 : 1));
                if (groupNo > 0) {
                    messageBytes.add((byte) groupNo);
                }

                /*按起始地址归并属性：地址 -> (功能码 -> 属性值)*/
                JSONObject addressMap = new JSONObject();
                // The service's serviceValue maps property id to value text; each pair becomes a
                // PropertyInfo and is grouped by address exactly as in the batch
                // sendPropertyCommand. A service is therefore sent as the property values it
                // stands for, e.g. {"0101":"1","0201":"50"} becomes up to two function codes. A
                // property the device does not hold aborts the send.
                JSONObject serviceValue = service.getServiceValue();
                for (String pId : serviceValue.keySet()) {
                    AppDeviceProperty appDeviceProperty = properties.get(pId);
                    if (appDeviceProperty == null) {
                        LogUtil.e(TAG, "找不到属性，propertyId = " + pId);
                        return;
                    }
                    JSONObject infoMap = addressMap.getJSONObject(appDeviceProperty.getStartingAddress());
                    if (infoMap == null) {
                        infoMap = new JSONObject();
                    }
                    PropertyInfo property = new PropertyInfo();
                    property.setId(pId);
                    property.setIdentifierValue(serviceValue.getString(pId));
                    infoMap.put(appDeviceProperty.getFuncId(), property);
                    addressMap.put(appDeviceProperty.getStartingAddress(), infoMap);
                }
                int addressCount = addressMap.size();
                messageBytes.add((byte) ((addressCount >> 8) & 0xff));
                messageBytes.add((byte) (addressCount & 0xff));
                for (String address : addressMap.keySet()) {
                    short endPoint = Short.parseShort(address);
                    messageBytes.add((byte) ((endPoint >> 8) & 0xff));
                    messageBytes.add((byte) (endPoint & 0xff));
                    JSONObject infoMap = addressMap.getJSONObject(address);
                    messageBytes.add((byte) infoMap.size());
                    for (String funcId : infoMap.keySet()) {
                        byte[] funcIdByte = CommonUtil.toByteArray(funcId);
                        if (funcIdByte == null || funcIdByte.length != 1) {
                            LogUtil.e(TAG, "功能码异常：" + funcId);
                            return;
                        }
                        messageBytes.add(funcIdByte[0]);
                        PropertyInfo property = (PropertyInfo) infoMap.get(funcId);
                        if (property == null) {
                            LogUtil.e(TAG, "功能码异常：" + funcId);
                            return;
                        }

                        //设置数据类型
                        AppDevicePropertyValues devicePropertyValues = getPropertyValues(iotProductDTO, property.getId());
                        if (devicePropertyValues == null || devicePropertyValues.terminalType() == null) {
                            LogUtil.e(TAG, "属性取值范围配置错误，propertyId = " + property.getId());
                            return;
                        }
                        Byte dataType = devicePropertyValues.terminalType();
                        messageBytes.add(dataType);
                        String propertyValue = property.getIdentifierValue();
                        /*dataValue*/
                        if (dataType != 0x09) {
                            /*根据数据类型保存不同长度的数据*/
                            int len = CommonUtil.getByteLength(dataType);
                            byte[] valueBytes = CommonUtil.int2Bytes(Integer.parseInt(propertyValue));
                            for (int j = valueBytes.length - len; j < valueBytes.length; j++) {
                                messageBytes.add(valueBytes[j]);
                            }
                        } else {
                            /*dataType为字符串，设置字符串长度*/
                            messageBytes.add((byte) propertyValue.length());
                            byte[] valueByte = propertyValue.getBytes();
                            for (byte b : valueByte) {
                                messageBytes.add(b);
                            }
                        }
                    }
                }
            }
        } else {
            // The control target sends the service by id instead of by its property values: the 4
            // realId bytes, the shared first flag, a 0 byte, a 1 byte, then either the "0101"
            // on/off byte or command type 2 followed by the group and service ids.
            commandType = BaseMqService.TARGET_CONTROL;

            byte[] controlIdByte = this.realId().getBytes();
            if (controlIdByte.length != 4) {
                LogUtil.e(TAG, "群组编号异常，controlId = " + this.realId());
                return;
            }
            for (byte b : controlIdByte) {
                messageBytes.add(b);
            }

            /*是否控制明暗 真：控制明暗  假：不控制明暗（控制开关）*/
            messageBytes.add((byte) (first ? 1 : 0));
            /*控制服务*/
            messageBytes.add((byte) 0);

            messageBytes.add((byte) 1);

            if ("0101".equals(groupId)) {
                messageBytes.add("true".equals(serviceId) ? (byte) 1 : (byte) 0);
            } else {
                /*控制分组灯使用服务*/
                /*命令类型*/
                messageBytes.add((byte) 2);

                // groupId and serviceId must each convert to exactly two bytes, or nothing is
                // sent.
                byte[] groupIdByte = CommonUtil.toByteArray(groupId);
                if (groupIdByte == null || groupIdByte.length != 2) {
                    LogUtil.e(TAG, "服务组id异常，groupId = " + groupId);
                    return;
                }
                messageBytes.add(groupIdByte[0]);
                messageBytes.add(groupIdByte[1]);
                byte[] idByte = CommonUtil.toByteArray(serviceId);
                if (idByte == null || idByte.length != 2) {
                    LogUtil.e(TAG, "服务id异常，serviceId = " + serviceId);
                    return;
                }
                messageBytes.add(idByte[0]);
                messageBytes.add(idByte[1]);
            }
        }

        Byte[] messageArray = new Byte[messageBytes.size()];
        messageBytes.toArray(messageArray);
        BaseMqService.sendCommand(messageArray, commandType, selectSnCode);
    }

    /**
     * Returns the serviceValue of the "0101" group's service keyed "true", which holds the
     * property values that mean "on"; null when there is no such group or no "true" service.
     */
    public JSONObject findPowerOnCommands() {
        AppProductServiceGroup appProductServiceGroup = getBindPowerStateServiceGroup();
        if (appProductServiceGroup != null) {
            LinkedHashMap<String, AppProductService> map = appProductServiceGroup.getProductServices();
            for (Map.Entry<String, AppProductService> entry : map.entrySet()) {
                if (StringUtil.isEqual(entry.getKey(), "true")) {
                    return entry.getValue().getServiceValue();
                }
            }
        }

        return null;
    }

    /**
     * Prefers the values held in groupOnProperties and falls back to the product's "true" service
     * only when they are null; returns null when groupOnProperties itself is absent.
     */
    public JSONObject findPowerOnCommandValue() {
        if (groupOnProperties == null) {
            return null;
        }

        JSONObject properties = groupOnProperties.getProperties();
        /*如果value为空，说明需要发送服务组对象*/
        if (properties == null) {
            properties = findPowerOnCommands();
        }

        return properties;
    }

    /**
     * Updates local state only; ids that the device map does not already contain are ignored, and
     * values are stored as strings through getString.
     */
    public void updatePropertiesValue(JSONObject result) {
        if (result == null) {
            return;
        }

        for (String propertyId : result.keySet()) {
            AppDeviceProperty appDeviceProperty = this.properties.get(propertyId);
            if (appDeviceProperty != null) {
                appDeviceProperty.setValue(result.getString(propertyId));
            }
        }
    }

    /**
     * Looks the name up in the product's grouping map: an unknown groupId gives null, and a
     * product without a map gives "". The product must be cached, as it is used without a null
     * check.
     */
    public String getGroupingName(String groupId) {
        IotProductDTO product = SqliteHelper.getInstance().getIotProduct(this.productId);
        JSONObject groupingMap = product.getGroupingMap();
        if (groupingMap != null) {
            return groupingMap.getString(groupId);
        }

        return "";
    }

    /**
     * A missing product yields a null class, which the list does not contain, so such devices
     * count as editable.
     */
    public boolean serviceGroupEditable() {
        return !notEditableClassList.contains(getProductClass());
    }

    public String getProductClass() {
        IotProductDTO iotProductDTO = SqliteHelper.getInstance().getIotProduct(productId);
        if (iotProductDTO != null) {
            return iotProductDTO.getProductClass();
        }

        return null;
    }

    public LinkedHashMap<String, AppProductServiceGroup> getProductServiceGroups() {
        IotProductDTO iotProductDTO = SqliteHelper.getInstance().getIotProduct(productId);
        if (iotProductDTO != null) {
            return iotProductDTO.getProductServiceGroups();
        }

        return null;
    }

    /*获取属性取值范围信息*/
    public AppDevicePropertyValues getPropertyValues(IotProductDTO iotProductDTO, String propertyId) {
        // Builds the key of the cached value range. Non-ZIGBEE devices use
        // modularTypeId|funcId|type, so "X", "02" and "INT" give "X|02|INT"; ZIGBEE devices use
        // the product property's own valuesKey. If the device entry or the product definition is
        // missing the key stays empty and null is returned without a query. A null iotProductDTO
        // makes this method load the product itself.
        AppDeviceProperty appDeviceProperty = this.properties.get(propertyId);
        String valuesKey = "";
        if (iotProductDTO == null) {
            Log.e(ZIGBEE, "查询产品");
            iotProductDTO = SqliteHelper.getInstance().getIotProduct(productId);
        }
        if (appDeviceProperty != null && iotProductDTO != null && iotProductDTO.getProductProperties() != null) {
            AppProductProperty productProperty = iotProductDTO.getProductProperties().get(propertyId);
            if (productProperty != null) {
                if (!ZIGBEE.equals(modularTypeId)) {
                    valuesKey = modularTypeId + "|" + appDeviceProperty.getFuncId() + "|" + productProperty.getType();
                } else {
                    valuesKey = productProperty.getValuesKey();
                }
            }
        }

        AppDevicePropertyValues devicePropertyValues = null;
        if (!StringUtil.isEmpty(valuesKey)) {
            devicePropertyValues = SqliteHelper.getInstance().getPropertyValues(valuesKey);
        }

        return devicePropertyValues;
    }

    /**
     * True when the device has no properties, or when none of them resolves to a value range; the
     * first property with a range returns false.
     */
    public boolean noModelSupported() {
        if (this.properties == null || this.properties.isEmpty()) {
            return true;
        }

        IotProductDTO iotProductDTO = null;
        if (!StringUtil.isEmpty(productId)) {
            iotProductDTO = SqliteHelper.getInstance().getIotProduct(productId);
        }
        for (String propertyId : this.properties.keySet()) {
            AppDevicePropertyValues devicePropertyValues = getPropertyValues(iotProductDTO, propertyId);
            if (devicePropertyValues != null) {
                return false;
            }
        }

        return true;
    }

    /*构造zigbee编辑属性*/
    public JSONObject createZigBeeEditProperties(JSONObject dataValue) {
        // Reverses the ZIGBEE JSON that sendPropertyCommand sends. dataValue is keyed by address,
        // each entry holding a command and a body of funcId to value. A product property is
        // matched when its address is present, its command equals the entry's command and its
        // funcId is in the body: {"1":{"command":"c","body":{"02":"on"}}} with property P at
        // address "1", command "c", funcId "02" gives {P:"on"}. Non-ZIGBEE devices or null input
        // give null.
        if (dataValue == null || !ZIGBEE.equals(modularTypeId)) {
            return null;
        }

        IotProductDTO iotProductDTO = SqliteHelper.getInstance().getIotProduct(productId);
        if (iotProductDTO == null) {
            return null;
        }
        LinkedHashMap<String, AppProductProperty> productProperties = iotProductDTO.getProductProperties();
        JSONObject properties = new JSONObject();
        for (Map.Entry<String, AppProductProperty> entry : productProperties.entrySet()) {
            AppProductProperty productProperty = entry.getValue();
            String address = productProperty.getStartingAddress();
            if (dataValue.containsKey(address)) {
                JSONObject body = dataValue.getJSONObject(address);
                if (body != null) {
                    String command = body.getString("command");
                    if (StringUtil.isEqual(productProperty.getCommand(), command)) {
                        JSONObject value = body.getJSONObject("body");
                        String funId = productProperty.getFuncId();
                        if (value != null && value.containsKey(funId)) {
                            String propertyValue = value.getString(funId);
                            properties.put(entry.getKey(), propertyValue);
                        }
                    }
                }
            }
        }

        return properties;
    }

    @Override
    public String toString() {
        return "AppDevice{" +
                "id='" + id + '\'' +
                ", hide=" + hide +
                ", name='" + name + '\'' +
                ", state=" + state +
                ", productId='" + productId + '\'' +
                ", modularId='" + modularId + '\'' +
                ", snCode='" + snCode + '\'' +
                ", modularTypeId='" + modularTypeId + '\'' +
                ", orderWeight=" + orderWeight +
                ", areaId='" + areaId + '\'' +
                ", labelId='" + labelId + '\'' +
                ", grouping='" + grouping + '\'' +
                ", groupingMap=" + groupingMap +
                ", controlId='" + controlId + '\'' +
                ", disablePush=" + disablePush +
                ", properties=" + properties +
                ", groupOnProperties=" + groupOnProperties +
                ", body=" + body +
                '}';
    }

    @Override
    public int compareTo(Object o) {
        // Integer.compare returns the sign without subtracting, so extreme weights cannot
        // overflow; equal weights compare as 0 and keep their order under a stable sort such as
        // Collections.sort.
        AppDevice other = (AppDevice)o;
        return Integer.compare(this.getOrderWeight(), other.getOrderWeight());
    }
}
