/*
 * Offline generator that turns the JSON files in app/src/main/assets/json into JavaScript modules
 * under assets/wxJson. main lists that directory and dispatches on each base name: icon is
 * converted and written at once, terminalProduct and valueRange are parsed into ordered maps, and
 * zigbeeProducts is only noted. Once all three of those are present, parseZigBeeProduct merges the
 * ZigBee data into both maps and writes product.js and value_range.js. Every output goes through
 * writeFile, which wraps the JSON in a "var json" declaration plus a module.exports object.
 */
package com.solrarix.iot.homepro.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.solrarix.appcore.entity.AppDevicePropertyValues;
import com.solrarix.appcore.entity.PropertyEnumItem;
import com.solrarix.appcore.util.CommonUtil;
import com.solrarix.appcore.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CreateWxJsonTool {

    /**
     * 解析json文件并生成js文件
     *
     */
    public static void main(String[] args) {
        File sFile = new File("./app/src/main/assets/json");
        String[] files;
        try {
            // File.list returns null when the path is not a readable directory, and the run then
            // ends silently.
            files = sFile.list();
            if (files == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        LinkedHashMap<String, JSONObject> productData = null;
        LinkedHashMap<String, AppDevicePropertyValues> valueRangeData = null;
        String zigbeeProduct = null;
        for (String name : files) {
            if (name.contains(".json")) {
                // Only the part before the first dot becomes the key, and each parser rebuilds its
                // path as key + ".json".
                String[] ns = name.split("\\.");
                if (ns.length > 1) {
                    String key = ns[0];
                    if ("icon".equals(key)) {
                        parseIcons(key);
                    } else if ("terminalProduct".equals(key)) {
                        productData = parseFyProduct(key);
                    } else if ("valueRange".equals(key)) {
                        valueRangeData = parseValueChange(key);
                    } else if ("zigbeeProducts".equals(key)) {
                        zigbeeProduct = key;
                    }
                }
            }
        }

        // Product and range output need all three inputs; if any one is missing, icon.js is the
        // only file that can have been written.
        if (productData == null || valueRangeData == null || StringUtil.isEmpty(zigbeeProduct)) {
            return;
        }
        parseZigBeeProduct(zigbeeProduct, productData, valueRangeData);
    }

    /**
     * 根据文件名读取内容
     *
     */
    private static byte[] getBytesFromFile(String filePath) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            // available() sizes the buffer for the whole file, and a single read is relied on to
            // fill it. An empty file reads 0 bytes and returns null, the same result as an I/O
            // error.
            byte[] bytes = new byte[fis.available()];

            if (fis.read(bytes) > 0) {
                return bytes;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析图标
     *
     */
    private static void parseIcons(String icon) {
        LinkedHashMap<String, Object> iconData = new LinkedHashMap<>();
        byte[] bytes = getBytesFromFile("./app/src/main/assets/json/" + icon + ".json");
        if (null != bytes) {
            JSONObject jsonObject = JSONObject.parseObject(bytes, JSONObject.class);
            for (String id : jsonObject.keySet()) {
                JSONObject value = jsonObject.getJSONObject(id);
                for (String v : value.keySet()) {
                    // Two levels are flattened into "id/key" entries, so {"a":{"on":"x.png"}}
                    // becomes {"a/on":"x.png"}.
                    iconData.put(id + "/" + v, value.getString(v));
                }
            }
            writeFile("./app/src/main/assets/wxJson/icon.js", JSONObject.toJSONString(iconData));
        }
    }

    /**
     * 解析产品数据
     *
     */
    private static LinkedHashMap<String, JSONObject> parseFyProduct(String productName) {
        LinkedHashMap<String, JSONObject> productData;
        byte[] bytes = getBytesFromFile("./app/src/main/assets/json/" + productName + ".json");
        if (null != bytes) {
            productData = new LinkedHashMap<>();
            JSONObject jsonObject = JSONObject
                    .parseObject(bytes, JSONObject.class, Feature.OrderedField);
            for (String id : jsonObject.keySet()) {
                JSONObject product = jsonObject.getJSONObject(id);
                product.put("id", id);

                JSONObject childData = product.getJSONObject("productChildren");
                if (null != childData && childData.size() > 0) {
                    // Children are lifted out of the parent: each child is stored in productData
                    // under its own id, and the parent keeps only a JSONArray of those ids. Both
                    // share one map, so a child id equal to another entry's id overwrites that
                    // entry's value.
                    product.remove("productChildren");
                    JSONArray childrenIds = new JSONArray();
                    for (String childId : childData.keySet()) {
                        JSONObject child = childData.getJSONObject(childId);
                        child.put("id", childId);
                        // Only children have productName renamed to name; parent products keep
                        // their fields as they are.
                        child.put("name", child.getString("productName"));
                        child.remove("productName");

                        JSONObject productProperties = child.getJSONObject("productProperties");
                        // The map returned by CommonUtil.orderByWeight replaces the original
                        // object, and the same happens to each group's productServices below.
                        child.put("productProperties",
                                CommonUtil.orderByWeight(productProperties));

                        JSONObject productServiceGroups = child
                                .getJSONObject("productServiceGroups");
                        if (null != productServiceGroups) {
                            LinkedHashMap<String, Object> services = CommonUtil
                                    .orderByWeight(productServiceGroups);

                            Iterator<Map.Entry<String, Object>> iterator = services
                                    .entrySet()
                                    .iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, Object> entry = iterator.next();
                                // Each service-group value must be a JSON object, or this cast
                                // throws ClassCastException.
                                JSONObject value = (JSONObject) entry.getValue();
                                JSONObject group = value.getJSONObject("productServices");
                                LinkedHashMap<String, Object> obj = CommonUtil
                                        .orderByWeight(group);
                                value.put("productServices", obj);
                            }

                            child.put("productServiceGroups", services);
                        }

                        productData.put(childId, child);

                        childrenIds.add(childId);
                    }

                    product.put("productChildren", childrenIds);
                }
                productData.put(id, product);
            }
        } else {
            // A null result from the file read makes main skip the product and range output.
            return null;
        }

        return productData;
    }

    /**
     * 解析属性值范围
     *
     */
    public static LinkedHashMap<String, AppDevicePropertyValues> parseValueChange(
            String valueRange) {
        LinkedHashMap<String, AppDevicePropertyValues> data;
        byte[] bytes = getBytesFromFile("./app/src/main/assets/json/" + valueRange + ".json");
        if (null != bytes) {
            JSONObject jsonObject = JSONObject
                    .parseObject(bytes, JSONObject.class, Feature.OrderedField);
            data = new LinkedHashMap<>();
            // The input nests terminal id, then property id, then value type; each leaf yields at
            // most one entry, keyed "terminalId|id|type".
            for (String terminalId : jsonObject.keySet()) {
                JSONObject value = jsonObject.getJSONObject(terminalId);
                if (null == value) {
                    continue;
                }

                for (String id : value.keySet()) {
                    JSONObject obj = value.getJSONObject(id);
                    for (String type : obj.keySet()) {
                        JSONObject jo = obj.getJSONObject(type);
                        JSONObject valueRangeData = jo.getJSONObject("valueRange");
                        String unit = jo.getString("unit");
                        String valueType = jo.getString("type");
                        // Every leaf needs a valueRange object; BOOL and ENUM also read both set
                        // and get, while INT reads only set.
                        JSONObject sets = valueRangeData.getJSONObject("set");
                        JSONObject getData = valueRangeData.getJSONObject("get");

                        AppDevicePropertyValues appDevicePropertyValues = null;
                        // The nested key chooses the branch, while setType stores the leaf's
                        // separate "type" field.
                        if ("BOOL".equals(type)) {
                            appDevicePropertyValues = new AppDevicePropertyValues();
                            // In BOOL, set maps "true" and "false" to device values, and get maps
                            // each of those values to its display text.
                            String stateOn = sets.getString("true");
                            String stateOff = sets.getString("false");
                            appDevicePropertyValues.setType(valueType);
                            appDevicePropertyValues.setStateOn(stateOn);
                            appDevicePropertyValues
                                    .setStateOnText(getData.getString(stateOn));
                            appDevicePropertyValues.setStateOff(stateOff);
                            appDevicePropertyValues
                                    .setStateOffText(getData.getString(stateOff));
                        } else if ("ENUM".equals(type)) {
                            appDevicePropertyValues = new AppDevicePropertyValues();
                            appDevicePropertyValues.setType(valueType);
                            List<PropertyEnumItem> enumItems = new ArrayList<>();
                            Iterator<Map.Entry<String, Object>> iterator = sets.entrySet()
                                    .iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, Object> entry = iterator.next();
                                // In ENUM, a set entry {"k1":"v1"} gives enumKey "v1", enumValue
                                // "k1" and enumText taken from get["v1"].value; every set value
                                // must be a string for the cast.
                                String key = (String) entry.getValue();
                                PropertyEnumItem enumItem = new PropertyEnumItem();
                                enumItem.setEnumKey(key);
                                enumItem.setEnumValue(entry.getKey());
                                enumItem.setEnumText(getData.getJSONObject(key).getString("value"));
                                enumItems.add(enumItem);
                            }
                            appDevicePropertyValues.setPropertyEnumItems(enumItems);
                        } else if ("INT".equals(type)) {
                            appDevicePropertyValues = new AppDevicePropertyValues();
                            Integer scale = jo.getInteger("scale");
                            if (scale != null) {
                                appDevicePropertyValues.setScale(scale);
                            }
                            appDevicePropertyValues.setType(valueType);
                            BigDecimal minData = sets.getBigDecimal("min");
                            BigDecimal maxData = sets.getBigDecimal("max");
                            // A missing min or max defaults to zero, and scale is set only when
                            // the leaf has one.
                            minData = minData == null ? BigDecimal.ZERO
                                    : minData;
                            maxData = maxData == null ? BigDecimal.ZERO
                                    : maxData;
                            appDevicePropertyValues.setNumberMin(minData);
                            appDevicePropertyValues.setNumberMax(maxData);
                            appDevicePropertyValues.setUnit(unit);
                        }

                        // Types other than BOOL, ENUM and INT are left out of the map.
                        if (appDevicePropertyValues == null) {
                            continue;
                        }

                        data.put(terminalId + "|" + id + "|" + type, appDevicePropertyValues);
                    }
                }
            }
        } else {
            return null;
        }
        return data;
    }

    /**
     * 根据json文件生成js文件
     *
     */
    private static void parseZigBeeProduct(String zigbeeJSON,
            LinkedHashMap<String, JSONObject> productData,
            LinkedHashMap<String, AppDevicePropertyValues> valueRangeData) {
        byte[] bytes = getBytesFromFile("./app/src/main/assets/json/" + zigbeeJSON + ".json");
        if (null != bytes) {
            JSONObject jsonObject = JSONObject
                    .parseObject(bytes, JSONObject.class, Feature.OrderedField);

            // Products here are flattened like terminalProduct, but children keep productName and
            // additionally record productTypeId, product_class and order_weight.
            JSONObject products = jsonObject.getJSONObject("products");
            if (null != products) {
                for (String id : products.keySet()) {
                    JSONObject product = products.getJSONObject(id);
                    product.put("id", id);
                    product.put("product_class", id);
                    // order_weight is parsed from the id, so each product and child id must be a
                    // decimal integer: "12" gives 12, and anything else throws
                    // NumberFormatException.
                    product.put("order_weight", Integer.parseInt(id));

                    JSONObject childrenData = product.getJSONObject("productChildren");
                    if (null != childrenData && childrenData.size() > 0) {
                        product.remove("productChildren");
                        JSONArray childrenIds = new JSONArray();
                        for (String childId : childrenData.keySet()) {
                            JSONObject child = childrenData.getJSONObject(childId);
                            child.put("id", childId);
                            child.put("productTypeId", id);
                            child.put("product_class", childId);
                            child.put("order_weight", Integer.parseInt(childId));
                            JSONObject productProperties = child.getJSONObject("productProperties");
                            child.put("productProperties",
                                    CommonUtil.orderByWeight(productProperties));

                            // Entries go into the maps passed in: an id that is already present
                            // keeps its position but takes the new value, and new ids are
                            // appended.
                            productData.put(childId, child);
                            childrenIds.add(childId);
                        }
                        product.put("productChildren", childrenIds);
                    }
                    productData.put(id, product);
                }
            }

            JSONObject propertyValues = jsonObject.getJSONObject("propertyValues");
            // propertyValues must exist; each value is bound directly to AppDevicePropertyValues
            // under its own key, unlike the composite keys built in parseValueChange.
            for (String propertyValue : propertyValues.keySet()) {
                valueRangeData
                        .put(propertyValue, propertyValues
                                .getObject(propertyValue, AppDevicePropertyValues.class));
            }
        }

        //产品列表
        writeFile("./app/src/main/assets/wxJson/product.js", JSONObject.toJSONString(productData));
        //属性值范围
        writeFile("./app/src/main/assets/wxJson/value_range.js",
                JSONObject.toJSONString(valueRangeData));
    }

    /**
     * 写文件
     *
     */
    public static void writeFile(String path, String content) {
        PrintWriter out = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            File parentFile = file.getParentFile();
            if (null != parentFile && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            // The output is a CommonJS-style module that declares json and exports it as dataList.
            // The results of delete and mkdirs are ignored, and a failed write only prints a stack
            // trace.
            out.println("var json = " + content + "\n" + "module.exports = {\n  dataList: json\n}");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != out) {
                out.close();
            }
        }
    }
}
