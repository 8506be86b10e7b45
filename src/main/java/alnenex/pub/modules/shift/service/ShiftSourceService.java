/*
 * Copies this device's data to another device over HTTP or HTTPS, acting as the source side of a
 * transfer task. createTransferTask creates or resumes a task and saves it as a ShiftTaskEntity.
 * runStep then works through the steps on a pool thread in a fixed order: base tables, personal
 * and public files, contact backups, relation tables, finish. Each step saves the next step and
 * the last transferred id, so a later run resumes where this one stopped. Progress, cancel and
 * complete requests read the same entity and the static flags isRunning and isCancelTask that the
 * worker thread also uses. Every device call goes through callHttpOrHttps, which returns null when
 * the call throws.
 */
package alnenex.pub.modules.shift.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import alnenex.common.enums.FileDecoderType;
import alnenex.common.factory.ServiceSingleFactory;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.OsInfoUtils;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.enums.OsType;
import alnenex.pub.common.enums.ShiftDeviceType;
import alnenex.pub.common.enums.ShiftTaskStep;
import alnenex.pub.common.enums.Yn;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.HttpJsonData;
import alnenex.pub.common.utils.MD5FileUtils;
import alnenex.pub.common.utils.MethodUtils;
import alnenex.pub.common.utils.OkHttpClientUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.action.entity.ActionRecordEntity;
import alnenex.pub.modules.action.service.ActionRecordService;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.Device2ServerHandService;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.AlbumActionAttentionDao;
import alnenex.pub.modules.files.dao.AlbumDao;
import alnenex.pub.modules.files.dao.AlbumRelationDao;
import alnenex.pub.modules.files.dao.ContactBakDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.LabelDao;
import alnenex.pub.modules.files.dao.LabelRelationDao;
import alnenex.pub.modules.files.dao.ShareRelationDao;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.pubfile.dao.PubGroupAuthDao;
import alnenex.pub.modules.pubfile.dao.PubGroupDao;
import alnenex.pub.modules.pubfile.entity.PubFileInfoEntity;
import alnenex.pub.modules.shift.dao.ShiftTaskEntityDao;
import alnenex.pub.modules.shift.entity.ShiftTaskEntity;
import alnenex.pub.modules.shift.vo.AlbumAttVo;
import alnenex.pub.modules.shift.vo.AlbumRelateVo;
import alnenex.pub.modules.shift.vo.AlbumVo;
import alnenex.pub.modules.shift.vo.ContactVo;
import alnenex.pub.modules.shift.vo.FileVo;
import alnenex.pub.modules.shift.vo.GroupRelateVo;
import alnenex.pub.modules.shift.vo.GroupVo;
import alnenex.pub.modules.shift.vo.LabelRelateVo;
import alnenex.pub.modules.shift.vo.LabelVo;
import alnenex.pub.modules.shift.vo.PubGroupAuthVo;
import alnenex.pub.modules.shift.vo.PubGroupVo;
import alnenex.pub.modules.shift.vo.ShareRelateVo;
import alnenex.pub.modules.shift.vo.ShiftTaskVo;
import alnenex.pub.modules.shift.vo.UserAlbumVo;
import alnenex.pub.modules.shift.vo.UserAliasVo;
import alnenex.pub.modules.shift.vo.UserVo;
import alnenex.pub.modules.sys.dao.GroupRelationDao;
import alnenex.pub.modules.sys.dao.UserAliasDao;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.dao.UserGroupDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nutz.dao.Cnd;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class ShiftSourceService {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(ShiftSourceService.class);

    @Inject
    private CacheManager cacheManager;
    @Inject
    private AlbumDao albumDao;
    @Inject
    private AlbumRelationDao albumRelationDao;
    @Inject
    private AlbumActionAttentionDao albumActionAttentionDao;
    @Inject
    private FileInfoDao fileInfoDao;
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
    private ShiftTaskEntityDao shiftTaskEntityDao;
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;
    @Inject
    private ShiftService shiftService;
    @Inject
    private ActionRecordService recordService;

    @Inject
    private PubGroupAuthDao pubGroupAuthDao;
    @Inject
    private PubGroupDao pubGroupDao;
    @Inject
    private PubFileInfoDao pubFileInfoDao;

    /**
     * Gate that allows only one runStep worker at a time, shared by every instance. It is set
     * under the class lock in runStep and cleared in the worker's finally block, by a failed step,
     * and by cancel or complete.
     */
    private static volatile boolean isRunning = false;


    /**
     * Retry budget for each item. The loops run while retryNum <= maxTryNum, so one item gets at
     * most six attempts before its step fails.
     */
    public final int maxTryNum = 5;

    /**
     * Static stop flag set by cancel and complete. The contact and file loops poll it, and
     * createShiftTask resets it so an earlier cancel does not stop a new or resumed run.
     */
    public static boolean isCancelTask = false;

    /**
     * Epoch milliseconds at which the latest worker started. transferProgressInfo reports it
     * unchanged as runTime, so it is a start time, not a duration.
     */
    public long startTaskTime = 0;


    /**
     * Index 0 names the per-user folder for ordinary entries and index 1 the folder for entries
     * whose safetyType is greater than 0. The same strings form part of the diskDirMap keys.
     */
    private String[] rootDirs = new String[]{"store", "safetybox"};

    /**
     * Path that the entity-based callDeviceUrl uses for every sub-task request: table batches,
     * folder creation and file upload tasks.
     */
    public String commonUrl = "/command/WeiPhoto/device/directTransfer.json";

    /**
     * Compression flag passed to OkHttpClientUtils on the direct calls (progress, create, cancel,
     * complete). Nothing here changes it from 0.
     */
    private static Integer isgzip = 0;

    /**
     * Set from the target's reply in transferProgressInfo, or copied from ShiftService's static
     * counters when this device is the target. Reset to 0 on a new task, on cancel and on
     * complete.
     */
    private long transDataSize = 0;//传输文件大小
    private long initCompleteSize = 0;//之前已完成传输文件大小

    /**
     * Running total of fileLen over every visited file entry, across all tasks, used only for the
     * MB log line. It is added before the skip checks, so skipped entries are counted too.
     */
    public static long transferredBytes = 0;

    /**
     * A protocol equal to the Yn.Y type gives "https". Any other value, null included, gives
     * "http".
     */
    private String getProcotol(Integer protocol) {
        if (Yn.Y.getType().equals(protocol)) {
            return "https";
        }
        return "http";
    }

    /**
     * The "CMP" serial prefix selects a different target layout. For such targets no per-user root
     * folders are created, top-level entries keep parent 0, the md5 is not recomputed, paths keep
     * only the parent part, and disk_key is the old hash of the disk serial. deviceSn must not be
     * null.
     */
    public static boolean isCmp(String deviceSn) {
        return deviceSn.startsWith("CMP");
    }

    /**
     * Reports progress for a task. When this device is the source, the target is asked how many
     * bytes it has received. Otherwise the static counters kept by ShiftService are read. The
     * reply combines those byte counts with the stored total size, current step, start time and a
     * status.
     */
    public ResultMsg transferProgressInfo(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String taskId = jsonData.getStr("taskId");
        try {
            if (StrUtil.isEmpty(taskId)) {
                return ResultMsg.message(ResultCode.PARAM_ERROR);
            }
            ShiftTaskEntity shiftTaskEntity = shiftTaskEntityDao.getByTaskId(taskId);

            if (shiftTaskEntity == null) {
                return ResultMsg.message(ResultCode.TASK_NN_ERROR);
            }
            // Starts from the stored status. It becomes 2 when nothing was stored and the target
            // answered, and 3 when the target gave no usable answer and the task had not reached
            // FINISHED.
            Integer transtatus = shiftTaskEntity.getTransStatus();
            // deviceType 1 marks this device as the source of the task, as saved by
            // createShiftTask. Other types take their sizes from ShiftService.
            if (shiftTaskEntity.getDeviceType() == 1) {
                org.json.JSONObject dataJson = new org.json.JSONObject();
                dataJson.put("taskId", shiftTaskEntity.getTaskId());
                org.json.JSONObject json = HttpJsonData.getTaskJson(msgModel.getAccessId(), shiftTaskEntity.getDeviceId(), dataJson, "getDevRealSize");
                org.json.JSONObject backJson = callDeviceUrl(shiftTaskEntity.getProtocol(), shiftTaskEntity.getIp(), shiftTaskEntity.getPort(), "/command/WeiPhoto//device/getDevRealSize", json.toString(), isgzip);
                if (backJson != null && backJson.getInt("code") == 1) {
                    org.json.JSONObject jsonObjectData = backJson.getJSONObject("data");
                    if (jsonObjectData != null) {
                        // The first successful answer for a task that has no status yet marks it
                        // running (2) and saves it.
                        if (shiftTaskEntity.getTransStatus() == null) {
                            transtatus = 2;
                            shiftTaskEntity.setTransStatus(2);
                            shiftTaskEntityDao.update(shiftTaskEntity);
                        }
                        // realSize is what the target received over the current connection and
                        // initCompleteSize what it already had before. completeSize below is their
                        // sum, for example 300 + 700 = 1000 bytes.
                        transDataSize = jsonObjectData.optLong("realSize");
                        initCompleteSize = jsonObjectData.optLong("initCompleteSize");
                        logger.info("trans: " + transDataSize + "-" + initCompleteSize);

                    }
                } else if (backJson != null && backJson.getInt("code") == ResultCode.TASK_NN_ERROR.getCode()) {
                    if (ShiftTaskStep.RELATETTABLERANS.getStep() == shiftTaskEntity.getTaskStep()) {
                        shiftTaskEntity.setTransStatus(1);
                        shiftTaskEntity.setTaskStep(ShiftTaskStep.FINISHED.getStep());
                        transDataSize = shiftTaskEntity.getTransSize();
                        initCompleteSize = 0;
                    }
                } else if (ShiftTaskStep.FINISHED.getStep() == shiftTaskEntity.getTaskStep()) {
                    transDataSize = shiftTaskEntity.getTransSize();
                    initCompleteSize = 0;
                } else {
                    transtatus = 3;
                }
            } else {
                transDataSize = ShiftService.transDataSize;
                initCompleteSize = ShiftService.initCompleteSize;
            }


            // putIfAbsent on a fresh object behaves like put. task_start carries the numeric step
            // and allSize the total taken from used storage when the task was created.
            JSONObject dataJson = new JSONObject();
            dataJson.putIfAbsent("taskId", taskId);
            dataJson.putIfAbsent("task_start", shiftTaskEntity.getTaskStep());
            dataJson.putIfAbsent("allSize", shiftTaskEntity.getTransSize());
            dataJson.putIfAbsent("runTime", startTaskTime);//运行时间
            dataJson.putIfAbsent("completeSize", initCompleteSize + transDataSize);//已完成传输文件大小
            dataJson.putIfAbsent("realTransSize", transDataSize); //本次连接传输文件大小
            dataJson.putIfAbsent("status", transtatus);
            return ResultMsg.success(dataJson);
        } catch (Throwable e) {
            e.printStackTrace();
            return ResultMsg.failed();
        }
    }

    /**
     * Starts or resumes a task and returns the resume point to the caller: task id, current step
     * and, when set, the id of the last transferred entry.
     */
    public ResultMsg createTransferTask(MsgModel msgModel) {
        ResultMsg resultMsg = createShiftTask(msgModel);
        // Code 1 means createShiftTask succeeded, and only then is its data the ShiftTaskEntity
        // cast below.
        if (resultMsg.getCode() != 1) {
            return resultMsg;
        }
        ShiftTaskEntity taskEntity = (ShiftTaskEntity) resultMsg.getData();
        ShiftTaskVo shiftTaskVo = new ShiftTaskVo();
        if (taskEntity.getTransfileId() != null) {
            shiftTaskVo.setFileId_start(taskEntity.getTransfileId());
        }
        shiftTaskVo.setTask_start(taskEntity.getTaskStep());
        shiftTaskVo.setTaskId(taskEntity.getTaskId());
        return ResultMsg.success(shiftTaskVo);
    }

    /**
     * 创建拷贝任务
     */
    private ResultMsg createShiftTask(MsgModel msgModel) {
        // Creates a new task or resumes a known one, registers it with the target device, and
        // starts runStep. Only the owner, connected over the near (local) link, may do this. The
        // cancel flag is cleared first so the new worker is not stopped at once.
        isCancelTask = false;
        if (!msgModel.isNear()) {
            return ResultMsg.message(ResultCode.DEVICE_ACCESS_NOT_IN_NEAR);
        }

        // Accounts that are not cached, or are not the owner, are refused before any state
        // changes.
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        if (user == null || !user.getIsOwner()) {
            return ResultMsg.message(ResultCode.FORBID);
        }
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String taskId = jsonData.getStr("taskId");
        ShiftTaskEntity taskEntity = null;
        // Total used storage over all users (null filter). It is sent to the target as allSize and
        // stored as transSize, the total behind the progress figures.
        Long allUserUsage = fileInfoDao.getUsedStorage(null);
        // Resume path: a task with this id exists locally. A new ip or port from the request
        // replaces the stored one, the task is registered with the target again, marked running
        // (2) and restarted at its stored step.
        if (StrUtil.isNotBlank(taskId)) {
            taskEntity = shiftTaskEntityDao.getByTaskId(taskId);
            if (taskEntity != null) {
                String ip = jsonData.getStr("ip");
                if (StrUtil.isNotBlank(ip)) {
                    taskEntity.setIp(ip);
                }
                Integer port = jsonData.getInt("port");
                if (port != null) {
                    taskEntity.setPort(port);
                }
                // A failed registration aborts the resume before runStep, so the stored status is
                // left unchanged.
                ResultMsg createResult = createTransTask(taskId, msgModel.getAccessId(), taskEntity.getDeviceId(), taskEntity.getDeviceSn(), taskEntity.getDiskSerial(), taskEntity.getIp(), taskEntity.getPort(), taskEntity.getProtocol(), allUserUsage);
                if (createResult.getCode() != 1) {
                    return ResultMsg.failed("创建迁移任务失败");
                }
                taskEntity.setTransStatus(2);
                shiftTaskEntityDao.update(taskEntity);
                runStep(taskEntity);
                return ResultMsg.success(taskEntity);
            }
        }
        // New-task path. It is also taken when a taskId is given but not found locally, and every
        // connection field must then be present.
        String diskSerial = jsonData.getStr("diskSerial");
        String deviceId = jsonData.getStr("deviceId");
        String deviceSn = jsonData.getStr("deviceSn");
        if (StrUtil.isBlank(diskSerial) || StrUtil.isBlank(deviceId) || StrUtil.isBlank(deviceSn)) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        String ip = jsonData.getStr("ip");
        // port is checked as a string first so a blank value is rejected before the integer read.
        if (StrUtil.isBlank(ip) || StrUtil.isBlank(jsonData.getStr("port"))) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        Integer protocol = jsonData.getInt("protocol");
        if (protocol == null) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        Integer port = jsonData.getInt("port");
        if (port == null) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }


        try {
            // Always true here, because the resume path returns whenever the task exists.
            if (taskId == null || taskEntity == null) {
                ResultMsg createResult = createTransTask(taskId, msgModel.getAccessId(), deviceId, deviceSn, diskSerial, ip, port, protocol, allUserUsage);
                if (createResult.getCode() == 1) {
                    org.json.JSONObject data = (org.json.JSONObject) createResult.getData();
                    // The id in the target's reply is the one stored locally, so both sides share
                    // it even when the request carried none.
                    taskId = data.getString("taskId");

                    taskEntity = new ShiftTaskEntity();
                    // Only CMP targets report an osType. createUploadTask later compares it to
                    // convert path separators.
                    if (isCmp(deviceSn)) {
                        Integer osType = data.getInt("osType");
                        taskEntity.setOsType(osType);
                    }
                    transDataSize = 0;
                    initCompleteSize = 0;
                    shiftTaskEntityDao.clear();
                    taskEntity.setTaskId(taskId);
                    taskEntity.setTransStatus(2);
                    // New tasks start at DATAPREPARE, which runStep at once promotes to TABLETRANS
                    // and saves.
                    taskEntity.setTaskStep(ShiftTaskStep.DATAPREPARE.getStep());
                    taskEntity.setIp(ip);
                    taskEntity.setProtocol(protocol);
                    taskEntity.setPort(port);
                    taskEntity.setAccessId(msgModel.getAccessId());
                    taskEntity.setDeviceId(deviceId);
                    taskEntity.setDeviceSn(deviceSn);
                    taskEntity.setDiskSerial(diskSerial);
                    taskEntity.setTransSize(allUserUsage);
                    // Saved as the source-side task. Progress and cancel choose their branch on
                    // this type.
                    taskEntity.setDeviceType(ShiftDeviceType.SOURCEDEVICE.getType());
                    shiftTaskEntityDao.save(taskEntity);
                    runStep(taskEntity);
                }
            }
            // taskEntity stays null when the target refused the task, and the method then falls
            // through to a generic failure.
            if (taskEntity != null) {
                return ResultMsg.success(taskEntity);
            }
        } catch (Exception e) {
            logger.error("创建传输任务失败", e);
        }
        return ResultMsg.failed();
    }

    /**
     * Registers the task with the target at ip:port. The payload carries this device's own ip and
     * configured http port, not the target's. Returns success with the target's data object, the
     * target's own code and info when it refuses, or a failure when no reply arrives.
     */
    private ResultMsg createTransTask(String taskId, String accessId, String deviceId, String deviceSn, String diskSerial, String ip, Integer port, Integer protocol, Long allSize) {
        org.json.JSONObject data = new org.json.JSONObject();
        data.put("diskSerial", diskSerial);
        // A null taskId is left out, so the target assigns one.
        if (taskId != null) {
            data.put("taskId", taskId);
        }
        data.put("deviceId", deviceId);
        data.put("allSize", allSize);
        data.put("deviceSn", deviceSn);
        data.put("protocol", protocol);
        data.put("ip", CacheManager.getIp());
        data.put("port", PropertyHelper.http_port);

        org.json.JSONObject json = HttpJsonData.getTaskJson(accessId, deviceId, data, "createTransDevTask");
        org.json.JSONObject backJson = callDeviceUrl(protocol, ip, port, "/command/WeiPhoto//device/createTransDevTask", json.toString(), isgzip);
        if (backJson != null) {
            if (backJson.getInt("code") == 1) {
                return ResultMsg.success(backJson.getJSONObject("data"));
            }
            return ResultMsg.result(backJson.getInt("code"), backJson.getString("info"), null);
        }
        return ResultMsg.failed();
    }

    /**
     * 执行迁移任务操作
     */
    public void runStep(ShiftTaskEntity taskEntity) {
        synchronized (ShiftSourceService.class) {
            if (isRunning) return;
            isRunning = true;
        }
        ThreadPoolManager.threadPool.execute(() -> {
            try {
                isRunning = true;
                if (taskEntity == null) return;
                startTaskTime = System.currentTimeMillis();
                // The switch below needs a known step, so the stored step must map to a
                // ShiftTaskStep.
                ShiftTaskStep shiftStep = ShiftTaskStep.getByVal(taskEntity.getTaskStep());
                // DATAPREPARE is only a creation marker. It is saved as TABLETRANS before any work
                // so a restart does not repeat the promotion.
                if (shiftStep.equals(ShiftTaskStep.DATAPREPARE)) {
                    shiftStep = ShiftTaskStep.TABLETRANS;
                    shiftTaskEntityDao.updateShiftStep(shiftStep, taskEntity.getTaskId());
                    taskEntity.setTaskStep(shiftStep.getStep());
                }
                boolean isSucc = true;
                // The cases have no break, so entering at any step runs that step and every later
                // one in order. A failed step returns with its status set to 3, and the stored
                // step is left for the next run. For example, a task stored at CONTACTTRANS runs
                // contacts, then relation tables, then finish.
                switch (shiftStep) {
                    case TABLETRANS:
                        isSucc = transSigleTablData(taskEntity);
                        isSucc = updateTransResult(taskEntity, isSucc);
                        if (!isSucc) {
                            return;
                        }
                    case FILETRANS:
                        isSucc = transFilelData(taskEntity);
                        isSucc = updateTransResult(taskEntity, isSucc);
                        if (!isSucc) {
                            return;
                        }
                    case CONTACTTRANS:
                        isSucc = transContact(taskEntity);
                        isSucc = updateTransResult(taskEntity, isSucc);
                        if (!isSucc) {
                            return;
                        }
                    case RELATETTABLERANS:
                        isSucc = transRelationTablData(taskEntity);
                        isSucc = updateTransResult(taskEntity, isSucc);
                        if (!isSucc) {
                            return;
                        }
                    case FINISHED:
                        finishTranTask(taskEntity);
                        break;
                }
            } finally {
                isRunning = false;
            }
        });
    }

    /**
     * Saves the outcome of one step: status 3 and a cleared gate on failure, status 2 (running) on
     * success. The returned value is the input, which the switch uses to stop or continue.
     */
    private boolean updateTransResult(ShiftTaskEntity taskEntity, boolean isSucc) {
        if (!isSucc) { //当前传输失败
            updateTransStatus(taskEntity, 3);
            isRunning = false;
            return false;
        }
        updateTransStatus(taskEntity, 2);
        return true;
    }

    /**
     * Saves the whole entity, so any step or transfileId changes made in memory are stored at the
     * same time.
     */
    private void updateTransStatus(ShiftTaskEntity taskEntity, int status) {
        taskEntity.setTransStatus(status);
        shiftTaskEntityDao.update(taskEntity);
    }

    /**
     * Only logs and clears the gate. The FINISHED step was already saved by transRelationTablData.
     */
    private void finishTranTask(ShiftTaskEntity taskEntity) {
        logger.info("迁移任务完成:" + taskEntity.getTaskId());
        isRunning = false;
    }

    /**
     * Collects the relation tables into one dbInfo object keyed by table name and sends it to the
     * target in a single compressed sub-task. On code 1 the task moves to FINISHED. Any exception
     * ends the step with failure.
     */
    private boolean transRelationTablData(ShiftTaskEntity taskEntity) {
        logger.info("开始迁移关系表:" + taskEntity.getTaskId());
        boolean isEnd = true;
        try {
            org.json.JSONObject jsonDbInfo = new org.json.JSONObject();
            List<LabelRelateVo> labelRalateList = labelRelationDao.selectAllLabelRalateList();
            jsonDbInfo.put("table_label_relation", labelRalateList);

            List<ShareRelateVo> shareRalateList = shareRelationDao.selectAllShareRalateList();
            jsonDbInfo.put("table_share_relation", shareRalateList);

            List<GroupRelateVo> groupUserList = groupRelationDao.queryAllGroupUserList();
            jsonDbInfo.put("table_group_relation", groupUserList);

            List<AlbumRelateVo> albumRelateList = albumRelationDao.selectAllAlbumRelateList(1);
            jsonDbInfo.put("table_album_relation", albumRelateList);

            List<AlbumRelateVo> albumPersonRelateList = albumRelationDao.selectAllAlbumRelateList(2);//人物相册
            jsonDbInfo.put("table_person_album_relation", albumPersonRelateList);

            List<ActionRecordEntity> actionRecordList = recordService.findAll();
            jsonDbInfo.put("table_action_record", actionRecordList);

            // Each row lists the users of an album as comma-separated access ids. They are
            // expanded into one UserAlbumVo per non-blank id. Example: id 7, update_date 1000,
            // access_ids "a,,b" gives two rows, (7, a, 1000) and (7, b, 1000).
            List<Map> list = albumDao.selectAllAUserlbumList();

            List<UserAlbumVo> userAlbumList = new ArrayList<>();
            for (Map map : list) {
                // id is read through toString so any numeric column type parses, while update_date
                // is cast directly and must already be a Long.
                Long id = Long.valueOf(map.get("id").toString());
                Long update_date = null;
                if (map.get("update_date") != null) {
                    update_date = (Long) map.get("update_date");
                }
                String access_ids = (String) map.get("access_ids");
                if (StrUtil.isNotBlank(access_ids)) {
                    String[] accessIds = access_ids.split(",");
                    for (String accessId : accessIds) {
                        if (StrUtil.isNotBlank(accessId)) {
                            UserAlbumVo userAlbumVo = new UserAlbumVo();
                            userAlbumVo.setAlbumId(id);
                            userAlbumVo.setOpenTime(update_date);
                            userAlbumVo.setPassiveUserId(accessId);
                            userAlbumList.add(userAlbumVo);
                        }
                    }
                }
            }
            jsonDbInfo.put("table_user_album_relation", userAlbumList);

            List<PubGroupAuthVo> pubGroupAuthVoList = pubGroupAuthDao.selectAll();
            // Each authority row gets its groupId through a separate selectById lookup, which
            // means one query per row.
            pubGroupAuthVoList.forEach(vo -> vo.setGroupId(pubGroupAuthDao.selectById(vo.getId()).getGroupId()));
            jsonDbInfo.put("table_group_authority", pubGroupAuthVoList);

            org.json.JSONObject data = new org.json.JSONObject();
            data.put("taskId", taskEntity.getTaskId());
            data.put("task_state", taskEntity.getTaskStep());
            data.put("hasFile", false);
            if (jsonDbInfo != null) {
                data.put("dbInfo", jsonDbInfo);
            }
            // A null reply throws inside the try and is reported as a failed step.
            org.json.JSONObject resultJson = callDeviceUrl(data, taskEntity, 1);
            if (resultJson.getInt("code") != 1) {
                return false;
            }
            taskEntity.setTaskStep(ShiftTaskStep.FINISHED.getStep());
            shiftTaskEntityDao.updateShiftStep(ShiftTaskStep.FINISHED, taskEntity.getTaskId());
        } catch (Exception e) {
            logger.error("迁移关系表失败", e);
            isEnd = false;
        }
        return isEnd;
    }

    /**
     * Uploads contact backup files one at a time, in the order returned after the stored resume
     * id. Entries whose file is missing on disk are skipped. After each upload the contact id is
     * saved as transfileId, so a restart resumes after the last contact sent.
     */
    private boolean transContact(ShiftTaskEntity taskEntity) {
        logger.info("开始通讯录迁移" + taskEntity.getTaskId() + "-" + taskEntity.getTransfileId());
        boolean isEnd = true;
        Long fileStart = taskEntity.getTransfileId();
        // transFilelData clears transfileId when it moves the task to this step, so a fresh
        // contact step starts from 0.
        if (fileStart == null) {
            fileStart = 0L;
        }
        try {
            List<ContactVo> contactVoList = contactBakDao.selectAllContactList(fileStart);
            for (ContactVo contactVo : contactVoList) {
                Long userId = AccessIdUserIdManager.getUserId(contactVo.getOwner());
                // The file sits on the default disk under CONTACTPATH, then the owner's numeric
                // user id, then the backup name.
                File file = new File(DiskInfoUtils.getDefaultDiskPath() + FileUtils.CONTACTPATH + userId + File.separator + contactVo.getName());
                if (!file.exists()) {
                    continue;
                }
                // Cancel is checked only between contacts, after the existence check.
                if (isCancelTask) {
                    break;
                }
                boolean isSuc = false;
                int retryNum = 0;
                String url = getProcotol(taskEntity.getProtocol()) + "://" + taskEntity.getIp() + ":" + taskEntity.getPort() + "/command/WeiPhoto/uploadFileToDevice.json";
                // Each failure sleeps retryNum times 10 seconds before counting. Six failures
                // sleep 0, 10, 20, 30, 40 and 50 seconds (150 s in all), and retryNum then reaches
                // 6. The break below leaves only this retry loop: later contacts are still tried,
                // but the step ends unsuccessful.
                while (!isSuc && retryNum <= maxTryNum) {
                    HashMap paramMap = new HashMap();
                    paramMap.put("size", file.length() + "");
                    paramMap.put("TimeStamp", contactVo.getCreateTime() + "");
                    paramMap.put("isBakData", "1");
                    paramMap.put("bakdata_num", contactVo.getNum() + "");
                    paramMap.put("isTransData", "1");
                    paramMap.put("bakId", contactVo.getId() + "");
                    // The whole file is sent from offset 0 under the main task id, while personal
                    // and public files use the target's subTaskId.
                    org.json.JSONObject uploadResult = uploadTransFile(url, taskEntity.getTaskId(), taskEntity.getAccessId(), contactVo.getFileMd5(), file, file.getName(), 0, file.length(), paramMap);
                    if (uploadResult != null && uploadResult.getInt("code") == 1) {
                        taskEntity.setTransfileId(contactVo.getId());
                        shiftTaskEntityDao.update(taskEntity);
                        isSuc = true;
                    } else {
                        try {
                            Thread.sleep(retryNum * 10 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        retryNum++;
                    }
                    if (retryNum > maxTryNum) {
                        isEnd = false;
                        break;
                    }
                }
            }
            // The step moves to the relation tables only when every contact was sent.
            if (isEnd) {
                taskEntity.setTaskStep(ShiftTaskStep.RELATETTABLERANS.getStep());
                shiftTaskEntityDao.updateShiftStep(ShiftTaskStep.RELATETTABLERANS, taskEntity.getTaskId());
            }
        } catch (Exception e) {
            logger.error("传输通讯录备份文件失败", e);
            isEnd = false;
        }
        return isEnd;
    }

    /**
     * Transfers personal and then public file entries. It first creates the per-user and per-disk
     * folders on the target. Each group sends all directories ordered by parent_id, then files in
     * id order, in pages of 1000 after the resume id. At the end the step moves to CONTACTTRANS
     * and the resume id is cleared.
     */
    private boolean transFilelData(ShiftTaskEntity taskEntity) {
        logger.info("开始文件迁移" + taskEntity.getTaskId());
        boolean isEnd = true;
        Set<DeviceFileSysEntity> diskset = DeviceFileSysService.getFileSysList();
        // Without any mounted file system the step fails at once.
        if (diskset.size() == 0) return false;
        Map<String, Long> diskDirMap = new HashMap<>();
        isEnd = createDiskDirWhenMoreDisk(taskEntity, diskset, diskDirMap);
        if (!isEnd) return false;
        // A null or 0 category means the resume point lies in personal files. Category 1 means
        // personal files were finished, so this whole pass is skipped.
        if (taskEntity.getTransfileCategory() == null || taskEntity.getTransfileCategory() == 0) {
            List<FileInfoEntity> fileList = null;
            //先获取目录
            fileList = fileInfoDao.query(Cnd.where("is_file", "=", Yn.N.getType()).orderBy("parent_id", "asc"));
            if (fileList != null && fileList.size() > 0) {
                isEnd = transFileList(taskEntity, fileList, diskDirMap, diskset.size() > 1, true);
                if (!isEnd) return false;
            }
            // pagerNo stays at 1. Paging moves forward through the id > fileId filter instead,
            // with fileId taken from the resume id after each page. Example: if the first page
            // ends at id 1000, the next query asks for id > 1000, page 1.
            int pagerNo = 1;
            Pager pager = null;
            Long fileId = taskEntity.getTransfileId();
            if (fileId == null) {
                fileId = 0L;
            }
            long count = 0;
            do {
                logger.info("fileInfoDao.query:" + fileId + "-" + pagerNo);
                pager = fileInfoDao.createPager(pagerNo, 1000);
                fileList = fileInfoDao.query(Cnd.where("id", ">", fileId).and("is_file", "=", Yn.Y.getType()).orderBy("id", "asc"), pager);
                if (fileList != null && fileList.size() > 0) {
                    count += fileList.size();
                    logger.info("fileInfoDao.query:" + count);
                    isEnd = transFileList(taskEntity, fileList, diskDirMap, diskset.size() > 1, false);
                    if (taskEntity.getTransfileId() != null) {
                        fileId = taskEntity.getTransfileId();
                    }
                    if (!isEnd) return false;
                }
            } while (fileList.size() > 0);
        }

        List<PubFileInfoEntity> pubFileList = null;
        //先获取目录
        pubFileList = pubFileInfoDao.query(Cnd.where("is_file", "=", Yn.N.getType()).orderBy("parent_id", "asc"));
        if (pubFileList != null && pubFileList.size() > 0) {
            isEnd = transPubFileList(taskEntity, pubFileList, diskDirMap, diskset.size() > 1, true);
            if (!isEnd) return false;
        }
        int pagerNo = 1;
        Pager pager = null;
        // 只有公共文件(transfileCategory=1)的续传点才是pub_file_info的ID
        Long fileId = Integer.valueOf(1).equals(taskEntity.getTransfileCategory()) ? taskEntity.getTransfileId() : null;
        if (fileId == null) {
            fileId = 0L;
        }
        int count = 0;
        do {
            logger.info("pubFileInfoDao.query:" + fileId + "-" + pagerNo);
            pager = pubFileInfoDao.createPager(pagerNo, 1000);
            pubFileList = pubFileInfoDao.query(Cnd.where("id", ">", fileId).and("is_file", "=", Yn.Y.getType()).orderBy("id", "asc"), pager);
            if (pubFileList != null && pubFileList.size() > 0) {
                count += pubFileList.size();
                logger.info("fileInfoDao.query:" + count);
                isEnd = transPubFileList(taskEntity, pubFileList, diskDirMap, diskset.size() > 1, false);
                if (taskEntity.getTransfileId() != null) {
                    fileId = taskEntity.getTransfileId();
                }
                if (!isEnd) return false;
            }
        } while (pubFileList.size() > 0);

        // Clearing transfileId makes the contact step start from its beginning.
        taskEntity.setTaskStep(ShiftTaskStep.CONTACTTRANS.getStep());
        taskEntity.setTransfileId(null);
        shiftTaskEntityDao.update(taskEntity);
        logger.info("taskId:" + taskEntity.getTaskId() + " isEnd:" + isEnd);
        return isEnd;
    }

    /**
     * 迁移公共文件
     */
    private boolean transPubFileList(ShiftTaskEntity taskEntity, List<PubFileInfoEntity> pubFileList, Map<String, Long> diskDirMap, boolean hasMoreDisk, boolean isCreateDir) {
        boolean isEnd = true;
        for (PubFileInfoEntity fileInfoEntity : pubFileList) {
            logger.info("pubFileInfoEntity.getId():" + fileInfoEntity.getId());
            // Counted before any skip, like the personal list.
            transferredBytes += fileInfoEntity.getFileLen() != null ? fileInfoEntity.getFileLen() : 0;
            logger.info("文件传输大小" + transferredBytes / 1024 / 1024);
            DeviceFileSysEntity sysEntity = DiskInfoUtils.getFileSysByDiskKey(fileInfoEntity.getDiskKey());
            // Entries on a disk without a root path, or owned by a user without an access id, are
            // skipped without any record.
            if (StrUtil.isBlank(sysEntity.getRootPath())) {
                continue;
            }
            String accessId = AccessIdUserIdManager.getAccessId(fileInfoEntity.getUserId());
            if (StrUtil.isBlank(accessId)) {
                continue;
            }
            String filePath = dirFileInfoUtils.getAbsolutePath(fileInfoEntity);
            File file = new File(filePath);
            if (!file.exists()) {
                continue;
            }
            String parentPath = File.separator;
            Long parentId = null;

            // Top-level public entries are placed under the same folders as personal ones. With
            // several disks they go under the owner's per-disk folder with path separator plus
            // disk name. With one disk and a non-CMP target they go under the owner's rootDirs[0]
            // folder. CMP targets keep parent 0.
            if (fileInfoEntity.getParentId() == 0) {
                if (hasMoreDisk && diskDirMap.size() > 0) {
                    parentId = diskDirMap.get(accessId + fileInfoEntity.getDiskKey() + rootDirs[0]);
                    parentPath = parentPath + sysEntity.getName();
                } else if (taskEntity.getDeviceSn() != null && !isCmp(taskEntity.getDeviceSn())) {
                    parentId = diskDirMap.get(accessId + rootDirs[0]);
                    if (parentId == null) return false;
                } else {
                    parentId = 0L;//根节点
                }
                if (parentId == null) return false;
                fileInfoEntity.setParentId(parentId);
                fileInfoEntity.setParentPath(parentPath);
            } else if (fileInfoEntity.getParentId() != 0 && hasMoreDisk) {
                fileInfoEntity.setParentPath(parentPath + sysEntity.getName() + fileInfoEntity.getParentPath());
            }

            String md5 = null;
            if (file.isFile()) {
                // Zero-length files are skipped before any target call. For non-CMP targets the
                // md5 is recomputed from the stored file and replaces the recorded one.
                if (file.length() <= 0) {//以防有非法文件
                    continue;
                }
                if (taskEntity.getDeviceSn() != null && !isCmp(taskEntity.getDeviceSn())) {
                    md5 = MD5FileUtils.getEncryptFileMd5(file);
                    fileInfoEntity.setFileMd5(md5);
                }
            }

            boolean isSuc = false;
            int retryNum = 0;
            while (!isSuc && retryNum <= maxTryNum) {
                org.json.JSONObject resultJson = createPubUploadTask(taskEntity, fileInfoEntity, accessId, file.isDirectory());
                if (resultJson != null && resultJson.getInt("code") == 1) {
                    org.json.JSONObject data = resultJson.getJSONObject("data");
                    if (fileInfoEntity.getIsFile() == 1) {
                        String subTaskId = data.optString("subTaskId");
                        long fileStart = data.optLong("fileStart");
                        File fileCipher = new File(filePath);
                        //临时缓存目录
                        String outFilePath = DiskInfoUtils.getRootByDiskKey(fileInfoEntity.getDiskKey()) + File.separator + FileUtils.UPLOADPATH + "tmp1000";
                        File outFile = new File(outFilePath);
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        FileUtils.decoderFile(filePath, outFilePath, FileDecoderType.DECRYPTION, null, null, null);
                        HashMap paramMap = new HashMap();
                        paramMap.put("isSmall", "2");
                        paramMap.put("fileId", fileInfoEntity.getId());
                        paramMap.put("TimeStamp", fileInfoEntity.getCreateDate());
                        paramMap.put("isCollect", 0);
                        paramMap.put("isPri", 1);
                        paramMap.put("isPubGroup", true);//公共文件
                        paramMap.put("groupId", fileInfoEntity.getGroupId());
                        paramMap.put("fSource", fileInfoEntity.getOriSystem());
                        String url = getProcotol(taskEntity.getProtocol()) + "://" + taskEntity.getIp() + ":" + taskEntity.getPort() + "/command/WeiPhoto/TransFileToDevice.json";
                        // The sub-task id is saved before the upload starts, and cleared in memory
                        // after success.
                        taskEntity.setSubTaskId(subTaskId);
                        shiftTaskEntityDao.update(taskEntity);
                        org.json.JSONObject uploadResult = uploadTransFile(url, subTaskId, accessId, fileInfoEntity.getFileMd5(), outFile, fileInfoEntity.getName(), fileStart, fileInfoEntity.getFileLen(), paramMap);
                        boolean isuploadSuc = false;
                        if (uploadResult != null) {
                            //返回值失败也可以
                            if (uploadResult.getInt("code") == 1 || uploadResult.getInt("code") == ResultCode.FILE_OR_DIR_EXIST_ERROR.getCode()) {
                                logger.info("文件上传成功:" + fileInfoEntity.getName());
                                taskEntity.setTransfileId(fileInfoEntity.getId());
                                taskEntity.setTransfileCategory(1);
                                shiftTaskEntityDao.update(taskEntity);
                                isuploadSuc = true;
                                isSuc = true;
                                retryNum = 0;
                                taskEntity.setSubTaskId(null);
                            } else if (uploadResult.getInt("code") == -1000) {//文件读取失败
                                logger.error("文件读取失败" + fileInfoEntity.getId());
                            }
                        }
                        if (!isuploadSuc) {
                            logger.error("文件上传失败" + fileInfoEntity.getId());
                            retryNum++;
                        }
                        // Upload failures retry at once, with no sleep, by creating a new
                        // sub-task. After retryNum goes past maxTryNum the whole list, and with it
                        // the step, fails.
                        if (retryNum > maxTryNum) {
                            retryNum = 5;
                            return false;
                        }
                    } else {
                        isSuc = true;
                        retryNum = 0;
                        logger.info("文件夹上传成功" + fileInfoEntity.getId());
                    }
                } else {
                    // A refusal from the target with "already exists" counts as transferred and
                    // becomes the resume point. Any other refusal, or no reply, waits one minute
                    // before the next attempt.
                    if (resultJson != null && resultJson.getInt("code") == ResultCode.FILE_OR_DIR_EXIST_ERROR.getCode()) {//文件已存在
                        isSuc = true;
                        retryNum = 0;
                        taskEntity.setTransfileId(fileInfoEntity.getId());
                        taskEntity.setTransfileCategory(1);
                        shiftTaskEntityDao.update(taskEntity);
                        logger.info("文件已存在" + fileInfoEntity.getId());
                        break;
                    }
                    logger.info("上传任务创建失败,1分钟后,重试" + fileInfoEntity.getId());
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retryNum++;
                }
                if (retryNum > maxTryNum) {
                    retryNum = 5;
                    return false;
                }
                // Cancel is checked after every attempt, so it takes effect within one attempt of
                // the current entry.
                if (isCancelTask) {
                    return false;
                }
            }
        }
        return isEnd;
    }

    /**
     * Sends one batch of personal entries. Each entry is skipped when its disk has no root path,
     * its owner has no access id, or its file is missing or empty. Top-level entries are
     * re-parented under the folders from createDiskDirWhenMoreDisk. Then a sub-task is created on
     * the target, and a file is decrypted and uploaded from the offset the target returns. Returns
     * false on a missing parent folder, exhausted retries or cancel.
     */
    private boolean transFileList(ShiftTaskEntity taskEntity, List<FileInfoEntity> fileList, Map<String, Long> diskDirMap, boolean hasMoreDisk, boolean isCreateDir) {
        boolean isEnd = true;
        for (FileInfoEntity fileInfoEntity : fileList) {
            logger.info("fileInfoEntity.getId():" + fileInfoEntity.getId());
            // Counted before any skip below, so skipped entries also add to the logged total.
            transferredBytes += fileInfoEntity.getFileLen() != null ? fileInfoEntity.getFileLen() : 0;
            logger.info("文件传输大小" + transferredBytes / 1024 / 1024);
            DeviceFileSysEntity sysEntity = DiskInfoUtils.getFileSysByDiskKey(fileInfoEntity.getDiskKey());
            if (StrUtil.isBlank(sysEntity.getRootPath())) {
                continue;
            }
            String accessId = AccessIdUserIdManager.getAccessId(fileInfoEntity.getUserId());
            if (StrUtil.isBlank(accessId)) {
                continue;
            }
            String filePath = dirFileInfoUtils.getAbsolutePath(fileInfoEntity);
            File file = new File(filePath);
            if (!file.exists()) {
                continue;
            }
            String parentPath = File.separator;
            Long parentId = null;

            // Ordinary (safetyType 0) top-level entries: with several disks the parent is the
            // owner's per-disk folder, keyed accessId + diskKey + rootDirs[0], with path separator
            // plus disk name. With one disk and a non-CMP target the parent is the owner's
            // rootDirs[0] folder with path separator. CMP targets keep root 0. A missing folder id
            // fails the batch.
            if (fileInfoEntity.getSafetyType() == 0 && fileInfoEntity.getParentId() == 0) {
                if (hasMoreDisk && diskDirMap.size() > 0) {
                    parentId = diskDirMap.get(accessId + fileInfoEntity.getDiskKey() + rootDirs[0]);
                    parentPath = parentPath + sysEntity.getName();
                } else if (taskEntity.getDeviceSn() != null && !isCmp(taskEntity.getDeviceSn())) {
                    parentId = diskDirMap.get(accessId + rootDirs[0]);
                    if (parentId == null) return false;
                } else {
                    parentId = 0L;//根节点
                }
                if (parentId == null) return false;
                fileInfoEntity.setParentId(parentId);
                fileInfoEntity.setParentPath(parentPath);
            } else if (fileInfoEntity.getSafetyType() > 0 && fileInfoEntity.getParentId() == 0) {
                if (taskEntity.getDeviceSn() != null && !isCmp(taskEntity.getDeviceSn())) {
                    parentId = diskDirMap.get(accessId + rootDirs[1]);//私密柜会在根节点下
                    if (parentId == null) return false;
                    fileInfoEntity.setParentId(parentId);
                    fileInfoEntity.setParentPath(parentPath);
                }
            } else if (fileInfoEntity.getSafetyType() == 0 && fileInfoEntity.getParentId() != 0 && hasMoreDisk) {
                fileInfoEntity.setParentPath(parentPath + sysEntity.getName() + fileInfoEntity.getParentPath());
            }

            String md5 = null;
            if (file.isFile()) {
                // Zero-length files are skipped before any target call. For non-CMP targets the
                // md5 is recomputed from the stored file and sent in place of the recorded value.
                if (file.length() <= 0) {//以防有非法文件
                    continue;
                }
                if (taskEntity.getDeviceSn() != null && !isCmp(taskEntity.getDeviceSn())) {
                    md5 = MD5FileUtils.getEncryptFileMd5(file);
                    fileInfoEntity.setFileMd5(md5);
                }
            }

            boolean isSuc = false;

            int retryNum = 0;
            // Each pass first asks the target to create a sub-task for the entry. A directory is
            // finished once the target accepts it. A file is then uploaded. A successful upload
            // resets retryNum, and a failed one counts as a retry with no wait. A refused creation
            // waits 60 seconds first, unless the target reports the entry already exists.
            while (!isSuc && retryNum <= maxTryNum) {
                org.json.JSONObject resultJson = createUploadTask(taskEntity, fileInfoEntity, accessId, file.isDirectory());
                if (resultJson != null && resultJson.getInt("code") == 1) {
                    org.json.JSONObject data = resultJson.getJSONObject("data");
                    if (fileInfoEntity.getIsFile() == 1) {
                        String subTaskId = data.optString("subTaskId");
                        // fileStart is the byte offset the target already holds for this file, so
                        // the upload resumes from there. It is 0 when the reply has no such field.
                        long fileStart = data.optLong("fileStart");
                        File fileCipher = new File(filePath);
                        //临时缓存目录
                        String outFilePath = DiskInfoUtils.getRootByDiskKey(fileInfoEntity.getDiskKey()) + File.separator + FileUtils.UPLOADPATH + "tmp1000";
                        File outFile = new File(outFilePath);
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        FileUtils.decoderFile(filePath, outFilePath, FileDecoderType.DECRYPTION, null, null, null);
                        HashMap paramMap = new HashMap();
                        paramMap.put("isSmall", "2");
                        paramMap.put("fileId", fileInfoEntity.getId());
                        paramMap.put("TimeStamp", fileInfoEntity.getCreateDate());
                        // Optional share time, collect and private flags override the defaults of
                        // 0 and 1 only when the record has them.
                        if (fileInfoEntity.getShareTime() != null) {
                            paramMap.put("shareTime", fileInfoEntity.getShareTime());// 设置分享文件时间
                        }
                        paramMap.put("isCollect", 0);
                        if (fileInfoEntity.getIsCollect() != null) {
                            paramMap.put("isCollect", fileInfoEntity.getIsCollect());
                        }
                        paramMap.put("isPri", 1);
                        if (fileInfoEntity.getIsPri() != null) {
                            paramMap.put("isPri", fileInfoEntity.getIsPri());
                        }
                        paramMap.put("fSource", fileInfoEntity.getOriSystem());
                        String url = getProcotol(taskEntity.getProtocol()) + "://" + taskEntity.getIp() + ":" + taskEntity.getPort() + "/command/WeiPhoto/TransFileToDevice.json";
                        // The sub-task id is saved before the upload starts, and after success it
                        // is cleared only in memory.
                        taskEntity.setSubTaskId(subTaskId);
                        shiftTaskEntityDao.update(taskEntity);
                        org.json.JSONObject uploadResult = uploadTransFile(url, subTaskId, accessId, fileInfoEntity.getFileMd5(), outFile, fileInfoEntity.getName(), fileStart, fileInfoEntity.getFileLen(), paramMap);
                        boolean isuploadSuc = false;
                        if (uploadResult != null) {
                            // 返回值失败也可以
                            if (uploadResult.getInt("code") == 1 || uploadResult.getInt("code") == ResultCode.FILE_OR_DIR_EXIST_ERROR.getCode()) {
                                logger.info("文件上传成功:" + fileInfoEntity.getName());
                                taskEntity.setTransfileId(fileInfoEntity.getId());
                                taskEntity.setTransfileCategory(0);
                                shiftTaskEntityDao.update(taskEntity);
                                isuploadSuc = true;
                                isSuc = true;
                                retryNum = 0;
                                taskEntity.setSubTaskId(null);
                            } else if (uploadResult.getInt("code") == -1000) {//文件读取失败
                                logger.error("文件读取失败" + fileInfoEntity.getId());
                            }
                        }
                        if (!isuploadSuc) {
                            logger.error("文件上传失败" + fileInfoEntity.getId());
                            retryNum++;
                        }
                        if (retryNum > maxTryNum) {
                            retryNum = 5;
                            return false;
                        }
                    } else {
                        isSuc = true;
                        retryNum = 0;
                        logger.info("文件夹上传成功" + fileInfoEntity.getId());
                    }
                } else {
                    // A refusal with "already exists" counts as transferred and becomes the resume
                    // point. Any other refusal, or no reply, waits one minute before the next
                    // attempt.
                    if (resultJson != null && resultJson.getInt("code") == ResultCode.FILE_OR_DIR_EXIST_ERROR.getCode()) {//文件已存在
                        isSuc = true;
                        retryNum = 0;
                        taskEntity.setTransfileId(fileInfoEntity.getId());
                        taskEntity.setTransfileCategory(0);
                        shiftTaskEntityDao.update(taskEntity);
                        logger.info("文件已存在" + fileInfoEntity.getId());
                        break;
                    }
                    logger.info("上传任务创建失败,1分钟后,重试" + fileInfoEntity.getId());
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retryNum++;
                }
                // After retryNum goes past maxTryNum the whole batch fails, and the caller stops
                // the file step.
                if (retryNum > maxTryNum) {
                    retryNum = 5;
                    return false;
                }
                // Cancel is checked after every attempt, so it stops the batch within one attempt
                // of the current entry.
                if (isCancelTask) {
                    return false;
                }
            }
        }
        return isEnd;
    }

    /**
     * Creates the target folders that top-level entries are placed under and records their target
     * ids in diskDirMap. For non-CMP targets every user gets one folder per rootDirs entry, keyed
     * accessId + dir. With several disks every user also gets one folder per disk, keyed accessId
     * + diskSerialKey + rootDirs[0]. A failed creation just leaves its key absent. Returns false
     * only when there are no users.
     */
    private boolean createDiskDirWhenMoreDisk(ShiftTaskEntity taskEntity, Set<DeviceFileSysEntity> diskset, Map<String, Long> diskDirMap) {
        //先创建收纳文件夹
        List<UserVo> userList = userDao.queryAllUserList();
        if (userList == null || userList.size() == 0) {
            return false;
        }
        // Ids for the new folders count up from the local maximum file id, so they lie above every
        // existing local id.
        int maxId = fileInfoDao.getMaxId();
        // cmp设备不创建目录
        if (taskEntity.getDeviceSn() != null && !isCmp(taskEntity.getDeviceSn())) {
            for (UserVo userVo : userList) {
                for (String dir : rootDirs) {
                    maxId++;
                    // The folder is named with the user's access id and sent with a null parent
                    // path. dir only decides the safetyType (2 for rootDirs[1], else 0) and the
                    // map key.
                    FileInfoEntity fileInfoEntity = createFileEntity(Long.valueOf(maxId), 0L, userVo.getAccessId(), AccessIdUserIdManager.getUserId(userVo.getAccessId()), null, dir.equals(rootDirs[1]) ? 2 : 0);
                    org.json.JSONObject resultJson = createUploadTask(taskEntity, fileInfoEntity, userVo.getAccessId(), true);
                    if (resultJson != null && resultJson.getInt("code") == 1) {
                        org.json.JSONObject data = resultJson.getJSONObject("data");
                        Long dirId = data.getLong("fileId");
                        diskDirMap.put(userVo.getAccessId() + dir, dirId);
                    }
                }
            }
        }
        //如果有多个磁盘
        if (diskset.size() > 1) {
            for (DeviceFileSysEntity deviceFileSysEntity : diskset) {
                for (UserVo userVo : userList) {
                    maxId++;
                    // The per-disk folder goes under the user's rootDirs[0] folder when that was
                    // created, otherwise under root 0. It is named after the disk, with path
                    // separator.
                    Long parentId = diskDirMap.get(userVo.getAccessId() + rootDirs[0]);
                    String parentPath = File.separator;
                    if (parentId == null) parentId = 0L;
                    FileInfoEntity fileInfoEntity = createFileEntity(Long.valueOf(maxId), parentId, deviceFileSysEntity.getName(), AccessIdUserIdManager.getUserId(userVo.getAccessId()), parentPath, 0);
                    org.json.JSONObject resultJson = createUploadTask(taskEntity, fileInfoEntity, userVo.getAccessId(), true);
                    if (resultJson != null && resultJson.getInt("code") == 1) {
                        org.json.JSONObject data = resultJson.getJSONObject("data");
                        Long dirId = data.getLong("fileId");
                        diskDirMap.put(userVo.getAccessId() + deviceFileSysEntity.getDiskSerialKey() + rootDirs[0], dirId);
                    }
                }
            }
        }

        return true;
    }

    /**
     * 创建基本参数数据
     */
    private FileInfoEntity createFileEntity(Long fileId, Long parentId, String fileName, Long userId, String parentPath, Integer safetyType) {
        FileInfoEntity fileInfoEntity = new FileInfoEntity();
        fileInfoEntity.setParentId(parentId);
        fileInfoEntity.setParentPath(parentPath);
        fileInfoEntity.setName(fileName);
        fileInfoEntity.setLabelNum(0);
        fileInfoEntity.setIsFile(0);//文件夹
        fileInfoEntity.setIsPri(1);
        fileInfoEntity.setIsCollect(0);
        fileInfoEntity.setSafetyType(safetyType);
        fileInfoEntity.setUserId(userId);
        fileInfoEntity.setOriDateTime(System.currentTimeMillis());
        fileInfoEntity.setCreateDate(System.currentTimeMillis());
        fileInfoEntity.setId(fileId);
        return fileInfoEntity;
    }

    /**
     * 创建迁移任务
     */
    private org.json.JSONObject createUploadTask(ShiftTaskEntity taskEntity, FileInfoEntity fileInfoEntity, String accessId, boolean isDir) {
        // The label flag is 1 when labelNum is at least 1. The collect flag is true only when
        // isCollect equals the Yn.Y type. The file flag is true only when isFile is 1.
        FileVo fileVo = new FileVo(null, fileInfoEntity.getId(), fileInfoEntity.getName(), accessId, fileInfoEntity.getCreateDate(), fileInfoEntity.getUpdateDate(), fileInfoEntity.getShareTime(), fileInfoEntity.getLabelNum() != null && fileInfoEntity.getLabelNum() >= 1 ? 1 : 0, null, fileInfoEntity.getOriSystem(), fileInfoEntity.getSafetyType(), fileInfoEntity.getFileDocType(), fileInfoEntity.getFileType(), null, Yn.Y.getType().equals(fileInfoEntity.getIsCollect()), fileInfoEntity.getIsFile() == 1, fileInfoEntity.getMineType(), fileInfoEntity.getMineType(), fileInfoEntity.getFileMd5(), fileInfoEntity.getSize(), fileInfoEntity.getFileLen(), fileInfoEntity.getVideoTime(), fileInfoEntity.getOriDateTime(), fileInfoEntity.getIsPri(), fileInfoEntity.getIsPri(), fileInfoEntity.getParentId(), null, null, fileInfoEntity.getDtype(), fileInfoEntity.getActionType(), false, null);

        if (fileInfoEntity.getParentPath() != null) {
            String destfilePath = null;
            // Non-CMP targets get parent path plus name, adding a separator when the parent lacks
            // one. On a Windows source, backslashes become forward slashes, for example "\a" and
            // "b" give "/a/b". CMP targets get only the parent path, with separators converted
            // when the source and target OS types differ.
            if (!isCmp(taskEntity.getDeviceSn())) {
                String split = "";
                if (!fileInfoEntity.getParentPath().endsWith(File.separator)) {
                    split = File.separator;
                }
                destfilePath = fileInfoEntity.getParentPath() + split + fileInfoEntity.getName();
                if (OsInfoUtils.isWindows()) {
                    destfilePath = destfilePath.replaceAll("\\\\", "/");
                }
            } else {
                destfilePath = fileInfoEntity.getParentPath();
                if (destfilePath != null && !OsType.isEquals(taskEntity.getOsType())) {
                    destfilePath = destfilePath.replaceAll(OsType.getSourceSep(OsType.getOs().getType()), OsType.getTargetSep(taskEntity.getOsType()));
                }
            }
            fileVo.setFilePath(destfilePath);
            fileVo.setParentPath(fileInfoEntity.getParentPath());
        } else {
            fileVo.setFilePath("");
            fileVo.setParentPath("");
        }

        // CMP targets get the old hash of the task's disk serial as disk key. All other targets
        // get 0.
        if (isCmp(taskEntity.getDeviceSn())) {
            fileVo.setDisk_key(DiskInfoUtils.toOldHash(taskEntity.getDiskSerial()));
        } else {
            fileVo.setDisk_key(0);
        }
        org.json.JSONObject dataJson = new org.json.JSONObject();
        dataJson.put("taskId", taskEntity.getTaskId());
        dataJson.put("task_state", taskEntity.getTaskStep());
        dataJson.put("hasFile", true);
        if (isDir) {
            dataJson.put("hasFile", false);
        }
        dataJson.put("dbInfo", new org.json.JSONObject(fileVo));
        return callDeviceUrl(dataJson, taskEntity, 0);
    }

    /**
     * 创建公共文件迁移任务
     */
    private org.json.JSONObject createPubUploadTask(ShiftTaskEntity taskEntity, PubFileInfoEntity fileInfoEntity, String accessId, boolean isDir) {
        FileVo fileVo = new FileVo(null, fileInfoEntity.getId(), fileInfoEntity.getName(), accessId, fileInfoEntity.getCreateDate(), fileInfoEntity.getUpdateDate(), null, 0, null, fileInfoEntity.getOriSystem(), 0, fileInfoEntity.getFileDocType(), fileInfoEntity.getFileType(), null, false, fileInfoEntity.getIsFile() == 1, fileInfoEntity.getMineType(), fileInfoEntity.getMineType(), fileInfoEntity.getFileMd5(), fileInfoEntity.getSize(), fileInfoEntity.getFileLen(), fileInfoEntity.getVideoTime(), fileInfoEntity.getOriDateTime(), 0, 0, fileInfoEntity.getParentId(), null, null, fileInfoEntity.getDtype(), fileInfoEntity.getActionType(), true, fileInfoEntity.getGroupId());

        if (fileInfoEntity.getParentPath() != null) {
            String destfilePath = null;
            if (!isCmp(taskEntity.getDeviceSn())) {
                String split = "";
                if (!fileInfoEntity.getParentPath().endsWith(File.separator)) {
                    split = File.separator;
                }
                destfilePath = fileInfoEntity.getParentPath() + split + fileInfoEntity.getName();
                if (OsInfoUtils.isWindows()) {
                    destfilePath = destfilePath.replaceAll("\\\\", "/");
                }
            } else {
                destfilePath = fileInfoEntity.getParentPath();
                if (destfilePath != null && !OsType.isEquals(taskEntity.getOsType())) {
                    destfilePath = destfilePath.replaceAll(OsType.getSourceSep(OsType.getOs().getType()), OsType.getTargetSep(taskEntity.getOsType()));
                }
            }
            fileVo.setFilePath(destfilePath);
            fileVo.setParentPath(fileInfoEntity.getParentPath());
        } else {
            fileVo.setFilePath("");
            fileVo.setParentPath("");
        }

        if (isCmp(taskEntity.getDeviceSn())) {
            fileVo.setDisk_key(DiskInfoUtils.toOldHash(taskEntity.getDiskSerial()));
        } else {
            fileVo.setDisk_key(0);
        }

        org.json.JSONObject dataJson = new org.json.JSONObject();
        dataJson.put("taskId", taskEntity.getTaskId());
        dataJson.put("task_state", taskEntity.getTaskStep());
        dataJson.put("hasFile", true);
        if (isDir) {
            dataJson.put("hasFile", false);
        }
        dataJson.put("dbInfo", new org.json.JSONObject(fileVo));
        return callDeviceUrl(dataJson, taskEntity, 0);
    }

    /**
     * 上传迁移文件
     */
    public org.json.JSONObject uploadTransFile(String url, String taskId, String accessId, String md5, File mFile, String fileName, long fileStart, long fileLen, HashMap paramMap) {
        return MethodUtils.uploadStreamOrFile(url, taskId, accessId, IdUtil.fastUUID(), md5, fileStart, fileLen, mFile, fileName, fileLen, paramMap);
    }

    /**
     * 迁移单表
     */
    private boolean transSigleTablData(ShiftTaskEntity taskEntity) {
        logger.info("开始单表迁移" + taskEntity.getTaskId());
        try {
            org.json.JSONObject jsonDbInfo = new org.json.JSONObject();
            List<UserVo> userlist = userDao.queryAllUserList();
            jsonDbInfo.put("table_user", userlist);

            List<UserAliasVo> userAliasList = userAliasDao.queryAllUserAliasList();
            jsonDbInfo.put("table_user_alias", userAliasList);

            List<GroupVo> groupList = userGroupDao.selectAllGroupList();
            jsonDbInfo.put("table_user_group", groupList);

            List<LabelVo> labelList = labelDao.selectAllLabelList();
            jsonDbInfo.put("table_label", labelList);

            List<AlbumVo> albumList = albumDao.selectAllAlbumList();
            jsonDbInfo.put("table_photo_album", albumList);

            List<AlbumAttVo> albumActionAttList = albumActionAttentionDao.selectAllAlbumAttList(false);
            jsonDbInfo.put("table_album_action_attention", albumActionAttList);

            List<AlbumAttVo> albumAttList = albumActionAttentionDao.selectAllAlbumAttList(true);
            jsonDbInfo.put("table_album_attention", albumAttList);

            List<PubGroupVo> pubGroupVoList = pubGroupDao.selectAll();
            // Every public group is tagged with the task's disk serial before sending.
            for (PubGroupVo groupVo : pubGroupVoList) {
                groupVo.setDiskSerial(taskEntity.getDiskSerial());
            }
            jsonDbInfo.put("table_public_group", pubGroupVoList);

            org.json.JSONObject data = new org.json.JSONObject();
            data.put("taskId", taskEntity.getTaskId());
            data.put("task_state", taskEntity.getTaskStep());
            data.put("hasFile", false);
            if (jsonDbInfo != null) {
                data.put("dbInfo", jsonDbInfo);
            }
            org.json.JSONObject resultJson = callDeviceUrl(data, taskEntity, 1);
            if (resultJson.getInt("code") != 1) {
                return false;
            }
            taskEntity.setTaskStep(ShiftTaskStep.FILETRANS.getStep());
            shiftTaskEntityDao.updateShiftStep(ShiftTaskStep.FILETRANS, taskEntity.getTaskId());
        } catch (Exception e) {
            logger.error("传输单表任务失败", e);
            return false;
        }
        return true;
    }

    /**
     * Cancels a task. When this device is the target (type 2) it tells the source unless the
     * request came from that device, then passes the rest to ShiftService. When this device is the
     * source (type 1) it raises the cancel flag so the file and contact loops stop at their next
     * check, tells the target, clears the gate and deletes the task row. An unknown task gives a
     * failure.
     */
    public ResultMsg cancleTransferTask(MsgModel msgModel) {
        try {
            transDataSize = 0;
            initCompleteSize = 0;
            JSONObject jsonData = new JSONObject(msgModel.getRecData());
            String taskId = jsonData.getStr("taskId");
            if (StrUtil.isEmpty(taskId)) {
                return ResultMsg.message(ResultCode.PARAM_ERROR);
            }
            // deviceCancel true marks a request relayed from the peer device. Such requests are
            // not forwarded again, so the two devices do not keep notifying each other.
            Boolean deviceCancel = jsonData.getBool("deviceCancel", false);
            ShiftTaskEntity shiftTaskEntity = shiftTaskEntityDao.getByTaskId(taskId);

            //作为迁入设备
            if (shiftTaskEntity != null && shiftTaskEntity.getDeviceType() == 2) {
                if (!deviceCancel) {
                    doCancel(deviceCancel, shiftTaskEntity, msgModel);
                }
                return shiftService.cancleTransferTask(shiftTaskEntity);
            } else if (shiftTaskEntity != null && shiftTaskEntity.getDeviceType() == 1) {
                // 先停止本机的传输，再通知目标设备清空数据
                isCancelTask = true;
                doCancel(deviceCancel, shiftTaskEntity, msgModel);
                isRunning = false;
                shiftTaskEntityDao.delete(shiftTaskEntity);
                return ResultMsg.success();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResultMsg.failed();
    }

    /**
     * Sends cancleTransferTask to the peer with deviceCancel set, so the peer does not forward it
     * back. The reply does not change the outcome.
     */
    private void doCancel(boolean deviceCancel, ShiftTaskEntity shiftTaskEntity, MsgModel msgModel) {
        if (!deviceCancel) {
            org.json.JSONObject dataJson = new org.json.JSONObject();
            dataJson.put("taskId", shiftTaskEntity.getTaskId());
            dataJson.put("deviceCancel", true);

            org.json.JSONObject json = HttpJsonData.getTaskJson(msgModel.getAccessId(), shiftTaskEntity.getDeviceId(), dataJson, "cancleTransferTask");

            org.json.JSONObject backJson = callDeviceUrl(shiftTaskEntity.getProtocol(), shiftTaskEntity.getIp(), shiftTaskEntity.getPort(), "/command/WeiPhoto//device/cancleTransferTask", json.toString(), isgzip);
            if (backJson != null && backJson.getInt("code") == 1) {
            }
        }
    }

    /**
     * Ends a task. The worker is stopped through the shared flags and the peer is told through
     * doComplete. The local task row is not deleted here. A missing taskId or unknown task is
     * refused before any flag changes.
     */
    public ResultMsg completeTransferTask(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String taskId = jsonData.getStr("taskId");
        transDataSize = 0;
        initCompleteSize = 0;
        try {
            if (StrUtil.isEmpty(taskId)) {
                return ResultMsg.message(ResultCode.PARAM_ERROR);
            }
            ShiftTaskEntity shiftTaskEntity = shiftTaskEntityDao.getByTaskId(taskId);

            if (shiftTaskEntity == null) {
                return ResultMsg.message(ResultCode.TASK_NN_ERROR);
            }
            Boolean deviceCancel = jsonData.getBool("deviceCancel", false);

            isRunning = false;
            isCancelTask = true;
            shiftTaskEntityDao.clear();
            return doComplete(deviceCancel, shiftTaskEntity, msgModel);

        } catch (Exception e) {
            logger.info("完成传输任务失败", e);
        }
        return ResultMsg.failed();
    }

    /**
     * For a local request, tells the peer with deviceCancel set and succeeds when the peer answers
     * 1 or DATA_ERROR. For a request relayed from the peer, it only sets
     * Device2ServerHandService.canReport and succeeds.
     */
    private ResultMsg doComplete(boolean deviceCancel, ShiftTaskEntity shiftTaskEntity, MsgModel msgModel) {
        if (!deviceCancel) {
            //完成迁移任务,给目标设备发送以下指令
            org.json.JSONObject data = new org.json.JSONObject();
            data.put("taskId", shiftTaskEntity.getTaskId());
            data.put("deviceCancel", true);
            org.json.JSONObject json = HttpJsonData.getTaskJson(msgModel.getAccessId(), shiftTaskEntity.getDeviceId(), data, "completeTransferTask");
            org.json.JSONObject backJson = callDeviceUrl(shiftTaskEntity.getProtocol(), shiftTaskEntity.getIp(), shiftTaskEntity.getPort(), "/command/WeiPhoto//device/completeTransferTask", json.toString(), isgzip);
            if (backJson != null && (backJson.getInt("code") == 1 || backJson.getInt("code") == ResultCode.DATA_ERROR.getCode())) {
                return ResultMsg.success();
            } else {
                return ResultMsg.failed();
            }
        } else {
            Device2ServerHandService.canReport = true;
        }
        return ResultMsg.success();
    }

    /**
     * Wraps a step payload in the task envelope under the action "createTransferSubTask" and posts
     * it to commonUrl at the task's stored address. The isgzip parameter hides the field: table
     * batches pass 1 and file sub-tasks pass 0.
     */
    private org.json.JSONObject callDeviceUrl(org.json.JSONObject param, ShiftTaskEntity taskEntity, Integer isgzip) {
        org.json.JSONObject json = HttpJsonData.getTaskJson(taskEntity.getAccessId(), taskEntity.getDeviceId(), param, "createTransferSubTask");
        String url = getProcotol(taskEntity.getProtocol()) + "://" + taskEntity.getIp() + ":" + taskEntity.getPort() + commonUrl;
        return callHttpOrHttps(url, json.toString(), isgzip);
    }

    /**
     * Variant for fixed device paths, where param is already a serialized envelope.
     */
    private org.json.JSONObject callDeviceUrl(Integer protocol, String ip, Integer port, String appendUrl, String param, Integer isgzip) {
        String url = getProcotol(protocol) + "://" + ip + ":" + port + appendUrl;
        return callHttpOrHttps(url, param, isgzip);
    }

    /**
     * Uses the HTTPS client only when the url starts with "https". Any exception is swallowed and
     * null is returned, so every caller treats null as no reply.
     */
    private org.json.JSONObject callHttpOrHttps(String url, String param, Integer isgzip) {
        org.json.JSONObject backJson = null;
        try {
            if (url.indexOf("https") == 0) {
                backJson = ServiceSingleFactory.getInstance(OkHttpClientUtils.class).doHttpsPost(url, param, isgzip);
            } else {
                backJson = ServiceSingleFactory.getInstance(OkHttpClientUtils.class).doPost(url, param, isgzip);
            }
        } catch (Exception e) {
        }
        return backJson;
    }

}
