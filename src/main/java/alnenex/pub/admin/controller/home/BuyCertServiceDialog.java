/*
 * Shows the external-network service status on the Home view and a reminder dialog with a payment
 * QR code. updateDeviceCertDate creates the status label and button on its first call and adds
 * them to Home's externalNetworkHBox. On every call it reads the cached expiry timestamp: zero
 * means no service, otherwise the date is compared with now and the days left with the configured
 * remind days. Two flags decide whether the dialog opens on its own, which happens at most once
 * for a near expiry and is skipped while the update dialog is showing. showNetworkDialog fills in
 * the text and the QR image, then shows the dialog.
 */
package alnenex.pub.admin.controller.home;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.qrcode.QrCodeUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.components.CumeDialogLayout;
import alnenex.pub.admin.components.CustomerAbstractDialog;
import alnenex.pub.admin.components.FxmlPath;
import alnenex.pub.common.components.AppUpadateManager;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.modules.files.common.DirFileInfoUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;

import org.slf4j.LoggerFactory;

/**
 * @Project: private-cloud_javafx
 * @Package: alnenex.pub.admin.controller.home
 */
@FxmlPath("/fxml/home/BuyCertServiceDialog.fxml")
public class BuyCertServiceDialog extends CustomerAbstractDialog {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(BuyCertServiceDialog.class);

    private static final String DEVICE_PAY_URL_FILE = DirFileInfoUtils.getConfigDir() + File.separator + "pay.jpg";

    @FXML
    private CumeDialogLayout externalNetworkLayout;
    @FXML
    private FlowPane externalNetworkContainer;
    @FXML
    private ImageView externalNetworkCancel;
    @FXML
    private Label externalNetworkHead;
    @FXML
    private Label textLabel11;
    @FXML
    private Label textLabel12;
    @FXML
    private Label textLabel13;
    @FXML
    private ImageView externalNetworkCode;
    @FXML
    private Label textLabel2;
    @FXML
    private Label textLabel3;

    private  AppUpadateManager appUpadateManager;

    private Label networkBtn;
    private Label networkText;
    /**
     * Set once the dialog has been opened automatically, or when no service exists, to stop later
     * automatic openings.
     */
    private boolean hasOpenedNetworkDialog = false;
    /**
     * Near-expiry state: 0 not yet seen, 1 just detected on this call, 2 reminder already handled,
     * which makes later near-expiry calls return early.
     */
    private int overdueOpenedNetworkDialog = 0;

    private boolean isOverdue;
    private boolean hasOpenService = false;

    @Override
    public void initialize() {
        appUpadateManager = IocBeanManager.ioc.get(AppUpadateManager.class);
    }

    public void updateDeviceCertDate() {
        // A null networkBtn marks the first call, so the controls and handlers are created once
        // and later calls only update their text. The Home bean must already exist at that point.
        if (networkBtn == null) {
            networkText =new Label();
            networkText.getStyleClass().addAll("font-12", "font-color-758095", "f-weight-regular");
            networkBtn = new Label();
            networkBtn.setTranslateX(18);
            networkBtn.getStyleClass().addAll("font-12", "font-color-2DA4FF", "f-weight-regular", "fs-hover");
            AdminBeanManager.getBean(Home.class).externalNetworkHBox.getChildren().addAll(networkText, networkBtn);
            networkBtn.setOnMouseClicked(event -> {
                appUpadateManager.closeUpdateDialog();
                showNetworkDialog(hasOpenService, isOverdue, CacheManager.getExternalExpireDate());
            });

            externalNetworkCancel.setOnMouseClicked(event -> {
                close();
            });

            Node head = externalNetworkLayout.getSuperHeading();
            head.setStyle("-fx-background-radius: 16 16 0 0;-fx-background-color: linear-gradient(#E6BB94,#FFF3E4);");
        }

        Integer remindDay = PropertyHelper.remindDay;
        long timeStamp = CacheManager.getExternalExpireDate();

        Long currentStamp = System.currentTimeMillis();
        // An expiry of 0 is treated as having no external service.
        if (timeStamp != 0) {
            networkBtn.setText("延长服务 >");
            hasOpenService = true;
            isOverdue = timeStamp <= currentStamp;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
            String dateStr = df.format(new Date(timeStamp));

            if (isOverdue) {
                networkText.setText("服务已过期");
            } else {
                networkText.setText("有效期：" + dateStr);
                // Whole days left, rounded down: an expiry 3.9 days ahead gives 3. With remindDay
                // 7 and state 0, 3 < 7 sets state 1 and opens the reminder, while 7 or more days
                // left returns without opening anything.
                long remainingDay = (timeStamp - currentStamp) / (1000 * 60 * 60 * 24);
                // 临近到期时只提醒一次
                if (remainingDay >= remindDay || overdueOpenedNetworkDialog != 0) {
                    return;
                }
                overdueOpenedNetworkDialog = 1;
            }
            // A lapsed service skips the day check and opens the dialog only if none was opened
            // before. Both flags are set even when the update dialog is showing and this dialog
            // stays closed, so that reminder is not retried.
            if (!hasOpenedNetworkDialog || overdueOpenedNetworkDialog == 1) {
                hasOpenedNetworkDialog = true;
                overdueOpenedNetworkDialog = 2;

                if (!appUpadateManager.isUpdateDialogShow()) {
                    showNetworkDialog(hasOpenService, isOverdue, CacheManager.getExternalExpireDate());
                }
            }
        } else  {
            networkText.setText("未开通外网访问服务");
            networkBtn.setText("点击了解 >");
            isOverdue = false;
            hasOpenService = false;
            // Marks the dialog as already opened, so if an expiry appears later and has already
            // passed, the dialog is not opened on its own.
            hasOpenedNetworkDialog = true;
        }
    }

