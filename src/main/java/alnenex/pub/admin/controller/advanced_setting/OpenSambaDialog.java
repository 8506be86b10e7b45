/*
 * Failure dialog for the settings toggles; its title names the setting and whether opening or
 * closing failed, and the confirm label closes it.
 */
package alnenex.pub.admin.controller.advanced_setting;

import ch.qos.logback.classic.Logger;

import alnenex.pub.admin.components.CustomerAbstractDialog;
import alnenex.pub.admin.components.FxmlPath;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import org.slf4j.LoggerFactory;

@FxmlPath("/fxml/advanced_setting/OpenSambaDialog.fxml")
public class OpenSambaDialog extends CustomerAbstractDialog {
    private final static Logger logger = (Logger) LoggerFactory.getLogger(OpenSambaDialog.class);

    @FXML
    private Label sureBT;
    @FXML
    private Label title;

    @Override
    public void initialize() {
        sureBT.setOnMouseClicked(event -> close());
    }

    /**
     * 显示对话框
     */
    public void show(boolean isStart, String typeName) {
        // isStart picks the suffix, so show(true, "SAMBA") gives a title of SAMBA followed by the
        // open-failed text.
        title.setText(isStart ? typeName.concat("开启失败") : typeName.concat("关闭失败"));
        show();
    }
}
