/*
 * Drives the admin window end to end on a fresh box. start runs TestBox.init, starts JavaFX and
 * opens AdminApplication; the ordered tests then walk first-run recovery, storage creation, users,
 * disks, PC folders, Samba, the opt-in and a second start. Tests share the static stage, the box's
 * disks and its settings, so each relies on what earlier ones left, such as the main pane after
 * Order 1. All UI access goes through fx, which runs on the FX thread and waits, and settle, which
 * drains follow-up work. dialogs and clickIn read the labels of every other showing window.
 */
package alnenex.pub.admin;

import static org.junit.jupiter.api.Assertions.*;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.ConfigurationFile;
import alnenex.common.utils.PropertyHelper;
import alnenex.common.utils.SignUtils;
import alnenex.pub.AlnenexApplication;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.controller.advanced_setting.AdvancedSettings;
import alnenex.pub.admin.controller.home.*;
import alnenex.pub.admin.controller.pctmpdirsetting.*;
import alnenex.pub.config.AdminConstants;
import alnenex.pub.modules.device.service.Device2ServerHandService;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.device.vo.DiskModel;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.*;

/** The admin window started as launch starts it on a fresh box, driven through its controllers' nodes in job order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminWindowTest {

    /**
     * Replaced in secondStartOpensTheMainPane; node looks selectors up in this stage's scene.
     */
    static Stage stage;

    static DeviceFileSysService fs;

    /**
     * Read at class load; the default storage is expected under this directory.
     */
    static final String HOME = System.getProperty("user.home");

    @BeforeAll
    static void start() throws Exception {
        TestBox.init();
        fs = IocBeanManager.ioc.get(DeviceFileSysService.class);
        // Starts the FX toolkit with a no-op; JavaFX allows Platform.startup only once per JVM.
        Platform.startup(() -> { });
        // AdminApplication.start runs on the FX thread; the line below reads the Stage it
        // registered back from AdminBeanManager.
        fx(() -> new AdminApplication().start(new Stage()));
        stage = AdminBeanManager.getBean(Stage.class);
    }

    @Test
    @Order(0)
    void firstRunRecoverListsOldDataOnAMountedDisk() throws Exception {
        // Needs Linux, where /dev/shm exists as a tmpfs.
        File old = new File("/dev/shm/alnenex_data"); // a mount point without a trailing separator
        // An encrypted one-owner user list under .user/users.cume makes the folder look like old
        // data.
        FileUtil.writeUtf8String(SignUtils.encByPBE(new JSONArray().put(new JSONObject().put("id", 1).put("isOwner", true)
                .put("createDate", 0).put("updateDate", 0)).toString()),
                new File(old, ".user/users.cume"));
        String ownName = PropertyHelper.deviceName;
        // The device name is swapped only for the backup, so the found old data carries a name the
        // test can check; it is restored right after.
        PropertyHelper.deviceName = "旧盒子";
        IocBeanManager.ioc.get(Device2ServerHandService.class).backupDeviceInfo(old.getPath());
        PropertyHelper.deviceName = ownName;
        fx(((ButtonBase) node("#recoverBT"))::fire);
        // Waits up to 10 seconds for the recovery pane to show the found folders.
        for (int i = 0; i < 100 && node("#rootPathContainer") == null; i++) {
            Thread.sleep(100);
        }
        Pane paths = (Pane) node("#rootPathContainer");
        Label name = (Label) node("#deviceName");
        // Navigating back and deleting the folder come before the asserts, so a failing assert
        // still leaves the next test on the create-storage pane.
        fx(() -> AdminApplication.forwardPane(AdminConstants.CREATE_RESOURCE_ID)); // back for the next test
        FileUtil.del(old);
        assertNotNull(paths, "未发现历史数据");
        assertEquals(old.getPath(), ((Label) paths.getChildren().get(0)).getText());
        assertEquals("旧盒子", name.getText());
    }

    @Test
    @Order(1)
    void firstRunCreatesStorageThenMainPaneAndServer() throws Exception {
        // Before the confirm only the first-run guide shows, so the main pane's button is absent.
        assertNull(node("#homeBT"));
        fx(((ButtonBase) node("#confirmBT"))::fire);
        assertNotNull(node("#homeBT"));
        assertTrue(new File(HOME, "alnenex_data").isDirectory());
        assertTrue(AlnenexApplication.isStartApiService);
        JSONObject check = new JSONObject().put("cmdName", "checkPrograme").put("data", "{}");
        // A reply code of 1 to checkPrograme shows the API server answers over HTTP.
        assertEquals(1, new JSONObject(new Phone("ui").post("/command/public", check.toString()).body()).getInt("code"));
    }

    @Test
    @Order(2)
    void usersAndAddUserQr() throws Exception {
        AddUserDialog add = AdminBeanManager.getBean(AddUserDialog.class);
        Node close = field(add, "userAddClose");
        ImageView qr = field(add, "deviceImg");
        assertTrue(dialogs().contains("设备串号：" + PropertyHelper.deviceSn), dialogs());
        // Without a bound owner the close control of the add-user dialog stays hidden.
        assertFalse(close.isVisible(), "no owner: the dialog cannot be closed");
        assertNotNull(qr.getImage());
        assertTrue(new File("config/deviceShare.jpg").isFile());

        // Binding goes through the server; settle lets the window refreshes it queued run before
        // the lookups.
        Phone.bound("owner-ui", true);
        Phone.bound("member-ui", false);
        settle();
        assertEquals("owner-ui", ((Label) node("#ownerName")).getText());
        // One row each for owner-ui and member-ui.
        assertEquals(2, ((Pane) node("#userTable")).getChildren().size());
        assertTrue(dialogs().contains("绑定成功") && close.isVisible(), dialogs());
    }

    @Test
    @Order(3)
    void addSetDefaultAndDeleteADisk() throws Exception {
        Node item = openAddDisk();
        String root = ((DiskModel) item.getUserData()).getRootPath();
        click(item);
        click(field(AdminBeanManager.getBean(AddFsDialog.class), "fsSelectConfirm"));
        assertTrue(dialogs().contains("操作成功"), dialogs());
        // disk maps a root to the id of the stored disk whose path is that root plus alnenex_data,
        // or null.
        Long id = disk(root), home = disk(HOME);
        assertNotNull(node("#fs_name_" + id), "the new disk is listed");

        // Clicking fs_del_1_ makes a disk the default, shown by its fs_default_ marker; the home
        // disk is made default again before the new disk is deleted.
        click(node("#fs_del_1_" + id));
        assertNotNull(node("#fs_default_" + id));
        click(node("#fs_del_1_" + home));
        assertNotNull(node("#fs_default_" + home));

        // fs_del_4_ asks for a confirmation, which clickIn answers.
        click(node("#fs_del_4_" + id));
        clickIn("确认要删除存储目录吗？", "确认");
        assertTrue(dialogs().contains("删除成功"), dialogs());
        assertNull(disk(root));
        assertNull(node("#fs_name_" + id));
        // Deleting the disk also removes its alnenex_data folder.
        assertFalse(new File(root, "alnenex_data").exists());
    }

    @Test
    @Order(4)
    void staleDiskShowsAnError() throws Exception {
        Node item = openAddDisk();
        DiskModel picked = (DiskModel) item.getUserData();
        click(item);
        // Registering the picked disk behind the dialog's back makes the confirm meet an existing
        // permanent folder.
        fs.addPermFileSys(picked.getRootPath(), picked.getName(), picked.getTotal());
        FileUtil.del(new File(picked.getRootPath(), "alnenex_data")); // else the old-data warning comes first
        click(field(AdminBeanManager.getBean(AddFsDialog.class), "fsSelectConfirm"));
        assertTrue(dialogs().contains("该目录已经是永久目录"), dialogs());

        Long id = disk(picked.getRootPath());
        // The table is refreshed while the record exists and the record is removed afterwards, so
        // the row's delete button points at an id that no longer exists.
        fx(AdminBeanManager.getBean(Home.class)::updateFsTable);
        fs.removePermFileSys(id);
        click(node("#fs_del_4_" + id));
        clickIn("确认要删除存储目录吗？", "确认");
        assertTrue(dialogs().contains("该永久目录不存在"), dialogs());
    }

    @Test
    @Order(5)
    void oldDataOnADiskWarnsAndCancelKeepsIt() throws Exception {
        Node item = openAddDisk();
        String root = ((DiskModel) item.getUserData()).getRootPath();
        // Fake old data is written before the disk is picked, so the confirm finds it.
        File users = FileUtil.writeUtf8String("old users", new File(root, "alnenex_data/.user/users.cume"));
        click(item);
        click(field(AdminBeanManager.getBean(AddFsDialog.class), "fsSelectConfirm"));
        assertTrue(dialogs().contains("所选择的磁盘存在历史存储目录，继续创建则将删除历史数据，请确定是否删除"), dialogs());
        // Cancel keeps the old file and adds no disk; the folder is removed at the end for later
        // tests.
        clickIn("操作提醒", "取消");
        assertEquals("old users", FileUtil.readUtf8String(users));
        assertNull(disk(root));
        FileUtil.del(new File(root, "alnenex_data"));
    }

    @Test
    @Order(6)
    void addAndRemoveAPcFolder() throws Exception {
        File dir = new File(HOME, "pc-folder");
        // The assert fails when the folder already exists, so the test expects a home without it.
        assertTrue(dir.mkdirs());
        String path = dir.getCanonicalPath();
        click(node("#pcFileBT"));
        fx(((ButtonBase) node("#addTempFolder"))::fire);
        AddPcTmpDirDialog add = AdminBeanManager.getBean(AddPcTmpDirDialog.class);
        // the drive list, then folder by folder down to the new folder's parent, where it is ticked
        List<Map> disks = (List<Map>) fs.getDiskData().getData();
        // Picks the longest mount path that prefixes the folder; with mounts / and /home and path
        // /home/u/pc-folder it picks /home.
        Map mount = disks.stream().filter(d -> path.startsWith(d.get("path").toString()))
                .max((a, b) -> a.get("path").toString().length() - b.get("path").toString().length()).get();
        // The list's items are taken to be in the same order as getDiskData.
        open(list(add).getItems().get(disks.indexOf(mount)));
        // Continuing the example, the rest u/pc-folder becomes u and pc-folder; the loop opens u
        // and the last name is ticked.
        String[] names = path.substring(mount.get("path").toString().length()).replaceAll("^/", "").split("/");
        for (int i = 0; i < names.length - 1; i++) {
            open(item(add, names[i]));
        }
        CheckBox tick = (CheckBox) item(add, names[names.length - 1]).getChildren().get(0);
        // The tick is set first and then clicked, so the click handler sees it as selected, as
        // toggle does for buttons.
        fx(() -> tick.setSelected(true));
        click(tick);
        click(field(add, "addTempConfirm"));
        assertTrue(dialogs().contains("成功添加1个文件目录"), dialogs());
        String id = String.valueOf(DeviceFileSysService.getTempFileSysList().stream()
                .filter(e -> e.getRootPath().equals(path)).findFirst().get().getId());

        // The row's third child is its remove control.
        click(((HBox) row(id)).getChildren().get(2));
        click(field(AdminBeanManager.getBean(DelPcTmpDirDialog.class), "delTempConfirm"));
        assertTrue(dialogs().contains("移除成功"), dialogs());
        assertNull(row(id));
        // Expects no temporary folders at all afterwards, so none may exist before the test.
        assertTrue(DeviceFileSysService.getTempFileSysList().isEmpty());
    }

    @Test
    @Order(7)
    void sambaToggle() throws Exception {
        // Waits up to 10 seconds, so the start-up job's check has written sambaopen and cannot
        // overwrite the values set below.
        for (int i = 0; i < 100 && PropertyHelper.getProperty("sambaopen") == null; i++) {
            Thread.sleep(100); // the start-up job's own Samba check
        }
        click(node("#settingBT"));
        ToggleButton samba = (ToggleButton) node("#openSambBT");
        // With sambaopen set to 3 the toggle's handler reports the service as not installed and
        // leaves the toggle off.
        PropertyHelper.sambaopen = 3;
        toggle(samba);
        assertTrue(dialogs().contains("未安装samb服务"), dialogs());
        assertFalse(samba.isSelected(), "not installed: the toggle stays off");

        PropertyHelper.sambaopen = 1;
        // With sambaopen set to 1 the refresh shows the toggle on, so the next toggle turns it
        // off.
        fx(AdminBeanManager.getBean(AdvancedSettings.class)::updateSambaInfo);
        assertTrue(samba.isSelected());
        toggle(samba);
        assertTrue(dialogs().contains("设置成功"), dialogs());
        assertFalse(samba.isSelected());
        // Turning it off stores the current sambaopen value as a property.
        assertEquals(String.valueOf(PropertyHelper.sambaopen), PropertyHelper.getProperty("sambaopen"));
    }

    @Test
    @Order(8)
    void aboutSavesTheExperienceOptIn() throws Exception {
        click(node("#aboutBT"));
        ToggleButton ue = (ToggleButton) node("#radioUE");
        // A fresh box starts without the opt-in.
        assertFalse(ue.isSelected());
        toggle(ue);
        // Each toggle writes join_ue at once, 1 when on and 0 when off.
        assertEquals("1", ConfigurationFile.readGeneralValue("join_ue"));
        assertTrue(dialogs().contains("成功加入用户体验"), dialogs());
        toggle(ue);
        assertEquals("0", ConfigurationFile.readGeneralValue("join_ue"));
    }

    @Test
    @Order(9)
    void secondStartOpensTheMainPane() throws Exception {
        // A second start on the same box, now with storage, opens the main pane and not the
        // first-run guide.
        fx(() -> new AdminApplication().start(new Stage()));
        stage = AdminBeanManager.getBean(Stage.class);
        assertNotNull(node("#homeBT"));
        assertNull(node("#confirmBT"));
    }

    /**
     * Unlike Runnable, allows checked exceptions in the bodies passed to fx.
     */
    interface FxRun {
        void run() throws Exception;
    }

    /** Runs on the FX thread (as the handlers run) and waits. */
    static void fx(FxRun r) throws Exception {
        // The FutureTask carries an exception from the FX thread to get, so a failure there fails
        // the test.
        FutureTask<Object> task = new FutureTask<>(() -> {
            r.run();
            return null;
        });
        // On the FX thread the task runs inline; queuing it and then waiting there would block
        // forever.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        // A body still running after 60 seconds fails the test with a timeout.
        task.get(60, TimeUnit.SECONDS);
    }

    /** Lets the FX thread run what the handlers queued (runLater inside runLater too). */
    static void settle() throws Exception {
        // Each pass queues behind the work queued so far, so runLater chains up to five deep have
        // run afterwards.
        for (int i = 0; i < 5; i++) {
            fx(() -> { });
        }
    }

    static Node node(String selector) throws Exception {
        Node[] found = new Node[1];
        // lookup returns the first match or null; callers use null as not shown.
        fx(() -> found[0] = stage.getScene().lookup(selector));
        return found[0];
    }

    static void click(Object node) throws Exception {
        clicks(node, 1);
    }

    static void clicks(Object node, int count) throws Exception {
        // A synthetic primary-button click with the given click count, fired straight at the node
        // instead of through the scene's hit test.
        fx(() -> Event.fireEvent((Node) node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
                false, false, false, false, true, false, false, true, false, false, null)));
        // Lets the handler's follow-up work finish before the caller checks.
        settle();
    }

    /** As the mouse does it: the press flips the toggle, then the click handler runs. */
    static void toggle(ToggleButton button) throws Exception {
        // fire flips the selected state as a press would, so the click handler then reads the new
        // state.
        fx(button::fire);
        click(button);
    }

    static void open(HBox item) throws Exception {
        // A click with count 1 and then one with count 2, as a real double click delivers them.
        clicks(item, 1);
        clicks(item, 2);
    }

    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static Stream<List<Label>> dialogLabels() {
        // Every showing window other than the main stage that has a scene gives one list, its
        // nodes with the label style class.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w != stage && w.getScene() != null)
                .map(w -> w.getScene().getRoot().lookupAll(".label").stream().map(n -> (Label) n).collect(Collectors.toList()));
    }

    static String dialogs() throws Exception {
        String[] text = new String[1];
        // Joined with a bar, so a contains check matches text within one label or across
        // neighbouring ones.
        fx(() -> text[0] = dialogLabels().flatMap(List::stream).map(Label::getText).collect(Collectors.joining("|")));
        return text[0];
    }

    static void clickIn(String title, String text) throws Exception {
        Label[] found = new Label[1];
        // Finds a label with the given text in a window that also shows the title; the last match
        // wins and, with none, null reaches click.
        fx(() -> dialogLabels().filter(ls -> ls.stream().anyMatch(l -> title.equals(l.getText()))).flatMap(List::stream)
                .filter(l -> text.equals(l.getText())).forEach(l -> found[0] = l));
        click(found[0]);
        // the shared alert hides with an animation; shown again before it ends, it would then hide
        Thread.sleep(1500);
    }

    /** Opens the add-disk dialog; the disk to use is tmpfs /dev/shm where offered. */
    static Node openAddDisk() throws Exception {
        click(node("#homeBT"));
        click(node("#addDiskButton"));
        // Only children carrying a DiskModel as user data are selectable disks.
        List<Node> items = ((Pane) field(AdminBeanManager.getBean(AddFsDialog.class), "fsSelectContainer")).getChildren()
                .stream().filter(n -> n.getUserData() instanceof DiskModel).collect(Collectors.toList());
        assertFalse(items.isEmpty(), "this machine offers no second filesystem with 1 GB free");
        // Prefers /dev/shm and otherwise takes the first offered disk.
        return items.stream().filter(n -> "/dev/shm".equals(((DiskModel) n.getUserData()).getRootPath())).findFirst()
                .orElse(items.get(0));
    }

    static Long disk(String root) {
        // The path is built with File, so it must equal the stored root path exactly for a match.
        return fs.getDiskListHasSet().stream().filter(d -> d.getRootPath().equals(new File(root, "alnenex_data").getPath()))
                .map(DiskModel::getId).findFirst().orElse(null);
    }

    static Node row(String id) throws Exception {
        return ((Pane) node("#tempTable")).getChildren().stream().filter(n -> id.equals(n.getId())).findFirst().orElse(null);
    }

    static ListView<HBox> list(AddPcTmpDirDialog add) throws Exception {
        // The first ListView among vBox's children; get throws when there is none.
        return (ListView<HBox>) ((Pane) field(add, "vBox")).getChildren().stream().filter(n -> n instanceof ListView)
                .findFirst().get();
    }

    static HBox item(AddPcTmpDirDialog add, String name) throws Exception {
        // The first item holding a label with exactly this text; get throws when it is absent.
        return list(add).getItems().stream().filter(h -> h.getChildren().stream()
                .anyMatch(n -> n instanceof Label && name.equals(((Label) n).getText()))).findFirst().get();
    }
}
