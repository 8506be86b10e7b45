/*
 * Routes compression commands from a MsgModel to ZipFileService: zipFiles and unZipFiles each call
 * the service method of the same name, and any other command name returns null. init registers
 * both names with CommandHandler.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.files.service.ZipFileService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 压缩解压缩控制器
 */
@IocBean
@Command
public class ZipCommand implements ICommand {

    /**
     * Injected by Nutz IoC.
     */
    @Inject
    private ZipFileService zipFileService;

    @Override
    public void init() {
        CommandHandler.registerToHandler("zipFiles", this);
        CommandHandler.registerToHandler("unZipFiles", this);
    }

    /**
     * Wrapped by the logInterceptor AOP bean; a null command name throws NullPointerException at
     * the switch.
     */
    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        ResultMsg resultMsg = null;
        String cmdName = msgModel.getCmdName();
        switch (cmdName) {
            case "zipFiles":
                resultMsg = zipFileService.zipFiles(msgModel);
                break;
            case "unZipFiles":
                resultMsg = zipFileService.unZipFiles(msgModel);
                break;
            default:
                break;
        }
        return resultMsg;
    }
}
