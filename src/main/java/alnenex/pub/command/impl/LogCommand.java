/*
 * Answers the single requestLog command by handing the message to LogService and returning its
 * result.
 */
package alnenex.pub.command.impl;

import ch.qos.logback.classic.Logger;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.device.service.LogService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@Command
@IocBean
public class LogCommand implements ICommand {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(LogCommand.class);


    @Inject
    LogService logService;

    @Override
    public void init() {
        CommandHandler.registerToHandler("requestLog",this);
    }

    @Override
    public ResultMsg execute(MsgModel msgModel) {
        String cmdName = msgModel.getCmdName();
        // equalsIgnoreCase also accepts other casings such as RequestLog, and returns false for a
        // null name rather than throwing.
        if("requestLog".equalsIgnoreCase(cmdName)) {
            return logService.requestLog(msgModel);
        }
        return null;
    }

}
