/*
 * Forwards safety box commands carried in a MsgModel to SafetyBoxService, covering existence
 * checks, setting and checking the password, adding and removing files, and listing contents. init
 * registers the command strings with CommandHandler; execute switches on the message's command
 * name and returns the service's ResultMsg as is.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.files.service.SafetyBoxService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 保险箱控制器
 */
@IocBean
@Command
public class SafetyBoxCommand implements ICommand {

    /**
     * Set by the Nutz IoC container; execute has no other dependency.
     */
    @Inject
    private SafetyBoxService safetyBoxService;


    /**
     * Registration order is irrelevant, since dispatch is by exact string match in execute.
     */
    @Override
    public void init() {
        CommandHandler.registerToHandler("checkSafetyBox", this);
        CommandHandler.registerToHandler("setSafetyBoxPwd", this);
        CommandHandler.registerToHandler("checkSafetyBoxPwd", this);
        CommandHandler.registerToHandler("addToSafetyBox", this);
        CommandHandler.registerToHandler("removeFromSafetyBox", this);
        CommandHandler.registerToHandler("getSafetyBoxList", this);
        CommandHandler.registerToHandler("getSafetyBoxFileDirPath", this);
    }

    /**
     * Wrapped by the logInterceptor AOP bean; the command name is compared exactly, and a null
     * name throws NullPointerException from the switch.
     */
    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        ResultMsg resultMsg = null;
        String cmdName = msgModel.getCmdName();
        switch (cmdName) {
            case "setSafetyBoxPwd":
                resultMsg = safetyBoxService.setSafetyBoxPwd(msgModel);
                break;
            case "checkSafetyBox":
                resultMsg = safetyBoxService.checkSafetyBox(msgModel);
                break;
            case "checkSafetyBoxPwd":
                resultMsg = safetyBoxService.checkSafetyBoxPwd(msgModel);
                break;
            case "addToSafetyBox":
                resultMsg = safetyBoxService.addToSafetyBox(msgModel);
                break;
            case "removeFromSafetyBox":
                resultMsg = safetyBoxService.removeFromSafetyBox(msgModel);
                break;
            case "getSafetyBoxList":
                resultMsg = safetyBoxService.getSafetyBoxList(msgModel);
                break;
            // Names with no case reach here, and execute returns null.
            default:
                break;
        }
        return resultMsg;
    }
}
