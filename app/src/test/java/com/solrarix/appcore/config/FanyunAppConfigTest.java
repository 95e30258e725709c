/*
 * Checks that FanyunAppConfig.init, given the Robolectric application, fills the static service,
 * web service, MQTT, client id and platform fields with the values this test expects.
 */
package com.solrarix.appcore.config;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The server addresses come from assets/config.properties. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FanyunAppConfigTest {

    @Test
    public void initReadsTheSettingsFile() {
        // init has to run first, because the asserts below read the static fields directly and
        // nothing else sets them.
        FanyunAppConfig.init(RuntimeEnvironment.getApplication());
        assertEquals("http://localhost:18080", FanyunAppConfig.SERVICE_URL);
        assertEquals("http://localhost:18080", FanyunAppConfig.WEB_SERVICE_URL);
        assertEquals("ssl://localhost:18883", FanyunAppConfig.DEFAULT_MQTT_URL);
        assertEquals("homepro-android", FanyunAppConfig.CLIENT_ID);
        assertEquals("android_", FanyunAppConfig.APP_PLAT);
    }
}
