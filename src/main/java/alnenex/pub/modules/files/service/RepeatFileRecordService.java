/*
 * Runs and manages one duplicate-file scan per user, then serves the results and deletes the
 * copies the user picks. A record row per user, saved in the RUNNING state, drives the workflow.
 * addTask saves it and starts a RepeatTask thread, which hands the record to repeatTaskManager to
 * fill the group rows read through repeatFileDao. getRepeatFile pages those groups and marks which
 * copy to keep. deleteRepeatFile removes the chosen copies and adds to the record's counters.
 * taskDealComplete or stopTask clear the record and its groups, which is what lets addTask accept
 * a new task for that user.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.EnumUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import alnenex.common.base.BaseService;
import alnenex.common.enums.RepeatTaskState;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.dao.LabelRelationDao;
import alnenex.pub.modules.files.dao.RepeatFileDao;
import alnenex.pub.modules.files.dao.RepeatFileRecordDao;
import alnenex.pub.modules.files.dao.ShareRelationDao;
import alnenex.pub.modules.files.entity.DirInfoEntity;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.entity.RepeatFileEntity;
import alnenex.pub.modules.files.entity.RepeatFileRecordEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.Cnd;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * Service for the per-user duplicate-scan record; repeatTaskMap ties each user id to the thread
 * started for them.
 */
@IocBean
public class RepeatFileRecordService extends BaseService<RepeatFileRecordDao, RepeatFileRecordEntity> {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(RepeatFileRecordService.class);
    /**
     * 全部
     */
    public static final int ALl = 1;
    /**
     * 指定目录
     */
    public static final int DIR = 0;
    @Inject
    private DirInfoDao dirInfoDao;
    @Inject
    private FileInfoDao fileInfoDao;
    @Inject
    private RepeatFileDao repeatFileDao;
    /**
     * Does the actual scanning inside RepeatTask.run; this service only starts it and reads the
     * rows it leaves.
     */
    @Inject
    private RepeatTaskManager repeatTaskManager;
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;
    @Inject
    private ShareRelationDao shareRelationDao;
    @Inject
    private LabelRelationDao labelRelationDao;
    /**
     * Deletion goes through the recycle service, not the file DAO directly.
     */
    @Inject
    private FileInfoRecycleService fileInfoRecycleService;
    @Inject
    private FileInfoRecycleDao fileInfoRecycleDao;


    /**
     * Restarts every scan whose record is still stored as RUNNING by ordinal, for example after
     * the process restarts, registering each new thread under its user id.
     */
    public void startAllTask() {
        List<RepeatFileRecordEntity> list = baseDao.query(Cnd.where("state", "=", RepeatTaskState.RUNNING.ordinal()));
        logger.info("method:startAllTask(): 去重任务初始化启动-->size:{}", list.size());
        for (RepeatFileRecordEntity elem : list) {
            Long userId = elem.getUserId();
            // Drops group rows left by the earlier run before the scan starts again from the same
            // record.
            repeatFileDao.clear(Cnd.where("user_id", "=", userId));
            RepeatTask repeatTask = new RepeatTask(elem);
            repeatTask.start();
            repeatTaskMap.put(userId, repeatTask);
            logger.info("method:startAllTask(): 去重任务启动--> userId: {}", userId);
        }
    }

    /**
     * Removes both the groups and the record, so getRepeatTaskState returns an empty object and
     * addTask no longer sees a blocking record.
     */
    private void clearRepeatDBData(Long userId) {
        repeatFileDao.clear(Cnd.where("user_id", "=", userId));
        baseDao.clear(Cnd.where("user_id", "=", userId));
    }

