/*
 * Drives the WeChat import commands and the contacts backup against the box. start() builds the
 * native library if it is missing, starts the box and binds the owner, then waits for the
 * signalling client. It also starts a loopback HTTP server that answers each path from SERVED, so
 * import commands download from URLs the test controls. list() polls a folder listing until the
 * expected names appear. assertOwnerTold() reads the messages the signalling client has sent. One
 * test checks that all three import kinds land in one WeChat folder. The other sends a vCard
 * backup as a raw multipart POST, then follows it through listing, MD5 check, signed download and
 * deletion.
 */
package alnenex.pub.modules.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.result.code.ResultCode;
import alnenex.common.utils.PropertyHelper;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.sun.net.httpserver.HttpServer;

import io.dcsgo.Dcsgo;
import io.dcsgo.Request;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** WeChat import (official-account media, article PDF, forwarded file) and the contacts backup. */
class WechatContactsTest {

    static Phone owner;

    static String disk;

    /** Files the phone and WeChat offer for download, by path (on loopback). */
    static final Map<String, byte[]> SERVED = new HashMap<>();

    /**
     * Bound to loopback on port 0, so the OS picks a free port; served() reads that port back.
     */
    static HttpServer web;

    @BeforeAll
    static void start() throws Exception {
        // The relative path works because the working directory is target/test-box. The build
        // script must exit with 0.
        if (!new File("lib/CMUtilSo.so").exists()) { // the working directory is target/test-box
            assertEquals(0, new ProcessBuilder("sh", "../../stubs/native/cmutil/build.sh", ".").inheritIO().start().waitFor(), "cmutil/build.sh");
        }
        TestBox.serve();
        owner = Phone.bound("owner-wechat", true);
        // Waits up to about ten seconds for the signalling client, which assertOwnerTold uses
        // without a null check.
        for (int i = 0; i < 100 && Dcsgo.getWsClient() == null; i++) {
            Thread.sleep(100); // the owner is told through signalling
        }
        disk = owner.firstDisk();
        // A backlog of 0 makes HttpServer use the system default.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            // Looks up the body by path only, ignoring any query, and answers 200 with its exact
            // length.
            byte[] body = SERVED.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();
    }

