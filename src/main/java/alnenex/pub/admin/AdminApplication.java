/*
 * JavaFX entry class for the admin window. start shows a splash and builds one scene whose root
 * hosts a DataFX flow. It registers the stage, scene and flow handler in AdminBeanManager, sets up
 * the tray, then hides the splash and shows the stage. The static helpers let any thread navigate
 * the flow or resize, hide and show the stage. They depend on start having stored the stage and
 * flow handler.
 */
package alnenex.pub.admin;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.controller.CreateResGuide;
import alnenex.pub.admin.controller.DownloadAppGuide;
import alnenex.pub.admin.controller.InitFsSelect;
import alnenex.pub.admin.controller.MainPane;
import alnenex.pub.admin.controller.recovery.DataExist;
import alnenex.pub.admin.controller.recovery.DataNonExist;
import alnenex.pub.admin.controller.recovery.DataSearch;
import alnenex.pub.common.utils.AlertInfoUtils;
import alnenex.pub.config.AdminConstants;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.tray.StartAnimation;
import alnenex.pub.tray.TrayMenu;

import io.datafx.controller.flow.Flow;
import io.datafx.controller.flow.FlowException;
import io.datafx.controller.flow.FlowHandler;
import io.datafx.controller.flow.container.DefaultFlowContainer;
import io.datafx.controller.flow.context.ViewFlowContext;
import io.datafx.controller.util.VetoException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理窗口：启动动画、托盘与主流程(首次运行为创建存储向导，否则为主界面)
 */
public class AdminApplication extends Application {

    private static final Logger log = LoggerFactory.getLogger(AdminApplication.class);

    /**
     * Stored by start; the static helpers below use it and assume start has already run.
     */
    private static Stage stage;

    /**
     * Cleared after closing, so repeated hide calls do nothing.
     */
    private static StartAnimation startAnimation;

    @Override
    public void start(Stage primaryStage) throws Exception {
        stage = primaryStage;
        startAnimation = new StartAnimation(new Stage());
        startAnimation.openAnimation();

        StackPane root = new StackPane();
        Scene scene = new Scene(root);
        scene.getStylesheets().add(AdminApplication.class.getResource("/css/main.css").toExternalForm());
        stage.setTitle("私家云Box");
        stage.setScene(scene);
        // Registered under fixed names so controllers and forwardPane can look them up later.
        AdminBeanManager.addBean(stage, "Stage");
        AdminBeanManager.addBean(scene, "Scene");
        AlertInfoUtils.init(stage);

        // isSetDefault decides the first view. The global links let any view jump by id to the
        // listed panes through forwardPane.
        boolean hasStorage = IocBeanManager.ioc.get(DeviceFileSysService.class).isSetDefault();
        Flow flow = new Flow(hasStorage ? MainPane.class : CreateResGuide.class)
                .withGlobalLink(AdminConstants.MENU_MAIN_ID, MainPane.class)
                .withGlobalLink(AdminConstants.DOWNLOAD_APP_GUIDE_ID, DownloadAppGuide.class)
                .withGlobalLink(AdminConstants.MENU_INIT_FS_ID, InitFsSelect.class)
                .withGlobalLink(AdminConstants.DATA_SEARCH, DataSearch.class)
                .withGlobalLink(AdminConstants.DATA_EXIST, DataExist.class)
                .withGlobalLink(AdminConstants.DATA_NON_EXIST, DataNonExist.class)
                .withGlobalLink(AdminConstants.CREATE_RESOURCE_ID, CreateResGuide.class);
        FlowHandler flowHandler = flow.createHandler(new ViewFlowContext());
        AdminBeanManager.addBean(flowHandler, AdminConstants.MAIN_FLOW_HANDLER);
        // Starting the flow places the first view into root, so the scene has content before the
        // stage is shown.
        flowHandler.start(new DefaultFlowContainer(root));

        TrayMenu trayMenu = new TrayMenu(stage);
        trayMenu.setCumeTrayMenu();
        // The tray menu is published in the Ioc container under the name trayMenu for retrieval
        // elsewhere.
        IocBeanManager.ioc.addBean("trayMenu", trayMenu);

        hideStartupAnimations();
        stage.show();
    }

    public static void forwardPane(String paneId) {
        try {
            // Navigation errors and vetoes are logged, not thrown, so callers get no failure
            // signal.
            AdminBeanManager.getBean(FlowHandler.class, AdminConstants.MAIN_FLOW_HANDLER).handle(paneId);
        } catch (FlowException | VetoException e) {
            log.error("method:forwardPane(): 页面跳转失败 {}", paneId, e);
        }
    }

    public static void hideStartupAnimations() {
        runOnFxThread(() -> {
            if (startAnimation != null) {
                startAnimation.closeAnimation();
                startAnimation = null;
            }
        });
    }

    public static void resizeStage(double width, double height) {
        runOnFxThread(() -> {
            stage.setWidth(width);
            stage.setHeight(height);
        });
    }

    public static void stageHide() {
        runOnFxThread(() -> stage.hide());
    }

    public static void stageShow() {
        runOnFxThread(() -> stage.show());
    }

    private static void runOnFxThread(Runnable runnable) {
        // Runs the task inline when already on the FX thread and queues it otherwise, so these
        // helpers can be called from any thread.
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }
}
