/*
 * Stand-in for the cloud server's data and rules (part of the cloud stand-in, see CloudServer):
 * accounts, SMS codes, tokens, homes, members and their permissions, gateways with their devices,
 * controls, areas, labels, scenes, automations and timers, messages and settings. Everything lives
 * in memory, seeded from stubs/cloud-seed.json; the product types come from the product catalogue
 * the app ships (app/src/main/assets/json). The gateway stand-in reports its changes here (areas,
 * device edits, found devices), and each timer change goes out as the scheduler notice through the
 * hook StandIns sets. Callers hold the CloudState monitor.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudState {

    /** Calls that need no token. */
    static final Set<String> PUBLIC_APIS = new HashSet<>(Arrays.asList(
            "/sms/send", "/sms/check", "/login", "/login/wx", "/token/refresh"));

    /** Web pages the app opens, path → title. */
    static final Map<String, String> PAGES = new LinkedHashMap<>();

    static {
        PAGES.put("/privacyPolicy", "隐私政策");
        PAGES.put("/aboutUs", "关于我们");
        PAGES.put("/help", "帮助");
        PAGES.put("/fwxyInfo", "服务协议");
        PAGES.put("/app/v1/defaultHome", "默认家庭");
        PAGES.put("/index5", "场景与自动化");
    }

    /** One API call: the JSON body, the caller (null for public calls) and its access token. */
    public static class Call {
        final JSONObject body;
        final JSONObject user;
        final String baseUrl;

        Call(JSONObject body, JSONObject user, String baseUrl) {
            this.body = body;
            this.user = user;
            this.baseUrl = baseUrl;
        }
    }

    /** A refused call: its code and message go into the envelope. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final long SMS_VALID_MS = 5 * 60 * 1000L;

    private final JSONObject app;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> homes = new LinkedHashMap<>();
    private final Map<String, JSONObject> gateways = new LinkedHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    /** phone → {code, type, time}. */
    private final Map<String, JSONObject> smsCodes = new HashMap<>();
    /** access token → {userId, expiresAt (ms)}. */
    private final Map<String, JSONObject> accessTokens = new HashMap<>();
    /** refresh token → user id. */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** share code → {homeId, gateway, until (ms)}. */
    private final Map<String, JSONObject> shares = new HashMap<>();
    /** phone changes waiting for review: user id → new phone. The stand-in approves at once. */
    private final Map<String, String> approvedPhones = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long tokenLifetime = 7200;
    private int nextId = 100;
    private byte[] apk;
    /** product id → product type id, read from the catalogue at the first product filter. */
    private Map<String, String> productTypes;
    private SchedulerNotice schedulerNotice;

    /** Sends the scheduler notice {type, data{source, sourceId}} of a gateway's timers. */
    public interface SchedulerNotice {
        void send(String homeId, String sn, String type, String source, String sourceId);
    }

    private CloudState(JSONObject seed) {
        app = seed.getJSONObject("app");
        for (Object o : seed.getJSONArray("users")) users.put(((JSONObject) o).getString("id"), (JSONObject) o);
        for (Object o : seed.getJSONArray("homes")) homes.put(((JSONObject) o).getString("homeId"), (JSONObject) o);
        for (Object o : seed.getJSONArray("gateways")) gateways.put(((JSONObject) o).getString("sn"), (JSONObject) o);
        for (Object o : seed.getJSONArray("messages")) messages.add((JSONObject) o);
    }

    static CloudState load() throws IOException {
        for (String p : new String[]{"stubs/cloud-seed.json", "../stubs/cloud-seed.json"}) {
            File f = new File(p);
            if (f.isFile()) {
                return new CloudState(readJson(f));
            }
        }
        throw new IOException("stubs/cloud-seed.json not found from " + new File(".").getAbsolutePath());
    }

    private static JSONObject readJson(File f) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- for tests and the gateway

    public synchronized String lastSmsCode(String phone) {
        JSONObject sms = smsCodes.get(phone);
        return sms != null ? sms.getString("code") : null;
    }

    /** Lifetime in seconds of the tokens issued from now on. */
    public synchronized void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /** Makes every issued access token invalid (as after a server-side expiry). */
    public synchronized void expireAccessTokens() {
        for (JSONObject t : accessTokens.values()) t.put("expiresAt", 0L);
    }

    public synchronized JSONObject gateway(String sn) {
        return gateways.get(sn);
    }

    public synchronized JSONObject userByPhone(String phone) {
        for (JSONObject u : users.values()) {
            if (phone != null && phone.equals(u.getString("phone"))) return u;
        }
        return null;
    }

    /** Marks a gateway's data as changed, so the app's next refresh fetches it again. */
    public synchronized void touch(String sn) {
        JSONObject g = gateways.get(sn);
        if (g != null) g.put("updateTime", Math.max(g.getLongValue("updateTime") + 1, now()));
    }

    /** Where the timer changes' scheduler notices go (StandIns: the gateway stand-in's MQTT). */
    public synchronized void setSchedulerNotice(SchedulerNotice notice) {
        schedulerNotice = notice;
    }

    /** Applies an area change the gateway took: {type ADD|UPDATE|DELETE, id, name, parentId}. */
    public synchronized void changeArea(String sn, JSONObject change) {
        JSONObject g = gateways.get(sn);
        if (g == null) return;
        JSONArray areas = g.getJSONArray("areas");
        JSONObject area = find(areas, change.getString("id"));
        if ("ADD".equals(change.getString("type")) && area == null) {
            area = new JSONObject(true);
            area.put("id", change.getString("id"));
            area.put("parentId", change.getString("parentId") == null ? "" : change.getString("parentId"));
            area.put("created", now());
            areas.add(area);
        }
        if ("DELETE".equals(change.getString("type"))) {
            areas.remove(area);
            // as the app does: its devices and groups are left without an area
            for (String kind : new String[]{"devices", "controls"}) {
                for (Object o : g.getJSONArray(kind)) {
                    JSONObject item = (JSONObject) o;
                    if (change.getString("id").equals(item.getString("areaId"))) item.put("areaId", "");
                }
            }
        } else if (area != null) {
            area.put("name", change.getString("name"));
        }
        touch(sn);
    }

    /** Applies a device edit the gateway took: its new name, area, label, key names and group names. */
    public synchronized void editDevice(String sn, JSONObject edit) {
        JSONObject g = gateways.get(sn);
        JSONObject device = g != null ? find(g.getJSONArray("devices"), edit.getString("id")) : null;
        if (device == null) return;
        for (String key : new String[]{"name", "areaId", "labelId"}) {
            if (edit.containsKey(key)) device.put(key, edit.get(key));
        }
        JSONObject names = edit.getJSONObject("nameMap");
        JSONObject body = device.getJSONObject("body");
        if (names != null && body != null) {
            for (String key : names.keySet()) {
                JSONObject keyBody = body.getJSONObject(key);
                if (keyBody != null) keyBody.put("name", names.getString(key));
            }
        }
        if (edit.containsKey("groupingMap")) device.put("groupingMap", edit.getJSONObject("groupingMap"));
        touch(sn);
    }

    /** Adds (or returns) a device the gateway found, e.g. a ZigBee device after a search. */
    public synchronized JSONObject addDevice(String sn, JSONObject device) {
        JSONObject g = gateways.get(sn);
        if (g == null) return null;
        JSONObject old = find(g.getJSONArray("devices"), device.getString("id"));
        if (old != null) return old;
        g.getJSONArray("devices").add(device);
        touch(sn);
        return device;
    }

    // ---------------------------------------------------------------- tokens and users

    synchronized JSONObject userByToken(String token) {
        JSONObject t = accessTokens.get(token);
        if (t == null || t.getLongValue("expiresAt") < System.currentTimeMillis()) return null;
        return users.get(t.getString("userId"));
    }

    private JSONObject issueToken(JSONObject user) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        JSONObject t = new JSONObject();
        t.put("userId", user.getString("id"));
        t.put("expiresAt", System.currentTimeMillis() + tokenLifetime * 1000);
        accessTokens.put(access, t);
        refreshTokens.put(refresh, user.getString("id"));
        JSONObject token = new JSONObject(true);
        token.put("access_token", access);
        token.put("refresh_token", refresh);
        token.put("token_type", "bearer");
        token.put("expires_in", tokenLifetime);
        token.put("scope", "app");
        token.put("auth_type", "sms");
        token.put("default_pwd", false);
        return token;
    }

    private void revokeTokens(String userId) {
        accessTokens.values().removeIf(t -> userId.equals(t.getString("userId")));
        refreshTokens.values().removeIf(userId::equals);
    }

    private JSONObject loginAnswer(JSONObject user) {
        JSONObject data = new JSONObject(true);
        data.put("token", issueToken(user));
        data.put("userInfo", userInfo(user));
        return data;
    }

    /** The account as the app stores it (UserInfo). */
    private JSONObject userInfo(JSONObject user) {
        JSONObject info = new JSONObject(true);
        for (String key : new String[]{"id", "phone", "homeId", "wxOpenId", "wxPush", "systemPush", "deviceStatus",
                "sceneStatus", "disturbStatus", "disturbStart", "disturbEnd", "productPush"}) {
            info.put(key, user.get(key));
        }
        JSONArray homeList = new JSONArray();
        for (JSONObject home : homes.values()) {
            JSONObject member = member(home, user.getString("id"));
            if (member == null) continue;
            JSONObject h = new JSONObject(true);
            h.put("homeId", home.getString("homeId"));
            h.put("homeName", home.getString("homeName"));
            h.put("hostPort", home.getString("hostPort"));
            h.put("userType", member.getIntValue("userType"));
            h.put("termOfValidity", home.getIntValue("termOfValidity"));
            h.put("snCodeMap", snCodeMap(home));
            homeList.add(h);
        }
        info.put("homeList", homeList);
        JSONObject home = currentHome(user);
        if (home != null && !home.getJSONArray("snCodes").isEmpty()) {
            info.put("gatewaySnCode", md5(home.getJSONArray("snCodes").getString(0)).toUpperCase());
        }
        return info;
    }

    private JSONObject snCodeMap(JSONObject home) {
        JSONObject map = new JSONObject(true);
        for (Object sn : home.getJSONArray("snCodes")) {
            JSONObject g = gateways.get((String) sn);
            if (g == null) continue;
            JSONObject entry = new JSONObject(true);
            entry.put("name", g.getString("name"));
            entry.put("updateTime", g.getLongValue("updateTime"));
            entry.put("online", g.getBooleanValue("online"));
            map.put((String) sn, entry);
        }
        return map;
    }

    private void checkCode(String phone, String code, String what) {
        JSONObject sms = smsCodes.get(phone);
        if (phone == null || code == null || sms == null || !code.equals(sms.getString("code"))
                || System.currentTimeMillis() - sms.getLongValue("time") > SMS_VALID_MS) {
            throw new Fail(CloudServer.ERROR, what + "验证码错误或已过期");
        }
    }

    private JSONObject newUser(String phone) {
        JSONObject u = new JSONObject(true);
        u.put("id", UUID.randomUUID().toString().replace("-", ""));
        u.put("phone", phone);
        u.put("homeId", "");
        u.put("wxOpenId", "");
        u.put("wxFollow", false);
        u.put("wxPush", false);
        u.put("systemPush", false);
        u.put("deviceStatus", false);
        u.put("sceneStatus", false);
        u.put("disturbStatus", false);
        u.put("disturbStart", "22:00");
        u.put("disturbEnd", "07:00");
        u.put("productPush", new JSONObject());
        users.put(u.getString("id"), u);
        return u;
    }

    private JSONObject userByOpenId(String openId) {
        for (JSONObject u : users.values()) {
            if (openId.equals(u.getString("wxOpenId"))) return u;
        }
        return null;
    }

    /** The stand-in's messaging-app account for an OAuth code: the same code, the same account. */
    private static String openId(String wxCode) {
        // The code is never exchanged with the messaging service or marked as used, so any
        // non-empty code passes here and can be used again. A real OAuth authorization code is
        // checked by its provider and works only once.
        return "wx_" + wxCode;
    }

    // ---------------------------------------------------------------- account calls

    Object sendSms(Call c) {
        String phone = c.body.getString("phone");
        if (phone == null || !phone.matches("1\\d{10}")) throw new Fail(CloudServer.ERROR, "手机号格式不正确");
        JSONObject sms = new JSONObject();
        sms.put("code", String.format("%06d", random.nextInt(1000000)));
        sms.put("type", c.body.getString("dataType"));
        sms.put("time", System.currentTimeMillis());
        smsCodes.put(phone, sms);
        return null;
    }

    Object checkSms(Call c) {
        checkCode(c.body.getString("phone"), c.body.getString("code"), "");
        return null;
    }

    Object login(Call c) {
        String phone = c.body.getString("phone");
        checkCode(phone, c.body.getString("code"), "");
        JSONObject user = userByPhone(phone);
        if (c.body.getBooleanValue("register")) {
            if (user != null) throw new Fail(CloudServer.PHONE_EXIST, "该手机号已注册，请直接登录");
            user = newUser(phone);
        } else if (user == null) {
            throw new Fail(CloudServer.ERROR, "该手机号未注册，请先注册");
        }
        smsCodes.remove(phone);
        return loginAnswer(user);
    }

    Object wxLogin(Call c) {
        String wxCode = c.body.getString("wxCode");
        if (wxCode == null || wxCode.isEmpty()) throw new Fail(CloudServer.ERROR, "微信授权失败");
        String openId = openId(wxCode);
        String phone = c.body.getString("phone");
        if (phone == null || phone.isEmpty()) {
            JSONObject user = userByOpenId(openId);
            if (user == null) throw new Fail(CloudServer.WX_UNBIND, "微信未绑定手机号");
            return loginAnswer(user);
        }
        checkCode(phone, c.body.getString("code"), "");
        JSONObject user = userByPhone(phone);
        if (user == null) user = newUser(phone);
        user.put("wxOpenId", openId);
        smsCodes.remove(phone);
        return loginAnswer(user);
    }

    Object refreshToken(Call c) {
        String userId = refreshTokens.remove(c.body.getString("refreshToken"));
        JSONObject user = userId != null ? users.get(userId) : null;
        if (user == null) throw new Fail(CloudServer.BAD_TOKEN, "登录已失效，请重新登录");
        return issueToken(user);
    }

    Object logout(Call c) {
        revokeTokens(c.user.getString("id"));
        return null;
    }

    Object userInfo(Call c) {
        return userInfo(c.user);
    }

    Object modifyPhone(Call c) {
        JSONObject user = c.user;
        String phone = c.body.getString("phone");
        JSONObject other = userByPhone(phone);
        if (other != null && other != user) throw new Fail(CloudServer.PHONE_EXIST, "该手机号已被其他账号使用");
        String code = c.body.getString("code");
        if (code == null) {
            // local confirm of a phone change that passed review
            if (!phone.equals(approvedPhones.remove(user.getString("id")))) {
                throw new Fail(CloudServer.ERROR, "没有已通过审核的手机号变更");
            }
        } else {
            checkCode(phone, code, "新手机");
            if (c.body.containsKey("oldPhone")) {
                checkCode(c.body.getString("oldPhone"), c.body.getString("oldCode"), "原手机");
            } else if (c.body.containsKey("snCode")) {
                JSONObject home = currentHome(user);
                JSONObject member = home != null ? member(home, user.getString("id")) : null;
                if (member == null || member.getIntValue("userType") != 1
                        || !home.getJSONArray("snCodes").contains(c.body.getString("snCode"))) {
                    throw new Fail(CloudServer.ERROR, "网关SN码不正确");
                }
            } else {
                // no proof of the old phone: the change goes to review, which the stand-in passes
                approvedPhones.put(user.getString("id"), phone);
                return null;
            }
        }
        user.put("phone", phone);
        return userInfo(user);
    }

    Object cleanUser(Call c) {
        checkCode(c.user.getString("phone"), c.body.getString("code"), "");
        String id = c.user.getString("id");
        for (JSONObject home : new ArrayList<>(homes.values())) {
            JSONObject member = member(home, id);
            if (member == null) continue;
            if (member.getIntValue("userType") == 1) dissolve(home);
            else home.getJSONObject("members").remove(id);
        }
        revokeTokens(id);
        users.remove(id);
        messages.removeIf(m -> id.equals(m.getString("userId")));
        return null;
    }

    Object bindWx(Call c) {
        String openId = openId(c.body.getString("code"));
        JSONObject other = userByOpenId(openId);
        if (other != null && other != c.user) throw new Fail(CloudServer.ERROR, "该微信已绑定其他账号");
        c.user.put("wxOpenId", openId);
        return userInfo(c.user);
    }

    Object unbindWx(Call c) {
        c.user.put("wxOpenId", "");
        c.user.put("wxPush", false);
        return userInfo(c.user);
    }

    Object wxFollow(Call c) {
        return c.user.getBooleanValue("wxFollow");
    }

    synchronized boolean follow(String userId) {
        JSONObject u = userId != null ? users.get(userId) : null;
        if (u != null) u.put("wxFollow", true);
        return u != null;
    }

    Object wxQrcode(Call c) {
        JSONObject data = new JSONObject(true);
        data.put("url", c.baseUrl + "/wx/follow?user=" + c.user.getString("id"));
        data.put("expire_seconds", 600);
        return data;
    }

    Object noticeSet(Call c) {
        JSONObject p = c.body;
        JSONObject u = c.user;
        boolean status = p.getBooleanValue("status");
        String source = String.valueOf(p.getString("source"));
        switch (source) {
            case "wxPush":
                u.put("wxPush", status);
                break;
            case "system":
                u.put("systemPush", status);
                break;
            case "productAll":
                u.put("deviceStatus", status);
                break;
            case "sceneAll":
                u.put("sceneStatus", status);
                break;
            case "disturb":
                u.put("disturbStatus", status);
                break;
            case "disturbTime":
                u.put("disturbStart", p.getString("disturbStart"));
                u.put("disturbEnd", p.getString("disturbEnd"));
                break;
            case "product":
                u.getJSONObject("productPush").put(p.getString("id"), status);
                break;
            case "device":
            case "control":
            case "scene":
                JSONObject g = gatewayOf(u, p.getString("snCode"));
                JSONObject item = find(g.getJSONArray(source + "s"), p.getString("id"));
                if (item == null) throw new Fail(CloudServer.ERROR, "对象不存在");
                item.put("disablePush", status);
                break;
            default:
                throw new Fail(CloudServer.ERROR, "未知的设置项");
        }
        return null;
    }

    // ---------------------------------------------------------------- homes and members

    private JSONObject currentHome(JSONObject user) {
        JSONObject home = homes.get(user.getString("homeId"));
        return home != null && member(home, user.getString("id")) != null ? home : null;
    }

    private static JSONObject member(JSONObject home, String userId) {
        return home.getJSONObject("members").getJSONObject(userId);
    }

    private JSONObject homeOf(JSONObject user) {
        JSONObject home = currentHome(user);
        if (home == null) throw new Fail(CloudServer.ERROR, "您目前没有默认组织");
        return home;
    }

    private JSONObject managedHome(JSONObject user, String homeId) {
        JSONObject home = homes.get(homeId);
        JSONObject member = home != null ? member(home, user.getString("id")) : null;
        if (member == null) throw new Fail(CloudServer.ERROR, "组织不存在");
        if (member.getIntValue("userType") != 1) throw new Fail(CloudServer.ERROR, "只有管理员可以操作");
        return home;
    }

    private boolean isManager(JSONObject home, String userId) {
        JSONObject m = member(home, userId);
        return m != null && m.getIntValue("userType") == 1;
    }

    Object createHome(Call c) {
        String sn = c.body.getString("snCode");
        if (sn == null || sn.isEmpty()) throw new Fail(CloudServer.ERROR, "网关SN码为空");
        JSONObject g = gateways.get(sn);
        if (g != null && homes.containsKey(g.getString("homeId"))) throw new Fail(CloudServer.ERROR, "该网关已被绑定");
        JSONObject home;
        String homeId = c.body.getString("homeId");
        if (c.body.getBooleanValue("newHome") || homeId == null || homeId.isEmpty()) {
            String name = c.body.getString("homeName");
            if (name == null || name.trim().isEmpty()) throw new Fail(CloudServer.ERROR, "请输入组织名称");
            home = new JSONObject(true);
            home.put("homeId", "H" + (nextId++));
            home.put("homeName", name);
            home.put("termOfValidity", 0);
            home.put("snCodes", new JSONArray());
            JSONObject members = new JSONObject(true);
            JSONObject manager = new JSONObject();
            manager.put("userType", 1);
            manager.put("gateway", new JSONObject());
            members.put(c.user.getString("id"), manager);
            home.put("members", members);
            homes.put(home.getString("homeId"), home);
        } else {
            home = managedHome(c.user, homeId);
        }
        home.put("hostPort", c.body.getString("hostPort"));
        if (g == null) {
            g = new JSONObject(true);
            g.put("sn", sn);
            g.put("name", "网关" + sn.substring(Math.max(0, sn.length() - 4)));
            g.put("online", true);
            for (String list : new String[]{"areas", "labels", "devices", "controls", "scenes", "smarts", "timers"}) {
                g.put(list, new JSONArray());
            }
            gateways.put(sn, g);
        }
        g.put("homeId", home.getString("homeId"));
        home.getJSONArray("snCodes").add(sn);
        touch(sn);
        if (currentHome(c.user) == null) c.user.put("homeId", home.getString("homeId"));
        return userInfo(c.user);
    }

    Object updateHome(Call c) {
        JSONObject home = managedHome(c.user, c.body.getString("homeId"));
        String name = c.body.getString("homeName");
        if (name == null || name.trim().isEmpty()) throw new Fail(CloudServer.ERROR, "请输入组织名称");
        home.put("homeName", name);
        return userInfo(c.user);
    }

    Object cleanHome(Call c) {
        String id = c.user.getString("id");
        JSONObject home = homes.get(c.body.getString("homeId"));
        if (home == null || member(home, id) == null) throw new Fail(CloudServer.ERROR, "组织不存在");
        if (isManager(home, id)) dissolve(home);
        else leave(home, id);
        return userInfo(c.user);
    }

    private void dissolve(JSONObject home) {
        homes.remove(home.getString("homeId"));
        for (Object sn : home.getJSONArray("snCodes")) {
            JSONObject g = gateways.get((String) sn);
            if (g != null) g.remove("homeId");
        }
        for (String userId : home.getJSONObject("members").keySet()) {
            JSONObject u = users.get(userId);
            if (u != null && home.getString("homeId").equals(u.getString("homeId"))) u.put("homeId", firstHome(userId));
        }
    }

    private void leave(JSONObject home, String userId) {
        home.getJSONObject("members").remove(userId);
        JSONObject u = users.get(userId);
        if (u != null && home.getString("homeId").equals(u.getString("homeId"))) u.put("homeId", firstHome(userId));
    }

    private String firstHome(String userId) {
        for (JSONObject home : homes.values()) {
            if (member(home, userId) != null) return home.getString("homeId");
        }
        return "";
    }

    Object bindHome(Call c) {
        JSONObject home = homes.get(c.body.getString("homeId"));
        if (home == null || member(home, c.user.getString("id")) == null) throw new Fail(CloudServer.ERROR, "组织不存在");
        c.user.put("homeId", home.getString("homeId"));
        return userInfo(c.user);
    }

    Object members(Call c) {
        JSONObject home = homeOf(c.user);
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Object> e : home.getJSONObject("members").entrySet()) {
            if (e.getKey().equals(c.user.getString("id"))) continue;
            JSONObject u = users.get(e.getKey());
            if (u == null) continue;
            JSONObject m = (JSONObject) e.getValue();
            JSONObject info = new JSONObject(true);
            info.put("id", e.getKey());
            info.put("phone", u.getString("phone"));
            info.put("userType", m.getIntValue("userType"));
            info.put("gateway", m.getJSONObject("gateway"));
            list.add(info);
        }
        return list;
    }

    Object removeMember(Call c) {
        JSONObject home = homeOf(c.user);
        String callerId = c.user.getString("id");
        String id = c.body.getString("id");
        JSONObject target = member(home, id);
        if (target == null) throw new Fail(CloudServer.ERROR, "成员不存在");
        if (!callerId.equals(id) && !isManager(home, callerId)) throw new Fail(CloudServer.ERROR, "只有管理员可以操作");
        JSONObject gateway = c.body.getJSONObject("gateway");
        if (gateway == null) {
            if (target.getIntValue("userType") == 1) throw new Fail(CloudServer.ERROR, "不能移除管理员");
            leave(home, id);
            return null;
        }
        for (String sn : gateway.keySet()) {
            if (!home.getJSONArray("snCodes").contains(sn)) continue;
            JSONObject sel = gateway.getJSONObject(sn);
            for (String kind : new String[]{"device", "control", "scene"}) {
                JSONArray ids = sel.getJSONArray(kind + "Ids");
                if (ids == null) continue;
                if (target.getIntValue("userType") == 1) {
                    // a manager giving up an object removes it from the home
                    JSONArray items = gateways.get(sn).getJSONArray(kind + "s");
                    items.removeIf(o -> ids.contains(((JSONObject) o).getString("id")));
                    for (Object m : home.getJSONObject("members").values()) {
                        JSONObject perms = ((JSONObject) m).getJSONObject("gateway").getJSONObject(sn);
                        if (perms != null && perms.getJSONArray(kind + "Ids") != null) {
                            perms.getJSONArray(kind + "Ids").removeAll(ids);
                        }
                    }
                } else {
                    JSONObject perms = target.getJSONObject("gateway").getJSONObject(sn);
                    if (perms != null && perms.getJSONArray(kind + "Ids") != null) perms.getJSONArray(kind + "Ids").removeAll(ids);
                }
            }
            touch(sn);
        }
        return null;
    }

    Object share(Call c) {
        JSONObject home = homeOf(c.user);
        JSONObject gateway = c.body.getJSONObject("gateway");
        if (gateway == null || gateway.isEmpty()) throw new Fail(CloudServer.ERROR, "请选择要分享的内容");
        String code;
        do {
            code = String.format("%08d", random.nextInt(100000000));
        } while (shares.containsKey(code));
        JSONObject share = new JSONObject();
        share.put("homeId", home.getString("homeId"));
        share.put("gateway", gateway);
        share.put("until", System.currentTimeMillis() + 30 * 60 * 1000L);
        shares.put(code, share);
        return code;
    }

    Object shareConfirm(Call c) {
        JSONObject share = shares.get(c.body.getString("code"));
        if (share == null || share.getLongValue("until") < System.currentTimeMillis()) {
            throw new Fail(CloudServer.ERROR, "分享码无效或已过期");
        }
        JSONObject home = homes.get(share.getString("homeId"));
        if (home == null) throw new Fail(CloudServer.ERROR, "组织不存在");
        String id = c.user.getString("id");
        JSONObject member = member(home, id);
        if (member == null) {
            member = new JSONObject();
            member.put("userType", 2);
            member.put("gateway", new JSONObject());
            home.getJSONObject("members").put(id, member);
        }
        if (member.getIntValue("userType") != 1) {
            JSONObject shared = share.getJSONObject("gateway");
            for (String sn : shared.keySet()) {
                JSONObject perms = member.getJSONObject("gateway").getJSONObject(sn);
                if (perms == null) {
                    perms = new JSONObject();
                    member.getJSONObject("gateway").put(sn, perms);
                }
                for (String kind : new String[]{"deviceIds", "controlIds", "sceneIds"}) {
                    JSONArray ids = perms.getJSONArray(kind);
                    if (ids == null) {
                        ids = new JSONArray();
                        perms.put(kind, ids);
                    }
                    JSONArray add = shared.getJSONObject(sn).getJSONArray(kind);
                    if (add != null) for (Object o : add) if (!ids.contains(o)) ids.add(o);
                }
                touch(sn);
            }
        }
        if (currentHome(c.user) == null) c.user.put("homeId", home.getString("homeId"));
        return home.getString("homeName");
    }

    // ---------------------------------------------------------------- home data

    /** A gateway of the caller's current home; the sn must be given when the home has several. */
    private JSONObject gatewayOf(JSONObject user, String sn) {
        JSONObject home = homeOf(user);
        JSONArray sns = home.getJSONArray("snCodes");
        if ((sn == null || sn.isEmpty()) && sns.size() == 1) sn = sns.getString(0);
        if (sn == null || !sns.contains(sn) || !gateways.containsKey(sn)) throw new Fail(CloudServer.ERROR, "网关不存在");
        return gateways.get(sn);
    }

    /** The gateway of the caller's home that holds an object with this id in list. */
    private JSONObject gatewayHolding(JSONObject user, String sn, String list, String id) {
        if (sn != null && !sn.isEmpty()) return gatewayOf(user, sn);
        for (Object s : homeOf(user).getJSONArray("snCodes")) {
            JSONObject g = gateways.get((String) s);
            if (g != null && find(g.getJSONArray(list), id) != null) return g;
        }
        throw new Fail(CloudServer.ERROR, "对象不存在");
    }

    /** The objects of kind ("device", "control", "scene") on gateway g that the caller may see. */
    private JSONArray visible(JSONObject user, JSONObject g, String kind) {
        JSONObject home = homeOf(user);
        JSONObject member = member(home, user.getString("id"));
        JSONArray all = g.getJSONArray(kind + "s");
        JSONArray out = new JSONArray();
        JSONObject perms = member.getJSONObject("gateway").getJSONObject(g.getString("sn"));
        JSONArray allowed = perms != null ? perms.getJSONArray(kind + "Ids") : null;
        for (Object o : all) {
            JSONObject item = (JSONObject) o;
            if (member.getIntValue("userType") == 1 || (allowed != null && allowed.contains(item.getString("id")))) {
                out.add(withSn(item, g));
            }
        }
        return out;
    }

    private static JSONObject withSn(JSONObject item, JSONObject g) {
        JSONObject copy = item.clone();
        copy.put("snCode", g.getString("sn"));
        return copy;
    }

    private JSONArray ofHome(JSONObject user, String list) {
        JSONArray out = new JSONArray();
        JSONObject home = currentHome(user);
        if (home == null) return out;
        for (Object sn : home.getJSONArray("snCodes")) {
            JSONObject g = gateways.get((String) sn);
            if (g != null) for (Object o : g.getJSONArray(list)) out.add(withSn((JSONObject) o, g));
        }
        return out;
    }

    Object gatewaySync(Call c) {
        JSONObject data = new JSONObject(true);
        data.put("time", now());
        JSONObject home = currentHome(c.user);
        data.put("homeId", home != null ? home.getString("homeId") : "");
        data.put("snCodeMap", home != null ? snCodeMap(home) : new JSONObject());
        return data;
    }

    Object refreshData(Call c) {
        JSONObject data = new JSONObject(true);
        JSONObject home = currentHome(c.user);
        if (home == null) return data;
        for (Object sn : home.getJSONArray("snCodes")) {
            JSONObject g = gateways.get((String) sn);
            if (g == null) continue;
            JSONObject states = new JSONObject(true);
            for (Object d : visible(c.user, g, "device")) {
                states.put(((JSONObject) d).getString("id"), ((JSONObject) d).getIntValue("state"));
            }
            data.put((String) sn, states);
        }
        return data;
    }

    Object areas(Call c) {
        return ofHome(c.user, "areas");
    }

    Object labels(Call c) {
        return ofHome(c.user, "labels");
    }

    Object devices(Call c) {
        JSONObject g = gatewayOf(c.user, c.body.getString("snCode"));
        JSONArray devices = visible(c.user, g, "device");
        JSONArray ids = c.body.getJSONArray("ids");
        if (ids != null) devices.removeIf(d -> !ids.contains(((JSONObject) d).getString("id")));
        return devices;
    }

    Object bindDevice(Call c) {
        JSONObject g = gatewayOf(c.user, c.body.getString("snCode"));
        String id = c.body.getString("id");
        // the gateway registered the devices it found (addDevice)
        if (find(g.getJSONArray("devices"), id) == null) throw new Fail(CloudServer.ERROR, "设备不存在");
        JSONObject member = member(homeOf(c.user), c.user.getString("id"));
        if (member.getIntValue("userType") != 1) {
            JSONObject perms = member.getJSONObject("gateway").getJSONObject(g.getString("sn"));
            if (perms == null) {
                perms = new JSONObject();
                member.getJSONObject("gateway").put(g.getString("sn"), perms);
            }
            JSONArray ids = perms.getJSONArray("deviceIds");
            if (ids == null) {
                ids = new JSONArray();
                perms.put("deviceIds", ids);
            }
            if (!ids.contains(id)) ids.add(id);
        }
        touch(g.getString("sn"));
        return null;
    }

    Object controls(Call c) {
        return visible(c.user, gatewayOf(c.user, c.body.getString("snCode")), "control");
    }

    Object saveControl(Call c) {
        JSONObject dto = c.body;
        JSONObject g = gatewayOf(c.user, dto.getString("snCode"));
        if (!isManager(homeOf(c.user), c.user.getString("id"))) throw new Fail(CloudServer.ERROR, "只有管理员可以操作");
        JSONArray list = g.getJSONArray("controls");
        JSONObject control = find(list, dto.getString("id"));
        if (control == null) {
            control = new JSONObject(true);
            control.put("id", "C" + (nextId++));
            control.put("orderWeight", list.size() + 1);
            list.add(control);
        }
        for (String key : new String[]{"name", "modularTypeId", "areaId", "productId", "userDeviceIds", "properties", "propertyMap"}) {
            if (dto.containsKey(key)) control.put(key, dto.get(key));
        }
        touch(g.getString("sn"));
        return control.getString("id");
    }

    Object deleteControl(Call c) {
        JSONObject g = gatewayHolding(c.user, c.body.getString("snCode"), "controls", c.body.getString("id"));
        if (!isManager(homeOf(c.user), c.user.getString("id"))) throw new Fail(CloudServer.ERROR, "只有管理员可以操作");
        JSONObject control = find(g.getJSONArray("controls"), c.body.getString("id"));
        if (control == null) throw new Fail(CloudServer.ERROR, "群组不存在");
        JSONArray devices = control.getJSONArray("userDeviceIds");
        String password = c.body.getString("password");
        if (devices != null && !devices.isEmpty() && (password == null || password.isEmpty())) {
            throw new Fail(CloudServer.CONTROL_CONFIRM, "该群组内还有设备，确认删除吗？");
        }
        g.getJSONArray("controls").remove(control);
        touch(g.getString("sn"));
        return null;
    }

    Object orderControl(Call c) {
        JSONArray ids = c.body.getJSONArray("ids");
        if (ids == null) throw new Fail(CloudServer.ERROR, "参数错误");
        for (int i = 0; i < ids.size(); i++) {
            String[] idSn = ids.getString(i).split("\\|");
            JSONObject g = gatewayHolding(c.user, idSn.length > 1 ? idSn[1] : null, "controls", idSn[0]);
            find(g.getJSONArray("controls"), idSn[0]).put("orderWeight", i + 1);
            touch(g.getString("sn"));
        }
        return null;
    }

    Object scenes(Call c) {
        return visible(c.user, gatewayOf(c.user, c.body.getString("snCode")), "scene");
    }

    Object smarts(Call c) {
        return ofHome(c.user, "smarts");
    }

    Object smartStatus(Call c) {
        smart(c).put("status", c.body.getBooleanValue("status"));
        return null;
    }

    Object deleteSmart(Call c) {
        JSONObject g = gatewayHolding(c.user, c.body.getString("snCode"), "smarts", c.body.getString("id"));
        g.getJSONArray("smarts").remove(smart(c));
        return null;
    }

    Object executeSmart(Call c) {
        // Running an automation here changes no device and sends nothing to the gateway; it only
        // appends a message for the caller. A real run would carry out the automation's actions.
        JSONObject smart = smart(c);
        // a scene message: the message centre lists automations' runs under its scene row
        JSONObject m = new JSONObject(true);
        m.put("id", "M" + (nextId++));
        m.put("userId", c.user.getString("id"));
        m.put("messageType", 1);
        m.put("contentType", 0);
        m.put("businessType", 0);
        m.put("snCode", gatewayHolding(c.user, c.body.getString("snCode"), "smarts", smart.getString("id")).getString("sn"));
        m.put("deviceTarget", "scene");
        m.put("deviceTargetValue", smart.getString("id"));
        m.put("title", "自动化执行");
        m.put("body", smart.getString("name") + "已执行");
        m.put("created", now());
        m.put("modified", now());
        m.put("alreadyRead", false);
        m.put("readTime", 0);
        m.put("pushType", "scene");
        messages.add(m);
        return null;
    }

    private JSONObject smart(Call c) {
        String id = c.body.getString("id");
        JSONObject g = gatewayHolding(c.user, c.body.getString("snCode"), "smarts", id);
        JSONObject smart = find(g.getJSONArray("smarts"), id);
        if (smart == null) throw new Fail(CloudServer.ERROR, "自动化不存在");
        return smart;
    }

    Object timers(Call c) {
        String source = c.body.getString("source");
        String sourceId = c.body.getString("sourceId");
        String sn = c.body.getString("snCode");
        JSONArray out = new JSONArray();
        for (Object o : ofHome(c.user, "timers")) {
            JSONObject t = (JSONObject) o;
            if (sn != null && !sn.isEmpty() && !sn.equals(t.getString("snCode"))) continue;
            if (source != null && !source.isEmpty() && !source.equals(t.getString("source"))) continue;
            if (sourceId != null && !sourceId.isEmpty() && !sourceId.equals(t.getString("sourceId"))) continue;
            out.add(t);
        }
        return out;
    }

    Object saveTimer(Call c) {
        JSONObject dto = c.body;
        JSONObject g = gatewayOf(c.user, dto.getString("snCode"));
        JSONArray list = g.getJSONArray("timers");
        String id = dto.getString("id");
        JSONObject timer = id == null || id.startsWith("temp") ? null : find(list, id);
        boolean added = timer == null;
        if (added) {
            timer = new JSONObject(true);
            timer.put("id", "T" + (nextId++));
            list.add(timer);
        }
        for (String key : new String[]{"name", "source", "sourceId", "start", "end", "frequency", "cron", "stop",
                "year", "properties", "groups", "zigBeeBody", "content"}) {
            if (dto.containsKey(key)) timer.put(key, dto.get(key));
        }
        timer.put("userId", c.user.getString("id"));
        notice(g, added ? "ADD" : "UPDATE", timer);
        return timer.getString("id");
    }

    Object timerStatus(Call c) {
        JSONObject t = timer(c);
        t.put("stop", c.body.getBooleanValue("stop"));
        notice(gatewayOf(c.user, c.body.getString("snCode")), "UPDATE", t);
        return null;
    }

    Object deleteTimer(Call c) {
        JSONObject t = timer(c);
        JSONObject g = gatewayOf(c.user, c.body.getString("snCode"));
        g.getJSONArray("timers").remove(t);
        notice(g, "DELETE", t);
        return null;
    }

    /** The scheduler notice of a timer change: the app's open timer list of that source refetches. */
    private void notice(JSONObject g, String type, JSONObject timer) {
        if (schedulerNotice != null) {
            schedulerNotice.send(g.getString("homeId"), g.getString("sn"), type, timer.getString("source"), timer.getString("sourceId"));
        }
    }

    private JSONObject timer(Call c) {
        JSONObject g = gatewayOf(c.user, c.body.getString("snCode"));
        JSONObject t = find(g.getJSONArray("timers"), c.body.getString("id"));
        if (t == null) throw new Fail(CloudServer.ERROR, "定时不存在");
        return t;
    }

    // ---------------------------------------------------------------- messages

    Object messages(Call c) {
        JSONObject p = c.body;
        int type = p.containsKey("messageType") ? p.getIntValue("messageType") : -1;
        JSONArray out = new JSONArray();
        for (JSONObject m : messages) {
            if (!c.user.getString("id").equals(m.getString("userId"))) continue;
            if (type >= 0 && m.getIntValue("messageType") != type) continue;
            if (p.getString("id") != null && !p.getString("id").equals(m.getString("id"))) continue;
            String target = p.getString("deviceTarget"), value = p.getString("deviceTargetValue");
            if ("product".equals(target)) {
                // a product list: the messages of the products of that product type
                String productType = productType(m.getString("productId"));
                if (productType == null || value != null && !value.equals(productType)) continue;
            } else {
                if (target != null && !target.equals(m.getString("deviceTarget"))) continue;
                if (value != null && !value.equals(m.getString("deviceTargetValue"))) continue;
            }
            JSONObject copy = m.clone();
            copy.remove("userId");
            out.add(copy);
        }
        return out;
    }

    /** The type of a product, as the product catalogue the app ships groups them; null if unknown. */
    private String productType(String productId) {
        if (productTypes == null) {
            productTypes = new HashMap<>();
            try {
                String dir = "app/src/main/assets/json/";
                JSONObject terminal = readJson(new File(dir + "terminalProduct.json"));
                JSONObject zigBee = readJson(new File(dir + "zigbeeProducts.json"));
                for (JSONObject types : new JSONObject[]{terminal, zigBee.getJSONObject("products")}) {
                    for (String type : types.keySet()) {
                        JSONObject children = types.getJSONObject(type).getJSONObject("productChildren");
                        if (children != null) for (String id : children.keySet()) productTypes.put(id, type);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the product catalogue", e);
            }
        }
        return productId != null ? productTypes.get(productId) : null;
    }

    Object readMessages(Call c) {
        JSONArray ids = c.body.getJSONArray("ids");
        for (JSONObject m : messages) {
            if (ids != null && ids.contains(m.getString("id")) && c.user.getString("id").equals(m.getString("userId"))) {
                m.put("alreadyRead", true);
                m.put("readTime", now());
                m.put("modified", now());
            }
        }
        return null;
    }

    Object deleteMessages(Call c) {
        JSONArray ids = c.body.getJSONArray("ids");
        messages.removeIf(m -> ids != null && ids.contains(m.getString("id")) && c.user.getString("id").equals(m.getString("userId")));
        return null;
    }

    // ---------------------------------------------------------------- update and files

    synchronized JSONObject appUpdate(JSONObject body, String baseUrl) {
        // no newer version than the caller's: the server answers with an error ("already latest")
        if (body.getIntValue("version") >= app.getIntValue("version")) return null;
        JSONObject data = new JSONObject(true);
        data.put("appUrl", baseUrl + "/download/app.apk");
        data.put("appDesc", app.getString("appDesc"));
        data.put("version", app.getIntValue("version"));
        data.put("appVersion", app.getString("appVersion"));
        data.put("fileMd5", md5(apkBytes()));
        data.put("updateApp", app.getBooleanValue("updateApp"));
        return data;
    }

    /** Publishes another app version to the update check. */
    public synchronized void setAppVersion(int version, boolean force) {
        app.put("version", version);
        app.put("updateApp", force);
        apk = null;
    }

    /** The update download: a real package when aapt2 is at hand, else a small archive standing in for it. */
    synchronized byte[] apkBytes() {
        if (apk == null) {
            apk = realApk();
        }
        if (apk == null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    zip.putNextEntry(new ZipEntry("README.txt"));
                    zip.write(("stand-in update " + app.getString("appVersion") + "\n").getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
                apk = bytes.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return apk;
    }

    /**
     * With aapt2 at hand, a real package of the app's name and the published version, so that the
     * app's check of the download (package, version name and code, MD5) can read it; else null.
     */
    private byte[] realApk() {
        try {
            java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("standin-apk");
            java.nio.file.Path manifest = dir.resolve("AndroidManifest.xml");
            java.nio.file.Path out = dir.resolve("app.apk");
            // The package built from this manifest holds no code or resources. It can be read for
            // its package name, version name, version code and MD5, but it holds nothing the app
            // could run if installed.
            java.nio.file.Files.write(manifest, ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"com.solrarix.iot.homepro\" android:versionCode=\"" + app.getIntValue("version")
                    + "\" android:versionName=\"" + app.getString("appVersion") + "\"/>").getBytes(StandardCharsets.UTF_8));
            Process p = new ProcessBuilder("aapt2", "link", "--manifest", manifest.toString(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-o", out.toString())
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            byte[] bytes = p.waitFor() == 0 ? java.nio.file.Files.readAllBytes(out) : null;
            java.nio.file.Files.deleteIfExists(out);
            java.nio.file.Files.delete(manifest);
            java.nio.file.Files.delete(dir);
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    /** A 1x1 grey PNG for icons and images. */
    static byte[] placeholderPng() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0});
            java.util.zip.Deflater d = new java.util.zip.Deflater();
            d.setInput(new byte[]{0, (byte) 0x99});
            d.finish();
            byte[] buf = new byte[64];
            int n = d.deflate(buf);
            chunk(out, "IDAT", Arrays.copyOf(buf, n));
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject find(JSONArray list, String id) {
        if (list == null || id == null) return null;
        for (Iterator<Object> it = list.iterator(); it.hasNext(); ) {
            JSONObject o = (JSONObject) it.next();
            if (id.equals(o.getString("id"))) return o;
        }
        return null;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
