/*
 * Sets up the system tray entry and brings the JavaFX main window forward. setCumeTrayMenu builds
 * a Swing popup with a settings item that calls openWebAdmin and an exit item that calls
 * AlnenexApplication.stopApp. It hands the popup to MyTrayIcon and adds the icon to the system
 * tray. openWebAdmin runs on the JavaFX thread and restores, shows or raises the primary stage;
 * MyTrayIcon's left click also reaches it.
 */
package alnenex.pub.tray;

import ch.qos.logback.classic.Logger;

import alnenex.common.GlobalConstants;
import alnenex.pub.AlnenexApplication;

import java.awt.Insets;
import java.awt.SystemTray;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import org.slf4j.LoggerFactory;

/**
 * 托盘菜单设置相关
 */
public class TrayMenu {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(TrayMenu.class);
    /**
     * The main application window that openWebAdmin restores and raises.
     */
    Stage primaryStage;
    Scene scene;

    public TrayMenu(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    /**
     * 设置托盘菜单widget，使用系统原生外观
     */
    public void setCumeTrayMenu() {
        // 所有窗口关闭后不自动退出JavaFX
        Platform.setImplicitExit(false);
        try {
            // The system look and feel is set before any menu item is created, so the popup uses
            // the native style.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            JPopupMenu Jmenu = new JPopupMenu();
            // All three icons come from the classpath; a missing image makes the ImageIcon
            // constructor fail, and the catch below logs it.
            ImageIcon sysIcon = new ImageIcon(AlnenexApplication.class.getClassLoader().getResource("img/trayIcon.png"));
            ImageIcon settingIcon = new ImageIcon(AlnenexApplication.class.getClassLoader().getResource("img/setting_18.png"));
            ImageIcon exitIcon = new ImageIcon(AlnenexApplication.class.getClassLoader().getResource("img/exit_16.png"));
            //右键托盘菜单内容设置
            JMenuItem settingItem = new JMenuItem("\u8bbe\u7f6e\u7ba1\u7406", settingIcon);
            // Gives each menu item 5 px of space on every side.
            settingItem.setMargin(new Insets(5, 5, 5, 5));
            JMenuItem exitBT = new JMenuItem("\u9000\u51fa", exitIcon);
            exitBT.setMargin(new Insets(5, 5, 5, 5));
            //托盘菜单按钮监听事件：退出程序
            exitBT.addActionListener((e) -> {
                AlnenexApplication.stopApp();
            });
            //托盘菜单按钮监听事件：打开设置菜单
            settingItem.addActionListener((e) -> {
                openWebAdmin();
            });
            Jmenu.add(settingItem);
            Jmenu.add(exitBT);

            //托盘系统设置
            SystemTray systemtray = SystemTray.getSystemTray();

            // The Chinese application name from GlobalConstants becomes the tray icon's tooltip.
            MyTrayIcon trayIcon = new MyTrayIcon(sysIcon.getImage(), GlobalConstants.APPNAME_CN, Jmenu);

            // SystemTray throws when the platform has no tray; the exception is only logged, and
            // the app runs without a tray icon.
            systemtray.add(trayIcon);
        } catch (Exception e) {
            logger.error("method:setCumeTrayMenu(): \u8bbe\u7f6e\u6258\u76d8\u83dc\u5355\u9519\u8bef--> {}", e);
        }
    }

    /**
     * 显示主窗口并置于最前
     */
    public void openWebAdmin() {
        // The menu listeners run on the AWT event thread, but a JavaFX stage may only be changed
        // on the FX thread, so the work is queued with runLater.
        Platform.runLater(() -> {
            if (primaryStage.isIconified()) {
                //如果已经被最小化，则设为正常状态
                primaryStage.setIconified(false);
            }
            // A hidden stage only needs to be shown. A stage that is already visible is raised by
            // turning always-on-top on and then off.
            if (!primaryStage.isShowing()) {
                //如果已经被隐藏，则设为显示
                primaryStage.show();
            } else {
                //如果已经显示在桌面上，可以将primaryStage放置于所有窗口最上层
                primaryStage.setAlwaysOnTop(true);
                //设置为true后，应该重置为false，否则配置窗口将永远保持在顶层
                primaryStage.setAlwaysOnTop(false);
            }
            // 带到最顶层，可获焦点
            primaryStage.toFront();
        });
    }
}
