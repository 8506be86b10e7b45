/*
 * Dispatches user and device binding commands from a MsgModel to UserService, one service method
 * per command with the same name. The operations cover aliases, exit, file right validation, owner
 * change, removal of invalid user records, user listing, single and bulk user info updates,
 * binding and unbinding, login and per-user settings. init registers all fifteen names with
 * CommandHandler; execute switches on the message's command name and returns the service's
 * ResultMsg.
 */
package alnenex.pub.command.impl;

import ch.qos.logback.classic.Logger;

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
 * 用户控制器.
 */
@IocBean
@Command
public class UserCommand implements ICommand {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(UserCommand.class);
    /**
     * Injected by Nutz IoC and the sole target of every case in execute.
     */
    @Inject
    private UserService userService;

    /**
     * The switch in execute lists the cases in a different order from this registration, which has
     * no effect since matching is by exact string.
     */
    @Override
    public void init() {
        CommandHandler.registerToHandler("setUserAlias", this);
        CommandHandler.registerToHandler("userActiviExit", this);
        CommandHandler.registerToHandler("validateFileRight", this);
        CommandHandler.registerToHandler("changeDeviceOwner", this);
        CommandHandler.registerToHandler("delInvalidUserRecord", this);
        CommandHandler.registerToHandler("getV2UserList", this);
        CommandHandler.registerToHandler("updateUserInfo", this);
        CommandHandler.registerToHandler("updateUsersInfo", this);
        CommandHandler.registerToHandler("bindUserDevice", this);
        CommandHandler.registerToHandler("bindUserDeviceInFF", this);
        CommandHandler.registerToHandler("unBind", this);
        CommandHandler.registerToHandler("updateUserInfoForOpenVersion", this);
        CommandHandler.registerToHandler("userLoginDev", this);
        CommandHandler.registerToHandler("userSetLocalAt", this);
        CommandHandler.registerToHandler("userSetUploadPermission", this);
    }

    /**
     * Wrapped by the logInterceptor AOP bean; a null command name throws NullPointerException at
     * the switch instead of reaching default.
     */
    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        // Stays null when no case matches, and that null is returned.
        ResultMsg resultMsg = null;
        String cmdName = msgModel.getCmdName();
        switch (cmdName) {
            case "setUserAlias":
                resultMsg = userService.setUserAlias(msgModel);
                break;
            case "changeDeviceOwner":
                resultMsg = userService.changeDeviceOwner(msgModel);
                break;
            case "userActiviExit":
                resultMsg = userService.userActiviExit(msgModel);
                break;
            case "validateFileRight":
                resultMsg = userService.validateFileRight(msgModel);
                break;
            case "delInvalidUserRecord":
                resultMsg = userService.delInvalidUserRecord(msgModel);
                break;
            case "getV2UserList":
                resultMsg = userService.getV2UserList(msgModel);
                break;
            // updateUserInfo and updateUsersInfo differ by one letter and go to separate service
            // methods, so the exact string decides which one runs.
            case "updateUserInfo":
                resultMsg = userService.updateUserInfo(msgModel);
                break;
            case "updateUsersInfo":
                resultMsg = userService.updateUsersInfo(msgModel);
                break;
            // unBind, bindUserDevice and bindUserDeviceInFF each call their own service method;
            // none shares a case.
            case "unBind":
                resultMsg = userService.unBind(msgModel);
                break;
            case "bindUserDevice":
                resultMsg = userService.bindUserDevice(msgModel);
                break;
            case "bindUserDeviceInFF":
                resultMsg = userService.bindUserDeviceInFF(msgModel);
                break;
            case "updateUserInfoForOpenVersion":
                resultMsg = userService.updateUserInfoForOpenVersion(msgModel);
                break;
            case "userLoginDev":
                resultMsg = userService.userLoginDev(msgModel);
                break;
            case "userSetLocalAt":
                resultMsg = userService.userSetLocalAt(msgModel);
                break;
            case "userSetUploadPermission":
                resultMsg = userService.userSetUploadPermission(msgModel);
                break;
            default:
                break;
        }
        return resultMsg;
    }
}
