/*
 * Handles the action-record commands getActionList and getActionDetail by passing the message to
 * ActionRecordService and returning its result.
 */
package alnenex.pub.command.impl;

import ch.qos.logback.classic.Logger;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.action.service.ActionRecordService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@Command
@IocBean
public class ActionCommand implements ICommand
{
    private static final Logger logger = (Logger) LoggerFactory.getLogger(ActionCommand.class);

    @Inject
    private ActionRecordService actionRecordService;

    /**
     * Called once by CommandHandler.initCommandRegister. The names here must match the switch
     * cases exactly, including letter case.
     */
    @Override
    public void init()
    {
        CommandHandler.registerToHandler("getActionList",this);
        CommandHandler.registerToHandler("getActionDetail",this);
    }

    /**
     * Execution is wrapped by the interceptor bean named logInterceptor. A name with no case
     * returns null, and a null name throws from the string switch.
     */
    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {

        String cmdName = msgModel.getCmdName();

        switch (cmdName){
            case "getActionList":
                return actionRecordService.getActionList(msgModel);
            case "getActionDetail":
                return actionRecordService.getActionDetail(msgModel);
            default:
                break;
        }

        return null;
    }
}
