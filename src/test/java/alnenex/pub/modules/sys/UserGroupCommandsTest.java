/*
 * Drives user groups and share lists the way a phone does, against the box served in this JVM.
 * Setup binds an owner and two members. The helpers create groups as the owner and return member
 * lists as JSON text for contains checks. Group lists are per calling user: the counts the owner
 * and m2 see never include groups made by someone else. The tests cover unique names, renaming,
 * membership changes, editOrAddGroups replacing a user's set of groups, and the choose and share
 * lists.
 */
package alnenex.pub.modules.sys;

import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.result.code.ResultCode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The "share and groups" commands (GroupShareCommand → UserGroupService) as a phone sends them. */
class UserGroupCommandsTest {

    static Phone owner;

    static Phone m1;

    static Phone m2;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        owner = Phone.bound("owner-ug", true);
        m1 = Phone.bound("m1-ug", false);
        m2 = Phone.bound("m2-ug", false);
    }


    /**
     * Creates the group as the owner and returns its groupId.
     */
    static long create(String name, String... members) throws Exception {
        return ok(owner.call("createGroup", new JSONObject().put("name", name).put("members", new JSONArray(members)))).getLong("groupId");
    }

    /**
     * First page of members only, as JSON text.
     */
    static String members(long gId) throws Exception {
        return ok(owner.call("getGroupMembers", new JSONObject().put("gId", gId).put("pageNo", 1))).getJSONArray("list").toString();
    }

    @Test
    void groupCreateRenameMembersDelete() throws Exception {
        long gId = create("family", m1.accessId);
        // A name already in use is refused with GROUP_EXISTED, even with different members.
        assertEquals(ResultCode.GROUP_EXISTED.getCode(), owner.call("createGroup",
                new JSONObject().put("name", "family").put("members", new JSONArray().put(m2.accessId))).getInt("code"));
        long other = create("work", m2.accessId);
        JSONObject rename = new JSONObject().put("gId", gId).put("gName", "work");
        // Renaming onto the existing name "work" is refused; the same object is then reused with
        // "home".
        assertEquals(ResultCode.GROUP_EXISTED.getCode(), owner.call("updateGroupName", rename).getInt("code"));
        ok(owner.call("updateGroupName", rename.put("gName", "home")));

        ok(owner.call("addGroupMember", new JSONObject().put("gId", gId).put("accessIds", new JSONArray().put(m2.accessId))));
        assertTrue(members(gId).contains(m1.accessId) && members(gId).contains(m2.accessId), members(gId));
        JSONArray groups = ok(owner.call("getGroupList", new JSONObject().put("pageNo", 1))).getJSONArray("list");
        // Exactly two groups, home and work; no other test here creates groups as the owner.
        assertEquals(2, groups.length(), groups.toString());
        assertTrue(groups.toString().contains("\"gName\":\"home\""), groups.toString());

        ok(owner.call("delGroupMember", new JSONObject().put("gId", gId).put("accessIds", new JSONArray().put(m2.accessId))));
        assertTrue(members(gId).contains(m1.accessId) && !members(gId).contains(m2.accessId), members(gId));
        String all = ok(owner.call("getAllGroupList", new JSONObject())).getJSONArray("list").toString();
        assertTrue(all.contains("home"), all);

        // Removing the last member drops "home" from getAllGroupList. The literal expects gName
        // before gId, so it depends on the reply's key order.
        ok(owner.call("delGroupMember", new JSONObject().put("gId", gId).put("accessIds", new JSONArray().put(m1.accessId))));
        assertEquals("[{\"gName\":\"work\",\"gId\":" + other + "}]", ok(owner.call("getAllGroupList", new JSONObject())).getJSONArray("list").toString());
        ok(owner.call("delGroup", new JSONObject().put("gId", other)));
        assertEquals(0, ok(owner.call("getAllGroupList", new JSONObject())).getJSONArray("list").length());
    }

    @Test
    void editOrAddGroupsSetsTheGroupsOfAUser() throws Exception {
        JSONObject info = new JSONObject().put("accessId", m1.accessId);
        // The second call replaces the set: "a" is dropped and "c" added for m1.
        ok(m2.call("editOrAddGroups", new JSONObject().put("userId", m1.accessId).put("gName", new JSONArray().put("a").put("b"))));
        assertEquals("[\"a\",\"b\"]", sorted(ok(m2.call("getUserShareAndGroupInfo", info)).getJSONArray("groups")));
        ok(m2.call("editOrAddGroups", new JSONObject().put("userId", m1.accessId).put("gName", new JSONArray().put("b").put("c"))));
        JSONObject now = ok(m2.call("getUserShareAndGroupInfo", info));
        assertEquals("[\"b\",\"c\"]", sorted(now.getJSONArray("groups")));
        assertEquals(0, now.getInt("shareNum"));
        // m2 still has three groups, a, b and c, even though m1 has left "a".
        assertEquals(3, ok(m2.call("getAllGroupList", new JSONObject())).getJSONArray("list").length());
        // An unknown accessId is refused with USER_NO_AUTH_ERROR.
        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(),
                m2.call("getUserShareAndGroupInfo", new JSONObject().put("accessId", "nobody")).getInt("code"));
    }

    /**
     * Sorts the elements' string forms so that the comparison does not depend on reply order.
     */
    static String sorted(JSONArray a) {
        return new JSONArray(a.toList().stream().map(Object::toString).sorted().toList()).toString();
    }

    @Test
    void usersToChooseAndShareLists() throws Exception {
        long gId = ok(m1.call("createGroup", new JSONObject().put("name", "pals").put("members", new JSONArray().put(m2.accessId)))).getLong("groupId");
        String choose = ok(m1.call("getChooseUserList", new JSONObject().put("pageNo", 1))).getJSONArray("list").toString();
        assertTrue(choose.contains(owner.accessId) && choose.contains(m2.accessId), choose);

        JSONObject lists = ok(m1.call("getShareUserAndGroupList", new JSONObject()));
        // Takes the first group, relying on "pals" being the only group m1 creates.
        JSONObject group = lists.getJSONArray("groupList").getJSONObject(0);
        assertEquals(gId, group.getLong("gId"));
        // Members list only m2; m1, the creator, is not in it.
        assertEquals("[\"" + m2.accessId + "\"]", group.getJSONArray("members").toString());
        assertTrue(lists.getJSONArray("userList").toString().contains(owner.accessId), lists.toString());
    }
}
