/*
 * DataFX controller for the About page. After injection, init registers the controller, fetches
 * the update manager from the IoC container, fills the labels and wires their click handlers, then
 * sets the page image. The link labels open fixed addresses in the system browser. The toggle
 * mirrors and writes the "join_ue" general configuration value.
 */
package alnenex.pub.admin.controller;

import com.jfoenix.controls.JFXToggleButton;

import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.ConfigurationFile;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.common.components.AppUpadateManager;
import alnenex.pub.common.utils.AlertInfoUtils;

import io.datafx.controller.FXMLController;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.annotation.PostConstruct;

@FXMLController(value = "/fxml/AboutUs.fxml", title = "关于我们")
public class AboutUs {
    /**
     * Public, mutable statics: the URL is what clicks open, while SHOW is only the displayed text.
     */
    public static String ABOUT_US_URL = "https://www.product.example";
    public static String ABOUT_US_SHOW = "www.product.example";
    public static String ABOUT_US_HOTLINE = "技术服务热线：000-12345678";
    public static String ABOUT_US_WECHAT = "客服微信号：support01";

    public static String ABOUT_US_PRIVACYSTATE = "https://www.legal.example/privacyState";
    public static String ABOUT_US_SERVICEAGREE = "https://www.legal.example/serviceAgree";

    @FXML
    private Label versionLabel;

    @FXML
    private Label updateBT;

    @FXML
    private Label expireLabel;

    @FXML
    private Label URLLabel;

    @FXML
    private Label phoneLabel;

    @FXML
    private Label QQLabel;

    @FXML
    private ImageView officialCode;

    @FXML
    private Label openPrivacyURL;

    @FXML
    private Label openServiceURL;

    @FXML
    private JFXToggleButton radioUE;

    private AppUpadateManager appUpadateManager;

    /**
     * appUpadateManager must be assigned before initData, because setUpdateBT dereferences it.
     */
    @PostConstruct
    public void init() throws InterruptedException {
        AdminBeanManager.addBean(this);
        appUpadateManager = IocBeanManager.ioc.get(AppUpadateManager.class);
        initData();
        setDeviceCode();
    }


    /**
     * Public so it can be called again to refresh the label's visibility from hasUpdate. Each call
     * replaces the click handler rather than adding another.
     */
    public void setUpdateBT() {
        updateBT.setVisible(appUpadateManager.hasUpdate());
        updateBT.setOnMouseClicked(event -> appUpadateManager.checkVersionUpdate());
    }

    private void initData() {
        setUpdateBT();
        // The version number here is a literal string, not read from any build data.
        versionLabel.setText("系统版本号：" + GlobalConstants.APPNAME_CN + "  " + "1.0.8");

        expireLabel.setText("版本说明：当前版本仅支持windows,敬请期待更多版本");

        URLLabel.setText(ABOUT_US_SHOW);
        URLLabel.setOnMouseClicked(event -> {
            try {
                // The URI is built on each click; syntax or browse failures are only printed, and
                // the user sees nothing.
                URI url = new URI(ABOUT_US_URL);
                Desktop.getDesktop().browse(url);
            } catch (URISyntaxException | IOException e) {
                e.printStackTrace();
            }

        });

        phoneLabel.setText(ABOUT_US_HOTLINE);

        QQLabel.setText(ABOUT_US_WECHAT);

        openPrivacyURL.setOnMouseClicked(event -> {
            try {
                URI url = new URI(ABOUT_US_PRIVACYSTATE);
                Desktop.getDesktop().browse(url);
            } catch (URISyntaxException | IOException e) {
                e.printStackTrace();
            }

        });
        openServiceURL.setOnMouseClicked(event -> {
            try {
                URI url = new URI(ABOUT_US_SERVICEAGREE);
                Desktop.getDesktop().browse(url);
            } catch (URISyntaxException | IOException e) {
                e.printStackTrace();
            }

        });
        // The setting is stored as "1" or "0". A missing value or any other string leaves the
        // toggle unselected, since "1".equals(null) is false.
        String isJoinUE = ConfigurationFile.readGeneralValue("join_ue");
        String one = ("1");
        radioUE.setSelected(one.equals(isJoinUE));
        // By the time this mouse handler runs, the toggle has already flipped. isSelected
        // therefore gives the new state, which is written back and confirmed with a no-op alert
        // callback.
        radioUE.setOnMouseClicked(event -> {
            boolean selected = radioUE.isSelected();
            if (selected) {
                ConfigurationFile.writeGeneralValue("join_ue", "1");
                AlertInfoUtils.success(null, "成功加入用户体验", e -> {
                }, null);
            } else {
                ConfigurationFile.writeGeneralValue("join_ue", "0");
                AlertInfoUtils.success(null, "已退出用户体验", e -> {
                }, null);
            }

        });

    }

    private void setDeviceCode() {
        // The path starts with "/", so the image is resolved from the classpath root.
        officialCode.setImage(new Image("/img/official.jpg"));
    }
}
