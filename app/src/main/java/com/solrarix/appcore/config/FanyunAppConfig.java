package com.solrarix.appcore.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Server addresses and app identity, read from assets/config.properties by init(Context), which
 * the Application calls first.
 */
public class FanyunAppConfig {
    public static final String CONFIG_FILE = "config.properties";

    /**
     * Secret of the unkeyed SignUtil.getSign(JSONObject) form (messages of the app itself, such as
     * the MQTT login/logout/will messages). Chosen by this project.
     */
    public static final String SIGN_SECRET = "homepro-app-sign-2026";

    /**
     * Base of the REST API; the login screens may point it at WEB_SERVICE_URL.
     */
    public static String SERVICE_URL = "";
    /**
     * Base of the web pages and of /loginCheckUpdate.
     */
    public static String WEB_SERVICE_URL = "";
    /**
     * MQTT broker, e.g. ssl://host:port; empty means no MQTT connection.
     */
    public static String DEFAULT_MQTT_URL = "";
    public static String CLIENT_ID = "";
    /**
     * Prefix of the MQTT client id.
     */
    public static String APP_PLAT = "";
    public static String WX_APP_ID = "";

    public static void init(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read assets/" + CONFIG_FILE, e);
        }
        SERVICE_URL = properties.getProperty("SERVICE_URL", SERVICE_URL).trim();
        WEB_SERVICE_URL = properties.getProperty("WEB_SERVICE_URL", WEB_SERVICE_URL).trim();
        DEFAULT_MQTT_URL = properties.getProperty("DEFAULT_MQTT_URL", DEFAULT_MQTT_URL).trim();
        CLIENT_ID = properties.getProperty("CLIENT_ID", CLIENT_ID).trim();
        APP_PLAT = properties.getProperty("APP_PLAT", APP_PLAT).trim();
        WX_APP_ID = properties.getProperty("WX_APP_ID", WX_APP_ID).trim();
    }
}
