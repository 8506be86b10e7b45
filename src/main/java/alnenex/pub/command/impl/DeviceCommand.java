/*
 * Routes device, disk, operate-code, external-device and certificate commands to DeviceService,
 * except modifyDiskName, which goes to DeviceFileSysService. init registers every name with
 * CommandHandler against this one bean. execute then picks the service call by the message's
 * command name and returns its ResultMsg unchanged. A registered name with no case in the switch
 * falls through and returns null, which CommandHandler passes back to its caller as it is.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.device.service.Device2ServerHandService;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.device.service.DeviceService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@Command
@IocBean
public class DeviceCommand implements ICommand
{
    /**
     * Injected by the Nutz IoC container when the bean is created; execute uses it for every case
     * but one.
     */
    @Inject
    private DeviceService deviceService;
    @Inject
    private DeviceFileSysService deviceFileSysService;
    @Inject
    private Device2ServerHandService device2ServerHandService;

    /**
     * Registration keys are case-sensitive. getOutSideDevices and getOutsideDir differ in
     * capitalization, and callers must send each exactly as written here and in the switch.
     */
    @Override
    public void init()
    {
        CommandHandler.registerToHandler("getDeviceInfo2",this);
        CommandHandler.registerToHandler("scanDisk",this);
        CommandHandler.registerToHandler("getDiskListInfo",this);
        CommandHandler.registerToHandler("modifyDiskName",this);
        CommandHandler.registerToHandler("getDeviceInfo",this);
        CommandHandler.registerToHandler("reboot",this);
        CommandHandler.registerToHandler("stopDevice",this);
        CommandHandler.registerToHandler("clearDeviceData",this);
        CommandHandler.registerToHandler("faceToFaceAuth",this);
        CommandHandler.registerToHandler("getSyncServerInfo",this);
        CommandHandler.registerToHandler("createOperateCode",this);
        CommandHandler.registerToHandler("changeOperateCode",this);
        CommandHandler.registerToHandler("checkOperateCode",this);
        CommandHandler.registerToHandler("clearOperateCode",this);
        CommandHandler.registerToHandler("getOutSideDevices",this);
        CommandHandler.registerToHandler("getOutsideDir",this);
        CommandHandler.registerToHandler("getExternalDevice2",this);
        CommandHandler.registerToHandler("getDeviceDisStatus",this);
        CommandHandler.registerToHandler("operateDisExtranetAccess",this);
        CommandHandler.registerToHandler("updateCertInfo",this);
        CommandHandler.registerToHandler("updateDeviceInfo",this);
    }

    /**
     * Runs through the logInterceptor AOP bean. A null command name makes the string switch throw
     * NullPointerException before any case is tried.
     */
    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel)
    {
        String cmdName = msgModel.getCmdName();

        switch (cmdName){
            case "getDeviceInfo2":
                return deviceService.getDeviceInfo2(msgModel);
            case "getDiskListInfo":
                return deviceService.getDiskListInfo(msgModel);
            case "modifyDiskName":
                // Disk renaming is the only command handled by the file-system service.
                return deviceFileSysService.modifyDiskName(msgModel);
            case "getDeviceInfo":
                // getDeviceInfo and stopDevice below call no-argument service methods, so the
                // message's contents are ignored for them.
                return deviceService.getDeviceInfo();
            case "getSyncServerInfo":
                return deviceService.getSyncServerInfo(msgModel);
            case "stopDevice":
                return deviceService.stop();
            case "clearDeviceData":
                return deviceService.clearDeviceData(msgModel);
            case "faceToFaceAuth":
                return deviceService.faceToFaceAuth(msgModel);
            case "createOperateCode":
                return deviceService.createOperateCode(msgModel);
            case "changeOperateCode":
                return deviceService.changeOperateCode(msgModel);
            case "checkOperateCode":
                return deviceService.checkOperateCode(msgModel);
            case "clearOperateCode":
                return deviceService.clearOperateCode(msgModel);
            case "getOutSideDevices":
                return deviceService.getOutSideDevices(msgModel);
            case "getOutsideDir":
                return deviceService.getOutsideDir(msgModel);
            case "getExternalDevice2":
                return deviceService.getExternalDevice2(msgModel);
            case "getDeviceDisStatus":
                return deviceService.getDeviceDisStatus(msgModel);
            case "operateDisExtranetAccess":
                return deviceService.operateDisExtranetAccess(msgModel);
            case "updateCertInfo":
                return deviceService.updateCertInfo(msgModel);
            case "updateDeviceInfo":
                return deviceService.updateDeviceInfo(msgModel);
        }
        // Reached when no case matches; the caller gets null rather than an error result.
        return null;
    }
}
