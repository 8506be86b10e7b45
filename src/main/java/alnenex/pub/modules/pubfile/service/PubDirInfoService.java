/*
 * Handles folder and file operations on a group's public drive, each driven by a JSON request
 * carried in a MsgModel: creating folders (singly or as a chain), renaming, deleting, moving
 * within a group, and copying between the public drive, personal drives, other groups and external
 * devices. Every public entry point follows the same path: parse recData, resolve the user from
 * the accessId, check group rights, confirm that referenced rows exist and belong to the right
 * group, then either write through a PubBatchUpdateSqlBuilder or hand off to CopyFileService.
 * Around each write, items are marked as moving in PubFileStatusManager or FileStatusManager and
 * released in a finally block, so other operations can see them as busy. Folder hierarchy is kept
 * as parentPath and parentIdsPath prefixes ending in a separator. Renaming, moving or deleting a
 * folder therefore also rewrites or selects its descendants by prefix.
 */
package alnenex.pub.modules.pubfile.service;

import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.base.BaseService;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.StringUtils;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.components.FileStatusManager;
import alnenex.pub.common.components.PubFileStatusManager;
import alnenex.pub.common.enums.CopyType;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.enums.PubGroupAuthEnums;
import alnenex.pub.common.utils.CumeAssertUtils;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.action.service.ActionRecordService;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.UsbService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.common.StorageFileUtils;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.service.CopyFileService;
import alnenex.pub.modules.files.vo.FileNameModel;
import alnenex.pub.modules.pubfile.common.pathback.PubFilePathBackUtils;
import alnenex.pub.modules.pubfile.common.sqlbuilder.PubBatchUpdateSqlBuilder;
import alnenex.pub.modules.pubfile.common.sqlbuilder.PubSqlBuildType;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.pubfile.dao.PubGroupAuthDao;
import alnenex.pub.modules.pubfile.dao.PubGroupDao;
import alnenex.pub.modules.pubfile.entity.PubFileInfoEntity;
import alnenex.pub.modules.pubfile.entity.PubGroupEntity;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 公共文件夹操作
 **/
@IocBean
public class PubDirInfoService extends BaseService<PubFileInfoDao, PubFileInfoEntity> {

    private static final Logger log = LoggerFactory.getLogger(PubDirInfoService.class);

    @Inject
    private StorageFileUtils storageFileUtils;

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private PubFilePathBackUtils pubFilePathBackUtils;

    @Inject
    private ActionRecordService actionRecordService;

    @Inject
    private PubGroupAuthDao pubGroupAuthDao;

    /**
     * Used for name lookups within a group and parent (selectByParam); lookups by id go through
     * the inherited baseDao instead.
     */
    @Inject
    private PubFileInfoDao pubFileInfoDao;

    @Inject
    private PubFileStatusManager pubFileStatusManager;

    @Inject
    private PubGroupDao pubGroupDao;

    @Inject
    private FileInfoDao fileInfoDao;

    @Inject
    private CopyFileService copyFileService;

    /**
     * Only copyPubToPeripheral uses this, to get the full UserEntity behind an accessId.
     */
    @Inject
    private CacheManager cacheManager;

    //公共盘新建文件夹
    public ResultMsg createPubDir(MsgModel msgModel) {
        // groupId is read with getLong, so a request without it fails inside org.json. parentId
        // defaults to 0, which this class treats throughout as the group's root.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        long groupId = jsonData.getLong("groupId");
        //父文件夹ID，如果是文件夹则为其父文件夹
        Long parentId = jsonData.optLong("parentId", 0L);
        //文件夹名称
        String dirName = StrUtil.trim(jsonData.optString("dirName"));
        // optBoolean yields false when the key is absent, so by default no alternative name is
        // suggested on a clash.
        Boolean backNewName = jsonData.optBoolean("backNewName");

        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        boolean hasAuth = pubGroupAuthDao.hasAuth(PubGroupAuthEnums.EDIT, userId, groupId);
        // Creating a folder requires EDIT rights on the group; the assertion rejects the request
        // with PUB_GROUP_NO_AUTH_ERROR otherwise.
        CumeAssertUtils.isTrue(hasAuth, ResultCode.PUB_GROUP_NO_AUTH_ERROR);
        //处理文件夹ID
        parentId = dirFileInfoUtils.correntParentId(parentId);
        // Code 1 means the name is usable. On a clash the FILE_EXIST_ERROR message, holding the
        // existing dirId and possibly a suggested backNewName, goes back to the client unchanged.
        ResultMsg resultMsg = validDirName(groupId, parentId, dirName, backNewName);
        if (resultMsg.getCode() != 1) {
            return resultMsg;
        }
        //保存文件夹的数据库信息
        Integer diskKey = pubGroupDao.selectById(groupId).getDiskKey();
        PubFileInfoEntity save = saveDir(groupId, dirName, parentId, userId, diskKey);
        JSONObject json = new JSONObject();
        json.put("dirId", save.getId());
        // Only the new row's id is returned; saveDir has already created the storage directory.
        return ResultMsg.success(json);
    }

