/*
 * Runs HttpUtil against a local CloudServer on a fixed port. It checks that SMS login stores the
 * token and user through SqliteHelper and that a wrong code stores nothing. It also checks that a
 * rejected token broadcasts a logout, that refresh replaces the access token, and that fetched
 * devices are stored under ids suffixed with the gateway SN. The server runs for the whole class,
 * while setUp points FanyunAppConfig.SERVICE_URL at it and resets the database helper before each
 * test, so every test starts with no stored login token.
 */
package com.solrarix.appcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.entity.UserToken;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.cloud.CloudServer;

/** HttpUtil against the cloud stand-in: SMS login, token storage, refresh and auth failures. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtilTest {
    private static final int PORT = 18181;
    private static final String PHONE = "13800000000";
    private static CloudServer server;
    private Application app;
    private SqliteHelper helper;

    @BeforeClass
    public static void startServer() {
        server = CloudServer.start(PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // SERVICE_URL is static, so it is set before any HttpUtil request of the test.
        FanyunAppConfig.SERVICE_URL = "http://localhost:" + PORT;
        // Resetting the static SqliteHelper.helper before createSqlHelper keeps this test from
        // being handed the helper left by an earlier test.
        SqliteHelper.helper = null;
        helper = SqliteHelper.createSqlHelper(app);
        helper.deleteLoginToken();
    }

    private ResponseInfo login() {
        assertEquals(200, HttpUtil.getInstance().getVerificationCode(PHONE, "login").getCode());
        // Uses the code CloudServer recorded for the SMS just requested, so getVerificationCode
        // must run first.
        return HttpUtil.getInstance().cloudLogin(PHONE, CloudServer.lastSmsCode(PHONE), false);
    }

    @Test
    public void smsLoginStoresTokenAndUser() {
        assertEquals(200, login().getCode());
        UserToken token = helper.getUserToken();
        assertNotNull(token);
        assertEquals("sms", token.getAuthType());
        // Maturity time is in seconds, hence currentTimeMillis divided by 1000.
        assertTrue(token.getMaturityTime() > System.currentTimeMillis() / 1000);
        assertEquals(PHONE, helper.getUserInfo().getPhone());
        assertEquals("H0001", helper.getUserInfo().getHomeId());
    }

    @Test
    public void wrongSmsCodeFails() {
        HttpUtil.getInstance().getVerificationCode(PHONE, "login");
        // Picks a code that surely differs from the one sent: "000000", or "111111" if "000000"
        // was the one sent.
        String wrong = "000000".equals(CloudServer.lastSmsCode(PHONE)) ? "111111" : "000000";
        ResponseInfo info = HttpUtil.getInstance().cloudLogin(PHONE, wrong, false);
        assertNotEquals(200, info.getCode());
        assertNull(helper.getUserToken());
    }

    @Test
    public void expiredTokenSendsLogout() {
        login();
        // Once the server rejects the stored access token, getUserInfo must return null and the
        // app must broadcast "android.logout.action". The loop ORs over every broadcast sent so
        // far.
        CloudServer.state().expireAccessTokens();
        assertNull(HttpUtil.getInstance().getUserInfo(false));
        boolean logout = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            logout |= "android.logout.action".equals(intent.getAction());
        }
        assertTrue(logout);
    }

    @Test
    public void refreshTokenStoresNewToken() {
        login();
        String old = helper.getUserToken().getAccessToken();
        assertEquals(200, HttpUtil.getInstance().refreshToken("sms").getCode());
        // The stored token must have changed and must still be accepted by the next call.
        assertNotEquals(old, helper.getUserToken().getAccessToken());
        assertNotNull(HttpUtil.getInstance().getUserInfo(false));
    }

    @Test
    public void fetchedDevicesAreStoredWithSnSuffix() {
        login();
        assertNotNull(HttpUtil.getInstance().getDevices(null, "GW000001"));
        // Devices are stored under "id|SN", so device 0001 of gateway GW000001 is found as
        // "0001|GW000001". Its area id carries the same suffix, and realId gives back the bare
        // "0001".
        AppDevice device = DeviceImpl.getDeviceQuickly("0001|GW000001");
        assertNotNull(device);
        assertEquals("A001|GW000001", device.getAreaId());
        assertEquals("0001", device.realId());
    }
}
