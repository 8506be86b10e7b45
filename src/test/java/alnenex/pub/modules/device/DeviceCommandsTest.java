/*
 * Runs the device commands through two phones bound to the serving box, one owner and one member:
 * device info and disks, the extranet switch, temporary PC folders and the operate code. Many
 * checks send the same command from both phones to show that the member gets USER_NO_AUTH_ERROR.
 * operateCode also plays the PC user: startDialog starts JavaFX with a bare stage and registers
 * ResetOperateDialog. clearOnPc then sends clearOperateCode over the phone's WebSocket, waits for
 * the dialog, clicks one of its labels and returns the reply's code.
 */
package alnenex.pub.modules.device;

import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.components.CustomerDialogFactory;
import alnenex.pub.admin.controller.home.ResetOperateDialog;
import alnenex.pub.modules.device.service.DeviceFileSysService;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Device information, disks, external devices, the extranet switch and the operate code, as phones ask for them. */
class DeviceCommandsTest {

    /**
     * Bound once in start and shared by all tests, which share the box as well.
     */
    static Phone owner;

    static Phone member;

    @BeforeAll
    static void start() throws Exception {
        // serve is needed so that the HTTP API answers the phones.
        TestBox.serve();
        owner = Phone.bound("owner-d", true);
        member = Phone.bound("member-d", false);
    }


    /**
     * Reads the code of a reply that is expected to fail.
     */
    static int code(JSONObject reply) {
        return reply.getInt("code");
    }

