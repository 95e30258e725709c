/*
 * Runs an Android background service that keeps one mutual-TLS MQTT connection for the logged-in
 * user's home, subscribes to that home's topic trees, and publishes commands, login and logout
 * notices and keep-alive pings. Static helpers let other code start, stop or publish through the
 * live instance held in the static service field, which onCreate sets and stopService and
 * onDestroy clear. A chained alarm delivers ACTION_KEEPALIVE intents back to onStartCommand, which
 * pings when connected and otherwise starts a new connection; connectionLost and the connect
 * listener's onFailure also reconnect whenever the network is up. Incoming messages are classified
 * by topic, checked by CRC16 or signature, and rebroadcast as ordered intents; dealMqttMessage
 * then parses the binary payloads into database updates and further broadcasts. Connection state
 * lives in the mStarted flag plus the mqttAsyncClient reference, and the methods that change them
 * are synchronized.
 */
package com.solrarix.appcore.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.R;
import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.DevicePropertyValue;
import com.solrarix.appcore.entity.ServiceGroupValue;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.UserToken;
import com.solrarix.appcore.entity.pub.NetworkType;
import com.solrarix.appcore.observer.NetStateChangeObserver;
import com.solrarix.appcore.observer.NetStateChangeReceiver;
import com.solrarix.appcore.util.A;
import com.solrarix.appcore.util.B;
import com.solrarix.appcore.util.CommonUtil;
import com.solrarix.appcore.util.Crc16Util;
import com.solrarix.appcore.util.DeviceIdUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.MD5Util;
import com.solrarix.appcore.util.SignUtil;
import com.solrarix.appcore.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * Implements MqttCallback so the client reports lost connections, arrivals and deliveries here,
 * and NetStateChangeObserver so a regained network can trigger a connect.
 */
public class BaseMqService extends Service implements MqttCallback, NetStateChangeObserver {
    public static final String TAG = BaseMqService.class.getSimpleName();
    /**
     * The three TARGET_* values pick the downstream topic suffix in sendCommand: device, control
     * or scene.
     */
    public static final int TARGET_DEVICE = 1;
    public static final int TARGET_CONTROL = 2;
    public static final int TARGET_SCENE = 3;
    /**
     * Request code shared by setAlarmTime and stopKeepAlive; cancel only finds the alarm's
     * PendingIntent when both use the same code.
     */
    public static final int CLOUD_CODE = -2;
    /**
     * Action strings are built from TAG, the simple class name, so this one is
     * "BaseMqService.START"; onStartCommand compares the incoming action against them.
     */
    public static final String ACTION_START = TAG + ".START";
    public static final String ACTION_STOP = TAG + ".STOP";
    public static final String ACTION_KEEPALIVE = TAG + ".KEEPALIVE";
    public static final String ACTION_RECONNECT = TAG + ".RECONNECT";
    public static final int MQTT_QOS_0 = 0;
    /**
     * Topic the keep-alive ping is published to.
     */
    protected static final String TOPIC = "android06";
    protected static final boolean MQTT_CLEAN_SESSION = true;
    /**
     * Paho reads this as seconds.
     */
    protected static final int CONNECT_TIMEOUT = 5;
    protected static final String MQTT_KEEP_ALIVE_MESSAGE = "1";
    /**
     * Milliseconds added to the current time when scheduling the next alarm, so keep-alive ticks
     * come about every 3 seconds; this is the app-level alarm, not the MQTT protocol keep-alive.
     */
    protected static final int MQTT_KEEP_ALIVE_INTERVAL = 3000;
    /**
     * Null whenever no connection is open or after disconnect or connectionLost;
     * reconnectIfNecessary and isConnected rely on that.
     */
    protected MqttAsyncClient mqttAsyncClient;
    /**
     * File persistence in the cache directory; if it can't be created, onCreate leaves this null
     * and fills mMemStore instead.
     */
    protected MqttDefaultFilePersistence mDataStore;
    protected MemoryPersistence mMemStore;
    protected MqttConnectOptions mOpts;
    /**
     * Set true as soon as connect() issues the asynchronous connect, before the broker answers;
     * cleared by disconnect, connectionLost and onFailure.
     */
    protected boolean mStarted = false;
    protected AlarmManager mAlarmManager;
    protected ConnectivityManager mConnectivityManager;

    /**
     * The one running instance, set in onCreate; the static helpers below do nothing while it is
     * null.
     */
    public static BaseMqService service;

    /**
     * Starts the service only when a user is stored locally; the START intent is then handled in
     * onStartCommand.
     */
    public static void actionStart(Context ctx) {
        if (SqliteHelper.getInstance().getUserInfo() != null) {
            Intent i = new Intent(ctx, BaseMqService.class);
            i.setAction(ACTION_START);
            ctx.startService(i);
        }
    }

    /**
     * Sends a STOP intent, which closes the connection but leaves the Android service running.
     */
    public static void actionStop(Context ctx) {
        if (service != null) {
            Intent i = new Intent(ctx, BaseMqService.class);
            i.setAction(ACTION_STOP);
            ctx.startService(i);
        }
    }

    /**
     * Unlike actionStop, this runs directly on the caller's thread and also ends the Android
     * service.
     */
    public static void actionStopService(Context ctx) {
        if (service != null) {
            service.stopService(ctx);
        }
    }

    public static void actionStopKeepAlive() {
        if (service != null) {
            service.stopKeepAlive();
        }
    }

    /**
     * Drops the current connection and reconnects with a will message rebuilt from the current
     * user.
     */
    public static void reInitServices() {
        if (service != null) {
            service.reInit();
        }
    }

    /**
     * Builds the downstream topic from the type and the stored home id, e.g. home "h1", snCode
     * "SN9" and TARGET_CONTROL give "sys/fya/iot/to/h1/SN9/control"; an unknown type keeps the
     * device topic. Any exception, such as a missing user, is only logged.
     */
    public static void sendCommand(final Byte[] message, final int type, String snCode) {
        if (message == null || StringUtil.isEmpty(snCode)) {
            return;
        }
        try {
            // Crc16Util.getData turns the boxed array into the payload bytes before the topic is
            // chosen.
            byte[] data = Crc16Util.getData(message);
            String topic = "sys/fya/iot/to/{homeId/snCode}/device";
            switch (type) {
                case TARGET_DEVICE:
                    topic = "sys/fya/iot/to/{homeId/snCode}/device";
                    break;
                case TARGET_CONTROL:
                    topic = "sys/fya/iot/to/{homeId/snCode}/control";
                    break;
                case TARGET_SCENE:
                    topic = "sys/fya/iot/to/{homeId/snCode}/scene";
                    break;
            }
            topic = topic.replace("{homeId/snCode}", SqliteHelper.getInstance().getUserInfo().getHomeId() + "/" + snCode);
            // With no live instance the command is dropped without a log.
            if (service != null) {
                service.publish(topic, data);
                LogUtil.d(TAG,"topic=" + topic);
            }
        } catch (Exception e) {
            LogUtil.i(TAG, e.toString());
        }

    }

