/*
 * Controller for the storage-space screen: it shows the device's disks, the total used and free
 * space, and the device's users, and lets the operator add, delete or set a default disk and add
 * users. init pulls services from IocBeanManager, registers this instance with AdminBeanManager,
 * sets the static report flag from the last shift task, triggers a device report, then calls
 * initData. initData wires the buttons and calls updateDynamicData, which redraws three regions in
 * order: disk rows, the space bar and user rows. Disk rows are matched to disks by the disk id
 * kept in each row's userData and found by node ids ending in that id. User rows are reused by
 * position and found by style-class markers.
 */
package alnenex.pub.admin.controller.home;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.unit.DataSizeUtil;
import cn.hutool.core.util.StrUtil;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;

import alnenex.common.components.IocBeanManager;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.components.CustomerDialogFactory;
import alnenex.pub.admin.controller.MainPane;
import alnenex.pub.common.enums.ShiftTaskStep;
import alnenex.pub.common.utils.AlertInfoUtils;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.modules.device.service.Device2ServerHandService;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.device.service.DeviceService;
import alnenex.pub.modules.device.vo.DiskModel;
import alnenex.pub.modules.shift.dao.ShiftTaskEntityDao;
import alnenex.pub.modules.shift.entity.ShiftTaskEntity;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.DataBackupAndRecoveryService;
import alnenex.pub.modules.sys.service.UserService;

import io.datafx.controller.FXMLController;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

import javax.annotation.PostConstruct;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

@FXMLController(value = "/fxml/home/Home.fxml", title = "存储空间管理")
public class Home {
    /**
     * Cast to the logback Logger type; only the plain info and error calls are used here.
     */
    private static final Logger logger = (Logger) LoggerFactory.getLogger(Home.class);
    /**
     * Opened in the desktop browser when the openURL label is clicked.
     */
    public static final String DEVICE_INTRODUCE_URL = "https://www.vendor.example/productService/hardware?type=1";

    /**
     * Service and DAO fields stay null until init fetches them from IocBeanManager, so no update
     * method may run before init.
     */
    private DeviceFileSysService deviceFileSysService;
    private Device2ServerHandService device2ServerHandService;
    private DeviceService deviceService;
    private UserService userService;
    private ShiftTaskEntityDao shiftTaskEntityDao;
    private UserDao userDao;

    @FXML
    public HBox externalNetworkHBox;
    /**
     * Filled by updateDeviceName when an owner exists; deviceName shows a placeholder text when
     * there is none.
     */
    @FXML
    private Label deviceName, deviceSn;


    /**
     * Holds used / (used + free) for all disks, set in updateTotalSpaceInfo.
     */
    @FXML
    private JFXProgressBar progress;
    @FXML
    private Label usedSpaceInfo;

    /**
     * Holds one AnchorPane per disk, each carrying its disk id as userData so updateFsTable can
     * match rows to disks.
     */
    @FXML
    private FlowPane dirTable;
    @FXML
    private JFXButton addDiskButton;

    /**
     * Holds one AnchorPane per user; rows are reused by list position, not by user identity.
     */
    @FXML
    private FlowPane userTable;
    @FXML
    private JFXButton addUserBT;

    @FXML
    private Label userInfoLabel, userTitle, openURL;

    /**
     * Taken from AdminBeanManager under the name "rootStackPane" during init.
     */
    StackPane rootStackPane;

    private DataBackupAndRecoveryService recoveryService;
    /**
     * Disk picked by the most recent delete-icon click; the confirm callback reads it when it
     * finally runs diskDelHandler.
     */
    private DiskModel delDiskModel;
    /**
     * The three user prefixes are added as style classes, not ids, and found with "." selectors;
     * each lookup is scoped to one row pane, so every row can carry the same classes.
     */
    private String user_item_sp_id_pre = "user_sp_";
    private String user_item_name_id_pre = "user_name_";
    private String user_item_img_id_pre = "user_img_";
    /**
     * User names longer than this are cut to 8 characters plus "..."; updateDeviceName allows 15
     * characters before cutting.
     */
    int SHOW_NAME_MAX_LENGTH = 10;

