/*
 * Runs the receiving side of a data migration between devices. An owner on the near link creates
 * or resumes a task; the target wipes its own data, then takes in table rows, file and directory
 * records and finally relation tables, one step at a time. Lasting progress is kept in one
 * ShiftTaskEntity, whose step moves through DATAPREPARE, TABLETRANS, FILETRANS or CONTACTTRANS,
 * RELATETTABLERANS and FINISHED. Static counters and flags hold in-memory progress shared by every
 * caller. Users must arrive before file records, because saveFileData finds each owner through the
 * accessId-to-userId mapping that receviceSingalTable registers. clearDeviceData pauses reporting
 * to the server, and only finishTranTask or a cancel resumes it.
 */
package alnenex.pub.modules.shift.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import com.google.gson.Gson;

import alnenex.common.base.BaseDao;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.components.FileStatusManager;
import alnenex.pub.common.enums.FileIsPriEnums;
import alnenex.pub.common.enums.OsType;
import alnenex.pub.common.enums.ShiftDeviceType;
import alnenex.pub.common.enums.ShiftTaskStep;
import alnenex.pub.common.enums.Yn;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.Device2ServerHandService;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.AlbumActionAttentionDao;
import alnenex.pub.modules.files.dao.AlbumDao;
import alnenex.pub.modules.files.dao.AlbumRelationDao;
import alnenex.pub.modules.files.dao.ContactBakDao;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.dao.FileUploadTaskDao;
import alnenex.pub.modules.files.dao.LabelDao;
import alnenex.pub.modules.files.dao.LabelRelationDao;
import alnenex.pub.modules.files.dao.ShareRelationDao;
import alnenex.pub.modules.files.entity.AlbumActionAttentionEntity;
import alnenex.pub.modules.files.entity.AlbumEntity;
import alnenex.pub.modules.files.entity.DirInfoEntity;
import alnenex.pub.modules.files.entity.FileUploadTaskEntity;
import alnenex.pub.modules.files.entity.LabelEntity;
import alnenex.pub.modules.files.entity.LabelRelationEntity;
import alnenex.pub.modules.files.entity.ShareRelationEntity;
import alnenex.pub.modules.files.service.DirInfoService;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.pubfile.dao.PubGroupAuthDao;
import alnenex.pub.modules.pubfile.dao.PubGroupDao;
import alnenex.pub.modules.pubfile.entity.PubFileInfoEntity;
import alnenex.pub.modules.pubfile.entity.PubGroupAuthEntity;
import alnenex.pub.modules.pubfile.entity.PubGroupEntity;
import alnenex.pub.modules.pubfile.service.PubDirInfoService;
import alnenex.pub.modules.shift.dao.ShiftTaskEntityDao;
import alnenex.pub.modules.shift.entity.ShiftTaskEntity;
import alnenex.pub.modules.shift.vo.AlbumAttVo;
import alnenex.pub.modules.shift.vo.AlbumRelateVo;
import alnenex.pub.modules.shift.vo.AlbumVo;
import alnenex.pub.modules.shift.vo.DeviceVo;
import alnenex.pub.modules.shift.vo.FileVo;
import alnenex.pub.modules.shift.vo.GroupRelateVo;
import alnenex.pub.modules.shift.vo.GroupVo;
import alnenex.pub.modules.shift.vo.LabelRelateVo;
import alnenex.pub.modules.shift.vo.LabelVo;
import alnenex.pub.modules.shift.vo.PubGroupAuthVo;
import alnenex.pub.modules.shift.vo.PubGroupVo;
import alnenex.pub.modules.shift.vo.ShareRelateVo;
import alnenex.pub.modules.shift.vo.UserAlbumVo;
import alnenex.pub.modules.shift.vo.UserAliasVo;
import alnenex.pub.modules.shift.vo.UserVo;
import alnenex.pub.modules.sys.dao.GroupRelationDao;
import alnenex.pub.modules.sys.dao.UserAliasDao;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.dao.UserGroupDao;
import alnenex.pub.modules.sys.entity.GroupRelationEntity;
import alnenex.pub.modules.sys.entity.UserAliasEntity;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.entity.UserGroupEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * Nutz IoC bean. The injected DAOs cover the tables that clearDeviceData wipes and that the
 * receive methods refill. A table takes part in the migration only where it is named in those
 * methods.
 */
@IocBean
public class ShiftService {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(ShiftService.class);

    @Inject
    private CacheManager cacheManager;

    @Inject
    private ShiftTaskEntityDao shiftTaskEntityDao;

    @Inject
    private AlbumDao albumDao;

    @Inject
    private AlbumRelationDao albumRelationDao;

    @Inject
    private AlbumActionAttentionDao albumActionAttentionDao;

    @Inject
    private FileInfoDao fileInfoDao;

    @Inject
    private DirInfoDao dirInfoDao;

    @Inject
    private UserDao userDao;

    @Inject
    private UserAliasDao userAliasDao;

    @Inject
    private UserGroupDao userGroupDao;

    @Inject
    private LabelDao labelDao;

    @Inject
    private LabelRelationDao labelRelationDao;

    @Inject
    private ShareRelationDao shareRelationDao;

    @Inject
    private GroupRelationDao groupRelationDao;

    @Inject
    private ContactBakDao contactBakDao;

    @Inject
    private DirInfoService dirInfoService;

    @Inject
    private FileUploadTaskDao fileUploadTaskDao;

    @Inject
    private FileInfoRecycleDao recycleDao;

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private DeviceFileSysService deviceFileSysService;

    @Inject
    private Device2ServerHandService device2ServerHandService;

    @Inject
    private PubGroupDao pubGroupDao;

    @Inject
    private PubGroupAuthDao pubGroupAuthDao;

    @Inject
    private PubFileInfoDao pubFileInfoDao;

    @Inject
    private PubDirInfoService pubDirInfoService;

    public final int maxTryNum = 5;

