/*
 * Backs the advanced settings page with two toggles: starting the program at login and running the
 * SAMBA service. init takes SambaService from IocBeanManager, prepares OpenSambaDialog for
 * failures, registers itself in AdminBeanManager, then wires both toggles. The login toggle reads
 * and writes a value named GlobalConstants.APPNAME_CN under the current user's Windows Run
 * registry key. The SAMBA toggle calls SambaService, and its displayed state comes from
 * PropertyHelper.sambaopen. Each click shows a spinner and progress text, then either a success
 * alert or an error alert or dialog, with the tip text set to match.
 */
package alnenex.pub.admin.controller.advanced_setting;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import com.gitee.swsk33.reg.RegAdd;
import com.gitee.swsk33.reg.RegDelete;
import com.gitee.swsk33.reg.RegQuery;
import com.jfoenix.controls.JFXSpinner;
import com.jfoenix.controls.JFXToggleButton;

import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.OsInfoUtils;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.components.CustomerDialogFactory;
import alnenex.pub.admin.controller.AboutUs;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.utils.AlertInfoUtils;
import alnenex.pub.modules.device.service.SambaService;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.vo.MsgModel;

import io.datafx.controller.FXMLController;
import io.datafx.controller.flow.context.FXMLViewFlowContext;
import io.datafx.controller.flow.context.ViewFlowContext;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import javax.annotation.PostConstruct;

import org.slf4j.LoggerFactory;

@FXMLController(value = "/fxml/advanced_setting/AdvancedSettings.fxml", title = "高级设置")
public class AdvancedSettings {
    private final static Logger logger = (Logger) LoggerFactory.getLogger(AboutUs.class);

    private String AUTO_START_N_INFO = "开启后每次开机都会启动私家云Box,保证手机可以访问你的私家云Box端";
    private String AUTO_START_STARTING_INFO = "正在启用开机启动项...";
    private String AUTO_STOP_STARTING_INFO = "正在停止开机启动项...";

    private String SAMB_N_INFO = "开启SAMBA服务，需要管理员用户在桌面图标单击右键，选择以 '管理员身份运行' ,然后在此处开启";
    private String SAMB_STARTING_INFO = "正在启用SAMBA...";
    private String SAMB_STOP_INFO = "正在停止SAMBA...";
    private String SAMB_NOT_INSTALL_INFO = "未安装SAMBA服务";


    private String Y_INFO = "已开启";
    /**
     * Registry path under HKCU that lists per-user login programs; query, add and delete all use
     * it with the HKCU\\ root.
     */
    private String REG_NAME = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";


    private SambaService sambaService;

    //存放 fxml对应的 ViewContext
    @FXMLViewFlowContext
    private ViewFlowContext viewContext;

    @FXML
    private Label autoStartTip;
    @FXML
    private JFXToggleButton autoStartBT;
    @FXML
    private JFXToggleButton openSambBT;
    @FXML
    private Label smbTip;

    @PostConstruct
    public void init() throws InterruptedException {
        sambaService = IocBeanManager.ioc.get(SambaService.class);
        // The failure paths in both toggles fetch OpenSambaDialog from AdminBeanManager, and the
        // dialog is initialised here before the handlers are wired.
        CustomerDialogFactory.initInstance(OpenSambaDialog.class);
        // Registering this controller lets other code look it up by class.
        AdminBeanManager.addBean(this);
        initData();
    }

    /**
     * 初始化数据
     */
    public void initData() {
        // The auto-start state is read from the registry immediately, while the SAMBA state comes
        // from PropertyHelper.sambaopen.
        initAutoStart();
        initSamba();
    }


    // 初始化SAMBA
    private void initSamba() {
        openSambBT.setOnMouseClicked(event -> {
            // 未安装samba服务时提示不能开启
            if (PropertyHelper.sambaopen == 3) {
                openSambBT.setSelected(false);
                AlertInfoUtils.error("错误", "您的设备未安装samb服务，请先安装后再操作", clickEvent -> {
                });
                return;
            }
            // isSelected already reflects the click, so true means the user asked to turn SAMBA
            // on.
            boolean selected = openSambBT.isSelected();
            // A small spinner sits beside the tip text while the request runs and is removed at
            // the end of the handler.
            JFXSpinner spinner = new JFXSpinner();
            spinner.setPrefWidth(16);
            spinner.setPrefHeight(16);
            smbTip.setGraphic(spinner);
            if (selected) {
                smbTip.setText(SAMB_STARTING_INFO);
                // Result code 1 means success. Any other code puts the toggle back off, shows the
                // open-failed dialog and sets the how-to-enable hint.
                ResultMsg resultMsg = sambaService.openSamba(null);
                if (resultMsg.getCode() != 1) {
                    openSambBT.setSelected(false);
                    OpenSambaDialog dialog = AdminBeanManager.getBean(OpenSambaDialog.class);
                    dialog.show(true, "SAMBA");
                    smbTip.setText(SAMB_N_INFO);
                } else {
                    AlertInfoUtils.success(null, "设置成功", clickEvent -> {
                    }, null);
                    smbTip.setText(Y_INFO);
                }
            } else {
                smbTip.setText(SAMB_STOP_INFO);
                MsgModel msgModel = new MsgModel();
                // Closing sends the device owner's accessId from CacheManager inside a MsgModel,
                // so a cached owner is needed here.
                UserEntity rootInfo = CacheManager.getDeviceOwnerUserInfo();
                msgModel.setAccessId(rootInfo.getAccessId());
                ResultMsg resultMsg = sambaService.closeSamba(msgModel, 1);
                // On a non-1 code the close-failed dialog is shown, the toggle is set back on and
                // the tip shows the enabled text.
                if (resultMsg.getCode() != 1) {
                    OpenSambaDialog dialog = AdminBeanManager.getBean(OpenSambaDialog.class);
                    dialog.show(false, "SAMBA");
                    openSambBT.setSelected(true);
                    smbTip.setText(Y_INFO);
                } else {
                    AlertInfoUtils.success(null, "设置成功", clickEvent -> {
                    }, null);
                    smbTip.setText(SAMB_N_INFO);
                }
            }
            smbTip.setGraphic(null);
        });
        updateSambaInfo();
    }

