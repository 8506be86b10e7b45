/*
 * Checks album creation, membership, visibility, pictures and deletion as seen by an owner and two
 * member phones. Setup uploads three owner pictures (o0 to o2) and one picture of m1 (m0) with
 * LabelCommandsTest's helpers; the small helpers here wrap the album calls and read back lists.
 * The single test builds three albums and changes them step by step, so each assertion depends on
 * the ones before it.
 */
package alnenex.pub.modules.files;

import static alnenex.pub.modules.files.LabelCommandsTest.ids;
import static alnenex.pub.modules.files.LabelCommandsTest.names;
import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.result.code.ResultCode;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Photo albums (PhotoAlbumCommand) as phones send them. */
class AlbumCommandsTest {

    static Phone owner, m1, m2;

    static List<Long> own, mine1;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        owner = Phone.bound("owner-alb", true);
        m1 = Phone.bound("m1-alb", false);
        m2 = Phone.bound("m2-alb", false);
        own = LabelCommandsTest.upload(owner, "o", 3);
        mine1 = LabelCommandsTest.upload(m1, "m", 1);
    }

    /**
     * Creates an album from name, type, opentype, isforbid and the accessIds of the allowed
     * phones, and returns the new albumId.
     */
    static long album(Phone by, String name, int type, int openType, boolean forbid, Phone... allowed) throws Exception {
        JSONObject data = new JSONObject().put("name", name).put("type", type).put("opentype", openType).put("isforbid", forbid)
                .put("accessIds", new JSONArray(List.of(allowed).stream().map(p -> p.accessId).toList()));
        return ok(by.call("createPhotoAlbum", data)).getLong("albumId");
    }

    static JSONObject add(Phone p, long albumId, Object... files) throws Exception {
        return p.call("addImgToAlbum", new JSONObject().put("albumIds", ids(albumId)).put("fileIds", ids(files)));
    }

    static JSONObject page() {
        return new JSONObject().put("pageNo", 1).put("pageSize", 20);
    }

    static JSONArray albumFiles(long albumId) throws Exception {
        return ok(owner.call("getAlbumFileList", page().put("albumId", albumId))).getJSONArray("listPath");
    }

    static JSONArray albumList(Phone p, int type) throws Exception {
        return ok(p.call("getPhotoAlbumList", page().put("albumType", type))).getJSONArray("Albums");
    }

    static String albums(Phone p, int type) throws Exception {
        return names(albumList(p, type), "name");
    }

    /**
     * Compares string forms, so a number in the list matches either a number or a string value;
     * fails with the whole list when nothing matches.
     */
    static JSONObject find(JSONArray list, String key, Object value) {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(value).equals(String.valueOf(list.getJSONObject(i).get(key)))) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError(key + "=" + value + " not in " + list);
    }

    static JSONObject info(Phone p, long albumId) throws Exception {
        return p.call("getAlbunInfo", new JSONObject().put("albumId", albumId));
    }

    @Test
    void albumsPicturesAndSettings() throws Exception {
        // As the assertions below show, "family" is seen by m1 but not m2, and "open" by every
        // member but closed to their additions. "private" (type 2) shows only in the owner's type
        // 2 list.
        long family = album(owner, "family", 1, 2, false, m1);
        long open = album(owner, "open", 1, 1, true);
        long priv = album(owner, "private", 2, 0, false);
        // An empty name is refused, and so is a type 1 album with subject, albumtime and gender
        // set.
        assertEquals(ResultCode.DATA_ERROR.getCode(), owner.call("createPhotoAlbum", new JSONObject().put("name", "").put("type", 1)).getInt("code"));
        assertEquals(ResultCode.DATA_ERROR.getCode(), owner.call("createPhotoAlbum", new JSONObject().put("name", "kid").put("type", 1)
                .put("subject", 1).put("albumtime", 1).put("gender", 0)).getInt("code"));

        ok(add(owner, family, own.get(0), own.get(1)));
        ok(add(m1, family, mine1.get(0)));
        ok(add(owner, priv, own.get(2)));
        // m1 may not add to "open", since its isforbid is true.
        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(), add(m1, open, mine1.get(0)).getInt("code"));
        assertEquals("[m0.jpg, o0.jpg, o1.jpg]", names(albumFiles(family), "name"));
        assertEquals("[o2.jpg]", names(albumFiles(priv), "name"));

        assertEquals("[family, open]", albums(m1, 1));
        assertEquals("[open]", albums(m2, 1));
        JSONArray listed = albumList(m1, 1);
        JSONObject fam = find(listed, "name", "family");
        // family now holds m0, o0 and o1, and its fileModel's ower is m1's accessId.
        assertEquals(3, fam.getInt("fileNum"));
        assertEquals(m1.accessId, fam.getJSONObject("fileModel").getString("ower"));
        assertEquals("[private]", albums(owner, 2));
        // m2 is not in family, so its info request is refused.
        assertEquals(ResultCode.PUB_GROUP_NO_AUTH_ERROR.getCode(), info(m2, family).getInt("code"));
        JSONObject detail = ok(info(m1, family));
        assertEquals(owner.accessId, detail.getString("owner"));
        assertEquals(3, detail.getInt("fileNum"));
        assertEquals("[" + m1.accessId + ", " + owner.accessId + "]", names(detail.getJSONArray("UserInfos"), "accessId"));
        assertEquals("[family]", names(ok(m1.call("getSelectPhotoAlbumList", page())).getJSONArray("Albums"), "name"));
        // The expected list holds only o2.jpg, the owner's one picture outside family.
        assertEquals("[o2.jpg]", names(ok(owner.call("getDateOfPhotoFileList", page()
                .put("albumId", family))).getJSONArray("listPath"), "name"));

        ok(owner.call("modifyAlbum", new JSONObject().put("albumId", priv).put("newName", "mine").put("photoId", own.get(2))));
        assertEquals("mine", ok(info(owner, priv)).getString("name"));
        // Opening "open" to m2 alone, with additions allowed, hides it from m1 and lets m2 add.
        ok(owner.call("modifyAlbumSetting", new JSONObject().put("albumId", open).put("isforbid", false).put("opentype", 2)
                .put("accessIds", ids(m2.accessId))));
        assertEquals("[family]", albums(m1, 1));
        ok(add(m2, open, mine1.get(0)));
        // Moves "mine" into the members' type 1 list, while it still shows in the owner's type 2
        // list.
        ok(owner.call("changePerToHome", new JSONObject().put("albumId", priv).put("isforbid", true).put("opentype", 1)));
        listed = albumList(m1, 1);
        assertEquals("[family, mine]", names(listed, "name"));
        assertEquals("[1, 3]", names(listed, "fileNum"));
        assertEquals("[mine]", albums(owner, 2));

        // a member leaving takes his pictures out; pictures leave by file id or by relation id; only the creator or the device owner deletes
        ok(m1.call("ExitFamilyAlbum", new JSONObject().put("albumId", family).put("delAccessId", m1.accessId)));
        assertEquals("[o0.jpg, o1.jpg]", names(albumFiles(family), "name"));
        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(), m2.call("delRelateAlbum", new JSONObject().put("albumId", family)
                .put("fileIds", ids(own.get(0)))).getInt("code"));
        ok(owner.call("delRelateAlbum", new JSONObject().put("albumId", family).put("fileIds", ids(own.get(0)))));
        JSONArray left = albumFiles(family);
        assertEquals("[o1.jpg]", names(left, "name"));
        // m2's call with a relation id returns no error, yet the picture stays; the owner's same
        // call below removes it.
        ok(m2.call("delRelateAlbum", new JSONObject().put("rIds", ids(left.getJSONObject(0).getLong("rid")))));
        assertEquals("[o1.jpg]", names(albumFiles(family), "name"));
        ok(owner.call("delRelateAlbum", new JSONObject().put("rIds", ids(left.getJSONObject(0).getLong("rid")))));
        assertEquals(0, albumFiles(family).length());
        JSONObject del = new JSONObject().put("albumIds", ids(family));
        // m1's delete reports isDelete 0 and the owner's reports 1; afterwards the album's info
        // answers DATA_NO_EXIST.
        assertEquals(0, ok(m1.call("deleteAlbum", del)).getJSONArray("deleteAlbums").getJSONObject(0).getInt("isDelete"));
        assertEquals(1, ok(owner.call("deleteAlbum", del)).getJSONArray("deleteAlbums").getJSONObject(0).getInt("isDelete"));
        assertEquals(ResultCode.DATA_NO_EXIST.getCode(), info(owner, family).getInt("code"));
    }
}