    /**
     * tmpDiskNodeMap snapshots the existing rows by disk id, and keepNodeMap collects the ids
     * still present; updateFsTable clears both on every pass.
     */
    private Map<Long, Node> tmpDiskNodeMap = new HashMap<>(), keepNodeMap = new HashMap<>();

    /*  磁盘空间信息id、磁盘名称id  */
    private String fs_item_sp_id_pre = "fs_sp_";
    /**
     * The disk prefixes are joined with the disk id to form node ids, e.g. "fs_name_7" for disk 7,
     * so "#fs_name_7" finds that label inside its row.
     */
    private String fs_item_name_id_pre = "fs_name_";
    /*  默认图像id  */
    private String fs_item_default_id_pre = "fs_default_";

    /*  设为默认选项id  */
    private String fs_item_not_del_1_id_pre = "fs_del_1_";
    /*  设为默认选项显示文本id  */
    private String fs_item_not_del_2_id_pre = "fs_del_2_";
    /*  删除选项显示文本id  */
    private String fs_item_not_del_3_id_pre = "fs_del_3_";
    /*  删除图标id  */
    private String fs_item_not_del_4_id_pre = "fs_del_4_";


    /**
     * Order matters: services first, then this controller is registered so the static
     * updateOwnerAndUserTables can find it, then the report flag, and only then the UI build.
     */
    @PostConstruct
    public void init() throws InterruptedException {
        logger.info("进入主页面初始化");
        deviceFileSysService = IocBeanManager.ioc.get(DeviceFileSysService.class);
        deviceService = IocBeanManager.ioc.get(DeviceService.class);
        userService = IocBeanManager.ioc.get(UserService.class);
        userDao = IocBeanManager.ioc.get(UserDao.class);
        device2ServerHandService = IocBeanManager.ioc.get(Device2ServerHandService.class);
        recoveryService = IocBeanManager.ioc.get(DataBackupAndRecoveryService.class);
        shiftTaskEntityDao = IocBeanManager.ioc.get(ShiftTaskEntityDao.class);
        AdminBeanManager.addBean(this);
        this.rootStackPane = AdminBeanManager.getBean(StackPane.class, "rootStackPane");
        //如果带有数据恢复的任务，状态有所差异
        ShiftTaskEntity shiftTask = shiftTaskEntityDao.getLastTask();
        // canReport is set to true when there is no task or the last task is FINISHED; in any
        // other case init leaves the static flag as it was.
        if (shiftTask != null) {
            if (ShiftTaskStep.FINISHED.equals(shiftTask.getTaskStep())) {
                Device2ServerHandService.canReport = true;
            }
        } else {
            Device2ServerHandService.canReport = true;
        }
        // Runs on every init, after the static flag above has been set.
        device2ServerHandService.deviceReport();
        initData();
    }

    /**
     * Every dialog class is passed to CustomerDialogFactory before the handlers that show them are
     * wired and before initShowAddUserDialog may open one.
     */
    private void initData() {

        CustomerDialogFactory.initInstance(AddFsDialog.class);
        CustomerDialogFactory.initInstance(AddUserDialog.class);
        CustomerDialogFactory.initInstance(ResetOperateDialog.class);
        CustomerDialogFactory.initInstance(BuyCertServiceDialog.class);
        CustomerDialogFactory.initInstance(BindOwnerSuccessDialog.class);

        // 磁盘添加按钮Handler
        addDiskButton.setOnMouseClicked(event -> {
            AddFsDialog bean = AdminBeanManager.getBean(AddFsDialog.class);
            bean.show();
        });
        // 添加设备使用用户按钮Handler
        addUserBT.setOnMouseClicked(event -> {
            AdminBeanManager.getBean(AddUserDialog.class).show();
        });
        // If the URI cannot be built or the browser cannot be opened, the stack trace is printed
        // and the user sees nothing.
        openURL.setOnMouseClicked(event -> {
            try {
                URI alneNexURL = new URI(DEVICE_INTRODUCE_URL);
                Desktop.getDesktop().browse(alneNexURL);
            } catch (URISyntaxException | IOException e) {
                e.printStackTrace();
            }
        });

        // The tables are filled before the add-user check, so the owner prompt opens over an
        // already populated screen.
        updateDynamicData();

        initShowAddUserDialog();
    }

