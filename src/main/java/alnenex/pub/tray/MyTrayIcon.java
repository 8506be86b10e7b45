/*
 * Defines a tray icon that shows a Swing JPopupMenu by anchoring it on an undecorated,
 * always-on-top JDialog. A right click places the dialog near the pointer and shows the menu in
 * its content pane. A left click brings the main window up through the TrayMenu obtained from
 * IocBeanManager. When the menu closes or is cancelled, the dialog is hidden again.
 */
package alnenex.pub.tray;

import alnenex.common.components.IocBeanManager;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * 托盘图标 树菜单窗口设置
 */
public class MyTrayIcon extends TrayIcon {
    /**
     * This is the invisible host the popup is shown on; it is shown and hidden with each menu.
     */
    private JDialog dialog = new JDialog();

    public MyTrayIcon(Image image, String ps, final JPopupMenu Jmenu) {
        super(image, ps);
        dialog.setUndecorated(true);
        dialog.setAlwaysOnTop(true);
        // Lets the system scale the image to the tray's icon size.
        this.setImageAutoSize(true);//窗口托盘图标大小适应系统

        //鼠标事件设置
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3 && Jmenu != null) {
                    Dimension size = Jmenu.getPreferredSize();
                    // Puts the dialog 9 px right of the pointer and the menu's height plus 9 px
                    // above it. With x=100, y=500 and a 60 px menu, the dialog goes to (109, 431).
                    dialog.setLocation(e.getX() + 9, e.getY() - size.height - 9);
                    dialog.setVisible(true);
                    Jmenu.show(dialog.getContentPane(), 0, 0);
                }
                if (e.getButton() == MouseEvent.BUTTON1 && Jmenu != null) {
                    // The shared TrayMenu bean comes from IocBeanManager rather than a reference
                    // held by the icon.
                    IocBeanManager.ioc.get(TrayMenu.class).openWebAdmin();
                }
            }
        });

        //树菜单监听事件
        Jmenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Hiding the dialog when the menu closes keeps an empty always-on-top window from
                // staying on screen.
                dialog.setVisible(false);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                dialog.setVisible(false);
            }
        });
    }

}
