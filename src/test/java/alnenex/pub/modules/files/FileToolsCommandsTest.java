/*
 * Exercises the safety box, the duplicate scan, and zip and unzip through phone commands. Each
 * test binds its own user so their files never mix, while the disk serial comes from an owner
 * phone bound once in setup. The helpers upload files, make folders and read a folder back as name
 * to id. await polls for the results of commands whose effects can appear after the call returns.
 */
package alnenex.pub.modules.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.pub.modules.sys.dao.UserDao;

import cn.hutool.core.codec.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Safety box (SafetyBoxCommand), duplicate finder (RepeatRMCommand) and zip (ZipCommand); one phone (user) per job. */
class FileToolsCommandsTest {

    static String disk;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        disk = Phone.bound("owner-tools", true).firstDisk();
    }


    static void refused(ResultCode code, JSONObject reply) {
        assertEquals(code.getCode(), reply.getInt("code"), reply.toString());
    }

    /**
     * Calls value up to 200 times, 50 ms apart (about 10 seconds), and returns the first result
     * that is neither null nor Boolean.FALSE. It therefore serves both map lookups that give null
     * until an entry appears and boolean checks; otherwise it fails with "timed out".
     */
    static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 200; i++) {
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** name → id of the entries of a directory of the phone's user. */
    static Map<String, Long> list(Phone p, long dir) throws Exception {
        // Reads only the first page of 50 entries; a repeated name keeps the last id.
        JSONArray l = ok(p.call("getDirPath", new JSONObject().put("fileId", dir).put("diskSerial", disk).put("pageNo", 1).put("pageSize", 50)))
                .getJSONArray("listPath");
        Map<String, Long> names = new HashMap<>();
        for (int i = 0; i < l.length(); i++) {
            names.put(l.getJSONObject(i).getString("name"), l.getJSONObject(i).getLong("id"));
        }
        return names;
    }

    static long upload(Phone p, long dir, String name, byte[] bytes) throws Exception {
        ok(p.upload(disk, dir, name, bytes));
        // The id returned by Phone.atRest is used as the file id from here on.
        return Phone.atRest(list(p, dir).get(name), bytes.length); // its CRC is set before
    }

    /**
     * Makes a top-level folder (parentId 0, outside the safety box) and returns its id, found by
     * name.
     */
    static long mkdir(Phone p, String name) throws Exception {
        ok(p.call("createDir", new JSONObject().put("dirName", name).put("diskSerial", disk).put("parentId", 0).put("isSafeBox", false)));
        return list(p, 0).get(name);
    }

    @Test
    void safetyBox() throws Exception {
        Phone p = Phone.bound("sbox", false);
        long id = upload(p, 0, "secret.txt", "secret".getBytes(StandardCharsets.UTF_8));
        JSONObject ids = new JSONObject().put("fileIds", new JSONArray().put(id));
        // Before any password exists, adding and listing are refused as not open.
        assertFalse(ok(p.call("checkSafetyBox", null)).getBoolean("hasSafetyBoxCode"));
        refused(ResultCode.SBOX_IS_NOT_OPEN, p.call("addToSafetyBox", ids));
        refused(ResultCode.SBOX_IS_NOT_OPEN, p.call("getSafetyBoxList", new JSONObject()));

        ok(p.call("setSafetyBoxPwd", new JSONObject().put("type", 0).put("pwd", "ab12")));
        // The stored value must differ from the plain Base64 of the password.
        assertNotEquals(Base64.encode("AB12"), IocBeanManager.ioc.get(UserDao.class).selectByAccessId(p.accessId, null).getSafetyBox());
        assertTrue(ok(p.call("checkSafetyBox", null)).getBoolean("hasSafetyBoxCode"));
        refused(ResultCode.SBOX_PWD_CHECK_ERROR, p.call("checkSafetyBoxPwd", new JSONObject().put("pwd", "0000")));
        // Set as "ab12", the password is accepted as "AB12", so the check ignores letter case.
        ok(p.call("checkSafetyBoxPwd", new JSONObject().put("pwd", "AB12")));
        // Type 1 changes the password and needs the old one; the same object is reused below with
        // the right old value.
        JSONObject change = new JSONObject().put("type", 1).put("old", "0000").put("pwd", "cd34");
        refused(ResultCode.SBOX_PWD_SET_OLD_ERROR, p.call("setSafetyBoxPwd", change));
        ok(p.call("setSafetyBoxPwd", change.put("old", "ab12")));
        ok(p.call("checkSafetyBoxPwd", new JSONObject().put("pwd", "cd34")));

        assertEquals(id, ok(p.call("addToSafetyBox", ids)).getJSONArray("success").getJSONObject(0).getLong("fileId"));
        // Files in the box drop out of the normal folder listing.
        assertFalse(list(p, 0).containsKey("secret.txt"));
        JSONArray box = ok(p.call("getSafetyBoxList", new JSONObject())).getJSONArray("listPath");
        assertEquals(1, box.length());
        assertEquals("secret.txt", box.getJSONObject(0).getString("name"));
        // Taking the file out to folder 0 on the disk brings it back with the same id.
        ok(p.call("removeFromSafetyBox", ids.put("dirId", 0).put("diskSerial", disk)));
        assertEquals(id, list(p, 0).get("secret.txt"));
        assertEquals(0, ok(p.call("getSafetyBoxList", new JSONObject())).getJSONArray("listPath").length());
    }

    @Test
    void duplicates() throws Exception {
        Phone p = Phone.bound("dup", false);
        JSONObject user = new JSONObject().put("userId", p.accessId);
        long dir = mkdir(p, "d");
        byte[] same = "same bytes".getBytes(StandardCharsets.UTF_8);
        // a and b have the same bytes in different folders, and other.txt differs, so one group of
        // two is expected.
        long a = upload(p, 0, "a.txt", same);
        long b = upload(p, dir, "b.txt", same);
        upload(p, 0, "other.txt", "other".getBytes(StandardCharsets.UTF_8));
        // With no scan started, the state is an empty object.
        assertTrue(ok(p.call("getRepeatTaskState", null)).isEmpty());

        // the whole disk, documents (file_type 4)
        JSONObject start = new JSONObject().put("repeatType", 1).put("selectType", 4).put("serialNo", disk);
        ok(p.call("startRepeatTaskRM", start));
        await(() -> ok(p.call("getRepeatTaskState", null)).getInt("state") == 1);
        // A finished scan not yet closed with repeatTaskRMComplete blocks a new start.
        refused(ResultCode.REPEAT_TASK_IS_COMPETE, p.call("startRepeatTaskRM", start));
        JSONObject page = new JSONObject().put("pageNo", 1).put("pageSize", 10).put("selectRule", 0);
        JSONArray group = ok(p.call("getRepeatFile", page)).getJSONArray("listPath");
        assertEquals(2, group.length(), group.toString());
        // selectRule 0 keeps the newest: the older copy (a) is the one offered for deletion
        assertEquals(a, group.getJSONObject(0).getLong("fileId"));
        assertTrue(group.getJSONObject(0).getBoolean("selected"));
        assertEquals(b, group.getJSONObject(1).getLong("fileId"));
        assertFalse(group.getJSONObject(1).getBoolean("selected"));

        // An empty request is refused; the third argument carries the caller's userId.
        refused(ResultCode.PARAM_ERROR, p.call("deleteRepeatFile", new JSONObject(), user));
        JSONObject delete = new JSONObject().put("id", group.getJSONObject(0).getLong("recordId")).put("fileIds", new JSONArray().put(a));
        // another user, after a scan of his own, deletes none of them
        Phone other = Phone.bound("dup-other", false);
        // The other user's scan covers only its own files, so its delete with p's record id and
        // file id must leave a.txt in place.
        ok(other.call("startRepeatTaskRM", start));
        await(() -> ok(other.call("getRepeatTaskState", null)).getInt("state") == 1);
        ok(other.call("deleteRepeatFile", new JSONObject().put("deleteFiles", new JSONArray().put(delete)), new JSONObject().put("userId", other.accessId)));
        assertEquals(a, list(p, 0).get("a.txt"));
        ok(p.call("deleteRepeatFile", new JSONObject().put("deleteFiles", new JSONArray().put(delete)), user));
        assertFalse(list(p, 0).containsKey("a.txt"));
        assertEquals(b, list(p, dir).get("b.txt"));
        assertEquals(0, ok(p.call("getRepeatFile", page)).getJSONArray("listPath").length());
        // Completion reports the one deleted copy and its size, here the 10 bytes of "same bytes",
        // and clears the state.
        JSONObject done = ok(p.call("repeatTaskRMComplete", null));
        assertEquals(1, done.getInt("deleteRepeatCount"));
        assertEquals(same.length, done.getLong("deleteRepeatSpace"));
        assertTrue(ok(p.call("getRepeatTaskState", null)).isEmpty());

        // a folder scan, stopped: its record is gone
        ok(p.call("startRepeatTaskRM", new JSONObject().put("repeatType", 0).put("selectType", 4).put("dirs", new JSONArray().put(new JSONObject().put("id", dir)))));
        ok(p.call("stopRepeatTaskRM", null, user));
        assertTrue(ok(p.call("getRepeatTaskState", null)).isEmpty());
    }

    @Test
    void zipAndUnzip() throws Exception {
        Phone p = Phone.bound("zip", false);
        // two.bin is 9 bytes inside folder d, hence the entry name d/two.bin.
        Map<String, byte[]> files = Map.of("one.txt", "first file".getBytes(StandardCharsets.UTF_8), "d/two.bin", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
        long dir = mkdir(p, "d");
        long one = upload(p, 0, "one.txt", files.get("one.txt"));
        upload(p, dir, "two.bin", files.get("d/two.bin"));

        // a file and a folder → one.zip beside the first, holding the original bytes
        ok(p.call("zipFiles", new JSONObject().put("fileIds", new JSONArray().put(one).put(dir))));
        // Polled, since the zip may appear after the call returns; it is named after the first
        // item and placed beside it.
        long zipId = await(() -> list(p, 0).get("one.zip"));
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(p.download(zipId, 0, null).body()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        // The folder appears as its own entry, d/, beside the two files.
        assertEquals(java.util.Set.of("one.txt", "d/", "d/two.bin"), entries.keySet());
        for (String name : files.keySet()) {
            assertArrayEquals(files.get(name), entries.get(name), name);
        }

        // unzipped into a folder named after the zip, stored as uploads are (at rest), downloaded byte-identical
        ok(p.call("unZipFiles", new JSONObject().put("fileIds", new JSONArray().put(zipId))));
        // Polls each level of the unzipped tree in turn: the folder one, then one.txt, then d and
        // the two.bin inside it.
        long into = await(() -> list(p, 0).get("one"));
        long oneCopy = await(() -> list(p, into).get("one.txt"));
        long twoCopy = await(() -> list(p, await(() -> list(p, into).get("d"))).get("two.bin"));
        // Downloads go through Phone.atRest with each file's length, as uploads do, and must match
        // the zipped bytes.
        assertArrayEquals(files.get("one.txt"), p.download(Phone.atRest(oneCopy, files.get("one.txt").length), 0, null).body());
        assertArrayEquals(files.get("d/two.bin"), p.download(Phone.atRest(twoCopy, 9), 0, null).body());
    }
}