    /**
     * Called from the button click and from the automatic reminder; the text depends on
     * isOpenService and isOverdue, and the date shown comes from timeStamp.
     */
    private void showNetworkDialog(Boolean isOpenService, Boolean isOverdue, Long timeStamp) {
        String payPath = "file:" + DEVICE_PAY_URL_FILE;
        File payFile = new File(DEVICE_PAY_URL_FILE);
        if (!payFile.exists()) {
            genPayQR();
        }
        // exists() is checked again after generation, so the image is set only when the file now
        // exists; it stays unset if genPayQR wrote nothing, as with a blank pay URL.
        if (externalNetworkCode.getImage() == null && payFile.exists()) {
            externalNetworkCode.setImage(new Image(payPath));
        }

        if (!isOpenService) {
            // 未开通外网服务
            externalNetworkHead.setText("外网服务提醒");
            // The close icon is shifted by a different amount for each heading text.
            externalNetworkCancel.setTranslateX(280);
            textLabel11.setText(GlobalConstants.APPNAME_CN + "仅支持内网访问，外网访问需要服务支持，请购买外网服包。");
            textLabel2.setText("一人开通，全员享受服务");
            textLabel3.setText("私家云APP扫码购买服务");
        } else {
            externalNetworkHead.setText("外网服务到期提醒");
            externalNetworkCancel.setTranslateX(256);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
            String timeStr = df.format(new Date(timeStamp));
            textLabel12.setText(timeStr);

            // Only this branch restyles textLabel2 and sets textLabel12 and textLabel13; the
            // not-opened branch leaves them unchanged.
            textLabel2.setStyle("-fx-text-fill:rgba(110, 63, 36, 0.65);-fx-font-size: 12;-fx-font-weight: 400;");
            if (!isOverdue) {
                textLabel11.setText("外网服务将于 ");
                textLabel13.setText(" 到期，如需继续使用，请续费");
                textLabel2.setText("外网服务时间。");
                textLabel3.setText("私家云APP扫码续费");
            } else {
                textLabel11.setText("外网服务已在 ");
                textLabel13.setText(" 到期，如需继续使用，请重新");
                textLabel2.setText("购买外网服务包。");
                textLabel3.setText("私家云APP扫码重购服务");
            }
        }
        show();
    }

    /**
     * Writes a 120 by 120 QR code of the configured pay URL to DEVICE_PAY_URL_FILE. It returns
     * false without writing when the URL is blank, and false with the error logged when generation
     * throws.
     */
    public static boolean genPayQR() {
        try {
            String payUrl = PropertyHelper.payUrl;
            if (!StrUtil.isNotBlank(payUrl)) {
                return false;
            }
            QrCodeUtil.generate(payUrl,120, 120, new File(DEVICE_PAY_URL_FILE));
            logger.info("method:genPayQR(): 生成支付二维码完成--> {}", DEVICE_PAY_URL_FILE);
            return true;
        } catch (Exception e) {
            logger.error("method:genPayQR(): 生成支付二维码错误-->{}", e);
            return false;
        }
    }
}
