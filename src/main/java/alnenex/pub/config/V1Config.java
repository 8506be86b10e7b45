/*
 * Collects fixed path strings in ServletPath and command name strings in CmdName, grouped by
 * feature inside nested interfaces. commonCmd gathers two of those CmdName values into a set that
 * is built when the interface is initialized. Every value is a plain literal, and nothing here
 * computes or validates anything. Any comparison against these strings is exact and
 * case-sensitive.
 */
package alnenex.pub.config;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * 类功能说明：v1 互联版系列参数
 */
public interface V1Config {
    /**
     * Guava's Sets.newHashSet builds this from two CmdName values, so it holds exactly those two
     * strings. String.equals decides lookups: contains("connection") is true,
     * contains("Connection") false. The field is final, but the HashSet is mutable, so an add or
     * remove anywhere changes it for every reader.
     */
    Set<String> commonCmd = Sets.newHashSet(
            CmdName.connection,
            CmdName.userLoginDev
    );

    /**
     * A nested interface in an interface is implicitly public and static, so these constants are
     * read as V1Config.ServletPath.name without any instance.
     */
    interface ServletPath {
        /**
         * common_command ends with a slash and nonsecurity_command does not, so code that joins a
         * further segment to either has to allow for that difference.
         */
        String common_command = "/command/WeiPhoto/";  /*普通命令 下一级路径*/
        String nonsecurity_command = "/command/public"; /*非安全命令 下一级*/
        /**
         * file_upload, trans_upload and contact_upload are complete paths that already contain the
         * common_command prefix followed by a .json file name.
         */
        String file_upload = "/command/WeiPhoto/newUploadFileToDeviceV2.json";  /*上传命令消息*/
        String trans_upload = "/command/WeiPhoto/TransFileToDevice.json";  /*传输版上传命令消息*/
        /**
         * The four download paths are single top-level segments with no .json suffix, outside the
         * /command tree that the upload paths use.
         */
        String file_download = "/getFile";        /*下载命令消息*/
        String external_file_download = "/getExternalFile";        /*下载外部文件命令消息*/
        String samba_file_download = "/getSambaFile";
        String contact_download = "/contactDownload";
        /**
         * contact_upload names uploadFileToDevice.json while file_upload names
         * newUploadFileToDeviceV2.json; they share a prefix but are different paths.
         */
        String contact_upload = "/command/WeiPhoto/uploadFileToDevice.json"; /*上传命令消息*/
    }


    /**
     * Each member is a String constant set from a literal, so Java inlines the value into code
     * that reads it. Changing a value here requires recompiling those users, or they keep the old
     * string.
     */
    interface CmdName {
        /**
         * 重复器
         */
        String getRepeatFile = "getRepeatFile";  /*获取重复文件目录列表*/
        String getRepeatTaskState = "getRepeatTaskState";  /*获取重复文件表执行状态*/
        String deleteRepeatFile = "deleteRepeatFile";  /*删除重复文件*/
        String startRepeatTaskRM = "startRepeatTaskRM";  /*设置重复文件去重设置*/
        String stopRepeatTaskRM = "stopRepeatTaskRM";  /*停止重复文件去重设置*/
        String repeatTaskRMComplete = "repeatTaskRMComplete";  /*重复文件去重完成通知*/


        /**
         * 保险箱
         */
        String checkSafetyBox = "checkSafetyBox";  /*检查开启保险箱*/
        String setSafetyBoxPwd = "setSafetyBoxPwd";  /*设置保险箱密码*/
        String checkSafetyBoxPwd = "checkSafetyBoxPwd"; /*检查保险箱密码*/
        String addToSafetyBox = "addToSafetyBox";  /*加入保险箱*/
        String removeFromSafetyBox = "removeFromSafetyBox";  /*移除保险箱*/
        String getSafetyBoxList = "getSafetyBoxList"; /*获取保险箱列表*/
        String getSafetyBoxFileDirPath = "getSafetyBoxFileDirPath";  /*获取保险箱目录*/