    /**
     * Stops the caller's scan, resolving the user from the access id.
     */
    public ResultMsg stopTask(MsgModel msgModel) {
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        RepeatTask repeatTask = repeatTaskMap.get(userId);
        // Data is cleared even when no thread is registered, so stop also works as a reset.
        clearRepeatDBData(userId);
        if (repeatTask != null) {
            try {
                // interrupt only sets the thread's flag; whether the scan ends early depends on
                // how startCheckRepeatFileTask reacts to it.
                repeatTask.interrupt();
                logger.info("method:stopTask(): 去重任务终止-->userId:{}", userId);
            } catch (Exception e) {
                logger.error("method:stopTask(): 去重任务终止异常{}", e);
            }
        }
        return ResultMsg.success();
    }

    /**
     * Returns one page of duplicate groups as a flat listPath, with each group's entries
     * consecutive and its last entry flagged groupEnd.
     */
    public ResultMsg getRepeatFile(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        int pageNo = jsonData.optInt("pageNo");
        int pageSize = jsonData.optInt("pageSize");
        //0保留最新 1保留最旧
        int selectRule = jsonData.optInt("selectRule");
        JSONObject returnData = new JSONObject();
        JSONArray listPath = new JSONArray();
        // Both the record and the count of stored groups are keyed by user id.
        RepeatFileRecordEntity repeat = baseDao.select(userId);
        Long cnt = repeatFileDao.selectCnt(userId);
        // Early exit when there is no record or no stored group yet, for example while the scan is
        // still running.
        if (repeat == null || cnt <= 0) {
            // A first-page request whose finished record found zero duplicates clears that record,
            // so the user can start a new task.
            if (pageNo == 1 && repeat != null && repeat.getTotalRepeatCount() == 0) {
                clearRepeatDBData(userId);
            }
            returnData.put("fileNum", repeat != null ? repeat.getTotalRepeatCount() : 0);
            returnData.put("listPath", listPath);
            return ResultMsg.success(returnData);
        }
        logger.warn("method:getRepeatFile(): 当前去重任务存在数据");
        returnData.put("repeatType", repeat.getRepeatType());
        // The pager counts groups, not files, so totalPages is groups divided by pageSize; 25
        // groups at pageSize 10 give 3 pages.
        Pager pager = this.baseDao.createPager(pageNo, pageSize);
        String dirs = repeat.getDirs();
        List<String> split = StrUtil.split(dirs, ",");
        List<Long> dirIds = Lists.newArrayList();
        for (String s : split) {
            if (StrUtil.isBlank(s)) {
                continue;
            }
            Long id = Long.valueOf(s);
            //文件夹id
            dirIds.add(id);
        }
        pager.setRecordCount(cnt.intValue());
        if (cnt != 0) {
            //重复文件数据
            List<RepeatFileEntity> repeatFiles = repeatFileDao.queryList(userId, pager);
            for (RepeatFileEntity elem : repeatFiles) {
                //文件id集合
                List<String> fileIdStrs = StrUtil.split(elem.getFileIds(), ",");
                // Skips groups whose id list is empty.
                if (fileIdStrs.size() == 0) {
                    continue;
                }
                // fileIds is stored as a comma-separated list of numeric ids, such as "5,6,7".
                List<Long> ids = fileIdStrs.stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
                List<FileInfoEntity> files = fileInfoDao.selectEntitiesByIds(ids);
                //单个不去重
                if (files.size() <= 1) {
                    // A group with fewer than two files still present has nothing left to
                    // deduplicate, so it is not shown.
                    continue;
                }
                //数据处理
                dealData(files, listPath, elem.getId(), selectRule);
            }
        }
        // fileNum is the group count from repeatFileDao, while totalRepeatCount comes from the
        // record.
        returnData.put("totalPages", pager.getPageCount());
        returnData.put("totalRepeatCount", repeat.getTotalRepeatCount());
        returnData.put("fileNum", cnt);
        returnData.put("pageNo", pageNo);
        returnData.put("listPath", listPath);

        return ResultMsg.success(returnData);
    }


