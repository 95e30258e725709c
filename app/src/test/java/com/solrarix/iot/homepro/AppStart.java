package com.solrarix.iot.homepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrarix.appcore.db.SqliteHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import standin.cloud.CloudServer;

/**
 * The start command (mvn -B test -Dtest=AppStart): starts the stand-ins, lets Robolectric create
 * the Application from the manifest, starts the MAIN/LAUNCHER activity, follows the screens the
 * app opens by itself and prints the screen it reached with the texts shown on it. With
 * -Dphone=... it first logs in on the login screen with an SMS code from the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @BeforeClass
    public static void newInstall() {
        // The database helper is a static singleton: the Application of this run creates its own.
        SqliteHelper.helper = null;
    }

    @Test
    public void start() throws Exception {
        StandIns.start();
        Activity screen = open(launcher());
        String phone = System.getProperty("phone");
        if (phone != null && !phone.isEmpty()) {
            screen = logIn(screen, phone);
        }
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Texts: " + texts(screen.getWindow().getDecorView(), new ArrayList<>()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
        }
    }

    /** The app's MAIN/LAUNCHER intent, resolved as a launcher resolves it. */
    static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        return launcher.setClassName(app, app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
    }

    /**
     * Starts the activity of the intent, then each activity the app starts next, until it starts
     * no other one.
     */
    static Activity open(Intent intent) throws Exception {
        Activity activity = null;
        for (int hops = 0; intent != null && hops < 10; hops++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * On the login screen: accepts the privacy notice, asks the stand-in for an SMS code, logs in
     * with it and follows the screens that open.
     */
    static Activity logIn(Activity login, String phone) throws Exception {
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            click(consent.getWindow().getDecorView(), "同意");
            idle();
        }
        ((TextView) login.findViewById(R.id.et_home_name)).setText(phone);
        login.findViewById(R.id.tv_verification_code).performClick();
        String code = null;
        // The app ignores the login button while its code request is still in flight.
        for (int i = 0; i < 50 && (code == null || login.findViewById(R.id.login_progress).isShown()); i++) {
            idle();
            code = CloudServer.lastSmsCode(phone);
        }
        ((TextView) login.findViewById(R.id.et_verification_code)).setText(code);
        login.findViewById(R.id.btn_login).performClick();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next == null ? login : open(next);
    }

    static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the main looper for one second of its clock, letting background tasks post back.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) {
            return out;
        }
        // Only what lies inside the window: pages of a ViewPager next to the current one are
        // laid out too, off to the side.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }
}