    //公共盘逐级新建多层文件夹
    public ResultMsg createPubDirs(MsgModel msgModel) {
        // Treats folderNames as one path under parentId: each name is created or reused under the
        // previous one, and the deepest id is returned. Example: parentId 0 and ["a","b"], where
        // "a" already exists with id 7 and "b" does not. "a" is reused, making parentId 7; "b" is
        // then created under 7, and its new id is returned as dirId.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        long groupId = jsonData.getLong("groupId");
        //父文件夹ID，如果是文件夹则为其父文件夹
        Long parentId = jsonData.optLong("parentId", 0L);
        //文件夹名称
        JSONArray folderNames = jsonData.optJSONArray("folderNames");

        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        boolean hasAuth = pubGroupAuthDao.hasAuth(PubGroupAuthEnums.EDIT, userId, groupId);
        CumeAssertUtils.isTrue(hasAuth, ResultCode.PUB_GROUP_NO_AUTH_ERROR);

        PubGroupEntity group = pubGroupDao.selectById(groupId);
        CumeAssertUtils.notNull(group, ResultCode.DATA_ERROR);

        // Root (0) needs no lookup. Any other start folder must exist and belong to this group, so
        // the chain cannot be attached to another group's tree.
        if (parentId != 0) {
            PubFileInfoEntity parentDirInfo = baseDao.selectById(parentId);
            CumeAssertUtils.notNull(parentDirInfo, "目标文件夹不存在", ResultCode.FILE_NO_EXIST_ERROR.getCode());
            CumeAssertUtils.isTrue(Objects.equals(parentDirInfo.getGroupId(), groupId), "目标文件夹不存在", ResultCode.FILE_NO_EXIST_ERROR.getCode());
        }

        // A missing or empty name list ends the request here, before any folder is created.
        if (folderNames == null || folderNames.length() == 0) {
            return ResultMsg.success(ResultCode.DATA_ERROR);
        }

        Integer diskKey = group.getDiskKey();
        for (int i = 0; i < folderNames.length(); i++) {
            //文件夹名称
            String dirName = folderNames.optString(i);
            // backNewName is false, so a clash yields FILE_EXIST_ERROR without computing a
            // suggested name.
            ResultMsg resultMsg = validDirName(groupId, parentId, dirName, false);
            //处理文件夹ID
            if (resultMsg.getCode() == 1) {
                PubFileInfoEntity dirInfoEntity = saveDir(groupId, dirName, parentId, userId, diskKey);
                parentId = dirInfoEntity.getId();
            } else if (resultMsg.getCode() == ResultCode.FILE_EXIST_ERROR.getCode()) {
                PubFileInfoEntity dirInfoEntity = pubFileInfoDao.selectByParam(groupId, parentId, dirName);
                parentId = dirInfoEntity.getId();
            } else {
                // Any other failure, such as an invalid name, stops the chain. Folders already
                // created by earlier iterations stay in place.
                return resultMsg;
            }
        }

        JSONObject json = new JSONObject();
        json.put("dirId", parentId);
        return ResultMsg.success(json);
    }

    /**
     * 验证文件夹名字是否非法
     *
     * @param groupId
     * @param parentId
     * @param dirName
     * @param backNewName
     * @return
     */
    private ResultMsg validDirName(long groupId, Long parentId, String dirName, boolean backNewName) {
        // Rejects blank names and names that hutool's FileNameUtil reports as holding characters
        // not allowed in file names.
        if (StrUtil.isBlank(dirName) || FileNameUtil.containsInvalid(dirName)) {
            return ResultMsg.message(ResultCode.FILE_NAME_ERROR);
        }

        //校验文件夹名称是否存在
        PubFileInfoEntity exist = pubFileInfoDao.selectByParam(groupId, parentId, dirName);
        if (exist != null) {
            JSONObject json = new JSONObject();
            json.put("dirId", exist.getId());

            ResultMsg<Object> message = ResultMsg.message(ResultCode.FILE_EXIST_ERROR);
            if (backNewName) {
                // isFile 0 marks the lookup as a folder. Only the show name of the result is
                // passed back, as a suggestion the client may retry with.
                FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(dirName, 0, parentId, groupId);
                json.put("backNewName", nameModel.getShowName());
            }
            message.setData(json);
            return message;
        }
        return ResultMsg.success();
    }

