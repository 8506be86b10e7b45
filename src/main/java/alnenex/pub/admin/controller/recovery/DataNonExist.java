/*
 * Drives the panel shown when no earlier data is found. The user can enter a certificate value to
 * recover through Device2ServerHandService, or skip straight to setup; both paths end at the pane
 * id menu_init_fs_id. A help link opens a dialog that cycles three help pages every five seconds
 * with a Timeline and marks the current page on one of three circles. Hovering a circle jumps to
 * its page. The Timeline is kept in a field so a reopened dialog stops the old one first.
 */
package alnenex.pub.admin.controller.recovery;

import cn.hutool.core.util.StrUtil;

import com.jfoenix.controls.JFXDialog;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.admin.AdminApplication;
import alnenex.pub.admin.components.CumeDialogLayout;
import alnenex.pub.modules.device.service.Device2ServerHandService;

import io.datafx.controller.FXMLController;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import javax.annotation.PostConstruct;

@FXMLController(value="/fxml/recovery/DataNonExist.fxml", title = "历史数据不存在面板")
public class DataNonExist
{
    @FXML
    private StackPane rootStackPane;
    @FXML
    private Label nextStepBT;
    @FXML
    private Label createDirBT;
    @FXML
    private Label certHelpBT;
    @FXML
    private TextField certInput;
    @FXML
    private JFXDialog certificateDialog;
    @FXML
    private CumeDialogLayout certificateLayout;
    @FXML
    private FlowPane certificateContainer;
    @FXML
    private ImageView certificateCancel;
    @FXML
    private Label certificateConfirm;
    @FXML
    private VBox vBox1;
    @FXML
    private VBox vBox2;
    @FXML
    private VBox vBox3;
    @FXML
    private HBox circleHBox;
    @FXML
    private Circle circle1;
    @FXML
    private Circle circle2;
    @FXML
    private Circle circle3;

    /**
     * Last help slideshow started. It is held so the next showCertificateDialog call can stop it
     * before starting a new one, which keeps only one cycle running.
     */
    private Timeline helpTimeline;

    @PostConstruct
    public void init(){
        this.nextStepBT.setOnMouseClicked(event -> {
            String certValue = this.certInput.getText();
            Device2ServerHandService device2ServerHandService = IocBeanManager.ioc.get(Device2ServerHandService.class);

            // Blank or whitespace-only input does nothing: the flag is not changed, recovery is
            // not called, and the user stays on this panel.
            if(StrUtil.isBlank(certValue)){
                return;
            }

            // Static flag on the service, raised before recoveryCert runs; nothing in this class
            // lowers it again.
            Device2ServerHandService.isCertRecovery = true;

            boolean isSuccess = device2ServerHandService.recoveryCert(certValue);
            // On failure the panel stays as it is, and this code shows no message.
            if(isSuccess){
                AdminApplication.forwardPane("menu_init_fs_id");
            }
        });

        // Skip path: goes to the same setup pane as a successful recovery, without touching the
        // certificate flag.
        this.createDirBT.setOnMouseClicked(event -> AdminApplication.forwardPane("menu_init_fs_id"));

        this.certHelpBT.setOnMouseClicked(event -> {
            this.showCertificateDialog();
        });
    }

    /**
     * Rebuilds and shows the help dialog. The click handlers are replaced, not added, so opening
     * the dialog repeatedly does not stack them.
     */
    public void showCertificateDialog() {
        this.certificateCancel.setOnMouseClicked(event -> this.certificateDialog.close());
        this.certificateConfirm.setOnMouseClicked(event -> {
            this.certificateDialog.close();
        });
        StackPane paneContainer = new StackPane();
        this.certificateLayout.setStyle("-fx-padding: 0 0 0 0;");
        Node head = this.certificateLayout.getSuperHeading();
        head.setStyle("-fx-background-radius: 16 16 0 0;-fx-padding: 7 16 8 16;");

        // The start state matches the first key frame: page one is shown and the others are
        // hidden.
        vBox1.setVisible(true);
        vBox2.setVisible(false);
        vBox3.setVisible(false);
        circleHBox.setVisible(true);

        // Boolean key values switch at their frame time rather than fading. vBox1 is visible from
        // 0 s and hidden at 5 s, vBox2 is visible from 5 s to 10 s, and vBox3 from 10 s to 15 s.
        KeyValue keyValue  = new KeyValue(vBox1.visibleProperty(),true);
        KeyValue keyValue1 = new KeyValue(vBox1.visibleProperty(),false);
        KeyValue keyValue2 = new KeyValue(vBox2.visibleProperty(),true);
        KeyValue keyValue3 = new KeyValue(vBox2.visibleProperty(),false);
        KeyValue keyValue4 = new KeyValue(vBox3.visibleProperty(),true);
        KeyValue keyValue5 = new KeyValue(vBox3.visibleProperty(),false);

        // Each handler fires when its frame is reached. It fills the matching circle with the
        // highlight color and the other two with AZURE.
        EventHandler handler1 = (actionEvent)->{
            selectCircle(Color.valueOf("#4a90e2"),Color.AZURE,Color.AZURE);
        };

        EventHandler handler2 = (actionEvent)->{
            selectCircle(Color.AZURE,Color.valueOf("#4a90e2"),Color.AZURE);
        };

        EventHandler handler3 = (actionEvent)->{
            selectCircle(Color.AZURE,Color.AZURE,Color.valueOf("#4a90e2"));
        };

        if (this.helpTimeline != null) {
            this.helpTimeline.stop();
        }
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO,handler1,keyValue),
                new KeyFrame(Duration.seconds(5),keyValue1),
                new KeyFrame(Duration.seconds(5),handler2,keyValue2),
                new KeyFrame(Duration.seconds(10),keyValue3),
                new KeyFrame(Duration.seconds(10),handler3,keyValue4),
                new KeyFrame(Duration.seconds(15),keyValue5)
        );
        // Loops forever: after 15 s it restarts at 0, so the pages go 1, 2, 3, 1 and so on until
        // the next dialog open stops it.
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
        this.helpTimeline = timeline;
        // Hovering a circle seeks to the start of its page. For example, circle2 jumps to 5 s,
        // where handler2 and the vBox2 frame apply.
        circle1.setOnMouseEntered(event -> timeline.playFrom(Duration.seconds(0)));
        circle2.setOnMouseEntered(event -> timeline.playFrom(Duration.seconds(5)));
        circle3.setOnMouseEntered(event -> timeline.playFrom(Duration.seconds(10)));
        // Adding the boxes to a new StackPane moves them out of their FXML parent, because a
        // JavaFX node has only one parent. The boxes overlap, so only the visible one shows.
        paneContainer.getChildren().addAll(vBox1,vBox2,vBox3,circleHBox);

        // Cleared first so the container holds only this pane after repeated opens.
        this.certificateContainer.getChildren().clear();
        this.certificateContainer.getChildren().addAll(paneContainer);
        this.certificateDialog.show(this.rootStackPane);
    }

    private void selectCircle(Color c1,Color c2,Color c3){
        this.circle1.setFill(c1);
        this.circle2.setFill(c2);
        this.circle3.setFill(c3);
    }

}
