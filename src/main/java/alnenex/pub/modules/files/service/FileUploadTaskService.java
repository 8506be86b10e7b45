/*
 * Creates, resumes, completes, cancels and expires file upload tasks. Each task is keyed by a task
 * id and backed by a database record plus a temporary file under an upload directory on the target
 * storage. createUploadTask validates the request with validUploadParams, checks the user's upload
 * permission and quota, and resolves destination and temporary paths through getDestPath. It then
 * inserts or updates the task record and tells the client the byte offset to resume from. When the
 * temporary file already has the full size, handleTmpFileCompleted writes the personal or public
 * file record on the shared thread pool and removes the task. The no-argument deleteUploadTask
 * sweeps the upload directory of each known file system for entries older than deleteTimer and
 * drops the task records with the same names.
 */
package alnenex.pub.modules.files.service;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.google.gson.Gson;

import alnenex.common.GlobalConstants;
import alnenex.common.base.BaseService;
import alnenex.common.enums.ActionType;
import alnenex.common.enums.CountDataType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.DateUtils;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.enums.PubGroupAuthEnums;
import alnenex.pub.common.utils.CumeAssertUtils;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.device.service.StatisticService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileUploadTaskDao;
import alnenex.pub.modules.files.entity.DirInfoEntity;
import alnenex.pub.modules.files.entity.FileUploadTaskEntity;
import alnenex.pub.modules.pubfile.dao.PubGroupAuthDao;
import alnenex.pub.modules.pubfile.dao.PubGroupDao;
import alnenex.pub.modules.pubfile.entity.PubGroupEntity;
import alnenex.pub.modules.pubfile.service.PubFileInfoService;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;
import alnenex.pub.vo.PathDTO;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
public class FileUploadTaskService extends BaseService<FileUploadTaskDao, FileUploadTaskEntity> {

    private static final Logger log = LoggerFactory.getLogger(FileUploadTaskService.class);

    private static final Logger logger = LoggerFactory.getLogger(FileUploadTaskService.class);
    @Inject
    private FileInfoService fileInfoService;
    @Inject
    private DirInfoService dirInfoService;
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;
    @Inject
    private DirInfoDao dirInfoDao;

    @Inject
    private PubFileInfoService pubFileInfoService;

    @Inject
    private PubGroupDao pubGroupDao;

    @Inject
    private PubGroupAuthDao pubGroupAuthDao;

    @Inject
    private UserDao userDao;

    //默认24小时删除 可外部修改
    public static long deleteTimer = 24 * 60 * 60 * 1000;

    @Inject
    private DeviceFileSysService deviceFileSysService;

