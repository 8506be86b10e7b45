/*
 * Drives the main window: a left menu of labels swaps the centre area between pages, and a header
 * shows the device owner. On init it starts the API service once and registers itself and the root
 * pane in AdminBeanManager. It then attaches a MenuItemIconModel to each menu label and shows the
 * owner and the Home page. A menu click goes through switchMenuIcon, which restyles the previous
 * and clicked labels and then calls menuHandler. menuHandler builds each page's DataFX flow once
 * and reuses the cached pane afterwards.
 */
package alnenex.pub.admin.controller;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.AlnenexApplication;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.controller.advanced_setting.AdvancedSettings;
import alnenex.pub.admin.controller.home.Home;
import alnenex.pub.admin.controller.pctmpdirsetting.PcTmpDirSetting;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;

import io.datafx.controller.FXMLController;
import io.datafx.controller.flow.Flow;
import io.datafx.controller.flow.FlowException;
import io.datafx.controller.flow.FlowHandler;
import io.datafx.controller.flow.container.DefaultFlowContainer;
import io.datafx.controller.flow.context.ViewFlowContext;

import java.awt.Desktop;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.slf4j.LoggerFactory;

@FXMLController(value = "/fxml/MainPane.fxml", title = "主布局页面")
public class MainPane {
    private final static Logger logger = (Logger) LoggerFactory.getLogger(MainPane.class);

    //昵称显示最大长度
    int SHOW_NAME_MAX_LENGTH = 10;

    @FXML
    private StackPane rootStackPane;
    //菜单
    @FXML
    private Label homeBT;
    @FXML
    private Label pcFileBT;
    @FXML
    private Label settingBT;
    @FXML
    private Label aboutBT;
    @FXML
    private Label ownerName;
    @FXML
    private ImageView ownerImg;
    @FXML
    private ImageView userHeadImg;
    @FXML
    private AnchorPane mainContent;
    @FXML
    private AnchorPane centerPane;

    @FXML
    private Label issueLabel;
    @FXML
    private Label issueBT;

    /**
     * Page cache keyed by controller class name. It is static, so a pane built once is reused by
     * every MainPane instance, and the same page object is shown again on each later visit.
     */
    private static Map<String, StackPane> contentMap = new HashMap<>();

    public StackPane getRootStackPane() {
        return rootStackPane;
    }

    Stage stage;
    Scene scene;

    /**
     * Menu label currently shown as active; null until the first click, in which case
     * switchMenuIcon treats homeBT as the active one.
     */
    private Label lastClickMenu;

    /**
     * 菜单处理，UI切换
     */
    private void menuHandler(Class handleClss) {
        try {
            // A cache hit reuses the pane, so the page is not rebuilt; for example, clicking
            // Settings twice builds the AdvancedSettings flow only on the first click.
            StackPane stackPane = contentMap.get(handleClss.getName());
            if (stackPane == null) {
                // On a miss, the controller class is wrapped in a DataFX flow with its own context
                // and started in a default container, which yields the pane holding the page's
                // view.
                final Flow innerFlow = new Flow(handleClss);
                final ViewFlowContext flowContext = new ViewFlowContext();
                final FlowHandler flowHandler = innerFlow.createHandler(flowContext);
                stackPane = flowHandler.start(new DefaultFlowContainer());
                contentMap.put(handleClss.getName(), stackPane);
            }
            // setAll replaces whatever page was shown, so mainContent holds one page at a time.
            mainContent.getChildren().setAll(stackPane);
        } catch (FlowException e) {
            // If the flow fails to start, nothing is cached and setAll is not reached, so the
            // previous page stays on screen.
            logger.error("method:menuHandler(): 菜单切换错误-->{}", e);
        }
    }