        /**
         * 文件编辑 其他
         */
        String deleteDirOrFile = "deleteDirOrFile";  /*文件、目录 删除*/
        String createDir = "createDir";     /*添加文件夹*/
        /**
         * createDir and createDirs differ only by the trailing 's'; because matching is exact,
         * they are two separate strings.
         */
        String createDirs = "createDirs";     /*添加文件夹支持批量*/
        String getFileListForIds = "getFileListForIds";   /*通过id集合 获取文件信息*/
        String dirConnectFileWithId = "dirConnectFileWithId"; /*根据目录id 获取下级目录 文件*/
        String dirConnectFile = "dirConnectFile";     /*根据目录路径获取下级目录、文件*/
        String downloadFileFromDevice = "downloadFileFromDevice";/*文件(文件夹打包)下载*/
        String shareFileToAll = "shareFileToAll";     /*文件分享至全部用户*/
        String shareFileToCancel = "shareFileToCancel";     /*取消分享文件*/
        String getFileShareUserList = "getFileShareUserList";/*获取文件分享列表*/
        String movieFiles = "movieFiles";         /*文件目录 移动（支持批量）*/
        String getFileDirPath = "getFileDirPath";     /*获取文件夹路径*/
        String getDocForType = "getDocForType";       /*查询文档、节点*/
        String findFileForType = "findFileForType";   /*根据类型查询上传文件*/
        String findDocFile = "findDocFile";           /*查询文档*/
        String modifyFile2 = "modifyFile2";           /*修改文件属性*/
        String modifyDir = "modifyDir";               /*对文件夹重命名*/
        String getDirPath = "getDirPath";             /*获取指定id对应路径*/
        /**
         * Numeric suffixes are part of the value: findFile2 is the string "findFile2", and
         * getFileFromClassForDate2 and getFileFromClassForDate3 are distinct constants.
         */
        String findFile2 = "findFile2";
        String getFileFromClassForDate2 = "getFileFromClassForDate2";
        String getFileFromClassForDate3 = "getFileFromClassForDate3";
        String getDateOfFileList2 = "getDateOfFileList2";
        String findCollectFile = "findCollectFile";
        String getRecycleList = "getRecycleList";
        String oneKeyDelete = "oneKeyDelete";
        String deleteRecycleFile = "deleteRecycleFile";
        String changeFileType = "changeFileType";
        String fileByDeviceFilePath = "fileByDeviceFilePath";
        String selectExportFile = "selectExportFile";
        String getUDiskPath = "getUDiskPath";
        String authorExteral = "authorExteral";
        String createExternalDirs = "createExternalDirs";
        String importMoreFile = "importMoreFile";
        String createUSBDownloadTask = "createUSBDownloadTask";
        String cancelUSBDownloadTask = "cancelUSBDownloadTask";
        String finishUSBDownloadTask = "finishUSBDownloadTask";
        String checkRecent = "checkRecent";
        String recoveryFiles = "recoveryFiles";
        String zipFiles = "zipFiles";
        String unZipFiles = "unZipFiles";


        /**
         * The blank lines and headings inside CmdName are for reading only; every constant belongs
         * to the one CmdName interface whatever group it sits in.
         */
        String findShareFile = "findShareFile";
        String getUserShareFilesForDir = "getUserShareFilesForDir";
        String getShareFile = "getShareFile";
        String getShareUserList = "getShareUserList";
        String getUserShareFile = "getUserShareFile";


        /**
         * 设备
         */
        String connection = "connection";           /*链接设备*/
        /**
         * connection, just above, is one of the two names placed in commonCmd, so changing its
         * value changes what commonCmd contains.
         */
        String checkPrograme = "checkPrograme";
        String unnpconnection = "unnpconnection";
        String bindUserDevice = "bindUserDevice";   /*绑定设备*/
        String stopDevice = "stopDevice";           /*按下设备外部电源键，设备关机*/
        String getDeviceInfo2 = "getDeviceInfo2";   /*获取设备信息*/
        String scanDisk = "scanDisk";               /*扫描磁盘*/
        String getDeviceStatus = "getDeviceStatus";
        String getDiskListInfo = "getDiskListInfo";
        String modifyDiskName = "modifyDiskName";
        String getDeviceInfo = "getDeviceInfo";
        String reboot = "reboot";
        String clearDeviceData = "clearDeviceData";
        String faceToFaceAuth = "faceToFaceAuth";
        String bindUserDeviceInFF = "bindUserDeviceInFF";
        String getSyncServerInfo = "getSyncServerInfo";

        /**
         * 口令
         */
        String createOperateCode = "createOperateCode";
        String changeOperateCode = "changeOperateCode";
        String checkOperateCode = "checkOperateCode";
        String clearOperateCode = "clearOperateCode";