    /**
     * Parses recData into a task entity and returns a result whose data is the same JSON, extended
     * with taskId, the resume offset (under both file_start and fileStart), fileSize and an
     * encoded callback value. Validation, permission and quota failures return early. Any other
     * exception is logged and answered with a generic failure.
     */
    public ResultMsg createUploadTask(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        FileUploadTaskEntity fileTask = new Gson().fromJson(jsonData.toString(), FileUploadTaskEntity.class);
        String accessId = msgModel.getAccessId();
        fileTask.setAccessId(accessId);
        fileTask.setDtype(msgModel.getDtype());
        // A dirId of -1 is the only negative value validUploadParams accepts for personal uploads;
        // getDestPath sends it to the client-named backup folder.
        if (fileTask.getDirId() == -1) {
            fileTask.setFileId(-1L);
        }

        // 合法性校验
        ResultMsg<Object> validError = validUploadParams(fileTask);
        if (validError != null) {
            return validError;
        }
        //读取用户
        UserEntity userEntity = userDao.selectByAccessId(accessId, true);
        if (null != userEntity) {
            // Users with upload permission 2 may only upload to public space (uploadType 1).
            if (userEntity.getUploadPermission() == 2) {
                if (fileTask.getUploadType() != 1) {
                    return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
                }
            }

            // Quota applies only with permission 1 and a positive limitCapacity, counted in units
            // of FileUtils.GB. With limitCapacity 2, a fileSum plus fileSize of exactly 2*GB
            // passes, and one byte more is rejected, because the test is a strict less-than.
            if ((userEntity.getUploadPermission() == 1) && (userEntity.getLimitCapacity() > 0 && userEntity.getLimitCapacity() * FileUtils.GB < userEntity.getFileSum() + fileTask.getFileSize())) {
                //判断用户容量
                return ResultMsg.message(ResultCode.DEVICE_NO_SPACE);
            }
        }
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        try {
            // A dateTaken at or below CORRECT_TIME_STAND is treated as unset and replaced with the
            // current time.
            if (fileTask.getDateTaken() <= GlobalConstants.CORRECT_TIME_STAND) {
                fileTask.setDateTaken(System.currentTimeMillis());
            }
            Integer uploadType = fileTask.getUploadType();
            if (null != uploadType && uploadType == 1) {
                // Public uploads take their disk serial from the group's disk key; that serial
                // later picks destParentDir for the free-space check.
                DeviceFileSysEntity fileSys = DiskInfoUtils.getFileSysByDiskKey(pubGroupDao.selectById(fileTask.getGroupId()).getDiskKey());
                CumeAssertUtils.notNull(fileSys, ResultCode.DATA_ERROR);
                fileTask.setDiskSerial(fileSys.getDiskSerial());
            }
            String taskId = fileTask.getTaskId();
            PathDTO pathDTO;
            // Starts as the request and becomes the stored task when one exists, so a completed
            // upload is recorded with the stored record's userId, parentPath and other fields.
            FileUploadTaskEntity completedTask = fileTask;
            if (!StrUtil.isBlank(taskId)) {
                logger.info("上传任务存在:" + taskId);
                try {
                    // Runs before the lookup because it may create backup folders and rewrite
                    // fileTask's dirId, which the update and insert below then use.
                    pathDTO = getDestPath(fileTask, userId);
                } catch (IOException e) {
                    return ResultMsg.failed("文件夹创建失败");
                }
                //根据Id查询对应的文件上传任务
                FileUploadTaskEntity existTask = baseDao.selectByTaskId(taskId);
                if (null != existTask) { //文件任务是否存在
                    // A stored task can only be resumed by the user who created it.
                    if (!userId.equals(existTask.getUserId())) {
                        return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
                    }
                    completedTask = existTask;
                    //若 当前上传文件大小和记录的大小不同则更新
                    if (fileTask.getFileSize() != existTask.getFileSize()) {
                        //文件已经修改，重新更新相关的属性
                        logger.info("上传任务的size不一致，更新属性,taskId:{},fileSize:{}", taskId, fileTask.getFileSize());
                        // Only a changed size rewrites the stored record; with the same size,
                        // other differing request fields are ignored.
                        existTask.setFileSize(fileTask.getFileSize());
                        existTask.setDiskSerial(fileTask.getDiskSerial());
                        existTask.setDirId(fileTask.getDirId());
                        existTask.setExternal(fileTask.isExternal());
                        existTask.setExternalPath(fileTask.getExternalPath());
                        existTask.setParentPath(pathDTO.getFilePathDir());
                        existTask.setIsSafeBox(fileTask.getIsSafeBox());
                        existTask.setUploadType(uploadType);
                        baseDao.update(existTask);
                    }
                } else {
                    // The client supplied a task id with no stored record, so a new record is
                    // saved under that id.
                    saveFileTask(fileTask, accessId, userId, taskId, pathDTO.getFilePath(), fileTask.isExternal(), fileTask.getExternalPath(), pathDTO.getFilePathDir(), fileTask.getIsSafeBox(), fileTask.getDiskSerial(), fileTask.getDirId(), uploadType);
                    logger.info("上传id任务存在，保存" + taskId);
                }
            } else {//不存在上传任务
                // The id must be set on the task before getDestPath, because the temporary
                // directory paths embed the task id.
                taskId = IdUtil.objectId();
                try {
                    fileTask.setTaskId(taskId);
                    pathDTO = getDestPath(fileTask, userId);
                } catch (IOException e) {
                    return ResultMsg.failed("文件夹创建失败");
                }
                saveFileTask(fileTask, accessId, userId, taskId, pathDTO.getFilePath(), fileTask.isExternal(), fileTask.getExternalPath(), pathDTO.getFilePathDir(), fileTask.getIsSafeBox(), fileTask.getDiskSerial(), fileTask.getDirId(), uploadType);

                logger.info("创建一个新的任务：" + taskId);
            }
            //设备本地临时目录
            String tmpFilePath = pathDTO.getUploadPathDir() + File.separator + taskId;
            // The temporary file is named by the task id inside the upload directory; its length
            // is the number of bytes already received.
            File tmpFile = new File(tmpFilePath);

            // Resume rule for fileSize 1000: no file gives start 0; a 1000-byte file counts as
            // finished; 400 bytes gives start 400; 1200 bytes deletes the file and restarts at 0.
            if (!tmpFile.exists()) { //判断临时文件是否存在 没有则从头开始上传
                jsonData.put("file_start", 0);
            } else {
                if (tmpFile.exists() && tmpFile.length() == fileTask.getFileSize()) {
                    // Completion runs asynchronously, and the client gets FILE_UPLOAD_EXIST_ERROR
                    // instead of a start offset, so nothing is resent.
                    handleTmpFileCompleted(completedTask, tmpFile, msgModel.isNear());
                    return ResultMsg.message(ResultCode.FILE_UPLOAD_EXIST_ERROR);
                } else {
                    if (tmpFile.exists() && tmpFile.length() < fileTask.getFileSize()) {
                        jsonData.put("file_start", tmpFile.length());
                    } else {
                        jsonData.put("file_start", 0);
                        // A temporary file longer than the declared size cannot be resumed, so it
                        // is removed before restarting from zero.
                        org.apache.commons.io.FileUtils.forceDelete(tmpFile);
                    }
                }
            }
            // val carries the Base64-encoded JSON built by ceateTaskCallBackIOS.
            jsonData.put("val", ceateTaskCallBackIOS(fileTask, fileTask.isExternal(), fileTask.getDirId()));
            jsonData.put("taskId", taskId);
            jsonData.put("fileStart", jsonData.get("file_start"));
            jsonData.put("fileSize", fileTask.getFileSize());
            String destParentDir;
            if (fileTask.isExternal()) {
                destParentDir = fileTask.getExternalPath();
            } else {
                destParentDir = FileUtils.getRootDir(fileTask.getDiskSerial());
            }
            // Space is checked on the external target path or on the root of the task's disk,
            // depending on where the file will finally go.
            boolean hasEnough = FileUtils.hasAvailableMoveSpace(destParentDir, fileTask.getFileSize());

            ResultMsg resultMsg;
            // Lack of space still returns the full data payload, only with DEVICE_NO_SPACE_ERROR
            // as the code.
            if (!hasEnough) {
                resultMsg = ResultMsg.message(ResultCode.DEVICE_NO_SPACE_ERROR);
            } else {
                resultMsg = ResultMsg.success();
            }
            resultMsg.setData(jsonData);
            return resultMsg;
        } catch (Exception e) {
            // Failed assertions from validation helpers and getDestPath also end here, since only
            // IOException is caught around getDestPath.
            logger.error("method:createUploadTask(): {}", e);
        }
        return ResultMsg.failed();
    }