    /**
     * 初始化JavaFX参数
     */
    @PostConstruct
    public void init() {
        //启动ApiService和任务
        if (!AlnenexApplication.isStartApiService) {
            // Guarded by the static flag, so the API service and jobs are started by the first
            // MainPane init and skipped on later ones.
            try {
                AlnenexApplication.startApiServiceAndJobs();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            AlnenexApplication.isStartApiService = true;
        }
        //添加 fxController 到bean管理里
        AdminBeanManager.addBean(this);

        // Stage and Scene are looked up by class from AdminBeanManager, so they are expected to be
        // registered there before this controller is created.
        stage = AdminBeanManager.getBean(Stage.class);
        scene = AdminBeanManager.getBean(Scene.class);
        // Registered under the name rootStackPane so other components can fetch the root pane by
        // that name.
        AdminBeanManager.addBean(rootStackPane, "rootStackPane");

        aboutBT.setText("关于我们       ");
        settingBT.setText("高级设置       ");


        // Each menu label carries its active icon path, its inactive icon path and the page
        // controller class; switchMenuIcon reads these back through getUserData.
        homeBT.setUserData(new MenuItemIconModel("/img/main_pane/menu_store_act.png",
                "/img/main_pane/menu_store.png", Home.class));
        pcFileBT.setUserData(new MenuItemIconModel("/img/main_pane/menu_pc_file_act.png",
                "/img/main_pane/menu_pc_file.png", PcTmpDirSetting.class));
        settingBT.setUserData(new MenuItemIconModel("/img/main_pane/menu_setting_act.png",
                "/img/main_pane/menu_setting.png", AdvancedSettings.class));
        aboutBT.setUserData(new MenuItemIconModel("/img/main_pane/menu_about_act.png",
                "/img/main_pane/menu_about.png", AboutUs.class));

        // All menu labels share one handler; the clicked label is recovered from
        // event.getSource().
        homeBT.setOnMouseClicked(event -> {
            switchMenuIcon(event);
        });

        pcFileBT.setOnMouseClicked(event -> {
            switchMenuIcon(event);
        });

        settingBT.setOnMouseClicked(event -> {
            switchMenuIcon(event);
        });

        aboutBT.setOnMouseClicked(event -> {
            switchMenuIcon(event);
        });

        issueBT.setOnMouseClicked(event -> {
            try {
                // Opens the page in the system browser through java.awt.Desktop; any failure,
                // including a platform without browse support, is only logged.
                URI url = new URI("https://forum.example/");
                Desktop.getDesktop().browse(url);
            } catch (Exception e) {
                logger.error("method:init(): {}", e);
            }
        });

        // Owner info and the Home page are shown only after the handlers above are attached; no
        // label is marked active by code here.
        setUserInfo();
        menuHandler(Home.class);
    }


    /**
     * 菜单切换，变换图标和样式
     */
    private void switchMenuIcon(MouseEvent event) {
        MenuItemIconModel itemIconModel = null;
        try {

            // The previously active label gets its inactive icon back, and its style class changes
            // from menu-bt-act to menu-bt-unact.
            if (lastClickMenu != null) {
                itemIconModel = (MenuItemIconModel) lastClickMenu.getUserData();
                ImageView iconIV = (ImageView) lastClickMenu.getGraphic();
                iconIV.setImage(new Image(itemIconModel.getIconUrl()));
                //样式变换，由激活变为未激活
                lastClickMenu.getStyleClass().remove("menu-bt-act");
                lastClickMenu.getStyleClass().add("menu-bt-unact");
            } else {
                // Before any click, the page on screen is Home, as shown by init, so homeBT is the
                // label that gets deactivated.
                itemIconModel = (MenuItemIconModel) homeBT.getUserData();
                ImageView iconIV = (ImageView) homeBT.getGraphic();
                iconIV.setImage(new Image(itemIconModel.getIconUrl()));
                //样式变换，由激活变为未激活
                homeBT.getStyleClass().remove("menu-bt-act");
                homeBT.getStyleClass().add("menu-bt-unact");
            }
            //修改图标
            Label source = (Label) event.getSource();
            ImageView iconIV = (ImageView) source.getGraphic();
            itemIconModel = (MenuItemIconModel) source.getUserData();
            iconIV.setImage(new Image(itemIconModel.getActIconUrl()));
            //样式变换，由未激活变为激活
            source.getStyleClass().remove("menu-bt-unact");
            source.getStyleClass().add("menu-bt-act");

            lastClickMenu = source;
        } catch (Exception e) {
            logger.error("method:switchMenuIcon(): 菜单切换异常-->{}", e);
        }
        // The page switch uses the handleClass of the clicked label, which was read just above.
        menuHandler(itemIconModel.getHandleClass());
    }


    /**
     * 设置用户信息
     */
    public void setUserInfo() {
        // UserDao comes from IocBeanManager.ioc. selectOwner returns the device owner, or null
        // when none is bound.
        UserDao userDao = IocBeanManager.ioc.get(UserDao.class);
        UserEntity owner = userDao.selectOwner();
        // With no owner, the owner image is hidden and the unbound-device text is shown in grey.
        if (owner == null) {
            ownerImg.setVisible(false);
            ownerName.setText("未绑定设备");
            ownerName.setStyle("-fx-text-fill: #758095;");
        } else {
            ownerImg.setVisible(true);
            String userName = owner.getUserName();
            // Names longer than 10 characters are cut to 8 characters plus an ellipsis. For
            // example, a 12-character name shows its first 8 characters followed by "...", 11
            // characters in all.
            if (userName.length() > SHOW_NAME_MAX_LENGTH) {
                ownerName.setText(userName.substring(0, SHOW_NAME_MAX_LENGTH - 2).concat("..."));
            } else {
                ownerName.setText(userName);
            }
            ownerName.setStyle("-fx-text-fill: #252631;");
            // A blank avatar leaves userHeadImg showing whatever image it already has.
            if (StrUtil.isNotBlank(owner.getAvatar())) {
                userHeadImg.setImage(new Image(owner.getAvatar()));
            }
        }
    }

    @Data
    class MenuItemIconModel {
        public MenuItemIconModel(String actIconUrl, String iconUrl, Class handleClass) {
            this.actIconUrl = actIconUrl;
            this.iconUrl = iconUrl;
            this.handleClass = handleClass;
        }

        private String actIconUrl;
        private String iconUrl;
        private Class handleClass;
    }

}
