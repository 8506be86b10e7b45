/*
 * Builds per-user file statistics from the file_info table, and looks up or saves daily
 * CountDataEntity rows through the BaseDao helpers. getCountDevUserModel runs one grouped query
 * and folds its rows into one CountDevUserEntity per accessId. A map finds each user's model, a
 * second map keeps each user's running total, and the result list keeps the order in which users
 * first appear.
 */
package alnenex.pub.modules.device.dao;

import ch.qos.logback.classic.Logger;

import alnenex.common.base.BaseDao;
import alnenex.common.enums.FileType;
import alnenex.pub.modules.device.entity.CountDataEntity;
import alnenex.pub.modules.device.entity.CountDevUserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * 数据统计
 */
@IocBean
public class CountDataEntityDao extends BaseDao<CountDataEntity> {

    private static final Logger logger  = (Logger) LoggerFactory.getLogger(CountDataEntityDao.class);

    public CountDataEntity insertOrUpdateCountDataEntity(CountDataEntity countDataEntity) {
        return saveOrUpdate(countDataEntity);
    }

    public CountDataEntity getCountDataEntityByDate(String date) {
        return nutzDao.fetch(entryClass, Cnd.where("date", "=", date));
    }

    /**
     * 获取用户及其文件数量
     */
    public List<CountDevUserEntity> getCountDevUserModel() {
        List<CountDevUserEntity> modelList = new ArrayList<>();

        // Each row is one (user_id, file_type) pair with its file count, and is_file = 1 limits
        // what is counted. Ordering by user_id makes each user's rows arrive together.
        Sql sql1 = Sqls.create("SELECT user_id, file_type, count(0) AS fileCount FROM file_info WHERE is_file = 1 GROUP BY user_id,file_type order by user_id");

        List<Record> records = queryListBySql(sql1, null);
        if (!records.isEmpty()) {
            // Keyed by accessId rather than user_id, so rows that resolve to the same accessId
            // share one model; the list and the map hold the same instances.
            Map<String, CountDevUserEntity> cacheMap = new HashMap<>(records.size());
            Map<String, Integer> totalMap = new HashMap<>(records.size());
            for (Record record : records) {
                String accessId = AccessIdUserIdManager.getAccessId(record.getLong("user_id"));
                CountDevUserEntity model;
                if (cacheMap.containsKey(accessId)) {
                    model = cacheMap.get(accessId);
                } else {
                    model = new CountDevUserEntity();
                    cacheMap.put(accessId, model);
                    model.setAccessId(accessId);
                    modelList.add(model);
                }

                int fileCount = record.getInt("fileCount");
                // merge adds this row's count to the user's running sum. setTotal runs on every
                // row, so the model's default total of 1 is always replaced; for example, rows
                // (PIC, 3) then (VIDEO, 2) give totals 3 then 5.
                int total = totalMap.merge(accessId, fileCount, Integer::sum);
                model.setTotal(total);
                int fileType = record.getInt("file_type");
                FileType type = FileType.valueOf(fileType);
                // Type counts are assigned, not added, because the grouping yields one row per
                // type. Types outside these four still count toward total.
                switch (type) {
                    case PIC:
                        model.setPicN(fileCount);
                        break;
                    case MUSIC:
                        model.setMusicN(fileCount);
                        break;
                    case VIDEO:
                        model.setVideoN(fileCount);
                        break;
                    case DOCUMENT:
                        model.setDocN(fileCount);
                        break;
                    default:
                        break;
                }
            }
        }
        // Empty when the query returns no rows.
        return modelList;
    }
}
