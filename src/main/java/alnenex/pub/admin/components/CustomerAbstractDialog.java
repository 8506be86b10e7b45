/*
 * Base for modal dialogs. The constructor registers each instance in AdminBeanManager under its
 * subclass's simple name, which is how CustomerDialogFactory finds it to call setLayout. setLayout
 * must run before show or close, since jfxAlert stays null until then.
 */
package alnenex.pub.admin.components;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXDialogLayout;

import javafx.stage.Modality;
import javafx.stage.Stage;

public abstract class CustomerAbstractDialog {
    private JFXAlert jfxAlert;

    private Object userData;

    public CustomerAbstractDialog() {
        AdminBeanManager.addBean(this);
    }

    public abstract void initialize();

    public void show() {
        jfxAlert.show();
    }

    public void setLayout(JFXDialogLayout dialogLayout) {
        // The owner window is whatever Stage was registered under the key "Stage". Disabling
        // overlay close means only code can dismiss the dialog.
        jfxAlert = new JFXAlert(AdminBeanManager.getBean(Stage.class));
        jfxAlert.initModality(Modality.APPLICATION_MODAL);
        jfxAlert.setOverlayClose(false);
        jfxAlert.setContent(dialogLayout);
    }

    public void close() {
        jfxAlert.close();
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }
}
