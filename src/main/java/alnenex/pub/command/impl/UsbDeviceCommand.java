/*
 * Checks caller permission and dispatches external storage commands to UsbService: copying between
 * a peripheral and the device, getting the USB disk path, the authorExteral command and creating
 * external directories. execute loads the caller from CacheManager by access id and rejects a
 * missing user, or a user who is neither owner nor has the external device flag. It then passes
 * the message, and for most commands the user, to the service.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.modules.device.service.UsbService;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 外设识别模块控制器.
 */
@Command
@IocBean
public class UsbDeviceCommand implements ICommand {

    @Inject
    private UsbService usbService;
    @Inject
    private CacheManager cacheManager;

    @Override
    public void init() {
        CommandHandler.registerToHandler("copyPeripheralToDevice", this);
        CommandHandler.registerToHandler("copyDeviceToPeripheral", this);
        CommandHandler.registerToHandler("getUDiskPath", this);
        CommandHandler.registerToHandler("authorExteral", this);
        CommandHandler.registerToHandler("createExternalDirs", this);
    }


    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        ResultMsg resultMsg = null;
        String cmdName = msgModel.getCmdName();
        // The user found here is passed on to four of the five service calls.
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        // A missing user yields DATA_ERROR, distinct from the USER_NO_AUTH_ERROR given to a user
        // who lacks permission.
        if (user == null) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        // Either flag is enough: an owner without the external device flag passes, as does a
        // non-owner with it.
        if (!(user.getIsOwner() || user.getExteralDevice())) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        switch (cmdName) {
            case "copyPeripheralToDevice":
                resultMsg = usbService.copyFromPeripheral(msgModel, user);
                break;
            case "copyDeviceToPeripheral":
                resultMsg = usbService.copyToPeripheral(msgModel, user);
                break;
            case "getUDiskPath":
                resultMsg = usbService.getUDiskPath(msgModel, user);
                break;
            case "authorExteral":
                resultMsg = usbService.authorExteral(msgModel, user);
                break;
            case "createExternalDirs":
                // createExternalDirs is the only call that receives the message without the user.
                resultMsg = usbService.createExternalDirs(msgModel);
                break;
            default:
                break;
        }
        return resultMsg;
    }

}