    /*初始判断是否显示添加用户弹框*/
    public void initShowAddUserDialog() {
        // With no owner bound, the add-user dialog is queued with runLater, so it opens after the
        // current FX event and initialisation finish.
        UserEntity userEntity = userDao.selectOwner();
        if (userEntity == null) {
            Platform.runLater(() -> AdminBeanManager.getBean(AddUserDialog.class).show());
        }
    }

    /**
     * The refresh order is disks, totals, then users; this method also runs after a disk is
     * deleted successfully.
     */
    public void updateDynamicData() {
        // 更新数据
        updateFsTable();
        updateTotalSpaceInfo();
        updateUserTable();
    }

    /**
     * 更新设备存储空间信息
     */
    private void updateTotalSpaceInfo() {
        // 读取设备存储容量数据(总计)
        long totalFreeSpace = DiskInfoUtils.updateFsFreeTotalSpace();
        long usedTotal = DiskInfoUtils.updateFsUsedTotalSpace();
        // Example: 30 GB used and 70 GB free give 30 / 100 = 0.3 on the progress bar.
        double usedRatio = (usedTotal * 1.0) / (totalFreeSpace + usedTotal);
        progress.setProgress(usedRatio);

        // "0MB" is shown when a total is zero; otherwise DataSizeUtil's text is shown with its
        // spaces removed, e.g. "1.5 GB" becomes "1.5GB".
        String freeSpace = "0MB", usedSpace = "0MB";
        if (totalFreeSpace != 0L) {
            // 转换为KB,MB,GB 的单位之后才能赋值，直接赋Byte字节量约定费解
            freeSpace = DataSizeUtil.format(totalFreeSpace).replace(" ", "");
        }
        if (usedTotal != 0L) {
            usedSpace = DataSizeUtil.format(usedTotal).replace(" ", "");
        }
        usedSpaceInfo.setText("已用 " + usedSpace + "/可用 " + freeSpace);
    }

    /**
     * 更新设备使用用户信息
     */
    private void updateUserTable() {
        // Without an owner the user table is hidden and the title and device name show
        // placeholders; with one, the list from queryList(2, ownerId) drives both the count and
        // the rows.
        UserEntity owner = userDao.selectOwner();

        if (owner != null) {
            List<Map> userList = userDao.queryList(2, owner.getId());
            userTitle.setText("共" + userList.size() + "位设备使用用户");
            this.userTable.setVisible(true);
            updateDeviceName(PropertyHelper.deviceName);
            updateUserItems(userList);

        } else {
            userTitle.setText("设备使用用户");
            deviceName.setText("未绑定用户");
            this.userTable.setVisible(false);
        }
    }

