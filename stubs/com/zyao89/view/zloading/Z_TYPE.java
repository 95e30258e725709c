/*
 * Stand-in for com.zyao89.view.zloading.Z_TYPE (the ZLoading library, not served by the registry):
 * the loading animation kinds; the app uses only the rotating circle.
 */
package com.zyao89.view.zloading;

public enum Z_TYPE {
    ROTATE_CIRCLE
}
