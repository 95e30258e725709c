package com.solrarix.appcore.util;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.IntervalEventDTO;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.entity.IotControlDTO;
import com.solrarix.appcore.entity.IotHomeDTO;
import com.solrarix.appcore.entity.IotLabel;
import com.solrarix.appcore.entity.IotSceneDTO;
import com.solrarix.appcore.entity.IotSmartDTO;
import com.solrarix.appcore.entity.MemberInfo;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.UserToken;
import com.solrarix.appcore.entity.pub.MessageInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocking client of the cloud API. Every call posts JSON to FanyunAppConfig.SERVICE_URL + API
 * with the stored access token as bearer header and returns the server's {code, message, data}
 * envelope, or null when no answer arrived. What a call fetches is stored in SqliteHelper /
 * DeviceImpl, with the ids of gateway objects suffixed "|snCode".
 */
public class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();
    private static final String API = "/app/v1";
    private static final int TIMEOUT = 15000;
    private static final HttpUtil instance = new HttpUtil();

    public enum Result {
        ErrCodeBadToken(401, "登录已失效，请重新登录"),
        ErrCodeError(500, "操作失败，请稍后再试"),
        ErrCodeNoHome(1004, "您目前没有默认组织"),
        ErrCodeNoNetwork(-1, "请检查网络连接"),
        ErrCodeNoToken(4010, "您还没有登录，请先登录"),
        ErrCodeUnbind(1003, "微信未绑定手机号");

        private final int code;
        private final String message;

        Result(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    private HttpUtil() {
    }

    public static HttpUtil getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------ transport

    /**
     * POSTs params to url and returns the raw body, or null when no answer arrived.
     */
    public String post(String url, JSONObject params, UserToken token) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null && !StringUtil.isEmpty(token.getAccessToken())) {
                conn.setRequestProperty("Authorization", "bearer " + token.getAccessToken());
            }
            byte[] body = (params != null ? params.toJSONString() : "{}").getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.w(TAG, "请求失败 " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private ResponseInfo request(String path, JSONObject params) {
        SqliteHelper helper = SqliteHelper.getInstance();
        return request(path, params, helper != null ? helper.getUserToken() : null);
    }

    private ResponseInfo request(String path, JSONObject params, UserToken token) {
        String body = post(FanyunAppConfig.SERVICE_URL + API + path, params, token);
        if (body == null) {
            return null;
        }
        ResponseInfo info = new ResponseInfo();
        try {
            JSONObject json = JSON.parseObject(body);
            info.setCode(json.getIntValue("code"));
            info.setMessage(json.getString("message"));
            info.setData(json.get("data"));
        } catch (Exception e) {
            info.setCode(Result.ErrCodeError.getCode());
            info.setMessage(Result.ErrCodeError.getMessage());
        }
        if (info.getCode() == Result.ErrCodeBadToken.getCode() || info.getCode() == Result.ErrCodeNoToken.getCode()) {
            SqliteHelper helper = SqliteHelper.getInstance();
            if (helper != null) {
                helper.sendLogout(info.getCode() == Result.ErrCodeNoToken.getCode()
                        ? Result.ErrCodeNoToken.getMessage() : Result.ErrCodeBadToken.getMessage());
            }
        }
        return info;
    }

    private static boolean ok(ResponseInfo info) {
        return info != null && info.getCode() == 200;
    }

    private static JSONObject params(Object... keyValues) {
        JSONObject p = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            p.put((String) keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    private static <T> List<T> list(ResponseInfo info, Class<T> clazz) {
        if (!ok(info)) {
            return null;
        }
        if (!(info.getData() instanceof JSONArray)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(((JSONArray) info.getData()).toJSONString(), clazz);
    }

    private static String suffix(String id, String snCode) {
        return StringUtil.isEmpty(id) ? id : id + "|" + snCode;
    }

    private static String realId(String id) {
        return id == null ? null : id.split("\\|")[0];
    }

    private static void broadcast(String action) {
        Context context = SqliteHelper.getContext();
        if (context != null) {
            Intent intent = new Intent(action);
            intent.putExtra("message", "update");
            context.sendBroadcast(intent);
        }
    }

    // ------------------------------------------------------------------ URLs

    public String getRequestUrl(String path) {
        return FanyunAppConfig.SERVICE_URL + path;
    }

    public String getResourceUrl(String fileUrl) {
        if (fileUrl == null || fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {
            return fileUrl;
        }
        return FanyunAppConfig.SERVICE_URL + "/resource/" + (fileUrl.startsWith("/") ? fileUrl.substring(1) : fileUrl);
    }

    // ------------------------------------------------------------------ login and token

    public ResponseInfo getVerificationCode(String phone, String dataType) {
        return request("/sms/send", params("phone", phone, "dataType", dataType), null);
    }

    public ResponseInfo checkVerificationCode(String phone, String code, String dataType) {
        return request("/sms/check", params("phone", phone, "code", code, "dataType", dataType), null);
    }

    public ResponseInfo cloudLogin(String userName, String password, boolean register) {
        ResponseInfo info = request("/login", params("phone", userName, "code", password, "register", register), null);
        if (ok(info)) {
            saveLogin((JSONObject) info.getData());
        }
        return info;
    }

    public ResponseInfo wxLogin(String userName, String password, String wxCode) {
        ResponseInfo info = request("/login/wx", params("phone", userName, "code", password, "wxCode", wxCode), null);
        if (ok(info)) {
            saveLogin((JSONObject) info.getData());
        }
        return info;
    }

    private void saveLogin(JSONObject data) {
        saveToken(data.getJSONObject("token"), "sms");
        saveUserInfo(data.getJSONObject("userInfo"));
    }

    private void saveToken(JSONObject json, String authType) {
        UserToken token = JSON.parseObject(json.toJSONString(), UserToken.class);
        token.setAuthType(authType);
        SqliteHelper.getInstance().loginUser(token);
    }

    private UserInfo saveUserInfo(Object data) {
        if (!(data instanceof JSONObject)) {
            return null;
        }
        UserInfo userInfo = JSON.parseObject(((JSONObject) data).toJSONString(), UserInfo.class);
        SqliteHelper.getInstance().saveUserInfo(userInfo);
        return userInfo;
    }

    /**
     * Ends the session on the server; the token is removed locally whatever the answer.
     */
    public boolean logout(UserToken token) {
        ResponseInfo info = request("/logout", new JSONObject(), token);
        SqliteHelper.getInstance().deleteLoginToken(token);
        return ok(info);
    }

    public ResponseInfo refreshToken(String authType) {
        UserToken token = SqliteHelper.getInstance().getUserToken();
        if (token == null) {
            SqliteHelper.getInstance().sendLogout(Result.ErrCodeNoToken.getMessage());
            return new ResponseInfo(Result.ErrCodeNoToken.getCode(), Result.ErrCodeNoToken.getMessage(), null);
        }
        ResponseInfo info = request("/token/refresh", params("refreshToken", token.getRefreshToken()), null);
        if (ok(info)) {
            saveToken((JSONObject) info.getData(), authType);
        }
        return info;
    }

    /**
     * Refreshes the token only when it is in the second half of its life (the rule
     * FreshDataTaskManager uses); code 200 means a usable token is stored.
     */
    public ResponseInfo checkRefreshToken(String authType) {
        UserToken token = SqliteHelper.getInstance().getUserToken();
        if (token == null) {
            SqliteHelper.getInstance().sendLogout(Result.ErrCodeNoToken.getMessage());
            return new ResponseInfo(Result.ErrCodeNoToken.getCode(), Result.ErrCodeNoToken.getMessage(), null);
        }
        long now = System.currentTimeMillis() / 1000;
        if (token.getExpiresIn() != null && token.getMaturityTime() - now < token.getExpiresIn() * 0.5f) {
            return refreshToken(authType);
        }
        return new ResponseInfo(200, "", null);
    }

    // ------------------------------------------------------------------ account

    /**
     * Fetches and stores the account. With noHomeNotice set, an account without a home also
     * sends the no-home broadcast.
     */
    public UserInfo getUserInfo(boolean noHomeNotice) {
        ResponseInfo info = request("/user/info", new JSONObject());
        UserInfo userInfo = ok(info) ? saveUserInfo(info.getData()) : null;
        if (noHomeNotice && userInfo != null && StringUtil.isEmpty(userInfo.getHomeId())) {
            SqliteHelper.getInstance().sendNoHome(Result.ErrCodeNoHome.getMessage(), 0);
        }
        return userInfo;
    }

    public ResponseInfo modifyPhone(JSONObject param) {
        ResponseInfo info = request("/user/phone", param);
        if (ok(info)) {
            saveUserInfo(info.getData());
        }
        return info;
    }

    public ResponseInfo cleanUser(String smsCode) {
        return request("/user/clean", params("code", smsCode));
    }

    public ResponseInfo bindWx(String code) {
        ResponseInfo info = request("/wx/bind", params("code", code));
        if (ok(info)) {
            saveUserInfo(info.getData());
        }
        return info;
    }

    public ResponseInfo unbindWx() {
        ResponseInfo info = request("/wx/unbind", new JSONObject());
        if (ok(info)) {
            saveUserInfo(info.getData());
        }
        return info;
    }

    public ResponseInfo getWxBindStatus() {
        return request("/wx/follow", new JSONObject());
    }

    public ResponseInfo getWxQrcode() {
        return request("/wx/qrcode", new JSONObject());
    }

    public ResponseInfo postNoticeSet(JSONObject p) {
        ResponseInfo info = request("/notice/set", p);
        if (ok(info)) {
            SqliteHelper.getInstance().saveNoticeStatus(p);
        }
        return info;
    }

    // ------------------------------------------------------------------ homes and members

    public ResponseInfo createHome(JSONObject p) {
        return homeCall("/home/create", p);
    }

    public ResponseInfo updateHome(String homeId, String homeName) {
        return homeCall("/home/update", params("homeId", homeId, "homeName", homeName));
    }

    /**
     * Deletes or leaves a home; when it was the default, its data leaves the local store.
     */
    public ResponseInfo cleanHome(String homeId) {
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        ResponseInfo info = homeCall("/home/clean", params("homeId", homeId));
        if (ok(info) && userInfo != null && StringUtil.isEqual(homeId, userInfo.getHomeId())) {
            SqliteHelper.getInstance().clearHomeData();
        }
        return info;
    }

    public ResponseInfo bindHome(String homeId) {
        return homeCall("/home/bind", params("homeId", homeId));
    }

    private ResponseInfo homeCall(String path, JSONObject p) {
        ResponseInfo info = request(path, p);
        if (ok(info)) {
            saveUserInfo(info.getData());
        }
        return info;
    }

    public List<MemberInfo> getMembers() {
        return list(request("/member/list", new JSONObject()), MemberInfo.class);
    }

    /**
     * Removes a member, or the listed permissions of one. When the caller gives up its own
     * permissions, the objects leave the local store too.
     */
    public ResponseInfo removeUser(JSONObject p) {
        ResponseInfo info = request("/member/remove", p);
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        JSONObject gateway = p.getJSONObject("gateway");
        if (ok(info) && gateway != null && userInfo != null && StringUtil.isEqual(userInfo.getId(), p.getString("id"))) {
            for (String snCode : gateway.keySet()) {
                JSONObject sel = gateway.getJSONObject(snCode);
                DeviceImpl.deleteDeviceList(sel.getJSONArray("deviceIds"), snCode);
                SqliteHelper.getInstance().deleteControlList(sel.getJSONArray("controlIds"), snCode);
                SqliteHelper.getInstance().deleteSceneList(sel.getJSONArray("sceneIds"), snCode);
            }
            broadcast("android.deviceList.update.action");
            broadcast("android.scene.update.action");
        }
        return info;
    }

    public ResponseInfo shareDevice(JSONObject p) {
        return request("/share/create", p);
    }

    public ResponseInfo shareConfirm(String code) {
        return request("/share/confirm", params("code", code));
    }

    // ------------------------------------------------------------------ home data

    /**
     * Stores the gateways of the current home with their update times, which decide what
     * FreshDataTaskManager fetches next.
     */
    public ResponseInfo getGatewaySync() {
        ResponseInfo info = request("/gateway/sync", new JSONObject());
        if (ok(info)) {
            JSONObject data = (JSONObject) info.getData();
            UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
            IotHomeDTO home = userInfo != null ? userInfo.home() : null;
            if (home != null && StringUtil.isEqual(home.getHomeId(), data.getString("homeId"))) {
                home.setSnCodeMap(data.getJSONObject("snCodeMap"));
                SqliteHelper.getInstance().saveUserInfo(userInfo);
            } else {
                getUserInfo(false);
            }
            SqliteHelper.getInstance().setDict("update_time", "data", data.getString("time"));
        }
        return info;
    }

    /**
     * Stores the online state of every device of the current home.
     */
    public ResponseInfo getRefreshData() {
        ResponseInfo info = request("/data/refresh", new JSONObject());
        if (ok(info)) {
            JSONObject data = (JSONObject) info.getData();
            for (String snCode : data.keySet()) {
                JSONObject states = data.getJSONObject(snCode);
                for (String id : states.keySet()) {
                    DeviceImpl.updateDeviceState(suffix(id, snCode), states.getIntValue(id));
                }
            }
            broadcast("android.deviceList.update.action");
        }
        return info;
    }

    public List<IotAreaDTO> getAreas() {
        List<IotAreaDTO> areas = list(request("/area/list", new JSONObject()), IotAreaDTO.class);
        if (areas != null) {
            List<String> ids = new ArrayList<>();
            for (IotAreaDTO area : areas) {
                area.setId(suffix(area.getId(), area.getSnCode()));
                area.setParentId(suffix(area.getParentId(), area.getSnCode()));
                ids.add(area.getId());
            }
            SqliteHelper.getInstance().saveAreas(ids, areas);
            broadcast("android.area.update.action");
        }
        return areas;
    }

    public List<IotLabel> getLabels() {
        List<IotLabel> labels = list(request("/label/list", new JSONObject()), IotLabel.class);
        if (labels != null) {
            List<String> ids = new ArrayList<>();
            for (IotLabel label : labels) {
                label.setId(suffix(label.getId(), label.getSnCode()));
                ids.add(label.getId());
            }
            SqliteHelper.getInstance().saveLabels(ids, labels);
        }
        return labels;
    }

    public List<IotControlDTO> getControls(String snCode) {
        List<IotControlDTO> controls = list(request("/control/list", params("snCode", snCode)), IotControlDTO.class);
        if (controls != null) {
            List<String> ids = new ArrayList<>();
            for (IotControlDTO control : controls) {
                control.setId(suffix(control.getId(), snCode));
                control.setAreaId(suffix(control.getAreaId(), snCode));
                control.setSnCode(snCode);
                ids.add(control.getId());
            }
            SqliteHelper.getInstance().saveControlList(ids, controls, snCode);
        }
        return controls;
    }

    public List<IotSceneDTO> getScenes(String snCode) {
        List<IotSceneDTO> scenes = list(request("/scene/list", params("snCode", snCode)), IotSceneDTO.class);
        if (scenes != null) {
            List<String> ids = new ArrayList<>();
            for (IotSceneDTO scene : scenes) {
                scene.setId(suffix(scene.getId(), snCode));
                scene.setSnCode(snCode);
                ids.add(scene.getId());
            }
            SqliteHelper.getInstance().saveScenes(ids, scenes, snCode);
        }
        return scenes;
    }

    /**
     * Fetches the devices of a gateway; with deviceIds given only those, which then replace
     * their stored copies while the other devices stay.
     */
    public List<AppDevice> getDevices(List<String> deviceIds, String snCode) {
        List<AppDevice> devices = list(request("/device/list", params("snCode", snCode, "ids", deviceIds)), AppDevice.class);
        if (devices != null) {
            List<String> ids = new ArrayList<>();
            for (AppDevice device : devices) {
                device.setId(suffix(device.getId(), snCode));
                device.setAreaId(suffix(device.getAreaId(), snCode));
                device.setLabelId(suffix(device.getLabelId(), snCode));
                device.setSnCode(snCode);
                ids.add(device.getId());
            }
            if (deviceIds == null) {
                DeviceImpl.saveDevices(ids, devices, snCode);
            } else {
                DeviceImpl.updateDevices(devices);
            }
            broadcast("android.deviceList.update.action");
        }
        return devices;
    }

    public ResponseInfo bindDevice(String deviceId, String snCode) {
        return request("/device/bind", params("id", deviceId, "snCode", snCode));
    }

    public ResponseInfo addOrEditControl(IotControlDTO dto) {
        JSONObject p = (JSONObject) JSON.toJSON(dto);
        p.put("id", dto.realId());
        p.put("areaId", realId(dto.getAreaId()));
        ResponseInfo info = request("/control/save", p);
        if (ok(info)) {
            getControls(dto.getSnCode());
        }
        return info;
    }

    /**
     * id is a stored control id ("id|snCode") or a plain one; an empty password asks the server
     * to confirm (code 7089) before a control that still holds devices goes.
     */
    public ResponseInfo deleteControl(String id, String password) {
        String snCode = id != null && id.contains("|") ? id.substring(id.indexOf('|') + 1) : null;
        ResponseInfo info = request("/control/delete", params("id", realId(id), "snCode", snCode, "password", password));
        if (ok(info) && snCode != null) {
            JSONArray ids = new JSONArray();
            ids.add(realId(id));
            SqliteHelper.getInstance().deleteControlList(ids, snCode);
        }
        return info;
    }

    /**
     * list holds the control ids in their new order.
     */
    public ResponseInfo orderControl(List list) {
        ResponseInfo info = request("/control/order", params("ids", list));
        if (ok(info)) {
            List<String> snCodes = new ArrayList<>();
            for (Object id : list) {
                String s = String.valueOf(id);
                if (s.contains("|") && !snCodes.contains(s.substring(s.indexOf('|') + 1))) {
                    snCodes.add(s.substring(s.indexOf('|') + 1));
                }
            }
            for (String snCode : snCodes) {
                getControls(snCode);
            }
        }
        return info;
    }

    // ------------------------------------------------------------------ automations

    public List<IotSmartDTO> getSmarts() {
        List<IotSmartDTO> smarts = list(request("/smart/list", new JSONObject()), IotSmartDTO.class);
        if (smarts != null) {
            List<String> ids = new ArrayList<>();
            for (IotSmartDTO smart : smarts) {
                smart.setId(suffix(smart.getId(), smart.getSnCode()));
                ids.add(smart.getId());
            }
            SqliteHelper.getInstance().saveSmarts(ids, smarts);
            broadcast("android.smart.update.action");
        }
        return smarts;
    }

    public ResponseInfo updateSmartStatus(String id, String snCode, boolean status) {
        ResponseInfo info = request("/smart/status", params("id", id, "snCode", snCode, "status", status));
        if (ok(info)) {
            SqliteHelper.getInstance().updateSmartStatus(localSmartId(id, snCode), status);
            broadcast("android.smart.update.action");
        }
        return info;
    }

    public ResponseInfo deleteSmart(String id, String snCode) {
        ResponseInfo info = request("/smart/delete", params("id", id, "snCode", snCode));
        if (ok(info)) {
            SqliteHelper.getInstance().deleteSmart(localSmartId(id, snCode));
            broadcast("android.smart.update.action");
        }
        return info;
    }

    public ResponseInfo executeSmart(String id, String snCode) {
        return request("/smart/execute", params("id", id, "snCode", snCode));
    }

    /**
     * The stored id of an automation; without snCode the first stored one with this real id.
     */
    private static String localSmartId(String id, String snCode) {
        if (!StringUtil.isEmpty(snCode)) {
            return suffix(id, snCode);
        }
        for (IotSmartDTO smart : SqliteHelper.getInstance().getCacheSmarts()) {
            if (StringUtil.isEqual(realId(smart.getId()), id)) {
                return smart.getId();
            }
        }
        return id;
    }

    // ------------------------------------------------------------------ timers

    public List<IntervalEventDTO> getIntervalEvents(String source, String sourceId, String snCode) {
        List<IntervalEventDTO> events = list(request("/timer/list",
                params("source", source, "sourceId", sourceId, "snCode", snCode)), IntervalEventDTO.class);
        if (events != null) {
            SqliteHelper.getInstance().saveIntervalEvents(source, sourceId, events);
        }
        return events;
    }

    public ResponseInfo addOrEditIntervalEvent(IntervalEventDTO dto) {
        return request("/timer/save", (JSONObject) JSON.toJSON(dto));
    }

    public ResponseInfo updateEventStatus(String id, String snCode, boolean stop) {
        return request("/timer/status", params("id", id, "snCode", snCode, "stop", stop));
    }

    public ResponseInfo deleteEvent(String id, String snCode) {
        return request("/timer/delete", params("id", id, "snCode", snCode));
    }

    // ------------------------------------------------------------------ messages

    public List<MessageInfo> getMessageInfo(JSONObject param) {
        List<MessageInfo> messages = list(request("/message/list", param), MessageInfo.class);
        if (messages != null) {
            SqliteHelper.getInstance().saveMessageInfo(messages);
        }
        return messages;
    }

    public ResponseInfo deleteMessage(List<String> ids) {
        ResponseInfo info = request("/message/delete", params("ids", ids));
        if (ok(info)) {
            SqliteHelper.getInstance().deleteMessage(ids);
        }
        return info;
    }

    public ResponseInfo postReadMessage(List<String> ids) {
        ResponseInfo info = request("/message/read", params("ids", ids));
        if (ok(info)) {
            SqliteHelper.getInstance().readMessage(ids);
        }
        return info;
    }
}