    /**
     * 公共盘 更改文件名
     *
     * @param msgModel
     * @return
     */
    public ResultMsg modifyPubDirOrFile(MsgModel msgModel) {
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        // optLong returns 0 for missing keys, so a missing fileId or groupId becomes 0 and is then
        // rejected by the auth or existence checks below.
        String newName = jsonData.optString("newFileName");
        Long fileId = jsonData.optLong("fileId");
        Long groupId = jsonData.optLong("groupId");
        boolean hasAuth = pubGroupAuthDao.hasAuth(PubGroupAuthEnums.EDIT, userId, groupId);
        CumeAssertUtils.isTrue(hasAuth, "用户无权限访问", ResultCode.PUB_GROUP_NO_AUTH_ERROR.getCode());

        // An invalid new name is answered with a FILE_NAME_ERROR message rather than through an
        // assertion.
        if (StrUtil.isBlank(newName) || FileNameUtil.containsInvalid(newName)) {
            return ResultMsg.message(ResultCode.FILE_NAME_ERROR);
        }

        CumeAssertUtils.isTrue(StrUtil.isNotBlank(newName) && !FileNameUtil.containsInvalid(newName), ResultCode.FILE_NAME_ERROR);
        PubFileInfoEntity entity = baseDao.selectById(fileId);
        CumeAssertUtils.notNull(entity, "文件或目录不存在", ResultCode.FILE_NO_EXIST_ERROR.getCode());
        CumeAssertUtils.isTrue(Objects.equals(entity.getGroupId(), groupId), "文件或目录不存在", ResultCode.FILE_NO_EXIST_ERROR.getCode());
        // A match on the entity itself is allowed, so renaming an item to its current name
        // succeeds.
        PubFileInfoEntity sameName = pubFileInfoDao.selectByParam(groupId, entity.getParentId(), newName);
        if (sameName != null && !Objects.equals(sameName.getId(), entity.getId())) {
            return ResultMsg.message(ResultCode.FILE_EXIST_ERROR);
        }
        // The rename is refused while the item is marked as moving by a delete, move or copy.
        CumeAssertUtils.isTrue(!PubFileStatusManager.isMovingStatus(fileId), "文件或内部文件正在移动，请稍后", ResultCode.FILE_IS_MOVING.getCode());
        String oldName = entity.getName();
        // The parent condition renames the row itself. diskKey and oriDiskKey are equal because a
        // rename never changes disks.
        PubBatchUpdateSqlBuilder sqlBuilder = PubBatchUpdateSqlBuilder.getInstance(PubSqlBuildType.modifyDirName);
        sqlBuilder.getParentCnd().setId(entity.getId()).setName(newName)
                .setDiskKey(entity.getDiskKey()).setOriDiskKey(entity.getDiskKey());
        // Only folders have descendants. Their stored parentPath starts with the folder's own
        // path, so that prefix is swapped. Example: a folder "a" whose parentPath is /docs/,
        // renamed to "b", changes children from the prefix /docs/a/ to /docs/b/, assuming
        // concatPath joins as shown.
        if (entity.getIsFile() == 0) {
            String newPath = dirFileInfoUtils.concatPath(entity.getParentPath(), newName) + File.separator;
            String oldPath = dirFileInfoUtils.concatPath(entity.getParentPath(), oldName) + File.separator;
            // The ids path does not change on rename. It is set only as the old prefix that
            // selects the children.
            String oldIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(entity.getParentIdsPath(), entity.getId());
            sqlBuilder.genChildCondition().setOldParentPath(oldPath)
                    .setOldParentIdsPath(oldIdsPath)
                    .setNewParentPath(newPath);
        }
        sqlBuilder.execSql();
        return ResultMsg.success();
    }