        /**
         * 扩展存储设备 (samba)
         */
        String getSambDisks = "getSambDisks";
        String getOutSideDevices = "getOutSideDevices";
        String getOutsideDir = "getOutsideDir";
        String getExternalDevice2 = "getExternalDevice2";

        /**
         * 外网设置
         */
        String getDeviceDisStatus = "getDeviceDisStatus";
        String operateDisExtranetAccess = "operateDisExtranetAccess";
        String setUpnpMapping = "setUpnpMapping";
        String clearUpnpMapping = "clearUpnpMapping";

        /**
         * 传输
         */
        String updateCertInfo = "updateCertInfo";
        String updateDeviceInfo = "updateDeviceInfo";
        String copyDeviceToPeripheral = "copyDeviceToPeripheral";
        String copyPeripheralToDevice = "copyPeripheralToDevice";

        /**
         * 标签
         */
        String createLabel = "createLabel";
        String updateLabel = "updateLabel";
        String deleteLabel = "deleteLabel";
        String getLabelList2 = "getLabelList2";
        String findLabel = "findLabel";
        String findLabelFile = "findLabelFile";
        /**
         * relateLabel2 and relateLabel3, like delRelateLabel2 and delRelateLabel3 below, are
         * distinct literals, so each suffix must be matched exactly.
         */
        String relateLabel2 = "relateLabel2";
        String relateLabel3 = "relateLabel3";
        String getLabelListForFileId = "getLabelListForFileId";
        String moveRelateLabel2 = "moveRelateLabel2";
        String delRelateLabel2 = "delRelateLabel2";
        String getFilePathForLabel2 = "getFilePathForLabel2";
        String delRelateLabel3 = "delRelateLabel3";

        /**
         * 群组
         */
        String createGroup = "createGroup";
        String updateGroupName = "updateGroupName";
        String delGroup = "delGroup";
        String getGroupList = "getGroupList";
        String getGroupMembers = "getGroupMembers";
        String addGroupMember = "addGroupMember";
        String delGroupMember = "delGroupMember";
        String getUserShareAndGroupInfo = "getUserShareAndGroupInfo";
        String getChooseUserList = "getChooseUserList";
        String getShareUserAndGroupList = "getShareUserAndGroupList";
        String shareFileToUsers = "shareFileToUsers";

        /**
         * 用户
         */
        String unBind = "unBind";
        String editOrAddGroups = "editOrAddGroups";
        String getAllGroupList = "getAllGroupList";
        String copyFilesUserToUser = "copyFilesUserToUser";
        String setUserAlias = "setUserAlias";
        String userActiviExit = "userActiviExit";
        String validateFileRight = "validateFileRight";
        String changeDeviceOwner = "changeDeviceOwner";
        String delInvalidUserRecord = "delInvalidUserRecord";
        String getV2UserList = "getV2UserList";
        String updateUserInfo = "updateUserInfo";
        String updateUsersInfo = "updateUsersInfo";
        /**
         * MyLove2 starts with a capital letter, and only that exact case is equal to this
         * constant.
         */
        String MyLove2 = "MyLove2";
        String updateUserInfoForOpenVersion = "updateUserInfoForOpenVersion";
        /**
         * userLoginDev is the second member of commonCmd, so its value also decides what that set
         * holds.
         */
        String userLoginDev = "userLoginDev";
        String userSetLocalAt = "userSetLocalAt";
        String userSetUploadPermission = "userSetUploadPermission";

        /**
         * 打印
         */
        String requestLog = "requestLog";
        String addPrintCmd = "addPrintCmd";
        String delPrintCmd = "delPrintCmd";

        String getWeixinFile = "getWeixinFile";//微信服务临时素材下载到智能文件柜
        String WXCloudMsg = "WXCloudMsg";
        //从网页url中获取内容，并生成PDF文件，保存到智能文件柜
        String getUrlToPdfFile = "getUrlToPdfFile";

        //创建上传任务
        String createUploadTaskV2 = "createUploadTaskV2";
        String cancelUploadTaskV2 = "cancelUploadTaskV2";
        //通知文件传输
        String notifyTranFile = "notifyTranFile";
        //直接推送链接和标签
        String notifyGetFile = "notifyGetFile";
        String cancelTask = "cancelTask";
        //下载数据， 可做文件下载，备份下载，智联数据下载
        String downloadFile = "downloadFile";

