/*
 * Routes each received broadcast by action and message type. Cloud actions go to dealCloudMessage,
 * the five status types on the update action go back to BaseMqService, and most other update types
 * are parsed, written through DeviceImpl or SqliteHelper and then announced to the screens with
 * app-local broadcasts. Delete calls receive the bare gateway ids together with the sn code, while
 * the scene, area and rule ids sent in broadcasts carry the suffix. A failure while handling one
 * message is logged and handling of that message stops.
 */
package com.solrarix.appcore.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.DevicePropertyValue;
import com.solrarix.appcore.entity.pub.EarlyWarning;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 接收 BaseMqService 发出的 MQTT 有序广播：二进制消息交给 BaseMqService.dealMqttMessage，
 * JSON 消息写入本地数据后再发出各页面等待的广播。
 * 网关消息里的 id 是网关内的编号，本地保存为 "id|snCode"。
 * android.mqtt.system.action / android.mqtt.action 的 JSON 为 {type, ids?, message?}：
 * DEVICE_DELETE、CONTROL_DELETE、SCENE_DELETE、PRODUCT_UPDATE、AREA_UPDATE、NEED_CLOUD_LOGIN、MQTT_STATUS。
 */
public class MqttMessageReceiver extends BroadcastReceiver {
    private static final String TAG = MqttMessageReceiver.class.getSimpleName();

