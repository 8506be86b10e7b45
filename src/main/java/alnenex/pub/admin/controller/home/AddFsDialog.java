/*
 * Lets the user pick one disk from the available list and registers it as permanent storage
 * through the device file-system service. Each show rebuilds one clickable pane per disk, with its
 * DiskModel kept as the node's user data. A click copies that model into selectDiskModel and swaps
 * the radio images. Confirm closes the dialog and, on a later FX pulse, checks the chosen root for
 * an existing data folder. If one is found, the user must agree to remove it (rename to a backup
 * then background delete, or direct delete) before addPermFs runs, and a successful add refreshes
 * the Home view.
 */
package alnenex.pub.admin.controller.home;

import ch.qos.logback.classic.Logger;

import com.jfoenix.controls.JFXProgressBar;

import alnenex.common.components.IocBeanManager;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.components.CustomerAbstractDialog;
import alnenex.pub.admin.components.FxmlPath;
import alnenex.pub.common.utils.AlertInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.device.vo.DiskModel;
import alnenex.pub.modules.files.common.DirFileInfoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;

import org.slf4j.LoggerFactory;

/**
 * @Project: private-cloud_javafx
 * @Package: alnenex.pub.admin.controller.home
 * @Description: 存储盘选择
 */
@FxmlPath("/fxml/home/AddFsDialog.fxml")
public class AddFsDialog extends CustomerAbstractDialog {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(AddFsDialog.class);

    /**
     * Fetched from the IoC container in initialize, so no method that uses it may run before then.
     */
    private DeviceFileSysService deviceFileSysService;

    @FXML
    private FlowPane fsSelectContainer;
    @FXML
    private Label fsSelectConfirm;
    @FXML
    private Label fsSelectCancel;

    /**
     * The radio image checked last, kept so the next click can reset it to unchecked; this is what
     * makes the items act as a single choice.
     */
    private ImageView lastCheckImage;
    /**
     * The disk chosen by the last click; null means nothing is chosen, and the confirm handler
     * then only warns.
     */
    private DiskModel selectDiskModel;

    @Override
    public void initialize() {
        deviceFileSysService = IocBeanManager.ioc.get(DeviceFileSysService.class);

        fsSelectConfirm.setOnMouseClicked(event -> {
            selectDiskHandler();
        });

        fsSelectCancel.setOnMouseClicked(event -> {
            close();
        });
    }

    @Override
    public void show() {
        // Rebuilds the list before showing, so each opening reflects the current disks and starts
        // with no selection.
        showDiskPane();
        super.show();
    }

    private void showDiskPane() {
        // Cleared first because the panes it came from are about to be discarded.
        selectDiskModel = null;
        fsSelectContainer.getChildren().clear();
        List<AnchorPane> fsItems = genSelectFsItem();
        fsSelectContainer.getChildren().addAll(fsItems);
    }

    private void selectDiskHandler() {
        // Matches the placeholder that genSelectFsItem builds when no disk qualifies: one pane
        // holding only its message label, whereas a real disk pane has seven children. With
        // nothing to choose, confirm simply closes.
        if (fsSelectContainer.getChildren().size() == 1 && ((AnchorPane) fsSelectContainer.getChildren().get(0)).getChildren().size() == 1) {
            close();
            return;
        }

        if (selectDiskModel == null) {
            AlertInfoUtils.warning(null, "请选择存储磁盘", event -> {
            }, null);
            return;
        }

        // The dialog closes before the check, and the work below is queued with Platform.runLater,
        // so any warning or result appears after this dialog is gone.
        close();

        // 检测当前硬盘卷是否有重复的目录
        Platform.runLater(() -> {
            String rootPath = selectDiskModel.getRootPath();
            // Joined as addPermFileSys makes the storage: a separator is added only when the root
            // lacks one, so both "/mnt/a" and "D:\" give the folder inside that root.
            String dataPath = IocBeanManager.ioc.get(DirFileInfoUtils.class).concatPath(rootPath, FileUtils.CUMEDIR_DATA.substring(1));
            File dataFile = new File(dataPath);

            // An existing data folder means earlier storage data sits in this root; cancelling the
            // warning leaves the folder in place and adds nothing.
            boolean rootExist = dataFile.exists();
            if (rootExist) {
                AlertInfoUtils.warning("操作提醒", "所选择的磁盘存在历史存储目录，继续创建则将删除历史数据，请确定是否删除"
                        ,
                        confirmEvent -> {
                            // The backup sits beside the data folder under the same name plus
                            // "_back", e.g. "/mnt/a/d" becomes "/mnt/a/d_back".
                            String backPath = dataPath.concat("_back");
                            File backFile = new File(backPath);

                            try {
                                // The rename frees the original path at once, so addPermFs can
                                // create storage there while the old content is deleted on the
                                // thread pool, off the FX thread.
                                org.apache.commons.io.FileUtils.moveDirectory(dataFile, backFile);
                                ThreadPoolManager.threadPool.execute(() -> {
                                    FileUtils.delQuietly(backPath);
                                });
                                addPermFs(rootPath);
                            } catch (IOException e) {
                                // Falls back to deleting the folder in place, which runs on the FX
                                // thread.
                                logger.error("method:selectDiskHandler(): 重命名文件夹错误，尝试直接删除文件夹, {}", dataPath);
                                try {
                                    org.apache.commons.io.FileUtils.forceDelete(dataFile);
                                    addPermFs(rootPath);
                                } catch (IOException ex) {
                                    // When both the move and the delete fail, the disk is not
                                    // added and the user is shown the path to clear by hand.
                                    AlertInfoUtils.createError("提示", "删除目录错误，请手动删除(" + dataPath + ")后再添加磁盘"
                                            , event1 -> {
                                            }, null);
                                    return;
                                }
                            }
                        }, cancelEvent -> {
                        });
                // Stops here so the disk is added only from the confirm callback, never before the
                // user answers.
                return;
            }
            addPermFs(selectDiskModel.getRootPath());
        });
    }

