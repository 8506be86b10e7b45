/*
 * Routes file, folder, sharing and recycle-bin commands to four injected services. init passes
 * each command name together with this instance to CommandHandler.registerToHandler. execute later
 * switches on the message's command name, hands the whole MsgModel to the chosen service method
 * and returns that method's ResultMsg unchanged. Several names lead to one service method, so the
 * name a client sends often differs from the method that serves it. The class keeps no state of
 * its own beyond the service references, which the Nutz IoC container fills.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.files.service.DirInfoService;
import alnenex.pub.modules.files.service.FileInfoRecycleService;
import alnenex.pub.modules.files.service.FileInfoService;
import alnenex.pub.modules.files.service.ShareRelationService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
@Command
public class FileCommand implements ICommand {

    /**
     * Serves the folder-side cases: folder paths, creating one or many folders, renaming, moving
     * files, and also the findFile2 and getUserShareFilesForDir lookups.
     */
    @Inject
    private DirInfoService dirInfoService;// 文件夹信息

    @Inject
    private FileInfoService fileInfoService;// 文件信息表

    @Inject
    private ShareRelationService shareService;

    /**
     * Besides the recycle-bin listing, emptying, purging and recovery, this service also takes
     * deleteDirOrFile. Deleting and later restoring therefore go through the same service.
     */
    @Inject
    private FileInfoRecycleService fileInfoRecycleService;

    /**
     * Each string registered here must match a case label in execute exactly, because a switch on
     * String compares with equals. A spelling such as movieFiles or MyLove2 has to stay identical
     * in both places.
     */
    @Override
    public void init() {
        // 获取文件夹路径
        CommandHandler.registerToHandler("getFileDirPath", this);
        // 删除文件夹
        CommandHandler.registerToHandler("deleteDirOrFile", this);
        // 创建文件夹
        CommandHandler.registerToHandler("createDir", this);
        // 获取文件短链列表
        CommandHandler.registerToHandler("getFileListForIds", this);
        // 真实文件与逻辑文件关联
        CommandHandler.registerToHandler("dirConnectFileWithId", this);
        // 下载文件
        CommandHandler.registerToHandler("downloadFileFromDevice", this);
        // 分享
        CommandHandler.registerToHandler("shareFileToAll", this);
        // 获取文件共享信息
        CommandHandler.registerToHandler("getFileShareUserList", this);
        // 取消分享
        CommandHandler.registerToHandler("shareFileToCancel", this);
        // 移动文件
        CommandHandler.registerToHandler("movieFiles", this);
        // 修改文件信息
        CommandHandler.registerToHandler("modifyFile2", this);
        // 查询该路径下指定文档
        CommandHandler.registerToHandler("getDocForType", this);
        // 修改文件夹
        CommandHandler.registerToHandler("modifyDir", this);
        // 查询共享文件列表 -> 与下方共用
        CommandHandler.registerToHandler("findShareFile", this);
        // 获取某用户共享文件夹下的文件
        CommandHandler.registerToHandler("getUserShareFilesForDir", this);
        // 获取分享文件列表
        CommandHandler.registerToHandler("getShareFile", this);
        // 获取分享用户列表
        CommandHandler.registerToHandler("getShareUserList", this);
        // 获取共享给当前用户的共享文件列表
        CommandHandler.registerToHandler("getUserShareFile", this);
        // 根据文件类型查找
        CommandHandler.registerToHandler("findFileForType", this);
        // 查找文档
        CommandHandler.registerToHandler("findDocFile", this);
        // 查询文件
        CommandHandler.registerToHandler("findFile2", this);
        // 获取文件所在的路径
        CommandHandler.registerToHandler("getDirPath", this);
        // 获取首页date根据类型获取文件
        CommandHandler.registerToHandler("getFileFromClassForDate2", this);
        // 获取date下的列表
        CommandHandler.registerToHandler("getDateOfFileList2", this);
        // 根据收藏情况获取文件列表
        CommandHandler.registerToHandler("findCollectFile", this);
        // 设置收藏
        CommandHandler.registerToHandler("MyLove2", this);
        // 获取回收站列表
        CommandHandler.registerToHandler("getRecycleList", this);
        // 清空回收站
        CommandHandler.registerToHandler("oneKeyDelete", this);
        // 删除回收站文件
        CommandHandler.registerToHandler("deleteRecycleFile", this);
        // 恢复文件
        CommandHandler.registerToHandler("recoveryFiles", this);
        // 最近更新
        CommandHandler.registerToHandler("checkRecent", this);
        // 文件夹与文件关联
        CommandHandler.registerToHandler("dirConnectFile",this);
        // 切换类型
        CommandHandler.registerToHandler("getFileFromClassForDate3",this);
        // 切换文件类型
        CommandHandler.registerToHandler("changeFileType",this);
        // 多文件导出
        CommandHandler.registerToHandler("selectExportFile",this);
        // 多图导入
        CommandHandler.registerToHandler("importMoreFile",this);
        // 根据设备文件路径获取文件
        CommandHandler.registerToHandler("fileByDeviceFilePath",this);
        // 创建多个文件夹
        CommandHandler.registerToHandler("createDirs",this);
    }

    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        // A null command name would make the String switch below throw NullPointerException rather
        // than fall through to the null return.
        String cmdName = msgModel.getCmdName();
        switch (cmdName) {
            // Deletion goes to the recycle-bin service, not to the folder service, so deleted
            // items stay with the service that lists and recovers them.
            case "deleteDirOrFile": // 删除文件夹或文件
                return fileInfoRecycleService.deleteDirOrFile(msgModel);
            case "getFileDirPath": // 获取文件夹路径
                return dirInfoService.getFileDirPath(msgModel);
            case "createDir": // 创建文件夹
                return dirInfoService.createDir(msgModel);
            case "createDirs": // 创建多个文件夹
                return dirInfoService.createDirs(msgModel);
            case "modifyDir": // 修改文件夹
                return dirInfoService.modifyDirName(msgModel);
            case "getFileListForIds": // 获取文件短链列表
                return fileInfoService.getFileListForIds(msgModel);
            case "downloadFileFromDevice": // 下载文件
                return fileInfoService.downloadFileFromDevice(msgModel);
            case "shareFileToAll": // 分享给群组或用户
                return shareService.shareFileToAll(msgModel);
            case "shareFileToCancel": // 取消分享
                return shareService.shareFileToCancel(msgModel);
            case "getFileShareUserList": // 获取用户文件共享信息
                return shareService.getFileShareUserList(msgModel);
            case "movieFiles": // 移动文件
                return dirInfoService.movieFiles(msgModel);
            // getDocForType has no body and falls into findDocFile, so both names reach
            // findFileForTypeOfDoc with the same MsgModel.
            case "getDocForType":
            case "findDocFile": // 查找文档
                return fileInfoService.findFileForTypeOfDoc(msgModel);
            case "findFileForType": // 根据类型查询文件
            // findFileForType falls through to this label, so the type search and the home-page
            // date-class listing share findFileForTypeOfFile.
            case "getFileFromClassForDate2": // 获取首页所有分类时间列表获取文件列表
                return fileInfoService.findFileForTypeOfFile(msgModel);
            case "getFileFromClassForDate3": // 切换类型
                return fileInfoService.getFileFromClassForDate3(msgModel);
            case "getDateOfFileList2": // 获取首页单个分类时间列表
                return fileInfoService.getDateOfFileList(msgModel);
            case "findCollectFile": // 根据收藏情况获取文件夹
                return fileInfoService.findCollectFile(msgModel);
            case "MyLove2": // 设置、取消收藏
                return fileInfoService.setCollect(msgModel);
            case "modifyFile2": // 修改文件信息
                return fileInfoService.modifyFileName(msgModel);
            // findShareFile falls through, so both share-list names are answered by getShareFile.
            case "findShareFile":
            case "getShareFile": // 获取用户分享给我的文件列表
                return shareService.getShareFile(msgModel);
            case "getShareUserList": // 获取所有分享用户列表
                return shareService.getShareUserList(msgModel);
            case "getUserShareFile": // 获取某用户分享给我的所有文件
                return shareService.getUserShareFile(msgModel);
            // Folder path lookup for a file is served by findDirInfo on the folder service.
            case "getDirPath": // 获取文件所在文件夹的路径
                return dirInfoService.findDirInfo(msgModel);
            case "getUserShareFilesForDir": // 获取某用户共享文件夹下的文件
                return dirInfoService.getUserShareFilesForDir(msgModel);
            // The file search goes to the folder service, not to fileInfoService.
            case "findFile2": // 查询文件
                return dirInfoService.findFile(msgModel);
            case "getRecycleList": // 查询回收站列表
                return fileInfoRecycleService.getRecycleList(msgModel);
            // Emptying the whole recycle bin maps to cleanAll; deleteRecycleFile below removes
            // only the chosen entries.
            case "oneKeyDelete": // 清空回收站
                return fileInfoRecycleService.cleanAll(msgModel);
            case "deleteRecycleFile": // 删除回收站文件
                return fileInfoRecycleService.delRecycleFile(msgModel);
            case "checkRecent": // 最近更新
                return fileInfoService.checkRecent(msgModel);
            case "recoveryFiles": // 恢复文件
                return fileInfoRecycleService.recoveryFiles(msgModel);
            case "changeFileType": // 切换类型
                return fileInfoService.changeFileType(msgModel);
            case "fileByDeviceFilePath": // 根据设备文件路径获取文件
                return fileInfoService.getFileByDeviceFilePath(msgModel);
        }
        // Any name that no case matches ends here with null; this method does not build an error
        // result for it.
        return null;
    }
}
