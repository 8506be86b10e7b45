/*
 * Lets the user browse the disks and directories that DeviceFileSysService reports, tick
 * directories, and register each one as a temporary directory, adding a row to PcTmpDirSetting for
 * each one accepted. The middle VBox always holds the breadcrumb HBox at index 0. The directory
 * list sits at index `location`: 1 normally, or 2 while the new-folder pane occupies index 1.
 * `pathMaps` remembers, for each breadcrumb, how many breadcrumb children existed after it was
 * added, so a click can cut the trail back to it. Navigation methods share `currentDirPath`, where
 * an empty text means the disk list is showing.
 */
package alnenex.pub.admin.controller.pctmpdirsetting;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import com.jfoenix.controls.JFXListView;

import alnenex.common.components.IocBeanManager;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.components.CustomerAbstractDialog;
import alnenex.pub.admin.components.FxmlPath;
import alnenex.pub.common.utils.AlertInfoUtils;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.swing.filechooser.FileSystemView;

import org.slf4j.LoggerFactory;

/**
 * 添加临时文件目录弹框
 *
 */
@FxmlPath("/fxml/pc_tmp_dir_setting/AddPcTmpDirDialog.fxml")
public class AddPcTmpDirDialog extends CustomerAbstractDialog {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(AddPcTmpDirDialog.class);

    private DeviceFileSysService deviceFileSysService;

    @FXML
    private Label addTempConfirm;// 确定按钮
    @FXML
    private Label addTempCancel;// 取消按钮
    @FXML
    private FlowPane tempSelectContainer;// container容器
    @FXML
    private ImageView addTempClose;// 关闭按钮
    @FXML
    private Label createDir;// 创建文件夹按钮
    @FXML
    private ImageView backBtn;// 返回按钮
    @FXML
    private ImageView nextBtn;// 前往下级按钮
    /**
     * Breadcrumb trail: the root label first, then a ">" label and a name label for each level
     * entered. A disk level therefore has 3 children, and each level below it adds 2.
     */
    private HBox pathHBox;// 文件路径
    /**
     * Index of the directory list inside `vBox`. Every method that swaps the list removes and
     * re-adds it at this index.
     */
    private int location; // 列表所在位置 1：默认值 2：新建文件夹时
    /**
     * Key is a directory path, or "root". Value holds "path" and "locationSize", the breadcrumb
     * child count right after that crumb was appended.
     */
    private Map<String, Map> pathMaps; // 地址栏容器[{路径,{路径指针,路径位置}}]
    /**
     * Directories ticked in the current listing. Ticking a directory removes its immediate parent,
     * so a parent and child entered one after the other are not both kept.
     */
    private List<String> addLists;//addLists 添加临时文件夹
    private VBox vBox;// 中间container容器
    private double listWidth;// 中间容器列表宽度
    private double listHeight;// 中间容器列表高度
    private Label chooseDirPath;// 所选地址
    /**
     * Set by a single primary click on a row and cleared after descending. nextDirData refuses to
     * act while it is false.
     */
    private boolean isChoose; // 判断是否已经选中
    /**
     * Empty text stands for the disk list. getListView uses it to decide whether rows get
     * checkboxes.
     */
    private Label currentDirPath; // 所在地址
    private Label highlightedPath;// 地址栏凸显文件信息
    private TextField input; //输入框

    @Override
    public void initialize() {
        // The service comes from the IOC container rather than FXML injection, so it is only
        // available once initialize has run.
        deviceFileSysService = IocBeanManager.ioc.get(DeviceFileSysService.class);
        // 添加
        addTempConfirm.setOnMouseClicked(event -> {
            addTemp();
        });
        // 取消
        addTempCancel.setOnMouseClicked(event -> {
            close();
        });
        // 关闭
        addTempClose.setOnMouseClicked(event -> {
            close();
            // The cancel button does not reset `location`, but show() calls getTreeToParent, which
            // resets it anyway.
            location = 1;
        });
    }

