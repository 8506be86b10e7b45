/*
 * Covers user management through phones bound to one box: binding and listing, face-to-face
 * binding under a user limit, aliases and profile updates, local password login, unbinding and
 * leaving, owner hand-over, and upload permission with a quota. users() maps the authorised-user
 * list by accessId in reply order. operateCode() creates the owner's operate code when none is
 * set. Tests share static state: the owner field, the operate code held in PropertyHelper,
 * GlobalConstants.MAX_DEVICE_USER_SERVER and database rows changed through UserDao. faceToFaceBind
 * resets the limit in finally, and ownerHandsOver hands ownership back so the owner phone stays
 * the owner.
 */
package alnenex.pub.modules.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;

import cn.hutool.core.codec.Base64;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.junit.jupiter.api.Test;

/** Binding, listing, naming, logging in and unbinding users, as phones do it. */
class UserCommandsTest {

    /**
     * Reassigned by ownerAndMemberBindAndAreListed when the owner's phone binds again.
     */
    static Phone owner;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        owner = Phone.bound("owner-u", true);
    }

    /** Users by accessId, in the order of phone's getV2UserList (userType 2: authorised users). */
    static Map<String, JSONObject> users(Phone phone) throws Exception {
        // userType 2 asks for authorised users. The reply code must be 1 before the list is read.
        JSONObject reply = phone.call("getV2UserList", new JSONObject().put("userType", 2));
        assertEquals(1, reply.getInt("code"), reply.toString());
        // LinkedHashMap keeps the reply order, so the first key is the first user listed.
        Map<String, JSONObject> users = new LinkedHashMap<>();
        reply.getJSONObject("data").getJSONArray("list").forEach(u -> users.put(((JSONObject) u).getString("accessId"), (JSONObject) u));
        return users;
    }

    static int code(JSONObject reply) {
        return reply.getInt("code");
    }

    /** The owner's operate code, set first when there is none (a hand-over clears it). */
    static String operateCode() throws Exception {
        // When no code is set, "1234" is created through the owner's phone. The value returned is
        // the one the box keeps in PropertyHelper, read in the same JVM.
        if (PropertyHelper.operate_code == null || PropertyHelper.operate_code.isEmpty()) {
            assertEquals(1, code(owner.call("createOperateCode", new JSONObject().put("operateCode", "1234"))));
        }
        return PropertyHelper.operate_code;
    }

    @Test
    void ownerAndMemberBindAndAreListed() throws Exception {
        Phone member = Phone.bound("member-u1", false);
        // a second "owner" bind becomes a member
        Phone second = Phone.bound("member-u2", true);
        Map<String, JSONObject> users = users(second);
        // The phone asking for the list comes first in it.
        assertEquals("member-u2", users.keySet().iterator().next(), "the asking user comes first");
        // Permission 1 marks the owner, and 0 marks each member, including the one that asked to
        // bind as owner.
        assertEquals(1, users.get("owner-u").getInt("permission"));
        assertEquals(0, users.get("member-u1").getInt("permission"));
        assertEquals(0, users.get("member-u2").getInt("permission"));
        assertEquals("member-u1", users.get("member-u1").getString("account"));
        // Binding leaves a session cookie on each phone.
        assertTrue(member.cookie != null && second.cookie != null);
        // the owner's phone binding again keeps the owner
        owner = Phone.bound("owner-u", true);
        assertEquals(1, users(owner).get("owner-u").getInt("permission"));
    }

    @Test
    void faceToFaceBind() throws Exception {
        // Registers QR uuid qr-1 with an effectTime of 60.
        JSONObject auth = owner.call("faceToFaceAuth", new JSONObject().put("uuid", "qr-1").put("effectTime", 60));
        assertEquals(1, code(auth), auth.toString());
        // A phone that is not yet bound, which joins through the QR code.
        Phone scanner = new Phone("ff-u");
        JSONObject ff = new JSONObject().put("curUser", owner.accessId).put("addUser", scanner.accessId).put("userName", "Face");
        // A uuid that was never registered makes the bind fail.
        assertEquals(ResultCode.FAILED.getCode(), code(scanner.call("bindUserDeviceInFF", ff.put("uuid", "qr-other"))));
        // the server's bindLimitNum leaves room for one more user
        GlobalConstants.MAX_DEVICE_USER_SERVER = users(owner).size() + 1;
        try {
            // The same request object, with the uuid replaced by the registered one.
            JSONObject bound = scanner.call("bindUserDeviceInFF", ff.put("uuid", "qr-1"));
            assertEquals(1, code(bound), bound.toString());
            assertEquals(owner.accessId, bound.getJSONObject("data").getString("ownerAccessId"));
            assertEquals("Face", users(owner).get("ff-u").getString("markName"));
            // Same uuid, different addUser, sent once the limit is reached.
            JSONObject full = new Phone("ff-u2").call("bindUserDeviceInFF", ff.put("addUser", "ff-u2"));
            assertEquals(ResultCode.USER_NUM_LIMIT_MAX_ERROR.getCode(), code(full));
        } finally {
            // Setting the limit back to null keeps it from affecting other tests, even when an
            // assertion fails.
            GlobalConstants.MAX_DEVICE_USER_SERVER = null;
        }
    }

    @Test
    void fileRight() throws Exception {
        JSONObject ask = new JSONObject().put("userId", owner.accessId);
        // Without fileId the call gives DATA_ERROR. An unknown fileId gives isRight false.
        assertEquals(ResultCode.DATA_ERROR.getCode(), code(owner.call("validateFileRight", ask)));
        assertFalse(owner.call("validateFileRight", ask.put("fileId", 99999)).getJSONObject("data").getBoolean("isRight"));
    }

    @Test
    void aliasAndUserInfo() throws Exception {
        Phone member = Phone.bound("member-u3", false);
        assertEquals(1, code(owner.call("setUserAlias", new JSONObject().put("accessId", member.accessId).put("alias", "Bob"))));
        assertEquals(1, code(member.call("updateUserInfo", new JSONObject().put("nickName", "Robert").put("headImg", "h1"))));
        // markName depends on who asks: the owner sees the alias it set, and the member sees its
        // own nickname.
        assertEquals("Bob", users(owner).get(member.accessId).getString("markName"), "the owner sees its alias");
        JSONObject self = users(member).get(member.accessId);
        assertEquals("Robert", self.getString("markName"));
        assertEquals("h1", self.getString("headImg"));

        // updateUsersInfo takes an array of per-user entries, keyed by accessId.
        JSONArray many = new JSONArray().put(new JSONObject().put("accessId", member.accessId).put("nickName", "Rob"));
        assertEquals(1, code(owner.call("updateUsersInfo", new JSONObject().put("userInfo", many))));
        assertEquals("Rob", users(member).get(member.accessId).getString("markName"));
        // The same array is changed in place, this time also carrying a head image for
        // updateUserInfoForOpenVersion.
        many.getJSONObject(0).put("nickName", "Robby").put("headImg", "h2");
        assertEquals(1, code(owner.call("updateUserInfoForOpenVersion", new JSONObject().put("userInfo", many))));
        assertEquals("h2", users(member).get(member.accessId).getString("headImg"));
        assertEquals("Robby", users(member).get(member.accessId).getString("markName"));
    }

    @Test
    void localAccountPasswordAndLogin() throws Exception {
        Phone member = Phone.bound("member-u4", false);
        // Passwords are sent Base64-encoded.
        String newPswd = Base64.encode("new-pw");
        // The encoded password "x" is refused with DATA_ERROR. The next call sets the new
        // password.
        assertEquals(ResultCode.DATA_ERROR.getCode(), code(member.call("userSetLocalAt", new JSONObject().put("type", 1).put("localPswd", Base64.encode("x")))));
        assertEquals(1, code(member.call("userSetLocalAt", new JSONObject().put("type", 1).put("localPswd", newPswd))));
        // After the change, the old password pw-<accessId> is refused.
        assertEquals(ResultCode.USER_LOGIN_PWD_ERROR.getCode(), code(member.login(member.accessId, Base64.encode("pw-" + member.accessId))));
        JSONObject login = member.login(member.accessId, newPswd);
        assertEquals(1, code(login), login.toString());
        // kept hashed; one kept as sent, as older data has it, still logs in
        UserDao userDao = IocBeanManager.ioc.get(UserDao.class);
        // The stored value differs from what was sent.
        assertNotEquals(newPswd, userDao.selectByAccessId(member.accessId, null).getPwd());
        // Writes the sent value straight into the row. Login with it must still succeed.
        userDao.updateProperties(Chain.make("pwd", newPswd), Cnd.where("access_id", "=", member.accessId));
        assertEquals(1, code(member.login(member.accessId, newPswd)));
        // Read from the first login reply: the member has device permission 0 and sees the owner's
        // accessId.
        assertEquals(0, login.getJSONObject("data").getJSONObject("deviceModel").getInt("devicePermission"));
        assertEquals(owner.accessId, login.getJSONObject("data").getJSONObject("deviceModel").getString("ownerAccessId"));
    }

    @Test
    void unbindAndLeave() throws Exception {
        Phone member = Phone.bound("member-u5", false);
        Phone leaver = Phone.bound("member-u6", false);
        String code = operateCode();
        JSONObject unbind = new JSONObject().put("delAccessId", member.accessId);
        // The same unbind object is reused: a wrong code gives DEVICE_OPERATE_CODE_ERR, and the
        // right code sent by a member gives USER_NO_AUTH_ERROR.
        assertEquals(ResultCode.DEVICE_OPERATE_CODE_ERR.getCode(), code(owner.call("unBind", unbind.put("operateCode", "bad"))));
        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(), code(leaver.call("unBind", unbind.put("operateCode", code))));
        assertEquals(1, code(owner.call("unBind", unbind)));
        assertFalse(users(owner).containsKey(member.accessId));
        // The unbound member's session is rejected as expired, and logging in again is denied.
        assertEquals(ResultCode.USER_TOKEN_EXPIRE.getCode(), code(member.call("getV2UserList", new JSONObject())));
        assertEquals(ResultCode.USER_LOGIN_DENY_ERROR.getCode(), code(member.login(member.accessId, Base64.encode("pw-" + member.accessId))));

        // The owner cannot leave this way. A member can, here asking for its data to be deleted.
        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(), code(owner.call("userActiviExit", new JSONObject())));
        assertEquals(1, code(leaver.call("userActiviExit", new JSONObject().put("isDelData", true))));
        assertFalse(users(owner).containsKey(leaver.accessId));

        // the unbound user's record stays (userType 3: unauthorised) until deleted
        assertTrue(owner.call("getV2UserList", new JSONObject().put("userType", 3)).toString().contains(member.accessId));
        JSONObject del = new JSONObject().put("operateCode", code);
        // del is reused: the owner's own record cannot be deleted (DATA_ERROR), while the unbound
        // member's record can.
        assertEquals(ResultCode.DATA_ERROR.getCode(), code(owner.call("delInvalidUserRecord", del.put("accessId", owner.accessId))));
        assertEquals(1, code(owner.call("delInvalidUserRecord", del.put("accessId", member.accessId))));
        // userType 1 gives a list that, once the record is deleted, no longer contains the member.
        JSONObject all = owner.call("getV2UserList", new JSONObject().put("userType", 1));
        assertFalse(all.toString().contains(member.accessId), all.toString());
    }

    @Test
    void ownerHandsOver() throws Exception {
        Phone heir = Phone.bound("member-u7", false);
        // Reused for the hand-back, with the code and changer replaced.
        JSONObject change = new JSONObject().put("operateCode", operateCode()).put("changer", heir.accessId);
        assertEquals(1, code(owner.call("changeDeviceOwner", change)));
        assertEquals(1, users(owner).get(heir.accessId).getInt("permission"));
        assertEquals(0, users(owner).get(owner.accessId).getInt("permission"));
        // the operate code is cleared with the hand-over; the new owner sets one and hands back
        assertEquals(1, code(heir.call("createOperateCode", new JSONObject().put("operateCode", "5678"))));
        assertEquals(1, code(heir.call("changeDeviceOwner", change.put("operateCode", "5678").put("changer", owner.accessId))));
        assertEquals(1, users(owner).get(owner.accessId).getInt("permission"));
    }

    @Test
    void uploadPermissionAndQuota() throws Exception {
        Phone member = Phone.bound("member-u8", false);
        String disk = owner.firstDisk();
        // uploadPermission 2. When the member sends this itself it gets FORBID; the owner's call
        // succeeds.
        JSONObject permit = new JSONObject().put("accessId", member.accessId).put("uploadPermission", 2);
        assertEquals(ResultCode.FORBID.getCode(), code(member.call("userSetUploadPermission", permit)));
        assertEquals(1, code(owner.call("userSetUploadPermission", permit)));
        // Under permission 2, the member's upload is refused with USER_NO_AUTH_ERROR.
        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(), code(member.upload(disk, 0, "a.bin", new byte[1000])));
        // Permission 1 with limitCapacity 1, which the comment below calls the 1 GB limit, lets
        // the 1000-byte upload through.
        assertEquals(1, code(owner.call("userSetUploadPermission", permit.put("uploadPermission", 1).put("limitCapacity", 1))));
        assertEquals(1, code(member.upload(disk, 0, "a.bin", new byte[1000])));

        // the daily job sets fileSum from the stored files, and the 1 GB limit counts it
        UserDao userDao = IocBeanManager.ioc.get(UserDao.class);
        Long userId = AccessIdUserIdManager.getUserId(member.accessId);
        // Sets fileSum to 0, runs the statistics job, then polls for about five seconds until
        // fileSum equals the 1000 bytes stored.
        userDao.updateFileSum(userId, 0);
        IocBeanManager.ioc.get(ThreadPoolManager.class).statisUserFileSize();
        for (int i = 0; i < 50 && userDao.selectById(userId).getFileSum() != 1000; i++) {
            Thread.sleep(100);
        }
        // 1000 stored bytes plus GB - 999 comes to GB + 1, one byte over the limit, so the task is
        // refused with DEVICE_NO_SPACE.
        JSONObject task = Phone.uploadTask(disk, 0, "b.bin", FileUtils.GB - 999);
        assertEquals(ResultCode.DEVICE_NO_SPACE.getCode(), code(member.call("createUploadTaskV2", task)));
    }
}