    /**
     * Adds the access token and then a signature computed over the object with that token, so the
     * token is covered by the sign; the caller's object is modified even when nothing is sent.
     */
    public static void sendZigBeeCommand(JSONObject jsonObject, String snCode) {
        if (jsonObject == null) return;
        try {
            if (StringUtil.isEmpty(snCode)) return;
            UserToken userToken = SqliteHelper.getInstance().getUserToken();
            jsonObject.put("token", userToken.getAccessToken());
            String topic = "sys/fya/iot/to/{homeId/snCode}/zigbee";
            topic = topic.replace("{homeId/snCode}", SqliteHelper.getInstance().getUserInfo().getHomeId() + "/" + snCode);
            String sign = SignUtil.getSign(jsonObject, snCode);
            jsonObject.put("sign", sign);
            // Only sessions whose auth type is "sms" publish; any other type returns here after
            // the object was already filled in.
            if (!"sms".equals(userToken.getAuthType())) {
                return;
            }
            if (service != null) {
                LogUtil.d(TAG, "topic=" + topic);
                service.publish(topic, jsonObject.toJSONString());
            }
        } catch (Exception e) {
            LogUtil.i(TAG, e.toString());
        }
    }

    /**
     * True when no user token is stored as well as when an instance exists; false only when a
     * token exists but no instance does.
     */
    public static boolean isMqServiceRunning() {
        UserToken userToken = SqliteHelper.getInstance().getUserToken();
        return (userToken == null || service != null);
    }