    /**
     * Matches the three actions handled below; register this receiver with it, since onReceive
     * tells them apart only by intent.getAction().
     */
    public static IntentFilter filter() {
        IntentFilter filter = new IntentFilter("android.mqtt.update.action");
        filter.addAction("android.mqtt.system.action");
        filter.addAction("android.mqtt.action");
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        String sn = intent.getStringExtra("snCode");
        byte[] data = intent.getByteArrayExtra("data");
        // Every message needs a byte payload; an intent without data is ignored whatever its
        // action.
        if (data == null) {
            return;
        }
        try {
            // For the other two actions the type is read from the payload inside dealCloudMessage;
            // the type extra is not used.
            if (!"android.mqtt.update.action".equals(intent.getAction())) {
                dealCloudMessage(context, JSONObject.parseObject(new String(data)), sn);
                return;
            }
            // These five types are not parsed here; BaseMqService.dealMqttMessage gets the whole
            // intent and reads the extras itself.
            if ("DEVICE_UPDATE_STATUS".equals(type) || "DEVICE_GROUP_VALUE".equals(type)
                    || "CONTROL_UPDATE_STATUS".equals(type) || "SCENE_UPDATE_STATUS".equals(type)
                    || "DEVICE_ONLINE_UPDATE".equals(type)) {
                BaseMqService.dealMqttMessage(context, intent);
                return;
            }
            // new String(data) decodes with the platform default charset; a payload that is not
            // valid JSON throws and lands in the catch below.
            JSONObject obj = JSONObject.parseObject(new String(data));
            if ("DEVICE_INFO_UPDATE".equals(type)) {
                // Example: id "12" from gateway "GW01" is saved and broadcast as "12|GW01".
                obj.put("id", obj.getString("id") + "|" + sn);
                DeviceImpl.saveDeviceInfo(obj);
                send(context, new Intent("android.device.info.update.action").putExtra("deviceInfo", obj.toJSONString()));
            } else if ("SCENE_INFO_UPDATE".equals(type) || "SCENE_INFO_FROMINFO".equals(type)) {
                dealSceneInfo(context, obj, sn);
            } else if ("AREA_UPDATE_STATUS".equals(type)) {
                obj.put("snCode", sn);
                obj.put("id", obj.getString("id") + "|" + sn);
                // Only a non-empty parentId gets the suffix, so an area without a parent keeps it
                // empty or null.
                if (!StringUtil.isEmpty(obj.getString("parentId"))) {
                    obj.put("parentId", obj.getString("parentId") + "|" + sn);
                }
                SqliteHelper.getInstance().saveAreaInfo(obj);
                send(context, new Intent("android.area.push.update.action").putExtra("areaInfo", obj.toJSONString()));
                // Carries no extras and is the same broadcast sent for a cloud AREA_UPDATE.
                send(context, new Intent("android.area.update.action"));
            } else if ("ZIGBEE_DEVICE_UPDATE_STATUS".equals(type)) {
                dealZigBeeState(context, obj, sn);
            } else if ("DEVICE_EARLY_WARNING".equals(type)) {
                // Only the tip text is used: it shows as a short toast, and nothing is stored or
                // broadcast for a warning.
                EarlyWarning warning = obj.toJavaObject(EarlyWarning.class);
                warning.setId(warning.getId() + "|" + sn);
                String tip = warning.getTipMsg();
                if (tip != null) {
                    ToastUtil.showShort(tip);
                }
            } else if ("RULE_UPDATE_STATUS".equals(type)) {
                String id = obj.getString("id") + "|" + sn;
                // getBooleanValue reads a missing status as false, for both the stored row and the
                // broadcast.
                SqliteHelper.getInstance().updateSmartStatus(id, obj.getBooleanValue("status"));
                JSONObject smartInfo = new JSONObject();
                smartInfo.put("type", "STATUS");
                smartInfo.put("id", id);
                smartInfo.put("status", obj.getBooleanValue("status"));
                send(context, new Intent("android.smart.update.action").putExtra("smartInfo", smartInfo.toJSONString()));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    /** 场景信息 {id, name?, type: ADD|UPDATE|DELETE} */
    private void dealSceneInfo(Context context, JSONObject obj, String sn) {
        // type may be null; it is still passed on in the status broadcast at the end.
        String type = obj.getString("type");
        String id = obj.getString("id") + "|" + sn;
        if ("DELETE".equals(type)) {
            JSONArray ids = new JSONArray();
            ids.add(obj.getString("id"));
            // Deletion takes the bare id plus the sn code, while the broadcast below uses the
            // suffixed id.
            SqliteHelper.getInstance().deleteSceneList(ids, sn);
        } else if (obj.getString("name") != null) {
            SqliteHelper.getInstance().updateScene(id, obj.getString("name"));
            obj.put("id", id);
            send(context, new Intent("android.scene.info.update.action").putExtra("sceneInfo", obj.toJSONString()));
        }
        // Sent for every type, after the delete or update above, with a one-element array.
        send(context, new Intent("android.scene.status.info.action").putExtra("type", type)
                .putExtra("sceneIds", new String[]{id}));
    }

    /** ZigBee 设备状态 {id, endpointId, body: {funcId: value}} */
    private void dealZigBeeState(Context context, JSONObject obj, String sn) {
        AppDevice device = DeviceImpl.getDeviceQuickly(obj.getString("id") + "|" + sn);
        JSONObject body = obj.getJSONObject("body");
        // Unknown devices, devices without properties and messages without a body are dropped
        // before any broadcast.
        if (device == null || device.getProperties() == null || body == null) {
            return;
        }
        List<DevicePropertyValue> values = new ArrayList<>();
        // Entry keys are property ids; example: body {"1":"on"} with endpointId "2" updates a
        // property with funcId "1" at address "2" and skips one at "3".
        for (Map.Entry<String, AppDeviceProperty> entry : device.getProperties().entrySet()) {
            AppDeviceProperty p = entry.getValue();
            String value = body.getString(p.getFuncId());
            if (value != null && StringUtil.isEqual(p.getStartingAddress(), obj.getString("endpointId"))) {
                DeviceImpl.updateDevice(device.getId(), entry.getKey(), value);
                DevicePropertyValue v = new DevicePropertyValue();
                v.setDeviceId(device.getId());
                v.setPropertyId(entry.getKey());
                v.setIdentifierValue(value);
                values.add(v);
            }
        }
        // Sent even when no property matched, then with the empty array "[]".
        send(context, new Intent("android.device.property.update.action").putExtra("message", "update")
                .putExtra("propertyValues", JSON.toJSONString(values)));
    }

    private void dealCloudMessage(Context context, JSONObject obj, String sn) {
        String type = obj.getString("type");
        JSONArray ids = obj.getJSONArray("ids");
        if ("DEVICE_DELETE".equals(type)) {
            DeviceImpl.deleteDeviceList(ids, sn);
            send(context, new Intent("android.deviceList.update.action"));
        } else if ("CONTROL_DELETE".equals(type)) {
            SqliteHelper.getInstance().deleteControlList(ids, sn);
            send(context, new Intent("android.deviceList.update.action"));
        } else if ("SCENE_DELETE".equals(type) && ids != null) {
            SqliteHelper.getInstance().deleteSceneList(ids, sn);
            // Example: ids ["5","7"] from "GW01" are broadcast as "5|GW01" and "7|GW01".
            String[] sceneIds = new String[ids.size()];
            for (int i = 0; i < sceneIds.length; i++) {
                sceneIds[i] = ids.getString(i) + "|" + sn;
            }
            send(context, new Intent("android.scene.status.info.action").putExtra("type", "DELETE")
                    .putExtra("sceneIds", sceneIds));
        } else if ("PRODUCT_UPDATE".equals(type)) {
            send(context, new Intent("android.product.update.action"));
        } else if ("AREA_UPDATE".equals(type)) {
            send(context, new Intent("android.area.update.action"));
        } else if ("NEED_CLOUD_LOGIN".equals(type)) {
            send(context, new Intent("android.needCloudLogin.action"));
        } else if ("MQTT_STATUS".equals(type)) {
            send(context, new Intent("android.mqttStatus.action").putExtra("message", obj.getString("message")));
        }
    }

    private static void send(Context context, Intent intent) {
        // setPackage limits delivery to receivers of this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
