package com.solrarix.iot.homepro.util;

/**
 * 常量类
 */

public class IntentConstants {

    // 微信授权用应用的scope参数值
    public static String WX_SCOPE_USERINFO = "snsapi_userinfo";

    // 微信登录用应用的state参数值，自己定义一个唯一值，用于验证
    public static String WX_STATE_LOGIN = "wechat_sdk_solrarix_home_pro_login";

    // 用来区分微信好友接口调用是用来绑定账户还是用来登录或注册
    public static String WX_STATE_BIND = "wechat_sdk_solrarix_home_pro_bind";

    // 国家码
    public static String SELECT_COUNTRY_CODE = "country_code";

    // 单品类型是否为全球版本
    public static String FLOW_IS_GLOBAL = "flow_is_global";

    //自定义红外遥控器是否需要压缩
    public static String IR_IS_ZIPCODE = "ir_is_zipcode";
}