    //公共盘 删除文件或文件夹
    public ResultMsg deletePubDirOrFile(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        Long groupId = jsonData.optLong("groupId");
        // If fileIds is absent, the whole block is skipped and success is returned with empty
        // data.
        JSONArray fileIds = jsonData.optJSONArray("fileIds");
        JSONArray errorList = new JSONArray();
        JSONArray successList = new JSONArray();
        boolean hasAuth = pubGroupAuthDao.hasAuth(PubGroupAuthEnums.EDIT, userId, groupId);
        CumeAssertUtils.isTrue(hasAuth, "用户无权限访问", ResultCode.PUB_GROUP_NO_AUTH_ERROR.getCode());

        if (fileIds != null) {
            List<Long> delList = new ArrayList<>(fileIds.length());
            // Each id is filtered before anything is deleted. Missing rows, rows from another
            // group and items marked as moving go to the error list. The rest are listed as
            // successes and queued, before the actual deletion has run.
            for (int i = 0; i < fileIds.length(); i++) {
                Long id = fileIds.getLong(i);
                PubFileInfoEntity delEntity = baseDao.selectById(id);
                if (delEntity == null || !Objects.equals(delEntity.getGroupId(), groupId)) {
                    FileUtils.handErrRes(errorList, id);
                    continue;
                }
                if (FileStatusManager.isMovingStatus(id)) {
                    FileUtils.handErrRes(errorList, id);
                    continue;
                }
                FileUtils.handSuccessRes(successList, id, "", "");
                delList.add(id);
            }
            long start = System.currentTimeMillis();
            //开始执行删除
            Future<Boolean> result = ThreadPoolManager.threadPool.submit(() -> {
                log.info("method:deleteDirOrFile(): 开始删除文件--> {}", fileIds.toString());
                for (Long delId : delList) {
                    this.delFile(delId);
                }
                log.info("method:deleteDirOrFile(): 删除文件完成--> {}", fileIds.toString());
                return true;
            });

            try {
                // Polls every 100 ms until the task is done or
                // GlobalConstants.MOVE_FILE_CONNECT_WAIT_TIME has passed since start.
                while (System.currentTimeMillis() - start < GlobalConstants.MOVE_FILE_CONNECT_WAIT_TIME) {
                    if (result.isDone()) {
                        break;
                    }
                    Thread.sleep(100);
                }
                // On timeout the client gets FILE_DEL_TIMEOUT, but nothing cancels the submitted
                // task, so deletion continues in the background.
                if (!result.isDone()) {
                    return ResultMsg.message(ResultCode.FILE_DEL_TIMEOUT);
                }
            } catch (Exception e) {
                // An interruption of the sleep lands here. It is logged, and the method goes on to
                // build its response as if the wait had finished.
                log.error("method:deleteDirOrFile(): 删除文件异常-->{}", e);
            }

            // If any id was rejected, the client gets only a status code and not the error or
            // success lists. Example: 3 ids with 1 moving gives delList size 2, not 3, so
            // FILE_DEL_IS_MOVING_PART; with all 3 rejected, FILE_IS_MOVING.
            if (delList.size() != fileIds.length()) {
                return delList.size() == 0 ? ResultMsg.message(ResultCode.FILE_IS_MOVING) : ResultMsg.message(ResultCode.FILE_DEL_IS_MOVING_PART);
            }
        }

        JSONObject data = new JSONObject();
        if (errorList.length() != 0) {
            data.put("error", errorList);
        }
        if (successList.length() != 0) {
            data.put("success", successList);
        }
        return ResultMsg.success(data);
    }

    /**
     * The row is re-read because time has passed since the request filtered it. Rows that are gone
     * or now marked as moving are skipped without any report.
     */
    private void delFile(Long fileId) {
        PubFileInfoEntity fileInfo = baseDao.selectById(fileId);
        if (fileInfo == null || PubFileStatusManager.isMovingStatus(fileInfo.getId())) {
            return;
        }
        try {
            // Marks the item and its subtree as moving before the forced delete. The finally block
            // clears the mark even if the delete throws.
            PubFileStatusManager.addMovingStatusIncludeSub(fileInfo);
            //强制删除子文件
            PubBatchUpdateSqlBuilder sqlBuilder = PubBatchUpdateSqlBuilder.getInstance(PubSqlBuildType.delForce);
            // For a folder, descendants are selected by the ids-path prefix parentIdsPath + id +
            // separator. Example: parentIdsPath /3/ with id 9 gives /3/9/. The new prefix is set
            // equal to the old one because nothing is relocated.
            if (fileInfo.getIsFile() == 0) {
                String oldSubParentIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(fileInfo.getParentIdsPath(), fileInfo.getId());
                sqlBuilder.genChildCondition().setOldParentIdsPath(oldSubParentIdsPath).setNewParentIdsPath(oldSubParentIdsPath);
            }
            sqlBuilder.getParentCnd().setId(fileInfo.getId());
            sqlBuilder.execSql();
        } catch (Exception e) {
            // Failures are only logged, since the caller's response was decided before this task
            // ran.
            log.error("method:delForce(): 强制删除文件错误-->{}", e.getMessage());
            return;
        } finally {
            PubFileStatusManager.delMovingStatus(fileInfo);
        }
    }