    /**
     * 初始化开机启动项
     */
    private void initAutoStart() {
        // The toggle and the tip start from the registry state returned by isAutoStart.
        boolean autoStart = isAutoStart();
        autoStartTip.setText(autoStart ? Y_INFO : AUTO_START_N_INFO);
        autoStartBT.setSelected(autoStart);
        autoStartBT.setOnMouseClicked(event -> {
            // isSelected already reflects the click: true requests adding the Run entry, false
            // requests removing it.
            boolean selected = autoStartBT.isSelected();
            JFXSpinner spinner = new JFXSpinner();
            spinner.setPrefWidth(16);
            spinner.setPrefHeight(16);
            autoStartTip.setGraphic(spinner);
            if (selected) {
                autoStartTip.setText(AUTO_START_STARTING_INFO);
                boolean isSuccess;
                // Only Windows is handled; on other systems only an error alert is shown.
                if (OsInfoUtils.isWindows()) {
                    // The entry points to an executable in the working directory, built as
                    // user.dir, then the separator, then APPNAME_CN, then ".exe".
                    String exePath = System.getProperty("user.dir") + File.separator + GlobalConstants.APPNAME_CN + ".exe";
                    try {
                        // Writes a REG_SZ value named APPNAME_CN holding that path. A false return
                        // shows the unsupported-OS error, while an exception shows the open-failed
                        // dialog and is logged.
                        isSuccess = RegAdd.add("HKCU\\", REG_NAME, "REG_SZ", GlobalConstants.APPNAME_CN, exePath);
                        if (isSuccess) {
                            autoStartTip.setText(Y_INFO);
                            AlertInfoUtils.success(null, "设置成功", clickEvent -> {
                            }, null);
                        } else {
                            AlertInfoUtils.error("错误", "开启失败，您的操作系统暂时不支持", clickEvent -> {
                            });
                            autoStartTip.setText(AUTO_START_N_INFO);
                        }
                    } catch (Exception e) {
                        OpenSambaDialog dialog = AdminBeanManager.getBean(OpenSambaDialog.class);
                        dialog.show(true, "开机启动");
                        autoStartTip.setText(AUTO_START_N_INFO);
                        logger.error("method:initAutoStart(): 开启自动启动错误--> {}", e);
                    }
                } else {
                    AlertInfoUtils.error("错误", "该系统暂时未适配", clickEvent -> {
                    });
                }
            } else {
                autoStartTip.setText(AUTO_STOP_STARTING_INFO);
                boolean isSuccess;
                if (OsInfoUtils.isWindows()) {
                    try {
                        // Deletes the same named value. Both a false return and an exception leave
                        // the tip at the enabled text.
                        isSuccess = RegDelete.del("HKCU\\", REG_NAME, GlobalConstants.APPNAME_CN);
                        if (isSuccess) {
                            autoStartTip.setText(AUTO_START_N_INFO);
                            AlertInfoUtils.success(null, "设置成功", clickEvent -> {
                            }, null);
                        } else {
                            AlertInfoUtils.error("错误", "关闭失败，您的操作系统暂时不支持", clickEvent -> {
                            });
                            autoStartTip.setText(Y_INFO);
                        }
                    } catch (Exception e) {
                        OpenSambaDialog dialog = AdminBeanManager.getBean(OpenSambaDialog.class);
                        dialog.show(false, "开机启动");
                        autoStartTip.setText(Y_INFO);
                        logger.error("method:initAutoStart(): 关闭自动启动错误--> {}", e);
                    }
                } else {
                    AlertInfoUtils.error("错误", "该系统暂时未适配", clickEvent -> {
                    });
                }
            }
            // The spinner is removed on every path through the handler.
            autoStartTip.setGraphic(null);
        });
    }

    /**
     * 返回此软件是否已设置开机启动
     */
    private boolean isAutoStart() {
        String value;
        try {
            // A non-blank value under APPNAME_CN counts as enabled. A blank result or any query
            // exception counts as disabled, so the toggle then starts off.
            value = RegQuery.query("HKCU\\", REG_NAME, GlobalConstants.APPNAME_CN);
            if (!StrUtil.isNotBlank(value)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.error("method:isAutoStart(): 查询开机启动项错误--> {}", e);
            return false;
        }
    }


    public void updateSambaInfo() {
        // The toggle is on only for state 1.
        openSambBT.setSelected(PropertyHelper.sambaopen == 1 ? true : false);
        // State 1 shows the enabled text, 2 the how-to-enable hint and 3 the not-installed text;
        // any other value leaves the tip as it was.
        switch (PropertyHelper.sambaopen) {
            case 1:
                smbTip.setText(Y_INFO);
                break;
            case 2:
                smbTip.setText(SAMB_N_INFO);
                break;
            case 3:
                smbTip.setText(SAMB_NOT_INSTALL_INFO);
                break;
            default:
                break;
        }
    }
}