    /**
     * 删除文件
     * <p>
     * （疑似重复文件）
     */
    public ResultMsg deleteRepeatFile(MsgModel msgModel) {
        // Expects deleteFiles as an array of objects, each with a group id and the fileIds the
        // user chose from that group.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray deleteFiles = jsonData.optJSONArray("deleteFiles");
        if (null == deleteFiles || deleteFiles.length() == 0) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        int delSize = 0;
        long delSpace = 0L;
        //单个或多个组选择删除
        for (int i = 0; i < deleteFiles.length(); i++) {
            JSONObject elem = deleteFiles.getJSONObject(i);
            JSONArray fileIds = elem.optJSONArray("fileIds");
            long repeatId = elem.getLong("id");
            if (fileIds == null || fileIds.length() == 0) {
                continue;
            }
            //单个去重数据删除
            for (int j = 0; j < fileIds.length(); j++) {
                long id = fileIds.getLong(j);
                FileInfoEntity fileInfo = fileInfoDao.selectById(id);
                // Only files that exist and belong to the caller are deleted and counted, so ids
                // from other users are skipped silently.
                if (fileInfo != null && Objects.equals(userId, fileInfo.getUserId())) {
                    delSize++;
                    delSpace += fileInfo.getFileLen();
                    // delSpace sums fileLen of the files actually deleted; three 2048-byte copies
                    // add 6144.
                    fileInfoRecycleService.delFile(id, false);
                }

            }
            //文件某组数据删除
            //重复文件数据
            RepeatFileEntity repeatEntity = repeatFileDao.selectById(repeatId);
            if (repeatEntity != null) {
                //文件id集合
                List<String> fileIdStrs = StrUtil.split(repeatEntity.getFileIds(), ",");
                //单个不去重
                if (fileIdStrs.size() > 1) {
                    List<Long> ids = fileIdStrs.stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
                    // If only one of the group's listed files is still returned by this lookup, no
                    // duplicate is left.
                    List<FileInfoEntity> files = fileInfoDao.selectEntitiesByIds(ids);
                    // 去重为0
                    if (files.size() == 1) {
                        // The group row is dropped, so later pages and counts no longer include
                        // it.
                        repeatFileDao.delete(repeatId);
                    }
                }

            }
        }
        // The record's counters accumulate across calls, so several partial deletions add up to
        // the totals taskDealComplete reports.
        RepeatFileRecordEntity recordEntity = baseDao.select(userId);
        recordEntity.setDeleteRepeatCount(recordEntity.getDeleteRepeatCount() + delSize);
        recordEntity.setDeleteRepeatSpace(recordEntity.getDeleteRepeatSpace() + delSpace);
        this.baseDao.update(recordEntity);
        return ResultMsg.success();
    }

    /**
     * Builds the JSON entries for one group with isDelete false and fresh keep-tracking state,
     * then flags the group's last entry.
     */
    private void dealData(List<FileInfoEntity> files, JSONArray listPath, Long repeatId, int selectRule) {
        JSONObject lastJson = new JSONObject();
        JSONObject fileJson = null;
        fileJson = setRepeatResult(files, listPath, repeatId, selectRule, fileJson, lastJson, false);
        //组结束
        if (null != fileJson) {
            fileJson.put("groupEnd", true);
        }
    }

