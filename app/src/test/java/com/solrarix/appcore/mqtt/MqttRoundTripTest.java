/*
 * Runs BaseMqService end to end against the broker and gateway that StandIns starts. setUp logs a
 * user in, stores a home and one device, registers MqttMessageReceiver, and then waits until the
 * service has connected and subscribed. Each test sends a command or publishes a signed message
 * and polls the main looper until DeviceImpl, the scene store or the list of sent broadcasts shows
 * the gateway's answer. StandIns starts once per class, SqliteHelper is rebuilt before each test,
 * and tearDown destroys the service.
 */
package com.solrarix.appcore.mqtt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.IotSceneDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.UserToken;
import com.solrarix.appcore.util.CommonUtil;
import com.solrarix.appcore.util.SignUtil;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/** BaseMqService over TLS to the broker stand-in, the gateway stand-in's answers, MqttMessageReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttRoundTripTest {
    /**
     * The gateway serial: it is the suffix after "|" in device and scene ids, the topic segment
     * after HOME, and the signing input for device and area messages.
     */
    private static final String SN = "GW000001";
    /**
     * Home id tied to the gateway in startStandIn and set as the user's current home; it signs the
     * zigbee search message.
     */
    private static final String HOME = "H0001";
    /**
     * User id whose CommonUtil.toByteArray bytes frame() puts in front of every device frame body.
     */
    private static final String USER = "5f0c9a2e7d3b4c18a6e1f2d3c4b5a697";
    private Application app;
    /**
     * Built by connected() in each setUp and destroyed in tearDown, so each test gets its own
     * service.
     */
    private ServiceController<BaseMqService> service;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once for the class, so StandIns stays up across tests, and the gateway knows which
        // serial belongs to HOME before any client connects.
        StandIns.start();
        StandIns.mqtt().gateway().setGateway(HOME, SN);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FanyunAppConfig.init(app);
        // The static helper is cleared so createSqlHelper builds one for this test's application.
        SqliteHelper.helper = null;
        SqliteHelper helper = SqliteHelper.createSqlHelper(app);
        UserToken token = new UserToken();
        token.setAccessToken("token");
        token.setAuthType("sms");
        // The token and a user whose current home is HOME are stored before the service is
        // created, and the service is created only at the end of setUp.
        helper.loginUser(token);
        UserInfo user = new UserInfo();
        user.setId(USER);
        user.setHomeId(HOME);
        helper.saveUserInfo(user);
        // The device's single property is function 01 at address 1 with value 00, keyed 0101;
        // devicePropertyFrameComesBackIntoDeviceImpl waits for it to turn into 01.
        AppDeviceProperty power = new AppDeviceProperty();
        power.setFuncId("01");
        power.setStartingAddress("1");
        power.setValue("00");
        LinkedHashMap<String, AppDeviceProperty> properties = new LinkedHashMap<>();
        properties.put("0101", power);
        AppDevice device = new AppDevice();
        device.setId("0001|" + SN);
        device.setName("light");
        device.setModularId("00000001");
        device.setSnCode(SN);
        device.setProperties(properties);
        // Stores the device under SN with id 0001|SN, the key the tests later pass to
        // getDeviceQuickly.
        DeviceImpl.saveDevices(null, Collections.singletonList(device), SN);
        app.registerReceiver(new MqttMessageReceiver(), MqttMessageReceiver.filter());
        // Blocks until the connect listener has succeeded, so each test begins with the service
        // already subscribed.
        service = connected(new Intent(BaseMqService.ACTION_START));
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void tlsConnectionUsesTheShippedClientCertificate() {
        // A non-null socket factory shows that the connect options were built for TLS; the second
        // assert shows that the connection is up.
        assertNotNull(service.get().mOpts.getSocketFactory());
        assertTrue(BaseMqService.service.isConnected());
    }

    @Test
    public void devicePropertyFrameComesBackIntoDeviceImpl() {
        // 00 00 02 01, modularId, no group, 1 endpoint: address 1, 1 function: 01 BOOL 1
        byte[] body = {0, 0, 2, 1, '0', '0', '0', '0', '0', '0', '0', '1', 0, 0, 1, 0, 1, 1, 1, 1, 1};
        // frame() puts the user id bytes before this 21-byte body, and the gateway's reply has to
        // set property 0101 from 00 to 01.
        BaseMqService.sendCommand(frame(body), BaseMqService.TARGET_DEVICE, SN);
        await(() -> "01".equals(DeviceImpl.getDeviceQuickly("0001|" + SN).getDevicePropertyById("0101").getValue()));
    }

    @Test
    public void zigBeeCommandComesBackIntoDeviceImpl() {
        AppDeviceProperty onOff = new AppDeviceProperty();
        onOff.setFuncId("0006");
        onOff.setStartingAddress("1");
        onOff.setValue("0");
        LinkedHashMap<String, AppDeviceProperty> properties = new LinkedHashMap<>();
        properties.put("0101", onOff);
        AppDevice device = new AppDevice();
        device.setId("Z1204|" + SN);
        device.setSnCode(SN);
        device.setModularTypeId("ZIGBEE");
        device.setProperties(properties);
        // Stores a ZIGBEE device whose function 0006 is at endpoint 1 with value 0; the command
        // then sets 0006 to 1 for Z1204 at endpoint 1, and the reply must reach property 0101.
        DeviceImpl.updateDevices(Collections.singletonList(device));
        JSONObject command = JSONObject.parseObject("{\"id\":\"Z1204\",\"endpointId\":\"1\",\"body\":{\"0006\":\"1\"}}");
        BaseMqService.sendZigBeeCommand(command, SN);
        await(() -> "1".equals(DeviceImpl.getDeviceQuickly("Z1204|" + SN).getDevicePropertyById("0101").getValue()));
    }

    @Test
    public void sceneRunsAndReportsItsStatus() {
        IotSceneDTO scene = new IotSceneDTO();
        scene.setId("S001|" + SN);
        scene.setSnCode(SN);
        scene.setName("home");
        SqliteHelper.getInstance().saveScenes(null, Collections.singletonList(scene), SN);
        // The command goes out from the stored copy of the scene, and the stored copy has to show
        // status 1 after the gateway reports it.
        SqliteHelper.getInstance().getSceneQuickly("S001|" + SN).sendCommand();
        await(() -> Integer.valueOf(1).equals(SqliteHelper.getInstance().getSceneQuickly("S001|" + SN).getStatus()));
    }

    @Test
    public void deviceEditComesBackAsDeviceInfo() {
        JSONObject edit = new JSONObject();
        edit.put("id", "0001");
        edit.put("name", "lamp");
        // The sign is worked out from the fields put so far together with SN, and only then added,
        // so it never covers itself.
        edit.put("sign", SignUtil.getSign(edit, SN));
        // Published as if the gateway reported an edit, so the device must be renamed to lamp and
        // a device info broadcast must go out.
        BaseMqService.service.publish("sys/fya/iot/system/device/up/" + HOME + "/" + SN, edit.toJSONString());
        await(() -> "lamp".equals(DeviceImpl.getDeviceQuickly("0001|" + SN).getName()));
        await(() -> sent("android.device.info.update.action"));
    }

    @Test
    public void areaAddIsSavedUnderTheGateway() {
        JSONObject add = new JSONObject();
        add.put("name", "study");
        add.put("parentId", "");
        add.put("type", "ADD");
        add.put("sign", SignUtil.getSign(add, SN));
        // The gateway's answer has to send the area update broadcast and leave the area stored as
        // 9000|SN.
        BaseMqService.service.publish("sys/fya/iot/to/" + HOME + "/" + SN + "/area", add.toJSONString());
        await(() -> sent("android.area.push.update.action"));
        assertNotNull(SqliteHelper.getInstance().getAreaQuickly("9000|" + SN));
    }

    @Test
    public void zigBeeSearchFindsADevice() {
        // "#" is the MQTT multi-level wildcard, so add messages for every gateway under HOME reach
        // this client.
        BaseMqService.service.subscribe(new String[]{"sys/fya/iot/system/device/add/" + HOME + "/#"}, new int[1]);
        JSONObject search = new JSONObject();
        search.put("deviceType", "ACCESS");
        // Signed with HOME rather than SN, since it is published on the home-level zigbee topic
        // and not to one gateway.
        search.put("sign", SignUtil.getSign(search, HOME));
        BaseMqService.service.publish("sys/fya/iot/system/zigbee/home/" + HOME, search.toJSONString());
        await(() -> sent("android.mqtt.discover.zigbee.update.action"));
    }

    /** Starts the service; waits for its connect listener, as isConnected() holds before it has subscribed on Paho's thread. */
    public static ServiceController<BaseMqService> connected(Intent start) {
        ServiceController<BaseMqService> service = Robolectric.buildService(BaseMqService.class, start).create();
        // Keeps the service's own listener so the wrapper can pass both outcomes on to it.
        IMqttActionListener listener = service.get().iMqttActionListener;
        AtomicBoolean subscribed = new AtomicBoolean();
        service.get().iMqttActionListener = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                listener.onSuccess(token);
                // Set only after the original onSuccess returns, so a true flag means the
                // service's own success handling, including subscribing, has run.
                subscribed.set(true);
            }

            @Override
            public void onFailure(IMqttToken token, Throwable e) {
                // A failure is passed on but never sets the flag, so await ends with a failed
                // assertion.
                listener.onFailure(token, e);
            }
        };
        // The listener has to be replaced before startCommand, because startCommand begins the
        // connection that reports to it.
        service.startCommand(0, 1);
        await(subscribed::get);
        return service;
    }

    /**
     * Boxes the user id bytes followed by the body into one Byte array for sendCommand; for the
     * 21-byte body the user bytes fill the start and the body fills the rest.
     */
    private Byte[] frame(byte[] body) {
        byte[] user = CommonUtil.toByteArray(USER);
        Byte[] frame = new Byte[user.length + body.length];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = i < user.length ? user[i] : body[i - user.length];
        }
        return frame;
    }

    /**
     * Scans every broadcast the application has sent so far, so an intent from an earlier step of
     * the same test also counts.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    /**
     * Polls up to 100 times, each time idling the main looper so posted work and broadcasts run,
     * then sleeping 50 ms, which comes to at least 5 s before the final assert fails.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