    /**
     * 移动公共盘文件或者文件夹
     *
     * @param msgModel
     * @return
     */
    public ResultMsg moviePubDirOrFile(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        //需要移动的文件群组id
        Long groupId = jsonData.optLong("groupId");
        //需要移动的文件id
        long movieFileId = jsonData.getLong("movieFileId");
        //移动到指定的目录id
        long targetDirId = jsonData.optLong("targetId", 0L);
        boolean hasAuth = pubGroupAuthDao.hasAuth(PubGroupAuthEnums.EDIT, userId, groupId);
        CumeAssertUtils.isTrue(hasAuth, ResultCode.PUB_GROUP_NO_AUTH_ERROR);
        PubGroupEntity group = pubGroupDao.selectById(groupId);
        CumeAssertUtils.notNull(group, "群组已经被删除", ResultCode.DATA_ERROR.getCode());
        PubFileInfoEntity fileInfo = baseDao.selectById(movieFileId);
        CumeAssertUtils.notNull(fileInfo, "文件已经被删除", ResultCode.DATA_ERROR.getCode());
        CumeAssertUtils.isTrue(Objects.equals(fileInfo.getGroupId(), groupId), "文件已经被删除", ResultCode.DATA_ERROR.getCode());

        // The target folder must be in the same group, so this method only moves within one group
        // and one disk.
        if (targetDirId != 0) {
            PubFileInfoEntity targetDir = baseDao.selectById(targetDirId);
            CumeAssertUtils.notNull(targetDir, "文件夹已经被删除", ResultCode.DATA_ERROR.getCode());
            CumeAssertUtils.isTrue(Objects.equals(targetDir.getGroupId(), groupId), "文件夹已经被删除", ResultCode.DATA_ERROR.getCode());
        }

        JSONArray errorList = new JSONArray();
        JSONArray successList = new JSONArray();

        // The name is resolved against the target folder before anything is marked. On a clash,
        // the generated show name is used both for the row and in the folder's new child path.
        FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(fileInfo.getName(), fileInfo.getIsFile(), targetDirId, groupId);
        String oldName = fileInfo.getName();
        try {
            // The moved item and its subtree stay marked as moving until the finally block,
            // including when the update fails.
            PubFileStatusManager.addMovingStatusIncludeSub(fileInfo);
            Integer oriDiskKey = fileInfo.getDiskKey();
            String oldParentPath = fileInfo.getParentPath();
            String parentRelativePath = dirFileInfoUtils.getRelativePathEndWithSeparator(targetDirId, FileCategoryEnums.PUBLIC);
            String newIdsParentPath = dirFileInfoUtils.getParentIdsPathEndWithSeparator(targetDirId, FileCategoryEnums.PUBLIC);
            PubBatchUpdateSqlBuilder sqlBuilder = PubBatchUpdateSqlBuilder.getInstance(PubSqlBuildType.commonMove);
            // For a folder, both descendant prefixes are rewritten. Example: folder 9 under ids
            // path /3/, moved to a target whose ids path is /5/, turns children's /3/9/ into
            // /5/9/. The name path changes the same way from oldParentPath + oldName to targetPath
            // + showName.
            if (fileInfo.getIsFile() == 0) {
                String newPath = parentRelativePath + nameModel.getShowName() + File.separator;
                String oldPath = dirFileInfoUtils.concatPath(oldParentPath, oldName) + File.separator;
                String oldIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(fileInfo.getParentIdsPath(), fileInfo.getId());
                String newIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(newIdsParentPath, fileInfo.getId());
                // Origin and target disk keys are the same value, because moving within a group
                // keeps the item on the group's disk.
                sqlBuilder.genChildCondition().setOriDiskKey(oriDiskKey).setTargetDiskKey(fileInfo.getDiskKey())
                        .setOldParentPath(oldPath)
                        .setOldParentIdsPath(oldIdsPath)
                        .setNewParentPath(newPath)
                        .setNewParentIdsPath(newIdsPath);
            }
            // The row itself gets the possibly new name, its new parent id and both parent
            // prefixes of the target.
            sqlBuilder.getParentCnd().setId(fileInfo.getId())
                    .setName(nameModel.getShowName())
                    .setParentId(targetDirId)
                    .setParentPath(parentRelativePath)
                    .setParentIdsPath(newIdsParentPath)
                    .setDiskKey(fileInfo.getDiskKey())
                    .setOriDiskKey(fileInfo.getDiskKey())
                    .setTargetDiskKey(fileInfo.getDiskKey());
            sqlBuilder.execSql();
        } catch (Exception e) {
            // A failure is logged and returned under "error" inside an otherwise successful
            // ResultMsg, so callers must check the data as well as the code.
            log.error("method:moveCommonFile(): {}", e);
            FileUtils.handErrRes(errorList, fileInfo.getId());
        } finally {
            PubFileStatusManager.delMovingStatus(fileInfo);
        }
        JSONObject data = new JSONObject();
        if (errorList.length() != 0) {
            data.put("error", errorList);
        }
        if (successList.length() != 0) {
            data.put("success", successList);
        }
        return ResultMsg.success(data);
    }

