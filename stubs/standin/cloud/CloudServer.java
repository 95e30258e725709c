/*
 * Stand-in for the app's cloud server (the HTTP API behind HttpUtil, the web pages the app opens,
 * the update check and the APK download). It runs on this machine with com.sun.net.httpserver,
 * holds users, SMS codes, tokens, homes, members, gateways, devices, controls, areas, labels,
 * scenes, automations, timers, messages and settings in memory (seeded from stubs/cloud-seed.json)
 * and answers every call with the {code, message, data} envelope. SMS codes are not sent anywhere:
 * lastSmsCode(phone) or GET /standin/sms?phone=... gives the code issued to a phone.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class CloudServer {

    /** Answer codes shared with HttpUtil.Result. */
    public static final int OK = 200;
    public static final int BAD_TOKEN = 401;
    public static final int NO_TOKEN = 4010;
    public static final int ERROR = 500;
    public static final int PHONE_EXIST = 1002;
    public static final int WX_UNBIND = 1003;
    public static final int CONTROL_CONFIRM = 7089;

    /** The API prefix; every HttpUtil call is a POST of a JSON body to API + path. */
    public static final String API = "/app/v1";

    private static volatile CloudServer current;

    private final HttpServer server;
    private final CloudState state;
    private final Map<String, Api> apis = new LinkedHashMap<>();

    interface Api {
        Object call(CloudState.Call c);
    }

    private CloudServer(int port) throws IOException {
        state = CloudState.load();
        // Binds to the loopback address only, so just clients on this machine can reach it,
        // whereas the app's real server is reached over the network.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        }));
        registerApis();
        server.createContext("/", this::handle);
    }

    public static synchronized CloudServer start(int port) {
        if (current != null) return current;
        try {
            CloudServer s = new CloudServer(port);
            s.server.start();
            current = s;
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cloud stand-in cannot listen on " + port, e);
        }
    }

    public synchronized void stop() {
        server.stop(0);
        if (current == this) current = null;
    }

    /** The running stand-in's data, for the gateway stand-in and tests. */
    public static CloudState state() {
        return current != null ? current.state : null;
    }

    /** The SMS code last issued to phone, or null. */
    public static String lastSmsCode(String phone) {
        CloudState s = state();
        return s != null ? s.lastSmsCode(phone) : null;
    }

    private void registerApis() {
        CloudState s = state;
        // account
        apis.put("/sms/send", s::sendSms);
        apis.put("/sms/check", s::checkSms);
        apis.put("/login", s::login);
        apis.put("/login/wx", s::wxLogin);
        apis.put("/token/refresh", s::refreshToken);
        apis.put("/logout", s::logout);
        apis.put("/user/info", s::userInfo);
        apis.put("/user/phone", s::modifyPhone);
        apis.put("/user/clean", s::cleanUser);
        apis.put("/wx/bind", s::bindWx);
        apis.put("/wx/unbind", s::unbindWx);
        apis.put("/wx/follow", s::wxFollow);
        apis.put("/wx/qrcode", s::wxQrcode);
        apis.put("/notice/set", s::noticeSet);
        // homes and members
        apis.put("/home/create", s::createHome);
        apis.put("/home/update", s::updateHome);
        apis.put("/home/clean", s::cleanHome);
        apis.put("/home/bind", s::bindHome);
        apis.put("/member/list", s::members);
        apis.put("/member/remove", s::removeMember);
        apis.put("/share/create", s::share);
        apis.put("/share/confirm", s::shareConfirm);
        // home data
        apis.put("/gateway/sync", s::gatewaySync);
        apis.put("/data/refresh", s::refreshData);
        apis.put("/area/list", s::areas);
        apis.put("/label/list", s::labels);
        apis.put("/device/list", s::devices);
        apis.put("/device/bind", s::bindDevice);
        apis.put("/control/list", s::controls);
        apis.put("/control/save", s::saveControl);
        apis.put("/control/delete", s::deleteControl);
        apis.put("/control/order", s::orderControl);
        apis.put("/scene/list", s::scenes);
        apis.put("/smart/list", s::smarts);
        apis.put("/smart/status", s::smartStatus);
        apis.put("/smart/delete", s::deleteSmart);
        apis.put("/smart/execute", s::executeSmart);
        apis.put("/timer/list", s::timers);
        apis.put("/timer/save", s::saveTimer);
        apis.put("/timer/status", s::timerStatus);
        apis.put("/timer/delete", s::deleteTimer);
        apis.put("/message/list", s::messages);
        apis.put("/message/read", s::readMessages);
        apis.put("/message/delete", s::deleteMessages);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(API + "/")) {
                String sub = path.substring(API.length());
                Api api = apis.get(sub);
                if (api != null) {
                    json(ex, call(api, sub, ex));
                    return;
                }
            }
            if ("/loginCheckUpdate".equals(path)) {
                JSONObject data = state.appUpdate(body(ex), baseUrl(ex));
                json(ex, data != null ? envelope(OK, "ok", data) : envelope(ERROR, "已是最新版本", null));
            } else if ("/download/app.apk".equals(path)) {
                send(ex, 200, "application/vnd.android.package-archive", state.apkBytes());
            } else if ("/standin/sms".equals(path)) {
                String phone = query(ex, "phone");
                String code = phone != null ? state.lastSmsCode(phone) : null;
                json(ex, code != null ? envelope(OK, "ok", code) : envelope(ERROR, "没有发送过验证码", null));
            } else if ("/wx/follow".equals(path)) {
                // the address in the follow QR code: opening it follows the official account
                boolean ok = state.follow(query(ex, "user"));
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>公众号</title></head><body><h1>"
                        + (ok ? "已关注" : "用户不存在") + "</h1></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/static/") || path.startsWith("/resource/")) {
                // Every path under /static/ or /resource/ gets the same 1x1 grey PNG, whatever
                // image was asked for, where the real server returns the stored file.
                send(ex, 200, "image/png", CloudState.placeholderPng());
            } else if (CloudState.PAGES.containsKey(path)) {
                // The app's web pages come back as a bare heading holding the page title and the
                // path, not the pages' real content.
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                        + CloudState.PAGES.get(path) + "</title></head><body><h1>"
                        + CloudState.PAGES.get(path) + "</h1><p>" + path + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, envelope(ERROR, "服务器错误", null));
        } finally {
            ex.close();
        }
    }

    private JSONObject call(Api api, String sub, HttpExchange ex) throws IOException {
        JSONObject body = body(ex);
        CloudState.Call c;
        synchronized (state) {
            if (CloudState.PUBLIC_APIS.contains(sub)) {
                c = new CloudState.Call(body, null, baseUrl(ex));
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.toLowerCase().startsWith("bearer ")) {
                    return envelope(NO_TOKEN, "请先登录", null);
                }
                JSONObject user = state.userByToken(auth.substring(7).trim());
                if (user == null) {
                    return envelope(BAD_TOKEN, "登录已失效，请重新登录", null);
                }
                c = new CloudState.Call(body, user, baseUrl(ex));
            }
            try {
                return envelope(OK, "操作成功", api.call(c));
            } catch (CloudState.Fail f) {
                return envelope(f.code, f.getMessage(), null);
            }
        }
    }

    static JSONObject envelope(int code, String message, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("message", message);
        o.put("data", data);
        return o;
    }

    private static String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + ex.getLocalAddress().getPort();
        return "http://" + host;
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JSONObject();
        Object o = JSON.parse(text);
        return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String part : q.split("&")) {
            int i = part.indexOf('=');
            if (i > 0 && name.equals(part.substring(0, i))) {
                return URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        byte[] bytes = JSON.toJSONString(o, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        send(ex, 200, "application/json; charset=utf-8", bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