    /**
     * Encodes a small JSON object as Base64. val holds the file name for internal storage or the
     * task's filePath for external storage, parentId holds the directory id, and md5 is always
     * empty.
     */
    private static String ceateTaskCallBackIOS(FileUploadTaskEntity fileTask, boolean isExternal, int parentId) throws Exception {
        JSONObject back = new JSONObject();
        back.put("val", !isExternal ? fileTask.getFileName() : fileTask.getFilePath());
        back.put("parentId", parentId);
        back.put("md5", "");
        return Base64.encode(back.toString().getBytes());
    }

    /**
     * Registers an already complete temporary file on the thread pool, so the caller returns
     * immediately. Records and traffic statistics are written only for internal storage, but the
     * task record is deleted in both cases.
     */
    private void handleTmpFileCompleted(FileUploadTaskEntity fileUpTask, File tmpFile, boolean isNear) {
        ThreadPoolManager.threadPool.execute(() -> {
            logger.info("method:handleTmpFileCompleted(): 文件上传任务补偿--> name: {},tmpPath: {}", fileUpTask.getFileName(), tmpFile.getAbsolutePath());
            try {
                Long dirId = new Long(fileUpTask.getDirId());
                Boolean isSafeBox = fileUpTask.getIsSafeBox();

                boolean isExternal = fileUpTask.isExternal();
                // External uploads skip the file records and the traffic counters but still fall
                // through to the task deletion below.
                if (!isExternal) {
                    Long userId = AccessIdUserIdManager.getUserId(fileUpTask.getAccessId());
                    Integer actionType;
                    // A negative dirId marks a backup upload and is recorded as IMG_BACKUP; any
                    // other dirId is recorded as UPLOAD.
                    if (fileUpTask != null && fileUpTask.getDirId() < 0) {
                        actionType = ActionType.IMG_BACKUP.getType();
                    } else {
                        actionType = ActionType.UPLOAD.getType();

                    }
                    switch (fileUpTask.getUploadType()) {
                        case 0:
                            //个人文件上传记录刷库
                            fileInfoService.handFileRecord(actionType,
                                    fileUpTask.getDtype(),
                                    fileUpTask.getCoverFile(),
                                    1,
                                    fileUpTask.getIsCollect(),
                                    fileUpTask.getFileMd5(),
                                    fileUpTask.getDateTaken(),
                                    true, userId, dirId,
                                    fileUpTask.getFileName(),
                                    isSafeBox,
                                    fileUpTask.getDiskSerial(),
                                    tmpFile.getAbsolutePath(),
                                    fileUpTask.getParentPath());
                            break;
                        case 1:
                            //公共文件上传记录刷库
                            Integer diskKey = DiskInfoUtils.getDiskByPath(tmpFile.getAbsolutePath());
                            pubFileInfoService.handFileRecord(actionType,
                                    fileUpTask.getDtype(),
                                    fileUpTask.getCoverFile(),
                                    1,
                                    fileUpTask.getDateTaken(),
                                    userId, dirId,
                                    fileUpTask.getFileName(),
                                    tmpFile.getAbsolutePath(),
                                    fileUpTask.getParentPath(),
                                    diskKey,
                                    fileUpTask.getGroupId(), null);
                            break;
                        default:
                            //数据异常
                            log.error("method:handleTmpFileCompleted(): 参数异常：uploadType:{}", fileUpTask.getUploadType());
                            // An unknown uploadType fails the assertion; if that throws, the task
                            // deletion below is skipped and only the error is logged.
                            CumeAssertUtils.isTrue(false, ResultCode.DATA_ERROR);
                            break;
                    }

                    //外接设备上传文件不需要记录 只记录内置存储上传的
                    //流量记录
                    long timeStamp = fileUpTask.getTimeStamp();
                    //时间不是时间戳  给一个当前时间
                    if (timeStamp < GlobalConstants.MIN_FORMAL_TIMESTAMP) {
                        // A timeStamp below MIN_FORMAL_TIMESTAMP is not a real epoch value, so the
                        // statistic is dated now instead.
                        timeStamp = System.currentTimeMillis();
                    }
                    // Counts one upload under the near or remote HTTP counter for the formatted
                    // date.
                    StatisticService.updateCountData(isNear ? CountDataType.HttpNear : CountDataType.HttpRemote, DateUtils.formatDate(timeStamp));
                }
                // Runs only when nothing above threw, so a failed record write leaves the task in
                // place.
                baseDao.deleteUploadTask(fileUpTask.getTaskId());
            } catch (Exception e) {
                logger.error("method:handleTmpFileCompleted(): {}", e);
            }
        });
    }

