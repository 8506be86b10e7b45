/*
 * Drives the external-disk commands as root against a disk image that stubs/usb/usb-disk.sh plugs
 * and unplugs. start() binds an owner and a member and uploads note.txt to the owner's first disk.
 * The test plugs the image at MOUNT and waits for the owner's phone to list it. It then checks
 * member authorisation, folder creation including a refused .. name, copies in both directions and
 * downloads, and finally unplugs and expects a copy to the disk to be refused. unplug() unplugs
 * again only when MOUNT still holds lost+found, so a run whose test already unplugged skips it.
 */
package alnenex.pub.modules.device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.result.code.ResultCode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** External (USB) disks (UsbDeviceCommand) as a phone drives them, on the stand-in disk of stubs/usb/usb-disk.sh. Runs as root. */
class UsbDeviceCommandsTest {

    /**
     * Absolute, because listed() compares it with each disk's filePath.
     */
    static final String MOUNT = new File("usb").getAbsolutePath();

    static final byte[] NOTE = "a note for the stick\n".getBytes();

    static Phone owner;

    static Phone member;

    static String disk;

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        owner = Phone.bound("owner-usb", true);
        member = Phone.bound("member-usb", false);
        disk = owner.firstDisk();
        ok(owner.upload(disk, 0, "note.txt", NOTE));
    }

    @AfterAll
    static void unplug() throws Exception {
        if (new File(MOUNT, "lost+found").exists()) {
        usb("unplug", MOUNT);
        }
    }

    static void usb(String... args) throws Exception {
        // Builds sh, then the script, then the arguments. The script path is relative to the
        // working directory, two levels up, and a non-zero exit fails with the arguments as the
        // message.
        String[] command = new String[args.length + 2];
        command[0] = "sh";
        command[1] = new File("../../stubs/usb/usb-disk.sh").getAbsolutePath();
        System.arraycopy(args, 0, command, 2, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", args));
    }


    static <T> T await(Callable<T> found) throws Exception {
        // Polls up to 200 × 100 ms = 20 s. Both null and Boolean.FALSE mean "not yet", so it
        // serves lookups that return null and conditions that return a boolean, and returns the
        // first found value.
        for (int i = 0; i < 200; i++) {
            T value = found.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not within 20 s");
    }

    /** The plugged disk as the owner's phone lists it, or null. */
    static JSONObject listed() throws Exception {
        for (Object d : ok(owner.call("getExternalDevice2", null)).getJSONArray("disks")) {
            // The disk plugged by the test is the one whose filePath equals MOUNT.
            if (MOUNT.equals(((JSONObject) d).getString("filePath"))) {
                return (JSONObject) d;
            }
        }
        return null;
    }

    static Long fileId(long dir, String name) throws Exception {
        // Only the first page of 50 is searched, so a name beyond it reads as absent.
        for (Object e : ok(owner.call("getDirPath", new JSONObject().put("fileId", dir).put("diskSerial", disk).put("pageNo", 1)
                .put("pageSize", 50))).getJSONArray("listPath")) {
            if (name.equals(((JSONObject) e).getString("name"))) {
                return ((JSONObject) e).getLong("id");
            }
        }
        return null;
    }

    @Test
    void plugAuthoriseCopyBothWaysDownloadAndUnplug() throws Exception {
        File image = new File("usb.img");
        // Deleted first so that the plug step starts from a fresh image.
        image.delete();
        // The arguments are the image file, the mount point, and the label STICK, which the list
        // must show as the disk's name.
        usb("plug", image.getAbsolutePath(), MOUNT, "STICK");
        assertEquals("STICK", await(UsbDeviceCommandsTest::listed).getString("name"));

        // a member only once the owner authorises external disks for it
        JSONObject top = new JSONObject().put("pathName", MOUNT);
        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(), member.call("getUDiskPath", top).getInt("code"));
        // type 1 grants the member access to external disks, after which the same request
        // succeeds.
        ok(owner.call("authorExteral", new JSONObject().put("userId", member.accessId).put("type", 1)));
        ok(member.call("getUDiskPath", top));

        String photos = ok(owner.call("createExternalDirs", new JSONObject().put("externalPath", MOUNT)
                .put("folderNames", new JSONArray().put("photos")))).getString("path");
        assertTrue(new File(MOUNT, "photos").isDirectory());
        // A folder name of .. makes the request fail with DATA_ERROR.
        assertEquals(ResultCode.DATA_ERROR.getCode(), owner.call("createExternalDirs", new JSONObject().put("externalPath", MOUNT)
                .put("folderNames", new JSONArray().put("..").put("out"))).getInt("code"));

        ok(owner.call("copyDeviceToPeripheral", new JSONObject().put("path", photos).put("ids", new JSONArray().put(fileId(0, "note.txt")))));
        File copied = new File(photos, "note.txt");
        await(() -> copied.length() == NOTE.length);
        assertArrayEquals(NOTE, Files.readAllBytes(copied.toPath()));
        JSONObject entry = ok(owner.call("getUDiskPath", new JSONObject().put("pathName", photos))).getJSONArray("listPath").getJSONObject(0);
        assertEquals(copied.getPath(), entry.getString("filePath"));
        assertArrayEquals(NOTE, owner.fetch(entry.getString("url")).body());

        // a folder back: the box lists it and lets go of it (the disk unmounts below)
        ok(owner.call("copyPeripheralToDevice", new JSONObject().put("diskSerial", disk).put("saveDirId", 0)
                .put("fileNames", new JSONArray().put(photos))));
        // The copy runs in the background, so the folder's id is polled; it then serves as the
        // parent for the nested lookup.
        long folder = await(() -> fileId(0, "photos"));
        assertArrayEquals(NOTE, owner.download(await(() -> fileId(folder, "note.txt")), 0, null).body());

        // unplugged: gone from the list, and a copy to it is refused
        usb("unplug", MOUNT);
        // Polls until the disk drops out of the owner's list.
        await(() -> listed() == null);
        // After unplugging, a copy to the old path must fail with DEVICE_NO_EXIST.
        assertEquals(ResultCode.DEVICE_NO_EXIST.getCode(), owner.call("copyDeviceToPeripheral", new JSONObject().put("path", photos)
                .put("ids", new JSONArray().put(fileId(0, "note.txt")))).getInt("code"));
    }
}