    /**
     * 复制或者移动个人盘文件到公共盘
     *
     * @param msgModel
     * @return
     */
    public ResultMsg movieOrCopyFileToPub(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        //需要移动至的文件群组id
        Long groupId = jsonData.optLong("groupId");
        //需要移动的文件id
        JSONArray movieFileIds = jsonData.getJSONArray("movieFileIds");
        //移动到指定的目录id
        long targetDirId = jsonData.optLong("targetId", 0L);
        //0-复制 其他-移动
        Integer actionType = jsonData.optInt("actionType", 0);

        //判断该用户是否有修改权限
        boolean hasAuth = pubGroupAuthDao.hasAuth(PubGroupAuthEnums.EDIT, userId, groupId);
        // EDIT rights are checked on the target group only. The source files are personal-drive
        // rows read through fileInfoDao.
        CumeAssertUtils.isTrue(hasAuth, ResultCode.PUB_GROUP_NO_AUTH_ERROR);

        PubGroupEntity group = pubGroupDao.selectById(groupId);
        CumeAssertUtils.notNull(group, "群组已经被删除", ResultCode.DATA_ERROR.getCode());
        CumeAssertUtils.isTrue(!movieFileIds.isEmpty(), ResultCode.DATA_ERROR);
        // Copied or moved files land on the group's disk.
        Integer targetDiskKey = group.getDiskKey();

        if (targetDirId != 0) {
            PubFileInfoEntity targetDir = baseDao.selectById(targetDirId);
            CumeAssertUtils.notNull(targetDir, "文件夹已经被删除", ResultCode.DATA_ERROR.getCode());
            CumeAssertUtils.isTrue(Objects.equals(targetDir.getGroupId(), groupId), "文件夹已经被删除", ResultCode.DATA_ERROR.getCode());
        }

        //源文件实体列表
        List<FileInfoEntity> srcFiles = new ArrayList<>(movieFileIds.length());
        // Personal-drive ids that no longer exist are logged and skipped. The client is not told
        // about them.
        for (Object idObj : movieFileIds) {
            Long fileId = Long.valueOf(idObj.toString());
            FileInfoEntity infoEntity = fileInfoDao.selectById(fileId);
            if (infoEntity != null) {
                srcFiles.add(infoEntity);
                continue;
            }
            log.error("method:movieFileToPub(): 文件已删除：fileId: {}", fileId);
        }

        // Files are handled one after another within the request. Each source is marked in the
        // personal-side FileStatusManager during its transfer. An exception is logged and the loop
        // continues, and the method returns success either way.
        for (FileInfoEntity fileInfo : srcFiles) {
            try {
                FileStatusManager.addMovingStatusIncludeSub(fileInfo);
                copyFileService.personToPub(userId, fileInfo, groupId, targetDirId, targetDiskKey, actionType == 0 ? CopyType.COPY_PERSON_TO_PUB : CopyType.MOVE_PERSON_TO_PUB, msgModel.getDtype());
            } catch (Exception e) {
                log.error("method:moveCommonFile(): {}", e);
            } finally {
                FileStatusManager.delMovingStatus(fileInfo);
            }
        }
        return ResultMsg.success();
    }

    /**
     * 复制公共盘文件到个人盘
     *
     * @param msgModel
     * @return
     */
    public ResultMsg copyPubToPerson(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        //来自公共盘某个群组id
        Long groupId = jsonData.optLong("groupId");
        //需要复制的文件id
        JSONArray movieFileIds = jsonData.getJSONArray("movieFileIds");
        //复制到指定的目录id
        long targetDirId = jsonData.optLong("targetId", 0L);

        String diskSerial = jsonData.optString("diskSerial", null);

        //判断该用户是否有群组权限
        boolean hasAuth = pubGroupAuthDao.hasAuth(null, userId, groupId);
        CumeAssertUtils.isTrue(hasAuth, ResultCode.PUB_GROUP_NO_AUTH_ERROR);

        PubGroupEntity group = pubGroupDao.selectById(groupId);
        CumeAssertUtils.notNull(group, "群组已经被删除", ResultCode.DATA_ERROR.getCode());
        CumeAssertUtils.isTrue(!movieFileIds.isEmpty(), ResultCode.DATA_ERROR);
        Integer targetDiskKey;
        FileInfoEntity targetDirInfo = null;
        // targetId 0 means the root of a personal disk. A diskSerial is then required, the disk
        // must be mounted, and its key comes from DiskInfoUtils.toOldHash. Otherwise the target
        // folder's own diskKey is used.
        if (targetDirId == 0) {
            CumeAssertUtils.notNull(diskSerial, "磁盘选择不能为空", ResultCode.DATA_ERROR.getCode());
            CumeAssertUtils.notNull(DiskInfoUtils.getDeviceFileSysBySn(diskSerial), "目标磁盘未挂载成功", ResultCode.DATA_ERROR.getCode());
            targetDiskKey = DiskInfoUtils.toOldHash(diskSerial);
        } else {
            targetDirInfo = fileInfoDao.selectById(targetDirId);
            CumeAssertUtils.notNull(targetDirInfo, "目标文件夹已删除", ResultCode.DATA_ERROR.getCode());
            targetDiskKey = targetDirInfo.getDiskKey();
        }

        //源文件实体列表
        List<PubFileInfoEntity> srcFiles = new ArrayList<>(movieFileIds.length());
        for (Object idObj : movieFileIds) {
            Long fileId = Long.valueOf(idObj.toString());
            PubFileInfoEntity infoEntity = baseDao.selectById(fileId);
            // Sources must belong to the named group. Other ids are logged and skipped.
            if (infoEntity != null && Objects.equals(infoEntity.getGroupId(), groupId)) {
                srcFiles.add(infoEntity);
                continue;
            }
            log.error("method:movieFileToPub(): 文件已删除：fileId: {}", fileId);
        }

        for (PubFileInfoEntity fileInfo : srcFiles) {
            try {
                PubFileStatusManager.addMovingStatusIncludeSub(fileInfo);
                // The target personal folder is marked as moving without its subtree for the
                // duration of each copy and released in finally.
                if (targetDirInfo != null) {
                    FileStatusManager.addMovingStatusExcludeSub(targetDirId);
                }
                copyFileService.copyPubToPerson(fileInfo, targetDirId, targetDiskKey, userId, CopyType.COPY_PUB_TO_PERSON, msgModel.getDtype());
            } catch (Exception e) {
                log.error("method:moveCommonFile(): {}", e);
            } finally {
                PubFileStatusManager.delMovingStatus(fileInfo);
                if (targetDirInfo != null) {
                    // Long.valueOf makes the call resolve to the Long overload of delMovingStatus.
                    FileStatusManager.delMovingStatus(Long.valueOf(targetDirId));
                }
            }
        }
        return ResultMsg.success();
    }

