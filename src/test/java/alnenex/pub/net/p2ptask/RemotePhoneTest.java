/*
 * Drives a locally served box along the path a remote phone uses. @BeforeAll starts the box and
 * binds a phone. Tests then open peer channels from the Dispatcher, send commands as JSON
 * envelopes carrying Base64 data, and read replies that may arrive gzipped. Paid access is
 * switched by writing a cloud expiry and forcing a certificate refresh, and each command test sets
 * it itself, so tests do not depend on one another's expiry. Uploads push raw byte frames between
 * a create command and a finish command, and downloads collect byte frames until a closing text
 * frame and check the count against the requested range.
 */
package alnenex.pub.net.p2ptask;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.modules.device.service.Device2ServerHandService;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.crypto.digest.DigestUtil;

import io.dcsgo.Dcsgo;
import io.rtc.Dispatcher;
import io.rtc.task.PeerChannel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A phone away from home: signalling, then commands and files over P2P data channels (stand-ins in-process). */
class RemotePhoneTest {

    /**
     * Code returned for commands refused while paid access has lapsed; the connection command
     * still answers 1 in that state.
     */
    static final int UNPAID = ResultCode.USER_EXTERNAL_CONNECT_ERROR.getCode();

    /**
     * Owner phone bound once for the whole class; its accessId goes into every command envelope.
     */
    static Phone phone;

