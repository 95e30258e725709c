/*
 * Stand-in for the cloud's MQTT broker and the home gateway behind it.
 * The broker is the served io.moquette broker on ssl://localhost:<port>: TLS with this project's own CA,
 * server certificate (iot_mqtt_server.p12 beside this file) and a required client certificate (the one
 * the app ships in res/raw); it accepts any user name. The gateway is MqttGateway, a Paho client.
 */
package standin.mqtt;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.util.Properties;

public class MqttStandIn {
    static final String KEYSTORE = "stubs/standin/mqtt/iot_mqtt_server.p12";
    static final String KEYSTORE_PASSWORD = "standin";

    private final Server broker = new Server();
    private MqttGateway gateway;

    public static MqttStandIn start(int port) throws Exception {
        MqttStandIn standIn = new MqttStandIn();
        Properties p = new Properties();
        p.setProperty("host", "localhost");
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("ssl_port", String.valueOf(port));
        p.setProperty("jks_path", new File(KEYSTORE).getAbsolutePath());
        p.setProperty("key_store_type", "pkcs12");
        p.setProperty("key_store_password", KEYSTORE_PASSWORD);
        p.setProperty("key_manager_password", KEYSTORE_PASSWORD);
        p.setProperty("need_client_auth", "true");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        standIn.broker.startServer(new MemoryConfig(p));
        standIn.gateway = MqttGateway.connect("ssl://localhost:" + port);
        return standIn;
    }

    public MqttGateway gateway() {
        return gateway;
    }

    public void stop() {
        try {
            if (gateway != null) gateway.close();
        } finally {
            broker.stopServer();
        }
    }
}
