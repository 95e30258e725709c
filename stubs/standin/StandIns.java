package standin;

import standin.cloud.CloudServer;
import standin.mqtt.MqttStandIn;

/**
 * Stand-in start-up: runs the project's stand-in servers (the cloud stand-in on port 18080, the
 * TLS MQTT broker with the gateway stand-in) once per JVM, for the tests and the start command.
 */
public final class StandIns {
    private static CloudServer cloud;
    private static MqttStandIn mqtt;

    private StandIns() {
    }

    public static synchronized void start() {
        if (cloud == null) {
            cloud = CloudServer.start(18080);
        }
        if (mqtt == null) {
            try {
                mqtt = MqttStandIn.start();
            } catch (Exception e) {
                throw new IllegalStateException("MQTT stand-in did not start", e);
            }
        }
    }
}
