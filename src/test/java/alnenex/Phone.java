package alnenex;

import alnenex.common.utils.PropertyHelper;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.digest.DigestUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A phone played by a test: signed commands over HTTP, commands over the WebSocket.
 */
public class Phone {

    public static final HttpClient HTTP = HttpClient.newHttpClient();

    public final String accessId;

    public String cookie;

    public String appKey;

    private WebSocket webSocket;

    public final BlockingQueue<String> wsReplies = new LinkedBlockingQueue<>();

    public Phone(String accessId) {
        this.accessId = accessId;
    }

    public static String base() {
        return "http://127.0.0.1:" + PropertyHelper.http_port;
    }

    /** Binds this phone's user (owner when owner is true) over the WebSocket, gives it a local account, and logs in. */
    public static Phone bound(String accessId, boolean owner) throws Exception {
        Phone phone = new Phone(accessId);
        phone.ws("bindUserDevice", new JSONObject().put("addUser", accessId).put("devicePermission", owner ? 1 : 0)
                .put("account", accessId).put("userName", accessId));
        phone.awaitUser();
        phone.ws("userSetLocalAt", new JSONObject().put("type", 0).put("localUser", accessId)
                .put("localPswd", Base64.encode("pw-" + accessId)));
        for (int i = 0; i < 50 && phone.cookie == null; i++) {
            JSONObject login = phone.login(accessId, Base64.encode("pw-" + accessId));
            if (login.getInt("code") == 1) {
                phone.cookie = login.getJSONObject("data").getString("devCookie");
                phone.appKey = login.getJSONObject("data").getString("appKey");
            } else {
                Thread.sleep(100);
            }
        }
        return phone;
    }

    private void awaitUser() throws InterruptedException {
        for (int i = 0; i < 50 && alnenex.pub.modules.sys.service.AccessIdUserIdManager.getUserId(accessId) == null; i++) {
            Thread.sleep(100);
        }
    }

    public JSONObject login(String user, String password) throws Exception {
        return call("userLoginDev", new JSONObject().put("loginType", 2).put("localUser", user).put("localPswd", password));
    }

    /** A command on /command/WeiPhoto/, signed with this phone's appKey when it has one. */
    public JSONObject call(String cmdName, Object data) throws Exception {
        return call(cmdName, data, new JSONObject());
    }

    /** As call, with more top-level fields in the body (e.g. userId). */
    public JSONObject call(String cmdName, Object data, JSONObject body) throws Exception {
        body.put("cmdName", cmdName).put("accessId", accessId).put("dtype", "1")
                .put("messageId", UUID.randomUUID().toString()).put("TimeStamp", String.valueOf(System.currentTimeMillis()))
                .put("data", data == null ? "{}" : data.toString());
        if (appKey != null) {
            body.put("sign", sign(body, appKey));
        }
        return new JSONObject(post("/command/WeiPhoto/" + cmdName + ".json", body.toString()).body());
    }

    public static String sign(JSONObject body, String key) {
        StringBuilder values = new StringBuilder();
        new TreeMap<>(body.toMap()).forEach((k, v) -> {
            if (!"sign".equals(k)) {
                values.append(v);
            }
        });
        return DigestUtil.md5Hex(values.append(key).toString());
    }

    public HttpResponse<String> post(String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base() + path)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) {
            request.header("devCookie", cookie);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /** A command over the WebSocket; its result is not sent back (replies come later, in wsReplies). */
    public void ws(String cmdName, JSONObject data) throws Exception {
        if (webSocket == null) {
            webSocket = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + PropertyHelper.http_port + "/"), new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(WebSocket ws, CharSequence text, boolean last) {
                    wsReplies.add(text.toString());
                    ws.request(1);
                    return null;
                }
            }).get(10, TimeUnit.SECONDS);
        }
        webSocket.sendText(new JSONObject().put("cmdName", cmdName).put("accessId", accessId).put("data", data.toString()).toString(), true)
                .get(10, TimeUnit.SECONDS);
    }
}
