/*
 * Shows the backup data sets found in AdminConstants.cacheMap under "recoverDataKey" as numbered
 * tabs. Selecting a tab shows its device name, serial, total size and recovery paths. lastClickTab
 * holds the active tab and carries its RecoveryFolderVo in userData; the recover button reads it.
 * After a confirmation, recovery shows a modal animated dialog and runs scanAlneNexDataFile on the
 * thread pool with the active tab's paths. It then returns to the FX thread to stop the animation
 * and report success or failure. The create button switches straight to the "dataNonExist" pane.
 */
package alnenex.pub.admin.controller.recovery;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.unit.DataSizeUtil;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXDialogLayout;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.admin.AdminApplication;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.components.CumeDialogLayout;
import alnenex.pub.common.utils.AlertInfoUtils;
import alnenex.pub.config.AdminConstants;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.sys.service.DataBackupAndRecoveryService;
import alnenex.pub.modules.sys.vo.RecoveryFolderVo;

import io.datafx.controller.FXMLController;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.slf4j.LoggerFactory;

@FXMLController(value = "/fxml/recovery/DataExist.fxml", title = "历史数据存在面板")
public class DataExist {
     private final static Logger logger = (Logger) LoggerFactory.getLogger(DataExist.class);
     @FXML
     private VBox rootPathContainer;

     @FXML
     private HBox tabTitleContainer;
     @FXML
     private Label deviceName;
     @FXML
     private Label deviceSn;
     @FXML
     private Label dataSizeValue;
     @FXML
     private Label recoverBT;
     @FXML
     private Label createBT;
     @FXML
     private StackPane rootPane;

     /**
      * dialog and timeline are created by starScanAnimation and closed by stopScanAnimation, so
      * stop must only run after a start.
      */
     private JFXAlert dialog;
     private Timeline timeline;
     /**
      * Active tab. It stays null when the cache held no map, and the recover handler reads its
      * userData.
      */
     private Label lastClickTab;


     @PostConstruct
     public void init() {
          // Tabs are built first so that lastClickTab already points to the first tab when a
          // button is clicked.
          handDataItems();

          recoverBT.setOnMouseClicked(event -> {
               AlertInfoUtils.warning("数据恢复", "你确定恢复数据及目录吗？", confirmEvent -> {
                    // The animation starts on the FX thread before the scan is handed to the pool,
                    // so the modal dialog blocks input while the scan runs.
                    starScanAnimation();
                    ThreadPoolManager.threadPool.execute(() -> {
                         // The active tab is read when the worker starts, so a tab chosen later
                         // does not change what is recovered.
                         RecoveryFolderVo userData = (RecoveryFolderVo) lastClickTab.getUserData();
                         long starttime = System.currentTimeMillis();
                         DataBackupAndRecoveryService recoveryService = IocBeanManager.ioc.get(DataBackupAndRecoveryService.class);
                         boolean isSuccess = recoveryService.scanAlneNexDataFile(userData.getRecoryPathList());
                         long endtime = System.currentTimeMillis();
                         // A scan that ends in under one second is followed by a two-second sleep
                         // so that the animation stays visible. For example, a 300 ms scan keeps
                         // the dialog open about 2.3 s, while a 1.5 s scan adds no delay.
                         if ((endtime - starttime) < 1000) {
                              try {
                                   TimeUnit.SECONDS.sleep(2);
                              } catch (InterruptedException interruptedException) {
                                   interruptedException.printStackTrace();
                              }
                         }
                         if (isSuccess) {
                              // The worker thread must not touch the scene, so the animation is
                              // stopped and the alert shown through Platform.runLater.
                              Platform.runLater(() -> {
                                   stopScanAnimation();
                                   AlertInfoUtils.success("提示", "数据恢复成功，可以使用私家云APP访问啦", successEvent -> {
                                        // Confirming the success alert moves the user to the
                                        // "download_app_guide_id" pane.
                                        AdminApplication.forwardPane("download_app_guide_id");
                                   }, null);
                              });
                         } else {
                              //恢复失败提示
                              Platform.runLater(() -> {
                                   stopScanAnimation();
                                   AlertInfoUtils.error(null, "数据恢复失败，请重新尝试或退出操作", errorEvent -> {
                                   });
                              });
                         }
                    });
               }, cancelEvent -> {
               });

          });
          createBT.setOnMouseClicked((event) -> {
               AdminApplication.forwardPane("dataNonExist");
          });
     }

