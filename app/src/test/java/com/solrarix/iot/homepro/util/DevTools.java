package com.solrarix.iot.homepro.util;

import android.app.Application;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs a developer tool's main from the project root on an Android host, e.g.
 * mvn -B -o -q test -Dtest=DevTools -Dtool=CreateDimenTool (or -Dtool=CreateWxJsonTool).
 * Without -Dtool it does nothing, so the test suite never writes into the source tree.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DevTools {
    @Test
    public void run() throws Exception {
        String tool = System.getProperty("tool");
        Assume.assumeTrue(tool != null && !tool.isEmpty());
        Class.forName(DevTools.class.getPackage().getName() + "." + tool)
                .getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    }
}
