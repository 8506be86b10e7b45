/*
 * Routes pub group commands (create, rename, delete, member edits and removal, exit, owner change,
 * list, member list and detail queries) from an incoming MsgModel to PubGroupService. init
 * registers this bean under each command string with CommandHandler, and execute later switches on
 * the message's command name to pick the matching service call. No state is held besides the
 * injected service, and the service's ResultMsg is returned unchanged.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.pubfile.service.PubGroupService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Pub分组信息控制器
 */
@Command
@IocBean
public class PubGroupCommand implements ICommand {

    @Inject
    private PubGroupService pubGroupService;

    /**
     * Each string registered here is matched verbatim and case-sensitively by the switch in
     * execute, so adding a command means adding it in both places.
     */
    @Override
    public void init() {
        CommandHandler.registerToHandler("createPubGroup", this);
        CommandHandler.registerToHandler("modifyPubGroupName", this);
        CommandHandler.registerToHandler("delPubGroup", this);
        CommandHandler.registerToHandler("editPubGroupMember", this);
        CommandHandler.registerToHandler("delPubGroupMember", this);
        CommandHandler.registerToHandler("exitPubGroup", this);
        CommandHandler.registerToHandler("getPubGroupList", this);
        CommandHandler.registerToHandler("changePubGroupOwner", this);
        CommandHandler.registerToHandler("getPubGroupMemList", this);
        CommandHandler.registerToHandler("getPubGroupDetail", this);
    }

    /**
     * Runs through the Nutz AOP interceptor bean named logInterceptor before reaching the switch.
     */
    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        // Stays null when the command name matches no case, so callers can receive null.
        ResultMsg resultMsg = null;
        String cmdName = msgModel.getCmdName();
        // A null command name throws NullPointerException here rather than reaching default.
        switch (cmdName) {
            case "createPubGroup":
                resultMsg = pubGroupService.createPubGroup(msgModel);
                break;
            case "modifyPubGroupName":
                resultMsg = pubGroupService.modifyPubGroupName(msgModel);
                break;
            case "delPubGroup":
                resultMsg = pubGroupService.delPubGroup(msgModel);
                break;
            case "editPubGroupMember":
                resultMsg = pubGroupService.editPubGroupMember(msgModel);
                break;
            case "delPubGroupMember":
                resultMsg = pubGroupService.delPubGroupMember(msgModel);
                break;
            case "exitPubGroup":
                resultMsg = pubGroupService.exitPubGroup(msgModel);
                break;
            case "getPubGroupList":
                resultMsg = pubGroupService.getPubGroupList(msgModel);
                break;
            case "changePubGroupOwner":
                resultMsg = pubGroupService.changePubGroupOwner(msgModel);
                break;
            case "getPubGroupMemList":
                resultMsg = pubGroupService.getPubGroupMemList(msgModel);
                break;
            case "getPubGroupDetail":
                resultMsg = pubGroupService.getPubGroupDetail(msgModel);
                break;
            default:
                break;
        }
        return resultMsg;
    }
}
