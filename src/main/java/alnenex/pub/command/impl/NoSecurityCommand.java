/*
 * Handles three commands that need no service: a connection probe and adding or removing a command
 * in CmdLogPrintUtils's print list. execute answers success for all three and null for any other
 * name.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.common.utils.CmdLogPrintUtils;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.IocBean;

@Command
@IocBean
public class NoSecurityCommand implements ICommand {

    @Override
    public void init() {
        // unnpconnection does nothing but answer success, which lets a client check the channel.
        CommandHandler.registerToHandler("unnpconnection",this);
        
        // 添加打印日志cmd
        CommandHandler.registerToHandler("addPrintCmd",this);
        
        // 删除打印日志cmd
        CommandHandler.registerToHandler("delPrintCmd",this);
    }

    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        String cmdName = msgModel.getCmdName();
        switch(cmdName) {
            case "unnpconnection":
                return ResultMsg.success();
                
            // Success is returned whenever CmdLogPrintUtils returns without throwing; this method
            // does not inspect the outcome of the call.
            case "addPrintCmd":
                CmdLogPrintUtils.addPrintCmd(msgModel);
                return ResultMsg.success();
                
            case "delPrintCmd":
                CmdLogPrintUtils.delPrintCmd(msgModel);
                return ResultMsg.success();
                
                // Any other name breaks out of the switch and ends in the null return.
                default:
                break;
        }
        
        return null;
    }
}
