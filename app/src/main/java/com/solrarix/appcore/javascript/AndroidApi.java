/*
 * Bridge object for a WebView: page script calls jsCallNativeMethod with a method id and JSON
 * text, and it dispatches to login info, button callback setup, back navigation or token fetch,
 * always returning a JSON string. The param map from the constructor is merged into the login
 * info, and the Callback lets the hosting screen react to button setup and back requests.
 */
package com.solrarix.appcore.javascript;

import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IotHomeDTO;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.StringUtil;

import java.util.HashMap;
import java.util.Set;

public class AndroidApi {

    /**
     * May be null, in which case initCallback and back do nothing.
     */
    private final Callback callback;
    private final HashMap<String, String> param;


    public AndroidApi(HashMap<String, String> param, Callback callback) {
        this.param = param;
        this.callback = callback;
    }

    @JavascriptInterface
    public String jsCallNativeMethod(String methodId, String content) {
        // Unknown ids, and the initCallback and back actions, return this empty object.
        String result = "{}";
        if ("getLoginInfo".equals(methodId)) {
            result = getLoginInfo();
        } else if ("initCallback".equals(methodId)) {
            // Content that fails to parse or parses to null leaves an empty object, so the
            // callback then gets null for all three fields.
            JSONObject contentObject = new JSONObject();
            try {
                JSONObject parsed = JSONObject.parseObject(content);
                if (parsed != null) {
                    contentObject = parsed;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            initCallback(contentObject.getString("funcName"), contentObject.getString("btnText"), contentObject.getString("param"));
        } else if ("back".equals(methodId)) {
            back();
        } else if ("getToken".equals(methodId)) {
            String token = getToken();
            JSONObject tempResult = new JSONObject();
            // An empty token yields "{}" with no token key.
            if (!StringUtil.isEmpty(token)) {
                tempResult.put("token", token);
            }
            result = tempResult.toJSONString();
        }
        return result;
    }

    /**
     * 获取登录信息
     *
     * @return
     */
    public String getLoginInfo() {
        JSONObject obj = new JSONObject();
        // Home and client data are added only when a user token is stored; the param entries below
        // are added either way.
        if (SqliteHelper.getInstance().getUserToken() != null) {
            UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
            IotHomeDTO home = null;
            if (userInfo != null) {
                home = userInfo.home();
            }
            if (home != null) {
                obj.put("homeId", home.getHomeId());
                obj.put("snCodeMap", home.getSnCodeMap());
            }
            obj.put("clientId", FanyunAppConfig.CLIENT_ID);
        }
        if (param != null) {
            Set<String> keys = param.keySet();
            for (String k : keys) {
                // Written after the stored values, so a param key such as "homeId" overrides the
                // one taken from the home.
                obj.put(k, param.get(k));
            }
        }

        return obj.toJSONString();
    }

    public String getToken() {
        // Only a response with code 200 leads to reading the stored access token; a null response
        // or any other code gives "".
        ResponseInfo result = HttpUtil.getInstance().checkRefreshToken("sms");
        if (result != null && result.getCode() == 200) {
            return SqliteHelper.getInstance().getUserToken().getAccessToken();
        }
        return "";
    }

    /**
     * funcParam reaches the callback as its param argument.
     */
    public void initCallback(String funcName, String btnText, String funcParam) {
        if (callback != null) {
            callback.onBtnCallback(funcName, btnText, funcParam);
        }
    }

    public void back() {
        if (callback != null) {
            callback.onBack();
        }
    }

    public interface Callback {
        void onBtnCallback(String funcName, String btnText, String param);

        void onBack();
    }

}
