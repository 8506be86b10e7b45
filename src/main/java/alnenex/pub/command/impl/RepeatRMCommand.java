/*
 * Dispatches duplicate-file task commands from a MsgModel to RepeatFileRecordService: querying
 * task state, starting and stopping the task, listing and deleting duplicate files, and marking
 * the task complete. init registers the command names with CommandHandler, and execute maps each
 * one to a service call and returns its ResultMsg.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.files.service.RepeatFileRecordService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 本地查重删除控制器
 */
@IocBean
@Command
public class RepeatRMCommand implements ICommand {

    /**
     * Injected by Nutz IoC; it is the only collaborator, and all six commands go through it.
     */
    @Inject
    private RepeatFileRecordService repeatFileRecordService;

    @Override
    public void init() {
        CommandHandler.registerToHandler("getRepeatTaskState", this);
        CommandHandler.registerToHandler("startRepeatTaskRM", this);
        CommandHandler.registerToHandler("stopRepeatTaskRM", this);
        CommandHandler.registerToHandler("getRepeatFile", this);
        CommandHandler.registerToHandler("deleteRepeatFile", this);
        CommandHandler.registerToHandler("repeatTaskRMComplete", this);
    }

    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        ResultMsg resultMsg = null;
        String cmdName = msgModel.getCmdName();
        switch (cmdName) {
            case "getRepeatTaskState":
                resultMsg = repeatFileRecordService.getRepeatTaskState(msgModel);
                break;
            // Three names differ from their service methods: startRepeatTaskRM calls addTask,
            // stopRepeatTaskRM calls stopTask and repeatTaskRMComplete calls taskDealComplete.
            case "startRepeatTaskRM":
                resultMsg = repeatFileRecordService.addTask(msgModel);
                break;
            case "stopRepeatTaskRM":
                resultMsg = repeatFileRecordService.stopTask(msgModel);
                break;
            case "getRepeatFile":
                resultMsg = repeatFileRecordService.getRepeatFile(msgModel);
                break;
            case "deleteRepeatFile":
                resultMsg = repeatFileRecordService.deleteRepeatFile(msgModel);
                break;
            case "repeatTaskRMComplete":
                resultMsg = repeatFileRecordService.taskDealComplete(msgModel);
                break;
            // An unrecognized name leaves resultMsg null, which is what execute returns.
            default:
                break;
        }
        return resultMsg;
    }

}