    /**
     * Copies the resolved ids and paths onto the entity, resets fileStart and downLen to 0, sets
     * status 2 and inserts it. Both branches of createUploadTask rely on this to attach userId and
     * accessId to the new record.
     */
    @NotNull
    private void saveFileTask(FileUploadTaskEntity fileTask, String accessId, Long userId, String taskId, String path, boolean isExtnal, String extPath, String parentPath, Boolean isSafety, String diskSerial, int dirId, int uploadType) {

        fileTask.setTaskId(taskId);
        fileTask.setUploadType(uploadType);
        fileTask.setDiskSerial(diskSerial);
        fileTask.setDirId(dirId);
        fileTask.setUserId(userId);
        fileTask.setAccessId(accessId);

        // 更新path
        logger.info("文件存放路径:" + path);
        fileTask.setFilePath(path);
        fileTask.setFileStart(0L);
        fileTask.setDownLen(0L);

        fileTask.setExternal(isExtnal);
        fileTask.setExternalPath(extPath);

        fileTask.setStatus(2);
        //目标父目录相对路径
        fileTask.setParentPath(parentPath);

        //上传至保密柜标识
        fileTask.setIsSafeBox(isSafety);
        FileUploadTaskEntity save = baseDao.save(fileTask);
    }

    /**
     * Cancels the listed tasks for the caller's accessId; the DAO receives the accessId with the
     * ids.
     */
    public ResultMsg cancelUploadTask(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());

