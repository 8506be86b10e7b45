/*
 * Dispatches user-group and share-to-user commands. init passes each command name with this
 * instance to CommandHandler.registerToHandler. execute picks the matching method by name and
 * returns that method's result unchanged. Group management goes to UserGroupService. Only
 * shareFileToUsers and copyFilesUserToUser go to ShareRelationService. No state is held apart from
 * the two injected services.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.files.service.ShareRelationService;
import alnenex.pub.modules.sys.service.UserGroupService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
@Command
public class GroupShareCommand implements ICommand {

    @Inject
    private UserGroupService userGroupService;

    @Inject
    private ShareRelationService shareService;

    /**
     * The registered strings must equal the case labels in execute exactly; a name added here
     * without a matching case ends at the null return.
     */
    @Override
    public void init() {
        //新增分组
        CommandHandler.registerToHandler("createGroup",this);
        //编辑分组名称
        CommandHandler.registerToHandler("updateGroupName",this);
        //删除分组
        CommandHandler.registerToHandler("delGroup",this);
        //获取分组列表
        CommandHandler.registerToHandler("getGroupList",this);
        //获取分组成员
        CommandHandler.registerToHandler("getGroupMembers",this);
        //新增分组成员
        CommandHandler.registerToHandler("addGroupMember",this);
        //删除分组成员
        CommandHandler.registerToHandler("delGroupMember",this);
        //获取用户所有分组以及用户共享文件夹列表
        CommandHandler.registerToHandler("getUserShareAndGroupInfo",this);
        //获取用户列表,分享给用户时需要查询用户列表
        CommandHandler.registerToHandler("getChooseUserList",this);
        //获取共享用户及分组信息
        CommandHandler.registerToHandler("getShareUserAndGroupList",this);
        //分享给用户,获取所选组用户+所选个人用户
        CommandHandler.registerToHandler("shareFileToUsers",this);
        // 创建或者编辑组
        CommandHandler.registerToHandler("editOrAddGroups",this);
        // 获取所有创建的分组列表
        CommandHandler.registerToHandler("getAllGroupList",this);
        // 用户所有文件发送到对方用户的PUB
        CommandHandler.registerToHandler("copyFilesUserToUser",this);
    }

    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        // The command name must not be null: a String switch on null throws NullPointerException.
        String cmdName = msgModel.getCmdName();
        switch (cmdName){
            case "createGroup": //新增分组
                return userGroupService.createGroup(msgModel);
            // Creating or editing a group in one call is handled separately from createGroup and
            // updateGroupName, which each do one step.
            case "editOrAddGroups": // 创建或者编辑组
                return userGroupService.editOrAddGroups(msgModel);
            case "updateGroupName": //编辑分组名称
                return userGroupService.updateGroupName(msgModel);
            case "delGroup": //删除分组
                return userGroupService.delGroup(msgModel);
            case "getGroupList": //获取分组列表
                return userGroupService.getGroupList(msgModel);
            case "getAllGroupList": //获取所有创建的分组列表
                return userGroupService.getAllGroupList(msgModel);
            case "getGroupMembers": //获取分组成员
                return userGroupService.getGroupMembers(msgModel);
            case "addGroupMember": //新增分组成员
                return userGroupService.addGroupMember(msgModel);
            case "delGroupMember": //删除分组成员
                return userGroupService.delGroupMember(msgModel);
            case "getUserShareAndGroupInfo": //获取用户所有分组以及用户共享文件夹列表
                return userGroupService.getUserShareAndGroupInfo(msgModel);
            case "getChooseUserList": //获取用户列表,分享给用户时需要查询用户列表
                return userGroupService.getChooseUserList(msgModel);
            case "getShareUserAndGroupList": //获取共享用户及分组信息
                return userGroupService.getShareUserAndGroupList(msgModel);
            // Sharing to the picked groups and users uses the share service, not the group service
            // that resolved those groups.
            case "shareFileToUsers": //分享给群组或用户
                return shareService.shareFileToUsers(msgModel);
            case "copyFilesUserToUser": // 用户所有文件发送到对方用户的PUB
                return shareService.copyFilesUserToUser(msgModel);
        }
        // Names that no case matches return null with no error result.
        return null;
    }
}