    @Test
    void deviceInfoAndDisks() throws Exception {
        JSONObject info = ok(owner.call("getDeviceInfo", null));
        // hport in the reply equals the box's configured HTTP port.
        assertEquals(PropertyHelper.http_port.intValue(), info.getJSONObject("portInfo").getInt("hport"));
        JSONObject info2 = ok(owner.call("getDeviceInfo2", null));
        // devicePermission is 1 for the owner and 0 for the member.
        assertEquals(1, info2.getInt("devicePermission"));
        assertEquals(0, ok(member.call("getDeviceInfo2", null)).getInt("devicePermission"));
        assertEquals(owner.accessId, info2.getString("ownerAccessId"));
        assertEquals(PropertyHelper.http_port.intValue(), ok(member.call("getSyncServerInfo", null)).getJSONObject("portInfo").getInt("hport"));

        String diskSN = owner.firstDisk();
        JSONObject rename = new JSONObject().put("diskSN", diskSN).put("alias", "Photos");
        ok(owner.call("modifyDiskName", rename));
        assertEquals("Photos", ok(owner.call("getDiskListInfo", null)).getJSONArray("disks").getJSONObject(0).getString("name"));
        // put replaces diskSN on the same object and keeps the alias; an unknown serial gives
        // DATA_NO_EXIST.
        assertEquals(ResultCode.DATA_NO_EXIST.getCode(), code(owner.call("modifyDiskName", rename.put("diskSN", "none"))));

        JSONObject name = new JSONObject().put("deviceName", "Den");
        // The member may not rename the device; the owner's rename is then visible to the member.
        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(), code(member.call("updateDeviceInfo", name)));
        ok(owner.call("updateDeviceInfo", name));
        assertEquals("Den", ok(member.call("getDeviceInfo", null)).getString("deviceName"));
    }

    @Test
    void extranetSwitch() throws Exception {
        // Operation 1 turns extranet access off, which the status shows as 1 with allowExternalNet
        // false; operation 0 turns it back on.
        JSONObject off = new JSONObject().put("operation", 1);
        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(), code(member.call("operateDisExtranetAccess", off)));
        ok(owner.call("operateDisExtranetAccess", off));
        JSONObject status = ok(member.call("getDeviceDisStatus", null));
        assertEquals(1, status.getInt("disExtranetAccess"));
        assertFalse(status.getBoolean("allowExternalNet"));
        ok(owner.call("operateDisExtranetAccess", off.put("operation", 0)));
        assertEquals(0, ok(member.call("getDeviceDisStatus", null)).getInt("disExtranetAccess"));
    }

    @Test
    void externalDevices() throws Exception {
        File root = new File("pc-dir-d");
        // mkdirs returns false when the folder exists, so isDirectory lets a leftover folder pass.
        assertTrue(new File(root, "sub").mkdirs() || new File(root, "sub").isDirectory());
        // the PC user adds a temporary directory in the admin window
        assertEquals(1, IocBeanManager.ioc.get(DeviceFileSysService.class).addTempFileSys(root.getAbsolutePath()).getCode());
        // Backslashes become slashes so that Windows paths match the ones in the replies.
        String rootPath = root.getAbsolutePath().replace("\\", "/");

        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(), code(member.call("getOutSideDevices", null)));
        assertTrue(ok(owner.call("getOutSideDevices", null)).getJSONArray("listPath").toString().contains(rootPath));
        assertTrue(ok(owner.call("getExternalDevice2", null)).getJSONArray("disks").toString().contains(rootPath));
        JSONObject dir = new JSONObject().put("path", rootPath);
        assertEquals("sub", ok(owner.call("getOutsideDir", dir)).getJSONArray("listPath").getJSONObject(0).getString("name"));
        // Going above the root through ../.. gives DATA_ERROR, while a path under no known device
        // gives DEVICE_NO_EXIST.
        assertEquals(ResultCode.DATA_ERROR.getCode(), code(owner.call("getOutsideDir", dir.put("path", rootPath + "/../.."))));
        assertEquals(ResultCode.DEVICE_NO_EXIST.getCode(), code(owner.call("getOutsideDir", dir.put("path", "/nowhere"))));
    }

    @Test
    void operateCode() throws Exception {
        // The one object is reused throughout; each put replaces operateCode.
        JSONObject code = new JSONObject().put("operateCode", "1111");
        assertEquals(ResultCode.USER_NO_AUTH_ERROR.getCode(), code(member.call("createOperateCode", code)));
        ok(owner.call("createOperateCode", code));
        assertTrue(ok(owner.call("getDeviceInfo2", null)).getBoolean("isSetOperateCode"));
        // Once a code is set, createOperateCode fails even for the owner.
        assertEquals(ResultCode.DEVICE_OPERATE_CODE_ERR.getCode(), code(owner.call("createOperateCode", code.put("operateCode", "2222"))));
        ok(member.call("checkOperateCode", code.put("operateCode", "1111")));
        assertEquals(ResultCode.DEVICE_OPERATE_CODE_ERR.getCode(), code(member.call("checkOperateCode", code.put("operateCode", "1112"))));

        JSONObject change = new JSONObject().put("operateCode", "bad").put("newOperateCode", "3333");
        assertEquals(ResultCode.DEVICE_OPERATE_CODE_ERR.getCode(), code(owner.call("changeOperateCode", change)));
        // The wrong old code is refused; with the right one the code becomes 3333, after which
        // 1111 no longer allows clearDeviceData.
        ok(owner.call("changeOperateCode", change.put("operateCode", "1111")));
        ok(owner.call("checkOperateCode", code.put("operateCode", "3333")));
        assertEquals(ResultCode.DEVICE_OPERATE_CODE_ERR.getCode(), code(owner.call("clearDeviceData", code.put("operateCode", "1111"))));

        // forgotten code: cleared only over the LAN WebSocket, after the PC user confirms in ResetOperateDialog
        assertEquals(ResultCode.DEVICE_ACCESS_NOT_IN_NEAR.getCode(), code(owner.call("clearOperateCode", null)));
        // Platform.startup may run only once per JVM, so this class starts JavaFX here and nowhere
        // else.
        startDialog();
        // Cancel keeps 3333 valid; confirm answers 1 and clears it, after which checking 3333
        // fails.
        assertEquals(ResultCode.DEVICE_OPERATE_CODE_CANCEL.getCode(), clearOnPc(owner, "#resetCancel"));
        ok(owner.call("checkOperateCode", code.put("operateCode", "3333")));
        assertEquals(1, clearOnPc(owner, "#resetConfirm"));
        assertFalse(ok(owner.call("getDeviceInfo2", null)).getBoolean("isSetOperateCode"));
        assertEquals(ResultCode.DEVICE_OPERATE_CODE_ERR.getCode(), code(owner.call("checkOperateCode", code)));
    }

    /** The admin window's part: a stage and the dialog, registered as AdminApplication and the Home page do. */
    static void startDialog() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The bare stage is registered as Stage so that the dialog has a stage to use.
        Platform.startup(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane()));
            AdminBeanManager.addBean(stage, "Stage");
            CustomerDialogFactory.initInstance(ResetOperateDialog.class);
            done.countDown();
        });
        // Waits up to 10 seconds for the FX thread to finish the registration.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The phone asks over the WebSocket, the PC user clicks the label; the reply's code. */
    static int clearOnPc(Phone phone, String label) throws Exception {
        // The reply comes back asynchronously through wsReplies once the dialog has been answered.
        phone.ws("clearOperateCode", new JSONObject());
        Node node = null;
        // Polls every 100 ms, about 10 seconds at most, across all showing windows for the label.
        for (int i = 0; i < 100 && node == null; i++) {
            Thread.sleep(100);
            node = onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().lookup(label)).filter(n -> n != null).findFirst().orElse(null));
        }
        assertNotNull(node, "the dialog shows");
        // An effectively final copy, which the lambda below needs.
        Node click = node;
        onFx(() -> {
            Event.fireEvent(click, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        // Waits up to 10 seconds for the reply to the command sent above.
        JSONObject reply = new JSONObject(phone.wsReplies.poll(10, TimeUnit.SECONDS));
        assertEquals("clearOperateCode", reply.getString("cmdName"));
        return reply.getInt("code");
    }

    static <T> T onFx(java.util.concurrent.Callable<T> job) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(job);
        // Always queues, so it must not be called on the FX thread, where get would wait on
        // itself.
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
