/*
 * Forwards WeChat-related commands from a MsgModel to WechatService: fetching a WeChat file,
 * WXCloudMsg messages and the getUrlToPdfFile request. init registers the three names with
 * CommandHandler, and execute picks the service method by the message's command name and returns
 * its ResultMsg.
 */
package alnenex.pub.command.impl;

import ch.qos.logback.classic.Logger;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.files.service.WechatService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * 微信模块控制器
 */
@IocBean
@Command
public class WeiXinCommand implements ICommand {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(WeiXinCommand.class);

    /**
     * Package-private, but still filled by Nutz IoC injection.
     */
    @Inject
    WechatService wechatService;

    @Override
    public void init() {
        CommandHandler.registerToHandler("getWeixinFile", this);
        CommandHandler.registerToHandler("WXCloudMsg", this);
        CommandHandler.registerToHandler("getUrlToPdfFile", this);
    }

    /**
     * Runs through the logInterceptor AOP bean.
     */
    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        ResultMsg resultMsg = null;
        String cmdName = msgModel.getCmdName();
        switch (cmdName) {
            // The command getWeixinFile maps to the differently cased service method
            // getWeChatFile.
            case "getWeixinFile":
                resultMsg = wechatService.getWeChatFile(msgModel);
                break;
            case "WXCloudMsg":
                resultMsg = wechatService.WXCloudMsg(msgModel);
                break;
            case "getUrlToPdfFile":
                resultMsg = wechatService.getUrlToPdfFile(msgModel);
                break;
            // Unmatched names return null.
            default:
                break;
        }
        return resultMsg;
    }
}
