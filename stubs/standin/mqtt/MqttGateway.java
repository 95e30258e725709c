/*
 * Stand-in for the home gateway (and the devices behind it) as the app meets it over MQTT.
 * It reads the command frames the app publishes on sys/fya/iot/to/<home>/<sn>/device|control|scene
 * (binary, CRC16 by Crc16Util) and .../zigbee|area (JSON signed by SignUtil), the device edits on
 * sys/fya/iot/system/device/up/<home>/<sn> and the ZigBee search on sys/fya/iot/system/zigbee/home/<home>,
 * and answers each the way the app reads it: the state frames on sys/fya/iot/from/<home>/<sn>/...,
 * the JSON on sys/fya/iot/system/device/fromup|add/<home>/<sn>, and timers changed elsewhere on
 * sys/fya/iot/from/<home>/<sn>/scheduler. Every device obeys at once. The area changes, device edits
 * and found devices it takes go to the cloud stand-in's state (CloudServer.state()) as well.
 */
package standin.mqtt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.util.Crc16Util;
import com.solrarix.appcore.util.SignUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudServer;
import standin.cloud.CloudState;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MqttGateway implements MqttCallback {
    private static final String TO = "sys/fya/iot/to/";
    private static final String FROM = "sys/fya/iot/from/";
    private static final String SYSTEM = "sys/fya/iot/system/";

    private final MqttAsyncClient client;
    /** Gateway serial number of each home: from the cloud stand-in's seed, the commands, or setGateway. */
    private final Map<String, String> gateways = new ConcurrentHashMap<>();
    private final AtomicInteger nextAreaId = new AtomicInteger(9000);
    /** The device a ZigBee search finds (an AppDevice as JSON). */
    private JSONObject zigBeeDevice = JSONObject.parseObject(
            "{\"id\":\"Z2001\",\"name\":\"门磁\",\"modularTypeId\":\"ZIGBEE\",\"productId\":\"1204\",\"grouping\":\"0\",\"state\":0}");

    private MqttGateway(MqttAsyncClient client) {
        this.client = client;
    }

    static MqttGateway connect(String url) throws Exception {
        MqttAsyncClient client = new MqttAsyncClient(url, "standin-gateway", new MemoryPersistence());
        MqttGateway gateway = new MqttGateway(client);
        client.setCallback(gateway);
        File seed = new File("stubs/cloud-seed.json");
        if (seed.exists()) {
            JSONArray list = JSONObject.parseObject(new String(Files.readAllBytes(seed.toPath()), "UTF-8")).getJSONArray("gateways");
            for (int i = 0; list != null && i < list.size(); i++) {
                gateway.setGateway(list.getJSONObject(i).getString("homeId"), list.getJSONObject(i).getString("sn"));
            }
        }
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setHttpsHostnameVerificationEnabled(false);
        options.setSocketFactory(sslContext().getSocketFactory());
        client.connect(options).waitForCompletion(10000);
        client.subscribe(new String[]{TO + "+/+/+", SYSTEM + "device/up/+/+", SYSTEM + "zigbee/home/+"},
                new int[3]).waitForCompletion(10000);
        return gateway;
    }

    /** The gateway's own TLS identity: the server key pair, trusting this project's CA. */
    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(MqttStandIn.KEYSTORE)) {
            ks.load(in, MqttStandIn.KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, MqttStandIn.KEYSTORE_PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    public void setGateway(String homeId, String sn) {
        gateways.put(homeId, sn);
    }

    public void setZigBeeDevice(JSONObject device) {
        zigBeeDevice = device;
    }

    /** Reports a device on- (state 0) or offline (state 1) on sys/fya/iot/system/device/status. */
    public void publishOnline(String homeId, String sn, String deviceId, boolean online) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(deviceId.length());
        out.writeBytes(deviceId.getBytes());
        out.write(online ? 0 : 1);
        publish(SYSTEM + "device/status/" + homeId + "/" + sn, withCrc(out.toByteArray()));
    }

    /** Reports timers changed elsewhere: {type, data{source, sourceId}} on sys/fya/iot/from/<home>/<sn>/scheduler. */
    public void publishScheduler(String homeId, String sn, String type, String source, String sourceId) {
        JSONObject data = new JSONObject();
        data.put("source", source);
        data.put("sourceId", sourceId);
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("data", data);
        publishJson(FROM + homeId + "/" + sn + "/scheduler", message, sn);
    }

    void close() {
        try {
            client.disconnect().waitForCompletion(5000);
            client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            String[] t = topic.split("/");
            byte[] data = message.getPayload();
            if (topic.startsWith(TO) && t.length == 7) {
                String home = t[4], sn = t[5];
                gateways.put(home, sn);
                String prefix = FROM + home + "/" + sn + "/";
                switch (t[6]) {
                    case "device":
                        device(prefix, body(data));
                        break;
                    case "control":
                        control(prefix, body(data));
                        break;
                    case "scene":
                        scene(prefix, body(data));
                        break;
                    case "zigbee":
                        zigBee(prefix, signed(data, sn), sn);
                        break;
                    case "area":
                        area(prefix, signed(data, sn), sn);
                        break;
                }
            } else if (topic.startsWith(SYSTEM + "device/up/")) {
                String home = t[6], sn = t[7];
                JSONObject edit = signed(data, sn);
                CloudState cloud = CloudServer.state();
                if (edit != null) {
                    if (cloud != null) cloud.editDevice(sn, edit);
                    publishJson(SYSTEM + "device/fromup/" + home + "/" + sn, edit, sn);
                }
            } else if (topic.startsWith(SYSTEM + "zigbee/home/")) {
                String home = t[6];
                String sn = gateways.get(home);
                CloudState cloud = CloudServer.state();
                if (signed(data, home) != null && sn != null && zigBeeDevice != null) {
                    // the gateway registers the device it found with the cloud, then reports it
                    if (cloud != null) cloud.addDevice(sn, zigBeeDevice.clone());
                    publishJson(SYSTEM + "device/add/" + home + "/" + sn, zigBeeDevice.clone(), sn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The frame without its 16-byte user id and CRC, or null when the CRC is wrong. */
    private static byte[] body(byte[] data) {
        byte[] crc = Crc16Util.getCrc16(data, data.length - 2);
        if (data.length < 18 || crc[0] != data[data.length - 2] || crc[1] != data[data.length - 1]) {
            return null;
        }
        return Arrays.copyOfRange(data, 16, data.length - 2);
    }

    private static JSONObject signed(byte[] data, String key) {
        JSONObject obj = JSONObject.parseObject(new String(data));
        return SignUtil.verifySign(obj, key) ? obj : null;
    }

    /**
     * Device frames: 00 01 + id(4) + on + 00 (power service) is answered on .../deviceService;
     * 00 00 02 01 + modularId(8) + group + endpoints (properties) on .../device with the new values.
     */
    private void device(String prefix, byte[] b) {
        if (b == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (b[1] == 1) {
            out.writeBytes(new byte[]{0, 1});
            out.write(b, 2, 4);
            out.write(b[6]);
            out.write(0);
            publish(prefix + "deviceService", withCrc(out.toByteArray()));
            return;
        }
        out.writeBytes(new byte[]{0, 1, 0, 0, 0, 0, 1});
        int i = 4;
        out.write(b, i, 8);
        i += 8;
        int groupLen = b[i] == 0 ? 1 : 2;
        out.write(b[i] == 0 ? 0 : b[i + 1]);
        i += groupLen;
        int endpoints = ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
        ByteArrayOutputStream props = new ByteArrayOutputStream();
        i += 2;
        for (int e = 0; e < endpoints; e++) {
            ByteArrayOutputStream funcs = new ByteArrayOutputStream();
            int nFunc = b[i + 2], kept = 0;
            int start = i;
            i += 3;
            for (int f = 0; f < nFunc; f++) {
                int len = valueLength(b, i + 1);
                if (b[i + 1] != 9) {
                    funcs.write(b, i, 2 + len);
                    kept++;
                }
                i += 2 + len;
            }
            props.write(b, start, 2);
            props.write(kept);
            props.writeBytes(funcs.toByteArray());
        }
        out.write(endpoints >> 8);
        out.write(endpoints);
        out.writeBytes(props.toByteArray());
        publish(prefix + "device", withCrc(out.toByteArray()));
    }

    /**
     * Control frames: id(4) + first + 01 + n + n x (propId(2), type, value) + 00 (properties) or
     * id(4) + first + 00 01 + on | 02 groupId(2) serviceId(2) (services); answered on .../control.
     */
    private void control(String prefix, byte[] b) {
        if (b == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(b, 0, 4);
        if (b[5] == 1) {
            out.writeBytes(new byte[]{2, 1});
            int n = b[6], i = 7;
            ByteArrayOutputStream map = new ByteArrayOutputStream();
            int kept = 0;
            for (int p = 0; p < n; p++) {
                int len = valueLength(b, i + 2);
                if (b[i + 2] != 9) {
                    map.write(b, i, 3 + len);
                    kept++;
                }
                i += 3 + len;
            }
            out.write(kept);
            out.writeBytes(map.toByteArray());
            out.write(0);
        } else if (b[7] == 2) {
            out.writeBytes(new byte[]{1, 0, 1, 1});
            out.write(b, 8, 2);
            out.write(5);
            out.write(b, 10, 2);
        } else {
            out.writeBytes(new byte[]{b[7], 0, 1, 0});
        }
        publish(prefix + "control", withCrc(out.toByteArray()));
    }

    /** Scene frame: sceneId(4); the scene runs and reports status 1 on .../scene. */
    private void scene(String prefix, byte[] b) {
        if (b == null || b.length < 4) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(b, 0, 4);
        out.write(1);
        publish(prefix + "scene", withCrc(out.toByteArray()));
    }

    /** ZigBee command {id, endpointId, command, body} answered with {id, endpointId, body}. */
    private void zigBee(String prefix, JSONObject cmd, String sn) {
        if (cmd == null) return;
        JSONObject state = new JSONObject();
        state.put("id", cmd.getString("id"));
        state.put("endpointId", cmd.getString("endpointId"));
        state.put("body", cmd.getJSONObject("body"));
        publishJson(prefix + "zigbee", state, sn);
    }

    /** Area ADD/UPDATE/DELETE: applied to the cloud's areas, answered with code 200 and the area (a new id for ADD). */
    private void area(String prefix, JSONObject cmd, String sn) {
        if (cmd == null) return;
        JSONObject reply = new JSONObject();
        reply.put("code", 200);
        reply.put("message", "ok");
        reply.put("type", cmd.getString("type"));
        reply.put("id", "ADD".equals(cmd.getString("type")) ? String.valueOf(nextAreaId.getAndIncrement()) : cmd.getString("id"));
        reply.put("name", cmd.getString("name"));
        reply.put("parentId", cmd.getString("parentId"));
        CloudState cloud = CloudServer.state();
        if (cloud != null) cloud.changeArea(sn, reply);
        publishJson(prefix + "area", reply, sn);
    }

    /** Length of the value whose type byte is at b[i] (a STRING counts its length byte). */
    private static int valueLength(byte[] b, int i) {
        switch (b[i]) {
            case 1: case 2: case 3: case 10: return 1;
            case 4: case 5: return 2;
            case 6: case 7: return 4;
            case 9: return 1 + (b[i + 1] & 0xff);
            default: return 0;
        }
    }

    private static byte[] withCrc(byte[] frame) {
        Byte[] boxed = new Byte[frame.length];
        for (int i = 0; i < frame.length; i++) boxed[i] = frame[i];
        return Crc16Util.getData(boxed);
    }

    private void publishJson(String topic, JSONObject obj, String key) {
        obj.remove("sign");
        obj.put("sign", SignUtil.getSign(obj, key));
        publish(topic, obj.toJSONString().getBytes());
    }

    private void publish(String topic, byte[] payload) {
        try {
            client.publish(topic, payload, 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
