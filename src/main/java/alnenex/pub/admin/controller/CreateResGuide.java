/*
 * DataFX controller for the resource-creation guide. The confirm button branches on the operating
 * system. On Linux or macOS it adds a default file system through DeviceFileSysService and goes
 * straight to the main menu pane. On any other OS it opens the file-system initialisation pane
 * instead. The recover button jumps to the data search pane.
 */
package alnenex.pub.admin.controller;

import ch.qos.logback.classic.Logger;

import cn.hutool.system.OsInfo;
import cn.hutool.system.SystemUtil;

import com.jfoenix.controls.JFXButton;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.admin.AdminApplication;
import alnenex.pub.admin.controller.pctmpdirsetting.PcTmpDirSetting;
import alnenex.pub.modules.device.service.DeviceFileSysService;

import io.datafx.controller.FXMLController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;
import io.datafx.controller.flow.context.FXMLViewFlowContext;
import io.datafx.controller.flow.context.ViewFlowContext;

import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;

import javax.annotation.PostConstruct;

import org.slf4j.LoggerFactory;

@FXMLController(value = "/fxml/createResGuide.fxml", title = "创建资源")
public class CreateResGuide {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(PcTmpDirSetting.class);

    @FXMLViewFlowContext
    private ViewFlowContext useFlowContent;
    @FXML
    private AnchorPane root;

    @FXML
    private FlowPane fsPane;

    /**
     * Each ActionTrigger id must match an ActionMethod name below, or the click does nothing.
     */
    @FXML
    @ActionTrigger("confirmBTClick")
    private JFXButton confirmBT;
    @FXML
    @ActionTrigger("recoverBTClick")
    private JFXButton recoverBT;

    @PostConstruct
    public void init() {

    }

    @ActionMethod("confirmBTClick")
    public void confirmBTClick() {
        OsInfo osInfo = SystemUtil.getOsInfo();
        // Both macOS checks are tested, so either OsInfo flag is enough to take this branch.
        if (osInfo.isLinux() || osInfo.isMac() || osInfo.isMacOsX()) {
            DeviceFileSysService fileSysService = ((IocBeanManager.ioc.get(DeviceFileSysService.class)));
            // The default file system is added before forwarding so the main menu already sees it.
            fileSysService.addDefaultFs();
            AdminApplication.forwardPane("menu_main_id");
        } else {
            // On other systems no default is created, and the user sets up a file system on that
            // pane.
            AdminApplication.forwardPane("menu_init_fs_id");
        }
    }

    @ActionMethod("recoverBTClick")
    public void recoverBTClick() {
        AdminApplication.forwardPane("dataSearch");
    }
}
