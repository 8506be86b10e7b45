/*
 * Confirms that binding the owner succeeded; both the close icon and the acknowledge button only
 * close the dialog.
 */
package alnenex.pub.admin.controller.home;

import com.jfoenix.controls.JFXButton;

import alnenex.pub.admin.components.CustomerAbstractDialog;
import alnenex.pub.admin.components.FxmlPath;

import javafx.fxml.FXML;
import javafx.scene.image.ImageView;

/**
 * @Project: private-cloud_javafx
 * @Package: alnenex.pub.admin.controller.home
 * @Description: 绑定成功弹窗
 */
@FxmlPath("/fxml/home/BindOwnerSuccessDialog.fxml")
public class BindOwnerSuccessDialog extends CustomerAbstractDialog {

    @FXML
    private ImageView closeBT;
    @FXML
    private JFXButton knowBT;

    /**
     * Wires both controls to close; nothing else is set up, so the dialog carries no state between
     * showings.
     */
    @Override
    public void initialize() {
        closeBT.setOnMouseClicked(event -> {
            close();
        });

        knowBT.setOnMouseClicked(event -> {
            close();
        });
    }
}
