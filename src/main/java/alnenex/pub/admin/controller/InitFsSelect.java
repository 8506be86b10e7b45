/*
 * Lists the disks reported by the device service as clickable cards, lets the user pick exactly
 * one, and on confirm sets up permanent storage on it. init fetches the services, wires the
 * buttons and fills the flow pane, and updateData rebuilds the cards later. Clicks on a card go
 * through changeCheck, which stores the chosen DiskModel and swaps radio icons. confirmBT then
 * creates storage directly, or, when a data directory already exists under the disk root, opens a
 * modal dialog offering to wipe it or to restore from it. Each successful path leaves this view
 * through AdminApplication.forwardPane.
 */
package alnenex.pub.admin.controller;

import com.google.common.collect.Lists;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXScrollPane;

import alnenex.common.components.IocBeanManager;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.admin.AdminApplication;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.components.CumeDialogLayout;
import alnenex.pub.common.utils.AlertInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.device.vo.DiskModel;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.sys.service.DataBackupAndRecoveryService;

import io.datafx.controller.FXMLController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

@FXMLController(value = "/fxml/InitFsSelect.fxml", title = "存储磁盘选择")
public class InitFsSelect {

    /**
     * Looked up from IocBeanManager in init rather than injected, so it is null until init runs.
     */
    DeviceFileSysService deviceFileSysService;

    @FXML
    private AnchorPane root;

    @FXML
    private FlowPane fsPane;
    @FXML
    private JFXScrollPane fsContaner;
    @FXML
    private Label fsSelectConfirm;
    @FXML
    private Label fsSelectCancel;

    private String lastCheckImage1 = "lastCheckImage";

    /**
     * Set only by changeCheck from the clicked node's user data; null until a card is clicked,
     * which confirmBT checks before using it.
     */
    private DiskModel selectDiskModel;
    private DataBackupAndRecoveryService recoveryService;

    /**
     * Replaced on every showWarnWindow call; the dialog's handlers read this field, so they always
     * hide the most recently created alert.
     */
    private JFXAlert createFsAlert;

    /**
     * Radio icon currently shown as checked, kept so the next selection can reset it.
     */
    private ImageView lastCheckImage;

    @PostConstruct
    public void init() {
        // Cancel only hides this shared stage; it does not close it.
        Stage stage = AdminBeanManager.getBean(Stage.class);
        AdminBeanManager.addBean(this);
        fsSelectCancel.setOnMouseClicked(event -> {
            stage.hide();
        });
        fsSelectConfirm.setOnMouseClicked(event -> {
            confirmBT();
        });

        // Both services must be fetched before genSelectFsItem runs below, because it calls
        // deviceFileSysService.
        deviceFileSysService = IocBeanManager.ioc.get(DeviceFileSysService.class);
        recoveryService = IocBeanManager.ioc.get(DataBackupAndRecoveryService.class);

        ObservableList<Node> children = fsPane.getChildren();
        children.addAll(genSelectFsItem());
        //初始化窗体结束
    }

    /**
     * This replaces the items in the pane with a fresh set of disk items. Existing children are
     * removed.
     */
    public void updateData() {
        ObservableList<Node> children = fsPane.getChildren();
        children.setAll(genSelectFsItem());

    }

    /**
     * A missing selection shows a warning and stops. An existing data directory hands the choice
     * to the dialog, passing whether the recovery service accepts that path. Otherwise storage is
     * created at once.
     */
    public void confirmBT() {
        if (selectDiskModel == null) {
            AlertInfoUtils.warning(null, "请选择存储磁盘", event -> {
            }, null);
            return;
        }
        String rootPath = selectDiskModel.getRootPath();
        // Joined as addPermFileSys makes the storage: a separator is added only when the root
        // lacks one ("/mnt/a" gives "/mnt/a/alnenex_data", "D:\" gives "D:\alnenex_data").
        String dataPath = IocBeanManager.ioc.get(DirFileInfoUtils.class).concatPath(rootPath, FileUtils.CUMEDIR_DATA.substring(1));
        File dataFile = new File(dataPath);
        // exists() is true for a file or a directory, so either one at that path sends the user to
        // the dialog.
        boolean rootExist = dataFile.exists();
        if (rootExist) {
            boolean enableRecovery = recoveryService.enableRecoverData(dataPath);
            showWarnWindow(enableRecovery, dataPath, rootPath);
            return;
        }

        addPermFs(rootPath);
    }

