/*
 * Checks the shared-album home timeline and the activity history as an owner and two members see
 * them. start() binds three phones and uploads three photos for the owner and one for m1 through
 * LabelCommandsTest.upload. The test builds a shared album with the AlbumCommandsTest helpers and
 * reads each phone's timeline. It then hides and restores parts of the timeline through attention,
 * and finally reads the upload and share actions and their details. m2 is never added to the
 * album, so its timeline stays empty.
 */
package alnenex.pub.modules.files;

import static alnenex.pub.modules.files.AlbumCommandsTest.add;
import static alnenex.pub.modules.files.AlbumCommandsTest.album;
import static alnenex.pub.modules.files.AlbumCommandsTest.find;
import static alnenex.pub.modules.files.AlbumCommandsTest.info;
import static alnenex.pub.modules.files.AlbumCommandsTest.page;
import static alnenex.pub.modules.files.LabelCommandsTest.names;
import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.enums.ActionType;
import alnenex.common.result.code.ResultCode;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The home timeline of shared albums (PhotoAlbumCommand) and the activity history (ActionCommand) as phones send them. */
class ActionCommandsTest {

    /**
     * Bound once in start() and shared by the test.
     */
    static Phone owner, m1, m2;

    /**
     * Ids of the uploaded photos: own holds o0 to o2 from the owner, and mine1 holds m1's single
     * photo.
     */
    static List<Long> own, mine1;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        owner = Phone.bound("owner-act", true);
        m1 = Phone.bound("m1-act", false);
        m2 = Phone.bound("m2-act", false);
        own = LabelCommandsTest.upload(owner, "o", 3);
        mine1 = LabelCommandsTest.upload(m1, "m", 1);
    }

    static JSONArray home(Phone p) throws Exception {
        // Home entries from the last 7 days, each batch carrying at most fileSize 4 photos; page()
        // supplies the paging fields.
        return ok(p.call("getHomeActionList", page().put("recentDay", 7).put("fileSize", 4))).getJSONArray("listPath");
    }

    @Test
    void homeTimelineAttentionAndActivity() throws Exception {
        // An album shared with m1 only.
        long trip = album(owner, "trip", 1, 2, false, m1);
        ok(add(owner, trip, own.get(0), own.get(1)));
        ok(add(m1, trip, mine1.get(0)));
        assertEquals(0, home(m2).length());
        JSONArray batches = home(owner);
        // Two batches: m1 added last and is listed first.
        assertEquals("[" + m1.accessId + ", " + owner.accessId + "]", names(batches, "owner"));
        JSONObject mine = find(batches, "owner", owner.accessId);
        assertEquals("[o0.jpg, o1.jpg]", names(mine.getJSONArray("list"), "name"));
        long batch = mine.getLong("addDataId");
        // offset 1 skips the first of the two photos, so one is returned while fileNum still
        // counts both.
        JSONObject photos = ok(owner.call("getHomeActionPhotoList", page().put("addDataId", batch).put("offset", 1)));
        assertEquals(2, photos.getInt("fileNum"));
        assertEquals(1, photos.getJSONArray("listPath").length());

        // attention: hiding one batch, then the whole album, from the timeline
        ok(owner.call("opeActionAttention", new JSONObject().put("albumId", trip).put("addDataId", batch)));
        assertEquals(1, home(owner).length());
        assertTrue(ok(info(owner, trip)).getBoolean("isCollect"));
        // isCancel true drops the whole album from the timeline and clears isCollect. false
        // restores it, but the batch hidden above stays hidden, so one batch remains.
        ok(owner.call("opeAlbumAttention", new JSONObject().put("albumId", trip).put("isCancel", true)));
        assertEquals(0, home(owner).length());
        assertFalse(ok(info(owner, trip)).getBoolean("isCollect"));
        ok(owner.call("opeAlbumAttention", new JSONObject().put("albumId", trip).put("isCancel", false)));
        assertEquals(1, home(owner).length());

        // the activity history: the uploads and the album share
        JSONArray acts = ok(owner.call("getActionList", page().put("type", 1).put("fileSize", 4))).getJSONArray("listPath");
        JSONObject upload = find(acts, "actionType", ActionType.UPLOAD.getType());
        // The share action's id is the same as the timeline batch id.
        JSONObject share = find(acts, "id", batch);
        assertEquals(ActionType.SHARE.getType(), share.getInt("actionType"));
        assertEquals("trip", share.getString("name"));
        // One upload action covers all three photos.
        assertEquals(3, upload.getInt("num"));
        JSONObject uploads = ok(owner.call("getActionDetail", page().put("id", upload.getLong("id")).put("offset", 0)));
        assertEquals("[o0.jpg, o1.jpg, o2.jpg]", names(uploads.getJSONArray("list"), "name"));
        JSONObject shared = ok(owner.call("getActionDetail", page().put("id", batch).put("offset", 0)));
        assertEquals("[o0.jpg, o1.jpg]", names(shared.getJSONArray("list"), "name"));
        // Id 0 matches no action and gives DATA_ERROR.
        assertEquals(ResultCode.DATA_ERROR.getCode(), owner.call("getActionDetail", page().put("id", 0).put("offset", 0)).getInt("code"));
        // For m1, type 3 yields exactly one action: the owner's share batch.
        JSONArray others = ok(m1.call("getActionList", page().put("type", 3).put("fileSize", 4))).getJSONArray("listPath");
        assertEquals(1, others.length(), others.toString());
        assertEquals(batch, others.getJSONObject(0).getLong("id"));
    }
}