        int n = Thread.activeCount();
        logger.info("线程数量2:" + n);
        // org.json returns null here when taskId is missing or is not an array.
        JSONArray taskIds = jsonData.optJSONArray("taskId");
        baseDao.cancelUploadTask(taskIds, msgModel.getAccessId());
        return ResultMsg.success();
    }

    /**
     * Returns null when the request is acceptable, and otherwise the error result to send back.
     * Fails on a null task, a blank file name or an accessId with no user. External uploads skip
     * all storage checks.
     */
    public ResultMsg<Object> validUploadParams(FileUploadTaskEntity uploadTaskModel) {
        if (uploadTaskModel == null) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        Long userId = AccessIdUserIdManager.getUserId(uploadTaskModel.getAccessId());
        if (StrUtil.isBlank(uploadTaskModel.getFileName()) || userId == null) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        if (!uploadTaskModel.isExternal()) {

            if (uploadTaskModel.getUploadType() == 0) {
                if (StrUtil.isBlank(uploadTaskModel.getDiskSerial())) {
                    return ResultMsg.message(ResultCode.DATA_ERROR);
                }
                // For personal uploads, the only negative dirId allowed is the -1 backup marker.
                if (uploadTaskModel.getDirId() < 0 && uploadTaskModel.getDirId() != -1) {
                    return ResultMsg.message(ResultCode.DATA_ERROR);
                }
                //校验磁盘是否存在
                DeviceFileSysEntity sysEntity = DiskInfoUtils.getDeviceFileSysBySn(uploadTaskModel.getDiskSerial());
                if (sysEntity == null) {
                    return ResultMsg.message(ResultCode.DEVICE_DISK_REMOVED);
                }
            }
            // Public uploads need a real directory id and edit rights on the group; missing rights
            // fail through the assertion rather than a returned result.
            if (uploadTaskModel.getUploadType() == 1) {
                if (uploadTaskModel.getDirId() < 0) {
                    log.info("method:validUploadParams(): 上传参数错误：dirId:{}", uploadTaskModel.getDirId());
                    return ResultMsg.message(ResultCode.DATA_ERROR);
                }
                Long groupId = uploadTaskModel.getGroupId();
                boolean hasAuth = pubGroupAuthDao.hasAuth(PubGroupAuthEnums.EDIT, userId, groupId);
                CumeAssertUtils.isTrue(hasAuth, ResultCode.USER_NO_AUTH_ERROR);
            }
        }
        return null;
    }

    /**
     * Synchronized on the service so the find-or-create of backup folders runs for one caller at a
     * time; without it, two concurrent calls could both miss a folder and both create it. Returns
     * the final file path (external only), the temporary upload directory and the destination
     * parent path.
     */
    private synchronized PathDTO getDestPath(FileUploadTaskEntity fileTask, Long userId) throws IOException {
        PathDTO pathDTO = null;
        if (fileTask.isExternal()) {
            String path = "";
            // Adds a separator only when externalPath lacks one, so the file name is joined
            // without doubling it.
            if (!fileTask.getExternalPath().endsWith(File.separator)) {
                path = File.separator;
            }

            String filePath = fileTask.getExternalPath() + path + fileTask.getFileName();
            // Rejects file names that leave the external directory after canonicalisation, such as
            // a name of ../x.
            CumeAssertUtils.isTrue(isWithin(new File(fileTask.getExternalPath()), new File(filePath)), ResultCode.DATA_ERROR);
            DeviceFileSysEntity externalFs = deviceFileSysService.getExternalFs(fileTask.getExternalPath());
            // Falls back to the general file-system lookup when the path is not on a registered
            // external device.
            if (externalFs == null) {
                externalFs = deviceFileSysService.getFs(fileTask.getExternalPath());
            }
            // The target must also lie under the resolved file system's root, whose upload
            // directory holds the temporary file.
            CumeAssertUtils.isTrue(isWithin(new File(externalFs.getRootPath()), new File(filePath)), ResultCode.DATA_ERROR);
            //临时目录位于设备本地
            String uploadPathDir = externalFs.getRootPath() + FileUtils.UPLOADPATH + fileTask.getTaskId();
            pathDTO = new PathDTO(filePath, uploadPathDir, fileTask.getExternalPath());
        } else {
            switch (fileTask.getUploadType()) {
                case 0://上传到个人空间
                    String diskSerial = fileTask.getDiskSerial();
                    String uploadPathDir = FileUtils.getRootDir(diskSerial) + FileUtils.UPLOADPATH + fileTask.getTaskId();
                    String filePathDir = null;
                    // A non-negative dirId points at an existing personal folder, whose relative
                    // path becomes the destination parent.
                    if (fileTask.getDirId() >= 0) {
                        filePathDir = dirFileInfoUtils.getRelativePathEndWithSeparator(new Long(fileTask.getDirId()), FileCategoryEnums.PERSONAL);
                    } else {
                        // 备份模式等采用特殊dirId走另一套文件夹逻辑
                        if (StrUtil.isNotBlank(fileTask.getClientName())) {
                            // Backup uploads go to a top-level folder named from the client name
                            // on the default disk, found or created per user.
                            String dirName = FileNameUtil.cleanInvalid(StrUtil.trim("来自" + fileTask.getClientName()));
                            //存放至默认本地磁盘私有目录
                            diskSerial = DiskInfoUtils.getDefaultDiskSerial();
                            DirInfoEntity dirInfo = dirInfoDao.selectByParams(dirName, 0L, userId, DiskInfoUtils.toOldHash(diskSerial), false);
                            if (dirInfo == null) {
                                dirInfo = dirInfoService.saveDir(dirName, 0L, 0, 1, true, userId, diskSerial);
                            }
                            // Inside it, a month-named subfolder is derived from dateTaken and
                            // likewise found or created.
                            String dayDirName = DateUtils.formatMonth(fileTask.getDateTaken());
                            DirInfoEntity dayDirInfo = dirInfoDao.selectByParams(dayDirName, dirInfo.getId(), userId, dirInfo.getDiskKey(), false);
                            if (dayDirInfo == null) {
                                dayDirInfo = dirInfoService.saveDir(dayDirName, dirInfo.getId(), 0, 1, false, userId, diskSerial);
                            }
                            // The task's dirId is rewritten to the month folder, so the caller
                            // saves and later records the file there.
                            fileTask.setDirId(dayDirInfo.getId().intValue());

                            filePathDir = dirFileInfoUtils.getRelativePathEndWithSeparator(new Long(fileTask.getDirId()), FileCategoryEnums.PERSONAL);
                        } else {
                            logger.error("method:getDestPath():创建任务参数异常-------------------------------》 dirId: {}", fileTask.getDirId());
                            CumeAssertUtils.isTrue(false, ResultCode.DATA_ERROR);
                        }
                    }
                    //临时目录位于设备本地
                    pathDTO = new PathDTO("", uploadPathDir, filePathDir);

                    break;
                case 1://上传到公共空间
                    Long groupId = fileTask.getGroupId();
                    PubGroupEntity group = pubGroupDao.selectById(groupId);
                    long fileSize = fileTask.getFileSize();
                    Integer diskKey = group.getDiskKey();
                    // Public uploads fail early when the group's disk lacks room for fileSize.
                    boolean hasEnough = DiskInfoUtils.hasEnoughSpace(diskKey, fileSize);
                    if (!hasEnough) {
                        log.error("method:getDestPath(): 磁盘空间不足");
                        CumeAssertUtils.isTrue(false, ResultCode.FILE_SPACE_NOT_AVAILABLE);
                    }
                    //临时目录位于设备本地
                    uploadPathDir = FileUtils.getRootDir(diskKey) + FileUtils.UPLOADPATH + fileTask.getTaskId();
                    filePathDir = dirFileInfoUtils.getRelativePathEndWithSeparator(new Long(fileTask.getDirId()), FileCategoryEnums.PUBLIC);
                    pathDTO = new PathDTO("", uploadPathDir, filePathDir);
                    break;
                default://上传参数错误
                    log.error("method:getDestPath(): 参数错误 uploadType:{}", fileTask.getUploadType());
                    CumeAssertUtils.isTrue(false, ResultCode.DATA_ERROR);
                    break;
            }
        }
        if (pathDTO != null) {
            File uploadDir = new File(pathDTO.getUploadPathDir());
            // Ensures the task id stays one entry inside the upload directory; an id containing a
            // separator or .. fails the check.
            CumeAssertUtils.isTrue(isWithin(uploadDir, new File(uploadDir, fileTask.getTaskId())), ResultCode.DATA_ERROR);
        }
        return pathDTO;
    }

    /**
     * Compares canonical paths with a trailing separator on the base, so /data/up does not match
     * /data/upload2. A target equal to the base itself returns false.
     */
    private static boolean isWithin(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }


    /**
     * 删除过期24小时临时文件
     */
    public void deleteUploadTask() {
        // Runs on the thread pool. A failure on one entry is logged, and the sweep moves on to the
        // next entry.
        ThreadPoolManager.threadPool.execute(() -> {
            logger.info("开始删除过期上传任务...");
            Set<DeviceFileSysEntity> fileSysList = DeviceFileSysService.getFileSysList();
            for (DeviceFileSysEntity dfs : fileSysList) {
                String uploadDir = dirFileInfoUtils.getUploadDir(dfs.getDiskSerialKey());
                File file = new File(uploadDir);
                File[] childFile = file.listFiles();
                // listFiles returns null when the upload directory is missing or unreadable, so
                // that disk is skipped.
                if (childFile == null) {
                    continue;
                }
                for (File child : childFile) {
                    // With the default deleteTimer of 86,400,000 ms, an entry last modified 25
                    // hours ago is removed and one modified 23 hours ago is kept.
                    if (child.exists() && System.currentTimeMillis() - child.lastModified() >= deleteTimer) {
                        try {
                            // The entry's name is taken as the task id, so its database record is
                            // deleted along with it.
                            org.apache.commons.io.FileUtils.forceDelete(new File(child.getAbsolutePath()));
                            //删除任务
                            baseDao.deleteUploadTask(child.getName());
                        } catch (Exception e) {
                            logger.error("删除过期任务异常出错", e);
                        }
                    }
                }
            }
            logger.info("完成删除过期上传任务 ^_^");
        });
    }

    /**
     * 删除上传任务
     *
     * @param taskId
     */
    public void deleteUploadTask(String taskId) {
        baseDao.deleteUploadTask(taskId);
    }

    public FileUploadTaskEntity selectByTaskId(String taskId) {
        return baseDao.selectByTaskId(taskId);
    }


}
