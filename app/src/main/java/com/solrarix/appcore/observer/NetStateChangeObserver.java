/*
 * Callback interface told when the network connection drops or connects with a given type.
 */
package com.solrarix.appcore.observer;

import com.solrarix.appcore.entity.pub.NetworkType;

public interface NetStateChangeObserver {

    /**
     * 网络连接断开
     */
    void onNetDisconnected();

    /**
     * 网络连接
     */
    void onNetConnected(NetworkType networkType);
}
