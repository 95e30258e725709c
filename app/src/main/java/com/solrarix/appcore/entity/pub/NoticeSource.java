/*
 * String constants for notice sources and related settings keys; the class has no state or
 * methods, so callers compare incoming strings against these fields.
 */
package com.solrarix.appcore.entity.pub;

// 消息来源
public class NoticeSource {
    public final static String SYSTEM = "system";
    public final static String PRODUCT = "product";
    public final static String DEVICE = "device";
    public final static String WEI_XIN = "wxPush";
    public final static String SCENE = "scene";
    public final static String CONTROL = "control";
    public final static String PRODUCT_ALL = "productAll";
    public final static String SCENE_ALL = "sceneAll";
    public final static String DISTURB = "disturb";
    public final static String DISTURB_TIME = "disturbTime";

}