    public static long startTaskTime = 0;

    /**
     * Reported as realSize by getDevRealSize. Zeroed when a task starts its wipe or is cancelled,
     * and not written anywhere else here.
     */
    public static long transDataSize = 0;

    /**
     * Reported as initCompleteSize by getDevRealSize. createTransDevTask logs the used storage
     * into it after the wipe and then sets it back to 0; cancel also zeroes it.
     */
    public static long initCompleteSize = 0;

    /**
     * Static, so every instance shares it. Set true when a task is created or resumed and on every
     * sub-task call; set false on cancel or finish.
     */
    public static boolean isRunning = false;

    private boolean isCancelTask;

    /**
     * 获取迁移磁盘信息
     *
     * @param msgModel
     * @return
     */
    public ResultMsg getTransferDiskInfo(MsgModel msgModel) {
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        // The near-link check runs before the owner check, so a remote caller gets
        // DEVICE_ACCESS_NOT_IN_NEAR even when it is not the owner.
        if (!msgModel.isNear()) {
            return ResultMsg.message(ResultCode.DEVICE_ACCESS_NOT_IN_NEAR);
        }
        // Only the owner may query. A missing user or a non-owner falls through to FORBID.
        if (user != null && user.getIsOwner()) {
            JSONObject jsonData = new JSONObject(msgModel.getRecData());
            // isSourceDevice picks which side of the migration is asking: the source answers with
            // its used storage, the target with its disk description.
            Boolean isSourceDevice = jsonData.getBool("isSourceDevice");
            if (isSourceDevice) {
                // getUsedStorage is called with a null argument, and its result is returned under
                // the key userSize.
                Long allUserUsage = fileInfoDao.getUsedStorage(null);
                JSONObject dataJson = new JSONObject(allUserUsage);
                dataJson.putIfAbsent("userSize", allUserUsage);
                return ResultMsg.success(dataJson);
            } else {
                //目标设备
                DeviceVo deviceVo = DeviceVo.getDeviceVo();
                // A null DeviceVo means no disk can be offered, and this is reported as a plain
                // failure.
                if (deviceVo == null) {
                    return ResultMsg.failed("没有可用的磁盘");
                }
                return ResultMsg.success(deviceVo);
            }
        }
        return ResultMsg.message(ResultCode.FORBID);
    }

