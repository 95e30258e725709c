package com.solrarix.appcore.entity.pub;

/**
 * Kind of the active network connection.
 */
public enum NetworkType {
    WIFI,
    MOBILE,
    ETHERNET,
    OTHER
}
