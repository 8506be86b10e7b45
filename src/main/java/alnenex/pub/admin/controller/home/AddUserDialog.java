/*
 * Shows the device serial number and a QR image for adding users, and asks for the image to be
 * generated when its file is missing. The close button is shown only once an owner record exists.
 */
package alnenex.pub.admin.controller.home;

import ch.qos.logback.classic.Logger;

import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.admin.components.CustomerAbstractDialog;
import alnenex.pub.admin.components.FxmlPath;
import alnenex.pub.common.utils.QRCodeUtils;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.slf4j.LoggerFactory;

@FxmlPath("/fxml/home/AddUserDialog.fxml")
public class AddUserDialog extends CustomerAbstractDialog {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(AddUserDialog.class);

    /**
     * Image file in the config directory; QR generation is called only when this file does not
     * exist.
     */
    private static final String DEVICE_SHARE_PATH = DirFileInfoUtils.getConfigDir() + File.separator + "deviceShare.jpg";

    @FXML
    private ImageView userAddClose;
    @FXML
    private Label deviceSN;
    @FXML
    private ImageView deviceImg;

    @Override
    public void initialize() {
        deviceSN.setText("设备串号：" + PropertyHelper.deviceSn);

        userAddClose.setOnMouseClicked(event -> {
            close();
        });

        File deviceImgFile = new File(DEVICE_SHARE_PATH);
        if (!deviceImgFile.exists()) {
            QRCodeUtils.generateQRCodeChangeFileOrUrl(PropertyHelper.deviceUrl);
        }

        String deviceImgPath = "file:" + DEVICE_SHARE_PATH;
        // Loads the image only when none is set, so repeated initialize calls keep the image that
        // was loaded first.
        if (deviceImg.getImage() == null) {
            deviceImg.setImage(new Image(deviceImgPath));
        }

        UserEntity rootInfo = IocBeanManager.ioc.get(UserDao.class).selectOwner();
        // Without an owner the close button is hidden, so the dialog cannot be dismissed from
        // here; updateUserAddDialog lets callers change this later.
        if (rootInfo == null) {
            userAddClose.setVisible(false);
        } else {
            userAddClose.setVisible(true);
        }
    }

    public void updateUserAddDialog(boolean isVisible) {
        userAddClose.setVisible(isVisible);
    }
}