    /**
     * 复制公共盘文件到另一个群组
     *
     * @param msgModel
     * @return
     */
    public ResultMsg pubCopyFileToPub(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        //群组id
        Long groupId = jsonData.optLong("groupId");
        //需要复制的文件id
        JSONArray movieFileIds = jsonData.getJSONArray("movieFileIds");
        //复制到指定的目录id
        long targetDirId = jsonData.optLong("targetId", 0L);
        //目标群组id
        long targetGroupId = jsonData.optLong("targetGroupId", 0L);

        //判断该用户是否有修改权限
        boolean hasAuth = pubGroupAuthDao.hasAuth(PubGroupAuthEnums.EDIT, userId, groupId);
        CumeAssertUtils.isTrue(hasAuth, ResultCode.PUB_GROUP_NO_AUTH_ERROR);
        //判断该用户是否有目标群组修改权限
        boolean hasTargetAuth = pubGroupAuthDao.hasAuth(PubGroupAuthEnums.EDIT, userId, targetGroupId);
        CumeAssertUtils.isTrue(hasTargetAuth, ResultCode.PUB_GROUP_NO_AUTH_ERROR);

        PubGroupEntity targetGroup = pubGroupDao.selectById(targetGroupId);
        CumeAssertUtils.notNull(targetGroup, "群组已经被删除", ResultCode.DATA_ERROR.getCode());
        CumeAssertUtils.isTrue(!movieFileIds.isEmpty(), ResultCode.DATA_ERROR);
        // Copies go to the target group's disk.
        Integer targetDiskKey = targetGroup.getDiskKey();

        PubFileInfoEntity targetDirInfo = null;
        // A nonzero target folder must belong to the target group, not to the source group.
        if (targetDirId != 0) {
            targetDirInfo = baseDao.selectById(targetDirId);
            CumeAssertUtils.notNull(targetDirInfo, "目标文件夹已删除", ResultCode.DATA_ERROR.getCode());
            CumeAssertUtils.isTrue(Objects.equals(targetDirInfo.getGroupId(), targetGroupId), "目标文件夹已删除", ResultCode.DATA_ERROR.getCode());
        }

        //源文件实体列表
        List<PubFileInfoEntity> srcFiles = new ArrayList<>(movieFileIds.length());
        for (Object idObj : movieFileIds) {
            Long fileId = Long.valueOf(idObj.toString());
            PubFileInfoEntity infoEntity = baseDao.selectById(fileId);
            if (infoEntity != null && Objects.equals(infoEntity.getGroupId(), groupId)) {
                srcFiles.add(infoEntity);
                continue;
            }
            log.error("method:movieFileToPub(): 文件已删除：fileId: {}", fileId);
        }

        for (PubFileInfoEntity fileInfo : srcFiles) {
            try {
                PubFileStatusManager.addMovingStatusIncludeSub(fileInfo);
                // The target folder is marked as moving without its subtree while each file is
                // copied, and released in finally.
                if (targetDirInfo != null) {
                    PubFileStatusManager.addMovingStatusExcludeSub(targetDirInfo.getId());
                }
                copyFileService.pubCopyFileToPub(fileInfo, targetDirId, targetDiskKey, userId, CopyType.COPY_PUB_TO_PUB, targetGroupId);
            } catch (Exception e) {
                log.error("method:moveCommonFile(): {}", e);
            } finally {
                PubFileStatusManager.delMovingStatus(fileInfo);
                if (targetDirInfo != null) {
                    PubFileStatusManager.delMovingStatus(targetDirInfo.getId(), false);
                }
            }
        }
        return ResultMsg.success();
    }

