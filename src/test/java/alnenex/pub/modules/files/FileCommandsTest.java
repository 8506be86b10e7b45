/*
 * Exercises the folder and file commands, file types and dates, favourites and the recycle bin end
 * to end. ok asserts code 1 and returns the data object, refused asserts one ResultCode, and page
 * adds paging plus the disk serial read from the owner's first disk in start. put uploads in two
 * calls, creating a task and then sending the bytes, and returns the new id by finding the name in
 * the folder listing. Apart from the shared owner and other phones, each test binds its own phone,
 * so its listings and bin hold only what that test made.
 */
package alnenex.pub.modules.files;

import static alnenex.common.result.code.ResultCode.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.pub.modules.files.dao.FileInfoDao;

import cn.hutool.core.codec.Base64;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FileCommand as a phone sends it: folders and files, types and dates, favourites, the recycle bin. */
class FileCommandsTest {

    static Phone owner, other;

    /**
     * Every phone's requests name this disk, set once from the owner phone.
     */
    static String disk;

    /**
     * One timestamp for the whole class, used as dateTaken wherever the date does not matter.
     */
    static final long NOW = System.currentTimeMillis();

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        owner = Phone.bound("owner-files", true);
        other = Phone.bound("other-files", false);
        disk = owner.firstDisk();
    }

    /**
     * The reply goes into the failure message; the return value is null when the reply has no data
     * object.
     */
    static JSONObject ok(Phone p, String cmd, JSONObject data) throws Exception {
        JSONObject reply = p.call(cmd, data);
        assertEquals(1, reply.getInt("code"), cmd + " " + reply);
        return reply.optJSONObject("data");
    }

    static void refused(ResultCode rc, Phone p, String cmd, JSONObject data) throws Exception {
        assertEquals(rc.getCode(), p.call(cmd, data).getInt("code"), cmd);
    }

    /**
     * Takes alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Only the first page of 50 entries is ever requested.
     */
    static JSONObject page(Object... kv) {
        return o(kv).put("pageNo", 1).put("pageSize", 50).put("diskSerial", disk);
    }

    static JSONObject fileIds(Object... ids) {
        return new JSONObject().put("fileIds", new JSONArray(ids));
    }

    /** name → id of a listing (data.listPath). */
    static Map<String, Long> names(Phone p, String cmd, JSONObject data) throws Exception {
        // LinkedHashMap keeps the listing order; if a name appears twice, the later id replaces
        // the earlier one.
        Map<String, Long> m = new LinkedHashMap<>();
        JSONArray list = ok(p, cmd, data).optJSONArray("listPath");
        (list == null ? new JSONArray() : list).forEach(e -> m.put(((JSONObject) e).getString("name"), ((JSONObject) e).getLong("id")));
        return m;
    }

    static Map<String, Long> dir(Phone p, long dirId) throws Exception {
        return names(p, "getDirPath", page("fileId", dirId));
    }

    static long mkdir(Phone p, long parent, String name) throws Exception {
        return ok(p, "createDir", page("parentId", parent, "dirName", name, "isSafeBox", false)).getLong("dirId");
    }

    /** Uploads as the phone app does, with the given date taken; the id as listed. */
    static long put(Phone p, long dirId, String name, long taken) throws Exception {
        // The name's own bytes, in the platform charset, are the file content, so fileSize matches
        // what is sent.
        byte[] bytes = name.getBytes();
        // createUploadTaskV2 returns the taskId that sendFile needs; the whole body is sent from
        // offset 0.
        JSONObject task = ok(p, "createUploadTaskV2", o("fileName", name, "fileSize", bytes.length, "diskSerial", disk, "dirId", dirId,
                "uploadType", 0, "coverFile", 0, "dateTaken", taken));
        assertEquals(1, p.sendFile(task.getString("taskId"), 0, bytes).getInt("code"));
        // Unboxing a missing name's null id throws NullPointerException, which fails the calling
        // test.
        return dir(p, dirId).get(name);
    }

    static File stored(long id) {
        // Reads the stored row through the IoC container's DAO to reach the file's real path on
        // disk.
        return new File(IocBeanManager.ioc.get(FileInfoDao.class).selectById(id).getRealPath());
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), because the file may be removed
     * from disk only after the reply.
     */
    static void awaitGone(File f) throws Exception {
        for (int i = 0; i < 100 && f.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(f.exists(), f + " still on disk");
    }

    @Test
    void browseAndOrganise() throws Exception {
        long docs = mkdir(owner, 0, "docs");
        // With no parentId the new name clashes with docs at the root; a slash in a name is
        // refused.
        refused(FILE_EXIST_ERROR, owner, "createDir", page("dirName", "docs", "isSafeBox", false));
        refused(FILE_NAME_ERROR, owner, "createDir", page("dirName", "a/b", "isSafeBox", false));
        // createDirs builds the chain x/y and returns the deepest id; the second call reuses x and
        // adds only z beside y.
        long y = ok(owner, "createDirs", page("parentId", docs, "folderNames", new JSONArray("[x,y]"))).getLong("dirId");
        long z = ok(owner, "createDirs", page("parentId", docs, "folderNames", new JSONArray("[x,z]"))).getLong("dirId");
        long x = dir(owner, docs).get("x");
        assertEquals(Map.of("y", y, "z", z), dir(owner, x));

        long note = put(owner, docs, "note.txt", NOW);
        long song = put(owner, x, "song.mp3", NOW);
        assertEquals(Set.of("docs"), names(owner, "getFileDirPath", page("fileId", 0)).keySet());

        ok(owner, "modifyFile2", o("fileId", note, "newFileName", "memo.txt"));
        // note lies in docs beside folder x, so it cannot be renamed to x.
        refused(FILE_EXIST_ERROR, owner, "modifyFile2", o("fileId", note, "newFileName", "x"));
        refused(FILE_NAME_ERROR, owner, "modifyDir", o("fileId", docs, "newName", "a:b"));
        // a_b is made only so that renaming x to it clashes.
        mkdir(owner, docs, "a_b");
        refused(FILE_EXIST_ERROR, owner, "modifyDir", o("fileId", x, "newName", "a_b"));
        ok(owner, "modifyDir", o("fileId", docs, "newName", "papers"));
        // search under the renamed folder finds what lies deeper in it
        assertEquals(Map.of("song.mp3", song), names(owner, "findFile2", page("keyValue", "song", "dirId", docs)));

        // Moves note into x, then x itself up to the root, so x now holds y, z, memo.txt and
        // song.mp3.
        ok(owner, "movieFiles", page("movieFileId", note, "targetId", x));
        ok(owner, "movieFiles", page("movieFileId", x, "targetId", 0));
        assertEquals(Set.of("papers", "x"), dir(owner, 0).keySet());
        assertEquals(Set.of("y", "z", "memo.txt", "song.mp3"), dir(owner, x).keySet());
        // a moved folder is free again for the next job
        ok(owner, "modifyDir", o("fileId", x, "newName", "xx"));
        // An id that does not exist is refused with FILE_NO_EXIST_ERROR.
        refused(FILE_NO_EXIST_ERROR, owner, "movieFiles", page("movieFileId", 999999, "targetId", 0));

        // The val sent is Base64 of a JSON naming a file and its parent folder; song.mp3 in x
        // resolves to song's id.
        JSONObject byName = o("val", Base64.encode(o("val", "song.mp3", "parentId", x).toString()));
        assertEquals(song, ok(owner, "fileByDeviceFilePath", byName).getLong("id"));
        // parentId -1 with a path gives back a getExternalFile url instead of an id.
        JSONObject external = o("val", Base64.encode(o("val", "/tmp", "parentId", -1).toString()));
        assertTrue(ok(owner, "fileByDeviceFilePath", external).getString("url").contains("/getExternalFile?"));

        // another user sees none of it; only the owner reaches external disks
        assertEquals(Map.of(), dir(other, x));
        refused(USER_NO_AUTH_ERROR, other, "fileByDeviceFilePath", external);
    }

    @Test
    void typesDatesAndFavourites() throws Exception {
        Phone p = Phone.bound("types-files", false);
        long pics = mkdir(p, 0, "pics");
        long old = put(p, pics, "old.jpg", 1588334400000L); // 2020-05-01 12:00 UTC
        long recent = put(p, pics, "new.jpg", 1622635200000L); // 2021-06-02
        long pdf = put(p, pics, "report.pdf", NOW);
        long txt = put(p, pics, "notes.txt", NOW);

        // docType PDF finds only report.pdf among the four uploads.
        assertEquals(Map.of("report.pdf", pdf), names(p, "getDocForType", page("docType", "PDF")));
        // Pictures come back grouped by day, newest first: the group with new.jpg, then the group
        // with old.jpg.
        JSONArray days = ok(p, "findFileForType", page("className", "图片")).getJSONArray("listPath");
        assertEquals(2, days.length(), days.toString());
        assertEquals(recent, days.getJSONObject(0).getJSONArray("list").getJSONObject(0).getLong("id"));
        assertEquals(old, days.getJSONObject(1).getJSONArray("list").getJSONObject(0).getLong("id"));
        // The date filter keeps only the picture taken on that day.
        assertEquals(Map.of("old.jpg", old), names(p, "getDateOfFileList2", page("className", "图片", "date", "2020-05-01")));
        assertEquals(Map.of("new.jpg", recent, "old.jpg", old), names(p, "getFileFromClassForDate3", page("className", "图片")));

        // fileType 1 puts notes.txt into the same class as the two jpg files; fileType 9 is
        // refused with PARAM_ERROR.
        ok(p, "changeFileType", fileIds(txt).put("fileType", 1));
        assertTrue(names(p, "getFileFromClassForDate3", page("className", "图片")).containsKey("notes.txt"));
        refused(PARAM_ERROR, p, "changeFileType", fileIds(txt).put("fileType", 9));

        // MyLove2 marks old and pdf as favourites; sending isCollect false for pdf later leaves
        // only old.
        ok(p, "MyLove2", fileIds(old, pdf).put("isCollect", true));
        assertEquals(Map.of("old.jpg", old, "report.pdf", pdf), names(p, "findCollectFile", page()));
        ok(p, "MyLove2", fileIds(pdf).put("isCollect", false));
        assertEquals(Map.of("old.jpg", old), names(p, "findCollectFile", page()));
    }

    @Test
    void recycleBin() throws Exception {
        Phone p = Phone.bound("bin-files", false);
        long trip = mkdir(p, 0, "trip");
        long day1 = mkdir(p, trip, "day1");
        long a = put(p, trip, "a.txt", NOW);
        long b = put(p, day1, "b.txt", NOW);
        long c = put(p, 0, "c.txt", NOW);

        // Only the deleted folder is listed in the bin; its contents are not listed separately,
        // and c.txt stays at the root.
        ok(p, "deleteDirOrFile", fileIds(trip));
        assertEquals(Map.of("trip", trip), names(p, "getRecycleList", page()));
        assertEquals(Map.of("c.txt", c), dir(p, 0));
        // a, inside the deleted folder, is reported under recycle.
        assertEquals("[" + a + "]", ok(p, "checkRecent", fileIds(a)).getJSONArray("recycle").toString());
        // Recovering trip brings back its whole tree under the same ids.
        ok(p, "recoveryFiles", fileIds(trip));
        assertEquals(Map.of("day1", day1, "a.txt", a), dir(p, trip));
        assertEquals(Map.of("b.txt", b), dir(p, day1));
        assertEquals(Map.of(), names(p, "getRecycleList", page()));

        // recovered next to a file of the same name, it comes back renamed
        ok(p, "deleteDirOrFile", fileIds(c));
        long c2 = put(p, 0, "c.txt", NOW);
        // c.txt now exists again at the root, so the recovered c returns under a new name,
        // reported in msg.
        String renamed = ok(p, "recoveryFiles", fileIds(c)).getJSONArray("success").getJSONObject(0).getString("msg");
        assertFalse("c.txt".equals(renamed));
        assertEquals(c, dir(p, 0).get(renamed));

        // b, deleted on its own, stays in the bin when its folder is force-deleted, and comes back into a new trip/day1
        File aFile = stored(a);
        File bFile = stored(b);
        ok(p, "deleteDirOrFile", fileIds(b));
        // A forced delete of trip removes a's stored file from disk, but b, already in the bin on
        // its own, stays listed there.
        ok(p, "deleteDirOrFile", fileIds(trip).put("isForce", true));
        awaitGone(aFile);
        assertEquals(Map.of("b.txt", b), names(p, "getRecycleList", page()));
        // Recovering b builds new trip and day1 folders, so trip2 is a fresh id.
        ok(p, "recoveryFiles", fileIds(b));
        long trip2 = dir(p, 0).get("trip");
        assertEquals(Map.of("b.txt", b), dir(p, dir(p, trip2).get("day1")));
        assertTrue(bFile.exists());

        // a forced delete skips the bin; deleting a folder from the bin, or one-key delete, empties it; all remove the files from disk
        File c2File = stored(c2);
        // A forced delete of c2 skips the bin and removes its stored file.
        ok(p, "deleteDirOrFile", fileIds(c2).put("isForce", true));
        awaitGone(c2File);
        ok(p, "deleteDirOrFile", fileIds(trip2, c));
        // Deleting trip2 from the bin removes b's stored file and leaves only c, under its new
        // name.
        ok(p, "deleteRecycleFile", fileIds(trip2));
        awaitGone(bFile);
        assertEquals(Map.of(renamed, c), names(p, "getRecycleList", page()));
        ok(p, "oneKeyDelete", o());
        assertEquals(Map.of(), names(p, "getRecycleList", page()));
        // After oneKeyDelete, both b and c are reported under delete.
        assertEquals("[" + b + "," + c + "]", ok(p, "checkRecent", fileIds(b, c)).getJSONArray("delete").toString());
    }
}
