/*
 * Keeps the device list in the SQLite tables iot_device and iot_device_property, and builds
 * in-memory AppDevice objects from two sources: database rows and control records supplied by
 * SqliteHelper. Database reads go through query. It refreshes or creates entries in devicesMap and
 * loads each device's properties through getDeviceProperties. Control devices are built by
 * createControlDevice and cached in controlDevicesMap. updateDevice changes a property value in
 * memory and records a pending write, which a background thread started in the static initializer
 * writes to iot_device_property about once per second. Listing methods merge both kinds of device
 * and drop hidden devices and devices whose serial number is not in the user's sn map.
 */
package com.solrarix.appcore.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.AppProductProperty;
import com.solrarix.appcore.entity.AppProductService;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.DevicePropertyValue;
import com.solrarix.appcore.entity.GroupOnProperties;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.entity.IotControlDTO;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.entity.ServiceGroupValue;
import com.solrarix.appcore.util.CommonUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static, so the caches and the flush thread are shared by the whole process.
 */
public class DeviceImpl {

    private static String TAG = DeviceImpl.class.getSimpleName();
    /**
     * The column order here fixes the cursor indexes used in query (0 is id, up to 14 for
     * disable_push). Adding or reordering a column means changing those indexes too.
     */
    private static final String SELECT_SQL = "SELECT id,hide,name,state,order_weight,area_id,label_id,grouping,grouping_map," +
            "product_id,modular_id,sn_code,modular_type_id,group_on_properties,disable_push FROM iot_device ";
    /**
     * Used by queryIds. Callers append either an empty string or a WHERE clause.
     */
    private static final String SELECT_IDS_SQL = "SELECT id FROM iot_device ";
    /**
     * Keyed by device id. query updates these instances in place, so objects handed out earlier
     * see later reloads.
     */
    private static final Map<String, AppDevice> devicesMap = new ConcurrentHashMap<String, AppDevice>();
    /**
     * Keyed by control id. Filled lazily by getControlDevices and getControlDeviceQuickly, or all
     * at once by refreshControlDevices.
     */
    private static final Map<String, AppDevice> controlDevicesMap = new ConcurrentHashMap<String, AppDevice>();
    /**
     * Keyed by sn|modularId|grouping|startingAddress|funcId and filled in getDeviceProperties.
     * getDevicePropertyJsonObj uses it to turn such a composite key into a device id and property
     * id. Clearing the device caches does not clear it.
     */
    private static final Map<String, DevicePropertyValue> devicePropertyMap = new ConcurrentHashMap<String, DevicePropertyValue>();
    /**
     * Pending property writes keyed by deviceId|propertyId. Entries are never removed here; only
     * their update flag changes between true and false.
     */
    private static final Map<String, PropertyValueEntry> devicePropertyValueMap = new ConcurrentHashMap<>(1024);
    /**
     * Pause between flush passes, in milliseconds.
     */
    private static final int SLEEP_MILLIS = 1000;

