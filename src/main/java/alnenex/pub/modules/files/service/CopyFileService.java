/*
 * Queues and runs file copy and move jobs between personal storage, public group storage, external
 * devices and SMB shares, with one worker per user. The public request methods walk the selected
 * files or directories, create target directory records at once, and turn every plain file into a
 * FileCpJobEntity. Each batch is stored through baseDao, appended to the user's in-memory queue in
 * jobsByUserId and handed to startCopyFilesNew. The per-user CopyFileJob kept in userJob drains
 * that queue, copies the bytes, writes the target database record and calls clearModel to drop the
 * finished row and queue entry. Cancellation goes through cancelAllTasksByUserId, which uses
 * removeHashSet and cannotDelate to stop the running copy and clean up its partial target file.
 */
package alnenex.pub.modules.files.service;

import alnenex.common.GlobalConstants;
import cn.hutool.core.collection.ConcurrentHashSet;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;

import com.google.common.collect.Lists;

import alnenex.common.base.BaseService;
import alnenex.common.components.IocBeanManager;
import alnenex.common.enums.ActionType;
import alnenex.common.enums.FileDecoderType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.DeviceInfoUtil;
import alnenex.pub.common.components.BaseFileInfoUtils;
import alnenex.pub.common.enums.CopyType;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.exception.RecursionInterruptException;
import alnenex.pub.common.utils.CumeAssertUtils;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.common.StorageFileUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileCpJobDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.entity.DirInfoEntity;
import alnenex.pub.modules.files.entity.FileCpJobEntity;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.entity.FileInfoRecycleEntity;
import alnenex.pub.modules.files.vo.FileNameModel;
import alnenex.pub.modules.files.vo.PIdDiskKeyModel;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.pubfile.dao.PubGroupDao;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;
import alnenex.pub.modules.pubfile.entity.PubFileInfoEntity;
import alnenex.pub.modules.pubfile.entity.PubGroupEntity;
import alnenex.pub.modules.pubfile.service.PubDirInfoService;
import alnenex.pub.modules.pubfile.service.PubFileInfoService;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hyperic.sigar.FileSystemUsage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
public class CopyFileService extends BaseService<FileCpJobDao, FileCpJobEntity> {

    private static final Logger log = LoggerFactory.getLogger(CopyFileService.class);

    @Inject
    private FileInfoDao fileInfoDao;

    @Inject
    private FileInfoService fileInfoService;

    @Inject
    private UserDao userDao;

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private DirInfoDao dirInfoDao;

    @Inject
    private DirInfoService dirInfoService;

    @Inject
    private StorageFileUtils storageFileUtils;

    @Inject
    private PubFileInfoDao pubFileInfoDao;

    @Inject
    private PubDirInfoService pubDirInfoService;

    @Inject
    private PubFileInfoService pubFileInfoService;

    @Inject
    private BaseFileInfoUtils baseFileInfoUtils;

    @Inject
    private PubGroupDao pubGroupDao;

    /**
     * 记录用户的所有未完成的拷贝任务
     */
    private ConcurrentHashMap<Long, CopyOnWriteArrayList<FileCpJobEntity>> jobsByUserId
            = new ConcurrentHashMap<>();

    /**
     * 记录用户的拷贝线程
     */
    private ConcurrentHashMap<Long, CopyFileJob> userJob
            = new ConcurrentHashMap<>();

    /**
     * Worker for one user's queue. It runs as a Runnable on ThreadPoolManager's pool rather than
     * being started as its own thread, and addUserJob resubmits the same instance once it has
     * stopped. curmodel holds the job being processed so that onCancel and cancelAllTasksByUserId
     * can reach its target file, type and uustr.
     */
    class CopyFileJob extends Thread {
        private Long userId;
        /**
         * Starts true, so an instance that is built but not yet submitted reads as stopped;
         * addUserJob sets it false just before submitting. It is set back to true when run returns
         * or onCancel runs, and is polled between jobs and inside movePersonToPub.
         */
        private boolean isRunStop = true;
        private FileCpJobEntity curmodel;

        public FileCpJobEntity getCurmodel() {
            return curmodel;
        }