    /***
     * 解密字符串
     *
     * @param value 密文
     * @return 解密后的明文，失败时返回原值
     */
    private static String decrypt(String value) {
        // The two-key decryption below feeds B.c's result into A.b; any exception returns the
        // input unchanged, so the raw stored string then becomes the credential.
        try {
            final String password = "<MQTT_DECRYPT_KEY_1>";
            String encryptedValue = A.b(B.c(value, password), "<MQTT_DECRYPT_KEY_2>");
            return encryptedValue;
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * The service is used only in started mode through startService, so binding is refused.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Order matters: service is assigned first so static helpers work at once, and all options are
     * built before the first keep-alive alarm can trigger a connect.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        try {
            mDataStore = new MqttDefaultFilePersistence(getCacheDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            mDataStore = null;
            mMemStore = new MemoryPersistence();
        }

        mOpts = new MqttConnectOptions();
        mOpts.setHttpsHostnameVerificationEnabled(false);
        InputStream caInputStream;
        InputStream clientInputStream;
        InputStream privateInputStream;
        // The three raw resources are the CA certificate, the client certificate and the client
        // private key; if any step fails the exception is printed and the options keep the default
        // socket factory.
        try {
            caInputStream = getResources().openRawResource(R.raw.iot_mqtt_ca);
            clientInputStream = getResources().openRawResource(R.raw.iot_mqtt_client);
            privateInputStream = getResources().openRawResource(R.raw.iot_mqtt_client_key);
            SSLSocketFactory socketFactory = getSocketFactory(caInputStream, clientInputStream, privateInputStream);
            mOpts.setSocketFactory(socketFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mOpts.setHttpsHostnameVerificationEnabled(false);
        // Clean sessions mean the broker keeps no subscriptions between connections, which is why
        // onSuccess subscribes again each time.
        mOpts.setCleanSession(MQTT_CLEAN_SESSION);
        mOpts.setConnectionTimeout(CONNECT_TIMEOUT);
        // The getters return stored ciphertext; decrypt turns it into the username and password
        // sent on connect.
        mOpts.setUserName(decrypt(getMqttUserName()));
        mOpts.setPassword(decrypt(getMqttPassword()).toCharArray());
        // Adds the will message when a user is stored; the result is ignored here because START
        // and network events call it again before connecting.
        initUserOptions();

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Paired with unRegisterObserver in onDestroy, so network events reach only a live
        // instance.
        NetStateChangeReceiver.registerObserver(this);

        // Schedules the first alarm only; later ones are rescheduled from the KEEPALIVE branch of
        // onStartCommand.
        startKeepAlive();
        LogUtil.d(TAG, "MQTT开始创建：" + System.currentTimeMillis());
    }

    /**
     * Strips PEM framing: lines starting with '-' such as the BEGIN and END markers are skipped,
     * and body lines are joined with '\r', which Base64.DEFAULT decoding ignores. The input stream
     * is closed before returning.
     */
    private String getPem(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String readLine = null;

        while ((readLine = reader.readLine()) != null) {
            if (readLine.charAt(0) == '-') {
                continue;
            } else {
                builder.append(readLine);
                builder.append('\r');
            }
        }
        in.close();
        return builder.toString();
    }

    /**
     * Builds a mutual-TLS factory: one in-memory keystore trusts only the CA certificate, another
     * holds the client certificate and its private key, and both feed a TLSv1.2 context.
     */
    private SSLSocketFactory getSocketFactory(InputStream caCrtFile, InputStream crtFile, InputStream keyFile) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate caCert =
                (X509Certificate) cf.generateCertificate(caCrtFile);

        // 创建一个默认类型的 KeyStore 存储生成的证书
        KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
        caKs.load(null, null);
        // 用于存储已经信任的证书
        caKs.setCertificateEntry("ca-certificate", caCert);
        caCrtFile.close();

        // 根据Client 证书构建 KeyManagerFactory
        cf = CertificateFactory.getInstance("X.509");
        // 导入客户端证书(x509证书)
        X509Certificate cer = (X509Certificate) cf.generateCertificate(crtFile);
        crtFile.close();
        //创建一个默认类型的 KeyStore 存储生成的证书
        KeyStore kt = KeyStore.getInstance(KeyStore.getDefaultType());
        kt.load(null, null);
        kt.setCertificateEntry("certificate", cer);
        // The key entry's empty password must match the one passed to kmf.init below, or the key
        // manager cannot read the key back.
        kt.setKeyEntry("private-key", getPrivateKey(keyFile), "".toCharArray(),
                new java.security.cert.Certificate[]{cer});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(kt, "".toCharArray());

        // 只信任 CA 证书签发的服务端证书
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(caKs);

        final SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(),
                new java.security.SecureRandom());
        return ctx.getSocketFactory();
    }

    /**
     * Expects an unencrypted PKCS#8 RSA key, the "BEGIN PRIVATE KEY" form; a PKCS#1 "BEGIN RSA
     * PRIVATE KEY" body fails in generatePrivate. Exceptions are rethrown, so onCreate's catch
     * sees them.
     */
    public PrivateKey getPrivateKey(InputStream is) throws Exception {
        PrivateKey privKey;
        byte[] keyBytes;
        String privKeyPEM;

        try {
            privKeyPEM = getPem(is);

            // decode the BASE64 encoded string
            keyBytes = Base64.decode(privKeyPEM, Base64.DEFAULT);

            // PKCS#8 format
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);

            // We can now use the DER representation
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privKey = keyFactory.generatePrivate(spec);
        } catch (Exception e) {
            throw e;
        }
        return privKey;
    }

    /**
     * Closes the connection first, then stops the Android service, then clears the static
     * reference so helpers stop reaching this instance.
     */
    public void stopService(Context ctx) {
        stop();
        ctx.stopService(new Intent(ctx, BaseMqService.class));
        service = null;
    }

    /**
     * For home "h1" this yields "sys/fya/iot/system/h1/#", "sys/fya/iot/from/h1/#" and so on; the
     * last topic uses the single-level "+" so it matches exactly one segment after the home id.
     * Returns null when there is no user or home id.
     */
    public List<String> getTopics(UserInfo userInfo) {
        if (userInfo == null || userInfo.getHomeId() == null) {
            return null;
        }
        List<String> topics = new ArrayList<>();
        topics.add("sys/fya/iot/system/" + userInfo.getHomeId() + "/#");
        topics.add("sys/fya/iot/from/" + userInfo.getHomeId() + "/#");
        topics.add("sys/fya/iot/system/device/status/" + userInfo.getHomeId() + "/#");
        topics.add("sys/fya/iot/system/device/fromup/" + userInfo.getHomeId() + "/#");
        topics.add("sys/fya/iot/system/scene/fromup/" + userInfo.getHomeId() + "/#");
        topics.add(String.format("sys/fya/iot/system/scene/frominfo/%s/%s", userInfo.getHomeId(), "+"));
        return topics;
    }

    /**
     * No client means nothing to unsubscribe; broker errors are only printed.
     */
    public void unsubscribe(String[] topics) {
        try {
            if (mqttAsyncClient != null) {
                mqttAsyncClient.unsubscribe(topics);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void subscribe(String[] topics, int[] qos) {
        try {
            if (mqttAsyncClient != null) {
                mqttAsyncClient.subscribe(topics, qos);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unsubscribes the old list first, then subscribes the new one; new int[size] is all zeros, so
     * every topic gets QoS 0.
     */
    public void subscribeTopics(List<String> oldTopics, List<String> topics) {
        if (oldTopics != null && !oldTopics.isEmpty() && mqttAsyncClient != null) {
            String[] names = new String[oldTopics.size()];
            oldTopics.toArray(names);
            unsubscribe(names);
        }
        if (topics != null && !topics.isEmpty()) {
            String[] names = new String[topics.size()];
            topics.toArray(names);
            subscribe(names, new int[topics.size()]);
        }
    }

    /**
     * disconnect publishes the logout notice while the client still exists, then the observer is
     * removed and the static reference cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
        NetStateChangeReceiver.unRegisterObserver(this);
        LogUtil.d(TAG, "服务销毁");
        service = null;
    }

    /**
     * Sets a will message the broker publishes if this client drops without a normal disconnect,
     * with status "die". appDeviceId is APP_PLAT plus the MD5 of the device id, the same value
     * connect uses as client id. Returns false without touching mOpts when token or user is
     * missing.
     */
    protected boolean initUserOptions() {
        UserToken userToken = SqliteHelper.getInstance().getUserToken();
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        if (userToken == null || userInfo == null) {
            return false;
        }
        JSONObject jsonObject = new JSONObject();
        String appDeviceId = FanyunAppConfig.APP_PLAT + MD5Util.generateMd5ForString(DeviceIdUtil.getDeviceId(this));
        jsonObject.put("appDeviceId", appDeviceId);
        jsonObject.put("userId", userInfo.getId());
        jsonObject.put("homeId", userInfo.getHomeId());
        jsonObject.put("status", "die");
        jsonObject.put("appType", "ANDROID");
        // The signature is computed before the "sign" field is added, so it covers only the other
        // five fields.
        String sign = SignUtil.getSign(jsonObject);
        jsonObject.put("sign", sign);
        String willMessage = jsonObject.toJSONString();
        // QoS 0 and not retained, on the shared will topic.
        mOpts.setWill("sys/solrarix/will", willMessage.getBytes(), MQTT_QOS_0, false);
        return true;
    }

    /**
     * Synchronized so the disconnect and the new start cannot interleave with keepAlive or another
     * connect.
     */
    public synchronized void reInit() {
        disconnect();
        if (initUserOptions()) {
            start();
        }
    }


    /**
     * START_REDELIVER_INTENT makes the system restart the service with the last intent if it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        LogUtil.d(TAG, "CLOUD service received action of " + action);
        if (action == null) {
            LogUtil.d(TAG, "Starting service with no action\n Probably from a crash");
        } else {

            if (action.equals(ACTION_START)) {
                if (initUserOptions()) {
                    start();
                }
            } else if (action.equals(ACTION_STOP)) {
                stop();
            } else if (action.equals(ACTION_KEEPALIVE)) {
                // The next alarm is scheduled before pinging, reusing this intent, so the 3-second
                // chain continues until stopKeepAlive cancels it.
                setAlarmTime(getApplicationContext(), System.currentTimeMillis() + MQTT_KEEP_ALIVE_INTERVAL, intent);
                keepAlive();
            } else if (action.equals(ACTION_RECONNECT)) {
                // Only reconnects when the network is up and reconnectIfNecessary finds a started
                // state with no client.
                if (isNetworkAvailable()) {
                    reconnectIfNecessary();
                }
            }
        }

        return START_REDELIVER_INTENT;
    }


    /**
     * False when there is no active network or it is not connected.
     */
    protected boolean isNetworkAvailable() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return !(info == null || !info.isConnected());
    }

    /**
     * QoS 0 and not retained; when not connected the message is dropped with a log. The string is
     * sent in the platform default charset.
     */
    public synchronized void publish(String topic, String message) {
        try {
            if (mqttAsyncClient != null && mqttAsyncClient.isConnected()) {
                LogUtil.d(TAG,"topic：" + topic);
                LogUtil.d(TAG,"指令：" + message);
                mqttAsyncClient.publish(topic, message.getBytes(), MQTT_QOS_0, false);
                LogUtil.d(TAG,"指令后时间：" + System.currentTimeMillis());
            } else {
                LogUtil.d(TAG, "MQTT未连接");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rules as the string overload; the bytes go out unchanged.
     */
    public synchronized void publish(String topic, byte[] message) {
        try {
            if (mqttAsyncClient != null && mqttAsyncClient.isConnected()) {
                mqttAsyncClient.publish(topic, message, MQTT_QOS_0, false);
            } else {
                LogUtil.d(TAG, "MQTT未连接");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes a signed "logout" notice before disconnecting, but only when a user is stored. The
     * finally block clears the client and mStarted even after an exception, so a later start() is
     * never blocked by stale state.
     */
    public synchronized void disconnect() {
        try {
            if (mqttAsyncClient != null) {
                UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
                if (userInfo != null) {
                    JSONObject jsonObject = new JSONObject();
                    String appDeviceId = FanyunAppConfig.APP_PLAT + MD5Util.generateMd5ForString(DeviceIdUtil.getDeviceId(this));
                    jsonObject.put("appDeviceId", appDeviceId);
                    jsonObject.put("userId", userInfo.getId());
                    jsonObject.put("homeId", userInfo.getHomeId());
                    jsonObject.put("status", "logout");
                    jsonObject.put("appType", "ANDROID");
                    String sign = SignUtil.getSign(jsonObject);
                    jsonObject.put("sign", sign);
                    String message = jsonObject.toJSONString();
                    mqttAsyncClient.publish("sys/solrarix/logout", message.getBytes(), MQTT_QOS_0, false);
                    LogUtil.d(TAG, "发送云MQTT主动退出消息");
                }
                mqttAsyncClient.disconnect();
                LogUtil.e(TAG, "disconnect 主动断开MQTT");
            }
            LogUtil.d(TAG, "云MQTT主动断开");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mqttAsyncClient = null;
            mStarted = false;
        }
    }


    /**
     * Prevents a second connect while one is in flight or open, since mStarted is set when a
     * connect is requested.
     */
    protected synchronized void start() {
        if (mStarted) {
            LogUtil.i(TAG, "Attempt to start while already started");
            return;
        }
        connect();
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so only one
     * keep-alive alarm exists. API 23+ uses an exact alarm allowed in idle mode, API 21 and 22 an
     * alarm clock, older versions setExact.
     */
    public void setAlarmTime(Context ctx, long time, Intent intent) {
        if (mAlarmManager != null) {
            PendingIntent pendingIntent = PendingIntent.getService(ctx, CLOUD_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= 21) { // 21 == Lollipop
                final AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(time, pendingIntent);
                mAlarmManager.setAlarmClock(clockInfo, pendingIntent);
            } else {
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }
        }
    }

    /**
     * Needs a token, a user with a home id and a configured DEFAULT_MQTT_URL, otherwise returns
     * silently without setting mStarted. Each call builds a new client with fresh memory
     * persistence and the APP_PLAT plus MD5 client id; the result arrives in iMqttActionListener.
     */
    protected synchronized void connect() {
        UserInfo userInfo = SqliteHelper.helper.getUserInfo();
        if (SqliteHelper.getInstance().getUserToken() == null || userInfo == null || StringUtil.isEmpty(userInfo.getHomeId())) {
            return;
        }
        String serverUri = FanyunAppConfig.DEFAULT_MQTT_URL;
        if (StringUtil.isEmpty(serverUri)) {
            return;
        }

        try {
            LogUtil.d(TAG,"MQTT开始连接：" + System.currentTimeMillis());
            String deviceId = DeviceIdUtil.getDeviceId(this);
            String clientId = FanyunAppConfig.APP_PLAT + MD5Util.generateMd5ForString(deviceId);
            mqttAsyncClient = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
            mqttAsyncClient.setCallback(this);
            LogUtil.d(TAG, "云MQTT开始连接 时间：" + System.currentTimeMillis());
            mqttAsyncClient.connect(mOpts, this, iMqttActionListener);
            mqttAsyncClient.setCallback(this);
            // Set right after the request, before success; onFailure clears it again.
            mStarted = true;
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * A no-op unless a connection was started; otherwise disconnect sends the logout notice and
     * clears state.
     */
    protected synchronized void stop() {
        if (!mStarted) {
            LogUtil.i(TAG, "Attemtpign to stop connection that isn't running");
            return;
        }


        if (mqttAsyncClient != null) {
            disconnect();
        }
    }


    /**
     * Cancels any pending keep-alive alarm and schedules a fresh one 3 seconds ahead.
     */
    public void restartKeepAlive() {
        stopKeepAlive();
        startKeepAlive();
    }

    /**
     * Targets getClass() rather than this class literal, so a subclass receives its own alarms.
     */
    protected void startKeepAlive() {
        Intent i = new Intent();
        i.setClass(this, this.getClass());
        i.setAction(ACTION_KEEPALIVE);
        setAlarmTime(this, System.currentTimeMillis() + MQTT_KEEP_ALIVE_INTERVAL, i);
    }

    protected void stopKeepAlive() {
        Intent i = new Intent();
        i.setClass(this, this.getClass());
        i.setAction(ACTION_KEEPALIVE);
        // 与 setAlarmTime 使用相同的 requestCode，才能取消已设置的闹钟
        PendingIntent pi = PendingIntent.getService(this, CLOUD_CODE, i, 0);
        mAlarmManager.cancel(pi);
    }

    /**
     * When connected, pings and marks the network OK, or stops if the user is gone; a
     * not-connected exception leads to reconnectIfNecessary and any other MqttException to stop.
     * When not connected, start() is tried and the status text toggles each tick: OK becomes
     * "connecting", "connecting" becomes "not connected", and "not connected" returns to
     * "connecting", so the UI alternates every 3 seconds; any other error text stays.
     */
    protected synchronized void keepAlive() {
        if (isConnected()) {
            try {
                if (SqliteHelper.getInstance().getUserInfo() != null) {
                    sendKeepAlive();
                    SqliteHelper.getInstance().setNetworkStatus(true, "网络正常");
                } else {
                    stop();
                }
                return;
            } catch (MqttConnectivityException e) {
                e.printStackTrace();
                reconnectIfNecessary();
            } catch (MqttException e) {
                e.printStackTrace();
                stop();
            }
        } else {
            if (SqliteHelper.getInstance().getUserInfo() != null) {
                // start() returns at once while a connect is still pending, so repeated ticks do
                // not pile up connects.
                start();
                SqliteHelper.NetworkStatus networkStatus = SqliteHelper.getInstance().getNetworkStatus();
                if (networkStatus.isOk()) {
                    SqliteHelper.getInstance().setNetworkStatus(false, "正在连接中...");
                } else if ("正在连接中...".equals(networkStatus.getErrorMsg())) {
                    SqliteHelper.getInstance().setNetworkStatus(false, "未连接");
                } else if ("未连接".equals(networkStatus.getErrorMsg())) {
                    SqliteHelper.getInstance().setNetworkStatus(false, "正在连接中...");
                }
            }

        }
    }

    /**
     * Only acts when a connection was started but the client is gone; connectionLost and onFailure
     * clear mStarted, so this does not fire after those.
     */
    protected synchronized void reconnectIfNecessary() {
        if (mStarted && mqttAsyncClient == null) {
            connect();
        }
    }

    /**
     * Connected means both this service thinks it started and the client reports a live link; a
     * mismatch is logged only.
     */
    public synchronized boolean isConnected() {
        if (mStarted && mqttAsyncClient != null && !mqttAsyncClient.isConnected()) {
            LogUtil.i(TAG,
                    "Mismatch between what we think is connected and what is connected");
        }

        if (mqttAsyncClient != null) {
            return (mStarted && mqttAsyncClient.isConnected());
        } else {
            return false;
        }
    }

    /**
     * Throws its own exception so keepAlive can tell "not connected" apart from Paho publish
     * failures.
     */
    protected synchronized void sendKeepAlive() throws MqttConnectivityException, MqttException {
        if (!isConnected() || mqttAsyncClient == null) {
            throw new MqttConnectivityException();
        } else {
            mqttAsyncClient.publish(TOPIC, MQTT_KEEP_ALIVE_MESSAGE.getBytes(), MQTT_QOS_0, false);
        }
    }

    /**
     * Rebuilds the will with the current user and starts; start ignores the call if a connection
     * is already started.
     */
    @Override
    public void onNetConnected(NetworkType networkType) {
        LogUtil.d(TAG, "MQTT服务检测到网络连接, 开始连接MQ服务器");
        if (initUserOptions()) {
            start();
        }
    }

    /**
     * Nothing happens on loss; connection state is cleared by connectionLost when the client
     * notices.
     */
    @Override
    public void onNetDisconnected() {

    }

    /**
     * Clears the client and flag first so connect builds a new client; reconnects immediately only
     * when the network is up, otherwise a later network event or keep-alive tick restarts it.
     */
    @Override
    public synchronized void connectionLost(Throwable cause) {
        LogUtil.e(TAG, "connectionLost 连接断开 发送断开广播");
        mqttAsyncClient = null;
        mStarted = false; // this is not really true or maybe it is, but it's indeterminate
        if (isNetworkAvailable()) {
            LogUtil.e(TAG, "connectionLost 网络可用，尝试重连");
            connect();
        }
    }


    /**
     * Runs on the client's callback thread; all filtering and broadcasting happens in dealMessage.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        LogUtil.d(TAG, "云MQTT收到消息:" + System.currentTimeMillis());
        dealMessage(topic, message);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        LogUtil.d(TAG, "============deliveryComplete==========");
    }


    /**
     * onSuccess resubscribes and announces a login; onFailure retries at once while the network is
     * up and a token exists, with no delay between attempts.
     */
    protected IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
            LogUtil.d(TAG, "云MQTT连接成功 " + userInfo.getHomeId() + " 时间：" + System.currentTimeMillis());
            SqliteHelper.getInstance().setNetworkStatus(true, "网络正常");
            LogUtil.d(TAG,"MQTT连接成功：" + System.currentTimeMillis());
            // 重新订阅
            if (mqttAsyncClient != null) {
                // Passing null skips unsubscribing; with clean sessions nothing is left from the
                // previous connection.
                subscribeTopics(null, getTopics(userInfo));
                // 发送登录消息给mq服务器
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("appDeviceId", DeviceIdUtil.getDeviceId(getApplicationContext()));
                jsonObject.put("userId", userInfo.getId());
                jsonObject.put("homeId", userInfo.getHomeId());
                jsonObject.put("status", "login");
                jsonObject.put("appType", "ANDROID");
                // The sign is computed before it is added, covering only the five status fields.
                String sign = SignUtil.getSign(jsonObject);
                jsonObject.put("sign", sign);
                String message = jsonObject.toJSONString();
                try {
                    mqttAsyncClient.publish("sys/solrarix/login", message.getBytes(), MQTT_QOS_0, false);
                } catch (MqttException e) {
                    e.printStackTrace();
                }

                LogUtil.d(TAG, "发送云MQTT登录消息");
            }

            LogUtil.i(TAG, "Successfully connected and subscribed starting keep alives");
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable e) {
            LogUtil.e(TAG, "云MQTT连接失败 时间:" + System.currentTimeMillis());
            e.printStackTrace();
            // Cleared so start() and reconnectIfNecessary see the service as not started.
            mStarted = false;

            LogUtil.d(TAG, "云MQTT准备重连" + e.getMessage());
            if (!isNetworkAvailable()) {
                LogUtil.e(TAG, "onFailure 网络不可用，放弃重连");
                return;
            }
            if (SqliteHelper.getInstance().getUserToken() != null) {
                LogUtil.e(TAG, "MQTT连接失败，开始重连");
                connect();
            }
        }
    };

    /**
     * Pulls the snCode from a topic: under "sys/fya/iot/system/" it is the last segment, e.g.
     * ".../device/status/h1/SN9" gives "SN9"; elsewhere it is the second to last, e.g.
     * "sys/fya/iot/from/h1/SN9/device" gives "SN9". Returns null for a null or one-segment topic.
     */
    private String getSnCode(String topic) {
        String snCode = null;
        if (topic == null) {
            return snCode;
        }
        String[] splits = topic.split("/");
        if (splits.length > 1) {
            if (topic.startsWith("sys/fya/iot/system/") || topic.equals("sys/fya/iot/system/device/fromup/")
                    || topic.equals("sys/fya/iot/system/device/add/")) {
                snCode = splits[splits.length - 1];
            } else {
                snCode = splits[splits.length - 2];
            }

        }
        return snCode;
    }

    /**
     * Matches the topic against expected strings built from the stored home id and the snCode
     * taken from the topic, setting type for known data topics and a different action for
     * device-add, scheduler, other system and unmatched topics. Binary types are then CRC-checked
     * and the rest parsed as JSON and signature-checked; a failed check returns with no broadcast.
     */
    public void dealMessage(String topic, MqttMessage message) {
        String action = "android.mqtt.update.action";
        String type = null;
        byte[] data = message.getPayload();
        String snCode = null;
        try {
            UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
            if (!StringUtil.isEmpty(topic) && userInfo != null) {
                snCode = getSnCode(topic);
                // For home "h1" and topic "sys/fya/iot/from/h1/SN9/device" this is "h1/SN9", so
                // the first comparison matches.
                String topicMatch = userInfo.getHomeId() + "/" + snCode;
                String s = "sys/fya/iot/from/{homeId/snCode}/device".replace("{homeId/snCode}", topicMatch);
                if (topic.equals(s)) {
                    type = "DEVICE_UPDATE_STATUS";
                } else {
                    s = "sys/fya/iot/from/{homeId/snCode}/deviceService".replace("{homeId/snCode}", topicMatch);
                    if (topic.equals(s)) {
                        type = "DEVICE_GROUP_VALUE";
                    } else {
                        s = "sys/fya/iot/from/{homeId/snCode}/control".replace("{homeId/snCode}", topicMatch);
                        if (topic.equals(s)) {
                            type = "CONTROL_UPDATE_STATUS";
                        } else {
                            s = "sys/fya/iot/from/{homeId/snCode}/scene".replace("{homeId/snCode}", topicMatch);
                            if (topic.equals(s)) {
                                type = "SCENE_UPDATE_STATUS";
                            } else {
                                // Matches the subscribed frominfo topic, whose last "+" segment is
                                // what getSnCode returned.
                                s = String.format("sys/fya/iot/system/scene/frominfo/%s/%s", userInfo.getHomeId(), snCode);
                                if (topic.equals(s)) {
                                    type = "SCENE_INFO_FROMINFO";
                                    action = "android.mqtt.update.action";
                                } else {
                                    s = "sys/fya/iot/system/device/status/" + topicMatch;
                                    if (topic.equals(s)) {
                                        type = "DEVICE_ONLINE_UPDATE";
                                    } else {
                                        s = "sys/fya/iot/from/{homeId/snCode}/area".replace("{homeId/snCode}", topicMatch);
                                        if (topic.equals(s)) {
                                            type = "AREA_UPDATE_STATUS";
                                        } else {
                                            s = "sys/fya/iot/from/{homeId/snCode}/zigbee".replace("{homeId/snCode}", topicMatch);
                                            if (topic.equals(s)) {
                                                type = "ZIGBEE_DEVICE_UPDATE_STATUS";
                                            } else {
                                                s = "sys/fya/iot/from/{homeId/snCode}/earlyWarning".replace("{homeId/snCode}", topicMatch);
                                                if (topic.equals(s)) {
                                                    type = "DEVICE_EARLY_WARNING";
                                                } else {
                                                    s = "sys/fya/iot/from/{homeId/snCode}/rule".replace("{homeId/snCode}", topicMatch);
                                                    if (topic.equals(s)) {
                                                        type = "RULE_UPDATE_STATUS";
                                                    } else {
                                                        s = "sys/fya/iot/system/device/fromup/" + topicMatch;
                                                        if (topic.equals(s)) {
                                                            type = "DEVICE_INFO_UPDATE";
                                                        } else {
                                                            // Device add, scheduler and the fallback branches
                                                            // leave type null but change action, so receivers
                                                            // split them by action.
                                                            if (topic.equals("sys/fya/iot/system/scene/fromup/" + topicMatch)) {
                                                                type = "SCENE_INFO_UPDATE";
                                                            } else {
                                                                s = "sys/fya/iot/system/device/add/" + topicMatch;
                                                                if (topic.equals(s)) {
                                                                    action = "android.mqtt.discover.zigbee.update.action";
                                                                } else {
                                                                    s = "sys/fya/iot/from/{homeId/snCode}/scheduler".replace("{homeId/snCode}", topicMatch);
                                                                    if (topic.equals(s)) {
                                                                        action = "android.mqtt.cloud.scheduler.update.action";
                                                                    } else {
                                                                        if (topic.startsWith("sys/fya/iot/system/" + userInfo.getHomeId())) {
                                                                            action = "android.mqtt.system.action";
                                                                        } else {
                                                                            action = "android.mqtt.action";
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // 二进制消息使用CRC16校验，其余为JSON消息使用签名校验
                boolean isByteMessage = "DEVICE_UPDATE_STATUS".equals(type) || "DEVICE_GROUP_VALUE".equals(type)
                        || "CONTROL_UPDATE_STATUS".equals(type) || "SCENE_UPDATE_STATUS".equals(type)
                        || "DEVICE_ONLINE_UPDATE".equals(type);
                // Every non-binary message, including ones with a null type, must parse as JSON; a
                // parse failure throws and the catch suppresses the broadcast.
                if (!isByteMessage) {
                    String msg = new String(data);
                    JSONObject msgObj = JSONObject.parseObject(msg);
                    // 规则消息不校验签名
                    if (!"RULE_UPDATE_STATUS".equals(type) && !SignUtil.verifySign(msgObj, snCode)) {
                        LogUtil.e(TAG, "mqtt消息签名错误 topic=" + topic);
                        LogUtil.e(TAG, "mqtt消息签名错误: " + msg);
                        return;
                    }
                    msg = msgObj.toJSONString();
                    LogUtil.d(TAG,"topic：" + topic);
                    LogUtil.d(TAG, "使用snCode签名验证通过");
                    LogUtil.d(TAG, "收到消息：" + msg);
                } else {
                    // The last two bytes are the CRC: for a 10-byte payload the CRC is computed
                    // over bytes 0 to 7 and compared with bytes 8 and 9 in order. A payload under
                    // two bytes throws and is dropped by the catch.
                    byte byte0 = data[data.length - 2];
                    byte byte1 = data[data.length - 1];
                    byte[] tmp = Crc16Util.getCrc16(data, data.length - 2);
                    LogUtil.d(TAG,"topic：" + topic);
                    if (tmp[0] != byte0 || tmp[1] != byte1) {
                        LogUtil.e(TAG, "mqtt消息签名错误: " + Arrays.toString(data));
                        return;
                    } else {
                        LogUtil.d(TAG, "使用CRC16签名验证通过");
                        LogUtil.d(TAG, "收到消息：" + Arrays.toString(data));
                    }
                }
            } else {
                return;
            }
        } catch (Exception e) {
            // A null action suppresses the broadcast below for any exception thrown during
            // checking.
            action = null;
            LogUtil.e(TAG, e.toString());
            e.printStackTrace();
        }
        // 发送消息广播
        if (action != null) {
            Intent intent = new Intent(action);
            // Restricted to this app's package and sent ordered, so receivers run by priority and
            // can abort the chain.
            intent.setPackage(getPackageName());
            intent.putExtra("topic", topic);
            intent.putExtra("snCode", snCode);
            intent.putExtra("type", type);
            // The raw payload still includes its two CRC bytes.
            intent.putExtra("data", data);
            sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * Called by receivers with the broadcast intent; decodes the binary payload for its type,
     * writes the database and sends a more specific broadcast. Types other than the five binary
     * ones, and a null payload, do nothing here.
     */
    public static void dealMqttMessage(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        byte[] data = intent.getByteArrayExtra("data");
        if (data == null) {
            return;
        }
        String snCode = intent.getStringExtra("snCode");
        if ("DEVICE_UPDATE_STATUS".equals(type)) {
            // Layout: a 2-byte count, count 4-byte entries that are skipped, a 1-byte record
            // count, then per record an 8-byte id, a flag byte, a 2-byte property count, and per
            // property a 2-byte id, a function count byte and per function an id byte, a type byte
            // and a value whose length depends on the type.
            short deviceCount = CommonUtil.getShort(data[0], data[1]);
            if (deviceCount > 0) {
                // For a count of 3 this skips 3*4 bytes after the 2-byte header, so the record
                // count sits at index 14 and records start at 15.
                int index = deviceCount * 4 + 2;
                // Bytes are signed, so a count byte of 0x80 or above reads as negative and no
                // records are read.
                short deviceNum = data[index];
                index++;
                List<DevicePropertyValue> propertyValues = new ArrayList<>();
                if (deviceNum > 0) {
                    for (short i = 0; i < deviceNum; i++) {
                        byte[] value = new byte[8];
                        System.arraycopy(data, index, value, 0, 8);
                        // 设备id
                        index += 8;
                        String deviceId = new String(value);
                        short flag = data[index];
                        index++;
                        short propertyCount = CommonUtil.getShort(data[index], data[index + 1]);
                        index += 2;
                        for (short j = 0; j < propertyCount; j++) {
                            short propertyId = CommonUtil.getShort(data[index], data[index + 1]);
                            index += 2;
                            short functionCount = data[index];
                            index++;
                            for (short k = 0; k < functionCount; k++) {
                                String functionId = CommonUtil.byteToHexString(data[index]);
                                index++;
                                byte valueType = data[index];
                                index++;
                                short valueLen = CommonUtil.getByteLength(valueType);
                                value = new byte[valueLen];
                                System.arraycopy(data, index, value, 0, valueLen);
                                String valueStr = CommonUtil.getPropertyValue(value, valueType);
                                // The lookup key is snCode, device id, flag, property id and
                                // function id joined by "|", with an empty third field when the
                                // flag is 0 or below; unknown keys return null and are skipped.
                                DevicePropertyValue devicePropertyValue = DeviceImpl.getDevicePropertyJsonObj(snCode + "|" +
                                        deviceId + "|" + (flag > 0 ? flag : "") + "|" + propertyId + "|" + functionId);
                                if (devicePropertyValue != null) {
                                    devicePropertyValue.setIdentifierValue(valueStr);
                                    propertyValues.add(devicePropertyValue);
                                }
                                // The index advances even for skipped values, keeping later
                                // offsets aligned with the payload.
                                index += valueLen;
                            }
                        }
                    }
                }
                // Saves and broadcasts whenever the header count is positive, even if no values
                // matched.
                DeviceImpl.saveDeviceValues(propertyValues);
                Intent intent1 = new Intent("android.device.property.update.action");
                intent1.putExtra("message", "update");
                intent1.putExtra("propertyValues", JSON.toJSONString(propertyValues));
                intent1.setPackage(context.getPackageName());
                context.sendBroadcast(intent1);
            }
        } else if ("CONTROL_UPDATE_STATUS".equals(type)) {
            // Layout: a 4-byte id, a power-state byte, a flag for the property map and the map
            // itself, then a flag for the true-map and that map. Each map is a count byte followed
            // by 2-byte key, type byte and typed value.
            byte[] value = new byte[4];
            System.arraycopy(data, 0, value, 0, 4);
            String id = new String(value) + "|" + snCode;
            short posState = data[4];
            // Power state 2 maps to an empty string, 0 to "false" and anything else to "true".
            String posStateStr = posState == 2 ? "" : (posState == 0 ? "false" : "true");
            boolean isMapTrue = data[5] == 1;
            JSONObject propertyMapJsonObject = null;
            int index = 6;
            if (isMapTrue) {
                int len = data[index];
                propertyMapJsonObject = new JSONObject();
                index++;
                for (int i = 0; i < len; i++) {
                    value = new byte[2];
                    System.arraycopy(data, index, value, 0, 2);
                    index += 2;
                    String key = CommonUtil.bytesToHexString(value);
                    index++;
                    int valueLen = CommonUtil.getByteLength(data[index - 1]);
                    value = new byte[valueLen];
                    System.arraycopy(data, index, value, 0, valueLen);
                    index += valueLen;
                    // After index has moved past the value, index - valueLen - 1 points back to
                    // the type byte: type at 10 with a 2-byte value at 11 and 12 leaves index at
                    // 13, and 13 - 2 - 1 is 10.
                    String valueStr = CommonUtil.getPropertyValue(value, data[index - valueLen - 1]);
                    propertyMapJsonObject.put(key, valueStr);
                }
            }
            // The postfix increment reads the flag byte and steps past it in one expression.
            boolean isTrueMapTrue = data[index++] == 1;
            JSONObject propertyTrueMapJsonObject = null;
            if (isTrueMapTrue) {
                int len = data[index++];
                propertyTrueMapJsonObject = new JSONObject();
                for (int i = 0; i < len; i++) {
                    value = new byte[2];
                    System.arraycopy(data, index, value, 0, 2);
                    index += 2;
                    String key = CommonUtil.bytesToHexString(value);
                    index++;
                    int valueLen = CommonUtil.getByteLength(data[index - 1]);
                    value = new byte[valueLen];
                    System.arraycopy(data, index, value, 0, valueLen);
                    index += valueLen;
                    String valueStr = CommonUtil.getPropertyValue(value, data[index - valueLen - 1]);
                    propertyTrueMapJsonObject.put(key, valueStr);
                }
            }
            SqliteHelper.getInstance().updateControl(id, propertyMapJsonObject, propertyTrueMapJsonObject, posStateStr);
            JSONObject controlInfoJsonObject = new JSONObject();
            controlInfoJsonObject.put("id", id);
            controlInfoJsonObject.put("powerstate", posStateStr);
            controlInfoJsonObject.put("propertyMap", propertyMapJsonObject);
            controlInfoJsonObject.put("propertyTrueMap", propertyTrueMapJsonObject);
            Intent intent1 = new Intent("android.control.status.update.action");
            intent1.putExtra("message", "update");
            intent1.putExtra("controlInfo", controlInfoJsonObject.toJSONString());
            intent1.setPackage(context.getPackageName());
            context.sendBroadcast(intent1);
            // Fans out to the control's devices only when the power state is known and a true-map
            // was sent; each device gets the same state and mapping.
            if (!StringUtil.isEmpty(posStateStr) && propertyTrueMapJsonObject != null) {
                List<ServiceGroupValue> serviceGroupValues = new ArrayList<>();
                for (String deviceId : SqliteHelper.getInstance().getControlQuickly(id).getUserDeviceIds()) {
                    ServiceGroupValue serviceGroupValue = new ServiceGroupValue();
                    serviceGroupValue.setDeviceId(deviceId + "|" + snCode);
                    serviceGroupValue.setPowerstate(posStateStr);
                    serviceGroupValue.setOpenMapping(propertyTrueMapJsonObject);
                    serviceGroupValues.add(serviceGroupValue);
                }
                DeviceImpl.updateServiceGroups(serviceGroupValues);
                Intent intent2 = new Intent("android.device.service.update.action");
                intent2.putExtra("message", "update");
                intent2.putExtra("serviceGroupValues", JSON.toJSONString(serviceGroupValues));
                intent2.setPackage(context.getPackageName());
                context.sendBroadcast(intent2);
            }
        } else if ("DEVICE_GROUP_VALUE".equals(type)) {
            // Layout: a 2-byte device count, then per device a 4-byte id, a power-state byte and a
            // property map encoded as in the control message.
            short deviceCount = CommonUtil.getShort(data[0], data[1]);
            if (deviceCount > 0) {
                int index = 2;
                List<ServiceGroupValue> serviceGroupValues = new ArrayList<>();
                for (short i = 0; i < deviceCount; i++) {
                    byte[] value = new byte[4];
                    System.arraycopy(data, index, value, 0, 4);
                    index += 4;
                    String id = new String(value);
                    ServiceGroupValue serviceGroupValue = new ServiceGroupValue();
                    serviceGroupValue.setDeviceId(id + "|" + snCode);
                    short posState = data[index];
                    index++;
                    serviceGroupValue.setPowerstate(posState == 2 ? "" : (posState == 0 ? "false" : "true"));
                    short len = data[index];
                    JSONObject propertyMapJsonObject = new JSONObject();
                    index++;
                    for (int n = 0; n < len; n++) {
                        value = new byte[2];
                        System.arraycopy(data, index, value, 0, 2);
                        index += 2;
                        String key = CommonUtil.bytesToHexString(value);
                        index++;
                        int valueLen = CommonUtil.getByteLength(data[index - 1]);
                        value = new byte[valueLen];
                        System.arraycopy(data, index, value, 0, valueLen);
                        index += valueLen;
                        String valueStr = CommonUtil.getPropertyValue(value, data[index - valueLen - 1]);
                        propertyMapJsonObject.put(key, valueStr);
                    }
                    serviceGroupValue.setOpenMapping(propertyMapJsonObject);
                    serviceGroupValues.add(serviceGroupValue);
                }
                DeviceImpl.updateServiceGroups(serviceGroupValues);
                Intent intent1 = new Intent("android.device.service.update.action");
                intent1.putExtra("message", "update");
                intent1.putExtra("serviceGroupValues", JSON.toJSONString(serviceGroupValues));
                intent1.setPackage(context.getPackageName());
                context.sendBroadcast(intent1);
            }
        } else if ("SCENE_UPDATE_STATUS".equals(type)) {
            // Layout: a 1-byte scene count, then a 4-byte id and a status byte per scene; two
            // scenes use 11 bytes before the CRC.
            short sceneCount = data[0];
            int index = 1;
            List<String> sceneIds = new ArrayList<>();
            for (short i = 0; i < sceneCount; i++) {
                byte[] value = new byte[4];
                System.arraycopy(data, index, value, 0, 4);
                index += 4;
                String sceneId = new String(value);
                short sceneStatusShort = data[index];
                index++;
                SqliteHelper.getInstance().updateSceneStatus(sceneId + "|" + snCode, sceneStatusShort);
                sceneIds.add(sceneId + "|" + snCode);
            }

            Intent intent1 = new Intent("android.scene.status.update.action");
            intent1.putExtra("sceneIds", JSONObject.toJSONString(sceneIds));
            intent1.setPackage(context.getPackageName());
            context.sendBroadcast(intent1);
        } else if ("DEVICE_ONLINE_UPDATE".equals(type)) {
            // Layout: a length byte, the id, then an online-state byte; a length of 4 puts the id
            // in bytes 1 to 4 and the state in byte 5.
            short idLength = data[0];
            if (idLength > 0) {
                byte[] value = new byte[idLength];
                System.arraycopy(data, 1, value, 0, idLength);
                String id = new String(value);
                byte onlineInt = data[1 + idLength];
                DeviceImpl.updateDeviceState(id + "|" + snCode, onlineInt);
                Intent intent1 = new Intent("android.device.state.update.action");
                intent1.putExtra("deviceId", id + "|" + snCode);
                intent1.putExtra("state", (int) onlineInt);
                intent1.setPackage(context.getPackageName());
                context.sendBroadcast(intent1);
            }
        }
    }

    /**
     * Returns the stored ciphertext, which onCreate passes through decrypt; subclasses may
     * override the pair.
     */
    protected String getMqttUserName() {
        return "580e773f647f02ad7757e26b22adcb8a3b365762894a97f467f35555977e4f9f742428ee783f42bae74f683a3e";
    }

    protected String getMqttPassword() {
        return "4e7c4227016f4db04900dd0f2f80cfbd64055752926fe9a124";
    }

    /**
     * Thrown by sendKeepAlive when there is no live connection, so keepAlive can try a reconnect
     * instead of stopping.
     */
    protected static class MqttConnectivityException extends Exception {
        protected static final long serialVersionUID = -7385866796799469420L;

        public MqttConnectivityException() {
            super();
        }
    }


}