    static String served(String path, byte[] body) {
        SERVED.put(path, body);
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    /** name → entry of a folder's listing, polled until it holds `size` entries, `names` among them. */
    static Map<String, JSONObject> list(long dirId, int size, String... names) throws Exception {
        // Rebuilt on each try. Entries with the same name overwrite each other, so the map can
        // hold fewer keys than the listing has entries.
        Map<String, JSONObject> entries = new HashMap<>();
        for (int i = 0; i < 100; i++) {
            entries.clear();
            // Not wrapped in ok(); the data object is read directly.
            JSONArray list = owner.call("getDirPath", new JSONObject().put("fileId", dirId).put("diskSerial", disk).put("pageNo", 1).put("pageSize", 50))
                    .getJSONObject("data").getJSONArray("listPath");
            list.forEach(o -> entries.put(((JSONObject) o).getString("name"), (JSONObject) o));
            // Returns once the listing has at least size entries and every given name is among
            // them.
            if (list.length() >= size && entries.keySet().containsAll(List.of(names))) {
                return entries;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("never listed: " + String.join(", ", names) + " in " + entries.keySet());
    }

    static void assertDownloads(JSONObject entry, byte[] expected) throws Exception {
        assertArrayEquals(expected, owner.download(entry.getLong("id"), 0, null).body(), entry.getString("name"));
    }

    /** The owner is told over signalling: airKissSuccess of the type (1 official account, 2 forwarded, 3 article). */
    static void assertOwnerTold(int type) throws Exception {
        // Reads sent messages until pollSent returns null. Messages before a match are used up, so
        // a later call only sees the messages after it.
        for (Request sent; (sent = Dcsgo.getWsClient().pollSent(10000)) != null; ) {
            // optString gives an empty string when there is no Content field, and such a message
            // never matches.
            String told = new JSONObject(sent.toString()).optString("Content");
            if (told.contains("\"airKissSuccess\"") && told.contains("\"type\":" + type)) {
                return;
            }
        }
        throw new AssertionError("owner never told of type " + type);
    }

    @Test
    void wechatFilesLandInTheWechatFolder() throws Exception {
        // a picture and a video forwarded ("open with") in one message to the box's WeChat account, by the owner's WeChat id,
        // the picture transformed with its enckey
        assertEquals(1, owner.call("updateUserInfo", new JSONObject().put("weixinId", "wx-owner")).getInt("code"));
        byte[] forwarded = "a forwarded picture".getBytes(StandardCharsets.UTF_8);
        // The picture carries an enckey. Both media use the same /forwarded path, so they download
        // the same bytes.
        JSONObject services = new JSONObject().put("wxmsg_image", new JSONObject().put("name", "forwarded.jpg").put("enckey", "key-1")
                .put("download_url", served("/forwarded", forwarded)))
                .put("wxmsg_video", new JSONObject().put("name", "forwarded.mp4").put("download_url", served("/forwarded", forwarded)));
        // The user field matches the weixinId set just above, which links the message to the
        // owner.
        JSONObject cloudMsg = owner.call("WXCloudMsg", new JSONObject().put("user", "wx-owner").put("services", services));
        assertEquals(1, cloudMsg.getInt("code"), cloudMsg.toString());
        // The WeChat folder is created in the root (id 0), and its id becomes the parent for the
        // listings that follow.
        long wechat = list(0, 1, "来自于微信").get("来自于微信").getLong("id");
        // Waits for both media in the WeChat folder and checks only the picture's bytes.
        assertDownloads(list(wechat, 2, "forwarded.jpg", "forwarded.mp4").get("forwarded.jpg"), forwarded); // two media, one folder
        assertOwnerTold(2);

        byte[] pdf = "%PDF-1.4 an article".getBytes(StandardCharsets.UTF_8);
        // Asks the box to fetch the article from the loopback URL and store it as article.pdf,
        // with the size given in advance.
        JSONObject article = owner.call("getUrlToPdfFile", new JSONObject().put("url", served("/article.pdf", pdf))
                .put("fileName", "article.pdf").put("size", pdf.length).put("id", 7));
        assertEquals(1, article.getInt("code"), article.toString());
        // The articles subfolder is created inside the WeChat folder. The size of 2 is only a
        // lower bound here.
        long articles = list(wechat, 2, "公众号文章").get("公众号文章").getLong("id");
        assertDownloads(list(articles, 1, "article.pdf").get("article.pdf"), pdf);
        assertOwnerTold(3);

        byte[] jpg = "jpeg-from-the-official-account".getBytes(StandardCharsets.UTF_8);
        // Media are served by TestBox.cloud under their mediaId.
        TestBox.cloud.media.put("media-1", jpg);
        JSONObject media = owner.call("getWeixinFile", new JSONObject().put("mediaId", "media-1").put("msgType", "image").put("accessToken", "token"));
        assertEquals(1, media.getInt("code"), media.toString());
        // The WeChat folder should now hold four entries: the two forwarded media, the articles
        // folder and the new picture. Removing the three known names leaves the new picture, whose
        // generated name is checked only for its .jpg ending.
        Map<String, JSONObject> files = list(wechat, 4);
        files.keySet().removeAll(List.of("forwarded.jpg", "forwarded.mp4", "公众号文章"));
        assertTrue(files.keySet().iterator().next().endsWith(".jpg"), files.keySet().toString());
        assertDownloads(files.values().iterator().next(), jpg);
        assertOwnerTold(1);
        assertEquals(1, list(0, 1).keySet().stream().filter("来自于微信"::equals).count(), "one WeChat folder");

        // The same request without accessToken gives DATA_ERROR.
        assertEquals(ResultCode.DATA_ERROR.getCode(), owner.call("getWeixinFile", new JSONObject().put("mediaId", "media-1").put("msgType", "image")).getInt("code"));
    }

    @Test
    void contactsBackupUploadListCheckDownloadDelete() throws Exception {
        byte[] vcf = "BEGIN:VCARD\nFN:Someone\nTEL:123\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8);
        // The MD5 hex is sent in the query and must come back in the backup listing.
        String md5 = DigestUtil.md5Hex(vcf);
        // A random boundary, used both in the Content-Type header and in the body.
        String boundary = "phone" + UUID.randomUUID();
        // The multipart body has three pieces: the part header for field file with filename c.vcf,
        // the raw vCard bytes, and the closing boundary.
        byte[] body = ArrayUtil.addAll(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"c.vcf\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8), vcf, ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // isBakData=1 sends the upload to the backup store rather than the disk. Ownership comes
        // from accessId in the query.
        String query = "?accessId=" + owner.accessId + "&isBakData=1&bakdata_num=1&TimeStamp=" + System.currentTimeMillis() + "&fileMd5=" + md5;
        // Built by hand and sent through Phone.HTTP instead of Phone.upload, so the backup query
        // fields can be set.
        HttpRequest upload = HttpRequest.newBuilder(URI.create(owner.base() + "/command/WeiPhoto/uploadFileToDevice.json" + query))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        assertEquals(1, new JSONObject(Phone.HTTP.send(upload, HttpResponse.BodyHandlers.ofString()).body()).getInt("code"));

        // Type 1 lists contacts backups. Exactly one is expected.
        JSONObject data = owner.call("getBakData", new JSONObject().put("type", 1).put("pageNo", 1)).getJSONObject("data");
        assertEquals(1, data.getInt("bakNum"));
        JSONObject bak = data.getJSONArray("bakList").getJSONObject(0);
        assertEquals(md5, bak.getString("fileMd5"));
        assertEquals(1, bak.getInt("bakdata_num"));
        // isNew asks for the latest backup, which must be the one just listed.
        JSONObject latest = owner.call("getBakData", new JSONObject().put("type", 1).put("isNew", true)).getJSONObject("data");
        assertEquals(bak.getLong("id"), latest.getJSONArray("bakList").getJSONObject(0).getLong("id"));

        // The MD5 check reports isHave true for the uploaded content and false for other content.
        assertTrue(owner.call("md5CheckBakData", new JSONObject().put("fileMd5", md5)).getJSONObject("data").getBoolean("isHave"));
        assertFalse(owner.call("md5CheckBakData", new JSONObject().put("fileMd5", DigestUtil.md5Hex("other"))).getJSONObject("data").getBoolean("isHave"));

        URI url = URI.create(bak.getString("url"));
        // The backup URL points at the box's http_port.
        assertEquals(PropertyHelper.http_port, url.getPort());
        // owner.fetch signs the request, so the owner gets the stored vCard bytes back.
        assertArrayEquals(vcf, owner.fetch(bak.getString("url")).body());
        // only the backup's owner, signed like /getFile
        HttpRequest unsigned = HttpRequest.newBuilder(URI.create(owner.base() + url.getPath() + "?" + url.getQuery())).build();
        assertEquals(403, Phone.HTTP.send(unsigned, HttpResponse.BodyHandlers.ofByteArray()).statusCode());
        // Another user's signed fetch of the owner's backup gets 404.
        assertEquals(404, Phone.bound("member-wechat", false).fetch(bak.getString("url")).statusCode());

        assertEquals(1, owner.call("deleteBakData", new JSONObject().put("ids", new JSONArray().put(bak.getLong("id")))).getInt("code"));
        assertEquals(0, owner.call("getBakData", new JSONObject().put("type", 1).put("pageNo", 1)).getJSONObject("data").getInt("bakNum"));
        // Deleting the backup also removes its stored file. Its URL then answers 404, with
        // FILE_NO_EXIST_ERROR in the JSON body.
        assertFalse(new File(bak.getString("filePath")).exists());
        HttpResponse<byte[]> gone = owner.fetch(bak.getString("url"));
        assertEquals(404, gone.statusCode(), "an unknown id");
        assertEquals(ResultCode.FILE_NO_EXIST_ERROR.getCode(), new JSONObject(new String(gone.body())).getInt("code"));
    }
}