    /**
     * Reads selectDiskModel without a null check; it is only reached after confirmBT has checked
     * it. Result code 1 counts as success; any other code shows the returned info as an error and
     * stays on this view.
     */
    private void addPermFs(String rootPath) {
        ResultMsg resultMsg = deviceFileSysService.addPermFileSys(rootPath, selectDiskModel.getName(), selectDiskModel.getTotal());
        if (resultMsg.getCode() == 1) {
            AdminApplication.forwardPane("download_app_guide_id");
        } else {
            AlertInfoUtils.error(null, resultMsg.getInfo(), event -> {
            }, null);
        }
    }

    /**
     * Builds the dialog with the stage as its owner. The body text depends on enableRecovery.
     * "继续创建" is always offered, and "恢复数据及目录" is added only when recovery is possible.
     */
    public void showWarnWindow(boolean enableRecovery, String dataPath, String rootPath) {
        createFsAlert = new JFXAlert<>(AdminBeanManager.getBean(Stage.class));

        AnchorPane hp = new AnchorPane();
        Label head = new Label();

        ImageView icon = new ImageView("/img/tip_warning.png");
        icon.setFitHeight(16);
        icon.setFitWidth(16);
        head.getStyleClass().add("alert-head");
        head.setGraphic(icon);

        head.setText("操作提醒");
        head.setPrefWidth(90);


        ImageView closeImg = new ImageView(new Image("/img/home/close_grey.png"));
        closeImg.setFitHeight(14);
        closeImg.setFitWidth(14);
        closeImg.setPickOnBounds(true);
        closeImg.getStyleClass().add("fs-hover");
        closeImg.setOnMouseClicked(event -> {
            createFsAlert.hideWithAnimation();
        });
        // The negative top anchor lifts the close icon to line up with the heading text.
        AnchorPane.setRightAnchor(closeImg, 12d);
        AnchorPane.setTopAnchor(closeImg, -2d);

        hp.getChildren().addAll(head, closeImg);


        Label infoContent = new Label();
        infoContent.getStyleClass().add("alert-content");
        infoContent.setTranslateY(12d);

        Label content = new Label();
        content.getStyleClass().add("alert-content");
        content.setTranslateY(12d);
        content.setText(enableRecovery ? "所选择的磁盘存在历史存储目录，继续创建文件目录将删除历史数据，请确定是否继续" :
                "选择的磁盘存在历史存储目录，继续创建则将删除历史数据，请确定是否删除");


        CumeDialogLayout sucessLayout = new CumeDialogLayout();
        File dataFile = new File(dataPath);
        Label confirmBT = new Label("继续创建");
        confirmBT.getStyleClass().add("confirm-bt");
        confirmBT.setStyle("-fx-pref-width:100");
        // The old directory is first renamed, for example "/mnt/a/alnenex_data" to
        // "/mnt/a/alnenex_data_back". The slow delete of the renamed copy then runs on the thread
        // pool, off the UI thread, while the original path is already free for new storage. If the
        // rename fails, the directory is deleted synchronously.
        confirmBT.setOnMouseClicked((event) -> {
            //继续创建,并且删除原来的文件
            String backPath = dataPath + "_back";
            File backFile = new File(backPath);
            boolean isRename = dataFile.renameTo(backFile);
            if (isRename) {
                ThreadPoolManager.threadPool.execute(() -> {
                    FileUtils.delQuietly(backPath);
                });
            } else {
                try {
                    org.apache.commons.io.FileUtils.forceDelete(dataFile);
                } catch (IOException e) {
                    // On a delete failure the handler returns before addPermFs, so no storage is
                    // created and the dialog stays open.
                    AlertInfoUtils.error("提示", "删除目录错误，请手动删除(" + dataPath + ")", event1 -> {
                    });
                    return;
                }
            }
            // Runs only after the old directory has been moved or removed, so addPermFs starts on
            // an empty path.
            addPermFs(rootPath);
            createFsAlert.hideWithAnimation();
        });
        sucessLayout.getActions().add(confirmBT);

        if (enableRecovery) {
            //可以选择用于已经存在的目录
            Label cancelBT = new Label("恢复数据及目录");
            cancelBT.getStyleClass().add("cancel-bt");
            cancelBT.setStyle("-fx-pref-width:120");
            cancelBT.setOnMouseClicked((event) -> {
                //恢复已存在的数据
                boolean isSuccess = recoveryService.scanAlneNexDataFile(Lists.newArrayList(dataPath));
                if (!isSuccess) {
                    AlertInfoUtils.error("提示", "恢复历史数据错误", event1 -> {
                    });
                    return;
                }
                createFsAlert.hideWithAnimation();
                AdminApplication.forwardPane("menu_main_id");
            });
            sucessLayout.getActions().add(cancelBT);
        }


        sucessLayout.setHeading(hp);
        sucessLayout.setBody(content);

        createFsAlert.setContent(sucessLayout);

        //设置模态
        createFsAlert.initModality(Modality.APPLICATION_MODAL);
        // With overlay close off, only the close icon or one of the buttons can dismiss the modal
        // dialog.
        createFsAlert.setOverlayClose(false);
        createFsAlert.show();
    }


