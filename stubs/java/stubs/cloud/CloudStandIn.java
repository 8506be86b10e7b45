// Stand-in for the maker's cloud (device sign-in and licence, reports, pushes, the box's HTTPS certificate,
// version check, log upload, WeChat media); serves on loopback only and keeps everything in memory.
package stubs.cloud;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.http.HttpUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

/**
 * Answers the paths CumeServerUrlConfig names (the box's setting cloud_url points here) with {code, info, data},
 * code 1 = ok; signed bodies carry data as Base64 JSON. Device ids are derived from the activeId, so a restarted
 * stand-in still knows a box; the RSA key pair is new at each start (the box fetches the key at each start).
 * Billing and licence: remote access of every device expired at its registration (unpaid) unless a test calls
 * setPaidUntil; "verify" and licence restores always refuse, as no licence is issued here.
 */
public class CloudStandIn {

    public static final class Device {
        public final String activeId, id, sn, name;
        public final long registered = System.currentTimeMillis();
        public volatile long paidUntil = registered;
        /** The box's HTTPS certificate and key (PEM), made at the first refresh. */
        public volatile String certificate, privateKey;

        Device(String activeId) {
            this.activeId = activeId;
            String hash = SecureUtil.md5(activeId).toUpperCase();
            id = "AN" + hash.substring(0, 14);
            sn = "SN" + hash.substring(14, 26);
            name = "私家云Box-" + sn.substring(sn.length() - 4);
        }
    }

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Device session cookie ("SESSION=...") -> deviceId; phone users' cloud cookies -> accessId. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>(), userCookies = new ConcurrentHashMap<>();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>(), pushes = new CopyOnWriteArrayList<>();
    /** Uploaded logs by originalFilename; WeChat media by media_id. */
    public final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();
    public final Map<String, byte[]> media = new ConcurrentHashMap<>();
    /** Stand-in only, for tests: the versionInfo {versionCode, versionName, updateUrl, isForce} the version check offers; null: no update. */
    public volatile JSONObject latestVersion;
    private final RSA rsa;
    public final String publicKeyPem;
    private final HttpServer server;

    private CloudStandIn(HttpServer server) {
        this.server = server;
        KeyPair pair = SecureUtil.generateKeyPair("RSA", 2048);
        rsa = new RSA(pair.getPrivate(), pair.getPublic());
        publicKeyPem = "-----BEGIN PUBLIC KEY-----\r\n" + java.util.Base64.getMimeEncoder(64, "\r\n".getBytes())
                .encodeToString(rsa.getPublicKey().getEncoded()) + "\r\n-----END PUBLIC KEY-----";
    }

