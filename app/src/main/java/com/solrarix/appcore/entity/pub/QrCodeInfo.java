/*
 * Wraps a scanned QR string: the constructor parses it once through StringUtil.getUrlInfo into
 * contentJson and takes its "params" object. Validity, url, root url, host and port, and type are
 * all derived from those two parsed objects. getIpPort builds on getRootUrl, and getType returns
 * "" unless isFyContentValid passes.
 */
package com.solrarix.appcore.entity.pub;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.util.StringUtil;

import java.io.Serializable;

/**
 * 二维码获取对象
 * <p>
 *
 */
public class QrCodeInfo implements Serializable {

    /**
     * Matched only at the very start of content in isFyContentValid.
     */
    public final static String LOGIN_PREFIX = "solrarix://applogin_";
    public final static String TASK_LOGIN = "login";     // 登录
    public final static String TASK_GET_GATEWAY_INFO = "info";
    public final static String TASK_GET_CONTENT = "content";
    public final static String TASK_ADD_USER = "addUser";   // 新增用户

    private static final long serialVersionUID = -527111849231403538L;

    private String content;      // 原始值
    private JSONObject contentJson; // 转后的json
    private JSONObject params;      // 参数


    /**
     * Parsing happens only here; setContent later does not re-parse, so contentJson and params
     * keep their earlier values.
     */
    public QrCodeInfo(String content) {
        this.content = content;
        this.contentJson = StringUtil.getUrlInfo(content);
        this.params = this.contentJson.getJSONObject("params");
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public JSONObject getContentJson() {
        return contentJson;
    }

    public void setContentJson(JSONObject contentJson) {
        this.contentJson = contentJson;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public boolean isFyContentValid() {
        boolean valid = false;
        if (!StringUtil.isEmpty(content) && params != null) {
            // A login-prefixed string counts as valid whatever params holds, though params must
            // still be non-null to reach this check.
            if (content.indexOf(LOGIN_PREFIX) == 0) {
                return true;
            }
            String info = params.getString("info");
            // Any other string is valid only when params has info equal to "solrarix".
            valid = StringUtil.isEqual(info, "solrarix");
        }
        return valid;
    }

    /**
     * 内容获取
     * @return
     */
    public String getUrl(){
        if (!StringUtil.isEmpty(content) && contentJson != null) {
            return contentJson.getString("url");
        }
        return null;
    }
    /**
     * 获取根域名
     * @return
     */
    public String getRootUrl(){
        if (!StringUtil.isEmpty(content) && contentJson != null) {
            String url = contentJson.getString("url");
            if(!StringUtil.isEmpty(url)){
                String[] arr = url.split("//");
                String tempUrl = arr[0] + "//";
                int index = arr[1].indexOf('/');
                if (index != -1) {
                    tempUrl += arr[1].substring(0, index);
                }else {
                    tempUrl += arr[1];
                }
                return tempUrl;
            }else {
                // A null or empty url is handed back as it is.
                return url;
            }
        }
        return null;
    }

    public String getIpPort(){
        String url = getRootUrl();
        if (url == null) {
            return null;
        }
        String[] arr = url.split("//");
        if(arr.length > 1){
            return arr[1];
        }
        return null;
    }

    /**
     * 获取类型
     * @return
     */
    public String getType(){
        // Invalid content and a missing type key both give "" rather than null.
        if(!isFyContentValid()){
            return "";
        }
        String type = "";
        if(params.containsKey("type")){
            type = params.getString("type");
        }
        return type;
    }

    @Override
    public String toString() {
        return "QrCodeInfo{" +
                "content='" + content + '\'' +
                ", contentJson=" + contentJson +
                '}';
    }
}