    /**
     * 取消迁移任务，目标设备调用
     * 清空设备数据
     *
     * @param shiftTaskEntity
     * @return
     */
    public ResultMsg cancleTransferTask(ShiftTaskEntity shiftTaskEntity) {
        try {
            // A null task skips the wipe and the row deletion, but the in-memory state below is
            // still reset.
            if (shiftTaskEntity != null) {
                // The disk is found from the task's serial. An unknown disk returns PARAM_ERROR
                // before anything is wiped or reset.
                DeviceFileSysEntity sysEntity = DiskInfoUtils.getDeviceFileSysBySn(shiftTaskEntity.getDiskSerial());
                if (sysEntity == null) {
                    return ResultMsg.message(ResultCode.PARAM_ERROR);
                }
                // A cancel still ends the task when the wipe fails; the failure is logged there.
                try {
                    clearDeviceData(shiftTaskEntity.getAccessId(), shiftTaskEntity.getTaskId(), sysEntity);
                } catch (RuntimeException e) {
                }
                // With the task row removed, a later create request finds no matching or last
                // task, so it builds a new task instead of resuming this one.
                shiftTaskEntityDao.delete(shiftTaskEntity);
            }
            // Resets the shared flags and counters. canReport is turned back on because
            // clearDeviceData switched it off.
            isRunning = false;
            isCancelTask = false;
            Device2ServerHandService.canReport = true;
            initCompleteSize = 0;
            transDataSize = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success is returned even when an exception was caught above.
        return ResultMsg.success();
    }

    /**
     * 查看未完成得传输文件/联系人
     *
     * @param msgModel
     * @return
     */
    public ResultMsg checkTransferState(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String taskId = jsonData.getStr("taskId");
        try {
            // A missing taskId gives PARAM_ERROR; an unknown one gives TASK_NN_ERROR.
            if (StrUtil.isEmpty(taskId)) {
                return ResultMsg.message(ResultCode.PARAM_ERROR);
            }
            ShiftTaskEntity shiftTaskEntity = shiftTaskEntityDao.getByTaskId(taskId);
            if (shiftTaskEntity == null) {
                return ResultMsg.message(ResultCode.TASK_NN_ERROR);
            }
            JSONObject dataJson = new JSONObject();
            // The resume id is the stored transfileId. It is included only while the task is in
            // FILETRANS or CONTACTTRANS; other steps return just the state.
            if (shiftTaskEntity.getTaskStep() == ShiftTaskStep.FILETRANS.getStep()) {
                dataJson.putIfAbsent("id", shiftTaskEntity.getTransfileId());
            } else if (shiftTaskEntity.getTaskStep() == ShiftTaskStep.CONTACTTRANS.getStep()) {
                dataJson.putIfAbsent("id", shiftTaskEntity.getTransfileId());
            }
            dataJson.putIfAbsent("state", shiftTaskEntity.getTaskStep());
            return ResultMsg.success(dataJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught.
        return ResultMsg.failed();
    }


    /**
     * 目标设备创建迁移任务
     *
     * @param msgModel
     * @return
     */
    @SuppressWarnings("unchecked")
    public ResultMsg createTransDevTask(MsgModel msgModel) {
        // createShiftTask does the near and owner checks and returns an existing or a new task.
        // Any code other than 1 is passed back unchanged.
        ResultMsg resultMsg = createShiftTask(msgModel);
        if (resultMsg.getCode() != 1) {
            return resultMsg;
        }
        ShiftTaskEntity taskEntity = (ShiftTaskEntity) resultMsg.getData();
        String diskSerial = null;
        // When no task came back, the disk and device fields are checked again from the request
        // and the disk serial is taken from it. Otherwise the serial comes from the stored task.
        if (taskEntity == null) {
            JSONObject jsonData = new JSONObject(msgModel.getRecData());
            diskSerial = jsonData.getStr("diskSerial");
            String deviceId = jsonData.getStr("deviceId");
            String deviceSn = jsonData.getStr("deviceSn");
            if (StrUtil.isBlank(diskSerial) || StrUtil.isBlank(deviceId) || StrUtil.isBlank(deviceSn)) {
                return ResultMsg.message(ResultCode.PARAM_ERROR);
            }

        } else {
            diskSerial = taskEntity.getDiskSerial();
        }
        // The disk must be known to DiskInfoUtils before any wipe happens.
        DeviceFileSysEntity sysEntity = DiskInfoUtils.getDeviceFileSysBySn(diskSerial);
        if (sysEntity == null) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        // Only a task that has not reached TABLETRANS is wiped. A resumed task at TABLETRANS or
        // later keeps its data and goes straight to the reply.
        if (taskEntity.getTaskStep() < ShiftTaskStep.TABLETRANS.getStep()) {
            List<UserVo> userVoList = userDao.queryAllUserList();

            // 发布初始化信息，消息实体信息待确定
            if (userVoList != null && userVoList.size() > 0) {
                // One org.json object is reused: delAccessId is overwritten for each user, and the
                // message is pushed once per user under the caller's accessId.
                org.json.JSONObject data = new org.json.JSONObject();
                data.put("deviceId", PropertyHelper.deviceId);
                data.put("msgType", 3);
                for (UserVo userVo : userVoList) {
                    // Users whose permission equals Yn.Y are skipped and get no push.
                    if (Yn.Y.getType().equals(userVo.getPermission())) {
                        continue;
                    }
                    data.put("delAccessId", userVo.getAccessId());
                    device2ServerHandService.sendPushMsg(data, msgModel.getAccessId());
                }
            }

            // The user list is read before clearDeviceData, whose deleteOtherUser call works on
            // the same user table.
            clearDeviceData(msgModel.getAccessId(), taskEntity.getTaskId(), sysEntity);
            initCompleteSize = fileInfoDao.getUsedStorage(null);
            logger.info("初始已完成:" + initCompleteSize);
            initCompleteSize = 0L;
            transDataSize = 0L;
            // Sets the step to TABLETRANS both in memory and in storage, replacing the DATAPREPARE
            // that clearDeviceData just wrote. A repeated create call therefore does not wipe
            // again.
            taskEntity.setTaskStep(ShiftTaskStep.TABLETRANS.getStep());
            shiftTaskEntityDao.updateShiftStep(ShiftTaskStep.TABLETRANS, taskEntity.getTaskId());
        }
        // Tells the source where to resume. task_start repeats the current step, and fileId_start
        // is the last stored file id, or 0 when none was recorded.
        JSONObject backData = new JSONObject();
        backData.putIfAbsent("taskId", taskEntity.getTaskId());
        backData.putIfAbsent("osType", OsType.getOs().getType());
        backData.putIfAbsent("state", taskEntity.getTaskStep());
        backData.putIfAbsent("task_start", taskEntity.getTaskStep());
        backData.putIfAbsent("fileId_start", taskEntity.getTransfileId() == null ? 0L : taskEntity.getTransfileId().longValue());
        isRunning = true;
        return ResultMsg.success(backData);
    }


    // 创建迁移任务
    private ResultMsg createShiftTask(MsgModel msgModel) {
        // Rejects callers not on the near link, then anyone who is not the owner.
        if (!msgModel.isNear()) {
            return ResultMsg.message(ResultCode.DEVICE_ACCESS_NOT_IN_NEAR);
        }
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        if (user == null || !user.getIsOwner()) {
            return ResultMsg.message(ResultCode.FORBID);
        }

        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String diskSerial = jsonData.getStr("diskSerial");
        String deviceId = jsonData.getStr("deviceId");
        String deviceSn = jsonData.getStr("deviceSn");

        String taskId = jsonData.getStr("taskId");
        ShiftTaskEntity taskEntity = null;
        // With a taskId, the stored task is looked up. Without one, diskSerial, deviceId and
        // deviceSn are all required.
        if (StrUtil.isNotBlank(taskId)) {
            taskEntity = shiftTaskEntityDao.getByTaskId(taskId);
        } else {
            if (StrUtil.isBlank(diskSerial) || StrUtil.isBlank(deviceId) || StrUtil.isBlank(deviceSn)) {
                return ResultMsg.message(ResultCode.PARAM_ERROR);
            }
        }

        Long allSize = jsonData.getLong("allSize");
        Integer port = jsonData.getInt("port");
        String ip = jsonData.getStr("ip");
        // A new task is needed when no taskId was sent or no stored task matches it.
        if (taskId == null || taskEntity == null) {
            ShiftTaskEntity lastTask = shiftTaskEntityDao.getLastTask();
            // If the latest stored task has the same device id and disk serial, it is returned
            // unchanged, so a repeated request resumes instead of restarting. Example: the last
            // task has deviceId D1 and disk S1; a request for D1 and S1 gets that task, while a
            // request for disk S2 creates a new one.
            if (lastTask != null && deviceId.equals(lastTask.getDeviceId()) && diskSerial.equals(lastTask.getDiskSerial())) {
                return ResultMsg.success(lastTask);
            }
            // ip and port are required only when creating a task. Port is checked as text, so a
            // missing key is caught even though it was read as an Integer above.
            if (StrUtil.isBlank(ip) || StrUtil.isBlank(jsonData.getStr("port"))) {
                return ResultMsg.message(ResultCode.PARAM_ERROR);
            }
            Integer protocol = jsonData.getInt("protocol");
            // Existing task rows are cleared before the new one is saved. The new task starts in
            // DATAPREPARE with a fresh objectId and transStatus 1, and is marked as the target
            // device.
            shiftTaskEntityDao.clear();
            taskId = IdUtil.objectId();
            taskEntity = new ShiftTaskEntity();
            taskEntity.setTaskId(taskId);
            taskEntity.setTransStatus(1);
            taskEntity.setTaskStep(ShiftTaskStep.DATAPREPARE.getStep());
            taskEntity.setIp(ip);
            taskEntity.setTransSize(allSize);
            taskEntity.setPort(port);
            taskEntity.setProtocol(protocol);
            taskEntity.setAccessId(msgModel.getAccessId());
            taskEntity.setDeviceId(deviceId);
            taskEntity.setDeviceSn(deviceSn);
            taskEntity.setDiskSerial(diskSerial);
            taskEntity.setOsType(OsType.getOs().getType());
            taskEntity.setDeviceType(ShiftDeviceType.TARGETDEVICE.getType());
            shiftTaskEntityDao.save(taskEntity);
        } else {
            // An existing task takes a new ip and port only when both are present, so a resume
            // from a new address updates the stored endpoint.
            if (StrUtil.isNotBlank(ip) && port != null) {
                taskEntity.setIp(ip);
                taskEntity.setPort(port);
                shiftTaskEntityDao.update(taskEntity);
            }
        }
        // The task travels back as the result's data, and createTransDevTask casts it back to
        // ShiftTaskEntity.
        return ResultMsg.success(taskEntity);
    }

    /**
     * 获取设备真实数据大小
     *
     * @param msgModel
     * @return
     */
    public ResultMsg getDevRealSize(MsgModel msgModel) {
        try {
            JSONObject jsonData = new JSONObject(msgModel.getRecData());
            String taskId = jsonData.getStr("taskId");
            if (StrUtil.isEmpty(taskId)) {
                return ResultMsg.message(ResultCode.PARAM_ERROR);
            }
            // The task lookup only validates the id. Both sizes come from the static counters, not
            // from the task row.
            ShiftTaskEntity shiftTaskEntity = shiftTaskEntityDao.getByTaskId(taskId);
            if (shiftTaskEntity == null) {
                return ResultMsg.message(ResultCode.TASK_NN_ERROR);
            }
            JSONObject dataJson = new JSONObject();
            dataJson.putIfAbsent("realSize", transDataSize);
            dataJson.putIfAbsent("initCompleteSize", initCompleteSize);
            return ResultMsg.success(dataJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResultMsg.failed();
    }

    /**
     * 接收源端传过来的表数据
     *
     * @param msgModel
     * @return
     */
    public ResultMsg<Object> createTransferSubTask(MsgModel msgModel) {
        // isRunning is set before validation, so even a rejected call marks the service as
        // running.
        isRunning = true;
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String taskId = jsonData.getStr("taskId");

        // 任务类型
        int task_state = jsonData.getInt("task_state", -1);
        ShiftTaskStep step = ShiftTaskStep.getByVal(task_state);

        JSONObject dbInfo = jsonData.getJSONObject("dbInfo");
        if (StrUtil.isEmpty(taskId) || step == null || dbInfo == null) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        ShiftTaskEntity shiftTask = shiftTaskEntityDao.getByTaskId(taskId);
        if (shiftTask == null) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        try {

            // The step sent by the source is stored before its data is handled, so
            // checkTransferState reports it even if the handling then fails.
            shiftTaskEntityDao.updateShiftStep(step, shiftTask.getTaskId());
            shiftTask.setTaskStep(step.getStep());
            switch (step) {
                case TABLETRANS: {
                    // Table step: user and base tables arrive in dbInfo and are saved by
                    // receviceSingalTable.
                    return receviceSingalTable(dbInfo, msgModel.getAccessId());
                }
                case FILETRANS: {
                    // File step: dbInfo holds one file or directory record, which Gson parses into
                    // a FileVo. hasFile then tells saveFileData whether to make a directory or set
                    // up an upload.
                    FileVo filePathInfoModel = new Gson().fromJson(dbInfo.toString(), FileVo.class);
                    String subTaskId = jsonData.getStr("subTaskId");
                    boolean hasFile = jsonData.getBool("hasFile");
                    if (StrUtil.isNotBlank(subTaskId)) {
                        shiftTask.setSubTaskId(subTaskId);
                    }
                    if (filePathInfoModel != null) {
                        // The source id and the public-group marker are stored so
                        // checkTransferState can report where file transfer stopped. Category 1
                        // marks a public-group record; 0 marks any other.
                        shiftTask.setTransfileId(filePathInfoModel.getId());

                        Boolean isGroup = filePathInfoModel.getIsPubGroup();
                        if (isGroup != null && isGroup) {
                            shiftTask.setTransfileCategory(1);
                        } else {
                            shiftTask.setTransfileCategory(0);
                        }

                    }
                    logger.info("createTransferSubTask任务ID" + taskId + "|" + subTaskId);
                    shiftTaskEntityDao.update(shiftTask);

                    // CM1 不传根目录，以用户名称为名的目录直接返回，其子目录挂到根目录下
                    if (shiftTask.getDeviceSn().startsWith("CM1")) {
                        // For CM1 devices, both name and owner are required.
                        if (filePathInfoModel.getName() == null || filePathInfoModel.getOwer() == null) {
                            return ResultMsg.message(ResultCode.PARAM_ERROR);
                        }
                        // A directory named after its owner is not created. Its own source id is
                        // returned as fileId.
                        if (filePathInfoModel.getName().equals(filePathInfoModel.getOwer())) {
                            JSONObject datajson=new JSONObject();
                            datajson.putIfAbsent("fileId",filePathInfoModel.getId());
                            return ResultMsg.success(datajson);
                        } else {
                            // A record whose parent path ends with the owner name is moved under
                            // the root by setting parentId to 0.
                            if (StrUtil.isNotBlank(filePathInfoModel.getParent()) && filePathInfoModel.getParent().endsWith(filePathInfoModel.getOwer())) {
                                filePathInfoModel.setParentId(0L);
                            }
                        }
                    } else if (shiftTask.getDeviceSn() != null && !shiftTask.getDeviceSn().startsWith("CMP")) {
                        // For devices whose serial starts with neither CM1 nor CMP, top-level
                        // records (parentId 0) are not created. Their ids are collected in topIdS,
                        // and the source id is returned as fileId.
                        if (filePathInfoModel.getParentId() == 0) {
                            if (shiftTask.getTopIdS() == null) {
                                // topIdS is a list with a pipe before and after every id. After
                                // ids 12 and 34 it reads |12|34|, so a lookup of |3| cannot match
                                // inside |34|.
                                shiftTask.setTopIdS("|" + filePathInfoModel.getId().toString() + "|");
                            } else {
                                shiftTask.setTopIdS(shiftTask.getTopIdS() + filePathInfoModel.getId().toString() + "|");
                            }
                            shiftTaskEntityDao.update(shiftTask);
                            JSONObject datajson = new JSONObject();
                            datajson.putIfAbsent("fileId", filePathInfoModel.getId());
                            return ResultMsg.success(datajson);
                        }
                    }
                    // Children of a skipped top-level record are attached to the root. Example:
                    // with topIdS |12|34| and parentId 34, the lookup finds |34|, so parentId
                    // becomes 0 before saving.
                    if (shiftTask.getTopIdS() != null && shiftTask.getTopIdS().indexOf("|" + filePathInfoModel.getParentId() + "|") >= 0) {
                        filePathInfoModel.setParentId(0L);
                    }
                    return saveFileData(shiftTask, filePathInfoModel, subTaskId, hasFile, msgModel.getAccessId());
                }
                case RELATETTABLERANS: {
                    // Relation step: the relation tables are saved and the task is finished.
                    return receiveRelatedTab(dbInfo, taskId);
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ResultMsg.failed();
        }
        // Reached for steps with no handler, such as CONTACTTRANS, which only update the stored
        // step.
        return ResultMsg.success();
    }


    /**
     * Handles one file or directory record. A directory is found or created at once, and its
     * target id is returned as fileId. A file gets an upload task whose id (subTaskId) and
     * fileStart tell the sender where to write. Both paths need the owner's accessId to be mapped
     * already by receviceSingalTable and the task's disk to be known.
     */
    public ResultMsg saveFileData(ShiftTaskEntity shiftTaskEntity, FileVo fileVo, String subTaskId, boolean hasFile, String accessId) {
        logger.info("文件记录ID" + fileVo.getId());
        // If the owner has no mapped user id, the whole record fails.
        Long userId = AccessIdUserIdManager.getUserId(fileVo.getOwer());
        if (userId == null) {
            return ResultMsg.failed();
        }

        DeviceFileSysEntity sysEntity = DiskInfoUtils.getDeviceFileSysBySn(shiftTaskEntity.getDiskSerial());
        if (sysEntity == null) {
            return ResultMsg.failed();
        }
        fileVo.getParentPath();
        // isPri starts at 1 and is always replaced. Sources for which ShiftSourceService.isCmp
        // returns true supply it through getPriForCmp; all others through getIsPri.
        Integer isPri = 1;
        if (ShiftSourceService.isCmp(shiftTaskEntity.getDeviceSn())) {
            isPri = fileVo.getPriForCmp();
        } else {
            isPri = fileVo.getIsPri();
        }
        // No file content means the record is a directory.
        if (!hasFile) {
            logger.info("文件路径:" + fileVo.getFilePath());
            JSONObject dataJson = new JSONObject();
            if (fileVo.getIsPubGroup()) {
                // Public-group directories are matched on group, parent and name. When none
                // exists, one is created and then read back to get its id.
                PubFileInfoEntity dirInfoEntity = pubFileInfoDao.selectByParam(fileVo.getGroupId(), fileVo.getParentId(), fileVo.getName());
                if (dirInfoEntity == null) {
                    pubDirInfoService.saveDir(fileVo.getGroupId(), fileVo.getName(), fileVo.getParentId(), userId, sysEntity.getDiskSerialKey());
                    dirInfoEntity = pubFileInfoDao.selectByParam(fileVo.getGroupId(), fileVo.getParentId(), fileVo.getName());
                }
                dataJson.putIfAbsent("fileId", dirInfoEntity.getId());
            } else {
                // Personal directories are matched on name, parent, user, disk key and whether
                // safetyType is above 0. saveDir gets parentId == 0 as its top-level flag.
                DirInfoEntity dirInfoEntity = dirInfoDao.selectByParams(fileVo.getName(), fileVo.getParentId(), userId, sysEntity.getDiskSerialKey(), fileVo.getSafetyType() > 0);
                if (dirInfoEntity == null) {
                    //文件夹不存在，新建文件夹
                    dirInfoEntity = dirInfoService.saveDir(fileVo.getId(), fileVo.getName(), fileVo.getParentId(), fileVo.getSafetyType(), isPri, fileVo.getParentId() == 0, userId, shiftTaskEntity.getDiskSerial(), fileVo.getShareTime());
                }
                dataJson.putIfAbsent("fileId", dirInfoEntity.getId());
            }
            return ResultMsg.success(dataJson);

        }
        JSONObject jsonData = new JSONObject();
        try {
            FileUploadTaskEntity fileUploadTaskEntity = null;
            // A known subTaskId lets a partly received upload resume.
            if (!StrUtil.isEmpty(subTaskId)) {
                fileUploadTaskEntity = fileUploadTaskDao.selectByTaskId(subTaskId);
                if (fileUploadTaskEntity != null) {
                    // Status 1 marks a finished upload. Its task row is removed, and
                    // FILE_OR_DIR_EXIST_ERROR is returned.
                    if (fileUploadTaskEntity.getStatus() == 1) {
                        logger.info("任务已完成");
                        fileUploadTaskDao.delete(fileUploadTaskEntity);
                        return ResultMsg.message(ResultCode.FILE_OR_DIR_EXIST_ERROR);
                    }
                    // The partial file's path is the root dir, disk serial, UPLOADPATH and task
                    // id, then a separator and the task id again.
                    String UploadPathDir = FileUtils.getRootDir(shiftTaskEntity.getDiskSerial()) + shiftTaskEntity.getDiskSerial() + FileUtils.UPLOADPATH + fileUploadTaskEntity.getTaskId();
                    String destPath = UploadPathDir + File.separator + fileUploadTaskEntity.getTaskId();
                    File file = new File(destPath);
                    if (file.exists()) {
                        // A partial file longer than the expected size is dropped by discarding
                        // the task, so a new task with a new id starts at 0. Otherwise its length
                        // becomes fileStart: 400 bytes received of 1000 resumes at 400. With no
                        // partial file, the old task is kept and no fileStart is set.
                        if (file.length() > fileUploadTaskEntity.getFileSize()) {
                            fileUploadTaskEntity = null;
                            logger.info("文件接收长度大于文件大小:" + subTaskId);
                        } else {
                            jsonData.putIfAbsent("fileStart", file.length());
                        }
                    }
                }
            }
            // A fresh upload task carries the record's metadata, starts at offset 0 with status 2,
            // and is keyed by a new simple UUID.
            if (fileUploadTaskEntity == null) {
                //任务不存在，重新创建任务
                fileUploadTaskEntity = new FileUploadTaskEntity();
                fileUploadTaskEntity.setFileId(fileVo.getId());
                fileUploadTaskEntity.setTaskId(IdUtil.simpleUUID());
                fileUploadTaskEntity.setIsSafeBox(fileVo.getSafetyType() > 0 ? true : false);
                fileUploadTaskEntity.setFileSize(fileVo.getFileLen());
                fileUploadTaskEntity.setFilePath(fileVo.getFilePath());
                fileUploadTaskEntity.setParentPath(fileVo.getParentPath());
                fileUploadTaskEntity.setCreateDate(fileVo.getCreateTime());
                fileUploadTaskEntity.setFileStart(0L);
                fileUploadTaskEntity.setDownLen(0L);
                fileUploadTaskEntity.setShareTime(fileVo.getShareTime());
                fileUploadTaskEntity.setDateTaken(fileVo.getLastModified());
                fileUploadTaskEntity.setIsCollect(fileVo.getIsCollect());
                fileUploadTaskEntity.setFileName(fileVo.getName());
                fileUploadTaskEntity.setFileMd5(fileVo.getFileMd5());
                // The parent id is narrowed to int to fill dirId.
                fileUploadTaskEntity.setDirId(fileVo.getParentId().intValue());
                fileUploadTaskEntity.setDiskSerial(shiftTaskEntity.getDiskSerial());
                fileUploadTaskEntity.setStatus(2);
                fileUploadTaskEntity.setAccessId(fileVo.getOwer());
                fileUploadTaskEntity.setFSource(fileVo.getFSource());
                fileUploadTaskEntity.setIsPri(isPri);
                fileUploadTaskEntity.setUserId(AccessIdUserIdManager.getUserId(fileVo.getOwer()));
                fileUploadTaskEntity.setDtype(fileVo.getDtype());
                fileUploadTaskEntity.setActionType(fileVo.getActionType());
                fileUploadTaskEntity.setGroupId(fileVo.getGroupId());
                fileUploadTaskEntity.setUploadType(fileVo.getIsPubGroup() ? 1 : 0);
                fileUploadTaskDao.saveOrUpdate(fileUploadTaskEntity);
                jsonData.putIfAbsent("fileStart", 0);
            }

            // The reply names the migration task, the upload task and its expected size.
            jsonData.putIfAbsent("taskId", shiftTaskEntity.getTaskId());
            jsonData.putIfAbsent("subTaskId", fileUploadTaskEntity.getTaskId());
            jsonData.putIfAbsent("fileSize", fileUploadTaskEntity.getFileSize());
            return ResultMsg.success(jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception.
        return ResultMsg.message(ResultCode.DATA_ERROR);
    }

    /**
     * 接收数据库数据
     *
     * @param jsonData
     * @return
     */
    public ResultMsg receviceSingalTable(JSONObject jsonData, String accessId) {
        // A null payload is rejected. At least one registered file system is required, because
        // every user gets a store directory on each one.
        if (jsonData == null) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        Set<DeviceFileSysEntity> set = DeviceFileSysService.getFileSysList();
        if (set.size() == 0) {
            return ResultMsg.message(ResultCode.DEVICE_NO_SET_STORE);
        }

        try {
            JSONArray jsonUser = jsonData.getJSONArray("table_user");
            if (jsonUser != null && jsonUser.size() > 0) {
                for (int i = 0; i < jsonUser.size(); i++) {
                    // Each user row is converted by UserVo.convert; a null result skips the row.
                    UserVo userVo = jsonUser.get(i, UserVo.class);
                    String userId = userVo.getAccessId();
                    UserEntity entity = userVo.convert();
                    if (entity != null) {
                        // The caller's own row is not inserted. The existing owner keeps its id
                        // and only takes over the incoming safety-box value, and the entity takes
                        // the owner's id for the directory step below.
                        if (userId.equals(accessId)) {
                            //拥有者用户，用户保存的是老的数据，新的数据id从老的用户中获取
                            UserEntity owner = cacheManager.getUser(accessId);
                            owner.setSafetyBox(entity.getSafetyBox());
                            userDao.update(owner);
                            entity.setId(owner.getId());
                        } else {
                            // Other users are inserted, and their accessId is mapped to the new id
                            // and cached. saveFileData later relies on this mapping to find each
                            // record's owner.
                            entity = userDao.save(entity);
                            AccessIdUserIdManager.setUserId(userId, entity.getId());
                            cacheManager.setUser(entity);
                        }

                        for (DeviceFileSysEntity deviceModel : set) {
                            // Each user's store directory is the root path, then STORE, then the
                            // user id. It is passed to FileUtils.FileIsExists on every file
                            // system.
                            String userStoreDir = deviceModel.getRootPath() + FileUtils.STORE + entity.getId();
                            FileUtils.FileIsExists(userStoreDir);
                        }
                    }
                }
            }

            // The remaining tables go through saveTables in a fixed order. The two attention
            // tables use withId false, so their rows are always saved through save.
            saveTables(userAliasDao, jsonData, "table_user_alias", UserAliasVo.class, UserAliasEntity.class);

            // 保存用户组
            saveTables(userGroupDao, jsonData, "table_user_group", GroupVo.class, UserGroupEntity.class);

            //保存标签
            saveTables(labelDao, jsonData, "table_label", LabelVo.class, LabelEntity.class);

            //保存相册
            saveTables(albumDao, jsonData, "table_photo_album", AlbumVo.class, AlbumEntity.class);

            //保存动作记录
            saveTables(false, albumActionAttentionDao, jsonData, "table_album_action_attention", AlbumAttVo.class, AlbumActionAttentionEntity.class);

            //保存关注记录
            saveTables(false, albumActionAttentionDao, jsonData, "table_album_attention", AlbumAttVo.class, AlbumActionAttentionEntity.class);

            //保存共享群组
            saveTables(pubGroupDao, jsonData, "table_public_group", PubGroupVo.class, PubGroupEntity.class);

        } catch (Exception e) {
            // On any failure, the non-owner users and the group, label, album and attention tables
            // are cleared. A failure during that cleanup is only logged, and DATA_ERROR is still
            // returned.
            logger.error("保存单表数据失败", e);
            try {
                userDao.deleteOtherUser(accessId);
                userGroupDao.clear();
                labelDao.clear();
                albumDao.clear();
                albumActionAttentionDao.clear();
            } catch (Exception exception) {
                logger.error("清除关系表失败", exception);
            }
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }

        return ResultMsg.success();
    }

    /**
     * 保存表数据
     *
     * @param jsonData
     * @param tabelKey
     * @param voClass
     * @param entityClass
     * @param <T>
     * @param <T2>
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    @SuppressWarnings("unchecked")
    private <T, T2> void saveTables(boolean withId, BaseDao dao, JSONObject jsonData, String tabelKey, Class<T> voClass, Class<T2> entityClass) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException {

        // Reads the array under tabelKey; a missing or empty array saves nothing.
        JSONArray array = jsonData.getJSONArray(tabelKey);
        if (array != null && array.size() > 0) {
            for (int i = 0; i < array.size(); i++) {
                T vo = array.get(i, voClass);
                // Every VO class needs a public no-argument convert method. It is looked up by
                // reflection for each row, its result is the entity to save, and rows where it
                // returns null are skipped.
                Method convertMethod = voClass.getMethod("convert");
                T2 entity = (T2) convertMethod.invoke(vo);
                if (entity != null) {
                    boolean hasId = false;
                    // With withId true, a VO with a public getId that returns a non-null Long is
                    // saved through saveIgnoreId, and any other through save. Example: a row with
                    // id 5 goes to saveIgnoreId; a row with a null id goes to save.
                    if (withId) {
                        try {
                            Method[] methods = voClass.getMethods();
                            for (Method candidate : methods) {
                                if ("getId".equals(candidate.getName())) {
                                    hasId = true;
                                    break;
                                }
                            }
                            if (hasId) {
                                Method idMethod = voClass.getMethod("getId");
                                Long id = (Long) idMethod.invoke(vo);
                                if (id == null) {
                                    hasId = false;
                                }
                            }
                        } catch (Exception e) {
                            logger.error("获取id失败", e);
                        }
                    }
                    if (!hasId) {
                        dao.save(entity);
                    } else {
                        dao.saveIgnoreId(entity);
                    }
                }
            }
        }
    }

    /**
     * Shorthand for the overload above with withId true.
     */
    private <T, T2> void saveTables(BaseDao dao, JSONObject jsonData, String tabelKey, Class<T> voClass, Class<T2> entityClass) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException {
        saveTables(true, dao, jsonData, tabelKey, voClass, entityClass);
    }

    /**
     * 把数据恢复到初始化状态
     *
     * @param accessId
     */
    public void clearDeviceData(String accessId, String taskId, DeviceFileSysEntity sysEntity) {
        // Returns the device to its first state. The owner row is read first so it survives; then
        // every other user and the file, label, share, album, contact, recycle, upload and
        // public-group tables are cleared, and the task step is set back to DATAPREPARE.
        try {
            FileStatusManager.clearAllMoving();
            // Read before deleteOtherUser, so the owner can be registered again after the cache is
            // cleared.
            UserEntity userEntity = userDao.selectByAccessId(accessId, true);
            userDao.deleteOtherUser(accessId);
            userGroupDao.clear();
            groupRelationDao.clear();
            fileInfoDao.clear();
            labelDao.clear();
            labelRelationDao.clear();
            shareRelationDao.clear();
            contactBakDao.clear();
            albumDao.clear();
            albumRelationDao.clear();
            albumActionAttentionDao.clear();
            recycleDao.clear();
            fileUploadTaskDao.clear();
            pubGroupDao.clear();
            pubGroupAuthDao.clear();
            pubFileInfoDao.clear();
            shiftTaskEntityDao.updateShiftStep(ShiftTaskStep.DATAPREPARE, taskId);
            // On each registered disk, the data folders are deleted and the default directories
            // created again.
            Set<DeviceFileSysEntity> diskSets = DeviceFileSysService.getFileSysList();
            if (diskSets.size() > 0) {
                for (DeviceFileSysEntity deviceFileSysEntity : diskSets) {
                    clearFolder(deviceFileSysEntity.getRootPath());
                    //重新初始化目录
                    deviceFileSysService.initDefaultDir(deviceFileSysEntity.getRootPath());
                }
            }
            // The user cache is emptied and only the owner is put back, together with its
            // accessId-to-userId mapping.
            cacheManager.clearUserCache();
            AccessIdUserIdManager.setUserId(accessId, userEntity.getId());
            cacheManager.setUser(userEntity);
            // One more device report is sent. Reporting then stays paused until finishTranTask or
            // a cancel turns canReport back on.
            device2ServerHandService.deviceReport();
            Device2ServerHandService.canReport = false;
        } catch (Exception e) {
            logger.error("清除设备数据失败", e);
            // Failures are logged and rethrown as unchecked. cancleTransferTask catches them,
            // while createTransDevTask lets them reach its caller.
            throw new RuntimeException(e);
        }


    }

    /**
     * Deletes the store, contact, temp, both thumbnail, recovery, safety-box and upload folders
     * under one disk root through FileUtils.delQuietly. The root itself is left in place.
     */
    private void clearFolder(String rootDIr) {
        FileUtils.delQuietly(rootDIr + FileUtils.STORE);
        FileUtils.delQuietly(rootDIr + FileUtils.CONTACTPATH);
        FileUtils.delQuietly(rootDIr + FileUtils.TEMP_FILE_DIR);
        FileUtils.delQuietly(rootDIr + FileUtils.SMALL_THUMB_PATH);
        FileUtils.delQuietly(rootDIr + FileUtils.MEDIUM_THUMB_PATH);
        FileUtils.delQuietly(rootDIr + FileUtils.RECOVERY);
        FileUtils.delQuietly(rootDIr + FileUtils.SAFETYBOX);
        FileUtils.delQuietly(rootDIr + FileUtils.UPLOADPATH);
    }

    /**
     * 接收关联表数据
     *
     * @param jsonData
     * @param taskId
     * @return
     */
    public ResultMsg receiveRelatedTab(JSONObject jsonData, String taskId) {
        // A missing relation payload still returns success, without finishing the task.
        if (jsonData == null) {
            return ResultMsg.success();
        }
        try {
            //----------------------保存文件关联关系
            //保存用户与标签的关系
            saveTables(labelRelationDao, jsonData, "table_label_relation", LabelRelateVo.class, LabelRelationEntity.class);
            //更新文件标签数量
            fileInfoDao.updateLabelNum();

            //保存用户与文件的关系关系
            saveTables(shareRelationDao, jsonData, "table_share_relation", ShareRelateVo.class, ShareRelationEntity.class);
            //更新共享时间到文件表
            shareRelationDao.updateShareTime();
            // Runs after the share relations are saved, like updateShareTime above.
            // updateFileIsPri is given PART_PUB_ROOT.
            shareRelationDao.updateIsFile();
            fileInfoDao.updateFileIsPri(FileIsPriEnums.PART_PUB_ROOT.getValue());

            //保存用户群组关系
            saveTables(groupRelationDao, jsonData, "table_group_relation", GroupRelateVo.class, GroupRelationEntity.class);

            // Album relations use withId false, so their rows always go through save.
            saveTables(false, albumRelationDao, jsonData, "table_album_relation", AlbumRelateVo.class, AlbumRelateVo.class);

            //保存相册关系
            saveTables(false, albumRelationDao, jsonData, "table_person_album_relation", AlbumRelateVo.class, AlbumRelateVo.class);

            //保存相册关系
            JSONArray jsonUserAlbum = jsonData.getJSONArray("table_user_album_relation");
            // Group authority rows are saved before the user-album array read above is processed.
            saveTables(pubGroupAuthDao, jsonData, "table_group_authority", PubGroupAuthVo.class, PubGroupAuthEntity.class);
            if (jsonUserAlbum != null && jsonUserAlbum.size() > 0) {
                // Passive user ids are joined per album with commas. Rows (7, a) and (7, b) give
                // album 7 the string a,b, which updateAccessIds then stores.
                Map<Long, String> map = new HashMap<>();
                for (int i = 0; i < jsonUserAlbum.size(); i++) {
                    UserAlbumVo userAlbumVo = jsonUserAlbum.get(i, UserAlbumVo.class);
                    if (map.get(userAlbumVo.getAlbumId()) == null) {
                        map.put(userAlbumVo.getAlbumId(), userAlbumVo.getPassiveUserId());
                    } else {
                        map.put(userAlbumVo.getAlbumId(), map.get(userAlbumVo.getAlbumId()) + "," + userAlbumVo.getPassiveUserId());
                    }

                }
                for (Long albumId : map.keySet()) {
                    albumDao.updateAccessIds(albumId, map.get(albumId));
                }
            }

            // The task finishes only after every relation table has been saved.
            finishTranTask(taskId);
        } catch (Exception e) {
            // On failure, the group, label, share and album relation tables are cleared and
            // DATA_ERROR is returned. A failure during that cleanup is only logged.
            logger.error("存储关系表失败", e);
            try {
                groupRelationDao.clear();
                labelRelationDao.clear();
                shareRelationDao.clear();
                albumRelationDao.clear();
            } catch (Exception exception) {
                logger.error("清除关系表失败", exception);
            }
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }

        return ResultMsg.success();
    }

    /**
     * Marks the task FINISHED, clears the running flag and lets device reporting resume. It is
     * called from receiveRelatedTab after the last relation table.
     */
    public void finishTranTask(String taskId) {
        logger.info("迁移任务完成:" + taskId);
        isRunning = false;
        shiftTaskEntityDao.updateShiftStep(ShiftTaskStep.FINISHED, taskId);
        Device2ServerHandService.canReport = true;
    }


}
