/*
 * Tests file sharing with three bound phones, an owner and two members, all working on the owner's
 * first disk. The owner uploads or creates a folder, shares it to everyone or to chosen users, and
 * the test checks what the members see through the list, search and download calls. The owner then
 * cancels the share and checks that it disappears. upload() and the copy check poll the listings
 * for up to about ten seconds, because new entries can take time to appear. shared() returns the
 * members' shared list as JSON text, so checks are substring matches on file names.
 */
package alnenex.pub.modules.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.result.code.ResultCode;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sharing files (FileCommand, GroupShareCommand → ShareRelationService) as phones send it. */
class ShareCommandsTest {

    /**
     * Shares every file in this class. The two member phones below receive the shares.
     */
    static Phone owner;

    static Phone m1;

    static Phone m2;

    /**
     * The owner's first disk serial. Every upload and every root listing here uses it, including
     * those made for the members.
     */
    static String disk;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        owner = Phone.bound("owner-sh", true);
        m1 = Phone.bound("m1-sh", false);
        m2 = Phone.bound("m2-sh", false);
        disk = owner.firstDisk();
    }


    /** Uploads into the phone's personal root and answers the file's id as listed. */
    static long upload(Phone p, String name) throws Exception {
        // Parent 0 is the root, and the content is the name's UTF-8 bytes, so a download can be
        // compared with the name.
        ok(p.upload(disk, 0, name, name.getBytes(StandardCharsets.UTF_8)));
        // Up to 100 tries, 100 ms apart, or about ten seconds, before giving up with an
        // AssertionError.
        for (int i = 0; i < 100; i++) {
            JSONArray list = root(p);
            for (int j = 0; j < list.length(); j++) {
                if (name.equals(list.getJSONObject(j).getString("name"))) {
                    return list.getJSONObject(j).getLong("id");
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " not listed");
    }

    static JSONArray root(Phone p) throws Exception {
        // Only the first 50 root entries are read.
        return ok(p.call("getDirPath", new JSONObject().put("fileId", 0).put("diskSerial", disk).put("pageNo", 1).put("pageSize", 50)))
                .getJSONArray("listPath");
    }

    static String shared(Phone p) throws Exception {
        return ok(p.call("getShareFile", new JSONObject().put("pageNo", 1))).getJSONArray("fileList").toString();
    }

    /**
     * Builds {"fileIds": [...]}, which callers extend with put, for example adding accessIds for
     * shareFileToUsers.
     */
    static JSONObject ids(long... ids) {
        JSONArray a = new JSONArray();
        for (long id : ids) {
            a.put(id);
        }
        return new JSONObject().put("fileIds", a);
    }

    @Test
    void shareToAllSeenDownloadedAndCancelled() throws Exception {
        long f = upload(owner, "all.txt");
        // Confirms that the member cannot see the file before it is shared.
        assertFalse(shared(m1).contains("all.txt"));
        ok(owner.call("shareFileToAll", ids(f)));
        assertTrue(shared(m1).contains("all.txt"), shared(m1));
        assertTrue(ok(m1.call("findShareFile", new JSONObject().put("pageNo", 1).put("keyValue", "all"))).toString().contains("all.txt"));
        // After shareFileToAll, the file's share info reports isAll true.
        assertTrue(ok(owner.call("getFileShareUserList", new JSONObject().put("fileId", f))).getBoolean("isAll"));
        assertTrue(ok(m1.call("getShareUserList", new JSONObject().put("pageNo", 1))).getJSONArray("list").toString().contains(owner.accessId));
        assertTrue(ok(m1.call("getUserShareFile", new JSONObject().put("accessId", owner.accessId).put("pageNo", 1))).toString().contains("all.txt"));
        // The member downloads the owner's file by its id and gets back the name's bytes.
        assertArrayEquals("all.txt".getBytes(StandardCharsets.UTF_8), m1.download(f, 0, null).body());

        ok(owner.call("shareFileToCancel", ids(f)));
        assertFalse(shared(m1).contains("all.txt"), shared(m1));
        // Cancelling clears isAll. An unknown file id gives DATA_NO_EXIST.
        assertFalse(ok(owner.call("getFileShareUserList", new JSONObject().put("fileId", f))).getBoolean("isAll"));
        assertEquals(ResultCode.DATA_NO_EXIST.getCode(), owner.call("getFileShareUserList", new JSONObject().put("fileId", 999999)).getInt("code"));
    }

    @Test
    void sharedFolderListedAndSearched() throws Exception {
        // Creates a root folder sd outside the safe box and reads its id from dirId.
        long d = ok(owner.call("createDir", new JSONObject().put("parentId", 0).put("dirName", "sd").put("diskSerial", disk).put("isSafeBox", false)))
                .getLong("dirId");
        ok(owner.upload(disk, d, "inner.txt", "inner.txt".getBytes(StandardCharsets.UTF_8)));
        ok(owner.call("shareFileToAll", ids(d)));
        JSONObject inDir = new JSONObject().put("fileId", d).put("pageNo", 1).put("pageSize", 20);
        // Polls, for about ten seconds at most, until the file inside the shared folder shows up
        // for the member.
        for (int i = 0; i < 100 && !ok(m1.call("getUserShareFilesForDir", inDir)).toString().contains("inner.txt"); i++) {
            Thread.sleep(100);
        }
        assertTrue(ok(m1.call("getUserShareFilesForDir", inDir)).getJSONArray("listPath").toString().contains("inner.txt"));
        // inDir is changed in place to an unknown folder id, which gives FILE_NO_EXIST_ERROR.
        assertEquals(ResultCode.FILE_NO_EXIST_ERROR.getCode(), m1.call("getUserShareFilesForDir", inDir.put("fileId", 999999)).getInt("code"));
        String found = ok(m1.call("findShareFile", new JSONObject().put("pageNo", 1).put("keyValue", "inner"))).getJSONArray("fileList").toString();
        // Searching finds the file inside the shared folder, but not the folder itself, whose name
        // appears quoted as "sd".
        assertTrue(found.contains("inner.txt") && !found.contains("\"sd\""), found);
        ok(owner.call("shareFileToCancel", ids(d)));
        assertFalse(ok(m1.call("findShareFile", new JSONObject().put("pageNo", 1).put("keyValue", "inner"))).toString().contains("inner.txt"));
    }

    @Test
    void shareToChosenUsersAndCopy() throws Exception {
        long f = upload(owner, "some.txt");
        // Shares only to m1, so m2 must not see the file.
        ok(owner.call("shareFileToUsers", ids(f).put("accessIds", new JSONArray().put(m1.accessId))));
        assertTrue(shared(m1).contains("some.txt"), shared(m1));
        assertFalse(shared(m2).contains("some.txt"), shared(m2));
        assertTrue(ok(owner.call("getFileShareUserList", new JSONObject().put("fileId", f))).getJSONArray("userList").toString().contains(m1.accessId));

        // Asks to copy the shared file into m1's root (saveDirId 0) on the same disk, with isShare
        // set.
        JSONObject copy = new JSONObject().put("ids", new JSONArray().put(f)).put("diskSerial", disk).put("saveDirId", 0).put("isShare", true);
        ok(m1.call("copyFilesUserToUser", copy));
        long copied = 0;
        // An id of 0 means the copy is not listed yet. The loop retries, for about ten seconds at
        // most, until some.txt appears in m1's root.
        for (int i = 0; i < 100 && copied == 0; i++) {
            copied = root(m1).toList().stream().map(e -> (java.util.Map<?, ?>) e).filter(e -> "some.txt".equals(e.get("name")))
                    .mapToLong(e -> ((Number) e.get("id")).longValue()).findFirst().orElse(0);
            Thread.sleep(100);
        }
        // The copy must get an id of its own, different from the owner's original.
        assertTrue(copied != 0 && copied != f);
        assertArrayEquals("some.txt".getBytes(StandardCharsets.UTF_8), m1.download(copied, 0, null).body());
        // The same request, with a saveDirId that does not exist, gives DATA_ERROR.
        assertEquals(ResultCode.DATA_ERROR.getCode(), m1.call("copyFilesUserToUser", copy.put("saveDirId", 999999)).getInt("code"));

        ok(owner.call("shareFileToCancel", ids(f)));
        assertFalse(shared(m1).contains("some.txt"), shared(m1));

        // sharing to two users at once keeps them as a group of the sharer, once
        JSONArray two = new JSONArray().put(m1.accessId).put(m2.accessId);
        // The same two-user share is sent twice. The checks below expect a single group whose
        // members read m1,m2 in that order.
        ok(owner.call("shareFileToUsers", ids(f).put("accessIds", two)));
        ok(owner.call("shareFileToUsers", ids(f).put("accessIds", two)));
        assertTrue(shared(m2).contains("some.txt"), shared(m2));
        JSONArray groups = ok(owner.call("getAllGroupList", new JSONObject())).getJSONArray("list");
        assertEquals(1, groups.length(), groups.toString());
        assertTrue(groups.toString().contains(m1.accessId + "," + m2.accessId), groups.toString());
    }
}
