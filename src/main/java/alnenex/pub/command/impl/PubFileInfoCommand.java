/*
 * Dispatches commands for the shared public (PUB) file area. init passes each command name with
 * this instance to CommandHandler.registerToHandler. execute switches on the message's command
 * name and returns the ResultMsg of the matching service method. Listing goes to
 * PubFileInfoService, and every other command, including the copies between the PUB area, personal
 * space and peripheral devices, goes to PubDirInfoService.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.pubfile.service.PubDirInfoService;
import alnenex.pub.modules.pubfile.service.PubFileInfoService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@Command
@IocBean
public class PubFileInfoCommand implements ICommand {

    @Inject
    private PubFileInfoService pubFileInfoService;// 文件信息表

    @Inject
    private PubDirInfoService pubDirInfoService;// 文件夹信息

    /**
     * Registered names must equal the case labels in execute exactly, because the String switch
     * compares with equals.
     */
    @Override
    public void init() {
        // 创建文件夹
        CommandHandler.registerToHandler("createPubDir", this);
        // 创建多个文件夹
        CommandHandler.registerToHandler("createPubDirs", this);
        // 修改文件夹或文件
        CommandHandler.registerToHandler("modifyPubDirOrFile", this);
        // 删除文件夹或文件
        CommandHandler.registerToHandler("deletePubDirOrFile", this);
        // 移动文件夹或文件
        CommandHandler.registerToHandler("moviePubDirOrFile", this);
        // 移动或复制文件到Pub
        CommandHandler.registerToHandler("movieFileToPub", this);
        // 周边设备文件copy到公共区域
        CommandHandler.registerToHandler("copyPeripheralToPub", this);
        // 获取公共区域列表
        CommandHandler.registerToHandler("getPubFileList", this);
        // 文件发送到个人PUB
        CommandHandler.registerToHandler("movieFileToPerson", this);
        // PUB区域文件TO PUB区域
        CommandHandler.registerToHandler("pubCopyFileToPub", this);
        // PUB区域文件TO 周边设备
        CommandHandler.registerToHandler("copyPubToPeripheral", this);
    }

    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        String cmdName = msgModel.getCmdName();
        // A null command name throws NullPointerException at this switch.
        switch (cmdName) {
            case "createPubDir": // 创建文件夹
                return pubDirInfoService.createPubDir(msgModel);
            case "createPubDirs": // 创建多个文件夹
                return pubDirInfoService.createPubDirs(msgModel);
            case "modifyPubDirOrFile": // 修改文件夹或文件
                return pubDirInfoService.modifyPubDirOrFile(msgModel);
            case "deletePubDirOrFile": // 删除文件夹或文件
                return pubDirInfoService.deletePubDirOrFile(msgModel);
            case "moviePubDirOrFile": // 移动文件夹或文件
                return pubDirInfoService.moviePubDirOrFile(msgModel);
            // One command covers both moving and copying into PUB; movieOrCopyFileToPub chooses
            // between them from the message.
            case "movieFileToPub": // 移动或复制文件到Pub
                return pubDirInfoService.movieOrCopyFileToPub(msgModel);
            case "copyPeripheralToPub": // 周边设备文件copy到公共区域
                return pubDirInfoService.copyPeripheralToPub(msgModel);
            case "getPubFileList": // 获取公共区域列表
                return pubFileInfoService.getPubFileList(msgModel);
            // The command name movieFileToPerson is served by copyPubToPerson.
            case "movieFileToPerson": // 文件发送到个人PUB
                return pubDirInfoService.copyPubToPerson(msgModel);
            case "pubCopyFileToPub": // PUB区域文件TO PUB区域
                return pubDirInfoService.pubCopyFileToPub(msgModel);
            case "copyPubToPeripheral": // PUB区域文件TO 周边设备
                return pubDirInfoService.copyPubToPeripheral(msgModel);
            // Unmatched names return null instead of an error result.
            default:
                return null;
        }
    }
}