    static {
        // Periodically writes changed property values to the database in one transaction
        new Thread() {
            // Loops for the life of the process. Each pass sleeps, then holds the class lock that
            // updateDevice also takes, and writes every entry whose update flag is set.
            public void run() {

                while (true) {
                    try {
                        Thread.sleep(SLEEP_MILLIS);
                        // Holding the class lock stops updateDevice from changing an entry's value
                        // or flag while this pass reads and clears it.
                        synchronized (DeviceImpl.class) {
                            Set<Map.Entry<String, PropertyValueEntry>> entries = devicePropertyValueMap.entrySet();
                            try {
                                SQLiteDatabase db = SqliteHelper.getInstance().getReadableDatabase();
                                boolean isTransactionActive = false;
                                // When the database is locked or already inside a transaction, the
                                // whole pass is skipped. Flagged entries stay flagged and are
                                // tried again on the next pass.
                                if (!db.isDbLockedByCurrentThread() && !db.isDbLockedByOtherThreads()
                                        && !db.inTransaction()) {
                                    List<PropertyValueEntry> written = new ArrayList<PropertyValueEntry>();
                                    boolean committed = false;
                                    try {
                                        for (Map.Entry<String, PropertyValueEntry> item : entries) {
                                            PropertyValueEntry value = item.getValue();
                                            if (value.update) {
                                                // The transaction is begun only when the first dirty
                                                // entry is found, so a pass with nothing pending
                                                // opens no transaction.
                                                if (!isTransactionActive) {
                                                    isTransactionActive = true;
                                                    db.beginTransaction();
                                                }
                                                ContentValues values = new ContentValues();
                                                values.put("value", value.value);
                                                db.update("iot_device_property", values, "id = ? and device_id = ? ", new String[]{value.propertyId, value.deviceId});
                                                // The flag is cleared before the commit. The finally
                                                // block sets it again if the commit does not happen.
                                                value.update = false;
                                                written.add(value);
                                            }
                                        }
                                        if (isTransactionActive) {
                                            db.setTransactionSuccessful();
                                            db.endTransaction();
                                            committed = true;
                                        }
                                    } finally {
                                        // If an update throws, the transaction ends without being
                                        // marked successful, so its writes are discarded, and
                                        // every entry written so far is flagged again. For
                                        // example, if three entries were written and the fourth
                                        // update throws, all three are re-flagged. The fourth is
                                        // still flagged because its flag is only cleared after its
                                        // update succeeds.
                                        if (isTransactionActive && !committed) {
                                            if (db.inTransaction()) {
                                                db.endTransaction();
                                            }
                                            for (PropertyValueEntry w : written) {
                                                w.update = true;
                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

    /**
     * Clears only the two device caches. The property lookup keys and pending values stay.
     */
    public static void clearDeviceCache() {
        devicesMap.clear();
        controlDevicesMap.clear();
    }

    /**
     * Deletes every device and property row whose sn_code is in sns. Both tables have an sn_code
     * column, so the same WHERE clause and arguments serve both deletes. A null or empty list
     * gives the clause "sn_code IN ()" with null arguments.
     */
    public static void clearDeviceData(List<String> sns) {
        SQLiteDatabase db = SqliteHelper.getInstance().getReadableDatabase();
        List<String> args = new ArrayList<String>();
        String where = inClause("sn_code", sns, args);
        String[] whereArgs = toArgs(args);
        db.delete("iot_device", where, whereArgs);
        db.delete("iot_device_property", where, whereArgs);
        clearDeviceCache();
    }

    /**
     * Builds "column IN (?,?,…)" and appends each value to args in the same order. This keeps
     * placeholders and arguments aligned when several clauses share one list. For example, "id
     * NOT" with [a,b] gives "id NOT IN (?,?)" and adds a and b to args.
     */
    private static String inClause(String column, List<String> values, List<String> args) {
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append("?");
                args.add(values.get(i));
            }
        }
        return sb.append(")").toString();
    }

    private static String[] toArgs(List<String> args) {
        // Returns null when there are no arguments, which is how the SQLite query and delete calls
        // take "no bind arguments".
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }

    /**
     * Replaces one gateway's device set. Rows for sn whose id is not in devIds are deleted, then
     * the given devices are upserted. A null or empty devIds deletes every row for that sn.
     * Example: sn "G1" and devIds [d1,d2] give " sn_code = ? AND id NOT IN (?,?)" with args
     * [G1,d1,d2].
     */
    public static void saveDevices(List<String> devIds, List<AppDevice> devices, String sn) {
        if (devices == null) return;
        List<String> deviceIds = null;
        if (devIds != null && devIds.size() > 0) {
            deviceIds = devIds;
        }

        SQLiteDatabase db = SqliteHelper.helper.getReadableDatabase();
        List<String> args = new ArrayList<String>();
        // String.valueOf turns a null sn into the text "null", so the delete then matches nothing
        // rather than every row.
        args.add(String.valueOf(sn));
        String where = " sn_code = ?";
        String cWhere = deviceIds != null ? " AND " + inClause("id NOT", deviceIds, args) : null;
        db.delete("iot_device", cWhere != null ? where + cWhere : where, toArgs(args));

        where = " sn_code = ?";
        // The property table is filtered on device_id, so it needs a fresh argument list with its
        // own IN clause.
        args = new ArrayList<String>();
        args.add(String.valueOf(sn));
        cWhere = deviceIds != null ? " AND " + inClause("device_id NOT", deviceIds, args) : null;
        db.delete("iot_device_property", cWhere != null ? where + cWhere : where, toArgs(args));

        // The caches are cleared before the reload in updateDevices so that devices deleted above
        // do not stay in memory.
        clearDeviceCache();

        updateDevices(devices);
    }

    /**
     * Writes all devices in one transaction. ZIGBEE devices first have their properties rebuilt
     * from the product definition. devices must not be null.
     */
    public static void updateDevices(List<AppDevice> devices) {
        AppDevice device = null;
        SQLiteDatabase db = SqliteHelper.helper.getReadableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < devices.size(); i++) {
                device = devices.get(i);
                if ("ZIGBEE".equals(device.getModularTypeId())) {
                    reInitZigBeeDevice(device);
                }
                saveDevice(db, device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The transaction is marked successful in finally, so rows written before an exception
            // are committed.
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // An unfiltered query reloads every row into devicesMap and registers all property lookup
        // keys again.
        query(null, null);
    }

    /**
     * Only ZIGBEE devices are looked at. A device already in devicesMap only gets marked online if
     * needed. An unknown device is rebuilt from its product and saved, and the unfiltered query at
     * the end reloads the cache.
     */
    public static void updateZigBeeDevices(List<AppDevice> devices) {
        AppDevice device = null;
        AppDevice d = null;
        SQLiteDatabase db = SqliteHelper.helper.getReadableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < devices.size(); i++) {
                device = devices.get(i);
                if ("ZIGBEE".equals(device.getModularTypeId())) {
                    // Whether a device counts as known depends on devicesMap already being loaded,
                    // for example by an earlier query.
                    d = devicesMap.get(device.getId());
                    if (d != null) {
                        if (d.getState() != AppDevice.STATE_ONLINE) {
                            updateDeviceState(d.getId(), AppDevice.STATE_ONLINE);
                        }
                        continue;
                    }
                    reInitZigBeeDevice(device);
                    saveDevice(db, device);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        query(null, null);
    }

    /**
     * getDeviceQuickly may load the device from the database first. The cached object and the row
     * are then both set to the new state.
     */
    public static void updateDeviceState(String id, int state) {
        if (StringUtil.isEmpty(id)) return;
        AppDevice device = getDeviceQuickly(id);
        if (device != null) {
            device.setState(state);
        }

        ContentValues values = new ContentValues();
        values.put("state", state);
        SQLiteDatabase db = SqliteHelper.helper.getReadableDatabase();
        db.update("iot_device", values, "id = ?", new String[]{id});
    }

    public static void deleteDeviceList(JSONArray ids, String sn) {

        if (ids == null || ids.size() <= 0) return;
        // The ids are combined with "|" + sn by CommonUtil.contactArray. The resulting values, not
        // the raw ids, are what the deletes and cache removals match.
        ids = CommonUtil.contactArray(ids, "|" + sn);
        List<String> idList = new ArrayList<String>();
        for (Object id : ids) {
            if (id != null) {
                idList.add(String.valueOf(id));
            }
        }
        if (!idList.isEmpty()) {
            SQLiteDatabase db = SqliteHelper.helper.getReadableDatabase();
            String where = " sn_code = ?";
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(sn));
            String cWhere = " AND " + inClause("id", idList, args);
            db.delete("iot_device", where + cWhere, toArgs(args));

            List<String> propertyArgs = new ArrayList<String>();
            // Property rows are deleted by device_id alone, with their own argument list, because
            // no sn_code filter is added here.
            db.delete("iot_device_property", inClause("device_id", idList, propertyArgs), toArgs(propertyArgs));
            // Only String elements are removed from devicesMap. Other element types were still
            // used, through String.valueOf, in the deletes.
            for (Object id : ids) {
                if (id instanceof String) {
                    devicesMap.remove(id);
                }
            }
        }

    }

    /**
     * Uses replace, so a row that conflicts with an existing key is overwritten rather than
     * duplicated. grouping_map is only written when the map is non-empty.
     */
    private static void saveDevice(SQLiteDatabase db, AppDevice device) {
        ContentValues values = new ContentValues();
        values.put("id", device.getId());
        values.put("hide", device.isHide());
        values.put("name", device.getName());
        values.put("state", device.getState());
        values.put("order_weight", device.getOrderWeight());
        values.put("area_id", device.getAreaId());
        values.put("label_id", device.getLabelId());
        values.put("grouping", device.getGrouping());
        if (device.getGroupingMap() != null && !device.getGroupingMap().isEmpty()) {
            values.put("grouping_map", device.getGroupingMap().toJSONString());
        }

        values.put("product_id", device.getProductId());
        values.put("modular_id", device.getModularId());
        values.put("sn_code", device.getSnCode());
        values.put("modular_type_id", device.getModularTypeId());
        values.put("group_on_properties", JSONObject.toJSONString(device.getGroupOnProperties()));
        values.put("disable_push", device.isDisablePush());
        db.replace("iot_device", null, values);

        // Each property row stores the device's sn_code, so deletes by sn_code in clearDeviceData
        // and saveDevices also reach property rows.
        LinkedHashMap<String, AppDeviceProperty> pc = device.getProperties();
        if (pc != null) {
            for (Map.Entry<String, AppDeviceProperty> item : pc.entrySet()) {
                AppDeviceProperty d = item.getValue();
                ContentValues vs = new ContentValues();
                vs.put("id", item.getKey());
                vs.put("device_id", device.getId());
                vs.put("name", d.getName());
                vs.put("value", d.getValue());

                vs.put("func_id", d.getFuncId());
                vs.put("sn_code", device.getSnCode());
                vs.put("starting_address", d.getStartingAddress());
                db.replace("iot_device_property", null, vs);
            }
        }
    }

    /**
     * modularId is set to the device id in every case. If the product is not found, the device
     * keeps its existing properties. If the product has no property definitions, a log line is
     * written and the properties are left unchanged.
     */
    private static void reInitZigBeeDevice(AppDevice device) {
        device.setModularId(device.getId());

        IotProductDTO product = SqliteHelper.getInstance().getIotProduct(device.getProductId());
        if (product != null) {
            LinkedHashMap<String, AppProductProperty> productProperties = product.getProductProperties();
            LinkedHashMap<String, AppDeviceProperty> deviceProperties = new LinkedHashMap<String, AppDeviceProperty>();
            List<String> properties = null;
            LinkedHashMap<String, List<String>> m = product.getModelProperties();
            if (m != null) {
                // The grouping chooses a list of allowed property keys. When no list is found,
                // every product property is used.
                properties = m.get(device.getGrouping());
            }
            if (productProperties == null) {
                LogUtil.e(TAG, "zigbee设备属性未配置" + " deviceName:" + device.getName());
                return;
            }
            for (Map.Entry<String, AppProductProperty> item : productProperties.entrySet()) {
                if (properties != null) {
                    if (!properties.contains(item.getKey())) {
                        continue;
                    }
                }
                AppProductProperty p = item.getValue();
                AppDeviceProperty d = new AppDeviceProperty();
                d.setFuncId(p.getFuncId());
                d.setStartingAddress(p.getStartingAddress());
                // The value defaults to an empty string when the device body has nothing for this
                // property.
                d.setValue("");

                JSONObject fullState = device.getBody();
                if (fullState != null) {
                    // The body is indexed by starting address, then by content and func id. For
                    // example, a body of {"0001":{"name":"Lamp","content":{"F1":"on"}}} with
                    // starting address "0001" and func id "F1" gives the name "Lamp" and the value
                    // "on".
                    JSONObject item2 = fullState.getJSONObject(d.getStartingAddress());
                    if (item2 != null) {
                        String name = item2.getString("name");
                        if (!StringUtil.isEmpty(name)) {
                            d.setName(name);
                        }
                        JSONObject c = item2.getJSONObject("content");
                        if (c != null && c.containsKey(d.getFuncId())) {
                            d.setValue(c.getString(d.getFuncId()));
                        }
                    }
                }
                deviceProperties.put(item.getKey(), d);
            }
            device.setProperties(deviceProperties);
        }
    }

    /**
     * Only devices that already have GroupOnProperties are changed. The power state is always set,
     * but the mapping is replaced only when a non-empty one is given. A database error is only
     * logged, and the in-memory change stays.
     */
    public static void updateServiceGroup(final String deviceId, String state, JSONObject mapping) {
        AppDevice device = getDeviceQuickly(deviceId);
        if (device == null) return;
        GroupOnProperties g = device.getGroupOnProperties();
        if (g != null) {
            g.setPowerState(state);
            if (mapping != null && !mapping.isEmpty()) {
                g.setProperties(mapping);
            }
            try {
                SQLiteDatabase db = SqliteHelper.helper.getReadableDatabase();
                ContentValues vs = new ContentValues();
                vs.put("group_on_properties", JSONArray.toJSONString(device.getGroupOnProperties()));
                db.update("iot_device", vs, "id = ?", new String[]{deviceId});
            } catch (Exception e) {
                LogUtil.i(TAG,  e.toString());
            }
        }
    }

    /**
     * Runs the per-device updates as one batch between beginTransaction and endTransaction. A null
     * list is ignored.
     */
    public static void updateServiceGroups(List<ServiceGroupValue> g) {
        if (g == null) return;
        SQLiteDatabase db = SqliteHelper.helper.getReadableDatabase();
        db.beginTransaction();
        try {
            for (ServiceGroupValue item : g) {
                updateServiceGroup(item.getDeviceId(), item.getPowerstate(), item.getOpenMapping());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Moves devices from one area id to another, both in the table and in both caches, so cached
     * objects do not keep the old id.
     */
    public static void updateDeviceArea(String oldId, String newId) {
        if (StringUtil.isEmpty(oldId)) return;
        SQLiteDatabase db = SqliteHelper.helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("area_id", newId);
        db.update("iot_device", values, " area_id = ? ", new String[]{oldId});

        for (Map.Entry<String, AppDevice> item : devicesMap.entrySet()) {
            AppDevice d = item.getValue();
            if (StringUtil.isEqual(d.getAreaId(), oldId)) {
                d.setAreaId(newId);
            }
        }
        for (Map.Entry<String, AppDevice> item : controlDevicesMap.entrySet()) {
            AppDevice d = item.getValue();
            if (StringUtil.isEqual(d.getAreaId(), oldId)) {
                d.setAreaId(newId);
            }
        }
    }

    /**
     * Goes through query, so the returned object is the same instance held in devicesMap.
     */
    public static AppDevice getAppDevice(String id) {
        List<AppDevice> devices = getAppDeviceList(Collections.singletonList(id), null, null);
        if (devices.size() > 0) return devices.get(0);
        return null;
    }

    public static List<AppDevice> getAppDeviceList(List<String> ids) {
        // An empty id list returns an empty result instead of building "id IN ()".
        if (ids == null || ids.size() == 0) return new ArrayList<>();
        return getAppDeviceList(ids, null, null);
    }

    /**
     * Returns the first device in query order. query sorts by serial number only when the user has
     * more than one gateway.
     */
    public static AppDevice getFirstDeviceBy(String productId) {
        List<AppDevice> result = getAppDeviceList(null, null, Collections.singletonList(productId));
        if (!result.isEmpty())
            return result.get(0);
        return null;
    }

    /**
     * Each non-null filter adds a clause, joined with WHERE and then AND. The value "all" turns a
     * filter off. Example: ids null, areaIds [A] and productIds [P] give " WHERE area_id IN (?)
     * AND product_id IN (?) " with args [A,P].
     */
    public static List<AppDevice> getAppDeviceList(List<String> ids, List<String> areaIds, List<String> productIds) {

        String sql = "";
        String and = " WHERE ";
        List<String> args = new ArrayList<String>();
        if (ids != null) {
            sql += "";
            sql += and;
            and = " AND ";
            sql += inClause("id", ids, args) + " ";
        }
        if (areaIds != null && !areaIds.contains("all")) {
            // A single area id containing "others" selects devices with no area. Any "|sn" suffix
            // in that id is not applied here.
            if (areaIds.size() == 1 && areaIds.get(0).contains("others")) {
                sql += and;
                sql += "(area_id IS NULL OR area_id = '') ";
            } else {
                sql += and + inClause("area_id", areaIds, args) + " ";
            }
            and = " AND ";
        }
        if (productIds != null && !productIds.contains("all")) {
            sql += and + inClause("product_id", productIds, args) + " ";
        }
        List<AppDevice> devices = query(sql, toArgs(args));
        return devices;

    }

    /**
     * Walks every control from SqliteHelper and keeps those matching the product and space
     * filters. A null filter or one containing "all" matches everything. Cached instances are
     * reused; missing ones are built and cached.
     */
    public static List<AppDevice> getControlDevices(List<String> productIds, List<String> spaceIds) {
        List<AppDevice> devices = new ArrayList<AppDevice>();
        List<IotControlDTO> controls = SqliteHelper.getInstance().getControls();
        if (controls.size() > 0) {
            for (int i = 0; i < controls.size(); i++) {
                IotControlDTO c = controls.get(i);
                AppDevice device = null;
                boolean p = false;
                p = productIds == null || productIds.contains("all");
                if (!p) {
                    p = productIds.contains(c.getProductId());
                }
                boolean s = false;
                s = spaceIds == null || spaceIds.contains("all");
                if (!s) {
                    // The "others" case applies only when the filter is exactly one id containing
                    // "others", and then matches controls whose area is empty.
                    boolean others = spaceIds.size() == 1 && spaceIds.get(0).contains("others");
                    if (others && StringUtil.isEmpty(c.getAreaId())) others = true;
                    else others = false;
                    s = spaceIds.contains(c.getAreaId()) || others;
                }
                if (p && s) {
                    device = controlDevicesMap.get(c.getId());
                    if (device == null) {
                        device = createControlDevice(c);
                        if (device != null) {
                            controlDevicesMap.put(device.getId(), device);
                        }
                    }
                    if (device != null) {
                        devices.add(device);
                    }
                }
            }
        }
        // Sorts by serial number, then by ascending order weight.
        Collections.sort(devices, new Comparator<AppDevice>() {
            @Override
            public int compare(AppDevice o1, AppDevice o2) {
                int v = o1.getSnCode().compareTo(o2.getSnCode());
                if (v == 0) v = Integer.compare(o1.getOrderWeight(), o2.getOrderWeight());
                return v;
            }
        });
        return devices;
    }

    /**
     * An empty sn lists the ids of every device.
     */
    public static List<String> getDeviceIds(String sn) {

        String sql = "";
        String[] args = null;
        if (!StringUtil.isEmpty(sn)) {
            sql = "WHERE sn_code = ?";
            args = new String[]{sn};
        }
        return queryIds(sql, args);
    }

    /**
     * Rebuilds the whole control cache. Controls whose properties or product are missing are left
     * out.
     */
    public static void refreshControlDevices() {
        controlDevicesMap.clear();
        List<IotControlDTO> controls = SqliteHelper.getInstance().getControls();
        if (controls != null && controls.size() > 0) {
            for (int i = 0; i < controls.size(); i++) {
                IotControlDTO c = controls.get(i);
                refreshControlDevice(c);
            }
        }
    }

    /**
     * controlIds must not be null. Non-String elements are skipped.
     */
    public static void removeControlDevices(JSONArray controlIds) {
        for (Object id : controlIds) {
            if (id instanceof String) {
                controlDevicesMap.remove(id);
            }
        }
    }

    public static void refreshControlDevice(IotControlDTO id) {
        AppDevice device = createControlDevice(id);
        if (device != null) {
            controlDevicesMap.put(device.getId(), device);
        }
    }

    /**
     * Returns null unless the control has a properties object and its product is found. Each key
     * in properties becomes a property whose func id is that key's value. Its value comes from the
     * control's property map under the same key and defaults to an empty string.
     */
    private static AppDevice createControlDevice(IotControlDTO id) {

        if (id == null)
            return null;
        AppDevice device = null;
        JSONObject properties = id.getProperties();
        IotProductDTO product = SqliteHelper.getInstance().getIotProduct(id.getProductId());
        if (properties != null && product != null) {
            device = new AppDevice();
            device.setId(id.getId());
            device.setAreaId(id.getAreaId());
            device.setName(id.getName());
            device.setSnCode(id.getSnCode());
            // A non-empty controlId is how getAreaDeviceListMap tells control devices apart from
            // database devices.
            device.setControlId(id.getId());
            device.setProductId(id.getProductId());
            device.setModularTypeId(id.getModularTypeId());
            device.setOrderWeight(id.getOrderWeight());
            device.setDisablePush(id.isDisablePush());
            LinkedHashMap<String, AppDeviceProperty> deviceProperties = new LinkedHashMap<String, AppDeviceProperty>();
            JSONObject deviceValue = id.getPropertyMap();
            for (String key : properties.keySet()) {
                String funcId = properties.getString(key);
                AppDeviceProperty p = new AppDeviceProperty();
                p.setFuncId(funcId);
                p.setStartingAddress("");
                String value = "";
                if (deviceValue != null) {
                    String v = deviceValue.getString(key);
                    if (v != null) {
                        value = v;
                    }
                }
                p.setValue(value);
                deviceProperties.put(key, p);
            }
            device.setProperties(deviceProperties);
            LinkedHashMap<String, AppProductServiceGroup> groups = product.getProductServiceGroups();
            // When the product has a "0101" service group, group-on properties are attached. The
            // mapping comes from the control's property-true map, or else from that group's "true"
            // service value.
            if (groups != null && groups.containsKey("0101")) {
                GroupOnProperties group = new GroupOnProperties();
                group.setPowerState(id.getPowerstate());
                JSONObject mapping = id.getPropertyTrueMap();
                if (mapping == null) {
                    AppProductServiceGroup appProductServiceGroup = groups.get("0101");
                    if (appProductServiceGroup != null) {
                        AppProductService appProductService = appProductServiceGroup.getProductServices().get("true");
                        if (appProductService != null)
                            mapping = appProductService.getServiceValue();
                    }
                }
                group.setProperties(mapping);
                device.setGroupOnProperties(group);
            }
        }
        return device;
    }

    /**
     * Product and area ids are expanded through SqliteHelper, and the expanded lists feed both the
     * SQL and the control filter. An area id such as "others|G1" selects devices with no area and
     * adds " AND sn_code = ?" with G1. Control devices are put first, then everything is filtered.
     */
    public static List<AppDevice> getDevicesByProductAndArea(String productId, String areaId, boolean withControlDevices) {
        List<String> productIds = SqliteHelper.helper.getProductIds(productId);
        String sql = "";
        String and = " WHERE ";
        List<String> args = new ArrayList<String>();
        if (!StringUtil.isEmpty(productId) && !"all".equals(productId)) {
            sql += "";
            sql += and;
            and = " AND ";
            sql += inClause("product_id", productIds, args) + " ";
        }
        // The expanded area ids are computed even in the "others" case, because getControlDevices
        // still receives them.
        List<String> areaids = SqliteHelper.helper.getAreaIds(areaId);
        if (!StringUtil.isEmpty(areaId) && !"all".equals(areaId)) {
            if (areaId.contains("others")) {
                sql += and;
                and = " AND ";
                sql += "(area_id is null or area_id = '') ";
                String[] key = areaId.split("\\|");
                if (key.length > 1) {
                    sql += " AND sn_code = ?";
                    args.add(key[key.length - 1]);
                }

            } else {
                sql += and;
                and = " AND ";
                sql += inClause("area_id", areaids, args) + " ";
            }
        }
        // Rows come back ordered by order_weight. If query then sorts by serial number, the sort
        // is stable, so weight order is kept within each serial number.
        sql += " order by order_weight";
        List<AppDevice> appDeviceList = query(sql, toArgs(args));
        if (withControlDevices) {
            List<AppDevice> controlDevices = getControlDevices(productIds, areaids);
            // Control devices come first in the result, followed by database devices.
            controlDevices.addAll(appDeviceList);
            appDeviceList = controlDevices;
        }
        filterDevices(appDeviceList);
        return appDeviceList;
    }

    /**
     * Removes devices whose serial number is not in the user's sn map, and hidden devices. Data
     * for the unknown serial numbers is cleared through SqliteHelper, and a refresh broadcast is
     * sent.
     */
    private static void filterDevices(List<AppDevice> appDeviceList) {
        List<String> removeUserList = new ArrayList<String>();
        Iterator<AppDevice> it = appDeviceList.iterator();
        JSONObject snCodes = SqliteHelper.getInstance().getUserInfo().snCodeMap();
        while (it.hasNext()) {
            AppDevice appDevice = it.next();
            if (!snCodes.containsKey(appDevice.getSnCode())) {
                removeUserList.add(appDevice.getSnCode());
                it.remove();
            } else if (appDevice.isHide()) {
                it.remove();
            }
        }

        if (!removeUserList.isEmpty()) {
            SqliteHelper.getInstance().clearGatewayData(removeUserList);
            Intent intent = new Intent("android.data.refresh.action");
            SqliteHelper.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Counts only cached devices, with no database read, so the result depends on what has been
     * loaded. Hidden devices are excluded only from the database cache, not from control devices.
     */
    public static int getDeviceCount(String sn, String areaId) {
        Iterator<Map.Entry<String, AppDevice>> it = controlDevicesMap.entrySet().iterator();
        int total = 0;
        while (it.hasNext()) {
            Map.Entry<String, AppDevice> item = it.next();
            AppDevice d = item.getValue();
            // A null or empty areaId matches every device before contains is reached. An areaId
            // containing "others" also matches devices with an empty area, whatever its sn part.
            boolean spaceMatch = (StringUtil.isEmpty(areaId) || StringUtil.isEqual(areaId, d.getAreaId())) || (areaId.contains("others") && StringUtil.isEmpty(d.getAreaId()));
            boolean gatewayMatch = StringUtil.isEmpty(sn) || StringUtil.isEqual(sn, d.getSnCode());
            if (spaceMatch && gatewayMatch) {
                ++total;
            }
        }
        it = devicesMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AppDevice> item = it.next();
            AppDevice d = item.getValue();

            boolean s = (StringUtil.isEmpty(areaId) || StringUtil.isEqual(areaId, d.getAreaId())) || (areaId.contains("others") && StringUtil.isEmpty(d.getAreaId()));
            boolean g = StringUtil.isEmpty(sn) || StringUtil.isEqual(sn, d.getSnCode());
            if (s && g && !d.isHide()) {
                ++total;
            }
        }
        return total;
    }

    /**
     * Like getDevicesByProductAndArea, but a normal area id is matched exactly instead of being
     * expanded. The control filter also uses just that single id.
     */
    public static List<AppDevice> getDevicesByProductAndParentArea(String productId, String areaId, boolean withControlDevices) {
        List<String> productIds = SqliteHelper.helper.getProductIds(productId);
        String sql = "";
        String and = " WHERE ";
        List<String> args = new ArrayList<String>();
        if (!StringUtil.isEmpty(productId) && !"all".equals(productId)) {
            sql += "";
            sql += and;
            and = " AND ";
            sql += inClause("product_id", productIds, args) + " ";
        }
        if (!StringUtil.isEmpty(areaId) && !"all".equals(areaId)) {
            if (areaId.contains("others")) {
                sql += and;
                and = " AND ";
                sql += "(area_id is null or area_id = '') ";
                String[] key = areaId.split("\\|");
                if (key.length > 1) {
                    sql += " AND sn_code = ?";
                    args.add(key[key.length - 1]);
                }

            } else {
                sql += and;
                and = " AND ";
                sql += "area_id = ? ";
                args.add(areaId);
            }
        }
        sql += "order by order_weight";
        List<String> spaceIds = null;
        if (!StringUtil.isEmpty(areaId)) {
            spaceIds = Collections.singletonList(areaId);
        }
        List<AppDevice> appDeviceList = query(sql, toArgs(args));
        if (withControlDevices) {
            List<AppDevice> controlDevices = getControlDevices(productIds, spaceIds);
            controlDevices.addAll(appDeviceList);
            appDeviceList = controlDevices;
        }
        filterDevices(appDeviceList);
        return appDeviceList;
    }

    /**
     * s is the text after the FROM clause. Each row updates the cached AppDevice in place, or
     * creates and caches it, and reloads its properties. Exceptions are logged, and the rows read
     * so far are returned.
     */
    private static List<AppDevice> query(String s, String[] args) {
        if (StringUtil.isEmpty(s)) s = "";
        s = SELECT_SQL + s;
        List<AppDevice> appDeviceList = new ArrayList<AppDevice>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = SqliteHelper.helper.getReadableDatabase();
            cursor = db.rawQuery(s, args);
            while (cursor.moveToNext()) {
                AppDevice appDevice = null;
                String deviceId = cursor.getString(0);
                appDevice = devicesMap.get(deviceId);
                if (appDevice == null) {
                    appDevice = new AppDevice();
                    devicesMap.put(deviceId, appDevice);
                }
                appDevice.setId(deviceId);
                appDevice.setHide(cursor.getInt(1) == 1);
                appDevice.setName(cursor.getString(2));
                appDevice.setState(cursor.getInt(3));
                appDevice.setOrderWeight(cursor.getInt(4));
                appDevice.setAreaId(cursor.getString(5));
                appDevice.setLabelId(cursor.getString(6));
                appDevice.setGrouping(cursor.getString(7));
                String gs = cursor.getString(8);
                if (!StringUtil.isEmpty(gs)) {
                    appDevice.setGroupingMap(JSONObject.parseObject(gs));
                }
                appDevice.setProductId(cursor.getString(9));
                appDevice.setModularId(cursor.getString(10));
                appDevice.setSnCode(cursor.getString(11));
                appDevice.setModularTypeId(cursor.getString(12));
                String str = cursor.getString(13);
                if (!StringUtil.isEmpty(str)) {
                    appDevice.setGroupOnProperties(JSONObject.parseObject(str, GroupOnProperties.class));
                }
                // getDeviceProperties builds lookup keys from the sn, modularId and grouping.
                // Those fields are set above, so this call must stay after them.
                appDevice.setProperties(getDeviceProperties(appDevice));
                appDevice.setDisablePush(cursor.getInt(14) == 1);
                appDeviceList.add(appDevice);
            }
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            LogUtil.w(TAG, e);
        }
        JSONObject snCodes = SqliteHelper.getInstance().getUserInfo().snCodeMap();
        // The sort by serial number applies only when the user has more than one gateway. It is
        // stable, so the SQL order is kept within each serial number.
        if (snCodes != null && snCodes.size() > 1) {
            Collections.sort(appDeviceList, new Comparator<AppDevice>() {
                @Override
                public int compare(AppDevice o1, AppDevice o2) {
                    return o1.getSnCode().compareTo(o2.getSnCode());
                }
            });
        }
        return appDeviceList;
    }

    /**
     * Returns only ids. Errors are logged, and the ids read so far are returned.
     */
    public static List<String> queryIds(String s, String[] args) {
        s = SELECT_IDS_SQL + s;
        List<String> appDeviceList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = SqliteHelper.helper.getReadableDatabase();
            cursor = db.rawQuery(s, args);
            while (cursor.moveToNext()) {
                appDeviceList.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            LogUtil.w(TAG, e.toString());
        }
        return appDeviceList;
    }


    /**
     * Checks the cache first. On a miss, getAppDevice runs query, which already caches the device,
     * and the final lookup returns that cached instance.
     */
    public static AppDevice getDeviceQuickly(String deviceId) {
        if (StringUtil.isEmpty(deviceId)) return null;
        AppDevice appDevice = devicesMap.get(deviceId);
        if (appDevice == null) {
            appDevice = getAppDevice(deviceId);
            if (appDevice != null) {
                devicesMap.put(deviceId, appDevice);
                return appDevice;
            }
        }
        return devicesMap.get(deviceId);
    }

    /**
     * Same pattern for control devices, built from SqliteHelper's control record on a cache miss.
     */
    public static AppDevice getControlDeviceQuickly(String deviceId) {
        if (StringUtil.isEmpty(deviceId)) return null;
        AppDevice appDevice = controlDevicesMap.get(deviceId);
        if (appDevice == null) {
            IotControlDTO id = SqliteHelper.getInstance().getControlQuickly(deviceId);
            appDevice = createControlDevice(id);
            if (appDevice != null) {
                controlDevicesMap.put(appDevice.getId(), appDevice);
            }
        }
        return controlDevicesMap.get(deviceId);
    }


    /**
     * Reads the device's property rows and registers each one in devicePropertyMap. A null
     * grouping becomes an empty segment. Example: sn G1, modularId M1, no grouping, starting
     * address 0001 and func id F1 give the key "G1|M1||0001|F1".
     */
    private static LinkedHashMap<String, AppDeviceProperty> getDeviceProperties(AppDevice device) {
        String id = device.getId();
        String grouping = device.getGrouping() != null ? device.getGrouping() : "";
        LinkedHashMap<String, AppDeviceProperty> deviceProperties = new LinkedHashMap<String, AppDeviceProperty>();
        SQLiteDatabase db = SqliteHelper.helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id,func_id,name,value,starting_address FROM iot_device_property where device_id = ?", new String[]{id});
        while (cursor.moveToNext()) {
            AppDeviceProperty appDeviceProperty = new AppDeviceProperty();
            String tId = cursor.getString(0);
            appDeviceProperty.setFuncId(cursor.getString(1));
            appDeviceProperty.setName(cursor.getString(2));
            appDeviceProperty.setValue(cursor.getString(3));
            appDeviceProperty.setStartingAddress(cursor.getString(4));
            deviceProperties.put(tId, appDeviceProperty);

            DevicePropertyValue dpv = new DevicePropertyValue();
            dpv.setDeviceId(id);
            dpv.setPropertyId(tId);

            String key = device.getSnCode() + "|" + device.getModularId() + "|"
                    + grouping + "|"
                    + appDeviceProperty.getStartingAddress()
                    + "|"
                    + appDeviceProperty.getFuncId();
            devicePropertyMap.put(key, dpv);
        }
        cursor.close();

        // query puts the device into devicesMap before calling here, so this lookup hits the cache
        // and does not call query again.
        AppDevice de = DeviceImpl.getDeviceQuickly(id);
        if (de != null) de.setProperties(deviceProperties);

        return deviceProperties;
    }


    public static DevicePropertyValue getDevicePropertyJsonObj(String key) {
        return devicePropertyMap.get(key);
    }

    /**
     * The cached property value is updated immediately and a pending write is recorded. A new key
     * is always flagged. An existing key is flagged only when the value differs from the last one
     * recorded. For example, after "on" has been written, "on" again is not flagged, but "off" is.
     * Unknown devices or properties are ignored.
     */
    public static void updateDevice(String deviceId, String propertyId, String value) {

        AppDevice device = getDeviceQuickly(deviceId);
        if (device != null) {
            AppDeviceProperty p = device.getDevicePropertyById(propertyId);
            if (p != null) {
                p.setValue(value);

                String key = deviceId + "|" + propertyId;
                synchronized (DeviceImpl.class) {
                    PropertyValueEntry valueEntry = devicePropertyValueMap.get(key);
                    if (valueEntry != null) {
                        if (!StringUtil.isEqual(valueEntry.value, value)) {
                            valueEntry.update = true;
                        }
                        valueEntry.value = value;
                    } else {
                        PropertyValueEntry en = new PropertyValueEntry();
                        en.deviceId = deviceId;
                        en.propertyId = propertyId;
                        en.value = value;
                        en.update = true;

                        devicePropertyValueMap.put(key, en);
                    }
                }
            }
        }
    }

    /**
     * Control devices are added first, then database devices. A database device with the same id
     * as a control replaces it but keeps that entry's position.
     */
    public static LinkedHashMap<String, LinkedList<AppDevice>> getAreaDeviceListMap() {
        LinkedHashMap<String, AppDevice> map = new LinkedHashMap<>(controlDevicesMap);
        map.putAll(devicesMap);
        return getAreaDeviceListMap(map);
    }

    /**
     * Groups non-hidden devices by area, using "others|" + sn when the area is empty. Only areas
     * that SqliteHelper can find are kept. Within each list, control devices come before database
     * devices. Each kind is in ascending order weight, and equal weights keep their arrival order.
     */
    public static LinkedHashMap<String, LinkedList<AppDevice>> getAreaDeviceListMap(LinkedHashMap<String, AppDevice> deviceMap) {
        JSONObject areaListMap = new JSONObject();
        Iterator<Map.Entry<String, AppDevice>> it = deviceMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AppDevice> item = it.next();
            AppDevice appDevice = item.getValue();
            if (appDevice.isHide()) continue;
            String spaceId = appDevice.getAreaId();
            if (StringUtil.isEmpty(spaceId)) {
                spaceId = "others|" + appDevice.getSnCode();
            }

            JSONObject entry = areaListMap.getJSONObject(spaceId);
            LinkedList<AppDevice> deviceList = null;
            if (entry == null) {
                entry = new JSONObject();
                IotAreaDTO areaDTO = SqliteHelper.getInstance().getAreaQuickly(spaceId);
                deviceList = new LinkedList<AppDevice>();
                // When the area record is missing, the new list is not stored, so the device is
                // left out of the result.
                if (areaDTO != null) {
                    entry.put("created", areaDTO.getCreated());
                    entry.put("deviceList", deviceList);
                    areaListMap.put(spaceId, entry);
                }
            } else {
                deviceList = (LinkedList<AppDevice>) entry.get("deviceList");
            }

            if (deviceList.isEmpty()) {
                deviceList.add(appDevice);
                continue;
            }
            for (int i = 0; i < deviceList.size(); i++) {
                AppDevice d = deviceList.get(i);
                boolean v = false;
                if (StringUtil.isEmpty(appDevice.getControlId())) {
                    if (StringUtil.isEmpty(d.getControlId())) {
                        v = appDevice.getOrderWeight() < d.getOrderWeight();
                    } else {
                        v = false;
                    }
                } else {
                    v = (!StringUtil.isEmpty(d.getControlId()) && appDevice.getOrderWeight() < d.getOrderWeight())
                            || (StringUtil.isEmpty(d.getControlId()));
                }
                if (v) {
                    deviceList.add(i, appDevice);
                    break;
                }
                if (i == deviceList.size() - 1) {
                    deviceList.add(appDevice);
                    break;
                }
            }

        }
        // Areas are sorted by the text after the last "|" in their key, then by ascending created
        // time. Example: "others|G1" comes before "A1|G2" because "G1" sorts before "G2".
        List<Map.Entry<String, Object>> infoIds = new ArrayList<Map.Entry<String, Object>>(areaListMap.entrySet());
        Collections.sort(infoIds, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
                JSONObject obj1 = (JSONObject) o1.getValue();
                JSONObject obj2 = (JSONObject) o2.getValue();
                String a = o1.getKey();
                String b = o2.getKey();
                String[] k1 = a.split("\\|");
                String[] k2 = b.split("\\|");
                int c = k1[k1.length - 1].compareTo(k2[k2.length - 1]);
                if (c == 0) {
                    long v1 = obj1.getLongValue("created");
                    long v2 = obj2.getLongValue("created");
                    c = Long.compare(v1 - v2, 0);
                }
                return c;
            }
        });
        LinkedHashMap<String, LinkedList<AppDevice>> sortedDeviceMap = new LinkedHashMap<String, LinkedList<AppDevice>>();
        for (Map.Entry<String, Object> entry : infoIds) {
            JSONObject object = (JSONObject) entry.getValue();
            LinkedList<AppDevice> deviceList = (LinkedList<AppDevice>) object.get("deviceList");
            sortedDeviceMap.put(entry.getKey(), deviceList);
        }
        return sortedDeviceMap;
    }

    /**
     * Every value goes through updateDevice, so it reaches the database only through the flush
     * thread.
     */
    public static void saveDeviceValues(List<DevicePropertyValue> values) {
        if (values == null) return;
        for (int i = 0; i < values.size(); i++) {
            DevicePropertyValue d = values.get(i);
            updateDevice(d.getDeviceId(), d.getPropertyId(), d.getIdentifierValue());
        }
    }

    /**
     * A pending database write. update is true while the value has not yet been flushed. The
     * fields are read and written only under the class lock.
     */
    private static class PropertyValueEntry {
        String deviceId;
        String propertyId;
        String value;
        boolean update;
    }

    /**
     * Only keys present in proObject are applied. areaId and labelId are stored with "|" + sn
     * appended unless they are empty; for example, areaId A1 on gateway G1 becomes "A1|G1". The
     * whole device, including every property row with its current value, is then written again
     * with saveDevice.
     */
    public static void saveDeviceInfo(JSONObject proObject) {
        if (proObject == null) return;
        AppDevice device = getDeviceQuickly(proObject.getString("id"));
        if (device != null) {

            String v = proObject.getString("name");
            if (v != null)
                device.setName(v);

            v = proObject.getString("areaId");
            if (v != null) {
                device.setAreaId("".equals(v) ? "" : v + "|" + device.getSnCode());
            }
            v = proObject.getString("labelId");
            if (v != null) {
                device.setLabelId(!"".equals(v) ? v + "|" + device.getSnCode() : "");
            }

            JSONObject nameMap = proObject.getJSONObject("nameMap");
            if (nameMap != null) {
                for (String key : nameMap.keySet()) {
                    AppDeviceProperty p = device.getDeviceProperty(key);
                    if (p != null) {
                        p.setName(nameMap.getString(key));
                    }
                }
            }

            nameMap = proObject.getJSONObject("groupingMap");
            if (nameMap != null) {
                device.setGroupingMap(nameMap);
            }

            try {
                SQLiteDatabase db = SqliteHelper.helper.getReadableDatabase();
                saveDevice(db, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
