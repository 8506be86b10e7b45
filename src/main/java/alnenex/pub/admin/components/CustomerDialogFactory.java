/*
 * Reads the FxmlPath value of a dialog class, loads that FXML and hands the resulting layout to
 * the already-registered dialog instance. The dialog must have been constructed beforehand, since
 * getBean returns null otherwise.
 */
package alnenex.pub.admin.components;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.annotation.AnnotationUtil;

import com.jfoenix.controls.JFXDialogLayout;

import java.io.IOException;

import javafx.fxml.FXMLLoader;

import org.slf4j.LoggerFactory;

public class CustomerDialogFactory {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(CustomerDialogFactory.class);


    public static void initInstance(Class<? extends CustomerAbstractDialog> dialogClass) {
        try {
            String fxmlPath = (String) AnnotationUtil.getAnnotationValue(dialogClass, FxmlPath.class);
            // The root element of the FXML must be a JFXDialogLayout for this assignment to
            // succeed.
            JFXDialogLayout dialogLayout = FXMLLoader.load(CustomerDialogFactory.class.getResource(fxmlPath));
            // 设置
            CustomerAbstractDialog bean = AdminBeanManager.getBean(dialogClass);
            bean.setLayout(dialogLayout);
        } catch (IOException e) {
            // Only load failures are caught; the dialog then keeps no layout.
            logger.error("method:initData(): 加载异常fxml -->{}", e);
        }
    }

}
