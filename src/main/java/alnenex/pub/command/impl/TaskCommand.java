/*
 * Routes upload task commands from a MsgModel to FileUploadTaskService. init registers command
 * names with CommandHandler, and execute maps createUploadTaskV2 and cancelUploadTaskV2 to the
 * service's createUploadTask and cancelUploadTask, returning their ResultMsg.
 */
package alnenex.pub.command.impl;

import ch.qos.logback.classic.Logger;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.files.service.FileUploadTaskService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * 任务控制器.
 */
@IocBean
@Command
public class TaskCommand implements ICommand {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(TaskCommand.class);
    /**
     * Injected by Nutz IoC; both handled commands call it.
     */
    @Inject
    private FileUploadTaskService fileUploadTaskService;

    @Override
    public void init() {
        CommandHandler.registerToHandler("createUploadTaskV2", this);
        CommandHandler.registerToHandler("cancelUploadTaskV2", this);
        CommandHandler.registerToHandler("notifyTranFile", this);
        CommandHandler.registerToHandler("notifyGetFile", this);
        CommandHandler.registerToHandler("cancelTask", this);
    }

    /**
     * Runs through the logInterceptor AOP bean; a null command name throws NullPointerException at
     * the switch.
     */
    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        // The result from the matched service call is returned without change.
        ResultMsg resultMsg = null;
        String cmdName = msgModel.getCmdName();
        switch (cmdName) {
            case "cancelUploadTaskV2":
                resultMsg = fileUploadTaskService.cancelUploadTask(msgModel);
                break;
            case "createUploadTaskV2":
                resultMsg = fileUploadTaskService.createUploadTask(msgModel);
                break;
            // Every other name leaves resultMsg null.
            default:
                break;
        }
        return resultMsg;
    }
}
