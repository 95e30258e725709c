package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import standin.cloud.CloudServer;
import standin.mqtt.MqttStandIn;

/**
 * Stand-in start-up: runs the project's stand-in servers (the cloud stand-in, the TLS MQTT broker
 * with the gateway stand-in) once per JVM, for the tests and the start command, on the ports of
 * the app's own settings file (app/src/main/assets/config.properties), run from the project root,
 * and lets the cloud send its timers' scheduler notices through the gateway stand-in.
 */
public final class StandIns {
    public static final String SETTINGS = "app/src/main/assets/config.properties";
    private static CloudServer cloud;
    private static MqttStandIn mqtt;

    private StandIns() {
    }

    public static synchronized void start() {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SETTINGS, e);
        }
        if (cloud == null) {
            cloud = CloudServer.start(URI.create(settings.getProperty("SERVICE_URL")).getPort());
        }
        if (mqtt == null) {
            try {
                mqtt = MqttStandIn.start(URI.create(settings.getProperty("DEFAULT_MQTT_URL")).getPort());
            } catch (Exception e) {
                throw new IllegalStateException("MQTT stand-in did not start", e);
            }
        }
        CloudServer.state().setSchedulerNotice(mqtt.gateway()::publishScheduler);
    }

    public static MqttStandIn mqtt() {
        return mqtt;
    }
}
