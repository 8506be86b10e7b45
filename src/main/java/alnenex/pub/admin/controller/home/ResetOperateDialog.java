/*
 * Shows a countdown dialog for a device reset request that arrived as a socket message and sends
 * one reply to that message. The reply is success on confirm, a cancel code on cancel, or a
 * timeout code when the countdown runs out. The pending message is kept as the dialog's user data.
 * Each close path stops the timer, resets the counter and flag, and clears that message so it is
 * not answered twice.
 */
package alnenex.pub.admin.controller.home;

import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.admin.components.CustomerAbstractDialog;
import alnenex.pub.admin.components.FxmlPath;
import alnenex.pub.common.utils.NettyResponseUtil;
import alnenex.pub.vo.SocketMsgModel;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.util.Duration;

@FxmlPath(value = "/fxml/home/ResetOperateDialog.fxml")
public class ResetOperateDialog extends CustomerAbstractDialog {

    @FXML
    private Label resetConfirm;
    @FXML
    private Label resetCancel;

    private Timeline timeline;

    /**
     * Seconds left, shown on the confirm label; every close path puts it back to 59 so the next
     * request starts from the full count.
     */
    private volatile int count = 59;

    /**
     * Guards resetCode so that a request arriving while the dialog is already open is ignored
     * instead of replacing the pending message.
     */
    private Boolean isOpenResetCode = false;

    @Override
    public void initialize() {
        resetConfirm.setOnMouseClicked(event -> {
            close();
            timeline.stop();
            count = 59;
            isOpenResetCode = false;
            SocketMsgModel userData = (SocketMsgModel) getUserData();
            if (userData != null) {
                NettyResponseUtil.responseWebsocketMsg(userData, ResultMsg.success());
                // Clearing the message here stops a later timer tick from answering it again.
                setUserData(null);
            }
        });
        resetCancel.setOnMouseClicked(event -> resetCodeCancel());
    }

    public void resetCodeCancel() {
        close();
        timeline.stop();
        isOpenResetCode = false;
        count = 59;
        SocketMsgModel userData = (SocketMsgModel) getUserData();
        if (userData != null) {
            NettyResponseUtil.responseWebsocketMsg(userData, ResultMsg.message(ResultCode.DEVICE_OPERATE_CODE_CANCEL));
            setUserData(null);
        }
    }

    public void resetCode(SocketMsgModel msgModel) {
        if (!isOpenResetCode) {
            count = 59;
            isOpenResetCode = true;
            // The timeline is built once and reused; each tick reads the current count and user
            // data.
            if (timeline == null) {
                // One-second countdown; on reaching zero the dialog closes and a timeout is reported
                timeline = new Timeline(
                        new KeyFrame(Duration.millis(1000), event -> {
                            if (count == 0) {
                                timeline.stop();
                                this.close();
                                isOpenResetCode = false;
                                SocketMsgModel userData = (SocketMsgModel) getUserData();
                                if (userData != null) {
                                    NettyResponseUtil.responseWebsocketMsg(userData, ResultMsg.message(ResultCode.DEVICE_OPERATE_CODE_TIMEOUT));
                                    setUserData(null);
                                }
                            } else {
                                count--;
                                resetConfirm.setText("确定(" + count + ")s");
                            }
                        }
                        ));
                // Sixty ticks cover 59 decrements, from 59 down to 0, plus the tick that finds
                // zero and reports the timeout.
                timeline.setCycleCount(60);
            }
            resetConfirm.setText("确定(" + count + ")s");
            this.show();
            timeline.play();
            // The message is attached here and is read and cleared by whichever close path runs
            // first.
            setUserData(msgModel);
        }
    }
}