    /**
     * Builds one card per disk from getDiskListNoSet. The card and its progress bar both carry the
     * DiskModel as user data. changeCheck reads the model from the event source, so it works
     * whichever of the two was clicked.
     */
    private List<AnchorPane> genSelectFsItem() {
        List<DiskModel> diskList = deviceFileSysService.getDiskListNoSet();
        List<AnchorPane> paneList = new ArrayList<>(diskList.size());
        for (DiskModel elem : diskList) {
            AnchorPane rootPane = new AnchorPane();
            rootPane.getStyleClass().add("fs-select-item");
            rootPane.setUserData(elem);

            ImageView checkImg = new ImageView(new Image("/img/radio_uncheck.png"));
            checkImg.setFitHeight(16);
            checkImg.setFitWidth(16);

            AnchorPane.setTopAnchor(checkImg, 36d);
            AnchorPane.setLeftAnchor(checkImg, 16d);

            // The handler captures this card's own checkImg, so changeCheck knows which radio icon
            // to mark.
            rootPane.setOnMouseClicked(event -> {
                changeCheck(checkImg, event);
            });

            ImageView diskImg = new ImageView(new Image("/img/home/fs_item.png"));
            diskImg.setFitHeight(22);
            diskImg.setFitWidth(23);

            AnchorPane.setTopAnchor(diskImg, 17d);
            AnchorPane.setLeftAnchor(diskImg, 49d);

            Label name = new Label(elem.getName());
            name.getStyleClass().addAll("font-12", "font-color-333");

            AnchorPane.setTopAnchor(name, 19d);
            AnchorPane.setLeftAnchor(name, 80d);

            // JavaFX progress bars use a fraction from 0 to 1, and negative values show as
            // indeterminate, so getUsePercent is used on that scale.
            JFXProgressBar process = new JFXProgressBar(elem.getUsePercent());
            process.getStyleClass().add("fs-select-item-progress");
            process.setPrefWidth(253d);
            process.setUserData(elem);
            // A click on the bar also bubbles up to the card's handler. changeCheck then runs
            // twice with the same model, and the result is the same.
            process.setOnMouseClicked(event -> {
                changeCheck(checkImg, event);
            });

            AnchorPane.setTopAnchor(process, 46d);
            AnchorPane.setLeftAnchor(process, 48d);


            Label usedLabel = new Label("已用");
            usedLabel.getStyleClass().addAll("font-12", ".text-c-desc");

            AnchorPane.setTopAnchor(usedLabel, 57d);
            AnchorPane.setLeftAnchor(usedLabel, 48d);

            Label usedValue = new Label(elem.getUsedSpace());
            usedValue.getStyleClass().addAll("font-12", "font-color-333");
            AnchorPane.setTopAnchor(usedValue, 57d);
            AnchorPane.setLeftAnchor(usedValue, 80d);


            Label totalLabel = new Label("总共");
            totalLabel.getStyleClass().addAll("font-12", ".text-c-desc");
            Label totalValue = new Label(elem.getTotalSpace());
            totalValue.getStyleClass().addAll("font-12", "font-color-333");

            // The total-space label pair is pinned 16 px from the card's bottom-right corner,
            // apart from the left-anchored used-space labels.
            HBox totalBox = new HBox();
            totalBox.getChildren().addAll(totalLabel, totalValue);
            AnchorPane.setRightAnchor(totalBox, 16d);
            AnchorPane.setBottomAnchor(totalBox, 16d);
            rootPane.getChildren().addAll(checkImg, diskImg, name, process, usedLabel, usedValue, totalBox);
            paneList.add(rootPane);
        }
        // With no disks, a single text placeholder is shown. It has no user data and no click
        // handler, so nothing can be selected and confirm only warns.
        if (paneList.size() == 0) {
            AnchorPane rootPane = new AnchorPane();
            Label no = new Label("无可用磁盘,可用空间需大于10G");
            no.getStyleClass().addAll("font-12", "text-c-desc");
            rootPane.getChildren().add(no);
            paneList.add(rootPane);
        }
        return paneList;
    }

    /**
     * Works like a radio group: the previous icon is reset and the clicked card's icon is
     * activated. The first click finds lastCheckImage null and skips the reset.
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

}