     /**
      * Stops the endless timeline and closes the dialog that starScanAnimation opened.
      */
     private void stopScanAnimation() {
          timeline.stop();
          dialog.close();
     }

     /**
      * Builds and shows a modal alert, at most 210 by 176. Clicks outside it do not close it, so
      * only stopScanAnimation ends it. The scan area stacks four layers: the background image, the
      * scanAnm pane, a translucent white 80x80 cover (scanBg2) and an 80x20 gradient bar (scanBg).
      */
     private void starScanAnimation() {
          Stage stage = AdminBeanManager.getBean(Stage.class);
          dialog = new JFXAlert(stage);
          dialog.initModality(Modality.APPLICATION_MODAL);
          dialog.setOverlayClose(false);
          JFXDialogLayout warnLayout = new CumeDialogLayout();
          warnLayout.setMaxWidth(210);
          warnLayout.setMaxHeight(176);
          dialog.setContent(warnLayout);
          VBox body = new VBox();
          warnLayout.setBody(body);
          body.setSpacing(8);
          body.setAlignment(Pos.TOP_CENTER);
          AnchorPane scanContainer = new AnchorPane();
          scanContainer.getStyleClass().add("recover-anima-bg");

          ImageView scanImg = new ImageView(new Image("/img/recovery/scan_bg.png"));
          scanImg.setFitWidth(80);
          scanImg.setFitHeight(80);

          Pane scanAnm = new Pane();
          scanAnm.getStyleClass().add("recover-anima-scan");
          Rectangle scanBg2 = new Rectangle();
          scanBg2.setTranslateY(6);
          scanBg2.setWidth(80);
          scanBg2.setHeight(80);
          scanBg2.setFill(Color.rgb(255, 255, 255, 0.4));
          Rectangle scanBg = new Rectangle();
          scanBg.setTranslateY(6);
          scanBg.setWidth(80);
          scanBg.setHeight(20);
          // startLG fades from opaque at the top to transparent at the bottom, and endLG is the
          // same fade turned over. Swapping them makes the bar's bright edge lead in whichever
          // direction it moves.
          LinearGradient startLG = new LinearGradient(
                  0, 0, 0, 1, true,
                  CycleMethod.NO_CYCLE,
                  new Stop(0.1f, Color.rgb(176, 206, 241, 1.0f)),
                  new Stop(1.0f, Color.rgb(176, 206, 241, 0.0f))
          );

          LinearGradient endLG = new LinearGradient(
                  0, 1, 0, 0, true,
                  CycleMethod.NO_CYCLE,
                  new Stop(0.1f, Color.rgb(176, 206, 241, 1.0f)),
                  new Stop(1.0f, Color.rgb(176, 206, 241, 0.0f))
          );

          scanBg.setFill(startLG);

          scanContainer.getChildren().addAll(scanImg, scanAnm, scanBg2, scanBg);

          Label label_1 = new Label("数据恢复");
          label_1.setStyle("-fx-font-size: 13;-fx-text-fill: #4D4D4D;");
          label_1.setTranslateY(20);

          Label label_2 = new Label("数据正在恢复中，请您耐心等待…");
          label_2.setTranslateY(20);
          label_2.setStyle("-fx-font-size: 12;-fx-text-fill: #758095;");

          body.getChildren().addAll(scanContainer, label_1, label_2);

          // Each two-second cycle works like this. From 0 to 1000 ms, scanAnm slides down to 80,
          // the bar moves to 86, and the cover shrinks to height 0 while moving to 86. At 1000 ms
          // the bar switches to endLG and jumps to 60, and the frame at 1001 ms holds it there. By
          // 2000 ms everything slides back up, with the bar at -20 and the cover at full height at
          // 6, and the bar returns to startLG.
          timeline = new Timeline();

          KeyFrame startK = new KeyFrame(Duration.millis(1000), event -> {
               scanBg.setFill(endLG);
               scanBg.setTranslateY(60);
          }, new KeyValue(scanAnm.translateYProperty(), 80), new KeyValue(scanBg.translateYProperty(), 86),
                  new KeyValue(scanBg2.heightProperty(), 0), new KeyValue(scanBg2.translateYProperty(), 86));

          KeyFrame midK = new KeyFrame(Duration.millis(1001), event -> {

          }, new KeyValue(scanBg.translateYProperty(), 60));

          KeyFrame endK = new KeyFrame(Duration.millis(2000), event -> {
               scanBg.setFill(startLG);
          }, new KeyValue(scanAnm.translateYProperty(), 0), new KeyValue(scanBg.translateYProperty(), -20),
                  new KeyValue(scanBg2.heightProperty(), 80), new KeyValue(scanBg2.translateYProperty(), 6));

          timeline.getKeyFrames().addAll(startK, midK, endK);
          // The cycle repeats until stopScanAnimation calls timeline.stop.
          timeline.setCycleCount(Animation.INDEFINITE);
          timeline.play();
          dialog.show();
     }