    @Override
    public void show() {
        // Each show discards the previous tree and rebuilds all browsing state from scratch,
        // including the ticked list and the breadcrumb.
        tempSelectContainer.getChildren().clear();
        VBox treeToParent = getTreeToParent();
        Label promptLabel = new Label();// 提示文字
        promptLabel.setText("注：单击复选框选择目录，双击选择进入下一级目录.不可以选择系统盘做为临时目录.");
        promptLabel.setPrefWidth(554);
        promptLabel.setStyle("-fx-padding: 8,0;");

        tempSelectContainer.getChildren().addAll(treeToParent, promptLabel);
        super.show();
    }

    /**
     * Registers every checked directory. If none is checked and the path bar shows a folder below a
     * disk (more than the root label, ">" and the disk's label), the current directory is
     * registered instead.
     */
    public void addTemp() {
        if (addLists.size() == 0 && pathHBox.getChildren().size() > 3) {
            addLists.add(currentDirPath.getText());
        }
        // number[0] counts paths the service accepted and number[1] counts the rest. An array is
        // used because the lambda can only capture effectively final locals.
        int[] number = new int[]{0, 0};
        addLists.stream().forEach(dirPath -> {
            ResultMsg resultMsg = deviceFileSysService.addTempFileSys(dirPath);
            DeviceFileSysEntity tempEntity = (DeviceFileSysEntity) resultMsg.getData();
            PcTmpDirSetting pcTmpDirSetting = AdminBeanManager.getBean(PcTmpDirSetting.class);
            // A code of 1 means the entry was created. Any other code is counted and later
            // reported as an already existing directory.
            if (resultMsg.getCode() == 1) {
                HBox hBox = pcTmpDirSetting.genTempItem(tempEntity);
                hBox.setId(tempEntity.getId() + "");
                AdminBeanManager.getBean(PcTmpDirSetting.class).addDirItem(hBox);
                number[0]++;
            } else {
                number[1]++;
            }
        });
        // Only reachable when nothing was ticked and the path bar had 3 or fewer children, i.e.
        // the disk list or a disk itself is showing.
        if (addLists.size() == 0) {
            if (pathHBox.getChildren().size() <= 3) {
                 AlertInfoUtils.warning(null,"无法选择根目录作为访问目录",event->{},null);
            } else {
                 AlertInfoUtils.warning(null,"请选中一个目录作为访问目录",event->{},null);
            }
        } else if (number[1] == 0) {
             AlertInfoUtils.success(null,"成功添加" + (addLists.size()) + "个文件目录",event->{},null);
             close();
        } else {
             // Mixed outcome, e.g. 3 ticked with 1 rejected reports 2 added and 1 existing. The
             // dialog still closes.
             AlertInfoUtils.success(null, "成功添加" + (number[0]) + "个文件目录\n已存在" + number[1] + "个文件目录",event->{
                 },null);
            close();
        }
    }


