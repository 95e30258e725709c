/*
 * Keeps one runtime-registered connectivity receiver and a static list of observers, and turns
 * each connectivity broadcast into either onNetConnected with a NetworkType or onNetDisconnected
 * for every observer. registerReceiver must run once before any callback can arrive. Observers may
 * be added or removed at any time, and the shared list is guarded by the class lock.
 */
package com.solrarix.appcore.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrarix.appcore.entity.pub.NetworkType;

import java.util.ArrayList;
import java.util.List;

/**
 * Connectivity receiver: tells every registered NetStateChangeObserver when the network comes
 * (onNetConnected with its type) and goes (onNetDisconnected). From Android 7 a connectivity
 * receiver only works when registered at runtime: registerReceiver(Context).
 */
public class NetStateChangeReceiver extends BroadcastReceiver {
    private static final List<NetStateChangeObserver> observers = new ArrayList<>();
    private static NetStateChangeReceiver receiver;

    /**
     * Registers on the application context, so the receiver is not tied to the lifetime of the
     * context passed in; once receiver is set, later calls do nothing.
     */
    public static synchronized void registerReceiver(Context context) {
        if (receiver == null) {
            receiver = new NetStateChangeReceiver();
            context.getApplicationContext().registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void registerObserver(NetStateChangeObserver observer) {
        // Null and duplicate observers are ignored, so each observer is told once per broadcast
        // however often it registers.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static synchronized void unRegisterObserver(NetStateChangeObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        List<NetStateChangeObserver> copy;
        // The list is copied under the class lock so an observer can register or unregister from
        // inside its callback without a ConcurrentModificationException, and the callbacks run
        // without holding the lock.
        synchronized (NetStateChangeReceiver.class) {
            copy = new ArrayList<>(observers);
        }
        // No connectivity service, no active network, or an active network not yet connected all
        // count as disconnected.
        if (info != null && info.isConnected()) {
            NetworkType type = networkType(info);
            for (NetStateChangeObserver observer : copy) {
                observer.onNetConnected(type);
            }
        } else {
            for (NetStateChangeObserver observer : copy) {
                observer.onNetDisconnected();
            }
        }
    }

    private static NetworkType networkType(NetworkInfo info) {
        // Any type other than Wi-Fi, mobile or Ethernet, such as VPN or Bluetooth, maps to OTHER.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            default:
                return NetworkType.OTHER;
        }
    }
}