    /**
     * Turns each file of a group into an entry with selected meaning marked for deletion, so
     * exactly one file per group stays unselected. It returns the last entry it built, or the
     * passed fileJson if files is empty.
     */
    private JSONObject setRepeatResult(List<FileInfoEntity> files, JSONArray listPath, Long repeatId, int selectRule, JSONObject fileJson, JSONObject lastJson, boolean isDelete) {
        long noSelectTime = 0;
        // At most the first 10 files of a group are listed; the rest are not returned.
        for (int i = 0; i < files.size() && i < 10; i++) {
            fileJson = new JSONObject();
            //组排序ID
            fileJson.put("recordId", repeatId);
            FileInfoEntity fileInfo = files.get(i);
            fileJson.put("id", fileInfo.getId());
            fileJson.put("fileId", fileInfo.getId());
            fileJson.put("name", fileInfo.getName());
            fileJson.put("createTime", fileInfo.getCreateDate());
            fileJson.put("lastModified", fileInfo.getUpdateDate());
            fileJson.put("fileLen", fileInfo.getFileLen());
            fileJson.put("mime_type", fileInfo.getMineType());
            fileJson.put("fileMd5", fileInfo.getFileMd5());
            String parentPath = fileInfo.getParentPath();
            Integer diskKey = fileInfo.getDiskKey();
            // The path shown is the disk's file-system name followed by the file's parent path.
            fileJson.put("filePath", DiskInfoUtils.getFileSysByDiskKey(diskKey).getName() + parentPath);
            fileJson.put("fileStart", 0);
            fileJson.put("small", 1);
            //是否被删除的数据
            fileJson.put("isDelete", isDelete);
            //是否被选中删除
            fileJson.put("selected", true);
            // index is the position in the whole page's listPath, not within the group.
            fileJson.put("index", listPath.length());
            // The first file starts as the kept one, and noSelectTime holds the create date of the
            // kept file.
            if (noSelectTime == 0) {
                noSelectTime = fileInfo.getCreateDate();
                fileJson.put("selected", false);
                lastJson = fileJson;
            } else if (selectRule == 0 && fileInfo.getCreateDate() > noSelectTime) {
                fileJson.put("selected", false);
                //当前选中可删除的数据
                lastJson.put("selected", true);
                noSelectTime = fileInfo.getCreateDate();
                lastJson = fileJson;
            } else if (selectRule == 1 && fileInfo.getCreateDate() < noSelectTime) {
                fileJson.put("selected", false);
                //当前选中可删除的数据
                lastJson.put("selected", true);
                noSelectTime = fileInfo.getCreateDate();
                lastJson = fileJson;
            }
            listPath.put(fileJson);
        }
        return fileJson;
    }

    /**
     * Reports the deleted count and bytes, then clears all scan data, so a second call returns
     * zeros.
     */
    public ResultMsg taskDealComplete(MsgModel msgModel) {
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        logger.info("method:taskDealComplete(): 完成去重任务--> userId:{}", userId);
        RepeatFileRecordEntity repeat = baseDao.select(userId);
        JSONObject data = new JSONObject();
        data.put("deleteRepeatCount", null != repeat ? repeat.getDeleteRepeatCount() : 0);
        data.put("deleteRepeatSpace", null != repeat ? repeat.getDeleteRepeatSpace() : 0L);
        // Clearing the record is what makes the user's next addTask succeed.
        clearRepeatDBData(userId);
        return ResultMsg.success(data);
    }


    /**
     * Returns an empty object when the user has no record.
     */
    public ResultMsg getRepeatTaskState(MsgModel msgModel) {
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        RepeatFileRecordEntity repeat = baseDao.select(userId);
        JSONObject jsonObject = new JSONObject();
        if (repeat != null) {
            jsonObject.put("id", repeat.getId());
            jsonObject.put("createTime", repeat.getCreateDate());
            // completeTime is sent as epoch milliseconds; when null, org.json's put drops the key.
            jsonObject.put("completeTime", repeat.getCompleteTime() != null ? repeat.getCompleteTime().getTime() : null);
            jsonObject.put("selectType", repeat.getSelectType());
            jsonObject.put("repeatType", repeat.getRepeatType());
            jsonObject.put("state", repeat.getState());
        }
        return ResultMsg.success(jsonObject);
    }