    public static CloudStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CloudStandIn cloud = new CloudStandIn(server);
        server.createContext("/", cloud::handle);
        server.start();
        return cloud;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("cloud stand-in: " + start(Integer.parseInt(args[0])).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A phone user's cloud cookie, as the cloud's own sign-in would give it. */
    public String userCookie(String accessId) {
        String cookie = IdUtil.fastSimpleUUID();
        userCookies.put(cookie, accessId);
        return cookie;
    }

    /** Stand-in only, for tests: the device has paid remote access until deadTime (ms). */
    public void setPaidUntil(String deviceId, long deadTime) {
        devices.get(deviceId).paidUntil = deadTime;
    }

    private Device device(String activeId) {
        Device d = new Device(activeId);
        return devices.computeIfAbsent(d.id, k -> d);
    }

    /** The device named by activeId and deviceId, or null when they don't belong together. */
    private Device known(JSONObject data) {
        if (StrUtil.isBlank(data.optString("activeId"))) {
            return null;
        }
        Device d = device(data.getString("activeId"));
        return d.id.equals(data.optString("deviceId")) ? d : null;
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /** Encrypted with the private key: the box decrypts it with the public key it fetched. */
    private String sealed(Device d, boolean withCertificate) throws IOException {
        JSONObject info = new JSONObject().put("userDeviceInfo", new JSONObject().put("deadTime", d.paidUntil));
        if (withCertificate) {
            synchronized (d) {
                if (d.certificate == null) {
                    try {
                        // self-signed, valid for this machine's loopback names (the box's address on this machine)
                        KeyPair keys = SecureUtil.generateKeyPair("RSA", 2048);
                        X500Name name = new X500Name("CN=" + d.id.toLowerCase() + ".box");
                        long now = System.currentTimeMillis();
                        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                                new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, keys.getPublic());
                        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
                        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
                        d.certificate = pem("CERTIFICATE", der);
                        d.privateKey = pem("PRIVATE KEY", keys.getPrivate().getEncoded());
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            }
            info.put("certificate", d.certificate).put("privateKey", d.privateKey);
        }
        return rsa.encryptBase64(info.toString(), KeyType.PrivateKey);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = HttpUtil.decodeParamMap(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        byte[] raw = ex.getRequestBody().readAllBytes();
        String session = sessions.get(StrUtil.nullToEmpty(ex.getRequestHeaders().getFirst("Cookie")));
        try {
            // The access_token query parameter is never checked here, unlike WeChat's media/get,
            // which refuses a request without a valid token.
            if (path.equals("/cgi-bin/media/get")) {
                byte[] file = media.get(StrUtil.nullToEmpty(query.get("media_id")));
                send(ex, file != null ? file : "{\"errcode\":40007,\"errmsg\":\"invalid media_id\"}".getBytes(), null);
                return;
            }
            if (path.equals("/standin/userCookie")) {
                send(ex, userCookie(query.get("accessId")).getBytes(), null);
                return;
            }
            if (path.endsWith("/uploadLogs")) {
                if (session == null) {
                    answer(ex, -1000, "请先登录", null, null);
                    return;
                }
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
                for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                    if (part.contains("name=\"file\"")) {
                        String content = part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2);
                        uploads.computeIfAbsent(query.get("originalFilename"), k -> new ByteArrayOutputStream())
                                .writeBytes(content.getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
                answer(ex, 1, "ok", null, null);
                return;
            }
            JSONObject body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            if (body.opt("data") instanceof String) {
                body.put("data", new JSONObject(Base64.decodeStr(body.getString("data"))));
            }
            JSONObject data = body.optJSONObject("data", new JSONObject());
            String name = path.substring(path.lastIndexOf('/') + 1);
            Device d;
            switch (name) {
                case "allotDevice":
                    if (StrUtil.isBlank(data.optString("activeId"))) {
                        answer(ex, 1101, "activeId为空", null, null);
                        return;
                    }
                    d = device(data.getString("activeId"));
                    answer(ex, 1, "ok", new JSONObject().put("deviceId", d.id).put("serialNumber", d.sn), null);
                    return;
                case "verifyOrGetKey":
                    if (known(data) == null || !"getKey".equals(data.optString("type"))) {
                        answer(ex, 1102, "设备未获授权", null, null);
                    } else {
                        answer(ex, 1, "ok", new JSONObject().put("publicKey", publicKeyPem), null);
                    }
                    return;
                case "login":
                    d = known(data);
                    if (d == null) {
                        answer(ex, 1101, "设备不存在", null, null);
                        return;
                    }
                    String cookie = "SESSION=" + IdUtil.fastSimpleUUID();
                    sessions.put(cookie, d.id);
                    String host = server.getAddress().getAddress().getHostAddress();
                    answer(ex, 1, "ok", new JSONObject().put("dcsHost", host).put("dcsPort", server.getAddress().getPort())
                            .put("turnHost", host).put("turnPort", 3478).put("turnUser", d.id).put("turnPass", IdUtil.fastSimpleUUID())
                            .put("dcsPointName", d.id).put("qrcodeUrl", url() + "/qr?deviceId=" + d.id + "&sn=" + d.sn)
                            .put("deviceName", d.name).put("bindLimitNum", 5).put("info", sealed(d, false))
                            .put("package", new JSONObject().put("url", url() + "/pay?deviceId=" + d.id).put("packageRemindNum", 5)),
                            cookie + "; Path=/; HttpOnly");
                    return;
                case "refresh":
                    d = devices.get(data.optString("deviceId"));
                    if (d == null) {
                        answer(ex, 1101, "设备不存在", null, null);
                    } else {
                        answer(ex, 1, "ok", new JSONObject().put("info", sealed(d, true)), null);
                    }
                    return;
                case "restore":
                case "restoreUserInfo":
                case "notify":
                    answer(ex, 1103, "设备证书无效", null, null);
                    return;
                case "getLatestVersion":
                    if (latestVersion != null) {
                        answer(ex, 1109, "有新版本", new JSONObject().put("versionInfo", latestVersion), null);
                    } else {
                        answer(ex, 1, "已是最新版本", new JSONObject(), null);
                    }
                    return;
                case "verifyUserCookie":
                    String accessId = userCookies.get(data.optString("cookie"));
                    if (accessId == null) {
                        answer(ex, -1000, "cookie无效", null, null);
                    } else {
                        answer(ex, 1, "ok", new JSONObject().put("user", new JSONObject().put("userId", accessId)), null);
                    }
                    return;
                case "reportDeviceInfo.json":
                case "sendPush.json":
                    if (session == null) {
                        answer(ex, -1000, "请先登录", null, null);
                        return;
                    }
                    (name.startsWith("report") ? reports : pushes).add(body);
                    InetAddress sender = ex.getRemoteAddress().getAddress();
                    // The sender's public address; one on loopback has none.
                    answer(ex, 1, "ok", new JSONObject().put("realIp", sender.isLoopbackAddress() ? "" : sender.getHostAddress()), null);
                    return;
                default:
                    send404(ex);
            }
        } catch (RuntimeException e) {
            answer(ex, 0, "请求错误: " + e.getMessage(), null, null);
        }
    }

    private static void answer(HttpExchange ex, int code, String info, JSONObject data, String setCookie) throws IOException {
        send(ex, new JSONObject().put("code", code).put("info", info).put("data", data == null ? new JSONObject() : data)
                .toString().getBytes(StandardCharsets.UTF_8), setCookie);
    }

    private static void send(HttpExchange ex, byte[] body, String setCookie) throws IOException {
        if (setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", setCookie);
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send404(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }
}
