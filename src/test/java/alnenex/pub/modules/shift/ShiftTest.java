/*
 * Runs a device-to-device migration end to end between the box served in this JVM, which acts as
 * the source, and a second box started as its own process, which acts as the target. Setup binds
 * an owner and a member on the source, and binds the same owner's accessId again on the target's
 * port. The tests run in a fixed order. The first fills the source with files, a folder, an album,
 * a label and a shared space, migrates them and checks each item on the target. The second starts
 * a large migration and cancels it partway. Static fields carry the phones, the disk serials and
 * the expected file bytes between the helpers and the tests.
 */
package alnenex.pub.modules.shift;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.SecondBox;
import alnenex.TestBox;
import alnenex.common.result.code.ResultCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Device-to-device migration (ShiftCommand): this JVM's box is the old (source) box, a SecondBox the new (target) one;
 * the owner's phone asks the target for its disk, has the source create the task and follows it on the source.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShiftTest {

    /**
     * The target box; stop destroys its process, and only that process.
     */
    static SecondBox target;

    static Phone owner, member, ownerOnTarget;

    static String disk, targetDisk;

    /**
     * Expected contents by name, filled by bytes() and by the jpg upload, and compared later with
     * downloaded bodies.
     */
    static final Map<String, byte[]> FILES = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        target = SecondBox.start("test-box-shift");
        owner = Phone.bound("owner-shift", true);
        member = Phone.bound("member-shift", false);
        // Same accessId as the source owner, so the target sees the same user, reached through the
        // target's HTTP port.
        ownerOnTarget = Phone.bound(owner.accessId, true, target.httpPort);
        // The target's deviceId is stored on this phone so target calls carry it; memberOnTarget
        // copies it later.
        ownerOnTarget.deviceId = ok(ownerOnTarget.call("getDeviceInfo", null)).getString("deviceId");
        // Only the source disk is known here; targetDisk stays unset until createTask runs.
        disk = owner.firstDisk();
    }

    @AfterAll
    static void stop() {
        target.process.destroy();
    }


    /**
     * Seeding Random with name.hashCode() makes the same name always give the same bytes. The
     * bytes are recorded in FILES under that name, replacing any earlier entry.
     */
    static byte[] bytes(String name, int size) {
        byte[] b = new byte[size];
        new Random(name.hashCode()).nextBytes(b);
        FILES.put(name, b);
        return b;
    }

    /**
     * Takes the first listPath entry whose name matches exactly. If none matches it throws
     * AssertionError carrying the whole listing, so a missing file fails the test with what was
     * there.
     */
    static long id(JSONObject data, String name) {
        JSONArray list = data.getJSONArray("listPath");
        for (int i = 0; i < list.length(); i++) {
            if (name.equals(list.getJSONObject(i).getString("name"))) {
                return list.getJSONObject(i).getLong("id");
            }
        }
        throw new AssertionError(name + " not in " + list);
    }

    static JSONObject dir(Phone p, long dirId) throws Exception {
        // A phone with no port talks to the source and lists disk; any other phone lists
        // targetDisk. Target listings therefore need createTask to have run first, and only the
        // first 50 entries of a directory are looked at.
        return ok(p.call("getDirPath", new JSONObject().put("fileId", dirId).put("diskSerial", p.port == null ? disk : targetDisk).put("pageNo", 1).put("pageSize", 50)));
    }

    /** The source's task, created as the phone does it with the target's disk, deviceId and SN. */
    static String createTask() throws Exception {
        // The deviceId and deviceSN both come from the target's getDeviceInfo. The disk is the
        // first entry of the target's getTransferDiskInfo with isSourceDevice false.
        JSONObject info = ok(ownerOnTarget.call("getDeviceInfo", null));
        targetDisk = ok(ownerOnTarget.call("getTransferDiskInfo", new JSONObject().put("isSourceDevice", false)))
                .getJSONArray("diskInfo").getJSONObject(0).getString("serialNo");
        return ok(owner.call("createTransferTask", new JSONObject().put("diskSerial", targetDisk).put("deviceId", info.getString("deviceId"))
                .put("deviceSn", info.getString("deviceSN")).put("ip", "127.0.0.1").put("port", target.httpPort).put("protocol", 0)))
                .getString("taskId");
    }

    static JSONObject progress(String taskId) throws Exception {
        // Returns the raw reply rather than passing it through ok, so the cancel test can read its
        // error code.
        return owner.call("transferProgressInfo", new JSONObject().put("taskId", taskId));
    }

    @Test
    @Order(1)
    void migratesUsersFilesAlbumLabelAndSpace() throws Exception {
        // A blank 64×48 RGB image encoded as JPEG in memory; its encoded size is used in the size
        // sum below.
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        FILES.put("a.jpg", jpg.toByteArray());
        ok(owner.upload(disk, 0, "a.jpg", jpg.toByteArray()));
        long docs = ok(owner.call("createDir", new JSONObject().put("parentId", 0).put("dirName", "docs").put("diskSerial", disk).put("isSafeBox", false))).getLong("dirId");
        ok(owner.upload(disk, docs, "b.bin", bytes("b.bin", 300_000)));
        // The member's own file goes to the root of the same disk and is checked later under the
        // member's identity on the target.
        ok(member.upload(disk, 0, "c.bin", bytes("c.bin", 5_000)));
        // Album type 2; the lookup on the target asks for albumType 2 as well.
        long album = ok(owner.call("createPhotoAlbum", new JSONObject().put("name", "trip").put("type", 2))).getLong("albumId");
        ok(owner.call("addImgToAlbum", new JSONObject().put("albumIds", new JSONArray().put(album)).put("fileIds", new JSONArray().put(id(dir(owner, 0), "a.jpg")))));
        long label = ok(owner.call("createLabel", new JSONObject().put("name", "work"))).getLong("labelId");
        ok(owner.call("relateLabel2", new JSONObject().put("labelId", label).put("fileIds", new JSONArray().put(id(dir(owner, docs), "b.bin")))));
        long space = ok(owner.call("createPubGroup", new JSONObject().put("name", "team").put("diskSerial", disk))).getLong("groupId");
        // Adds the member to the space with memberAuth 1, so the target's member list should name
        // them.
        ok(owner.call("editPubGroupMember", new JSONObject().put("gId", space).put("accessIds", new JSONArray().put(member.accessId)).put("memberAuth", 1)));
        // p.bin goes into the space through an upload task carrying groupId, then its 7,000 bytes
        // are sent from offset 0.
        JSONObject task = ok(owner.call("createUploadTaskV2", new JSONObject().put("fileName", "p.bin").put("fileSize", 7_000).put("dirId", 0)
                .put("uploadType", 1).put("groupId", space).put("coverFile", 0).put("dateTaken", System.currentTimeMillis())));
        ok(owner.sendFile(task.getString("taskId"), 0, bytes("p.bin", 7_000)));

        // The 305,000 is b.bin's 300,000 plus the member's c.bin 5,000, so userSize covers both
        // users' personal files but not p.bin in the space. For a 700-byte jpg, userSize would be
        // 305,700 and completeSize would be 312,700.
        long personal = jpg.size() + 305_000;
        assertEquals(personal, ok(owner.call("getTransferDiskInfo", new JSONObject().put("isSourceDevice", true))).getLong("userSize"));
        // Sent with empty parameters: the member is refused with FORBID, which only the owner gets
        // past.
        assertEquals(ResultCode.FORBID.getCode(), member.call("createTransferTask", new JSONObject()).getInt("code"));
        String taskId = createTask();
        // Polls every 100 ms, up to 300 times (about 30 s), until task_start reaches 6. The assert
        // then prints the last reply if it never did.
        JSONObject p = ok(progress(taskId));
        for (int i = 0; i < 300 && p.getInt("task_start") != 6; i++) {
            Thread.sleep(100);
            p = ok(progress(taskId));
        }
        assertEquals(6, p.getInt("task_start"), p.toString());
        assertEquals(personal + 7_000, p.getLong("completeSize"), p.toString());
        // The task is only completed after progress has shown state 6.
        ok(owner.call("completeTransferTask", new JSONObject().put("taskId", taskId)));

        // on the target: files and folder, album, label, the space with its member and file; the member's file
        Phone on = ownerOnTarget;
        // Ids on the target differ from those on the source, so every item is found again by name.
        JSONObject root = dir(on, 0);
        long a2 = id(root, "a.jpg"), b2 = id(dir(on, id(root, "docs")), "b.bin");
        assertArrayEquals(FILES.get("a.jpg"), on.download(a2, 0, null).body());
        assertArrayEquals(FILES.get("b.bin"), on.download(b2, 0, null).body());
        JSONObject albums = ok(on.call("getPhotoAlbumList", new JSONObject().put("albumType", 2).put("pageNo", 1).put("pageSize", 10)));
        // Takes the first album, relying on "trip" being the only album of type 2 on the target.
        JSONObject album2 = albums.getJSONArray("Albums").getJSONObject(0);
        assertEquals("trip", album2.getString("name"));
        assertEquals(a2, id(ok(on.call("getAlbumFileList", new JSONObject().put("albumId", album2.getLong("id")).put("pageNo", 1).put("pageSize", 10))), "a.jpg"));
        JSONObject label2 = ok(on.call("findLabel", new JSONObject().put("pageNo", 1).put("pageSize", 10))).getJSONArray("Labels").getJSONObject(0);
        assertEquals("work", label2.getString("name"));
        assertEquals(b2, id(ok(on.call("findLabelFile", new JSONObject().put("labelId", label2.getLong("id")).put("pageNo", 1).put("pageSize", 10))), "b.bin"));
        JSONObject space2 = ok(on.call("getPubGroupList", new JSONObject())).getJSONArray("listPath").getJSONObject(0);
        assertEquals("team", space2.getString("name"));
        // The reply field is spelled "ower"; it must name the source owner.
        assertEquals(owner.accessId, ok(on.call("getPubGroupDetail", new JSONObject().put("groupId", space2.getLong("id")))).getString("ower"));
        JSONObject members = ok(on.call("getPubGroupMemList", new JSONObject().put("groupId", space2.getLong("id"))));
        assertTrue(members.toString().contains(member.accessId), members.toString());
        long p2 = id(ok(on.call("getPubFileList", new JSONObject().put("groupId", space2.getLong("id")))), "p.bin");
        // A file in the space is downloaded by fileId with _isSmall 0 and fileCatetory 1, not by
        // disk and directory.
        assertArrayEquals(FILES.get("p.bin"), on.download(new JSONObject().put("fileId", p2).put("_isSmall", 0).put("fileCatetory", 1), null).body());
        // The member is bound anew on the target's port; their migrated file must be readable
        // under their own identity.
        Phone memberOnTarget = Phone.bound(member.accessId, false, target.httpPort);
        memberOnTarget.deviceId = on.deviceId;
        assertArrayEquals(FILES.get("c.bin"), memberOnTarget.download(id(dir(memberOnTarget, 0), "c.bin"), 0, null).body());
    }

    @Test
    @Order(2)
    void cancelledMidwayStopsBothBoxes() throws Exception {
        // Eight files of 3,000,000 bytes, 24,000,000 in all, so the transfer lasts long enough to
        // be cancelled. The bytes are recorded under the keys "big0" to "big7".
        for (int i = 0; i < 8; i++) {
            ok(owner.upload(disk, 0, "big" + i + ".bin", bytes("big" + i, 3_000_000)));
        }
        String taskId = createTask();
        // The loop below polls every 20 ms, up to 500 times (about 10 s), until the task is in
        // state 3 with at least 3,000,000 bytes done, that is, at least one big file's worth sent.
        JSONObject p = ok(progress(taskId));
        // midway: while the big files go over
        for (int i = 0; i < 500 && (p.getInt("task_start") != 3 || p.getLong("completeSize") < 3_000_000); i++) {
            Thread.sleep(20);
            p = ok(progress(taskId));
        }
        assertEquals(3, p.getInt("task_start"), p.toString());
        // The command name is spelled "cancleTransferTask".
        ok(owner.call("cancleTransferTask", new JSONObject().put("taskId", taskId)));

        // After the cancel, both the source's progress and the target's checkTransferState must
        // report TASK_NN_ERROR for the task.
        int gone = ResultCode.TASK_NN_ERROR.getCode();
        assertEquals(gone, progress(taskId).getInt("code"));
        assertEquals(gone, ownerOnTarget.call("checkTransferState", new JSONObject().put("taskId", taskId)).getInt("code"));
        // the target is emptied and the source sends nothing more; only a file already on its way may still land
        Thread.sleep(2000);
        // The root listing must hold at most one entry, so the first test's a.jpg and docs must
        // also be gone from the target's root.
        JSONObject left = dir(ownerOnTarget, 0);
        assertTrue(left.getJSONArray("listPath").length() <= 1, left.toString());
    }
}
