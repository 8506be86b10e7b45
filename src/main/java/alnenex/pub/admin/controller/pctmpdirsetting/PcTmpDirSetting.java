/*
 * Lists the PC temporary folders returned by DeviceFileSysService as rows in tempTable and lets
 * the user add or remove them through two dialogs. Each row's id is set to its entity id as text,
 * and its remove label stores that id in dirTempId before opening DelPcTmpDirDialog. removeDir
 * then deletes the folder with the id stored by the most recent remove click, so a click must come
 * before it. The controller registers itself with AdminBeanManager so that other code can reach
 * addDirItem and removeDir.
 */
package alnenex.pub.admin.controller.pctmpdirsetting;

import ch.qos.logback.classic.Logger;

import alnenex.common.components.IocBeanManager;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.components.CustomerDialogFactory;
import alnenex.pub.common.utils.AlertInfoUtils;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;

import io.datafx.controller.FXMLController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.annotation.PostConstruct;

import org.slf4j.LoggerFactory;

@FXMLController(value = "/fxml/pc_tmp_dir_setting/PcTmpDirSetting.fxml", title = "访问电脑文件")
public class PcTmpDirSetting {

     private final static Logger logger = (Logger) LoggerFactory.getLogger(PcTmpDirSetting.class);

     private DeviceFileSysService deviceFileSysService;

     @FXML
     private AnchorPane dirSetting;

     @FXML
     private VBox infosContainer;

     @FXML
     @ActionTrigger(value = "addTempFolder")
     private Button addTempFolder;

     @FXML
     private VBox tempTable;

     StackPane tempStackPane;

     /**
      * Id of the row whose remove label was clicked last. It is null until the first click, and
      * removeDir reads it.
      */
     private Long dirTempId;

     @PostConstruct
     public void init() {
          // The service must be fetched before getTempFileList runs, because that method calls it
          // straight away.
          deviceFileSysService = IocBeanManager.ioc.get(DeviceFileSysService.class);
          getTempFileList();
          AdminBeanManager.addBean(this);
          CustomerDialogFactory.initInstance(AddPcTmpDirDialog.class);
          CustomerDialogFactory.initInstance(DelPcTmpDirDialog.class);
     }

     public void addDirItem(HBox item){
          tempTable.getChildren().add(item);
     }

     /**
      * Asks the service to remove the folder stored in dirTempId. Only on result code 1 does it
      * drop the first row whose id matches that value as text: for id 42 it looks for "42", the id
      * that getTempFileList gave the row.
      */
     public void removeDir(){
          Long dirId = dirTempId;
          ResultMsg resultMsg =  deviceFileSysService.removeTempFileSys(dirId);
          if (resultMsg.getCode() == 1){
               ObservableList<Node> children = tempTable.getChildren();
               Node reChild = null;
               for (Node child : children) {
                    if (child.getId().equals(dirId+"")){
                         reChild = child;
                         break;
                    }
               }
               // When no row matches, the table stays as it was, but the success alert is still
               // shown.
               if (reChild !=null){
                    tempTable.getChildren().remove(reChild);
               }
               AlertInfoUtils.success(null,"移除成功",event -> {},null);
          }else {
               AlertInfoUtils.error(null,resultMsg.getInfo(),event -> {});
          }

     }


     @ActionMethod(value = "addTempFolder")
     public void addTempFolder(){
          AdminBeanManager.getBean(AddPcTmpDirDialog.class).show();
     }

     /**
      * Loads the temporary folders and appends one row per entity, but only when the result code
      * is 1.
      */
     private void getTempFileList() {
          ResultMsg tempFileSys = deviceFileSysService.getTmpFileSys();
          ArrayList<DeviceFileSysEntity> tempList = (ArrayList<DeviceFileSysEntity>) tempFileSys.getData();
          if (tempFileSys.getCode() == 1){
               for (DeviceFileSysEntity tempEntity : tempList) {
                    HBox child = genTempItem(tempEntity);
                    // The id has to be the entity id as text so that removeDir can find this row
                    // again.
                    child.setId(tempEntity.getId()+"");
                    tempTable.getChildren().add(child);
               }
          }
     }

     /**
      * 获取临时添加的record
      */
     public HBox genTempItem(DeviceFileSysEntity tempEntity) {
          // Builds one row with three parts side by side: the icon and name in a box at least 300
          // wide, the root path at width 320, and a 100-wide remove label. The row is at least 48
          // high.
          HBox itemBox = new HBox();
          // 名称
          HBox nameBox = new HBox();
          ImageView icon = new ImageView();
          icon.setImage(new Image("/img/file.png"));
          icon.setFitWidth(16);
          icon.setFitHeight(16);
          icon.setTranslateX(32);
          icon.setTranslateY(16);
          Label nameLabel = new Label(tempEntity.getName());
          nameLabel.setPrefWidth(230);
          nameLabel.getStyleClass().addAll("font-13", "font-color-00085");
          nameLabel.setTranslateX(36);
          nameLabel.setTranslateY(15);
          nameBox.setMinWidth(300);
          nameBox.getChildren().addAll(icon, nameLabel);
          // 路径
          Label pathLabel = new Label(tempEntity.getRootPath());
          pathLabel.setPrefWidth(320);
          pathLabel.setTranslateY(10);
          pathLabel.setTranslateX(24);
          pathLabel.getStyleClass().addAll("font-13", "font-color-0005", "padding-5-8");
          // 操作
          Label deleteBtn = new Label("移除");
          deleteBtn.setPrefWidth(100);
          deleteBtn.setPrefHeight(30);
          deleteBtn.setTranslateY(8);
          deleteBtn.setTranslateX(32);
          deleteBtn.getStyleClass().addAll("font-14", "fs-hover");
          deleteBtn.setStyle("-fx-text-fill: #2DA4FF;");
          // The handler captures this row's entity and sets dirTempId before showing the dialog,
          // so that removeDir acts on this row and not on an earlier one.
          deleteBtn.setOnMouseClicked((MouseEvent event) -> {
               dirTempId = tempEntity.getId();
               AdminBeanManager.getBean(DelPcTmpDirDialog.class).show();

          });


          itemBox.getChildren().addAll(nameBox, pathLabel,  deleteBtn);
          itemBox.setMinHeight(48);
          return itemBox;
     }

}
