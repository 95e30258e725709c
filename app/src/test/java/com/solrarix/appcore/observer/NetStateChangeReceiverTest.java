/*
 * Checks that NetStateChangeReceiver reports a connected Wi-Fi network as "up WIFI" and a missing
 * active network as "down" to an observer registered through its static registerObserver, and that
 * it stops reporting once the observer is unregistered. onReceive is called directly three times
 * with the same CONNECTIVITY_ACTION intent. Only the active NetworkInfo on Robolectric's
 * ConnectivityManager shadow changes between the calls, so each outcome depends on what the
 * receiver reads from the manager, not on the intent.
 */
package com.solrarix.appcore.observer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrarix.appcore.entity.pub.NetworkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Registered observers hear when the network comes and goes; unregistered ones do not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetStateChangeReceiverTest {

    @Test
    public void observersAreToldOfConnectivityChanges() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Holds each callback in arrival order, so the final assertEquals checks both which events
        // came and their order.
        List<String> events = new ArrayList<>();
        NetStateChangeObserver observer = new NetStateChangeObserver() {
            @Override
            public void onNetDisconnected() {
                events.add("down");
            }

            @Override
            public void onNetConnected(NetworkType networkType) {
                events.add("up " + networkType);
            }
        };
        NetStateChangeReceiver receiver = new NetStateChangeReceiver();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The observer list is static, so it outlives this receiver instance and is shared by
        // every receiver in the JVM.
        NetStateChangeReceiver.registerObserver(observer);

        // With a CONNECTED Wi-Fi info as the active network, the receiver is expected to call
        // onNetConnected with a type whose string form is "WIFI".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, change);

        // With no active network at all, the receiver is expected to call onNetDisconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.onReceive(app, change);

        NetStateChangeReceiver.unRegisterObserver(observer);
        // This third broadcast must add nothing; a third entry in the list would fail the
        // assertion.
        receiver.onReceive(app, change);

        assertEquals(List.of("up WIFI", "down"), events);
    }
}
