/*
 * Manages a per-user recycle bin for files and directories: it pages through recycled records,
 * empties the bin, permanently removes chosen entries, moves live entries into the bin or
 * force-deletes them, and restores recycled entries under their old parent path. Every database
 * change goes through a BatchUpdateSqlBuilder of one SqlBuildType, with a parent condition for the
 * entry itself and, for directories (isFile == 0), a child condition that selects the subtree by
 * its ids path. Moves, deletes and restores set FileStatusManager's moving status before the SQL
 * runs and clear it in a finally block. Bulk delete and restore run on the shared
 * ThreadPoolManager pool while the request thread polls for up to
 * GlobalConstants.MOVE_FILE_CONNECT_WAIT_TIME.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.base.BaseService;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.components.FileStatusManager;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.files.common.AsyncFileDelManager;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.common.sqlbuilder.BatchUpdateSqlBuilder;
import alnenex.pub.modules.files.common.sqlbuilder.SqlBuildType;
import alnenex.pub.modules.files.dao.AlbumActionAttentionDao;
import alnenex.pub.modules.files.dao.AlbumRelationDao;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.DirInfoRecycleDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.dao.LabelRelationDao;
import alnenex.pub.modules.files.dao.ShareRelationDao;
import alnenex.pub.modules.files.entity.DirInfoEntity;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.entity.FileInfoRecycleEntity;
import alnenex.pub.modules.files.vo.FileNameModel;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * @Description 文件回收站
 */
@IocBean
public class FileInfoRecycleService extends BaseService<FileInfoRecycleDao, FileInfoRecycleEntity> {

    /**
     * Cast to the logback Logger, so the SLF4J binding at run time must be logback or class
     * initialisation fails with a ClassCastException.
     */
    private static final Logger logger = (Logger) LoggerFactory.getLogger(FileInfoRecycleService.class);

    @Inject
    private DirInfoRecycleDao dirInfoRecycleDao;

    @Inject
    private LabelRelationDao labelRelationDao;

    @Inject
    private ShareRelationDao shareRelationDao;

    @Inject
    private DirInfoService dirInfoService;

    @Inject
    private FileInfoDao fileInfoDao;

    @Inject
    private DirInfoDao dirInfoDao;

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private ShareRelationService shareRelationService;

    @Inject
    private LabelRelationService labelRelationService;

    @Inject
    private FileDecoderService fileDecoderService;

    @Inject
    private AlbumRelationDao albumRelationDao;

    @Inject
    private AlbumRelationService albumRelationService;

    @Inject
    private AlbumActionAttentionDao albumActionAttentionDao;

    /**
     * Nothing in this class assigns it; here it is only read by the start log line of
     * deleteRecycleTask.
     */
    public static boolean isRecycle = false;

    @Inject
    private AsyncFileDelManager asyncFIleDelManager;

    /**
     * Returns one page of the caller's recycled entries; optInt makes pageNo 0 when the request
     * leaves it out.
     */
    public ResultMsg getRecycleList(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int pageNo = jsonData.optInt("pageNo");
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);

        Long cnt = baseDao.getFileCount(userId);
        JSONObject json = new JSONObject();

        // An empty bin returns zeros and an empty list straight away, so no pager or offset query
        // is built.
        if (cnt == 0L) {
            json.put("totalPages", 0);
            json.put("pageNo", 0);
            json.put("fileNum", 0);
            json.put("listPath", new ArrayList<FileInfoRecycleEntity>());
            return ResultMsg.success(json);
        }
        Pager pager = baseDao.createPager(pageNo);
        pager.setRecordCount(cnt.intValue());
        json.put("totalPages", pager.getPageCount());

        int defaultSize = pager.getPageSize();
        // The row offset is pageNo * pageSize - pageSize, so pages are 1-based: with a page size
        // of 20, pageNo 3 reads 20 rows from offset 40, and pageNo 1 reads from offset 0.
        Long num = (long) (pageNo * defaultSize);