    /**
     * 返回上一级
     *
     * @param path       地址
     * @param vBox       盛放列表容器
     * @param listWidth  表格宽度
     * @param listHeight 表格高度
     * @param isOne      是否第一次加载
     */
    private void backDirData(String path, VBox vBox, double listWidth, double listHeight, Boolean isOne) {
        // Back does nothing while the disk list is already showing. On the first load (isOne) this
        // check is skipped so the disk list can be built.
        if (!isOne && "".equals(currentDirPath.getText())) {
            return;
        }
        // On the first load the VBox holds only the breadcrumb, so there is no old list to remove
        // yet.
        if (!isOne) {
            vBox.getChildren().remove(location);
        }
        ResultMsg resultMsg;
        String colon = ":";
        String root = "root";
        String dirColon = null;
        if (path != "") {
            // The second-to-last character detects a disk root. For "C:\" it is ':', so going back
            // leads to the disk list. For "C:\a" it is 'a'.
            dirColon = path.charAt(path.length() - 2) + "";
        }
        if (root.equals(path) || colon.equals(dirColon)) {
            // Leaving to the disk list also drops an open new-folder pane at index 1, because
            // folders cannot be created there.
            resultMsg = deviceFileSysService.getDiskData();
            currentDirPath.setText("");
            if (location == 2) {
                vBox.getChildren().remove(1);
                location = 1;
            }
        } else {
            // Cuts at the last backslash. "C:\a\b" becomes "C:\a". "C:\a" becomes "C:", and the
            // next step turns that into "C:\" so it still names the drive root.
            String dirPath = path.substring(0, path.lastIndexOf("\\"));
            if (dirPath.endsWith(colon)) {
                dirPath = dirPath.concat("\\");
            }
            resultMsg = deviceFileSysService.getDirList(dirPath);
            currentDirPath.setText(dirPath);
        }
        List<Map> dirList = (List<Map>) resultMsg.getData();
        ObservableList<HBox> obList = getListView(dirList, vBox, listWidth, listHeight);
        JFXListView<HBox> listView = new JFXListView();
        obList.stream().forEach(e -> listView.getItems().add(e));
        listView.setPrefSize(listWidth, listHeight);
        vBox.getChildren().add(location, listView);
        // The breadcrumb is detached and re-inserted at index 0 after editing, keeping it first in
        // the VBox.
        if (!isOne) {
            vBox.getChildren().remove(0);
            int numberLabel = pathHBox.getChildren().size();
            // Drops the trailing ">" and name label. For example, 5 children become 3, and the
            // label at index 2 (numberLabel - 3) becomes the highlighted last crumb.
            pathHBox.getChildren().remove(numberLabel - 2, numberLabel);
            highlightedPath.setStyle("-fx-text-fill: #778CA2;");
            highlightedPath = (Label) pathHBox.getChildren().get(numberLabel - 3);
            highlightedPath.setStyle("-fx-text-fill: #333333;");
            vBox.getChildren().add(0, pathHBox);
        }

    }

    /**
     * 前往下一级
     *
     * @param vBox       盛放列表容器
     * @param listWidth  表格宽度
     * @param listHeight 表格高度
     */
    public void nextDirData(VBox vBox, double listWidth, double listHeight) {
        String dirPath = this.chooseDirPath.getText();
        // A double click first fires a click with count 1, which sets isChoose. The count-2 event
        // then reaches this method with the flag already set.
        if ("".equals(dirPath) || isChoose == false) {
            return;
        }
        List<Map> dirList = (List<Map>) deviceFileSysService.getDirList(dirPath).getData();
        // An empty listing keeps the view where it is, so a directory without subdirectories is
        // never entered.
        if (dirList == null || dirList.size() <= 0) {
             AlertInfoUtils.warning(null, "下一级已经没有目录",event->{},null);
            return;
        }
        // currentDirPath must be set before getListView runs, so the new rows get checkboxes.
        currentDirPath.setText(dirPath);
        vBox.getChildren().remove(location);
        ObservableList<HBox> obList = getListView(dirList, vBox, listWidth, listHeight);
        JFXListView<HBox> listView = new JFXListView();
        obList.stream().forEach(e -> listView.getItems().add(e));
        listView.setPrefSize(listWidth, listHeight);
        vBox.getChildren().add(location, listView);
        File file = new File(dirPath);
        String name = FileSystemView.getFileSystemView().getSystemDisplayName(file);
        // 地址栏信息
        vBox.getChildren().remove(0);
        Label nextLabel = new Label(name);
        // The label's text is assigned at construction, so the id equals the displayed name.
        nextLabel.setId(nextLabel.getText());
        nextLabel.getStyleClass().addAll("font-12", "fs-hover", "f-weight-regular");
        highlightedPath.setStyle("-fx-text-fill: #778CA2;");
        highlightedPath = nextLabel;
        highlightedPath.setStyle("-fx-text-fill: #333333;");
        nextLabel.setTranslateX(3);
        nextLabel.setOnMouseClicked(event -> {
            // Looks up the entry recorded below for this path, so a click truncates the trail back
            // to this crumb.
            Map map = pathMaps.get(dirPath);
            chooseDirData(map, vBox, listWidth, listHeight);
        });
        Label rightArrowLabel = new Label(">");
        rightArrowLabel.getStyleClass().addAll("font-12", "font-color-778CA2");
        rightArrowLabel.setTranslateX(2);
        pathHBox.getChildren().addAll(rightArrowLabel, nextLabel);
        Map map = new HashMap(2);
        // Recorded after the two labels are appended. Entering "C:\" from the root gives 3, and
        // entering a folder below it gives 5.
        map.put("locationSize", pathHBox.getChildren().size());
        map.put("path", dirPath);
        pathMaps.put(dirPath, map);
        vBox.getChildren().add(0, pathHBox);
        // Cleared so a later Next click needs a fresh single-click selection.
        isChoose = false;
    }