        /**
         * 备份
         */
        String deleteBakData = "deleteBakData";
        String getBakData = "getBakData";
        String md5CheckBakData = "md5CheckBakData";
        /**
         * BakDownload begins with an upper-case B, unlike the other backup names, and only that
         * exact spelling is equal to it.
         */
        String BakDownload = "BakDownload";


        /**
         * 相册
         */
        String createPhotoAlbum = "createPhotoAlbum";
        String modifyAlbum = "modifyAlbum";
        String deleteAlbum = "deleteAlbum";
        String getPhotoAlbumList = "getPhotoAlbumList";
        String addImgToAlbum = "addImgToAlbum";
        String delRelateAlbum = "delRelateAlbum";
        String getAlbumFileList = "getAlbumFileList";
        String getHomeActionList = "getHomeActionList";
        String getPhotoFileList = "getPhotoFileList";
        String getDateOfPhotoFileList = "getDateOfPhotoFileList";
        String getAlbunInfo = "getAlbunInfo";
        String getHomeActionPhotoList = "getHomeActionPhotoList";
        String modifyAlbumSetting = "modifyAlbumSetting";
        /**
         * copyPerToHome holds the string "changePerToHome", so the field name and its value
         * differ, and a search for the value text finds this constant under the other name.
         */
        String copyPerToHome = "changePerToHome";
        String getSelectPhotoAlbumList = "getSelectPhotoAlbumList";
        /**
         * exitFamilyAlbum's value starts with a capital E ("ExitFamilyAlbum"), so field name and
         * value differ in case.
         */
        String exitFamilyAlbum = "ExitFamilyAlbum";
        String opeAlbumAttention = "opeAlbumAttention";
        String opeActionAttention = "opeActionAttention";


        /**
         * samba
         */
        String getSambaInfo = "getSambaInfo";
        String openSamba = "openSamba";
        String closeSamba = "closeSamba";
        String modifySambaPwd = "modifySambaPwd";
        String operateSambaVisit = "operateSambaVisit";
        String getSambPath = "getSambPath";
        String copyToSamb = "copyToSamb";
        String copyFromSamb = "copyFromSamb";
        String copyFileLists = "copyFileLists";
        String cleanCopyFileLists = "cleanCopyFileLists";
        /**
         * deleteFile is a separate value from deleteDirOrFile and deleteRecycleFile; its place in
         * the samba group does not change the string.
         */
        String deleteFile = "deleteFile";

        /**
         * 互传
         */
        String getTransferDiskInfo = "getTransferDiskInfo";
        String createTransferTask = "createTransferTask";
        String cancleTransferTask = "cancleTransferTask";
        String checkTransferState = "checkTransferState";
        String createTransferSubTask = "createTransferSubTask";
        String transferProgressInfo = "transferProgressInfo";
        String createTransDevTask = "createTransDevTask";
        String completeTransferTask = "completeTransferTask";
        String getDevRealSize = "getDevRealSize";
        String getActionDetail = "getActionDetail";
        String getActionList = "getActionList";

        /**
         * 公共群组
         */
        String createPubGroup = "createPubGroup";
        String modifyPubGroupName = "modifyPubGroupName";
        String delPubGroup = "delPubGroup";
        String editPubGroupMember = "editPubGroupMember";
        String delPubGroupMember = "delPubGroupMember";
        String exitPubGroup = "exitPubGroup";
        String getPubGroupList = "getPubGroupList";
        String changePubGroupOwner = "changePubGroupOwner";
        String getPubGroupMemList = "getPubGroupMemList";
        String getPubGroupDetail = "getPubGroupDetail";

        /**
         * 公共群组文件操作
         */
        String createPubDir = "createPubDir";
        /**
         * Public-group names sit beside personal ones, such as createPubDir and createPubDirs
         * beside createDir and createDirs, or moviePubDirOrFile beside movieFiles. They are
         * distinct strings, so a personal name never equals a public-group one.
         */
        String createPubDirs = "createPubDirs";
        String modifyPubDirOrFile = "modifyPubDirOrFile";
        String deletePubDirOrFile = "deletePubDirOrFile";
        String moviePubDirOrFile = "moviePubDirOrFile";
        String movieFileToPub = "movieFileToPub";
        String copyPeripheralToPub = "copyPeripheralToPub";
        String getPubFileList = "getPubFileList";
        String movieFileToPerson = "movieFileToPerson";
        String pubCopyFileToPub = "pubCopyFileToPub";
        String copyPubToPeripheral = "copyPubToPeripheral";

    }

}