        public CopyFileJob(Long userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            try {
                // Each pass of this outer loop takes a fresh iterator over the current queue, so
                // jobs appended by putInMap during a pass are picked up by the next pass. The loop
                // ends once the user's queue is missing or empty.
                while (!isRunStop){
                    if (jobsByUserId.get(userId) == null || jobsByUserId.get(userId).size() == 0){
                        break;
                    }
                    // A CopyOnWriteArrayList iterator works on a snapshot, so clearModel removing
                    // the current job from the list does not disturb this pass.
                    Iterator<FileCpJobEntity> iterator = jobsByUserId.get(userId).iterator();
                    while (iterator.hasNext() && !isRunStop) {
                        FileCpJobEntity fileCopyInfo = iterator.next();
                        curmodel = fileCopyInfo;
                        try {
                        // Free space is checked on the file system that holds the target's parent
                        // directory. The two types that write to a peripheral look it up in the
                        // external-disk data, all other types in the internal data, and an unknown
                        // file system drops the job.
                        File path = new File(fileCopyInfo.getTagFile()).getParentFile();
                        DeviceFileSysEntity sysEntity = null;
                        // 人员外设,公共盘外设
                        if (fileCopyInfo.getType() == CopyType.COPY_PERSON_TO_PERIPHERAL.getType()
                                || fileCopyInfo.getType() == CopyType.COPY_PUB_TO_PERIPHERAL.getType()) {
                            sysEntity = DiskInfoUtils.getOutDiskFileSysByPath(path.getAbsolutePath());
                        } else {
                            sysEntity = DiskInfoUtils.getFileSysByPath(path.getAbsolutePath());
                        }
                        if (sysEntity == null) {
                            clearModel(fileCopyInfo, userId);
                            continue;
                        }
                        FileSystemUsage fileSystemUsage = DeviceInfoUtil.getFileSystemUsage(sysEntity.getRootPath());
                        // 剩余空间不足 1G 时取消复制任务
                        if (fileSystemUsage != null && fileSystemUsage.getAvail() * 1024L - fileCopyInfo.getFileLen() - GlobalConstants.LIMIT_MOVE_AVAILABLE_SPACE_1GB < 0L) {
                            CopyFileService.log.error("method:run(): 文件储备空间小于1G，取消复制任务 userId:{}", userId);
                            copyFileErrorNoStorage(userId, true);
                            clearModel(fileCopyInfo, userId);
                            break;
                        }
                        // Taken once per job; the SMB/peripheral-to-person branch passes it as
                        // both the creation time and the modification time of the new record.
                        long timeStamp = System.currentTimeMillis();
                        BaseFileInfoEntity fileInfoEntity = null;
                        boolean isSuccess = false;
                        // Export branch. The target is a plain path outside the managed store, so
                        // any file already there is deleted first, and no database record is
                        // written after the copy.
                        if (fileCopyInfo.getType() == CopyType.COPY_PERSON_TO_PERIPHERAL.getType()
                                || fileCopyInfo.getType() == CopyType.COPY_PERSON_TO_SMB.getType()
                                || fileCopyInfo.getType() == CopyType.COPY_PUB_TO_PERIPHERAL.getType()
                        ) {
                            Long srcFileId = fileCopyInfo.getSrcFileId();
                            File fileTarge = new File(fileCopyInfo.getTagFile());
                            if (fileTarge.exists()){
                                fileTarge.delete();
                            }
                            // The source is looked up in the table that matches srcFileCategory,
                            // which lets personal and public sources share this branch.
                            BaseFileInfoEntity fileInfo = baseFileInfoUtils.selectById(srcFileId, FileCategoryEnums.getCategory(fileCopyInfo.getSrcFileCategory()));
                            if (fileInfo == null) {
                                log.error("CopyJob-源文件不存在！-->fileId:{}", srcFileId);
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            String srcFilePath = dirFileInfoUtils.getAbsolutePath(fileInfo);
                            File sourceFile = new File(srcFilePath);
                            if (!sourceFile.exists()) {
                                log.error("CopyJob-源文件不存在！--> path：{}", srcFilePath);
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            String tran_tagFile = fileCopyInfo.getTagFile();
                            log.info("开始复制文件" + tran_tagFile);
                            // The bytes are written through decoderFile with DECRYPTION, and the
                            // job's uustr is passed along. It is the same uustr that onCancel puts
                            // into removeHashSet while it waits for a running copy to respond.
                            isSuccess = FileUtils.decoderFile(srcFilePath, tran_tagFile, FileDecoderType.DECRYPTION, fileInfo.getOriDateTime(), fileInfo.getVideoTime(), curmodel.getUustr());
                            log.info("完成复制文件" + tran_tagFile);
                            // A failed export can leave a partial file, so the target is deleted
                            // (errors are only printed) and the job is dropped.
                            if (!isSuccess){
                                if(fileCopyInfo != null){
                                    try {
                                        new File(fileCopyInfo.getTagFile()).delete();
                                    }catch (Throwable e){
                                        e.printStackTrace();
                                    }
                                }
                                log.info("CopyJob 复制失败oldPath：" + fileCopyInfo.getSourceFile() + ", newPath:" + fileCopyInfo.getTagFile() + "  删除目标文件");
                                clearModel(fileCopyInfo, userId);
                            }
                        }
                        // Shared-file copy into the user's space. The record is saved only when
                        // the copy succeeded and the worker was not stopped in the meantime, so a
                        // cancelled copy leaves no database entry. The action type marks the
                        // record as a share copy.
                        if (fileCopyInfo.getType() == CopyType.COPY_PERSON_SHARE_TO_PERSON.getType()) {
                            Long fileId = fileCopyInfo.getSrcFileId();
                            FileInfoEntity fileInfo = dirInfoDao.selectById(fileId);
                            if (fileInfo == null) {
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }

                            isSuccess = FileUtils.nioCopy(new File(fileInfo.getRealPath()),
                                    new File(fileCopyInfo.getTagFile()), curmodel.getUustr());
                            if (isSuccess && !isRunStop) {
                                // The display name is resolved against the job's target directory
                                // and disk key before the record is saved under that name.
                                FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(fileInfo.getName(), 1,
                                        fileCopyInfo.getDirId(), fileCopyInfo.getDiskKey(), userId, null, false);
                                fileInfoEntity = fileInfoService.onlySaveFileInfo(fileInfo, fileCopyInfo.getDirId(),
                                        fileCopyInfo.getDiskKey(), fileCopyInfo.getTagFile(), nameModel.getShowName(),
                                        userId, fileCopyInfo.getDtype(), ActionType.SHARE_COPY_2_USER.getType());
                            }
                        }
                        // Same steps as the shared copy above, except that the record is saved
                        // with no action type.
                        if (fileCopyInfo.getType() == CopyType.COPY_PERSON_TO_PERSON.getType()) {
                            Long fileId = fileCopyInfo.getSrcFileId();
                            FileInfoEntity fileInfo = dirInfoDao.selectById(fileId);
                            if (fileInfo == null) {
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            isSuccess = FileUtils.nioCopy(new File(fileInfo.getRealPath()),
                                    new File(fileCopyInfo.getTagFile()), curmodel.getUustr());
                            if (isSuccess && !isRunStop) {
                                FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(fileInfo.getName(), 1,
                                        fileCopyInfo.getDirId(), fileCopyInfo.getDiskKey(), userId, null, false);
                                fileInfoEntity = fileInfoService.onlySaveFileInfo(fileInfo, fileCopyInfo.getDirId(),
                                        fileCopyInfo.getDiskKey(), fileCopyInfo.getTagFile(), nameModel.getShowName(),
                                        userId, fileCopyInfo.getDtype(), null);
                            }
                        }
                        // Import from SMB or a peripheral. Type code 1 selects the SAMBA action
                        // and any other type the EXTERNAL action.
                        if (fileCopyInfo.getType() == CopyType.COPY_SMB_TO_PERSON.getType()
                                || fileCopyInfo.getType() == CopyType.COPY_PERIPHERAL_TO_PERSON.getType()) { // 是外设或samba
                            Integer actionType = fileCopyInfo.getType() == 1 ? ActionType.SAMBA.getType() : ActionType.EXTERNAL.getType();
                            boolean isSafetyBox = false;
                            Long dirId = fileCopyInfo.getDirId();
                            Integer diskKey = fileCopyInfo.getDiskKey();
                            // When the target directory record exists, its disk key replaces the
                            // job's key and its safety type decides whether the file is filed as a
                            // safety-box entry. A missing directory puts the file at the root,
                            // with id 0.
                            FileInfoEntity dirInfo = dirInfoDao.selectById(dirId);
                            if (dirInfo != null) {
                                diskKey = dirInfo.getDiskKey();
                                isSafetyBox = dirInfo.getSafetyType() != 0;
                            } else {
                                dirId = 0L;
                            }

                            // The device file may have gone since the job was queued; such jobs
                            // are dropped without any copy.
                            File sourceFile = new File(fileCopyInfo.getSourceFile());
                            if (!sourceFile.exists()) {
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            // The name is resolved before copying, using the same dirId, disk key
                            // and safety flag that addFile receives afterwards.
                            FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(sourceFile.getName(), 1, dirId, diskKey, userId, null
                                    , isSafetyBox);
                            String tagFile = fileCopyInfo.getTagFile();
                            isSuccess = FileUtils.nioCopy(sourceFile, new File(tagFile), curmodel.getUustr());
                            if (isSuccess) {
                                // addFile gets timeStamp for both of its time arguments. The
                                // stored file name is the last element of tagFile, while the shown
                                // name comes from nameModel.
                                fileInfoEntity = fileInfoService.addFile(actionType, fileCopyInfo.getDtype(), CopyType.getSource(fileCopyInfo.getType()),
                                        false,
                                        null,
                                        timeStamp, timeStamp, true,
                                        userId, dirId, nameModel.getShowName(), isSafetyBox, diskKey, FileNameUtil.getName(tagFile), tagFile);
                            }
                            // Only logs the outcome; the job is removed at the end of the pass
                            // either way.
                            CopyFileService.log.info("method:run(): COPY_FROM_外设或samb---> 保存 {}", fileInfoEntity == null ? "失败" : "成功");
                        }
                        // Peripheral to public group. The group is checked before the copy and
                        // again after it. If the group was deleted during a long copy, the copied
                        // file is removed with delQuietly instead of being recorded.
                        if (fileCopyInfo.getType() == CopyType.COPY_PERIPHERAL_TO_PUB.getType()) { // 外设拷贝到公共盘
                            Integer actionType = ActionType.PUB_GROUP_FILE_ADD.getType();
                            Long dirId = fileCopyInfo.getDirId();
                            Integer diskKey = fileCopyInfo.getDiskKey();
                            // The target directory is read from the public table. When it is
                            // missing, dirId 0 puts the file at the group root and the job's own
                            // disk key is kept.
                            PubFileInfoEntity dirInfo = pubFileInfoDao.selectById(dirId);
                            if (dirInfo != null) {
                                diskKey = dirInfo.getDiskKey();
                            } else {
                                dirId = 0L;
                            }

                            File sourceFile = new File(fileCopyInfo.getSourceFile());
                            if (!sourceFile.exists()) {
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(sourceFile.getName(), 1, dirId, fileCopyInfo.getGroupId());
                            String tagFile = fileCopyInfo.getTagFile();
                            PubGroupEntity group = pubGroupDao.selectById(fileCopyInfo.getGroupId());
                            if (group == null) {
                                CopyFileService.log.error("method:run(): 目标公共群组已删除取消复制任务 COPY_PERIPHERAL_TO_PUB：groupId {}", fileCopyInfo.getGroupId());
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            isSuccess = FileUtils.nioCopy(sourceFile, new File(tagFile), curmodel.getUustr());
                            if (isSuccess) {
                                group = pubGroupDao.selectById(fileCopyInfo.getGroupId());
                                if (group == null) {
                                    CopyFileService.log.error("method:run(): 目标公共群组已删除取消复制任务 COPY_PERIPHERAL_TO_PUB：groupId {}", fileCopyInfo.getGroupId());
                                    FileUtils.delQuietly(tagFile);
                                } else {
                                    // The record's time is the device file's lastModified value,
                                    // and the stored path is the job's target.
                                    pubFileInfoService.saveEntityInfo(actionType, fileCopyInfo.getDtype(), CopyType.getSource(fileCopyInfo.getType()),
                                            sourceFile.lastModified(),
                                            userId, dirId, nameModel.getShowName(), diskKey, fileCopyInfo.getTagFile(), fileCopyInfo.getGroupId(),null);
                                }
                            }
                        }
                        // Personal to public copy. It uses the same before-and-after group check
                        // as the peripheral branch. The public record copies the source's size,
                        // length, video time, MD5, id and category.
                        if (fileCopyInfo.getType() == CopyType.COPY_PERSON_TO_PUB.getType()) {
                            BaseFileInfoEntity fileInfo = baseFileInfoUtils.selectById(fileCopyInfo.getSrcFileId(), FileCategoryEnums.getCategory(fileCopyInfo.getSrcFileCategory()));
                            if (fileInfo == null) {
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            PubGroupEntity group = pubGroupDao.selectById(fileCopyInfo.getGroupId());
                            if (group == null) {
                                CopyFileService.log.error("method:run(): 目标公共群组已删除取消复制任务COPY_PERSON_TO_PUB：groupId {}", fileCopyInfo.getGroupId());
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            isSuccess = FileUtils.nioCopy(new File(fileInfo.getRealPath()), new File(fileCopyInfo.getTagFile()), curmodel.getUustr());
                            if (isSuccess) {
                                group = pubGroupDao.selectById(fileCopyInfo.getGroupId());
                                if (group == null) {
                                    CopyFileService.log.error("method:run(): 目标公共群组已删除取消复制任务 COPY_PERSON_TO_PUB：groupId {}", fileCopyInfo.getGroupId());
                                    FileUtils.delQuietly(fileCopyInfo.getTagFile());
                                } else {
                                    FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(fileInfo.getName(), 1, fileCopyInfo.getDirId(), fileCopyInfo.getGroupId());
                                    pubFileInfoService.onlySaveEntityInfo(ActionType.PUB_GROUP_FILE_ADD.getType(), fileCopyInfo.getDtype(), CopyType.getSource(fileCopyInfo.getType()),
                                            fileInfo.getOriDateTime(),
                                            userId, fileCopyInfo.getDirId(), nameModel.getShowName(), fileCopyInfo.getDiskKey(), fileCopyInfo.getTagFile(), fileCopyInfo.getGroupId(),
                                            fileInfo.getSize(), fileInfo.getFileLen(), fileInfo.getVideoTime(), fileInfo.getFileMd5(), fileInfo.getId(), fileCopyInfo.getSrcFileCategory());
                                }
                            }
                        }
                        // Move from personal to public. Recycle-bin entries are skipped. A plain
                        // file is moved or copied to the target path, recorded in the group, and
                        // then its personal row and relations are deleted. A directory is rebuilt
                        // in the group entry by entry.
                        if (fileCopyInfo.getType() == CopyType.MOVE_PERSON_TO_PUB.getType()) {
                            BaseFileInfoEntity fileInfo = baseFileInfoUtils.selectById(fileCopyInfo.getSrcFileId(), FileCategoryEnums.getCategory(fileCopyInfo.getSrcFileCategory()));
                            if (fileInfo == null || fileInfo instanceof FileInfoRecycleEntity) {
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            PubGroupEntity group = pubGroupDao.selectById(fileCopyInfo.getGroupId());
                            if (group == null) {
                                CopyFileService.log.error("method:run(): 目标公共群组已删除取消复制任务 MOVE_PERSON_TO_PUB：groupId {}", fileCopyInfo.getGroupId());
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            if (fileInfo.getIsFile() == 1) {
                                // After the move the group is read again. If it was deleted
                                // meanwhile, the file is deleted at its new path and no public
                                // record is made.
                                FileUtils.moveOrCopy(new File(fileInfo.getRealPath()), new File(fileCopyInfo.getTagFile()));
                                group = pubGroupDao.selectById(fileCopyInfo.getGroupId());
                                if (group == null) {
                                    CopyFileService.log.error("method:run(): 目标公共群组已删除取消复制任务 MOVE_PERSON_TO_PUB：groupId {}", fileCopyInfo.getGroupId());
                                    FileUtils.delQuietly(fileCopyInfo.getTagFile());
                                } else{
                                    FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(fileInfo.getName(), fileInfo.getIsFile(), fileCopyInfo.getDirId(), fileCopyInfo.getGroupId());
                                    pubFileInfoService.onlySaveEntityInfo(ActionType.PUB_GROUP_FILE_ADD.getType(), fileCopyInfo.getDtype(), CopyType.getSource(fileCopyInfo.getType()),
                                            fileInfo.getOriDateTime(),
                                            userId, fileCopyInfo.getDirId(), nameModel.getShowName(), fileCopyInfo.getDiskKey(), fileCopyInfo.getTagFile(), fileCopyInfo.getGroupId(),
                                            fileInfo.getSize(), fileInfo.getFileLen(), fileInfo.getVideoTime(), fileInfo.getFileMd5(), fileInfo.getId(), fileCopyInfo.getSrcFileCategory());
                                    clearFileRelations(fileInfo.getId());
                                }
                            } else {
                                PubFileInfoEntity newDirInfo = null;
                                // handStatus records that the top public directory has already
                                // been created for this job. The first attempt creates it and
                                // persists status 1 through baseDao.update. A job reloaded by
                                // checkAlneNexAllCopyFilesUse after an interruption therefore
                                // looks up the existing directory by group, parent and name
                                // instead of creating a second one.
                                if (fileCopyInfo.getHandStatus() == null) {
                                    FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(fileInfo.getName(), fileInfo.getIsFile(),
                                            fileCopyInfo.getDirId(), fileCopyInfo.getGroupId());
                                    newDirInfo = pubDirInfoService.saveDir(fileCopyInfo.getGroupId(),
                                            nameModel.getShowName(), fileCopyInfo.getDirId(),
                                            fileInfo.getUserId(), fileCopyInfo.getDiskKey());
                                    fileCopyInfo.setHandStatus(1);
                                    baseDao.update(fileCopyInfo);
                                }else {
                                    newDirInfo = pubFileInfoDao.selectByParam(fileCopyInfo.getGroupId(),fileCopyInfo.getDirId(),fileInfo.getName());
                                }
                                // The direct children of the personal directory are moved one by
                                // one, and movePersonToPub recurses into subdirectories.
                                List<FileInfoEntity> subList = fileInfoDao.selectNextByParam(fileInfo.getUserId(),
                                        fileInfo.getId(), false);
                                if (!subList.isEmpty()) {
                                    try {
                                        for (FileInfoEntity e : subList) {
                                            movePersonToPub(e, fileCopyInfo.getGroupId(), newDirInfo.getId(), fileCopyInfo.getDiskKey(), fileCopyInfo.getDtype());
                                        }
                                    } catch (Exception e) {
                                        // RecursionInterruptException comes from movePersonToPub
                                        // when the group is gone or the worker has been stopped.
                                        // That exception, like any other failure, drops the job,
                                        // and continue skips the cleanup below, so the remaining
                                        // personal records of the directory stay.
                                        if (e instanceof RecursionInterruptException){
                                            CopyFileService.log.error("method:run():群组不存在，取消任务 groupId:{}",fileCopyInfo.getGroupId());
                                        }
                                        clearModel(fileCopyInfo, userId);
                                        continue;
                                    }
                                }
                            }
                            // The ids-path prefix of the moved entry is taken before
                            // clearFileRelations deletes the entry's own row.
                            String parentIdsPath = dirFileInfoUtils.getParentIdsPathEndWithSeparator(fileInfo.getId(), FileCategoryEnums.getCategory(fileInfo.getFileCategory()));
                            clearFileRelations(fileInfo.getId());
                            // Directories only: personal rows whose parent_ids_path starts with
                            // the prefix are deleted through delByIdsPath. The share, label and
                            // album relation rows are then deleted, selected through the same
                            // prefix.
                            if (fileInfo.getIsFile() == 0) {
                                fileInfoDao.delByIdsPath(parentIdsPath);
                                // The prefix is quoted and given a trailing % for a LIKE match, so
                                // a prefix P becomes 'P%' and matches every path below the
                                // directory.
                                Sql sql_4 = Sqls.create(" delete from file_share_relation where file_id in (select id from file_info where parent_ids_path like $keyValue ) ").setVar("keyValue", "'" + parentIdsPath + "%'");
                                Sql sql_5 = Sqls.create(" delete from file_label_relation where file_id in (select id from file_info where parent_ids_path like $keyValue ) ").setVar("keyValue", "'" + parentIdsPath + "%'");
                                Sql sql_6 = Sqls.create(" delete from album_relation where file_id in (select id from file_info where parent_ids_path like $keyValue ) ").setVar("keyValue", "'" + parentIdsPath + "%'");
                                ArrayList<Sql> list = Lists.newArrayList(sql_4, sql_5, sql_6);
                                // The null filter means execSQL only ever receives statements that
                                // were built.
                                Sql[] sqlArr = list.stream().filter(e -> e != null).toArray(Sql[]::new);
                                fileInfoDao.execSQL(sqlArr);
                            }
                        }
                        // Public to personal copy. The record is saved only when the copy
                        // succeeded, with the PUB_TO_PERSONAL_FILE_COPY action. No group check is
                        // made, because the target is personal space.
                        if (fileCopyInfo.getType() == CopyType.COPY_PUB_TO_PERSON.getType()) {
                            BaseFileInfoEntity fileInfo = baseFileInfoUtils.selectById(fileCopyInfo.getSrcFileId(), FileCategoryEnums.getCategory(fileCopyInfo.getSrcFileCategory()));
                            if (fileInfo == null) {
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            isSuccess = FileUtils.nioCopy(new File(fileInfo.getRealPath()), new File(fileCopyInfo.getTagFile()), curmodel.getUustr());
                            if (isSuccess) {
                                FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(fileInfo.getName(), 1, fileCopyInfo.getDirId(), fileCopyInfo.getDiskKey(), userId, null, false);
                                fileInfoService.onlySaveFileInfo(fileInfo, fileCopyInfo.getDirId(), fileCopyInfo.getDiskKey(), fileCopyInfo.getTagFile(), nameModel.getShowName(), userId, fileCopyInfo.getDtype(), ActionType.PUB_TO_PERSONAL_FILE_COPY.getType());
                            }
                        }
                        // Public to public copy. A group missing before the copy drops the job
                        // untouched; a group deleted during the copy makes the copied file be
                        // deleted instead of recorded.
                        if (fileCopyInfo.getType() == CopyType.COPY_PUB_TO_PUB.getType()) {
                            BaseFileInfoEntity fileInfo = baseFileInfoUtils.selectById(fileCopyInfo.getSrcFileId(), FileCategoryEnums.getCategory(fileCopyInfo.getSrcFileCategory()));
                            if (fileInfo == null) {
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            PubGroupEntity group = pubGroupDao.selectById(fileCopyInfo.getGroupId());
                            if (group == null) {
                                clearModel(fileCopyInfo, userId);
                                continue;
                            }
                            isSuccess = FileUtils.nioCopy(new File(fileInfo.getRealPath()), new File(fileCopyInfo.getTagFile()), curmodel.getUustr());
                            if (isSuccess) {
                                group = pubGroupDao.selectById(fileCopyInfo.getGroupId());
                                if (group == null) {
                                    FileUtils.delQuietly(fileCopyInfo.getTagFile());
                                } else {
                                    FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(fileInfo.getName(), 1, fileCopyInfo.getDirId(), fileCopyInfo.getGroupId());
                                    pubFileInfoService.onlySaveEntityInfo(ActionType.PUB_GROUP_FILE_ADD.getType(), fileCopyInfo.getDtype(), CopyType.getSource(fileCopyInfo.getType()),
                                            fileInfo.getOriDateTime(),
                                            userId, fileCopyInfo.getDirId(), nameModel.getShowName(), fileCopyInfo.getDiskKey(), fileCopyInfo.getTagFile(), fileCopyInfo.getGroupId(),
                                            fileInfo.getSize(), fileInfo.getFileLen(), fileInfo.getVideoTime(), fileInfo.getFileMd5(), fileInfo.getId(), fileCopyInfo.getSrcFileCategory());
                                }
                            }
                        }
                        // Every job that reaches this point is removed from the database and the
                        // queue, whatever its outcome, so failed copies are not retried. For a
                        // failed export, this second call finds nothing left to remove.
                        clearModel(fileCopyInfo, userId);
                        } catch (Exception ex) {
                            // An exception drops only the current job, and the pass moves on to
                            // the next one.
                            CopyFileService.log.error("method:run(): 复制任务异常 userId:{}", userId, ex);
                            clearModel(fileCopyInfo, userId);
                        }
                    }
                }

            } catch (Exception e) {
                // Failures outside the per-job catch end the run; the flag below is still set.
                e.printStackTrace();
            }
            // Marking the worker stopped after the loop lets addUserJob resubmit this same
            // instance when new jobs arrive.
            isRunStop = true;
        }

        /**
         * Moves one personal entry under a public parent, recursing through directories. Before
         * each entry it checks that the group still exists and the worker has not been stopped,
         * and throws RecursionInterruptException otherwise, so the run loop abandons the whole
         * move.
         */
        private void movePersonToPub(BaseFileInfoEntity fileInfo, Long groupId, Long parentId, Integer diskKey
                                     ,Integer dtype) {
            PubGroupEntity group = pubGroupDao.selectById(groupId);
            if (group == null) {
                CopyFileService.log.error("method:run(): 目标公共群组已删除取消复制任务 MOVE_PERSON_TO_PUB：groupId {}", groupId);
                throw new RecursionInterruptException();
            }
            if (isRunStop){
                CopyFileService.log.error("method:run(): 目标公共群组已删除取消复制任务 MOVE_PERSON_TO_PUB：groupId {}", groupId);
                throw new RecursionInterruptException();
            }
            if (fileInfo.getIsFile() == 0) {
                FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(fileInfo.getName(), fileInfo.getIsFile(), parentId, groupId);
                // The directory is created only when the generated public name equals its own
                // name. On a name clash, neither the directory nor its subtree is moved or
                // recorded here.
                if (nameModel.getShowName().equals(fileInfo.getName())) {
                    PubFileInfoEntity newDirInfo = pubDirInfoService.saveDir(groupId,
                            nameModel.getShowName(), parentId,
                            fileInfo.getUserId(), diskKey);
                    List<FileInfoEntity> subList = fileInfoDao.selectNextByParam(fileInfo.getUserId(),
                            fileInfo.getId(), false);
                    if (!subList.isEmpty()) {
                            for (FileInfoEntity e : subList) {
                                movePersonToPub(e, groupId, newDirInfo.getId(), diskKey, dtype);
                            }
                    }
                }
            } else {
                // Each file gets a fresh public storage path built from the disk key and the
                // original time, and moveOrCopy then relocates the bytes to it.
                String targetPath = storageFileUtils.getPubStoragePath(diskKey, fileInfo.getOriDateTime());
                FileUtils.moveOrCopy(new File(fileInfo.getRealPath()), new File(targetPath));

                if (group == null) {
                    CopyFileService.log.error("method:run(): 目标公共群组已删除取消复制任务 MOVE_PERSON_TO_PUB：groupId {}", groupId);
                    FileUtils.delQuietly(targetPath);
                    throw new RecursionInterruptException();
                }
                FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(fileInfo.getName(), fileInfo.getIsFile(), parentId, groupId);
                // As with directories, a file is recorded only when its name needs no change. The
                // public record keeps the source owner's user id, and the personal row and
                // relations are deleted afterwards.
                if (nameModel.getShowName().equals(fileInfo.getName())) {
                    pubFileInfoService.onlySaveEntityInfo(ActionType.PUB_GROUP_FILE_ADD.getType(), dtype, 11,
                            fileInfo.getOriDateTime(),
                            fileInfo.getUserId(), parentId, nameModel.getShowName(), diskKey, targetPath, groupId,
                            fileInfo.getSize(), fileInfo.getFileLen(), fileInfo.getVideoTime(), fileInfo.getFileMd5(), fileInfo.getId(), fileInfo.getFileCategory());
                    clearFileRelations(fileInfo.getId());
                }
            }
        }

        /**
         * Deletes the personal file_info row for the id and its share, label and album relation
         * rows. The relation deletes bind the id as a parameter and run through a DirInfoDao taken
         * from IocBeanManager.
         */
        private void clearFileRelations(Long fileId) {
            fileInfoDao.delete(fileId.longValue());
            Sql sql_1 = Sqls.create(" delete from file_share_relation where file_id=@id")
                    .setParam("id", fileId);
            Sql sql_2 = Sqls.create(" delete from file_label_relation where file_id=@id")
                    .setParam("id", fileId);
            Sql sql_3 = Sqls.create(" delete from album_relation where file_id=@id")
                    .setParam("id", fileId);
            ArrayList<Sql> list = Lists.newArrayList(sql_1, sql_2, sql_3);
            Sql[] sqlArr = list.stream().filter(e -> e != null).toArray(Sql[]::new);
            IocBeanManager.ioc.get(DirInfoDao.class).execSQL(sqlArr);
        }

        /**
         * Called by cancelAllTasksByUserId after the user's queue has been removed. It puts the
         * current job's uustr into removeHashSet and then deletes the partial target.
         */
        protected void onCancel() {
            if (curmodel != null) {
                try {
                    log.info("onCancel删除文件" + curmodel.getTagFile());
                    removeHashSet.add(curmodel.getUustr());
                    // 等待复制过程响应取消，最多 5 秒
                    for (int i = 0;i < 5 && removeHashSet.contains(curmodel.getUustr());i++){
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        }catch (Exception e){}
                    }
                    // After garbage collection is requested, the delete is attempted. A target
                    // that still exists afterwards is queued in cannotDelate for
                    // deleteFileCannotDelete.
                    System.gc();
                    File tagFile = new File(curmodel.getTagFile());
                    try {
                        FileUtil.del(curmodel.getTagFile());
                    } catch (Exception e) {
                        log.error("无法删除文件");
                    }
                    log.info("onCancel删除文件" + tagFile.exists());
                    if (tagFile.exists()) {
                        cannotDelate.add(curmodel.getTagFile());
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
            // The flag is set even without a current job. It also makes movePersonToPub throw at
            // its next check.
            isRunStop = true;
        }

        public boolean isRunStop() {
            return isRunStop;
        }
    }
    /**
     * uustr values of jobs being cancelled. The set is static, so any code holding a job's uustr
     * can see it. onCancel adds an entry and waits for it to be removed.
     */
    public static volatile ConcurrentHashSet<String> removeHashSet = new ConcurrentHashSet<>(10);

    /**
     * Target paths that onCancel could not delete. deleteFileCannotDelete retries them later.
     */
    public static ConcurrentHashSet<String> cannotDelate = new ConcurrentHashSet<>(10);

    /**
     * Does nothing when the set is empty. Otherwise it retries on the pool and drops a path once
     * its file no longer exists, whether it was just deleted or was already gone. Paths whose
     * delete still fails stay for the next call.
     */
    public void deleteFileCannotDelete() {
        if (cannotDelate.size() > 0) {
            // 启动一个线程检查并删除之前无法删除的文件
            ThreadPoolManager.threadPool.execute(
                    () -> {
                        for (String s: cannotDelate) {
                            File tagFile = new File(s);
                            if (tagFile.exists()) {
                                try{
                                    FileUtil.del(s);
                                    log.info("deleteFileCannotDelete删除文件" + s);
                                }catch (Exception e){
                                    log.error("删除文件失败",e);
                                }
                            }
                            if (!tagFile.exists()) {
                                // 删除成功，从HashSet中移除该文件路径
                                cannotDelate.remove(s);
                            }
                        }
                    }
            );
        }
    }

    /**
     * 清除复制列表
     */
    public ResultMsg cleanCopyFileLists(MsgModel msgModel) throws JSONException {
        // operationType 0 cancels copy jobs and 1 cancels move jobs, matching the operationType
        // that copyFileLists reports for each job; a missing field defaults to 0.
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int operationType = jsonData.optInt("operationType", 0);
        cancelAllTasksByUserId(userId, operationType);
        return ResultMsg.success();
    }

    /**
     * Synchronized on the service, so concurrent cancel requests do not interleave. Stored rows of
     * the chosen kind are deleted first. The worker is stopped only when its current job is of the
     * same kind; for example, cancelling copies while a move runs leaves the worker and its queue
     * alone. When the worker is stopped, the user's whole in-memory queue is discarded and
     * onCancel cleans up the partial target.
     */
    private synchronized void cancelAllTasksByUserId(Long userId, int operationType) {
        baseDao.deleteByUserId(userId, operationType);
        if (userJob.containsKey(userId)) {
            CopyFileJob copyJob = userJob.get(userId);
            if (operationType == 0 &&  copyJob.getCurmodel().getType() != CopyType.MOVE_PERSON_TO_PUB.getType()) {
                copyJob.isRunStop = true;
                userJob.remove(userId);
                jobsByUserId.remove(userId);
                copyJob.interrupt();
                copyJob.onCancel();
            }
            if (operationType == 1 &&  copyJob.getCurmodel().getType() == CopyType.MOVE_PERSON_TO_PUB.getType()) {
                copyJob.isRunStop = true;
                userJob.remove(userId);
                jobsByUserId.remove(userId);
                copyJob.interrupt();
                copyJob.onCancel();
            }

        }
    }

    private void copyFileErrorNoStorage(Long id, boolean isError) {
    }

    private boolean isCoypFileErrorNoStorage(String accessId) {
        return false;
    }

    /**
     * 复制列表
     */
    public ResultMsg copyFileLists(MsgModel msgModel) throws JSONException {
        // Returns one page of the user's pending jobs. With no rows, the reply reports one page,
        // page 1 and zero counts.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        int pageNo = jsonData.optInt("pageNo");
        int pageNum = jsonData.optInt("pageSize");
        String accessId = msgModel.getAccessId();
        JSONObject json = new JSONObject();
        long len = baseDao.countByUserId(userId);
        if (len == 0) {
            json.put("totalPages", 1);
            json.put("pageNo", 1);
            json.put("fileNum",0);
            json.put("mvfileNum",0);
            json.put("noStorage",isCoypFileErrorNoStorage(accessId));
            copyFileErrorNoStorage(userId, false);
            return ResultMsg.success(json);
        }
        // Pages round up: 25 jobs with pageSize 10 give ceil(2.5) = 3 pages.
        int totalPages = (int) Math.ceil((len + 0.0) / pageNum);
        json.put("totalPages", totalPages);
        json.put("pageNo", pageNo);
        // mvfileNum counts move jobs and fileNum the rest, so the two always add up to the total.
        long mvfileNum = baseDao.countMoveTaskByUserId(userId);
        json.put("mvfileNum",mvfileNum);
        json.put("fileNum",len - mvfileNum);
        Pager pager = baseDao.createPager(pageNo, pageNum);
        List<FileCpJobEntity> lists = baseDao.selectByUserId(userId, pager);
        JSONArray jsonArray = new JSONArray();
        int index = 0;
        for (FileCpJobEntity cpJob : lists) {
            JSONObject jsonObject = new JSONObject();
            // The shown name is the last element of the stored source path.
            String mSourceFilePath = cpJob.getSourceFile();
            File sfile = new File(mSourceFilePath);
            jsonObject.put("name", sfile.getName());
            jsonObject.put("isFile", true);
            jsonObject.put("fileMd5", cpJob.getMd5());
            jsonObject.put("type", cpJob.getType());
            jsonObject.put("isSameDisk", cpJob.isSameDisk());
            jsonObject.put("size", FileUtils.FormatFileSize(cpJob.getFileLen()));
            jsonObject.put("fileLen", cpJob.getFileLen());
            jsonObject.put("lastModified", cpJob.getLastModified());
            // The first row of page one is flagged as the job being processed.
            jsonObject.put("isCopy", pageNo == 1 && index == 0); // 第一页第一个文件在处理
            jsonObject.put("operationType",cpJob.getType() == CopyType.MOVE_PERSON_TO_PUB.getType() ? 1 : 0);
            File file = new File(cpJob.getTagFile());
            // Progress is the target's current size as a percentage of the expected length; for
            // example, 512 bytes written of 2048 gives 25. It is omitted when the target does not
            // exist yet or the expected length is 0.
            if (file.exists() && cpJob.getFileLen() > 0) {
                double per = Math.round(file.length() * 100L / cpJob.getFileLen());
                jsonObject.put("progress", per);
            }
            jsonArray.put(jsonObject);
            index++;
        }
        json.put("listPath", jsonArray);
        // Listing a non-empty page also resubmits the worker if it had stopped while rows remain.
        if (lists != null && lists.size() > 0){
            addUserJob(userId);
        }
        return ResultMsg.success(json);
    }

    /**
     * 载入所有用户未完成的复制任务并重新启动复制
     */
    public void checkAlneNexAllCopyFilesUse() {
        try {
            // For each user returned by queryList(1), all of that user's stored rows become the
            // in-memory queue, replacing any existing list, and a worker is started. A failure
            // stops the whole reload.
            List<UserEntity> userList = userDao.queryList(1);
            for (UserEntity userModel : userList) {
                List<FileCpJobEntity> lists = baseDao.selectByUserId(userModel.getId(), null);
                if (lists!=null&&lists.size() > 0){
                    CopyOnWriteArrayList<FileCpJobEntity> joblist = new CopyOnWriteArrayList<>();
                    joblist.addAll(lists);
                    jobsByUserId.put(userModel.getId(), joblist);
                    // 启动线程完成复制任务
                    startCopyFilesNew(userModel.getId());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Serialises startCopyFilesNew, so two batches for one user cannot both see no worker and
     * submit two.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * 删除已处理任务的记录，并将其从用户的任务队列中移除
     */
    private void clearModel(FileCpJobEntity oldModel, Long userId) {
        // Deletes the stored row by uustr, then removes the job from the in-memory list.
        if (oldModel != null) {
            baseDao.deleteByUustr(oldModel.getUustr());
        }
        CopyOnWriteArrayList<FileCpJobEntity> joblist = jobsByUserId.get(userId);
        if (joblist != null && joblist.size() > 0) {
            joblist.remove(oldModel);
            // putIfAbsent leaves an existing mapping unchanged, so the list already held in the
            // map stays registered.
            jobsByUserId.putIfAbsent(userId, joblist);
        }
    }


    /**
     * 复制到其他(samba/外设)
     */
    public ResultMsg copyToOther(JSONArray ids, String saveDir, Long userId, CopyType type) {
        // The walk, the database insert and the worker start all run on the pool, so this method
        // returns before any job exists. A failing id is printed and skipped, and the other ids
        // are still queued.
        int len = ids.length();
        ThreadPoolManager.threadPool.execute(
                () -> {
                    List<FileCpJobEntity> cplist = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        try {
                            copyToOtherFiles(cplist, saveDir, userId, true, type, ids.optLong(i));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (cplist.size() > 0) {
                        baseDao.addBatch(cplist);
                        putInMap(userId, cplist);
                        startCopyFilesNew(userId);
                    }
                }
        );
        return null;
    }

    /**
     * Takes the lock so that the check-and-submit in addUserJob runs for one caller at a time.
     */
    public void startCopyFilesNew(Long userId) {
        lock.lock();
        try {
            addUserJob(userId);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Personal sources are read for peripheral and SMB exports, public sources for peripheral
     * exports; any other type is only logged here.
     */
    private void copyToOtherFiles(List<FileCpJobEntity> cplist, String targetDir, Long userId, boolean isSameDisk, CopyType type, Long fileId) {
        log.info("copyToOther CopyType：{}", type);
        BaseFileInfoEntity fileInfoEntity = null;
        // 根据 CopyType 确定目录或文件信息
        switch (type) {
            case COPY_PERSON_TO_PERIPHERAL:
            case COPY_PERSON_TO_SMB:
                fileInfoEntity = baseFileInfoUtils.selectById(fileId,FileCategoryEnums.PERSONAL);
                break;
            case COPY_PUB_TO_PERIPHERAL:
                fileInfoEntity = baseFileInfoUtils.selectById(fileId,FileCategoryEnums.PUBLIC);
                break;
            default:
                log.error("method:copyToOtherFiles(): 参数异常--> {}",type);
                break;
        }
        boolean isFile = fileInfoEntity.getIsFile()!=0;

        String targetFilePath = dirFileInfoUtils.concatPath(targetDir, fileInfoEntity.getName());
        File target = new File(targetFilePath);
        // When the target name is already taken, genNewFileName supplies another name in the same
        // target directory.
        if (target.exists()) {
            String newName = dirFileInfoUtils.genNewFileName(targetDir, fileInfoEntity.getName(), 0, isFile);
            targetFilePath = dirFileInfoUtils.concatPath(targetDir, newName);
        }
        // Directories are created on the target at once, and their children are walked with the
        // new directory path as their targetDir.
        if (!isFile) {
            FileUtils.initDirectory(targetFilePath);
        }
        if (!isFile) {
            List<BaseFileInfoEntity> subFileList = null;
            // 根据 CopyType 查询子文件
            switch (type) {
                case COPY_PERSON_TO_PERIPHERAL:
                case COPY_PERSON_TO_SMB:
                    List<FileInfoEntity> sub = fileInfoDao.selectNextByParam(userId, fileInfoEntity.getId(),
                            false);
                    subFileList = sub.stream().map(e->(BaseFileInfoEntity)e).collect(Collectors.toList());
                    break;
                case COPY_PUB_TO_PERIPHERAL:
                    PubFileInfoEntity pubFileInfo = (PubFileInfoEntity) fileInfoEntity;
                    List<PubFileInfoEntity> subList = pubFileInfoDao.selectSubInfos(pubFileInfo.getGroupId(), pubFileInfo.getId());
                    subFileList= subList.stream().map(e->(BaseFileInfoEntity)e).collect(Collectors.toList());
                    break;
            }

            for (BaseFileInfoEntity sub : subFileList) {
                copyToOtherFiles(cplist, targetFilePath, userId, isSameDisk, type, sub.getId());
            }
        } else {
            // A plain file becomes a job from its absolute source path to the chosen target path,
            // carrying the source id and category for the worker's lookup.
            String sourcePath = dirFileInfoUtils.getAbsolutePath(fileInfoEntity);
            FileCpJobEntity model = new FileCpJobEntity(null, fileId, type.getType(), userId, isSameDisk,
                    sourcePath, targetFilePath, fileInfoEntity.getFileLen(), fileInfoEntity.getOriDateTime(), null);
            model.setSrcFileId(fileInfoEntity.getId());
            model.setSrcFileCategory(fileInfoEntity.getFileCategory());

            cplist.add(model);
        }
    }
    /**
     * Appends the batch to the user's list under the map's monitor; a newly created list is
     * registered with putIfAbsent.
     */
    private void putInMap(Long userId, List<FileCpJobEntity> models) {
        CopyOnWriteArrayList<FileCpJobEntity> joblist = jobsByUserId.get(userId);
        synchronized (jobsByUserId) {
            if (joblist == null) {
                joblist = new CopyOnWriteArrayList<>();
            }
            joblist.addAll(models);
            jobsByUserId.putIfAbsent(userId, joblist);
        }
    }

    /**
     * Creates and submits a worker when the user has none, and resubmits the existing one when it
     * has stopped. A running worker is left alone, because its next pass sees the new jobs.
     */
    private void addUserJob(Long userId) {
        if (userJob.get(userId) == null) {
            CopyFileJob job = new CopyFileJob(userId);
            job.isRunStop = false;
            userJob.put(userId, job);
            ThreadPoolManager.threadPool.execute(job);

        } else if (userJob.get(userId).isRunStop()) {
            userJob.get(userId).isRunStop = false;
            ThreadPoolManager.threadPool.execute(userJob.get(userId));
        }
    }


    /**
     * 复制文件
     */
    public ResultMsg copyFromOther(Integer dType, JSONArray fileNames, String diskSerial, Long targetDirId, Long userId, CopyType type, Long groupId) {
        // An empty or missing name list is rejected before any work is scheduled.
        if (fileNames == null || fileNames.length() == 0) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        Integer diskKey = null;
        switch (type) {
            case COPY_PERSON_TO_SMB:
            case COPY_PERSON_TO_PERIPHERAL:
            case COPY_SMB_TO_PERSON:
            case COPY_PERIPHERAL_TO_PERSON:
            case COPY_PERSON_SHARE_TO_PERSON:
                // For personal-side types, getPidDiskKey supplies the target parent and disk key,
                // and the user's store root on that disk is created if it is missing.
                PIdDiskKeyModel pidDiskKeyModel = dirFileInfoUtils.getPidDiskKey(targetDirId, diskSerial);
                diskKey = pidDiskKeyModel.getDiskKey();
                targetDirId = pidDiskKeyModel.getParentId();
                DeviceFileSysEntity fsInfo = DiskInfoUtils.getFileSysByDiskKey(pidDiskKeyModel.getDiskKey());
                String rootPath = fsInfo.getRootPath() + FileUtils.STORE + userId;
                File rootFile = new File(rootPath);
                if (!rootFile.exists()) {
                    FileUtils.initDirectory(rootPath);
                }
                break;
            case COPY_PERIPHERAL_TO_PUB:
                PubFileInfoEntity targetDirInfo = null;
                // A targetDirId of 0 means the group root, and the disk key is derived from the
                // serial through toOldHash. Otherwise the target directory must exist or
                // CumeAssertUtils fails with DATA_ERROR.
                if (targetDirId == 0L) {
                    diskKey = DiskInfoUtils.toOldHash(diskSerial);
                } else {
                    targetDirInfo = pubFileInfoDao.selectById(targetDirId);
                    CumeAssertUtils.notNull(targetDirInfo, "目标文件夹已删除", ResultCode.DATA_ERROR.getCode());
                    diskKey = targetDirInfo.getDiskKey();
                }
                break;
            default:
                log.error("method:copyFromOther(): 参数错误：{}", type);
                break;
        }

        // The lambda needs effectively final copies, because targetDirId and diskKey were
        // reassigned above.
        Long finalTargetDirId = targetDirId;
        Integer finalDiskKey = diskKey;
        // 只是解析文件夹的文件信息，而不直接cp文件
        ThreadPoolManager.threadPool.execute(
                () -> {
                    // Runs in the background, so success is returned before any job is stored.
                    // Paths that no longer exist are skipped.
                    List<FileCpJobEntity> cplist = new ArrayList<>();
                    int len = fileNames.length();
                    for (int i = 0; i < len; i++) {
                        File file = new File(fileNames.optString(i));
                        if (file.exists()) {
                            try {
                                copyFromOtherFiles(dType, cplist, file.getAbsolutePath(), finalTargetDirId, userId, false, type, finalDiskKey, groupId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (cplist.size() > 0) {
                        baseDao.addBatch(cplist);
                        putInMap(userId, cplist);
                        startCopyFilesNew(userId);
                    }
                }
        );
        return ResultMsg.success();
    }

    /**
     * Walks a local source path recursively. Each directory gets a personal or group directory
     * record straight away, and each plain file becomes a job whose parent is that new record's
     * id.
     */
    private void copyFromOtherFiles(Integer dtype, List<FileCpJobEntity> cplist, String sourcePath, Long parentId,
                                    Long userId, boolean isSameDisk, CopyType type, Integer diskKey, Long groupId) throws IOException {
        log.info("copyFromOther type：{}, sourcePath：{}", type.name(), sourcePath);
        File file = new File(sourcePath);
        if (!file.exists()) {
            log.info("copyFromOther-源文件路径不存在: " + sourcePath);
            return;
        }
        String targetName = file.getName();
        switch (type) {
            case COPY_PERSON_TO_SMB:
            case COPY_PERSON_TO_PERIPHERAL:
            case COPY_SMB_TO_PERSON:
            case COPY_PERIPHERAL_TO_PERSON:
            case COPY_PERSON_SHARE_TO_PERSON:
                if (file.isDirectory()) {
                    // In this branch file.isFile() is false, so the name is resolved as a
                    // directory.
                    FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(targetName, file.isFile() ? 1 : 0, parentId,
                            diskKey, userId, null, false);
                    // The listing stream is closed explicitly after forEach, and a checked
                    // IOException from a subdirectory is caught inside the lambda so the other
                    // entries still run.
                    Stream<Path> filePath = Files.list(Paths.get(file.getAbsolutePath()));
                    DirInfoEntity dirInfoEntity = dirInfoService.saveDir(nameModel.getShowName(), parentId, 0, 1, parentId == 0, userId, diskKey);

                    filePath.forEach(p -> {
                        // The child path is rebuilt from sourcePath and the entry name with double
                        // slashes collapsed: "/mnt/usb/" plus "/" plus "a.txt" gives
                        // "/mnt/usb/a.txt".
                        String itemOldPath = (sourcePath + File.separator + p.toFile().getName()).replace("//", "/");
                        File item = new File(itemOldPath);
                        if (item.exists()) {
                            log.info("method:copyFromOtherFiles(): 外部文件路径--> {}", itemOldPath);
                            if (item.isDirectory()) {
                                try {
                                    copyFromOtherFiles(dtype, cplist, itemOldPath, dirInfoEntity.getId(), userId, isSameDisk, type, diskKey, groupId);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The personal storage path is derived from the disk key, the user
                                // and the file's modification time.
                                String targetFilePath = storageFileUtils.getStoragePath(diskKey, userId, item.getAbsoluteFile().lastModified());
                                FileCpJobEntity model = new FileCpJobEntity(dtype, dirInfoEntity.getId(), type.getType(), userId, isSameDisk,
                                        itemOldPath, targetFilePath, item.length(), item.lastModified(), diskKey);
                                cplist.add(model);
                            }
                        }
                    });
                    filePath.close();
                } else {
                    String targetFilePath = storageFileUtils.getStoragePath(diskKey, userId, file.getAbsoluteFile().lastModified());
                    FileCpJobEntity model = new FileCpJobEntity(dtype, parentId, type.getType(), userId, isSameDisk,
                            sourcePath, targetFilePath, file.length(), file.lastModified(), diskKey);
                    cplist.add(model);
                }
                break;
            case COPY_PERIPHERAL_TO_PUB:
                if (file.isDirectory()) {
                    FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(targetName, 0, parentId, groupId);
                    // Same walk as the personal branch, but directories are created in the group
                    // through pubDirInfoService.
                    Stream<Path> filePath = Files.list(Paths.get(file.getAbsolutePath()));
                    PubFileInfoEntity dirInfoEntity = pubDirInfoService.saveDir(groupId, nameModel.getShowName(), parentId, userId, diskKey);
                    filePath.forEach(p -> {
                        String itemOldPath = (sourcePath + File.separator + p.toFile().getName()).replace("//", "/");
                        File item = new File(itemOldPath);
                        if (item.exists()) {
                            log.info("method:copyFromOtherFiles(): 外部文件路径--> {}", itemOldPath);
                            if (item.isDirectory()) {
                                try {
                                    copyFromOtherFiles(dtype, cplist, itemOldPath, dirInfoEntity.getId(), userId, isSameDisk, type, diskKey, groupId);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                String targetFilePath = storageFileUtils.getPubStoragePath(diskKey, file.lastModified());
                                FileCpJobEntity model = new FileCpJobEntity(dtype, dirInfoEntity.getId(), type.getType(), userId, isSameDisk,
                                        itemOldPath, targetFilePath, item.length(), item.lastModified(), diskKey);
                                // The group id is set on every job so that the worker can check
                                // the group before and after copying.
                                model.setGroupId(groupId);
                                cplist.add(model);
                            }
                        }
                    });
                    filePath.close();
                } else {
                    String targetFilePath = storageFileUtils.getPubStoragePath(diskKey, file.lastModified());
                    FileCpJobEntity model = new FileCpJobEntity(dtype, parentId, type.getType(), userId, isSameDisk,
                            sourcePath, targetFilePath, file.length(), file.lastModified(), diskKey);
                    model.setGroupId(groupId);
                    cplist.add(model);
                }
                break;
            default:
                log.error("method:copyFromOther(): 参数错误：{}", type);
                break;
        }

    }


    /**
     * Runs in the background and returns before any job exists. isShare chooses between the share
     * copy and the plain person copy, and a failing id is printed and skipped.
     */
    public ResultMsg copyUserToUser(JSONArray idsArray, Long userId, Long targetDirId, Integer diskKey, boolean isShare, Integer dtype) {
        int len = idsArray.length();
        ThreadPoolManager.threadPool.execute(
                () -> {
                    List<FileCpJobEntity> cplist = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        try {
                            FileInfoEntity fileInfo = fileInfoDao.selectById(idsArray.optLong(i));
                            copyUserToOtherUser(cplist, userId, true, isShare ? CopyType.COPY_PERSON_SHARE_TO_PERSON.getType()
                                    : CopyType.COPY_PERSON_TO_PERSON.getType(), fileInfo.getId(), targetDirId, diskKey, dtype);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (cplist.size() > 0) {
                        baseDao.addBatch(cplist);
                        putInMap(userId, cplist);
                        startCopyFilesNew(userId);
                    }
                }
        );
        return null;
    }

    /**
     * 人员文件拷贝或移动到公共盘
     */
    public void personToPub(Long userId, FileInfoEntity fileInfo, Long groupId,
                            long targetDirId, Integer targetDiskKey, CopyType copyType, Integer dtype) {
        // The walk runs synchronously in the caller's thread; only the byte copying is left to the
        // worker.
        List<FileCpJobEntity> cplist = new ArrayList<>();
        if (copyType == CopyType.COPY_PERSON_TO_PUB) {
            handCopyPersonToPub(fileInfo, groupId, targetDirId, targetDiskKey, copyType, cplist, dtype);
            if (cplist.size() > 0) {
                baseDao.addBatch(cplist);
                putInMap(userId, cplist);
                startCopyFilesNew(userId);
            }
        }
        if (copyType == CopyType.MOVE_PERSON_TO_PUB) {
            handMovePersonToPub(fileInfo, groupId, targetDirId, targetDiskKey, copyType, cplist,dtype);
            if (cplist.size() > 0) {
                baseDao.addBatch(cplist);
                putInMap(userId, cplist);
                startCopyFilesNew(userId);
            }
        }
    }

    private void handMovePersonToPub(FileInfoEntity fileInfo, Long groupId,
                                     long targetDirId, Integer targetDiskKey,
                                     CopyType copyType, List<FileCpJobEntity> cplist,Integer dtype) {
        // isSameDisk compares the source and target disk keys; it is stored on each job and
        // reported by copyFileLists.
        boolean isSameDisk = fileInfo.getDiskKey().equals(targetDiskKey);
        // A directory move becomes a single job with length 0 and a public storage directory path
        // as its target. The worker's move branch rebuilds the tree from the source id.
        if (fileInfo.getIsFile() == 0) {
            String sourcePath = dirFileInfoUtils.getAbsolutePath(fileInfo);
            String tagFile = storageFileUtils.getPubStorageDirPath(targetDiskKey, fileInfo.getOriDateTime());
            FileCpJobEntity model = new FileCpJobEntity(null, targetDirId, copyType.getType(), fileInfo.getUserId(),
                    isSameDisk, sourcePath, tagFile, 0L, fileInfo.getOriDateTime(), targetDiskKey);
            model.setSrcFileId(fileInfo.getId());
            model.setSrcFileCategory(fileInfo.getFileCategory());
            model.setGroupId(groupId);
            model.setMd5(fileInfo.getFileMd5());
            model.setDtype(dtype);
            cplist.add(model);
        } else {
            String sourcePath = dirFileInfoUtils.getAbsolutePath(fileInfo);
            File sourceFile = new File(sourcePath);
            // A plain file whose bytes are missing on disk is skipped without a job.
            if (sourceFile.exists()) {
                String tagFile = storageFileUtils.getPubStoragePath(targetDiskKey, fileInfo.getOriDateTime());
                FileCpJobEntity model = new FileCpJobEntity(null, targetDirId, copyType.getType(), fileInfo.getUserId(),
                        isSameDisk, sourcePath, tagFile, fileInfo.getFileLen(), fileInfo.getOriDateTime(), targetDiskKey);
                model.setSrcFileId(fileInfo.getId());
                model.setSrcFileCategory(fileInfo.getFileCategory());
                model.setGroupId(groupId);
                model.setMd5(fileInfo.getFileMd5());
                model.setDtype(dtype);
                cplist.add(model);
            }
        }
    }

    private void handCopyPersonToPub(FileInfoEntity fileInfo, Long groupId,
                                     long targetDirId, Integer targetDiskKey,
                                     CopyType copyType, List<FileCpJobEntity> cplist,Integer dtype) {
        boolean isSameDisk = fileInfo.getDiskKey().equals(targetDiskKey);
        // For a copy, the directory is created in the group now, and its children are read with
        // the source's safety flag. A move of an empty directory deletes the source row instead of
        // recursing.
        if (fileInfo.getIsFile() == 0) {
            FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(fileInfo.getName(), fileInfo.getIsFile(), targetDirId, groupId);
            PubFileInfoEntity dirInfoEntity = pubDirInfoService.saveDir(groupId, nameModel.getShowName(), targetDirId,
                    fileInfo.getUserId(), targetDiskKey);
            boolean isSafety = fileInfo.getSafetyType() != 0;
            List<FileInfoEntity> subList = fileInfoDao.selectNextByParam(fileInfo.getUserId(),
                    fileInfo.getId(), isSafety);
            if (subList.isEmpty() && copyType == CopyType.MOVE_PERSON_TO_PUB) {
                fileInfoDao.delete(fileInfo.getId().longValue());
            } else {
                for (FileInfoEntity subInfo : subList) {
                    handCopyPersonToPub(subInfo, groupId, dirInfoEntity.getId(), targetDiskKey, copyType, cplist,dtype);
                }
            }

        } else {
            String sourcePath = dirFileInfoUtils.getAbsolutePath(fileInfo);
            File sourceFile = new File(sourcePath);
            // Only files present on disk get a job; the job carries the target group, category and
            // MD5 for the worker's record.
            if (sourceFile.exists()) {
                String tagFile = storageFileUtils.getPubStoragePath(targetDiskKey, fileInfo.getOriDateTime());
                FileCpJobEntity model = new FileCpJobEntity(null, targetDirId, copyType.getType(), fileInfo.getUserId(),
                        isSameDisk, sourcePath, tagFile, fileInfo.getFileLen(), fileInfo.getOriDateTime(), targetDiskKey);
                model.setSrcFileId(fileInfo.getId());
                model.setSrcFileCategory(fileInfo.getFileCategory());
                model.setGroupId(groupId);
                model.setDtype(dtype);
                model.setMd5(fileInfo.getFileMd5());
                cplist.add(model);
            }
        }
    }

    /**
     * 公共盘文件复制到个人空间
     */
    public void copyPubToPerson(PubFileInfoEntity fileInfo, long targetDirId, Integer targetDiskKey,
                                Long userId, CopyType copyPubToPerson, Integer dtype) {
        List<FileCpJobEntity> cplist = new ArrayList<>();
        handCopyPubToPerson(fileInfo, userId, targetDirId, targetDiskKey, copyPubToPerson, cplist, dtype);
        if (cplist.size() > 0){
            baseDao.addBatch(cplist);
            putInMap(userId, cplist);
            startCopyFilesNew(userId);
        }
    }

    private void handCopyPubToPerson(PubFileInfoEntity fileInfo, Long userId, long targetDirId, Integer targetDiskKey,
                                     CopyType copyType, List<FileCpJobEntity> cplist,Integer dtype) {
        // Public directories are recreated in the user's space now, and their children are read
        // from the source group and recursed into under the new directory id.
        boolean isSameDisk = fileInfo.getDiskKey().equals(targetDiskKey);
        if (fileInfo.getIsFile() == 0) {
            FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(fileInfo.getName(), 0, targetDirId,
                    targetDiskKey, userId, null, false);
            DirInfoEntity dirInfoEntity = dirInfoService.saveDir(nameModel.getShowName(), targetDirId, 0, 1,
                    targetDirId == 0, userId, targetDiskKey);
            List<PubFileInfoEntity> subList = pubFileInfoDao.selectSubInfos(fileInfo.getGroupId(), fileInfo.getId());
            for (PubFileInfoEntity subInfo : subList) {
                handCopyPubToPerson(subInfo, userId, dirInfoEntity.getId(), targetDiskKey, copyType, cplist, dtype);
            }
        } else {
            String sourcePath = dirFileInfoUtils.getAbsolutePath(fileInfo);
            File sourceFile = new File(sourcePath);
            if (sourceFile.exists()) {
                String tagFile = storageFileUtils.getStoragePath(targetDiskKey, userId, fileInfo.getOriDateTime());
                FileCpJobEntity model = new FileCpJobEntity(null, targetDirId, copyType.getType(), fileInfo.getUserId(),
                        isSameDisk, sourcePath, tagFile, fileInfo.getFileLen(), fileInfo.getOriDateTime(), targetDiskKey);
                model.setSrcFileId(fileInfo.getId());
                model.setSrcFileCategory(fileInfo.getFileCategory());
                model.setMd5(fileInfo.getFileMd5());
                // The constructor received the source owner's id; setUserId replaces it with the
                // requesting user, so the row and its later deleteByUserId and countByUserId
                // belong to that user.
                model.setUserId(userId);
                model.setDtype(dtype);
                cplist.add(model);
            }
        }
    }


    /**
     * 公共盘文件复制到公共盘
     */
    public void pubCopyFileToPub(PubFileInfoEntity fileInfo, long targetDirId, Integer targetDiskKey,
                                 Long userId, CopyType copyType, Long tarGroupId) {
        List<FileCpJobEntity> cplist = new ArrayList<>();
        handPubCopyFileToPub(fileInfo, userId, targetDirId, targetDiskKey, copyType, cplist, tarGroupId);
        if (cplist.size() > 0) {
            baseDao.addBatch(cplist);
            putInMap(userId, cplist);
            startCopyFilesNew(userId);
        }
    }


    private void handPubCopyFileToPub(PubFileInfoEntity fileInfo, Long userId, long targetDirId, Integer targetDiskKey,
                                      CopyType copyType, List<FileCpJobEntity> cplist, Long tarGroupId) {
        // Children are read from the source group, while the new directories and jobs are placed
        // in tarGroupId.
        boolean isSameDisk = fileInfo.getDiskKey().equals(targetDiskKey);
        if (fileInfo.getIsFile() == 0) {
            FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(fileInfo.getName(), fileInfo.getIsFile(), targetDirId, tarGroupId);
            PubFileInfoEntity dirInfoEntity = pubDirInfoService.saveDir(tarGroupId, nameModel.getShowName(), targetDirId,
                    userId, targetDiskKey);

            List<PubFileInfoEntity> subList = pubFileInfoDao.selectSubInfos(fileInfo.getGroupId(), fileInfo.getId());
            for (PubFileInfoEntity subInfo : subList) {
                handPubCopyFileToPub(subInfo, userId, dirInfoEntity.getId(), targetDiskKey, copyType, cplist, tarGroupId);
            }
        } else {
            String sourcePath = dirFileInfoUtils.getAbsolutePath(fileInfo);
            File sourceFile = new File(sourcePath);
            if (sourceFile.exists()) {
                String tagFile = storageFileUtils.getPubStoragePath(targetDiskKey, fileInfo.getOriDateTime());
                FileCpJobEntity model = new FileCpJobEntity(null, targetDirId, copyType.getType(), userId,
                        isSameDisk, sourcePath, tagFile, fileInfo.getFileLen(), fileInfo.getOriDateTime(), targetDiskKey);
                model.setSrcFileId(fileInfo.getId());
                model.setGroupId(tarGroupId);
                model.setSrcFileCategory(fileInfo.getFileCategory());
                model.setMd5(fileInfo.getFileMd5());
                cplist.add(model);
            }
        }
    }

    /**
     * The directory name is resolved with the source owner's id, but the directory is saved under
     * the requesting user. Children are read without a user filter, using the parent's safety
     * flag, and files missing on disk are skipped silently.
     */
    private void copyUserToOtherUser(List<FileCpJobEntity> cplist, Long userId, boolean isSameDisk, int type, Long fileId,
                                     Long targetDirId, Integer diskKey, Integer dtype) {
        log.info("copyUserToOtherUser CopyType：{}", type);
        FileInfoEntity fileInfoEntity = dirInfoDao.selectById(fileId);
        boolean isFile = fileInfoEntity.getIsFile() != 0;
        boolean isSafety = fileInfoEntity.getSafetyType() != 0;
        if (!isFile) {
            FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(fileInfoEntity.getName(), 0, targetDirId,
                    diskKey, fileInfoEntity.getUserId(), null, false);
            DirInfoEntity dirInfoEntity = dirInfoService.saveDir(nameModel.getShowName(), targetDirId, 0, 1,
                    targetDirId == 0, userId, diskKey);

            List<FileInfoEntity> subFileList = fileInfoDao.selectNextByParam(null,
                    fileInfoEntity.getId(), isSafety);
            for (FileInfoEntity sub : subFileList) {
                copyUserToOtherUser(cplist, userId, isSameDisk, type, sub.getId(), dirInfoEntity.getId(), diskKey, dtype);
            }
        } else {
            String sourcePath = dirFileInfoUtils.getAbsolutePath(fileInfoEntity);
            File sourceFile = new File(sourcePath);
            if (!sourceFile.exists()) {
                return;
            }
            // The target storage path is built from the requesting user's id, the disk key and the
            // original time, and the job keeps the source MD5.
            String targetFile = storageFileUtils.getStoragePath(diskKey, userId, fileInfoEntity.getOriDateTime());
            FileCpJobEntity model = new FileCpJobEntity(null, targetDirId, type, userId, isSameDisk,
                    sourcePath, targetFile, fileInfoEntity.getFileLen(), fileInfoEntity.getOriDateTime(), diskKey);
            model.setSrcFileId(fileInfoEntity.getId());
            model.setMd5(fileInfoEntity.getFileMd5());
            model.setDtype(dtype);
            cplist.add(model);
        }
    }

}