    /**
     * Counter that keeps channel labels unique across all tests: the first channel is label-1, the
     * next label-2, and so on.
     */
    static int labels;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        phone = Phone.bound("remote-owner", true);
        // Waits up to 100 × 100 ms, about ten seconds, for the signalling login and stops early
        // once the flag is set; a timeout is not an error here but makes
        // signallingStartsWithTheBox fail.
        for (int i = 0; i < 100 && !GlobalConstants.isSignalStart; i++) {
            Thread.sleep(100);
        }
    }

    /** The cloud's paid expiry for this box, picked up as the box refreshes its certificate. */
    static void paidUntil(long deadTime) {
        // The expiry is written before the refresh so the refresh reads the new value; a time in
        // the past makes later paid commands answer UNPAID.
        TestBox.cloud.setPaidUntil(PropertyHelper.deviceId, deadTime);
        IocBeanManager.ioc.get(Device2ServerHandService.class).refreshCert();
    }

    /**
     * Each call opens a fresh channel under a new label, and command() uses one channel per
     * request.
     */
    static PeerChannel channel() {
        return Dispatcher.getInstance().openChannel("phone-1", "pass-1", "label-" + ++labels);
    }

    static void send(PeerChannel ch, String cmdName, JSONObject data) {
        // The data object travels as Base64 of its JSON text inside the content envelope; sign is
        // a random UUID, so no two requests share one.
        JSONObject content = new JSONObject().put("cmdName", cmdName).put("accessId", phone.accessId)
                .put("deviceId", PropertyHelper.deviceId).put("sign", UUID.randomUUID().toString()).put("reqType", 0)
                .put("dtype", 1).put("timeStamp", System.currentTimeMillis()).put("data", Base64.encode(data.toString()));
        ch.send(new JSONObject().put("content", content).toString());
    }

    /** The next text reply's content; command replies come gzipped in Base64. */
    static JSONObject reply(PeerChannel ch) throws Exception {
        // Waits up to ten seconds; the cast to String means this must only be called when a text
        // frame is next, and download() reads the binary frames itself.
        String text = (String) ch.poll(10000);
        // Plain JSON starts with a brace; anything else is taken as Base64 of gzipped UTF-8 JSON
        // and unpacked before parsing.
        if (!text.startsWith("{")) {
            text = ZipUtil.unGzip(Base64.decode(text), StandardCharsets.UTF_8.name());
        }
        return new JSONObject(text).getJSONObject("content");
    }

    /** A signed reply's data, sent as Base64 of its JSON text. */
    static JSONObject data(JSONObject content) {
        // Fails with the whole content as the message unless code is 1, so a refused command shows
        // its reply.
        assertEquals(1, content.getInt("code"), content.toString());
        return new JSONObject(Base64.decodeStr(content.getString("data")));
    }

    static JSONObject command(String cmdName, JSONObject data) throws Exception {
        PeerChannel ch = channel();
        send(ch, cmdName, data);
        return reply(ch);
    }

    /** Header, binary chunks up to the closing text; returns the bytes after checking both texts say code 1. */
    static byte[] download(PeerChannel ch, String cmdName, JSONObject data) throws Exception {
        send(ch, cmdName, data);
        JSONObject head = reply(ch);
        assertEquals(1, head.getInt("code"), head.toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Object frame;
        // Collects binary frames until the first non-binary one, which must be the closing text.
        while ((frame = ch.poll(10000)) instanceof byte[]) {
            bytes.write((byte[]) frame);
        }
        assertEquals(1, new JSONObject((String) frame).getJSONObject("content").getInt("code"), (String) frame);
        // Expected length is fileEnd minus fileStart, where fileEnd defaults to the header's
        // fileLength and fileStart to 0; the range 10_000 to 30_000 gives 20_000 bytes, and the
        // whole 100_000-byte file gives 100_000.
        assertEquals(data.optLong("fileEnd", head.getLong("fileLength")) - data.optLong("fileStart"), bytes.size());
        return bytes.toByteArray();
    }

    @Test
    void signallingStartsWithTheBox() throws Exception {
        assertTrue(GlobalConstants.isSignalStart, "initSignalServer logged in to signalling");
        // Injects a signalling message as if it came from phone-1, then reads what the client sent
        // back within five seconds; the reply must be addressed to that sender and carry code 1 in
        // its Content text.
        Dcsgo.getWsClient().receiveData(new JSONObject().put("From", "phone-1").put("To", PropertyHelper.deviceId)
                .put("UniqueID", 7).put("Content", new JSONObject().put("cmdName", "isOnline").toString()));
        JSONObject sent = new JSONObject(Dcsgo.getWsClient().pollSent(5000).toString());
        assertEquals("phone-1", sent.getString("To"));
        assertEquals(1, new JSONObject(sent.getString("Content")).getInt("code"));
    }

    @Test
    void remoteCommandsNeedPaidAccess() throws Exception {
        // An expiry one second in the past: connection still succeeds, but disk listing and upload
        // creation are refused.
        paidUntil(System.currentTimeMillis() - 1000);
        assertEquals(1, command("connection", new JSONObject()).getInt("code"));
        assertEquals(UNPAID, command("getDiskListInfo", new JSONObject()).getInt("code"));
        assertEquals(UNPAID, command("createUploadTaskV2", new JSONObject().put("fileName", "a.txt")).getInt("code"));

        // One day ahead (86400000 ms) restores access.
        paidUntil(System.currentTimeMillis() + 86400000L);
        assertTrue(data(command("getDiskListInfo", new JSONObject())).getJSONArray("disks").length() > 0);
    }

    @Test
    void fileUpAndDownByteIdentical() throws Exception {
        paidUntil(System.currentTimeMillis() + 86400000L);
        String disk = data(command("getDiskListInfo", new JSONObject())).getJSONArray("disks").getJSONObject(0).getString("diskSN");
        byte[] file = new byte[100_000];
        // Seeded with 1 so the 100_000 bytes are the same on every run.
        new java.util.Random(1).nextBytes(file);

        PeerChannel up = channel();
        send(up, "createUploadTaskV2", new JSONObject().put("fileName", "remote.bin").put("fileSize", file.length).put("dirId", 0)
                .put("diskSerial", disk).put("uploadType", 0).put("dateTaken", System.currentTimeMillis()).put("fileMd5", DigestUtil.md5Hex(file)));
        // The new upload starts at offset 0; the file then goes as two binary frames of 60_000 and
        // 40_000 bytes on the same channel before the finish command.
        assertEquals(0, data(reply(up)).getInt("file_start"));
        up.send(java.util.Arrays.copyOfRange(file, 0, 60_000));
        up.send(java.util.Arrays.copyOfRange(file, 60_000, file.length));
        send(up, "finishUploadTaskV2", new JSONObject());
        assertEquals(1, reply(up).getInt("code"));

        // The name search must find exactly one match, which supplies the id for both downloads.
        JSONArray found = data(command("findFile2", new JSONObject().put("keyValue", "remote.bin").put("pageNo", 1).put("diskSerial", disk)))
                .getJSONArray("listPath");
        assertEquals(1, found.length(), found.toString());
        long fileId = found.getJSONObject(0).getLong("id");
        // The whole-file request passes the id through Phone.atRest with the file length, while
        // the range request below uses the plain id.
        assertArrayEquals(file, download(channel(), "createDownloadTaskV2", new JSONObject().put("fileId", Phone.atRest(fileId, file.length))));
        assertArrayEquals(java.util.Arrays.copyOfRange(file, 10_000, 30_000),
                download(channel(), "createDownloadTaskV2", new JSONObject().put("fileId", fileId).put("fileStart", 10_000).put("fileEnd", 30_000)));

        // the USB download sends only files on an outer disk
        java.io.File notOnUsb = new java.io.File("not-on-usb.txt");
        // The copy sits in the working directory rather than on an outer disk, so the box must
        // answer FILE_NO_EXIST_ERROR.
        java.nio.file.Files.write(notOnUsb.toPath(), file);
        PeerChannel usb = channel();
        send(usb, "createUSBDownloadTask", new JSONObject().put("filePath", notOnUsb.getAbsolutePath()));
        assertEquals(ResultCode.FILE_NO_EXIST_ERROR.getCode(), reply(usb).getInt("code"));
    }

    @Test
    void contactsBackupUpAndDown() throws Exception {
        paidUntil(System.currentTimeMillis() + 86400000L);
        // A one-card vCard in UTF-8; its length and MD5 are declared when the backup task is
        // created.
        byte[] vcf = "BEGIN:VCARD\nFN:Remote\nTEL:123\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8);

        PeerChannel up = channel();
        send(up, "createBakUpload", new JSONObject().put("accessId", phone.accessId).put("fileSize", vcf.length)
                .put("fileMd5", DigestUtil.md5Hex(vcf)).put("bakdata_num", 1).put("fileExtension", ".vcf"));
        assertEquals(1, reply(up).getInt("code"));
        up.send(vcf);
        send(up, "finishBakUpload", new JSONObject());
        assertEquals(1, reply(up).getInt("code"));

        // Lists backups with type 1 and isNew true, takes the first entry, and downloads it by id;
        // the bytes must match the uploaded card.
        JSONObject bak = data(command("getBakData", new JSONObject().put("type", 1).put("isNew", true))).getJSONArray("bakList").getJSONObject(0);
        assertArrayEquals(vcf, download(channel(), "BakDownload", new JSONObject().put("id", bak.getLong("id"))));
    }
}
