/*
 * Routes backup-data commands (download, delete, fetch and MD5 check) to ContactBakService,
 * passing the whole message along and returning the service's ResultMsg as is.
 */
package alnenex.pub.command.impl;

import ch.qos.logback.classic.Logger;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.files.service.ContactBakService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@Command
@IocBean
public class BakCommand implements ICommand
{

    private static final Logger logger = (Logger) LoggerFactory.getLogger(BakCommand.class);

    @Inject
    private ContactBakService contactBakService;

    /**
     * Registers four names against this bean; each must also appear as a case below, or the call
     * ends with null.
     */
    @Override
    public void init()
    {
        CommandHandler.registerToHandler("downloadFile",this);
        CommandHandler.registerToHandler("deleteBakData",this);
        CommandHandler.registerToHandler("getBakData",this);
        CommandHandler.registerToHandler("md5CheckBakData",this);
    }

    /**
     * Wrapped by the logInterceptor AOP bean. Names are compared as exact strings, so
     * md5checkBakData with a lower-case c finds no handler in CommandHandler at all.
     */
    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel)
    {
        String cmdName = msgModel.getCmdName();

        switch (cmdName){
            case "downloadFile":
                return contactBakService.downloadFile(msgModel);
            case "deleteBakData":
                return contactBakService.deleteBakData(msgModel);
            case "getBakData":
                return contactBakService.getBakData(msgModel);
            case "md5CheckBakData":
                return contactBakService.md5CheckBakData(msgModel);
            default:
                break;
        }
        return null;
    }
}
