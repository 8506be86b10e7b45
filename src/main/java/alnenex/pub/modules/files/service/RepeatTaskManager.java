/*
 * Runs one duplicate scan for a record on the caller's thread, which is a RepeatTask. It widens
 * the record's directory ids to all of their subdirectory ids on the record's disk, asks the DAO
 * for groups of files sharing a key chosen by selectType, and stores each group with at most 10
 * file ids. Finally it marks the record SUCCESS_NO_DEAL with a completion time and the group
 * count.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;

import alnenex.common.enums.RepeatTaskState;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.RepeatFileDao;
import alnenex.pub.modules.files.dao.RepeatFileRecordDao;
import alnenex.pub.modules.files.entity.RepeatFileEntity;
import alnenex.pub.modules.files.entity.RepeatFileRecordEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class RepeatTaskManager {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(RepeatTaskManager.class);
    @Inject
    private DirInfoDao dirInfoDao;
    @Inject
    private RepeatFileDao repeatFileDao;
    @Inject
    private RepeatFileRecordDao repeatFileRecordDao;
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;
    @Inject
    private FileInfoDao fileInfoDao;

    public void startCheckRepeatFileTask(RepeatFileRecordEntity repeat) {
        Long userId = repeat.getUserId();
        logger.info("method:addTaskDetail(): 保存去重任务record -->userId: {}", userId);
        // Old groups are deleted first, so a scan that is run again does not store duplicate rows.
        repeatFileDao.clear(Cnd.where("user_id", "=", userId));
        List<Long> ids = Lists.newArrayList();
        // For a whole-disk task this string is "0", as written by addTask.
        String[] idSpt = repeat.getDirs().split(",");
        for (String elem : idSpt) {
            if (StrUtil.isBlank(elem)) {
                continue;
            }
            List<Long> subIds = dirFileInfoUtils.queryAllSubDirInfoIds(Long.valueOf(elem), true, userId, false, repeat.getDiskKey());
            if (!subIds.isEmpty()) {
                ids.addAll(subIds);
            }
        }
        //分组查询的数量
        List<Record> md5Groups = repeatFileDao.groupByMd5(userId, repeat.getSelectType(), ids, repeat.getDiskKey());
        List<RepeatFileEntity> list = new ArrayList<>();
        //文件数据只保存10条记录
        Pager filePager = repeatFileDao.createPager(1, 10);
        for (Record elem : md5Groups) {
            String file_md5 = elem.getString("file_md5");
            elem.getInt("cnt");
            RepeatFileEntity repeatFile = new RepeatFileEntity();
            repeatFile.setFileMd5(file_md5);
            repeatFile.setDeal(false);
            repeatFile.setDiskKey(repeat.getDiskKey());
            repeatFile.setUserId(userId);
            List<Long> fileIds = dirInfoDao.queryIds(file_md5, userId, repeat.getSelectType(), repeat.getDiskKey(), false, ids, filePager);
            repeatFile.setFileIds(StrUtil.join(",", fileIds));
            list.add(repeatFile);
        }
        // The batch insert is made only when at least one group was found.
        if (list.size() > 0) {
            repeatFileDao.addBatch(list);
        }
        // 更新任务进度
        RepeatFileRecordEntity recordEntity = repeatFileRecordDao.select(userId);
        if (recordEntity != null) {
            recordEntity.setState(RepeatTaskState.SUCCESS_NO_DEAL.ordinal());
            recordEntity.setCompleteTime(new Date());
            // The total is the number of groups, not the number of duplicate files.
            recordEntity.setTotalRepeatCount(md5Groups.size());
            repeatFileRecordDao.update(recordEntity);
        }
        logger.info("method:startCheckRepeatFileTask(): 去重任务完成--> userId:{}", userId);
    }

}
