/*
 * Asks the user to confirm deleting a temporary directory. Confirming closes the dialog and then
 * calls PcTmpDirSetting's removeDir, which decides what gets removed; cancelling only closes it.
 */
package alnenex.pub.admin.controller.pctmpdirsetting;

import ch.qos.logback.classic.Logger;

import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.components.CustomerAbstractDialog;
import alnenex.pub.admin.components.FxmlPath;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;

import org.slf4j.LoggerFactory;

/**
 * 删除临时目录确认框
 *
 */
@FxmlPath("/fxml/pc_tmp_dir_setting/DelPcTmpDirDialog.fxml")
public class DelPcTmpDirDialog extends CustomerAbstractDialog {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(DelPcTmpDirDialog.class);


    @FXML
    private Label delTempConfirm;// 确定按钮

    @FXML
    private Label delTempCancel;// 取消按钮

    @Override
    public void initialize() {
        // 取消
        delTempCancel.setOnMouseClicked(event -> {
            close();
        });
        delTempConfirm.setOnMouseClicked(event -> {
            // The dialog is closed before removeDir runs, so any alert raised during removal
            // appears after the confirmation is gone.
            close();
            AdminBeanManager.getBean(PcTmpDirSetting.class).removeDir();
        });

    }

}