    /**
     * Registers rootPath with the selected disk's name and total; it reads selectDiskModel, so it
     * must run while that field still holds the confirmed choice. A code of 1 counts as success
     * and refreshes Home's dynamic data; any other code shows the service's info text as an error.
     */
    private void addPermFs(String rootPath){
        ResultMsg resultMsg = deviceFileSysService.addPermFileSys(rootPath, selectDiskModel.getName(), selectDiskModel.getTotal());
        if (resultMsg.getCode() == 1) {
            // 添加成功
            AdminBeanManager.getBean(Home.class).updateDynamicData();
            AlertInfoUtils.success("提示", "操作成功"
                    , event -> {
                    }, null);
        } else {
            AlertInfoUtils.error(null, resultMsg.getInfo(), event -> {
            }, null);
        }
    }

    /**
     * The event source is either the item pane or its progress bar; both carry the same DiskModel
     * as user data, and that model becomes the selection.
     */
    private void changeCheck(ImageView checkImg, MouseEvent event) {
        Node source = (Node) event.getSource();
        selectDiskModel = (DiskModel) source.getUserData();
        if (lastCheckImage != null) {
            lastCheckImage.setImage(new Image("/img/radio_uncheck.png"));
        }
        lastCheckImage = checkImg;
        checkImg.setImage(new Image("/img/radio_active.png"));
    }

    private List<AnchorPane> genSelectFsItem() {
        List<DiskModel> diskList = deviceFileSysService.getDiskListNoSet();

        List<AnchorPane> paneList = new ArrayList<>(diskList.size());
        for (DiskModel elem : diskList) {

            // Each pane stores its DiskModel as user data so changeCheck can recover it from the
            // click source.
            AnchorPane rootPane = new AnchorPane();
            rootPane.getStyleClass().add("fs-select-item");
            rootPane.setUserData(elem);

            // 空心圈
            ImageView checkImg = new ImageView(new Image("/img/radio_uncheck.png"));
            checkImg.setFitHeight(16);
            checkImg.setFitWidth(16);
            AnchorPane.setTopAnchor(checkImg, 36d);
            AnchorPane.setLeftAnchor(checkImg, 16d);

            // 硬盘图标
            rootPane.setOnMouseClicked(event -> {
                changeCheck(checkImg, event);
            });
            ImageView diskImg = new ImageView(new Image("/img/home/fs_item.png"));
            diskImg.setFitHeight(22);
            diskImg.setFitWidth(23);
            AnchorPane.setTopAnchor(diskImg, 17d);
            AnchorPane.setLeftAnchor(diskImg, 49d);

            // 磁盘名称
            Label name = new Label(elem.getName());
            name.getStyleClass().addAll("font-12", "font-color-333");
            AnchorPane.setTopAnchor(name, 19d);
            AnchorPane.setLeftAnchor(name, 80d);

            // 磁盘使用率
            JFXProgressBar process = new JFXProgressBar(elem.getUsePercent());
            process.getStyleClass().add("fs-select-item-progress");
            process.setPrefWidth(253);
            // The bar gets the same user data and its own handler because changeCheck reads the
            // model from the event source, which for a click on the bar is the bar itself.
            process.setUserData(elem);
            process.setOnMouseClicked(event -> {
                changeCheck(checkImg, event);
            });

            AnchorPane.setTopAnchor(process, 46d);
            AnchorPane.setLeftAnchor(process, 48d);

            // 磁盘使用量描述词
            Label usedLabel = new Label("已用");
            usedLabel.getStyleClass().addAll("font-12", ".text-c-desc");
            AnchorPane.setTopAnchor(usedLabel, 57d);
            AnchorPane.setLeftAnchor(usedLabel, 48d);

            // 磁盘使用量
            Label usedValue = new Label(elem.getUsedSpace());
            usedValue.getStyleClass().addAll("font-12", "font-color-333");
            AnchorPane.setTopAnchor(usedValue, 57d);
            AnchorPane.setLeftAnchor(usedValue, 80d);


            // 磁盘总量
            Label totalLabel = new Label("总共");
            totalLabel.getStyleClass().addAll("font-12", ".text-c-desc");
            Label totalValue = new Label(elem.getTotalSpace());
            totalValue.getStyleClass().addAll("font-12", "font-color-333");

            HBox totalBox = new HBox();
            totalBox.getChildren().addAll(totalLabel, totalValue);
            AnchorPane.setRightAnchor(totalBox, 16d);
            AnchorPane.setBottomAnchor(totalBox, 16d);

            rootPane.getChildren().addAll(checkImg, diskImg, name, process, usedLabel, usedValue, totalBox);
            paneList.add(rootPane);
        }

        // With no disks, a single placeholder pane holding one message label is returned;
        // selectDiskHandler recognises this shape and just closes.
        if (paneList.size() == 0) {
            AnchorPane rootPane = new AnchorPane();
            Label noDiskLabel = new Label("无可用磁盘,可用空间需大于10G");
            noDiskLabel.getStyleClass().addAll("font-12", "text-c-desc");
            AnchorPane.setLeftAnchor(noDiskLabel, 16d);
            rootPane.getChildren().add(noDiskLabel);
            rootPane.setPrefWidth(540d);
            paneList.add(rootPane);
        }
        return paneList;
    }
}