        List<Map> list = baseDao.getFilesByOffset(num.intValue() - defaultSize, defaultSize, userId);
        json.put("listPath", list);
        json.put("totalPages", pager.getPageCount());
        json.put("pageNo", pageNo);
        json.put("fileNum", cnt);
        return ResultMsg.success(json);
    }

    /**
     * Empties the caller's whole bin with one clearRecycle statement scoped only by userId, so no
     * per-entry ownership check is needed.
     */
    public ResultMsg cleanAll(MsgModel msgModel) {
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);

        BatchUpdateSqlBuilder sqlBuilder = BatchUpdateSqlBuilder
                .getInstance(SqlBuildType.clearRecycle);
        sqlBuilder.getParentCnd().setUserId(userId);
        sqlBuilder.execSql();
        return ResultMsg.success();
    }

    /**
     * Permanently removes the chosen recycled entries one by one; a missing or empty fileIds array
     * returns success without touching anything.
     */
    public ResultMsg delRecycleFile(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray fileIdArray = jsonData.optJSONArray("fileIds");
        List fileIds = fileIdArray == null ? null : fileIdArray.toList();
        if (fileIds == null || fileIds.isEmpty()) {
            return ResultMsg.success();
        }
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());

        for (Object fileId : fileIds) {
            // Each id is parsed from its string form, so numeric JSON values and numeric strings
            // both work; a non-numeric value throws NumberFormatException and the remaining ids
            // are not processed.
            Long id = new Long(fileId.toString());

            FileInfoRecycleEntity fileRecycle = baseDao.selectById(id);
            // Entries that are missing or owned by another user are skipped silently and still
            // count as success in the response.
            if (fileRecycle == null || !userId.equals(fileRecycle.getUserId())) {
                // 文件不存在
                continue;
            }

            BatchUpdateSqlBuilder sqlBuilder = BatchUpdateSqlBuilder
                    .getInstance(SqlBuildType.delRecycleFile);
            // For a directory the child condition matches descendants by the ids path ending in
            // the directory's own id plus separator, together with the directory's delTime.
            if (fileRecycle.getIsFile() == 0) {
                String idsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(fileRecycle.getParentIdsPath(), fileRecycle.getId());
                sqlBuilder.genChildCondition()
                        .setOldParentIdsPath(idsPath)
                        .setDelTime(fileRecycle.getDelTime());
            }

            // The parent condition targets the entry itself by id and its disk key.
            sqlBuilder.getParentCnd()
                    .setId(id)
                    .setOriDiskKey(fileRecycle.getDiskKey());

            sqlBuilder.execSql();
        }

        return ResultMsg.success();
    }

    /**
     * 恢复文件
     */
    public ResultMsg recoveryFiles(MsgModel msgModel) {

        // Restores the chosen recycled entries on a pool thread; errorList and successList are
        // shared with that task, which fills them through recoveryOneFile.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        final JSONArray fileIds = jsonData.optJSONArray("fileIds");

        JSONArray errorList = new JSONArray();
        JSONArray successList = new JSONArray();

        // A missing or empty fileIds array gives success with an empty data object.
        if (fileIds == null || fileIds.isEmpty()) {
            return ResultMsg.success(new JSONObject());
        }
        final Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        long start = System.currentTimeMillis();

        // 异步恢复文件
        Future<Boolean> result = ThreadPoolManager.threadPool.submit(() -> {

            logger.info("method:recoveryFiles(): 开始恢复文件--> {}", fileIds.toString());

            for (int i = 0; i < fileIds.length(); i++) {
                Long id = fileIds.getLong(i);
                FileInfoRecycleEntity owned = baseDao.selectById(id);
                // A record owned by another user is marked as an error here; a missing record
                // falls through, and recoveryOneFile reports it as an error itself.
                if (owned != null && !userId.equals(owned.getUserId())) {
                    FileUtils.handErrRes(errorList, id);
                    continue;
                }

                recoveryOneFile(id, errorList, successList);
            }

            logger.info("method:recoveryFiles(): 恢复文件完成-->{}", fileIds.toString());

            return true;
        });
        try {

            // Polls every 100 ms until the task ends or the wait time runs out; on timeout the
            // answer is FILE_RECOVERY_TIMEOUT while the task keeps running in the pool and goes on
            // restoring the rest.
            while (System.currentTimeMillis() - start < GlobalConstants.MOVE_FILE_CONNECT_WAIT_TIME) {
                if (result.isDone()) {
                    break;
                }
                Thread.sleep(100);
            }
            if (!result.isDone()) {
                return ResultMsg.message(ResultCode.FILE_RECOVERY_TIMEOUT);
            }
        } catch (Exception e) {
            logger.error("method:deleteDirOrFile(): 删除文件异常-->{}", e);
        }

        JSONObject data = new JSONObject();

        // Only non-empty lists are added, so a run with no errors returns just the success list.
        if (errorList.length() != 0) {
            data.put("error", errorList);
        }
        if (successList.length() != 0) {
            data.put("success", successList);
        }
        return ResultMsg.success(data);

    }


    /**
     * Moves live entries to the bin, or deletes them outright when isForce is true (default
     * false). Ids are screened on the request thread: one in moving status or owned by another
     * user goes to the error list, while an id with no record passes the screen and is only logged
     * later by delFile.
     */
    public ResultMsg deleteDirOrFile(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray fileIds = jsonData.optJSONArray("fileIds");
        Boolean isForce = jsonData.optBoolean("isForce", false);

        JSONArray errorList = new JSONArray();
        JSONArray successList = new JSONArray();

        List<Long> delList = null;
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        if (fileIds != null) {
            delList = new ArrayList<>(fileIds.length());

            for (int i = 0; i < fileIds.length(); i++) {
                Long id = fileIds.getLong(i);
                if (FileStatusManager.isMovingStatus(id)) {
                    // 文件正在移动，记为失败
                    FileUtils.handErrRes(errorList, id);
                    continue;
                }
                FileInfoEntity owned = fileInfoDao.selectById(id);
                if (owned != null && !userId.equals(owned.getUserId())) {
                    FileUtils.handErrRes(errorList, id);
                    continue;
                }

                FileUtils.handSuccessRes(successList, id, "", "");
                delList.add(id);

            }
        } else {
            // A missing fileIds array returns success at once, before any task is submitted.
            return ResultMsg.success();
        }
        long start = System.currentTimeMillis();
        // Copied into an effectively final local because the lambda cannot capture delList, which
        // is reassigned above.
        List<Long> finalDelList = delList;

        Future<Boolean> result = ThreadPoolManager.threadPool.submit(() -> {
            logger.info("method:deleteDirOrFile(): 开始删除文件--> {}", fileIds.toString());

            for (Long id : finalDelList) {

                delFile(id, isForce);
            }
            logger.info("method:deleteDirOrFile(): 删除文件完成--> {}", fileIds.toString());

            return true;
        });


        try {

            // Same 100 ms polling as recoveryFiles; on timeout the answer is FILE_DEL_TIMEOUT and
            // the pool task keeps deleting.
            while (System.currentTimeMillis() - start < GlobalConstants.MOVE_FILE_CONNECT_WAIT_TIME) {
                if (result.isDone()) {
                    break;
                }
                Thread.sleep(100);
            }
            if (!result.isDone()) {
                return ResultMsg.message(ResultCode.FILE_DEL_TIMEOUT);
            }
        } catch (Exception e) {
            logger.error("method:deleteDirOrFile(): 删除文件异常-->{}", e);
        }

        // Any screened-out id changes the answer by count alone: FILE_IS_MOVING when every id was
        // screened out, FILE_DEL_IS_MOVING_PART when only some were; the ownership screen counts
        // here as well as the moving one.
        if (delList.size() != fileIds.length()) {
            if (delList.size() == 0) {
                return ResultMsg.message(ResultCode.FILE_IS_MOVING);
            } else {
                return ResultMsg.message(ResultCode.FILE_DEL_IS_MOVING_PART);
            }

        }
        JSONObject data = new JSONObject();

        if (errorList.length() != 0) {
            data.put("error", errorList);
        }
        if (successList.length() != 0) {
            data.put("success", successList);
        }
        return ResultMsg.success();
    }

    /**
     * Dispatches one live entry by isForce, which must be non-null because it is unboxed in the
     * tests; a missing record is only logged.
     */
    public void  delFile(Long id, Boolean isForce) {

        FileInfoEntity fileInfo = fileInfoDao.selectById(id);
        if (fileInfo != null && isForce) {
            // 强制删除
            delForce(fileInfo);
        } else if (fileInfo != null && !isForce) {
            // 移动到回收站
            moveToRecycle(fileInfo);

        } else {
            logger.error("method:delFile(): 文件记录不存在--> fileId: {}", id);
        }

    }

    /**
     * Moves one entry, and for a directory its whole subtree, into the bin with delToRecycle SQL.
     */
    private void moveToRecycle(FileInfoEntity fileInfo) {

        Long id = fileInfo.getId();
        // Checked again because another request may have flagged the id after deleteDirOrFile
        // screened it.
        if (FileStatusManager.isMovingStatus(id)) {
            logger.error("method:moveToRecycle(): 文件正在移动-->fileId:{}", id);
            return;
        }

        try {
            // The whole subtree is flagged as moving before the SQL, and the finally block clears
            // it on every path, so a failed move leaves nothing locked.
            FileStatusManager.addMovingStatusIncludeSub(fileInfo);
            BatchUpdateSqlBuilder sqlBuilder = BatchUpdateSqlBuilder
                    .getInstance(SqlBuildType.delToRecycle);

            if (fileInfo.getIsFile() == 0) {
                // Old and new child ids paths are the same value, so descendants keep their ids
                // path and are selected by it.
                String oldIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(fileInfo.getParentIdsPath(), fileInfo.getId());
                sqlBuilder.genChildCondition()
                        .setOldParentIdsPath(oldIdsPath)
                        .setNewParentIdsPath(oldIdsPath);
            }

            sqlBuilder.getParentCnd()
                    .setId(fileInfo.getId())
                    .setOriDiskKey(fileInfo.getDiskKey());

            sqlBuilder.execSql();

        } catch (Exception e) {
            // The exception is logged at info level and swallowed; the caller of delFile sees no
            // failure.
            logger.info("method:moveToRecycle(): {}", e);
            return;
        } finally {
            FileStatusManager.delMovingStatus(fileInfo);
        }

    }

    /**
     * Deletes one live entry, and a directory's subtree, outright with delForce SQL, bypassing the
     * bin; an entry already in moving status is skipped without a log line.
     */
    private void delForce(FileInfoEntity fileInfo) {

        if (FileStatusManager.isMovingStatus(fileInfo.getId())) {
            // 文件正在移动，跳过
            return;
        }


        try {
            FileStatusManager.addMovingStatusIncludeSub(fileInfo);

            BatchUpdateSqlBuilder sqlBuilder = BatchUpdateSqlBuilder
                    .getInstance(SqlBuildType.delForce);
            if (fileInfo.getIsFile() == 0) {
                String oldSubParentIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(fileInfo.getParentIdsPath(), fileInfo.getId());
                // Unlike moveToRecycle, the child condition here also carries the disk key.
                sqlBuilder.genChildCondition()
                        .setOldParentIdsPath(oldSubParentIdsPath)
                        .setNewParentIdsPath(oldSubParentIdsPath)
                        .setOriDiskKey(fileInfo.getDiskKey());
            }

            sqlBuilder.getParentCnd()
                    .setId(fileInfo.getId())
                    .setOriDiskKey(fileInfo.getDiskKey());

            sqlBuilder.execSql();

        } catch (Exception e) {
            logger.error("method:delForce(): 强制删除文件错误-->{}", e.getMessage());
            return;
        } finally {
            FileStatusManager.delMovingStatus(fileInfo);
        }

    }


    /**
     * 恢复文件
     * @param id fileId
     * @param errorList 错误集合
     * @param successList 正确集合
     */
    public void recoveryOneFile(Long id, JSONArray errorList, JSONArray successList) {

        // Restores one recycled entry: rebuilds missing parent directories, picks the name to show
        // in the target folder, then rewrites the entry and, for a directory, its descendants'
        // paths in one recoveryFromRecycle statement. Every early return and the exception path
        // add the id to errorList; only a completed statement adds it to successList.
        logger.info("method:recoveryFiles(): 文件恢复开始-->fileId: {}", id);

        // Null or non-positive ids are rejected before any lookup or status check.
        if (id == null || id <= 0) {
            logger.error("method:recoveryOneFile(): 文件id异常-->{}", id);
            FileUtils.handErrRes(errorList, id);
            return;
        }

        // An entry that another operation is moving is reported as an error rather than waited
        // for.
        if (FileStatusManager.isMovingStatus(id)) {
            logger.error("method:recoveryOneFile(): 文件正在移动-->fileId:{}", id);
            FileUtils.handErrRes(errorList, id);
            return;
        }

        FileInfoRecycleEntity fileRecycle = baseDao.selectById(id);
        if (fileRecycle == null) {
            FileUtils.handErrRes(errorList, id);
            // 文件不存在
            return;
        }

        try {

            // 生成文件名
            Long userId = fileRecycle.getUserId();
            // Any non-zero safetyType counts as safety; the flag is passed on to name generation.
            boolean isSafety = fileRecycle.getSafetyType() != 0;
            String oldName = fileRecycle.getName();
            String oldParentIdsPath = fileRecycle.getParentIdsPath();
            // The original full path; genParentDir walks up from it to read each ancestor's name.
            String destPath = dirFileInfoUtils.concatPath(fileRecycle.getParentPath(), oldName);

            // 将父目录恢复位置
            genParentDir(fileRecycle, destPath);
            // 重新生成文件名
            Integer isFile = fileRecycle.getIsFile();
            // Must come after genParentDir, because that call replaces the entity's parentId with
            // the id of the found or created parent, and both this name lookup and the new ids
            // path use that id.
            FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(oldName, isFile, fileRecycle.getParentId(),
                    fileRecycle.getDiskKey(), userId, fileRecycle.getRealName(), isSafety);
            // oldName and newName are both put in the success entry, so a change of name is
            // visible to the caller.
            String newName = nameModel.getShowName();
            // The new ids path is built from the possibly replaced parentId in the PERSONAL
            // category, so it can differ from the stored oldParentIdsPath.
            String newParentIdsPath =
                            dirFileInfoUtils.getParentIdsPathEndWithSeparator(fileRecycle.getParentId(), FileCategoryEnums.PERSONAL);
            // 将改文件标记为移动中
            FileStatusManager.addMovingStatusIncludeSub(fileRecycle);

            // Moving status is set just above, after the name and parent work; an exception
            // anywhere in the try is still recorded as an error, and delMovingStatus runs in
            // finally.
            BatchUpdateSqlBuilder sqlBuilder = BatchUpdateSqlBuilder
                    .getInstance(SqlBuildType.recoveryFromRecycle);

            if (isFile == 0) {
                String newSubParentIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(newParentIdsPath, fileRecycle.getId());

                // Descendants get both path prefixes rewritten: with parent path /a and a show
                // name changed from docs to docs2, the prefix /a/docs/ becomes /a/docs2/, and
                // their ids path is rebuilt under the new parent ids path.
                String newSubParentPath = dirFileInfoUtils.concatPath(fileRecycle.getParentPath(), newName) + File.separator;
                String oldSubParentPath = dirFileInfoUtils.concatPath(fileRecycle.getParentPath(), oldName) + File.separator;

                // Descendants are found by the old ids path stored on the recycle record, together
                // with delTime.
                String oldSubParentIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(oldParentIdsPath, fileRecycle.getId());

                sqlBuilder.genChildCondition()
                        .setDelTime(fileRecycle.getDelTime())
                        .setOldParentIdsPath(oldSubParentIdsPath)
                        .setOldParentPath(oldSubParentPath)
                        .setNewParentPath(newSubParentPath)
                        .setNewParentIdsPath(newSubParentIdsPath);

            }

            // The parent condition renames the entry and moves it under the found or created
            // parentId and its new ids path.
            sqlBuilder.getParentCnd()
                    .setName(newName)
                    .setId(fileRecycle.getId())
                    .setParentId(fileRecycle.getParentId())
                    .setParentIdsPath(newParentIdsPath)
                    .setOriDiskKey(fileRecycle.getDiskKey());

            sqlBuilder.execSql();

            logger.info("method:recoveryFiles(): 文件恢复完成 -->id: {}", fileRecycle.getId());

            FileUtils.handSuccessRes(successList,fileRecycle.getId(), oldName, newName);

        } catch (Exception e) {
            // The exception is logged and the id is recorded as an error; the statement for this
            // id is not retried.
            logger.error("method:recoveryOneFile():文件恢复异常--> {}", e);
            FileUtils.handErrRes(errorList, id);
            return;
        } finally {
            FileStatusManager.delMovingStatus(fileRecycle);
        }

    }

    /**
     * Makes sure the chain of directories above a recycled entry exists, creating missing ones
     * through dirInfoService.saveDir, and stores the last found or created id as the entity's
     * parentId. An entry whose parentId is 0 sits at the root and is left unchanged.
     */
    public void genParentDir(FileInfoRecycleEntity fileRecycle, String destPath) {
        Long userId = fileRecycle.getUserId();

        if (fileRecycle.getParentId() == 0) {
            return;
        }
        // Worked example: if getRelativePathLevel returns 5, dirLevel is 4 and j runs 1 to 3,
        // reading the ancestor of destPath 3, 2 and then 1 levels up; the first pass starts from
        // parent id 0 and each later pass uses the previous directory's id.
        Integer dirLevel = dirFileInfoUtils.getRelativePathLevel(fileRecycle.getParentPath()) - 1;
        Long parentId = null;
        for (int j = 1; j < dirLevel; j++) {
            int level = j - 1;

            if (level == 0) {
                parentId = 0L;
            }
            String parent = FileUtil.getParent(destPath, dirLevel - j);

            String name = FileUtil.getName(parent);
            boolean isSafety = fileRecycle.getSafetyType() != 0;
            // A directory is reused when one with the same name, parent, user, disk key and safety
            // flag exists; otherwise it is created with the entry's safetyType and disk key.
            DirInfoEntity existDir = dirInfoDao
                    .selectByParams(name, parentId, userId, fileRecycle.getDiskKey(), isSafety);
            if (existDir == null) {
                Integer diskKey = fileRecycle.getDiskKey();
                existDir = dirInfoService
                        .saveDir(name, parentId, fileRecycle.getSafetyType(), 1, false, userId, diskKey);
                parentId = existDir.getId();
                logger.info("method:recoveryFiles(): 创建目录-->{}",
                        existDir.getParentPath() + File.separator + existDir.getName());
            } else {
                parentId = existDir.getId();
                logger.info("method:recoveryFiles(): 目录已存在-->{}",
                        existDir.getParentPath() + File.separator + existDir.getName());

            }
        }
        // When the loop never runs (dirLevel of 2 or less), parentId is still null and falls back
        // to 0, the root.
        if (parentId == null) {
            parentId = 0L;
        }

        fileRecycle.setParentId(parentId);

    }


    /**
     * Runs on the pool without waiting: removes from disk every path listed in the comma-separated
     * recycle_path property, each in its own try so one failure does not stop the rest, then
     * blanks the property.
     */
    public void deleteRecycleTask() {
        ThreadPoolManager.threadPool.execute(() -> {
            logger.info("开始删除回收站的文件 -->> " + isRecycle);
            String recyclePaths = PropertyHelper.getProperty("recycle_path");
            if (StrUtil.isNotBlank(recyclePaths)) {
                // Blank entries, such as after a trailing comma, are skipped; entries are not
                // trimmed, so a space after a comma stays part of the path.
                String[] splitArr = recyclePaths.split(",");
                if (splitArr != null && splitArr.length != 0) {
                    for (String path : splitArr) {
                        if (StrUtil.isNotBlank(path)) {
                            try {
                                File file = new File(path);
                                if (file.exists()) {
                                    // 回收站所有文件删除
                                    FileUtils.delQuietly(path);
                                }
                            } catch (Exception e) {
                                logger.error("method:deleteRecycleTask():删除回收文件夹错误 {}", e);
                            }
                        }
                    }
                }
            }
            // 删除回收文件后，清空配置数据
            PropertyHelper.updateProperties("recycle_path", "");
            // The property is blanked even if some deletions failed, so those paths are not
            // retried by a later run.
            logger.info("删除回收站的文件任务已完成 ^_^");
        });
    }


}
