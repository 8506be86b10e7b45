/*
 * Moves files between personal storage, public spaces and a peripheral folder through phone
 * commands, and checks who may do each step. Each test makes its own space with space(), where
 * reader is added as a member while outsider never is. Files are then uploaded, moved or copied,
 * awaited in a listing, and downloaded to be compared byte for byte. Some commands read the acting
 * user from a top-level userId, which as() supplies; the others use the calling phone's identity.
 */
package alnenex.pub.modules.pubfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Files in public spaces (PubFileInfoCommand → PubDirInfoService, PubFileInfoService, CopyFileService) as phones send them. */
class PubFileCommandsTest {

    /**
     * Result code for a right missing in a space. Refused calls are compared against it directly
     * instead of going through ok.
     */
    static final int NO_AUTH = ResultCode.PUB_GROUP_NO_AUTH_ERROR.getCode();

    static Phone owner, reader, outsider;

    static String disk;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        owner = Phone.bound("owner-pf", true);
        reader = Phone.bound("reader-pf", false);
        outsider = Phone.bound("out-pf", false);
        disk = owner.firstDisk();
    }


    /** A space of the owner with the reader as a read-only member. */
    static long space(String name) throws Exception {
        // Each test passes its own name, so the spaces of one test do not collide with another's.
        long gId = ok(owner.call("createPubGroup", new JSONObject().put("name", name).put("diskSerial", disk))).getLong("groupId");
        ok(owner.call("editPubGroupMember", new JSONObject().put("gId", gId).put("accessIds", new JSONArray().put(reader.accessId)).put("memberAuth", 2)));
        return gId;
    }

    /** For services that read the user from the top-level userId. */
    static JSONObject as(Phone p, String cmd, JSONObject data) throws Exception {
        // The third argument carries top-level request fields; userId is the caller's own
        // accessId.
        return p.call(cmd, data, new JSONObject().put("userId", p.accessId));
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The id of the name once the list holds it. */
    static long await(java.util.concurrent.Callable<JSONArray> list, String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Object e : list.call().toList()) {
                if (name.equals(((Map<?, ?>) e).get("name"))) {
                    return ((Number) ((Map<?, ?>) e).get("id")).longValue();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " not in " + list.call());
    }

    static JSONArray pub(Phone p, long gId, long dir) throws Exception {
        // fileId 0 lists the space's root; any other value lists that folder.
        return ok(p.call("getPubFileList", new JSONObject().put("groupId", gId).put("fileId", dir))).getJSONArray("listPath");
    }

    /** A folder (0: the root) of the phone's personal files. */
    static JSONArray personal(Phone p, long dir) throws Exception {
        // Only the first page of 100 entries is read.
        return ok(p.call("getDirPath", new JSONObject().put("fileId", dir).put("diskSerial", disk).put("pageNo", 1).put("pageSize", 100)))
                .getJSONArray("listPath");
    }

    /**
     * Uploads into the given personal folder and waits until that folder's listing shows the name.
     */
    static long upload(Phone p, long dir, String name) throws Exception {
        ok(p.upload(disk, dir, name, bytes(name)));
        return await(() -> personal(p, dir), name);
    }

    /** Waits until a moved name has left the phone's personal root. */
    static void gone(Phone p, String name) throws Exception {
        // Matches the name in quotes, so it must equal a whole JSON string rather than part of a
        // longer one.
        for (int i = 0; i < 100 && personal(p, 0).toString().contains("\"" + name + "\""); i++) {
            Thread.sleep(100);
        }
        assertFalse(personal(p, 0).toString().contains("\"" + name + "\""));
    }

    static byte[] getPub(Phone p, long id) throws Exception {
        // Public files are fetched with a JSON descriptor holding the file id and the fields given
        // here, not with a bare id as personal files are.
        return p.download(new JSONObject().put("fileId", id).put("_isSmall", 0).put("fileCatetory", 1), null).body();
    }

    /**
     * Commands name their id list differently (movieFileIds, fileIds, ids), so the key is a
     * parameter.
     */
    static JSONObject ids(String key, long id) {
        return new JSONObject().put(key, new JSONArray().put(id));
    }

    @Test
    void personalFilesIntoASpaceAndOut() throws Exception {
        long gId = space("pf-in");
        long a = upload(owner, 0, "pa.txt");
        long b = upload(owner, 0, "pb.txt");
        long dir = ok(owner.call("createPubDir", new JSONObject().put("groupId", gId).put("dirName", "d"))).getLong("dirId");
        // A read-only member may not put files into the space.
        assertEquals(NO_AUTH, as(reader, "movieFileToPub", ids("movieFileIds", a).put("groupId", gId)).getInt("code"));

        // copy (actionType 0) keeps the personal file; move puts it into the space's folder and out of the personal files
        ok(as(owner, "movieFileToPub", ids("movieFileIds", a).put("groupId", gId).put("actionType", 0)));
        // With no targetId, the copy lands in the space's root.
        long pa = await(() -> pub(reader, gId, 0), "pa.txt");
        ok(as(owner, "movieFileToPub", ids("movieFileIds", b).put("groupId", gId).put("targetId", dir).put("actionType", 1)));
        long pb = await(() -> pub(reader, gId, dir), "pb.txt");
        // The move must remove pb.txt from the owner's personal root, while pa.txt, which was only
        // copied, stays.
        gone(owner, "pb.txt");
        assertTrue(personal(owner, 0).toString().contains("pa.txt"));
        assertArrayEquals(bytes("pa.txt"), getPub(reader, pa));
        assertArrayEquals(bytes("pb.txt"), getPub(reader, pb));

        // a member (read only) copies a file out to his personal files; an outsider may not
        JSONObject out = ids("movieFileIds", pb).put("groupId", gId).put("diskSerial", disk);
        // outsider is not a member, so even a copy out is refused.
        assertEquals(NO_AUTH, as(outsider, "movieFileToPerson", out).getInt("code"));
        ok(as(reader, "movieFileToPerson", out));
        // The copy out lands in the reader's personal root under the same name.
        long mine = await(() -> personal(reader, 0), "pb.txt");
        assertArrayEquals(bytes("pb.txt"), reader.download(mine, 0, null).body());

        // rename: editors only; delete
        JSONObject rename = new JSONObject().put("groupId", gId).put("fileId", pa).put("newFileName", "pc.txt");
        // Renaming needs edit rights, so the read-only reader is refused.
        assertEquals(NO_AUTH, reader.call("modifyPubDirOrFile", rename).getInt("code"));
        ok(owner.call("modifyPubDirOrFile", rename));
        // The renamed entry keeps its id and shows under the new name.
        await(() -> pub(reader, gId, 0), "pc.txt");
        ok(as(owner, "deletePubDirOrFile", ids("fileIds", pa).put("groupId", gId)));
        assertFalse(pub(reader, gId, 0).toString().contains("pc.txt"));
    }

    @Test
    void foldersIntoASpaceAndOut() throws Exception {
        long gId = space("pf-dirs");
        // mk is shared by both calls; put replaces dirName, so the second call sends "mv".
        JSONObject mk = new JSONObject().put("parentId", 0).put("diskSerial", disk).put("isSafeBox", false);
        long copyDir = ok(owner.call("createDir", mk.put("dirName", "cp"))).getLong("dirId");
        long moveDir = ok(owner.call("createDir", mk.put("dirName", "mv"))).getLong("dirId");
        upload(owner, copyDir, "c1.txt");
        upload(owner, moveDir, "m1.txt");

        ok(as(owner, "movieFileToPub", ids("movieFileIds", copyDir).put("groupId", gId).put("actionType", 0)));
        ok(as(owner, "movieFileToPub", ids("movieFileIds", moveDir).put("groupId", gId).put("actionType", 1)));
        // Both folders land in the space root, each with its contents, which are awaited inside
        // them.
        long pcp = await(() -> pub(reader, gId, 0), "cp");
        long pmv = await(() -> pub(reader, gId, 0), "mv");
        await(() -> pub(reader, gId, pcp), "c1.txt");
        long pm1 = await(() -> pub(reader, gId, pmv), "m1.txt");
        assertArrayEquals(bytes("m1.txt"), getPub(reader, pm1));
        // The moved folder leaves the personal root; the copied one stays.
        gone(owner, "mv");
        assertTrue(personal(owner, 0).toString().contains("\"cp\""));

        // Copying the space folder out brings its contents along, so m1.txt is found inside the
        // new personal folder.
        ok(as(reader, "movieFileToPerson", ids("movieFileIds", pmv).put("groupId", gId).put("diskSerial", disk)));
        long back = await(() -> personal(reader, 0), "mv");
        long m1 = await(() -> personal(reader, back), "m1.txt");
        assertArrayEquals(bytes("m1.txt"), reader.download(m1, 0, null).body());
    }

    @Test
    void uploadIntoASpaceAndCopyToAnother() throws Exception {
        long gId = space("pf-up");
        long other = space("pf-other");
        byte[] data = bytes("straight into the space");
        // The task names the target space and folder, plus the size of the bytes sent afterwards.
        JSONObject task = new JSONObject().put("fileName", "up.txt").put("fileSize", data.length).put("uploadType", 1).put("groupId", gId)
                .put("dirId", 0).put("coverFile", 0).put("dateTaken", System.currentTimeMillis());
        JSONObject t = ok(owner.call("createUploadTaskV2", task));
        // Sends the file's bytes for the taskId returned above, so the task has to be created
        // first.
        ok(owner.sendFile(t.getString("taskId"), 0, data));
        long up = await(() -> pub(reader, gId, 0), "up.txt");
        assertArrayEquals(data, getPub(reader, up));
        // A read-only member's upload task is refused with USER_NO_AUTH_ERROR, a different code
        // from NO_AUTH.
        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(), reader.call("createUploadTaskV2", task).getInt("code"));

        JSONObject copy = ids("movieFileIds", up).put("groupId", gId).put("targetGroupId", other);
        // The reader is a read-only member of both spaces and is still refused the copy.
        assertEquals(NO_AUTH, as(reader, "pubCopyFileToPub", copy).getInt("code"));
        ok(as(owner, "pubCopyFileToPub", copy));
        long copied = await(() -> pub(reader, other, 0), "up.txt");
        assertArrayEquals(data, getPub(reader, copied));
    }

    @Test
    void peripheralToSpaceAndBack() throws Exception {
        long gId = space("pf-usb");
        // root is created under the working directory and registered below as a temporary file
        // system; addTempFileSys returns code 1 on success.
        File root = new File("pc-dir-pf").getAbsoluteFile(), src = new File(root, "usb.txt");
        root.mkdirs();
        Files.write(src.toPath(), bytes("from the usb stick"));
        assertEquals(1, IocBeanManager.ioc.get(DeviceFileSysService.class).addTempFileSys(root.getAbsolutePath()).getCode());

        // fileNames holds absolute paths on the device.
        JSONObject in = new JSONObject().put("groupId", gId).put("saveDirId", 0).put("fileNames", new JSONArray().put(src.getAbsolutePath()));
        assertEquals(NO_AUTH, reader.call("copyPeripheralToPub", in).getInt("code"));
        ok(owner.call("copyPeripheralToPub", in));
        long id = await(() -> pub(reader, gId, 0), "usb.txt");
        assertArrayEquals(bytes("from the usb stick"), getPub(reader, id));
        // the copy out reads the stored file, which the box swaps for its at-rest form in the background
        Phone.atRest(IocBeanManager.ioc.get(PubFileInfoDao.class).selectById(id).getRealPath(), 18);

        // The copy goes to a subfolder of root, named after the reader's accessId plus a fixed
        // suffix; the loop waits up to about 10 s for the file to appear.
        ok(reader.call("copyPubToPeripheral", ids("ids", id).put("path", root.getAbsolutePath())));
        File back = new File(root, reader.accessId + "的文件/usb.txt");
        for (int i = 0; i < 100 && !back.isFile(); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(bytes("from the usb stick"), Files.readAllBytes(back.toPath()));
        // A path that is not a registered device gives DEVICE_NO_EXIST.
        assertEquals(ResultCode.DEVICE_NO_EXIST.getCode(), reader.call("copyPubToPeripheral", ids("ids", id).put("path", "/nowhere")).getInt("code"));
    }
}