    /**
     * Starts a new scan for the caller unless a record already exists; the user must first finish
     * it with taskDealComplete or stopTask.
     */
    public ResultMsg addTask(MsgModel msgModel) {
        //repeatType选中类型0 目录 1全盘  selectType去重方式0 文件md5 文件名+文件大小  serialNo硬盘唯一标识
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int repeatType = jsonData.optInt("repeatType");
        int selectType = jsonData.optInt("selectType");
        String serialNo = jsonData.optString("serialNo");
        JSONArray dirs = jsonData.optJSONArray("dirs");
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        logger.info("method:addTask(): 添加去重任务--> userId:{}", userId);
        RepeatFileRecordEntity repeat = baseDao.select(userId);
        if (repeat != null) {
            // The stored state is an enum ordinal mapped back to RepeatTaskState.
            RepeatTaskState type = EnumUtil.getEnumAt(RepeatTaskState.class, repeat.getState());
            switch (type) {
                case RUNNING:
                    logger.info("method:addTask(): 去重任务正在执行--> recordId:{},userId:{}", repeat.getId(), userId);
                    return ResultMsg.message(ResultCode.REPEAT_TASK_IS_RUNNING);
                case SUCCESS_NO_DEAL:
                    logger.info("method:addTask(): 去重任务已执行完成，待处理");
                    return ResultMsg.message(ResultCode.REPEAT_TASK_IS_COMPETE);
                // A record in any state other than RUNNING or SUCCESS_NO_DEAL makes this call
                // throw.
                default:
                    throw new IllegalStateException("Unexpected value: " + type);
            }
        }
        List<Long> dirIds = Lists.newArrayList();
        Integer diskKey = null;
        switch (repeatType) {
            //选中文件夹
            case DIR:
                for (int i = 0; dirs != null && i < dirs.length(); i++) {
                    // Each element of dirs must be an object carrying an id.
                    dirIds.add(dirs.getJSONObject(i).getLong("id"));
                }
                if (dirIds.isEmpty()) {
                    return ResultMsg.message(ResultCode.PARAM_ERROR);
                }
                DirInfoEntity dirInfoEntity = dirInfoDao.selectById(dirIds.get(0));
                // The disk key comes from the first chosen directory only.
                diskKey = dirInfoEntity.getDiskKey();
                break;
            //整盘
            case ALl:
                // A whole-disk scan stores the single dir id 0, with the disk identified by its
                // serial number.
                dirIds.add(0L);
                diskKey = DiskInfoUtils.toOldHash(serialNo);
                break;
            default:
                return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        if (dirIds.isEmpty()) {
            return ResultMsg.message(ResultCode.DATA_NO_EXIST);
        }
        //保存record
        logger.info("method:addTaskDetail(): 保存去重任务record -->userId: {}", userId);
        repeat = new RepeatFileRecordEntity();
        repeat.setDiskKey(diskKey);
        repeat.setRepeatType(repeatType);
        repeat.setSelectType(selectType);
        // Dir ids are stored comma-joined, for example "12,15" or "0", which is the format
        // getRepeatFile splits.
        repeat.setDirs(StrUtil.join(",", dirIds));
        repeat.setUserId(userId);
        // The record is saved as RUNNING before the thread starts, so concurrent addTask calls
        // that read it are refused.
        repeat.setState(RepeatTaskState.RUNNING.ordinal());
        baseDao.save(repeat);
        RepeatTask repeatTask = new RepeatTask(repeat);
        repeatTask.start();
        // Replaces any thread already mapped to this user.
        repeatTaskMap.put(userId, repeatTask);
        return ResultMsg.success();
    }

    /**
     * Thread wrapper that runs one record's scan outside the request thread.
     */
    class RepeatTask extends Thread {
        private RepeatFileRecordEntity repeatRecord;

        public RepeatTask(RepeatFileRecordEntity repeatRecord) {
            this.repeatRecord = repeatRecord;
        }

        @Override
        public void run() {
            repeatTaskManager.startCheckRepeatFileTask(repeatRecord);
        }
    }

    /**
     * Plain HashMap filled by addTask and startAllTask and read by stopTask; entries are never
     * removed here.
     */
    Map<Long, RepeatTask> repeatTaskMap = Maps.newHashMap();

}