     /**
      * When the cache holds no map, no tabs are built and lastClickTab stays null. Otherwise the
      * counter is an AtomicInteger because the lambda cannot change a local int. Tab text is
      * one-based, so index 0 shows "数据1". Tabs follow the map's iteration order.
      */
     private void handDataItems() {
          Object dataMapObj = AdminConstants.cacheMap.get("recoverDataKey");
          Map<String, RecoveryFolderVo> dataMap = null;
          if (dataMapObj != null) {
               AtomicInteger i = new AtomicInteger(0);
               dataMap = (Map<String, RecoveryFolderVo>) dataMapObj;
               tabTitleContainer.getChildren().clear();
               dataMap.forEach((key, value) -> {
                    Label tabTile = new Label();
                    tabTile.setText("数据" + (i.get() + 1));
                    tabTile.setUserData(value);
                    tabTitleContainer.getChildren().add(tabTile);
                    // Only the first entry starts active and fills the detail area at build time.
                    if (i.get() == 0) {
                         tabTile.getStyleClass().add("tab-item-act");
                         lastClickTab = tabTile;
                         updateTabContent(value);
                    } else {
                         tabTile.getStyleClass().add("tab-item");
                    }
                    // A click on the tab that is already active does nothing. Otherwise the
                    // previous tab is set back to "tab-item", this tab becomes "tab-item-act", and
                    // its data replaces the details.
                    tabTile.setOnMouseClicked(event -> {
                         Label source = (Label) event.getSource();
                         if (source.getStyleClass().contains("tab-item-act") || lastClickTab == source) {
                              return;
                         }
                         if (lastClickTab != null) {
                              ObservableList<String> styleClass = lastClickTab.getStyleClass();
                              styleClass.remove("tab-item-act");
                              styleClass.add("tab-item");
                         }
                         ObservableList<String> styleClass = source.getStyleClass();
                         styleClass.remove("tab-item");
                         styleClass.add("tab-item-act");
                         lastClickTab = source;
                         RecoveryFolderVo data = (RecoveryFolderVo) source.getUserData();
                         // The path list must be cleared first because updateTabContent only
                         // appends labels.
                         rootPathContainer.getChildren().clear();
                         updateTabContent(data);
                    });
                    i.incrementAndGet();
               });
          }
     }

     /**
      * Sets the device labels and formats the total size into a readable string with a unit using
      * Hutool's DataSizeUtil. It then appends one label per recovery path without removing the
      * labels already in the container.
      */
     private void updateTabContent(RecoveryFolderVo data) {
          deviceName.setText(data.getDeviceName());
          deviceSn.setText(data.getDeviceSn());
          dataSizeValue.setText(DataSizeUtil.format(data.getTotalSize()));
          List<String> pathList = data.getRecoryPathList();
          for (String e : pathList) {
               Label path = new Label(e);
               path.getStyleClass().add("data-device-value");
               rootPathContainer.getChildren().add(path);
          }
     }

     @Data
     class DataItem {
          private String tabName;
          private String deviceName;
          private String deviceSn;
          private String dataSize;
          private List<String> rootList;
          private String deviceId;
          private String localDeviceId;

          public DataItem(String tabName, String deviceName, String deviceSn, List<String> rootList, String dataSize, String deviceId, String localDeviceId) {
               this.tabName = tabName;
               this.deviceName = deviceName;
               this.deviceSn = deviceSn;
               this.rootList = rootList;
               this.dataSize = dataSize;
               this.deviceId = deviceId;
               this.localDeviceId = localDeviceId;

          }
     }

}
