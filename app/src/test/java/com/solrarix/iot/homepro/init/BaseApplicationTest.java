/*
 * Tests BaseApplication's app-wide behaviour: opening login when no session exists, reacting to a
 * logout sent through sqHelper, and taking a share code from the clipboard. logIn writes a token
 * and a user with id u1 through BaseApplication.sqHelper. nextScreen idles the main looper and
 * reports the class of the next activity the application started, or null if it started none.
 * StandIns.start() runs once for the class.
 */
package com.solrarix.iot.homepro.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.UserToken;
import com.solrarix.appcore.util.CommonUtil;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.activity.LoginActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** App start, forced logout and share code from the clipboard, through BaseApplication. */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @BeforeClass
    public static void standIns() {
        StandIns.start();
        // Cleared before the first test too, so a helper left by an earlier class in the same JVM
        // is not reused.
        SqliteHelper.helper = null;
    }

    @After
    public void freshDatabaseNextTime() {
        // The helper is a static singleton; the next test's Application must create its own.
        SqliteHelper.helper = null;
    }

    private static BaseApplication app() {
        return BaseApplication.getInstance();
    }

    /**
     * The user id u1 matters to the clipboard test, which records share codes with owners and
     * compares them against it.
     */
    private static void logIn() {
        UserToken token = new UserToken();
        token.setAccessToken("t");
        token.setAuthType("sms");
        token.setExpiresIn(7200L);
        BaseApplication.sqHelper.loginUser(token);
        UserInfo user = new UserInfo();
        user.setId("u1");
        user.setHomeId("H0001");
        BaseApplication.sqHelper.saveUserInfo(user);
    }

    private static String nextScreen() {
        // Idles first so work posted to the main looper, such as the logout handling, has already
        // started its activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void startWithoutLoginOpensLogin() {
        // work left running by an earlier test class may have written a session
        BaseApplication.sqHelper.clearCache(true);
        // MainActivity opened with no session hands over to LoginActivity.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void logoutBroadcastClearsSessionAndOpensLogin() {
        logIn();
        // An empty argument is enough: the login screen opens and both the token and the user info
        // are cleared.
        BaseApplication.sqHelper.sendLogout("");
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertNull(BaseApplication.sqHelper.getUserToken());
        assertNull(BaseApplication.sqHelper.getUserInfo());
    }

    @Test
    public void clipboardShareCodeIsTakenUnlessOwn() {
        logIn();
        // Builds the same text the app shares by filling each placeholder of share_content, so the
        // code SC42 appears where the app would look for it.
        String text = app().getString(R.string.share_content).replace("%code", "SC42")
                .replace("%app", "HomePro").replace("%home", "家").replace("%time", "2026-01-01 10:00");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);

        // SC42 is recorded as made by u1, the logged-in user, so the clipboard is not taken and
        // keeps the text.
        BaseApplication.sqHelper.setShareCode("SC42", "u1");
        clipboard.setPrimaryClip(ClipData.newPlainText("share", text));
        assertFalse(app().readClipboardContent());
        assertEquals(text, CommonUtil.getClipboardContent(app()));

        // The same code owned by another user is taken, and afterwards the clipboard no longer
        // holds that text.
        BaseApplication.sqHelper.setShareCode("SC42", "someone else");
        assertTrue(app().readClipboardContent());
        assertFalse(text.equals(CommonUtil.getClipboardContent(app())));

        // Plain text with no share code is not taken.
        clipboard.setPrimaryClip(ClipData.newPlainText("other", "hello"));
        assertFalse(app().readClipboardContent());
    }
}
