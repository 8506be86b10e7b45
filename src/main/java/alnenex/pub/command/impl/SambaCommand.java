/*
 * Routes Samba share commands and related file copy commands from a MsgModel to two services.
 * SambaService handles share info, opening and closing, password and access changes, disk and path
 * lookups, copying to and from the share, and file deletion. CopyFileService handles the copy file
 * list and its cleanup. init registers every command string with CommandHandler, and execute
 * selects the service call by the message's command name and returns its ResultMsg.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.device.service.SambaService;
import alnenex.pub.modules.files.service.CopyFileService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Samba控制器
 */
@IocBean
@Command
public class SambaCommand implements ICommand {

    /**
     * Receives every Samba command except the two copy list ones.
     */
    @Inject
    private SambaService sambaService;
    /**
     * Used only for copyFileLists and cleanCopyFileLists.
     */
    @Inject
    private CopyFileService copyFileService;


    /**
     * Command strings are matched exactly in execute, so spellings such as getSambDisks and
     * copyFromSamb must agree in both methods.
     */
    @Override
    public void init() {
        CommandHandler.registerToHandler("getSambaInfo", this);
        CommandHandler.registerToHandler("openSamba", this);
        CommandHandler.registerToHandler("closeSamba", this);
        CommandHandler.registerToHandler("modifySambaPwd", this);
        CommandHandler.registerToHandler("operateSambaVisit", this);
        CommandHandler.registerToHandler("getSambDisks", this);
        CommandHandler.registerToHandler("getSambPath", this);
        CommandHandler.registerToHandler("copyToSamb", this);
        CommandHandler.registerToHandler("copyFromSamb", this);
        CommandHandler.registerToHandler("copyFileLists", this);
        CommandHandler.registerToHandler("cleanCopyFileLists", this);
        CommandHandler.registerToHandler("deleteFile", this);
    }

    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        // Stays null if the command name has no case below, and that null is returned.
        ResultMsg resultMsg = null;
        String cmdName = msgModel.getCmdName();
        switch (cmdName) {
            case "getSambaInfo":
                resultMsg = sambaService.getSambaInfo(msgModel);
                break;
            case "openSamba":
                resultMsg = sambaService.openSamba(msgModel);
                break;
            case "closeSamba":
                // closeSamba is the only call here with an extra argument, fixed at 0 for this
                // command path.
                resultMsg = sambaService.closeSamba(msgModel, 0);
                break;
            case "modifySambaPwd":
                resultMsg = sambaService.modifySambaPwd(msgModel);
                break;
            case "operateSambaVisit":
                resultMsg = sambaService.operateSambaVisit(msgModel);
                break;
            case "getSambDisks":
                resultMsg = sambaService.getSambDisks(msgModel);
                break;
            case "getSambPath":
                resultMsg = sambaService.getSambPath(msgModel);
                break;
            case "copyToSamb":
                resultMsg = sambaService.copyToSamb(msgModel);
                break;
            // The command name copyFromSamb maps to the service method copyFromSamba.
            case "copyFromSamb":
                resultMsg = sambaService.copyFromSamba(msgModel);
                break;
            case "copyFileLists":
                resultMsg = copyFileService.copyFileLists(msgModel);
                break;
            case "cleanCopyFileLists":
                resultMsg = copyFileService.cleanCopyFileLists(msgModel);
                break;
            case "deleteFile":
                resultMsg = sambaService.deleteFile(msgModel);
                break;
            // Unmatched names leave resultMsg null.
            default:
                break;
        }
        return resultMsg;
    }
}
