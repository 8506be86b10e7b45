/*
 * Checks user permission before other commands run, and answers the connection and checkPrograme
 * commands. safeValid asks UserService for a permission result and returns it only when its code
 * is FORBID. It then answers success for the two names this class handles and null for all others.
 * execute answers the same two names with success and logs the connection.
 */
package alnenex.pub.command.impl;

import ch.qos.logback.classic.Logger;

import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.sys.service.UserService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * 预处理通道, 用于接受连接命令, 并做一些前置验证工作
 */
@IocBean
@Command
public class PreValidCommand implements ICommand {

    /**
     * Used only to log a successful connection in execute.
     */
    private static final Logger logger = (Logger) LoggerFactory.getLogger(PreValidCommand.class);

    @Inject
    private UserService userService;

    @Override
    public void init() {
        CommandHandler.registerToHandler("connection",this);
        CommandHandler.registerToHandler("checkPrograme", this);
    }

    /**
     * 校验用户权限, 被禁止时返回校验结果, 连接或检查程序包命令直接返回成功
     */
    public ResultMsg safeValid(MsgModel msgModel){
        // Only a FORBID code ends the check here; any other code from checkUserPermisson is
        // dropped and the name checks below decide the result.
        ResultMsg msg = userService.checkUserPermisson(msgModel);
        if(msg.getCode() == ResultCode.FORBID.getCode()) {
            return msg;
        }

        if("connection".equals(msgModel.getCmdName())){
            return ResultMsg.success();
        }
        // 检查程序包版本
        if("checkPrograme".equals(msgModel.getCmdName())){
            return ResultMsg.success();
        }
        // A null result means the user is not forbidden and the command is neither connection nor
        // checkPrograme.
        return null;
    }

    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        // A null name makes this switch throw NullPointerException.
        String cmdName = msgModel.getCmdName();
        switch (cmdName){
            case "connection":
                // Logs the client's accessId along with the command name.
                logger.info("method:execute(): 用户accessId: {} --> {} 成功",msgModel.getAccessId(), msgModel.getCmdName());
                return ResultMsg.success();
            case "checkPrograme":
                return ResultMsg.success();
        }
        return null;
    }
}