    /**
     * 外设文件复制到公共盘
     *
     * @param msgModel
     * @return
     */
    public ResultMsg copyPeripheralToPub(MsgModel msgModel) {
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        //复制到指定的目录id
        Long saveDirId = jsonData.optLong("saveDirId");
        Long groupId = jsonData.optLong("groupId");
        Integer dType = msgModel.getDtype();
        JSONArray fileNames = jsonData.optJSONArray("fileNames");
        boolean hasAuth = pubGroupAuthDao.hasAuth(PubGroupAuthEnums.EDIT, userId, groupId);
        CumeAssertUtils.isTrue(hasAuth, ResultCode.PUB_GROUP_NO_AUTH_ERROR);

        PubGroupEntity group = pubGroupDao.selectById(groupId);
        // The destination disk is found from the group's diskKey and must be mounted; its serial
        // is then passed on to copyFromOther.
        DeviceFileSysEntity fileSys = DiskInfoUtils.getFileSysByDiskKey(group.getDiskKey());
        CumeAssertUtils.notNull(fileSys, "磁盘未挂载成功", ResultCode.PARAM_ERROR.getCode());

        log.info("copyPeripheralToPub 准备复制数据: ");
        //返回提示信息
        ResultMsg resultMsg = copyFileService.copyFromOther(dType, fileNames, fileSys.getDiskSerial(), saveDirId, userId, CopyType.COPY_PERIPHERAL_TO_PUB, groupId);
        if (resultMsg != null) {
            return resultMsg;
        }
        return ResultMsg.success();
    }

    /**
     * 公共盘文件复制到外设
     *
     * @param msgModel
     * @return
     */
    public ResultMsg copyPubToPeripheral(MsgModel msgModel) {
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String saveDir = jsonData.optString("path");
        // The destination path is required and must belong to a mounted external device.
        CumeAssertUtils.notBlank(saveDir, ResultCode.DATA_ERROR.getInfo(), ResultCode.PARAM_ERROR.getCode());
        DeviceFileSysEntity fs = DiskInfoUtils.getOutDiskFileSysByPath(saveDir);
        CumeAssertUtils.notNull(fs, "外部设备不存在", ResultCode.DEVICE_NO_EXIST.getCode());
        // Choosing the device root redirects the copy into a per-user folder under it, named
        // <root>/<userName>的文件.
        if (StringUtils.isSamePath(saveDir, fs.getRootPath())) {
            saveDir = fs.getRootPath() + File.separator + user.getUserName() + "的文件";
        }
        // After any redirect, the final path must still lie inside the device root.
        CumeAssertUtils.isTrue(UsbService.isInsideRoot(saveDir, fs.getRootPath()), ResultCode.DATA_ERROR);
        JSONArray jsonArray = jsonData.optJSONArray("ids");
        CumeAssertUtils.isTrue(jsonArray != null && !jsonArray.isEmpty(), ResultCode.DATA_ERROR);
        //初始化目录
        FileUtils.initDirectory(saveDir);

        log.info("copyToPeripheral 准备复制数据: " + saveDir);
        //返回提示信息
        ResultMsg resultMsg = copyFileService.copyToOther(jsonArray, saveDir, user.getId(), CopyType.COPY_PUB_TO_PERIPHERAL);
        if (resultMsg != null) {
            return resultMsg;
        }
        return ResultMsg.success();
    }

    /**
     * Inserts a folder row and creates its storage directory. The real path comes from the group
     * disk and the current time, and realName is its last segment. A null or 0 parent gives root
     * prefixes of one separator; otherwise the parent's relative and ids paths are used. The saved
     * entity is returned, and callers read its id from it. The directory is created after the
     * save, and addInitInfo receives the saved entity.
     */
    public PubFileInfoEntity saveDir(Long groupId, String name, Long parentId, Long userId, Integer diskKey) {
        PubFileInfoEntity entity = new PubFileInfoEntity();
        entity.setGroupId(groupId);
        entity.setName(name);
        entity.setParentId(parentId);
        entity.setIsFile(0);
        entity.setDiskKey(diskKey);
        entity.setUserId(userId);
        entity.setDiskStatus(true);
        entity.setOriDateTime(System.currentTimeMillis());
        String realPath = storageFileUtils.getPubStorageDirPath(diskKey, System.currentTimeMillis());
        entity.setRealPath(realPath);
        entity.setRealName(FileNameUtil.getName(realPath));
        if (parentId != null && parentId != 0) {
            entity.setParentPath(dirFileInfoUtils.getRelativePathEndWithSeparator(parentId, FileCategoryEnums.PUBLIC));
            entity.setParentIdsPath(dirFileInfoUtils.getParentIdsPathEndWithSeparator(parentId, FileCategoryEnums.PUBLIC));
        } else {
            entity.setParentIdsPath(File.separator);
            entity.setParentPath(File.separator);
        }
        baseDao.save(entity);
        FileUtils.initDirectory(realPath);
        pubFilePathBackUtils.addInitInfo(entity);
        return entity;
    }
}
