/*
 * Checks public-space management and the folders inside a space through the commands phones send.
 * Space management covers creation, member lists, renaming, ownership hand-over, leaving and
 * removal; folder handling covers create, rename, move and delete. Four phones, bound once in
 * start, act as the owner, two members and an outsider who is never added. Rights are checked by
 * comparing the result code with NO_AUTH, and each test builds its own space with space().
 */
package alnenex.pub.modules.pubfile;

import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.result.code.ResultCode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Public spaces (PubGroupCommand) and their directories (PubFileInfoCommand) as a phone sends them. */
class PubSpaceCommandsTest {

    static final int NO_AUTH = ResultCode.PUB_GROUP_NO_AUTH_ERROR.getCode();

    static Phone owner;

    static Phone m1;

    static Phone m2;

    static Phone outsider;

    static String disk;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        owner = Phone.bound("owner-pub", true);
        m1 = Phone.bound("m1-pub", false);
        m2 = Phone.bound("m2-pub", false);
        outsider = Phone.bound("out-pub", false);
        disk = owner.firstDisk();
    }


    /**
     * Creates a space on the owner's disk, then adds every given phone in one editPubGroupMember
     * call with the same memberAuth.
     */
    static long space(String name, int memberAuth, Phone... members) throws Exception {
        long gId = ok(owner.call("createPubGroup", new JSONObject().put("name", name).put("diskSerial", disk))).getLong("groupId");
        JSONArray ids = new JSONArray();
        for (Phone m : members) {
            ids.put(m.accessId);
        }
        ok(owner.call("editPubGroupMember", new JSONObject().put("gId", gId).put("accessIds", ids).put("memberAuth", memberAuth)));
        return gId;
    }

    static JSONObject detail(Phone p, long gId) throws Exception {
        return p.call("getPubGroupDetail", new JSONObject().put("groupId", gId));
    }

    /**
     * Type 1 lists members; type 2 lists users outside the space, with outsider first in this
     * test.
     */
    static JSONObject members(Phone p, long gId, int type) throws Exception {
        return ok(p.call("getPubGroupMemList", new JSONObject().put("groupId", gId).put("type", type)));
    }

    @Test
    void spaceMembersRenameOwnerAndExit() throws Exception {
        long gId = space("team", 1, m1, m2);
        JSONObject mem = members(m1, gId, 1);
        // Three members: the owner, who is listed first, plus m1 and m2.
        assertEquals(3, mem.getInt("totalNum"));
        assertEquals(owner.accessId, mem.getJSONArray("listPath").getJSONObject(0).getString("accId"));
        assertEquals(outsider.accessId, members(owner, gId, 2).getJSONArray("listPath").getJSONObject(0).getString("accId"));
        // An outsider gets NO_AUTH even for reading the detail.
        assertEquals(NO_AUTH, detail(outsider, gId).getInt("code"));
        JSONObject rename = new JSONObject().put("gId", gId).put("gName", "team2");
        assertEquals(NO_AUTH, m1.call("modifyPubGroupName", rename).getInt("code"));
        ok(owner.call("modifyPubGroupName", rename));

        JSONObject d = ok(detail(m1, gId));
        assertEquals("team2", d.getString("name"));
        // "ower" is the key exactly as the reply spells it.
        assertEquals(owner.accessId, d.getString("ower"));
        assertEquals(disk, d.getString("diskSerial"));
        JSONObject list = ok(m1.call("getPubGroupList", new JSONObject()));
        assertTrue(list.getJSONArray("listPath").toString().contains("\"name\":\"team2\""), list.toString());
        // queryType 2 returns no spaces for m1 here.
        assertEquals(0, ok(m1.call("getPubGroupList", new JSONObject().put("queryType", 2))).getInt("totalNum"));

        ok(owner.call("changePubGroupOwner", new JSONObject().put("gId", gId).put("toUser", m1.accessId)));
        assertEquals(m1.accessId, ok(detail(owner, gId)).getString("ower"));
        // After the hand-over, the former owner loses the right to rename.
        assertEquals(NO_AUTH, owner.call("modifyPubGroupName", rename).getInt("code"));
        ok(m1.call("delPubGroupMember", new JSONObject().put("gId", gId).put("accessIds", new JSONArray().put(m2.accessId))));
        // A removed member loses access, the same as an outsider.
        assertEquals(NO_AUTH, detail(m2, gId).getInt("code"));

        // the owner leaving hands the space to the device owner; the last member leaving removes it
        ok(m1.call("exitPubGroup", new JSONObject().put("gId", gId)));
        assertEquals(owner.accessId, ok(detail(owner, gId)).getString("ower"));
        // After m1 leaves, only the device owner remains a member.
        assertEquals(1, members(owner, gId, 1).getInt("totalNum"));
        ok(owner.call("exitPubGroup", new JSONObject().put("gId", gId)));
        // The last member leaving removes the space from the listing.
        assertFalse(ok(owner.call("getPubGroupList", new JSONObject())).toString().contains("team2"));

        // the device owner leaving his own space hands it to a member
        long gId3 = space("team3", 1, m1);
        ok(owner.call("exitPubGroup", new JSONObject().put("gId", gId3)));
        assertEquals(m1.accessId, ok(detail(m1, gId3)).getString("ower"));
    }

    @Test
    void dirsInsideASpace() throws Exception {
        long gId = space("docs", 2, m1);
        // Sent as top-level fields for the move and delete commands, which read the user from
        // userId.
        JSONObject user = new JSONObject().put("userId", owner.accessId);
        long a = ok(owner.call("createPubDir", new JSONObject().put("groupId", gId).put("dirName", "a"))).getLong("dirId");
        JSONObject again = owner.call("createPubDir", new JSONObject().put("groupId", gId).put("dirName", "a"));
        // A second folder with the same name in the same place gives FILE_EXIST_ERROR.
        assertEquals(ResultCode.FILE_EXIST_ERROR.getCode(), again.getInt("code"));
        assertEquals(NO_AUTH, m1.call("createPubDir", new JSONObject().put("groupId", gId).put("dirName", "m")).getInt("code"));
        // folderNames ["x","y"] creates y inside x, and the returned dirId is y's id, as checked
        // against inX below.
        long y = ok(owner.call("createPubDirs", new JSONObject().put("groupId", gId).put("folderNames", new JSONArray().put("x").put("y")))).getLong("dirId");

        // Renaming keeps the id, so a is still used for b afterwards.
        ok(owner.call("modifyPubDirOrFile", new JSONObject().put("groupId", gId).put("fileId", a).put("newFileName", "b")));
        long x = idOf(names(m1, gId, 0), "x");
        // Moves x with its subfolder y under b, leaving b alone at the root.
        ok(owner.call("moviePubDirOrFile", new JSONObject().put("groupId", gId).put("movieFileId", x).put("targetId", a), user));
        assertEquals("[b]", namesOf(names(m1, gId, 0)));
        assertEquals("[x]", namesOf(names(m1, gId, a)));
        JSONArray inX = names(m1, gId, x);
        assertEquals("[y]", namesOf(inX));
        assertEquals(y, inX.getJSONObject(0).getLong("id"));
        assertEquals(NO_AUTH, outsider.call("getPubFileList", new JSONObject().put("groupId", gId)).getInt("code"));

        // Deleting b takes its subtree with it, so listing x afterwards returns nothing.
        ok(owner.call("deletePubDirOrFile", new JSONObject().put("groupId", gId).put("fileIds", new JSONArray().put(a)), user));
        assertEquals("[]", namesOf(names(owner, gId, 0)));
        assertEquals("[]", namesOf(names(owner, gId, x)));
        // gIds takes a list; once the space is deleted, a former member gets NO_AUTH.
        ok(owner.call("delPubGroup", new JSONObject().put("gIds", new JSONArray().put(gId))));
        assertEquals(NO_AUTH, detail(m1, gId).getInt("code"));
    }

    static JSONArray names(Phone p, long gId, long dir) throws Exception {
        return ok(p.call("getPubFileList", new JSONObject().put("groupId", gId).put("fileId", dir))).getJSONArray("listPath");
    }

    /**
     * Returns the id of the first entry with an exact name match and fails with the whole listing
     * otherwise.
     */
    static long idOf(JSONArray list, String name) {
        for (int i = 0; i < list.length(); i++) {
            if (name.equals(list.getJSONObject(i).getString("name"))) {
                return list.getJSONObject(i).getLong("id");
            }
        }
        throw new AssertionError(name + " not in " + list);
    }

    static String namesOf(JSONArray list) {
        // The names are sorted into a string such as "[b]", so tests compare listings exactly, in
        // any order.
        return list.toList().stream().map(e -> ((java.util.Map<?, ?>) e).get("name").toString()).sorted().toList().toString();
    }
}
