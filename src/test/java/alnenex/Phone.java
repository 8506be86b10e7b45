/*
 * Plays a phone in tests against a running box. It binds a user over the WebSocket, gives it a
 * local account and logs in to get a cookie and an appKey. It then sends signed JSON commands,
 * multipart uploads and signed file downloads over HTTP. Requests go to this JVM's box unless port
 * is set, and for another box deviceId should be set too for downloads. Several helpers poll with
 * short sleeps because the box finishes binding users and storing files after it has answered.
 */
package alnenex;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

    /**
     * One client shared by every Phone, used for commands, uploads, downloads and the WebSocket.
     */
    public static final HttpClient HTTP = HttpClient.newHttpClient();

    public final String accessId;

    /**
     * Null until login succeeds in bound; once set, every post sends it as the devCookie header.
     */
    public String cookie;

    /**
     * Null until login; while it is null, call sends commands unsigned.
     */
    public String appKey;

    /**
     * Opened on the first ws call and kept for the phone's lifetime.
     */
    private WebSocket webSocket;

    /**
     * Every text frame from the box lands here in arrival order, and tests take replies from it
     * themselves.
     */
    public final BlockingQueue<String> wsReplies = new LinkedBlockingQueue<>();

    /** The box's http port and deviceId when it is not this JVM's box (a SecondBox). */
    public Integer port;

    public String deviceId;

    public Phone(String accessId) {
        this.accessId = accessId;
    }

    /** A reply's data, once it is checked to be a success. */
    public static JSONObject ok(JSONObject reply) {
        // A code of 1 is success; any other code fails the assertion with the whole reply as its
        // message. The result is null when the reply has no data object.
        assertEquals(1, reply.getInt("code"), reply.toString());
        return reply.optJSONObject("data");
    }

    /** The serial of the first disk the box lists. */
    public String firstDisk() throws Exception {
        // Throws if the box lists no disk, since index 0 must exist.
        return ok(call("getDiskListInfo", null)).getJSONArray("disks").getJSONObject(0).getString("diskSN");
    }

    /** Waits until a stored file is in its at-rest format (original length + 36-byte tail); returns its id. */
    public static long atRest(long id, long length) throws Exception {
        atRest(alnenex.common.components.IocBeanManager.ioc.get(alnenex.pub.modules.files.dao.FileInfoDao.class).selectById(id).getRealPath(), length);
        return id;
    }

    /** The same for the file stored at realPath (a public space's file, too). */
    public static void atRest(String realPath, long length) throws Exception {
        java.io.File stored = new java.io.File(realPath);
        // Polls every 50 ms up to 200 times, about 10 s, then asserts; for a 1000-byte upload it
        // waits for the stored file to reach 1036 bytes.
        for (int i = 0; i < 200 && stored.length() != length + 36; i++) {
            Thread.sleep(50);
        }
        assertEquals(length + 36, stored.length(), "at rest");
    }

    /** The box's address as this phone reaches it. */
    public String host = "127.0.0.1";

    public String base() {
        // With no port set, this falls back to the configured http port of this JVM's box.
        return "http://" + host + ":" + (port == null ? PropertyHelper.http_port : port);
    }

    /** Binds this phone's user (owner when owner is true) over the WebSocket, gives it a local account, and logs in. */
    public static Phone bound(String accessId, boolean owner) throws Exception {
        return bound(accessId, owner, null);
    }

    /** As bound, on the box serving http on port (null: this JVM's box). */
    public static Phone bound(String accessId, boolean owner, Integer port) throws Exception {
        Phone phone = new Phone(accessId);
        phone.port = port;
        // The bind goes over the WebSocket and gives no answer this helper waits for, so the steps
        // below poll for its effect.
        phone.ws("bindUserDevice", new JSONObject().put("addUser", accessId).put("devicePermission", owner ? 1 : 0)
                .put("account", accessId).put("userName", accessId));
        // The local password is Base64 of "pw-" plus the accessId, and the login below sends the
        // same encoded string.
        JSONObject local = new JSONObject().put("type", 0).put("localUser", accessId).put("localPswd", Base64.encode("pw-" + accessId));
        // Waiting for the user id works only for this JVM's box, because it reads the box's
        // in-process map; for another box the login retries below take its place.
        if (port == null) {
            phone.awaitUser();
        }
        phone.ws("userSetLocalAt", local);
        // Up to 50 login tries 100 ms apart, about 5 s, stopping once a cookie is set; if every
        // try fails, the phone is returned with no cookie or appKey.
        for (int i = 0; i < 50 && phone.cookie == null; i++) {
            JSONObject login = phone.login(accessId, Base64.encode("pw-" + accessId));
            if (login.getInt("code") == 1) {
                phone.cookie = login.getJSONObject("data").getString("devCookie");
                phone.appKey = login.getJSONObject("data").getString("appKey");
            } else {
                Thread.sleep(100);
                if (port != null) {
                    phone.ws("userSetLocalAt", local); // another JVM's box: the bind may not be done yet
                }
            }
        }
        return phone;
    }

    private void awaitUser() throws InterruptedException {
        // Polls the in-process map every 100 ms up to 50 times, then returns whether or not the
        // user has appeared.
        for (int i = 0; i < 50 && alnenex.pub.modules.sys.service.AccessIdUserIdManager.getUserId(accessId) == null; i++) {
            Thread.sleep(100);
        }
    }

    public JSONObject login(String user, String password) throws Exception {
        // Uses loginType 2 with a local user name and the Base64 password, the same values that
        // bound sets up.
        return call("userLoginDev", new JSONObject().put("loginType", 2).put("localUser", user).put("localPswd", password));
    }

    /** A command on /command/WeiPhoto/, signed with this phone's appKey when it has one. */
    public JSONObject call(String cmdName, Object data) throws Exception {
        return call(cmdName, data, new JSONObject());
    }

    /** As call, with more top-level fields in the body (e.g. userId). */
    public JSONObject call(String cmdName, Object data, JSONObject body) throws Exception {
        // Every call gets a fresh TimeStamp and a random messageId, and data always goes as a
        // string, "{}" when it is null. Fields passed in through body are kept unless they share
        // one of these names.
        body.put("cmdName", cmdName).put("accessId", accessId).put("dtype", "1")
                .put("messageId", UUID.randomUUID().toString()).put("TimeStamp", String.valueOf(System.currentTimeMillis()))
                .put("data", data == null ? "{}" : data.toString());
        // Before login appKey is null, so commands such as userLoginDev go unsigned.
        if (appKey != null) {
            body.put("sign", sign(body, appKey));
        }
        return new JSONObject(post("/command/WeiPhoto/" + cmdName + ".json", body.toString()).body());
    }

    public static String sign(JSONObject body, String key) {
        StringBuilder values = new StringBuilder();
        // The TreeMap orders fields by key, and only the values are joined, with sign itself left
        // out. The key is appended, and the MD5 hex of the whole text is the signature; for
        // {"b":"x","a":"1"} and key "k" the hashed text is "1xk".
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
            // The header is sent only once a cookie exists, so the login call itself goes without
            // it.
            request.header("devCookie", cookie);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /** Uploads as the phone app does: createUploadTaskV2, then the bytes from the task's fileStart; the task's answer if refused. */
    public JSONObject upload(String diskSerial, long dirId, String name, byte[] bytes) throws Exception {
        JSONObject task = call("createUploadTaskV2", uploadTask(diskSerial, dirId, name, bytes.length));
        // If the task is refused, its reply is returned unchanged and no bytes are sent.
        if (task.getInt("code") != 1) {
            return task;
        }
        JSONObject data = task.getJSONObject("data");
        // The box says where the upload resumes; for a 10-byte file with fileStart 4, bytes 4 to 9
        // are sent.
        int start = data.getInt("fileStart");
        return sendFile(data.getString("taskId"), start, java.util.Arrays.copyOfRange(bytes, start, bytes.length));
    }

    /** The data of createUploadTaskV2 for a personal upload, as the phone app sends it. */
    public static JSONObject uploadTask(String diskSerial, long dirId, String name, long size) {
        return new JSONObject().put("fileName", name).put("fileSize", size).put("diskSerial", diskSerial).put("dirId", dirId)
                .put("uploadType", 0).put("coverFile", 0).put("dateTaken", System.currentTimeMillis());
    }

    /** Posts the bytes of an upload task as one multipart part to newUploadFileToDeviceV2. */
    public JSONObject sendFile(String taskId, long fileStart, byte[] bytes) throws Exception {
        return sendFile(taskId, fileStart, bytes, false);
    }

    /** As sendFile; chunked sends the body with no length, in chunks. */
    public JSONObject sendFile(String taskId, long fileStart, byte[] bytes, boolean chunked) throws Exception {
        String boundary = "phone" + UUID.randomUUID();
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + taskId
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // The upload query carries accessId, TimeStamp and fileStart, but no sign or cookie.
        String query = "?taskId=" + taskId + "&accessId=" + accessId + "&TimeStamp=" + System.currentTimeMillis() + "&fileStart=" + fileStart;
        // The input-stream publisher gives no length, so the body goes chunked, while the
        // byte-array publisher sets Content-Length. Both send the same head, bytes and tail.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base() + "/command/WeiPhoto/newUploadFileToDeviceV2.json" + query))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(chunked ? HttpRequest.BodyPublishers.ofInputStream(() -> new java.io.ByteArrayInputStream(cn.hutool.core.util.ArrayUtil.addAll(head, bytes, tail)))
                        : HttpRequest.BodyPublishers.ofByteArray(cn.hutool.core.util.ArrayUtil.addAll(head, bytes, tail))).build();
        return new JSONObject(HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body());
    }

    /** /getFile signed over its query like a command; isSmall 0 original, 1 small thumbnail, 3 medium; range may be null. */
    public HttpResponse<byte[]> download(long fileId, int isSmall, String range) throws Exception {
        return download(new JSONObject().put("fileId", fileId).put("_isSmall", isSmall), range);
    }

    /** /getFile with the given query (fileId, _isSmall, fileCatetory...) plus this phone's signed fields. */
    public HttpResponse<byte[]> download(JSONObject query, String range) throws Exception {
        // deviceId falls back to this JVM's box. devCookie goes in the query rather than a header,
        // so the sign covers it.
        query.put("accessId", accessId).put("deviceId", deviceId != null ? deviceId : PropertyHelper.deviceId).put("devCookie", cookie);
        // The sign is computed over the same fields the URL carries, and because sign sorts the
        // keys itself, key order in the URL does not matter.
        query.put("sign", sign(query, appKey));
        StringBuilder url = new StringBuilder(base() + "/getFile?");
        // Values are URL-encoded, and a trailing '&' is left after the last pair.
        query.keySet().forEach(k -> url.append(k).append('=').append(java.net.URLEncoder.encode(query.get(k).toString(), StandardCharsets.UTF_8)).append('&'));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString())).timeout(java.time.Duration.ofSeconds(30)).GET();
        if (range != null) {
            request.header("Range", range);
        }
        // the whole body within 30 s; the stored file is briefly absent while it is put in its at-rest format (delete, then move)
        HttpResponse<byte[]> response = HTTP.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray()).get(30, java.util.concurrent.TimeUnit.SECONDS);
        // A 404 without a Range header is retried up to 20 times, 100 ms apart (about 2 s), to get
        // past the moment the stored file is absent. Ranged requests are not retried.
        for (int i = 0; i < 20 && range == null && response.statusCode() == 404; i++) {
            Thread.sleep(100);
            response = HTTP.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray()).get(30, java.util.concurrent.TimeUnit.SECONDS);
        }
        return response;
    }

    /** GET of a file url the box lists (e.g. /getSambaFile?filePath=..), on loopback, signed over its query as /getFile. */
    public HttpResponse<byte[]> fetch(String listedUrl) throws Exception {
        URI listed = URI.create(listedUrl);
        JSONObject query = new JSONObject().put("accessId", accessId).put("deviceId", PropertyHelper.deviceId).put("devCookie", cookie);
        // Each pair is split at its first '=', so a value may itself contain '='; every listed
        // parameter joins the signed query.
        for (String pair : listed.getQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        query.put("sign", sign(query, appKey));
        // Only the path of the listed URL is kept, and its host and port are replaced by this
        // phone's base.
        StringBuilder url = new StringBuilder(base() + listed.getPath() + "?");
        query.keySet().forEach(k -> url.append(k).append('=').append(java.net.URLEncoder.encode(query.get(k).toString(), StandardCharsets.UTF_8)).append('&'));
        return HTTP.send(HttpRequest.newBuilder(URI.create(url.toString())).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** A command over the WebSocket; its result is not sent back (replies come later, in wsReplies). */
    public void ws(String cmdName, JSONObject data) throws Exception {
        if (webSocket == null) {
            webSocket = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws" + base().substring(4) + "/"), new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(WebSocket ws, CharSequence text, boolean last) {
                    wsReplies.add(text.toString());
                    // Asks for the next frame; without this call the listener would get no more
                    // messages after this one.
                    ws.request(1);
                    return null;
                }
            }).get(10, TimeUnit.SECONDS);
        }
        // The data object is sent as a JSON string inside the message, like data in HTTP commands.
        // The call waits up to 10 s for the send to finish, not for a reply.
        webSocket.sendText(new JSONObject().put("cmdName", cmdName).put("accessId", accessId).put("data", data.toString()).toString(), true)
                .get(10, TimeUnit.SECONDS);
    }
}