    /**
     * Row i is updated in place if it exists, otherwise it is built and appended; rows beyond the
     * list length are then removed. An empty list clears the pane.
     */
    private void updateUserItems(List<Map> userList) {
        ObservableList<Node> children = this.userTable.getChildren();
        if (userList.isEmpty()) {
            children.clear();
            return;
        }
        for (int i = 0; i < userList.size(); i++) {
            Map map = userList.get(i);
            String markName = map.get("markName").toString();
            // Example: a 12-character name becomes its first 8 characters plus "...", while a
            // 10-character name is kept whole.
            if (markName.length() > SHOW_NAME_MAX_LENGTH) {
                markName = markName.substring(0, SHOW_NAME_MAX_LENGTH - 2).concat("...");
            }
            AnchorPane rootPane;
            // A reused row's style classes are cleared and recomputed, because the position-based
            // first, end and one classes change when the list length changes.
            if (children.size() > i) {
                rootPane = (AnchorPane) children.get(i);
                ObservableList<String> styleClass = rootPane.getStyleClass();
                styleClass.clear();
                setUserItemPaneStyle(userList, i, styleClass);
                ((Label) rootPane.lookup("." + this.user_item_name_id_pre)).setText(markName);
                ((Label) rootPane.lookup("." + this.user_item_sp_id_pre)).setText(map.get("userStore").toString());
                ImageView headImg = (ImageView) rootPane.lookup("." + this.user_item_img_id_pre);
                Image image = getUserItemImg(map);
                headImg.setImage(image);
                continue;
            }

            // 新增一行
            rootPane = new AnchorPane();
            ObservableList<String> styleClass = rootPane.getStyleClass();
            setUserItemPaneStyle(userList, i, styleClass);
            // 用户头像,默认加载本地头像占位图
            Image image = getUserItemImg(map);
            ImageView headImg = new ImageView(image);
            headImg.setFitHeight(24);
            headImg.setFitWidth(24);
            // A circle of radius 12 centred at (12,12) matches the 24x24 fit size and crops the
            // avatar to a disc.
            headImg.setClip(new Circle(12, 12, 12));
            AnchorPane.setLeftAnchor(headImg, 16.0);
            AnchorPane.setTopAnchor(headImg, 12.0);
            // 用户昵称
            Label name = new Label(markName);
            name.getStyleClass().addAll("text-c-desc", "font-14");
            AnchorPane.setLeftAnchor(name, 46.0);
            AnchorPane.setTopAnchor(name, 16.0);
            // 使用存储空间
            Label space = new Label(map.get("userStore").toString());
            AnchorPane.setRightAnchor(space, 16.0);
            AnchorPane.setTopAnchor(space, 16.0);
            space.getStyleClass().addAll("text-c-desc", "font-14");
            // These marker classes are what the reuse branch looks up when it next updates this
            // row.
            space.getStyleClass().add(user_item_sp_id_pre);
            name.getStyleClass().add(user_item_name_id_pre);
            headImg.getStyleClass().add(user_item_img_id_pre);
            rootPane.getChildren().addAll(headImg, name, space);
            children.add(rootPane);
        }
        // 移除多余的用户行
        while (children.size() > userList.size()) {
            children.remove(userList.size());
        }
    }

    @NotNull
    private Image getUserItemImg(Map map) {
        Object headImg = map.get("headImg");
        Image image;
        try {
            image = new Image(headImg != null && StrUtil.isNotBlank(headImg.toString()) ? headImg.toString() : "/img/home/user_default.png");
        } catch (Exception e) {
            logger.error("method:getUserItems(): 用户头像资源无法访问--> {}", headImg.toString());
            image = new Image("/img/home/user_default.png");
        }
        return image;
    }

    private void setUserItemPaneStyle(List<Map> userList, int i, ObservableList<String> styleClass) {
        // Indices pair up: 0 and 1 get "user-item-row-even", 2 and 3 get "user-item-row-odd", 4
        // and 5 get "even" again, and so on.
        styleClass.add((i + 1) % 4 != 1 && (i + 1) % 4 != 2 ? "user-item-row-odd" : "user-item-row-even");
        // A list of one or two users marks every row "one"; longer lists mark indices 0 and 1
        // "first" and the last two "end". For 5 users, rows 0 and 1 are first and rows 3 and 4 are
        // end.
        if (userList.size() <= 2) {
            styleClass.add("user-item-row-one");
        } else {
            if (i == 0 || i == 1) {
                styleClass.add("user-item-row-first");
            }
            if (i == userList.size() - 1) {
                styleClass.add("user-item-row-end");
            }
            if (i == userList.size() - 2 && userList.size() >= 2) {
                styleClass.add("user-item-row-end");
            }

        }
    }


