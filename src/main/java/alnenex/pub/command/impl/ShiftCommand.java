/*
 * Dispatches data transfer commands from a MsgModel across two services. ShiftService handles disk
 * info, transfer state checks, sub-task and device task creation, and real device size.
 * ShiftSourceService creates, cancels and completes transfer tasks and reports progress. init
 * registers the command strings with CommandHandler; execute switches on the message's command
 * name and returns the chosen service's ResultMsg unchanged.
 */
package alnenex.pub.command.impl;

import ch.qos.logback.classic.Logger;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.shift.service.ShiftService;
import alnenex.pub.modules.shift.service.ShiftSourceService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * 数据迁移控制器.
 */
@Command
@IocBean
public class ShiftCommand implements ICommand {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(ShiftCommand.class);

    /**
     * Handles getTransferDiskInfo, checkTransferState, createTransferSubTask, createTransDevTask
     * and getDevRealSize.
     */
    @Inject
    private ShiftService shiftService;
    /**
     * Handles createTransferTask, cancleTransferTask, transferProgressInfo and
     * completeTransferTask.
     */
    @Inject
    private ShiftSourceService shiftSourceService;

    /**
     * Strings here must match the case labels in execute exactly, including the spelling
     * cancleTransferTask.
     */
    @Override
    public void init() {
        CommandHandler.registerToHandler("getTransferDiskInfo", this);
        CommandHandler.registerToHandler("createTransferTask", this);
        CommandHandler.registerToHandler("cancleTransferTask", this);
        CommandHandler.registerToHandler("checkTransferState", this);
        CommandHandler.registerToHandler("createTransferSubTask", this);
        CommandHandler.registerToHandler("transferProgressInfo", this);
        CommandHandler.registerToHandler("createTransDevTask", this);
        CommandHandler.registerToHandler("completeTransferTask", this);
        CommandHandler.registerToHandler("getDevRealSize", this);
    }

    /**
     * The logInterceptor AOP bean wraps this call; a null command name throws NullPointerException
     * at the switch.
     */
    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        // Remains null for names without a case, so null is returned.
        ResultMsg resultMsg = null;
        String cmdName = msgModel.getCmdName();
        switch (cmdName) {
            case "getTransferDiskInfo":
                resultMsg = shiftService.getTransferDiskInfo(msgModel);
                break;
            // Task creation goes to ShiftSourceService, while sub-task and device task creation go
            // to ShiftService.
            case "createTransferTask":
                resultMsg = shiftSourceService.createTransferTask(msgModel);
                break;
            case "cancleTransferTask":
                resultMsg = shiftSourceService.cancleTransferTask(msgModel);
                break;
            case "checkTransferState":
                resultMsg = shiftService.checkTransferState(msgModel);
                break;
            case "createTransferSubTask":
                resultMsg = shiftService.createTransferSubTask(msgModel);
                break;
            case "transferProgressInfo":
                resultMsg = shiftSourceService.transferProgressInfo(msgModel);
                break;
            case "createTransDevTask":
                resultMsg = shiftService.createTransDevTask(msgModel);
                break;
            case "completeTransferTask":
                resultMsg = shiftSourceService.completeTransferTask(msgModel);
                break;
            case "getDevRealSize":
                resultMsg = shiftService.getDevRealSize(msgModel);
                break;
            default:
                break;
        }
        return resultMsg;
    }

}
