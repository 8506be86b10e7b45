/*
 * Drives the Samba feature end to end as root against the system smbd. Setup backs up smb.conf,
 * stops smbd, writes the Samba account and password into the install configuration, serves the box
 * and waits until the startup check sets sambaopen to 2; it then binds an owner and a member phone
 * and adds a second disk. The single test opens the share, checks it with smbclient, copies files
 * both ways, and checks listing paging, visitor rights, a password change, delete and download
 * limits, and closing. Teardown stops smbd, removes the Samba and system users and restores
 * smb.conf.
 */
package alnenex.pub.modules.device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.result.code.ResultCode;
import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.ConfigurationFile;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.utils.Smb3Utils;
import alnenex.pub.common.utils.URLBase64CoderBC;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.pager.Pager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Samba share (SambaCommand) from Debian's samba, as a phone drives it, seen with smbclient. Runs as root. */
class SambaCommandsTest {

    static final File CONF = new File("/etc/samba/smb.conf");

    /**
     * The copy that teardown restores over smb.conf.
     */
    static final File CONF_BACKUP = new File("smb.conf.orig");

    static final String PWD = "smb-Pw1";

    static final byte[] NOTE = "a note for the share\n".getBytes();

    static Phone owner;

    static Phone member;

    static String disk;

    @BeforeAll
    static void start() throws Exception {
        Files.copy(CONF.toPath(), CONF_BACKUP.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        sh("service smbd stop");
        TestBox.init();
        // as the installer does: the Samba account in config/install.ini (opening the share creates the user)
        ConfigurationFile.writeGeneralValue("smbas", "alnenexsmb");
        ConfigurationFile.writeGeneralValue("samur", PWD);
        // Reset to 0 so that the wait below sees the value the startup check writes.
        PropertyHelper.sambaopen = 0;
        TestBox.serve();
        await(() -> PropertyHelper.sambaopen != 0);
        assertEquals(2, PropertyHelper.sambaopen, "the start's check: installed, not running");
        owner = Phone.bound("owner-smb", true);
        member = Phone.bound("member-smb", false);
        disk = owner.firstDisk();
        // a second disk, as the admin window's AddFsDialog adds it
        File second = new File("disk2");
        FileUtil.del(second);
        second.mkdirs();
        IocBeanManager.ioc.get(DeviceFileSysService.class).addPermFileSys(second.getAbsolutePath(), "disk2", second.getTotalSpace());
    }

    @AfterAll
    static void stop() throws Exception {
        sh("service smbd stop; smbpasswd -x alnenexsmb; userdel alnenexsmb");
        Files.copy(CONF_BACKUP.toPath(), CONF.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }


    /**
     * Runs a command through sh -c with stderr merged into stdout and returns "exitCode:output",
     * so a leading "0:" means success. The output is read fully before waitFor so the child cannot
     * block on a full pipe.
     */
    static String sh(String command) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return p.waitFor() + ":" + out;
    }

    /**
     * Polls every 100 ms for up to 300 tries, about 30 seconds, then asserts once more so that a
     * condition met on the last try still passes.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The owner's top folder: name → file id (the Samba folder, listed first while open, has none). */
    static java.util.Map<String, Long> files() throws Exception {
        // Only the first page of 50 entries is read; the Samba folder has no id, so optLong gives
        // it 0, and for equal names the last id wins.
        JSONArray list = ok(owner.call("getDirPath", new JSONObject().put("fileId", 0).put("diskSerial", disk).put("pageNo", 1).put("pageSize", 50)))
                .getJSONArray("listPath");
        java.util.Map<String, Long> ids = new java.util.HashMap<>();
        list.forEach(e -> ids.put(((JSONObject) e).getString("name"), ((JSONObject) e).optLong("id")));
        return ids;
    }

    /** The entry of the list for the first disk. */
    static JSONObject onDisk(JSONArray disks, String serialField) {
        // getSambDisks and getDiskListInfo name the serial differently, hence serialField;
        // orElseThrow fails the test when the first disk is absent.
        return disks.toList().stream().map(e -> new JSONObject((java.util.Map<?, ?>) e))
                .filter(e -> disk.equals(e.getString(serialField))).findFirst().orElseThrow();
    }

    @Test
    void openCopyChangePasswordAndClose() throws Exception {
        assertEquals("false", ok(owner.call("getSambaInfo", null)).getString("sambaStatus"));
        ok(owner.upload(disk, 0, "note.txt", NOTE));
        long id = files().get("note.txt");

        ok(owner.call("openSamba", null));
        JSONObject info = ok(owner.call("getSambaInfo", null));
        assertEquals("true", info.getString("sambaStatus"));
        assertEquals("alnenexsmb", info.getString("account"));
        assertEquals(PWD, info.getString("pwd"));
        String root = onDisk(ok(owner.call("getSambDisks", null)).getJSONArray("disks"), "serialNo").getString("filePath");
        // The share name is Smb3Utils.storeName followed by the disk's diskKey from
        // getDiskListInfo.
        String shareName = Smb3Utils.storeName + onDisk(ok(owner.call("getDiskListInfo", null)).getJSONArray("disks"), "diskSN").getInt("diskKey");
        String login = " -U alnenexsmb%" + PWD;
        // a share for each disk
        String shares = sh("smbclient -L 127.0.0.1" + login);
        for (Object each : ok(owner.call("getDiskListInfo", null)).getJSONArray("disks")) {
            assertTrue(shares.contains(Smb3Utils.storeName + ((JSONObject) each).getInt("diskKey")), shares);
        }

        // a file to the share: on the share for smbclient, listed with its /getSambaFile url
        ok(owner.call("copyToSamb", new JSONObject().put("diskSerial", disk).put("ids", new JSONArray().put(id))));
        // The copy lands under the disk's share root, in a folder named after the owner's name
        // plus 的文件. The test waits for the file's full length, since the copy may finish after the
        // call returns.
        File copied = new File(root, "owner-smb的文件/note.txt");
        await(() -> copied.length() == NOTE.length);
        File got = new File("smb-got.txt");
        // smbclient's get writes the file locally; its exit code 0 is checked through the "0:"
        // prefix.
        assertTrue(sh("smbclient //127.0.0.1/" + shareName + login + " -c 'get owner-smb的文件/note.txt " + got.getAbsolutePath() + "'").startsWith("0:"));
        assertArrayEquals(NOTE, Files.readAllBytes(got.toPath()));
        JSONObject entry = ok(owner.call("getSambPath", new JSONObject().put("pathName", copied.getParent()).put("diskSerial", disk)))
                .getJSONArray("listPath").getJSONObject(0);
        assertEquals(copied.getAbsolutePath(), entry.getString("filePath"));
        assertArrayEquals(NOTE, owner.fetch(entry.getString("url")).body());
        // a page holds at most the page size
        for (int i = 0; i < Pager.DEFAULT_PAGE_SIZE; i++) {
            Files.write(new File(copied.getParentFile(), "page" + i + ".txt").toPath(), NOTE);
        }
        assertEquals(Pager.DEFAULT_PAGE_SIZE, ok(owner.call("getSambPath", new JSONObject().put("pathName", copied.getParent())
                .put("diskSerial", disk).put("pageNo", 1))).getJSONArray("listPath").length());

        // a PC puts a file on the share; both come back into the owner's space
        assertTrue(sh("smbclient //127.0.0.1/" + shareName + login + " -c 'put " + got.getAbsolutePath() + " from-pc.txt'").startsWith("0:"));
        // Both files go back to the root folder (saveDirId 0); note.txt already exists there, so
        // its copy is expected as note(1).txt.
        ok(owner.call("copyFromSamb", new JSONObject().put("diskSerial", disk).put("saveDirId", 0)
                .put("fileNames", new JSONArray().put(copied.getAbsolutePath()).put(new File(root, "from-pc.txt").getAbsolutePath()))));
        await(() -> {
            try {
                return files().keySet().containsAll(java.util.List.of("note(1).txt", "from-pc.txt"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertArrayEquals(NOTE, owner.download(files().get("note(1).txt"), 0, null).body());
        assertArrayEquals(NOTE, owner.download(files().get("from-pc.txt"), 0, null).body());

        // visitors only when the owner allows them; the password and share only by the owner
        int noAuth = ResultCode.USER_NO_AUTH_ERROR.getCode();
        assertEquals(noAuth, member.call("getSambDisks", null).getInt("code"));
        // Members get the info, but with no password.
        assertTrue(ok(member.call("getSambaInfo", null)).isNull("pwd"));
        ok(owner.call("operateSambaVisit", new JSONObject().put("operation", 1)));
        ok(member.call("getSambDisks", null));
        assertEquals(noAuth, member.call("modifySambaPwd", new JSONObject().put("newPwd", "x")).getInt("code"));
        ok(owner.call("modifySambaPwd", new JSONObject().put("newPwd", "smb-Pw2")));
        assertTrue(sh("smbclient -L 127.0.0.1 -U alnenexsmb%smb-Pw2").contains(shareName));
        // The old password must now fail to log on.
        assertTrue(sh("smbclient -L 127.0.0.1" + login).contains("LOGON_FAILURE"));

        // delete: only under the share
        File outside = new File("outside.txt");
        Files.write(outside.toPath(), NOTE);
        // One path lies under the share and one outside it; the results follow request order, 1
        // for deleted and 0 for refused.
        JSONArray deleted = ok(owner.call("deleteFile", new JSONObject().put("fileNames",
                new JSONArray().put(copied.getAbsolutePath()).put(outside.getAbsolutePath())))).getJSONArray("deleteFiles");
        assertEquals(1, deleted.getJSONObject(0).getInt("isDelete"));
        assertEquals(0, deleted.getJSONObject(1).getInt("isDelete"));
        assertTrue(!copied.exists() && outside.exists());
        // listing and download: only under the share
        assertEquals(ResultCode.DATA_ERROR.getCode(), owner.call("getSambPath", new JSONObject()
                .put("pathName", outside.getAbsoluteFile().getParent()).put("diskSerial", disk)).getInt("code"));
        // The listed download url, with its filePath replaced by the Base64 form of the outside
        // path, must give 404.
        assertEquals(404, owner.fetch(entry.getString("url").replaceAll("filePath=[^&]*",
                "filePath=" + URLBase64CoderBC.encode(outside.getAbsolutePath()))).statusCode());

        assertEquals(noAuth, member.call("closeSamba", null).getInt("code"));
        ok(owner.call("closeSamba", null));
        assertEquals("false", ok(owner.call("getSambaInfo", null)).getString("sambaStatus"));
        // After closing, smbclient must exit with a non-zero code, and the check returns 2 again,
        // as at startup.
        assertNotEquals('0', sh("smbclient -L 127.0.0.1 -U alnenexsmb%smb-Pw2").charAt(0));
        assertEquals(2, Smb3Utils.smbCheck());
    }
}