    /**
     * 更新磁盘存储数据列表
     */
    public void updateFsTable() {
        // Rows are diffed by disk id: existing rows are updated, new disks are appended and rows
        // for disks that are gone are removed. An empty list clears every row.
        List<DiskModel> diskList = deviceFileSysService.getDiskListHasSet();
        ObservableList<Node> children = this.dirTable.getChildren();
        if (diskList.isEmpty()) {
            children.clear();
            return;
        }

        tmpDiskNodeMap.clear();
        keepNodeMap.clear();
        for (Node child : children) {
            // The snapshot relies on every child having a Long disk id as userData, which
            // genFsItem sets.
            tmpDiskNodeMap.put((Long) child.getUserData(), child);
        }

        for (DiskModel diskModel : diskList) {
            AnchorPane anchorPane;
            Long diskId = diskModel.getId();

            // Besides refreshing the text labels, a row switches decorations when its default
            // state changed: a former default loses its badge and gains the set-default and delete
            // controls, and a new default loses those four nodes and gains the badge.
            if (tmpDiskNodeMap.containsKey(diskId)) {
                anchorPane = (AnchorPane) tmpDiskNodeMap.get(diskId);
                ((Label) anchorPane.lookup("#" + this.fs_item_sp_id_pre + diskId)).setText("(已用" + diskModel.getUsedSpace() + "/可用" + diskModel.getFreeSpace() + ")");
                ((Label) anchorPane.lookup("#" + this.fs_item_name_id_pre + diskId)).setText(diskModel.getName());
                keepNodeMap.put(diskId, anchorPane);

                ImageView defaultImg = (ImageView) anchorPane.lookup("#" + this.fs_item_default_id_pre + diskId);
                if (!diskModel.isDefault() && defaultImg != null) {
                    anchorPane.getChildren().remove(defaultImg);
                    genFsItemNotDefault(diskModel, anchorPane, diskId);
                }
                if (diskModel.isDefault() && defaultImg == null) {
                    Label label1 = (Label) anchorPane.lookup("#" + this.fs_item_not_del_1_id_pre + diskId);
                    Label label2 = (Label) anchorPane.lookup("#" + this.fs_item_not_del_2_id_pre + diskId);
                    Label label3 = (Label) anchorPane.lookup("#" + this.fs_item_not_del_3_id_pre + diskId);
                    ImageView delImg = (ImageView) anchorPane.lookup("#" + this.fs_item_not_del_4_id_pre + diskId);
                    anchorPane.getChildren().removeAll(label1, label2, label3,delImg);
                    genFsItemDefaultImg(diskModel, anchorPane, diskId);
                }

                continue;
            }
            // New rows are appended at the end, so existing rows keep their place and only new
            // disks follow list order.
            anchorPane = genFsItem(diskModel);
            children.add(anchorPane);
            keepNodeMap.put(diskId, anchorPane);
        }

        // Removal goes through the iterator so that rows can be dropped while the children list is
        // being walked.
        Iterator<Node> iterator = children.iterator();
        while (iterator.hasNext()) {
            Node next = iterator.next();
            if (!keepNodeMap.containsKey((Long) next.getUserData())) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds the icon, name, space and path labels, then the default badge or the set-default and
     * delete controls, depending on isDefault.
     */
    private AnchorPane genFsItem(DiskModel diskModel) {
        AnchorPane diskPane = new AnchorPane();
        diskPane.getStyleClass().add("home-fs-item");
        diskPane.setStyle("-fx-pref-height: 78;");
        Long diskId = diskModel.getId();
        // 设置pane userData 为 DiskModel.id
        diskPane.setUserData(diskId);

        // 存储图标
        ImageView diskIcon = new ImageView(new Image("/img/home/fs_item.png"));
        diskIcon.setFitWidth(23);
        diskIcon.setFitHeight(23);
        AnchorPane.setTopAnchor(diskIcon, 17.0);
        AnchorPane.setLeftAnchor(diskIcon, 17.0);

        // 存储名称
        Label name = new Label(diskModel.getName());
        name.getStyleClass().add("font-14");
        name.setId(this.fs_item_name_id_pre + diskId);
        AnchorPane.setTopAnchor(name, 19.0);
        AnchorPane.setLeftAnchor(name, 48.0);

        // 存储空间容量信息
        Label space = new Label("(已用" + diskModel.getUsedSpace() + "/可用" + diskModel.getFreeSpace() + ")");
        space.getStyleClass().addAll("text-c-desc", "font-12");
        space.setId(this.fs_item_sp_id_pre + diskId);
        AnchorPane.setTopAnchor(space, 21.0);
        AnchorPane.setLeftAnchor(space, 96.0);

        // 存储路径信息
        Label path = new Label("文件存储路径：" + diskModel.getRootPath());
        path.getStyleClass().addAll("font-12", "text-c-desc");
        AnchorPane.setTopAnchor(path, 48.0);
        AnchorPane.setLeftAnchor(path, 16.0);

        diskPane.getChildren().addAll(diskIcon, name, space, path);

        if (!diskModel.isDefault()) {
            genFsItemNotDefault(diskModel, diskPane, diskId);
        } else {
            genFsItemDefaultImg(diskModel, diskPane, diskId);
        }
        return diskPane;
    }

    /**
     * The set-default label and delete icon stay hidden until the pointer enters the row; each
     * shows its own tip while hovered.
     */
    private void genFsItemNotDefault(DiskModel diskModel, AnchorPane diskPane, Long diskId) {
        // 设为默认磁盘显示文字
        Label defaultBT = new Label("设为默认磁盘");
        defaultBT.getStyleClass().addAll("font-12", "text-c-blue", "fs-hover");
        AnchorPane.setRightAnchor(defaultBT, 16.0);
        AnchorPane.setTopAnchor(defaultBT, 46.0);
        defaultBT.setVisible(false);
        // 提示文本
        Label tipText = new Label("默认磁盘指通讯录和照片备份默认存储位置");
        tipText.getStyleClass().add("fs-item-tip");
        AnchorPane.setRightAnchor(tipText, 16.0);
        // A negative bottom anchor places this tip below the row's lower edge, while the delete
        // tip's top anchor of -30 places it above the row.
        AnchorPane.setBottomAnchor(tipText, -30.0);
        tipText.setVisible(false);
        // 设置默认 mouse 事件
        defaultBT.setOnMouseEntered(event -> tipText.setVisible(true));
        defaultBT.setOnMouseExited(event -> tipText.setVisible(false));
        // After the service call only the disk rows are redrawn, not the totals or users; any
        // exception is logged and an error alert is shown.
        defaultBT.setOnMouseClicked(event -> {
            try {
                deviceFileSysService.setDefaultFileSys(diskId);
                updateFsTable();
                AlertInfoUtils.success(null,"操作成功",successEv -> {
                },null);
            } catch (Exception e) {
                logger.error("method:setDefaultAction(): 设置默认盘错误--> {}", e);
                AlertInfoUtils.error(null,"操作失败",errorEv -> {
                });
            }
        });

        // 删除提示文本与删除图标
        Label delTipText = new Label("操作将会删除本磁盘中私家云用户所有数据");
        delTipText.getStyleClass().add("fs-item-tip");
        AnchorPane.setRightAnchor(delTipText, 16.0);
        AnchorPane.setTopAnchor(delTipText, -30.0);
        delTipText.setVisible(false);
        ImageView delImg = new ImageView(new Image("/img/home/del.png"));
        delImg.setFitWidth(18);
        delImg.setFitHeight(18);
        delImg.getStyleClass().add("fs-hover");
        delImg.setOnMouseEntered(event -> delTipText.setVisible(true));
        delImg.setOnMouseExited(event -> delTipText.setVisible(false));

        // Picking on bounds makes clicks on the transparent pixels of the icon count as clicks.
        delImg.setPickOnBounds(true);
        AnchorPane.setTopAnchor(delImg, 5.0);
        AnchorPane.setRightAnchor(delImg, 5.0);
        delImg.setVisible(false);
        delImg.setUserData(diskModel);
        // The chosen disk is stored in delDiskModel, and diskDelHandler runs on the FX thread only
        // after the warning is confirmed; cancel does nothing.
        delImg.setOnMouseClicked(event -> {
            this.delDiskModel = diskModel;
            AlertInfoUtils.warning("确认要删除存储目录吗？", "删除文件后该目录内所有文件将不可恢复，请谨慎操作！建议将文件数据进行备份",
                    confirmEv -> {
                        Platform.runLater(() -> diskDelHandler(this.delDiskModel));
                    }, cancelEv -> {
                    });
        });
        // These row hover handlers are set on each call, so a row that turns non-default again
        // gets fresh handlers for its new controls.
        diskPane.setOnMouseEntered(event -> {
            delImg.setVisible(true);
            defaultBT.setVisible(true);
        });
        diskPane.setOnMouseExited(event -> {
            delImg.setVisible(false);
            defaultBT.setVisible(false);
        });


        // The ids let updateFsTable find and remove these four nodes when the disk becomes the
        // default.
        defaultBT.setId(this.fs_item_not_del_1_id_pre + diskId);
        tipText.setId(this.fs_item_not_del_2_id_pre + diskId);
        delTipText.setId(this.fs_item_not_del_3_id_pre + diskId);
        delImg.setId(this.fs_item_not_del_4_id_pre + diskId);
        diskPane.getChildren().addAll(delImg, defaultBT, tipText, delTipText);
    }

    /**
     * The badge sits flush in the row's top-right corner; its id lets updateFsTable detect and
     * remove it when the disk stops being the default.
     */
    private void genFsItemDefaultImg(DiskModel diskModel, AnchorPane diskPane, Long diskId) {
        // 默认磁盘图标
        ImageView defaultImg = new ImageView(new Image("/img/home/default_disk.png"));
        defaultImg.setFitWidth(45);
        defaultImg.setId(this.fs_item_default_id_pre + diskId);
        defaultImg.setFitHeight(25);
        AnchorPane.setTopAnchor(defaultImg, 0.0);
        AnchorPane.setRightAnchor(defaultImg, 0.0);
        defaultImg.setVisible(diskModel.isDefault());
        diskPane.getChildren().add(defaultImg);
    }

    /**
     * A null model is ignored. A result code of 1 redraws all three regions and shows success; any
     * other code shows the service's info text as the error.
     */
    private void diskDelHandler(DiskModel diskModel) {
        if (diskModel == null) {
            return;
        }

        ResultMsg resultMsg = deviceFileSysService.removePermFileSys(diskModel.getId());
        if (resultMsg.getCode() == 1) {
            updateDynamicData();
            AlertInfoUtils.createSuccess(null, "删除成功", event -> {
            }, null);
        } else {
            AlertInfoUtils.createError(null, resultMsg.getInfo(), event -> {
            }, null);
        }
    }


    /**
     * Runs on the FX thread. With ownerUpdate it refreshes MainPane's user info, updates and
     * closes the add-user dialog and shows the bind-success dialog; the user table is then
     * refreshed if a Home controller is registered.
     */
    public static void updateOwnerAndUserTables(boolean ownerUpdate) {
        Platform.runLater(() -> {
            Home home = AdminBeanManager.getBean(Home.class);
            if (ownerUpdate) {
                AdminBeanManager.getBean(MainPane.class).setUserInfo();
                AdminBeanManager.getBean(AddUserDialog.class).close();
                AdminBeanManager.getBean(AddUserDialog.class).updateUserAddDialog(true);
                AdminBeanManager.getBean(AddUserDialog.class).close();

                AdminBeanManager.getBean(BindOwnerSuccessDialog.class).show();
            }
            if (home != null) {
                home.updateUserTable();
            }
        });
    }

    /**
     * Null becomes empty; a name over 15 characters keeps its first 14 plus "...", so 20
     * characters become 17. The serial number from PropertyHelper is shown in parentheses.
     */
    public void updateDeviceName(String deviceNameValue) {
        String dvName = StrUtil.nullToEmpty(deviceNameValue);
        if (dvName.length() > SHOW_NAME_MAX_LENGTH + 5) {
            dvName = dvName.substring(0, 14).concat("...");
        }
        deviceName.setText(dvName);
        deviceSn.setText("(" + PropertyHelper.deviceSn + ")");
        deviceName.setText(dvName);
    }
}
