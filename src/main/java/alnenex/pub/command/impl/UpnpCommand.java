/*
 * Guards and dispatches UPnP port mapping commands. execute first looks up the caller in
 * CacheManager by the message's access id and rejects anyone who is not the device owner, then
 * sends setUpnpMapping or clearUpnpMapping to UpnpService.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.modules.device.service.UpnpService;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * UPnP控制器类
 */
@Command
@IocBean
public class UpnpCommand implements ICommand {

    @Inject
    private UpnpService upnpService;
    @Inject
    private CacheManager cacheManager;

    @Override
    public void init() {
        CommandHandler.registerToHandler("setUpnpMapping", this);
        CommandHandler.registerToHandler("clearUpnpMapping", this);
    }

    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        ResultMsg resultMsg = null;
        String cmdName = msgModel.getCmdName();
        // The lookup happens before the switch, so even an unrecognized command name is rejected
        // if the caller is not the owner.
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        // A missing cached user and a non-owner both return USER_NO_AUTH_ERROR; the null test
        // comes first so getIsOwner is never called on null.
        if (user == null || !user.getIsOwner()) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        switch (cmdName) {
            case "setUpnpMapping":
                resultMsg = upnpService.setUpnpMapping(msgModel);
                break;
            case "clearUpnpMapping":
                resultMsg = upnpService.clearUpnpMapping(msgModel);
                break;
            default:
                break;
        }
        return resultMsg;
    }
}
