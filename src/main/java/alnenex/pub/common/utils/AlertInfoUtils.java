/*
 * Shows the application's modal dialogs and startup tips. init stores the owner stage and builds
 * one shared alert and layout. warning, info, success and the error overloads reuse that alert,
 * caching one heading label per kind and one message label, and setButtonAndShow rebuilds the
 * buttons on every call. createSuccess, createError, the two tips and the upgrade dialog each
 * build a fresh alert, owned by the stored stage. init must run first, because the shared path
 * dereferences the stored alert and layout. Only the error overloads, errorAtStart and the upgrade
 * dialog methods move their work to the JavaFX thread themselves.
 */
package alnenex.pub.common.utils;

import cn.hutool.core.util.StrUtil;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXDialogLayout;

import alnenex.pub.admin.AdminApplication;
import alnenex.pub.admin.components.CumeDialogLayout;
import alnenex.pub.admin.components.CumeTipLayout;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class AlertInfoUtils {


    /**
     * Owner window for every alert built per call; it is set only by init.
     */
    private static Stage priStage;
    /**
     * Single dialog reused by warning, info, success and the error overloads; each of its buttons
     * runs the handler and then closes it.
     */
    private static JFXAlert alert;
    /**
     * Content of the shared alert; setButtonAndShow replaces its heading, body and actions on each
     * use.
     */
    private static JFXDialogLayout layout;
    /**
     * Heading labels are cached per dialog kind and created with their icon on first use; later
     * calls only change their text.
     */
    static Label warnHead;
    static Label infoHead;
    static Label successHead;
    static Label errorHead;
    /**
     * One message label shared by every dialog shown on the shared alert, created by
     * genInfoContent.
     */
    static Label infoContent;
    /**
     * Upgrade dialog currently shown, or null; showUpdateDialog sets it and hideUpdateDialog
     * clears it.
     */
    static JFXAlert updateAlert;


    /**
     * 初始化方法
     * @param stage
     */
    public static void init(Stage stage) {
        priStage = stage;
        alert = new JFXAlert(stage);
        // APPLICATION_MODAL blocks input to the application's other windows while the dialog
        // shows. Overlay closing is off, so a click outside the dialog does not dismiss it.
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setOverlayClose(false);
        layout = new CumeDialogLayout();
        alert.setContent(layout);
    }


    /**
     * 警告弹窗
     * @param title
     * @param msg
     * @param confirmEvent
     * @param cancelEvent
     */
    public static void warning(String title, String msg,
                               EventHandler<? super MouseEvent> confirmEvent,
                               EventHandler<? super MouseEvent> cancelEvent) {
        // The heading is built once, and later calls only retitle it.
        if (warnHead == null) {
            warnHead = genHeadStyle("/img/tip_warning.png");
        }
        // StrUtil.isBlank treats null, empty and whitespace-only text as blank, so a title of "  "
        // shows 提示.
        warnHead.setText(StrUtil.isBlank(title) ? "提示" : title);
        // Makes sure the shared message label exists before setButtonAndShow sets its text.
        genInfoContent();
        setButtonAndShow(warnHead, msg, confirmEvent, cancelEvent);
    }


    /**
     * 普通信息弹窗
     * @param title
     * @param msg
     * @param confirmEvent
     * @param cancelEvent
     */
    public static void info(String title, String msg,
                            EventHandler<? super MouseEvent> confirmEvent,
                            EventHandler<? super MouseEvent> cancelEvent) {

        // Same flow as warning with the info icon. It runs directly rather than through
        // Platform.runLater, so callers need to be on the JavaFX thread.
        if (infoHead == null) {
            infoHead = genHeadStyle("/img/tip_info.png");
        }
        genInfoContent();
        infoHead.setText(StrUtil.isBlank(title) ? "提示" : title);
        setButtonAndShow(infoHead, msg, confirmEvent, cancelEvent);
    }


    /**
     * 成功弹窗
     * @param title
     * @param msg
     * @param confirmEvent
     * @param cancelEvent
     */
    public static void success(String title, String msg,
                               EventHandler<? super MouseEvent> confirmEvent,
                               EventHandler<? super MouseEvent> cancelEvent) {
        if (successHead == null) {
            successHead = genHeadStyle("/img/tip_success.png");
        }
        genInfoContent();
        successHead.setText(StrUtil.isBlank(title) ? "提示" : title);
        setButtonAndShow(successHead, msg, confirmEvent, cancelEvent);
    }


    /**
     * Unlike success, this builds its own alert and labels on each call, so several can be open at
     * once without touching the shared dialog. A button is added only for a non-null handler, and
     * each button runs its handler and then hides this alert.
     */
    public static void createSuccess(String title, String msg,
                               EventHandler<? super MouseEvent> confirmEvent,
                               EventHandler<? super MouseEvent> cancelEvent) {
        JFXAlert successAlert = new JFXAlert(priStage);
        Label head = genHeadStyle("/img/tip_success.png");
        genInfoContent();
        Label content = new Label();
        content.getStyleClass().add("alert-content");
        // Moves the message 12 px down from its layout position, the same offset the shared
        // message label uses.
        content.setTranslateY(12.00f);

        // 进行参数设置
        head.setText(StrUtil.isBlank(title) ? "提示" : title);
        content.setText(msg);
        CumeDialogLayout sucessLayout = new CumeDialogLayout();
        if (confirmEvent != null) {
            Label confirmBT = new Label("确认");
            confirmBT.getStyleClass().add("confirm-bt");
            confirmBT.setOnMouseClicked(event -> {
                confirmEvent.handle(event);
                successAlert.hideWithAnimation();
            });
            sucessLayout.getActions().add(confirmBT);
        }
        if (cancelEvent != null) {
            Label cancelBT = new Label("取消");
            cancelBT.getStyleClass().add("cancel-bt");
            cancelBT.setOnMouseClicked(event -> {
                cancelEvent.handle(event);
                successAlert.hideWithAnimation();
            });
            sucessLayout.getActions().add(cancelBT);
        }
        sucessLayout.setHeading(head);
        sucessLayout.setBody(content);
        successAlert.setContent(sucessLayout);
        successAlert.initModality(Modality.APPLICATION_MODAL);
        successAlert.setOverlayClose(false);
        successAlert.show();
    }

    /**
     * TIPs1
     */
    public static void createTip_1() {
        // First step of a two-step tour. The alert is shown and then moved to x 0, y 75, and its
        // button closes it and opens createTip_2.
        JFXAlert tip_1 = new JFXAlert(priStage);
        // 新建tipLayout
        CumeTipLayout tipLayout = new CumeTipLayout();
        // 绘制箭头
        Polygon polygon = new Polygon();
        polygon.setTranslateX(-24);
        polygon.setTranslateY(-20);
        // Triangle with its tip at (0,0) and its base 8 px to the right, from y -4 to 4, so it
        // points left. The translation moves it 24 px left and 20 px up from its place below the
        // text.
        polygon.getPoints()
                .addAll(0.0, 0.0
                        , 8.0, -4.0
                        , 8.0, 4.0
                );
        polygon.setFill(Color.color(0.3, 0.3, 0.3, 0.7));
        VBox vBox = new VBox();
        Label head = new Label("使用TIPS1");
        Label content = new Label();
        content.setText("将电脑的文件目录设置为可访问，即可通过私家云APP直接" +
                "读取该文件目录中的内容");
        content.setTranslateY(8);
        vBox.getChildren().addAll(head, content, polygon);
        Label nextBT = new Label("下一个");
        nextBT.getStyleClass().add("tip-next-bt");
        nextBT.setOnMouseClicked((event) -> {
            tip_1.hideWithAnimation();
            createTip_2();
        });
        tipLayout.getActions().add(nextBT);
        tipLayout.setBody(vBox);
        tip_1.setContent(tipLayout);
        tip_1.initModality(Modality.APPLICATION_MODAL);
        tip_1.setOverlayClose(false);
        tip_1.show();
        // The window position is set once the alert is showing.
        tip_1.setX(0);
        tip_1.setY(75);
    }

    /**
     * TIPs2
     */
    public static void createTip_2() {
        JFXAlert tip_2 = new JFXAlert(priStage);
        // 新建tipLayout
        CumeTipLayout tipLayout = new CumeTipLayout();
        // 绘制箭头
        Polygon polygon = new Polygon();
        // Same left-pointing arrow as in tip 1, but shifted 40 px down instead of 20 px up.
        polygon.setTranslateX(-24);
        polygon.setTranslateY(40);
        polygon.getPoints()
                .addAll(0.0, 0.0
                        , 8.0, -4.0
                        , 8.0, 4.0
                );
        polygon.setFill(Color.color(0.3, 0.3, 0.3, 0.7));
        VBox vBox = new VBox();
        Label head = new Label("使用TIPS2");
        Label content = new Label();
        content.setText("使用中遇到任何问题，都可以在这里寻找解决方案哦");
        content.setTranslateY(8);
        vBox.getChildren().addAll(head, content, polygon);
        Label nextBT = new Label("知道了");
        nextBT.getStyleClass().add("tip-next-bt");
        // Last step of the tour: the button only closes this tip.
        nextBT.setOnMouseClicked((event) -> {
            tip_2.hideWithAnimation();
        });
        tipLayout.getActions().add(nextBT);
        tipLayout.setBody(vBox);
        tip_2.setContent(tipLayout);
        tip_2.initModality(Modality.APPLICATION_MODAL);
        tip_2.setOverlayClose(false);
        tip_2.show();
        // Moves the alert window to x 225, y 314 once it is showing.
        tip_2.setX(225);
        tip_2.setY(314);
    }


    /**
     * 错误异常弹窗
     * @param title
     * @param msg
     * @param confirmEvent
     * @param cancelEvent
     */
    public static void error(String title, String msg,
                             EventHandler<? super MouseEvent> confirmEvent,
                             EventHandler<? super MouseEvent> cancelEvent) {
        // The dialog is built and shown inside Platform.runLater, so this overload can be called
        // from any thread. The dialog appears when the JavaFX thread runs the task, after this
        // method has returned.
        Platform.runLater(() -> {
            if (errorHead == null) {
                errorHead = genHeadStyle("/img/tip_error.png");
            }
            genInfoContent();
            errorHead.setText(StrUtil.isBlank(title) ? "提示" : title);
            setButtonAndShow(errorHead, msg, confirmEvent, cancelEvent);
        });

    }

    /**
     * 错误异常弹窗
     * @param title
     * @param msg
     * @param confirmEvent
     */
    public static void error(String title, String msg,
                             EventHandler<? super MouseEvent> confirmEvent) {
        // Confirm-only variant: no cancel handler is passed, so at most one button appears.
        Platform.runLater(() -> {
            if (errorHead == null) {
                errorHead = genHeadStyle("/img/tip_error.png");
            }
            genInfoContent();
            errorHead.setText(StrUtil.isBlank(title) ? "提示" : title);
            setButtonAndShow(errorHead, msg, confirmEvent, null);
        });
    }

    /**
     * Per-call error dialog built like createSuccess, except that a blank title falls back to 错误
     * rather than 提示.
     */
    public static void createError(String title, String msg,
                                   EventHandler<? super MouseEvent> confirmEvent,
                                   EventHandler<? super MouseEvent> cancelEvent) {
        JFXAlert errorAlert = new JFXAlert(priStage);
        Label head = genHeadStyle("/img/tip_error.png");
        Label content = new Label();
        content.getStyleClass().add("alert-content");
        content.setTranslateY(12.00f);

        // 进行参数设置
        head.setText(StrUtil.isBlank(title) ? "错误" : title);
        content.setText(msg);
        CumeDialogLayout sucessLayout = new CumeDialogLayout();
        if (confirmEvent != null) {
            Label confirmBT = new Label("确认");
            confirmBT.getStyleClass().add("confirm-bt");
            confirmBT.setOnMouseClicked(event -> {
                confirmEvent.handle(event);
                errorAlert.hideWithAnimation();
            });
            sucessLayout.getActions().add(confirmBT);
        }
        if (cancelEvent != null) {
            Label cancelBT = new Label("取消");
            cancelBT.getStyleClass().add("cancel-bt");
            cancelBT.setOnMouseClicked(event -> {
                cancelEvent.handle(event);
                errorAlert.hideWithAnimation();
            });
            sucessLayout.getActions().add(cancelBT);
        }
        sucessLayout.setHeading(head);
        sucessLayout.setBody(content);
        errorAlert.setContent(sucessLayout);
        errorAlert.initModality(Modality.APPLICATION_MODAL);
        errorAlert.setOverlayClose(false);
        errorAlert.show();
    }


    /**
     * 错误异常弹窗
     * @param title
     * @param msg
     * @param confirmEvent
     */
    public static void error(String title, String msg,
                             EventHandler<? super MouseEvent> confirmEvent,
                             boolean blockThread) {
        // The dialog is queued before any blocking below, so it is already scheduled when the
        // caller blocks.
        Platform.runLater(() -> {
            if (errorHead == null) {
                errorHead = genHeadStyle("/img/tip_error.png");
            }
            genInfoContent();
            errorHead.setText(StrUtil.isBlank(title) ? "提示" : title);
            setButtonAndShow(errorHead, msg, confirmEvent, null);
        });
        // With blockThread, the calling thread sleeps for Long.MAX_VALUE ms, which lasts until it
        // is interrupted; then the stack trace is printed and the method returns. The caller must
        // not be the JavaFX thread, which would then never run the queued dialog.
        if (blockThread) {
            AdminApplication.hideStartupAnimations();
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 启动时发生错误异常弹窗
     * @param title
     * @param msg
     * @param confirmEvent
     */
    public static void errorAtStart(String title, String msg,
                                    EventHandler<? super MouseEvent> confirmEvent) {
        // These two calls run on the calling thread, before the dialog task is queued.
        AdminApplication.hideStartupAnimations();
        AdminApplication.resizeStage(450, 200);
        Platform.runLater(() -> {
            if (errorHead == null) {
                errorHead = genHeadStyle("/img/tip_error.png");
            }
            genInfoContent();
            errorHead.setText(StrUtil.isBlank(title) ? "提示" : title);
            setButtonAndShow(errorHead, msg, confirmEvent, null);
        });
    }


    /**
     * 设置按钮并展现弹窗
     * @param head
     * @param msg
     * @param confirmEvent
     * @param cancelEvent
     */
    private static void setButtonAndShow(Label head,
                                         String msg,
                                         EventHandler<? super MouseEvent> confirmEvent,
                                         EventHandler<? super MouseEvent> cancelEvent) {
        // The layout is shared, so the previous dialog's actions are cleared; without this,
        // buttons would pile up across calls. If both handlers are null, the dialog shows no
        // buttons.
        layout.getActions().clear();
        if (confirmEvent != null) {
            Label confirmBT = new Label("确认");
            confirmBT.getStyleClass().add("confirm-bt");
            // The handler runs first and the shared alert is hidden afterwards, so an exception
            // from the handler leaves the dialog open.
            confirmBT.setOnMouseClicked(event -> {
                confirmEvent.handle(event);
                alert.hideWithAnimation();
            });
            layout.getActions().add(confirmBT);
        }
        if (cancelEvent != null) {
            Label cancelBT = new Label("取消");
            cancelBT.getStyleClass().add("cancel-bt");
            cancelBT.setOnMouseClicked(event -> {
                cancelEvent.handle(event);
                alert.hideWithAnimation();
            });
            layout.getActions().add(cancelBT);
        }
        // msg goes into the single shared label, so a newer call replaces the text of any dialog
        // still showing.
        infoContent.setText(msg);
        layout.setHeading(head);
        layout.setBody(infoContent);
        alert.show();
    }


    /**
     * 内容式样
     */
    private static void genInfoContent() {
        // The label is created once and reused; later calls change nothing.
        if (infoContent == null) {
            infoContent = new Label();
            infoContent.getStyleClass().add("alert-content");
            infoContent.setTranslateY(12.00f);
        }
    }


    /**
     * 标题式样
     * @param imgUrl
     * @return
     */
    private static Label genHeadStyle(String imgUrl) {
        Label head = new Label();
        // ImageView(String) loads the image from this URL, and a path without a scheme, such as
        // /img/tip_error.png, is resolved on the classpath. The icon is scaled to 16 by 16 and set
        // as the label's graphic.
        ImageView icon = new ImageView(imgUrl);
        icon.setFitHeight(16);
        icon.setFitWidth(16);
        head.getStyleClass().addAll("alert-head", "f-weight-semiBold");
        head.setGraphic(icon);
        return head;
    }


    /**
     * 显示软件升级中提示弹窗
     */
    public static void showUpdateDialog() {
        // The whole build runs on the JavaFX thread, including hiding the startup animations and
        // resizing the stage to 450 by 200.
        Platform.runLater(() -> {
            AdminApplication.hideStartupAnimations();
            AdminApplication.resizeStage(450, 200);
            // Kept in the field so hideUpdateDialog can close it; a second call replaces the
            // reference.
            updateAlert = new JFXAlert(priStage);
            Label head = genHeadStyle("/img/tip_warning.png");
            head.setText("提示");
            genInfoContent();
            Label content = new Label();
            content.getStyleClass().add("alert-content");
            content.setTranslateY(12.00f);
            content.setText("软件正在升级中，请稍等...");
            CumeDialogLayout sucessLayout = new CumeDialogLayout();
            // Label with no text that carries the min.png icon; clicking it calls
            // AdminApplication.stageHide. It sits in the heading rather than the actions, so the
            // dialog has no buttons and is closed through hideUpdateDialog.
            Label confirmBT = new Label("");
            confirmBT.setOnMouseClicked(event -> {
                AdminApplication.stageHide();
            });
            AnchorPane header = new AnchorPane();
            ImageView icon = new ImageView("/img/min.png");
            icon.setFitHeight(16);
            icon.setFitWidth(16);
            confirmBT.setGraphic(icon);
            // The anchors place the title 5 px from the left and the icon 5 px from the right,
            // both 5 px above the pane's top edge.
            AnchorPane.setTopAnchor(head, -5.0);
            AnchorPane.setLeftAnchor(head, 5.0);
            AnchorPane.setTopAnchor(confirmBT, -5.0);
            AnchorPane.setRightAnchor(confirmBT, 5.0);
            header.getChildren().addAll(head, confirmBT);
            sucessLayout.setHeading(header);
            sucessLayout.setBody(content);
            updateAlert.setContent(sucessLayout);
            updateAlert.initModality(Modality.APPLICATION_MODAL);
            updateAlert.setOverlayClose(false);
            updateAlert.show();
        });
    }

    /**
     * 隐藏软件升级提示弹窗
     */
    public static void hideUpdateDialog() {
        // The null check runs on the FX thread, after any show task queued before this call. A
        // call that finds no dialog does nothing.
        Platform.runLater(() -> {
            if (updateAlert != null) {
                // The field is cleared so that a repeated hide call finds null and skips
                // stageShow.
                updateAlert.hide();
                updateAlert = null;
                // 恢复窗体
                AdminApplication.stageShow();
            }
        });
    }


}