    /**
     * 获取列表
     *
     * @param dirList    所有数据
     * @param vBox       盛放表格容器
     * @param listWidth  表格宽度
     * @param listHeight 表格高度
     */
    private ObservableList<HBox> getListView(List<Map> dirList, VBox vBox, double listWidth, double listHeight) {
        ObservableList<HBox> obList = FXCollections.observableArrayList();
        for (Map map : dirList) {
            HBox itemBox = new HBox();
            String path = map.get("path").toString();
            ImageView icon = new ImageView();
            CheckBox choose = null;
            // The disk list gets no checkbox, so a whole disk can never be ticked. Only rows
            // inside a disk can be chosen.
            if ("".equals(currentDirPath.getText())) {
                //添加图标
                icon.setImage(new Image("/img/dir.png"));
            } else {
                //添加图标
                icon.setImage(new Image("/img/file.png"));
                choose = new CheckBox();
                choose.setPrefWidth(15);
                choose.setTranslateX(-8);
                choose.setTranslateY(8);
                CheckBox finalChoose = choose;
                choose.setOnMouseClicked(event -> {
                    boolean selected = finalChoose.isSelected();
                    // Selecting removes the path's immediate parent from addLists, then adds the
                    // path itself.
                    if (selected) {
                        //如果点击的选中
                        addLists.remove(new File(path).getParent());
                        addLists.add(path);
                    } else {
                        //如果点击不选
                        addLists.remove(path);
                    }
                });
                itemBox.getChildren().add(0, choose);
            }
            icon.setStyle("-fx-padding: 0 3;");
            icon.setFitWidth(29);
            icon.setFitHeight(28);
            //添加更改时间
            Label timeLabel = new Label(map.get("updateTime").toString());
            timeLabel.setPrefWidth(140);
            timeLabel.setTranslateY(8);
            timeLabel.getStyleClass().addAll("font-12", "font-color-98A9BC");
            //获取显示名称
            File file = new File(map.get("name").toString());
            String name = FileSystemView.getFileSystemView().getSystemDisplayName(file);
            //添加名称
            Label nameLabel = new Label(name);
            nameLabel.setStyle("-fx-padding: 0 3;");
            nameLabel.setTranslateY(8);
            nameLabel.setTranslateX(11);
            nameLabel.getStyleClass().addAll("font-12", "font-color-252631");
            if (choose == null) {
                // Width left for the name: 540 - 140 - 29 - 32 = 339 on the disk list. With a
                // checkbox, 15 more is taken, leaving 324.
                nameLabel.setPrefWidth(listWidth - timeLabel.getPrefWidth() - icon.getFitWidth() - 32);
            } else {
                nameLabel.setPrefWidth(listWidth - timeLabel.getPrefWidth() - icon.getFitWidth() - 32 - choose.getPrefWidth());

            }
            itemBox.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && "PRIMARY".equals(event.getButton().name())) {
                    chooseDirPath.setText(path);
                    nextDirData(vBox, listWidth, listHeight);
                }
                // This branch is skipped on a double click, because nextDirData has already reset
                // isChoose and the count-1 event already set it.
                if (event.getClickCount() == 1 && "PRIMARY".equals(event.getButton().name())) {
                    chooseDirPath.setText(path);
                    isChoose = true;
                }
            });
            itemBox.getChildren().addAll(icon, nameLabel, timeLabel);
            itemBox.getStyleClass().addAll("fs-hover");
            obList.add(itemBox);
        }
        return obList;
    }

    /**
     * 选择某一个目录
     *
     * @param map        单前目录
     * @param vBox       中间container容器
     * @param listWidth  表格宽度
     * @param listHeight 表格高度
     */
    private void chooseDirData(Map map, VBox vBox, double listWidth, double listHeight) {
        // Callers keep `location` pointing at the list, so this removes the list and never the
        // new-folder pane.
        vBox.getChildren().remove(location);
        String path = map.get("path").toString();
        ResultMsg resultMsg;
        // The root crumb shows the disk list, which also closes an open new-folder pane. Any other
        // crumb reloads that directory.
        if ("root".equals(path)) {
            if (location == 2) {
                vBox.getChildren().remove(1);
                location = 1;
            }
            resultMsg = deviceFileSysService.getDiskData();
            currentDirPath.setText("");
        } else {
            resultMsg = deviceFileSysService.getDirList(path);
            currentDirPath.setText(path);
        }
        List<Map> dirList = (List<Map>) resultMsg.getData();
        ObservableList<HBox> obList = getListView(dirList, vBox, listWidth, listHeight);
        JFXListView<HBox> listView = new JFXListView();
        obList.stream().forEach(e -> listView.getItems().add(e));
        listView.setPrefSize(listWidth, listHeight);
        vBox.getChildren().add(location, listView);
        // Truncates the trail after the clicked crumb. With 5 children, the root crumb
        // (locationSize 1) keeps only index 0, while the "C:\" crumb (locationSize 3) keeps 3.
        int start = (int) map.get("locationSize");
        int end = pathHBox.getChildren().size();
        pathHBox.getChildren().remove(start, end);
        vBox.getChildren().remove(0);
        int numberLabel = pathHBox.getChildren().size();
        highlightedPath.setStyle("-fx-text-fill: #778CA2;");
        // After truncation the clicked crumb is the last child, so it becomes the highlighted one.
        highlightedPath = (Label) pathHBox.getChildren().get(numberLabel - 1);
        highlightedPath.setStyle("-fx-text-fill: #333333;");
        vBox.getChildren().add(0, pathHBox);
    }

    /**
     * 新建文件夹
     */
    private void createDirectory() {
        String path = this.currentDirPath.getText();
        if ("".equals(path)) {
             AlertInfoUtils.warning(null, "不可以在盘符列表创建文件夹",event->{},null);
            return;
        }
        // A second click while the pane is open is ignored, so only one pane can ever sit at index
        // 1.
        if (location == 2) {
            return;
        }
        // Set before inserting the pane at index 1, which pushes the list to index 2.
        location = 2;
        AnchorPane pane = new AnchorPane();
        pane.setMaxWidth(540);
        pane.setTranslateX(32);
        //输入框
        input = new TextField();
        input.setMinSize(480, 32);
        input.setEditable(true);

        Label clearLabel = new Label("清空");
        clearLabel.setPrefWidth(35);
        clearLabel.getStyleClass().addAll("unified-bt", "fs-hover");
        clearLabel.setLayoutX(385);
        clearLabel.setTranslateY(1);
        clearLabel.setOnMouseClicked(event -> {
            input.setText("");
        });


        Label createCancel = new Label();
        ImageView icon = new ImageView(new Image("/img/home/close_grey.png"));
        icon.setFitWidth(10);
        icon.setFitHeight(10);
        createCancel.setGraphic(icon);
        createCancel.getStyleClass().addAll("unified-bt", "fs-hover");
        createCancel.setLayoutX(445);
        createCancel.setTranslateY(1);
        createCancel.setPrefWidth(20);
        createCancel.setOnMouseClicked(event -> {
            // Removing the pane shifts the list back to index 1, which is why location returns to
            // 1.
            vBox.getChildren().remove(1);
            location = 1;
        });
        Label createConfirm = new Label("完成");
        createConfirm.getStyleClass().addAll("unified-bt", "fs-hover");
        createConfirm.setStyle("-fx-text-fill: #2DA4FF;");
        createConfirm.setPrefWidth(35);
        createConfirm.setLayoutX(490);


        createConfirm.setOnMouseClicked(event -> {
            String createDirText = input.getText().trim();
            if (StrUtil.isBlank(createDirText)) {
                 AlertInfoUtils.error(null, "文件夹名称不能为空",e->{});
                return;
            }
            String currentDirPathText = this.currentDirPath.getText();
            String dirPath = currentDirPathText + File.separator + createDirText;
            File dirFile = new File(dirPath);
            // An existing name is rejected before mkdirs, so only newly created directories count
            // as success.
            if (dirFile.exists()) {
                 AlertInfoUtils.error(null, "文件夹已存在",e->{});
                return;
            }
            boolean mkdirs = dirFile.mkdirs();
            if (mkdirs) {
                // Refreshes the listing of the current directory. With location still 2,
                // chooseDirData re-inserts the list at index 2, so the pane at index 1 is removed
                // only afterwards.
                Map map = pathMaps.get(currentDirPathText);
                chooseDirData(map, vBox, listWidth, listHeight);
                AlertInfoUtils.success(null, "文件夹创建成功",e->{},null);
                vBox.getChildren().remove(1);
                location = 1;
                input.setText("");
            } else {
                AlertInfoUtils.error(null, "文件夹创建失败，系统目录下没有权限!",e->{});
            }
        });
        pane.getChildren().addAll(input, clearLabel, createCancel, createConfirm);
        vBox.getChildren().add(1, pane);
        input.requestFocus();
    }

    /**
     * 获取可用磁盘信息和数据
     */
    public VBox getTreeToParent() {
        // Resets every shared field that the navigation methods read, so each show starts at the
        // disk list with nothing ticked.
        vBox = new VBox();
        listWidth = 540;//列表宽度
        listHeight = 272;//列表高度
        location = 1; // 列表所在位置
        chooseDirPath = new Label();// 所选地址
        isChoose = false; // 判断是否已经选中
        currentDirPath = new Label(); // 所在地址

        //新建文件夹
        createDir.setOnMouseClicked(event -> {
            createDirectory();
        });
        // 返回
        backBtn.setOnMouseClicked(event -> {
            backDirData(currentDirPath.getText(), vBox, listWidth, listHeight, false);
        });
        // 下一级
        nextBtn.setOnMouseClicked(event -> {
            nextDirData(vBox, listWidth, listHeight);
        });
        pathHBox = new HBox();
        pathHBox.setPrefWidth(520);
        pathHBox.setPrefHeight(20);
        pathHBox.setStyle("-fx-padding: 9 0;");
        pathMaps = new HashMap<>(10);
        addLists = new ArrayList<>();
        String rootStr = "root";
        Label pathLabel = new Label();
        pathLabel.setId(pathLabel.getText());
        pathLabel.getStyleClass().addAll("font-12", "fs-hover", "f-weight-regular");
        Map rootMap = new HashMap(2);
        // The root crumb is child 0, so its locationSize of 1 keeps only itself when clicked.
        rootMap.put("locationSize", 1);
        rootMap.put("path", rootStr);
        pathMaps.put(rootStr, rootMap);
        pathLabel.setOnMouseClicked(event -> {
            Map map = pathMaps.get(rootStr);
            chooseDirData(map, vBox, listWidth, listHeight);
        });
        highlightedPath = pathLabel;
        highlightedPath.setStyle("-fx-text-fill: #333333;");
        pathHBox.getChildren().addAll(pathLabel);
        vBox.getChildren().addAll(pathHBox);
        vBox.setMinWidth(554);
        // Passing "root" with isOne true loads the disk list into index 1 and leaves the
        // breadcrumb untouched.
        backDirData(rootStr, vBox, listWidth, listHeight, true);
        return vBox;
    }
}
