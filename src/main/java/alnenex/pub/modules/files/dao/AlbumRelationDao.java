/*
 * Manages album_relation, the link table that records which user added which file to which album,
 * with add_data_id grouping files added together into one batch. It also builds the home feed:
 * batches in shared albums the user can see, leaving out any batch or album the user has a row for
 * in album_action_attention. Listing queries join file_info and keep only files whose disk_status
 * is true.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.files.entity.AlbumRelationEntity;
import alnenex.pub.modules.shift.vo.AlbumRelateVo;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class AlbumRelationDao extends BaseDao<AlbumRelationEntity> {

    public void deleteRelationById(Long albumId) {
        Sql sql = Sqls.create("delete from album_relation where album_id = @albumId").setParam("albumId", albumId);
        execSQL(sql);
    }

    public void deleteRelationInfo(int albumId, JSONArray fileIds) {
        Sql sql = Sqls.create("delete from album_relation where album_id = @albumId and file_id in ( @fileId ) ").setParam("albumId", albumId).setParam("fileId", fileIds.toList());
        execSQL(sql);
    }

    /**
     * 统计各独立操作的个数（相册中的数据算一个）
     */
    public Long getHomeActionCount(Long dayTime, Long userId) {
        // Counts batches, not files: the inner query groups by add_data_id and the outer count(1)
        // counts those groups. A batch is left out when the user has a batch-level row for it, or
        // an album-level row for its album. Any shared album whose access_ids contains the user's
        // access_id counts as visible, whatever its open_type.
        String accessId = AccessIdUserIdManager.getAccessId(userId);
        Sql sql = Sqls.create("select count(1) from (  select distinct ar.add_data_id FROM album_relation ar join album al on ar.album_id =al.id  " +
                " left join file_info info on ar.file_id = info.id  where info.disk_status =true " +
                " and al.type=1    AND ar.add_data_id NOT IN (  SELECT att.add_data_id FROM album_action_attention att WHERE att.user_id = @userId and att" +
                ".add_data_id is not null)   AND ar.album_id NOT IN ( SELECT att.album_id FROM album_action_attention att WHERE att.user_id = @userId and att.add_data_id" +
                " is null)  AND  (al" +
                ".open_type = 1 or al.user_id = @userId or al.access_ids like $accessIds) ")
                .setVar("accessIds", "'%" + accessId + "%'")
                .setParam("userId", userId);
        // A null dayTime means no lower time bound; otherwise only relations with add_time at or
        // after dayTime are kept.
        if (dayTime != null) {
            sql.appendSourceSql(" and ar.add_time >= @dayTime ").setParam("dayTime", dayTime);
        }
        // Closes the derived table tmp, so it must come after the optional time filter.
        sql.appendSourceSql(" GROUP BY ar.add_data_id ) tmp ");
        return queryCountBySql(sql);
    }

    /**
     * 查询提醒
     */
    public List<Map> getHomeActionList(Long dayTime, Long userId, Pager pager) {
        // Uses the same visibility and exclusion filters as getHomeActionCount, but groups by
        // batch and by adding user. fileNum is the number of surviving files in each group. Groups
        // are ordered newest add_time first and paged by pager.
        String accessId = AccessIdUserIdManager.getAccessId(userId);
        Sql sql = Sqls.create(" select ar.add_data_id as addDataId, ar.user_id as userId,al.name,ar.add_time as createTime, al" +
                ".id, count(1) as fileNum  FROM album_relation ar  join album al on ar.album_id =al" +
                ".id  left join file_info info on ar.file_id = info.id  where info.disk_status =true" +
                " and al.type=1    AND ar.add_data_id NOT IN (  SELECT att.add_data_id FROM album_action_attention att WHERE att.user_id = @userId" +
                " and att.add_data_id is not null)   AND ar" +
                ".album_id NOT IN ( SELECT att.album_id FROM album_action_attention att WHERE att.user_id = @userId and att.add_data_id" +
                " is null)  AND  (al" +
                ".open_type = 1 or al.user_id = @userId or al.access_ids like $accessIds)")
                .setVar("accessIds", "'%" + accessId + "%'")
                .setParam("userId", userId);
        if (dayTime != null) {
            sql.appendSourceSql(" and ar.add_time >= @dayTime ").setParam("dayTime", dayTime);
        }
        sql.appendSourceSql(" GROUP BY ar.add_data_id, ar.user_id ORDER BY ar.add_time desc ");
        return queryMapBySql(sql, pager);
    }

    /**
     * True when the album already holds at least one relation to this file.
     */
    public boolean isExist(Long albumId, Object fileId) {

        Sql sql = Sqls.create("select count(1) from album_relation where album_id = @albumId and file_id = @fileId ").setParam("albumId", albumId).setParam("fileId", fileId);
        Long cnt = queryCountBySql(sql);
        return cnt > 0;
    }

    /**
     * Both filters are optional; with both null it returns every relation whose file is on disk.
     * Rows are ordered by the file's original timestamp. Each map then gets an ower entry holding
     * the access_id for its user_id.
     */
    public List<Map> selectFileInfoForAlbum(Long albumId, Long addDataId, Pager pager) {
        Sql sql = Sqls.create("select ar.id as rid,info.user_id, info.id, info.name, 1 as isFile, info.is_collect as isCollect,  info.ori_date_time " +
                "as lastModified,info.create_date as createTime, info.is_pri as publicType, info.file_md5 as fileMd5, info.size, info.mime_type as mime_type, info" +
                ".file_len as fileLen " +
                "from album_relation ar left join file_info info on ar.file_id= info.id  where info.disk_status =true  ");
        if (albumId != null) {
            sql.appendSourceSql(" and ar.album_id = @albumId ").setParam("albumId", albumId);
        }
        if (addDataId != null) {
            sql.appendSourceSql(" and ar.add_data_id = @addDataId ").setParam("addDataId", addDataId);
        }
        sql.appendSourceSql(" order by info.ori_date_time desc ");
        List<Map> maps = queryMapBySql(sql, pager);
        maps.forEach(elem -> elem.put("ower", AccessIdUserIdManager.getAccessId(Long.valueOf(elem.get("user_id").toString()))));
        return maps;
    }


    /**
     * 取某相册文件数量
     */
    public int selectFileCountForAlbum(Long albumId, Long addDataId) {
        // Uses the same optional filters as selectFileInfoForAlbum without paging; the count is
        // narrowed to int.
        Sql sql = Sqls.create("select count(1) from album_relation ar left join file_info info on ar.file_id = info.id" +
                "  where info.disk_status =true ");
        if (albumId != null) {
            sql.appendSourceSql("and ar.album_id = @albumId").setParam("albumId", albumId);
        }
        if (addDataId != null) {
            sql.appendSourceSql(" and ar.add_data_id = @addDataId").setParam("addDataId", addDataId);
        }
        return queryCountBySql(sql).intValue();
    }

    public void delByFileIds(List<Long> fileIds) {
        // The Nutz Cnd renders the file_id in (...) where clause into the $condition variable.
        Sql sql = Sqls.create("delete from album_relation $condition").setCondition(Cnd.where("file_id", "in", fileIds));
        execSQL(sql);
    }


    /**
     * 获取涉及的用户id 列表
     */
    public List<Long> queryUserIds(Long albumId) {
        // Distinct ids of users who added files to the album.
        Sql sql = Sqls.create(" select distinct user_id from album_relation where album_id=@albumId ").setParam("albumId", albumId);
        return queryLongListBySql(sql);
    }

    public List<AlbumRelationEntity> queryByAlbumId(Long albumId) {
        return query(Cnd.where("album_id", "=", albumId));
    }

    public void del(Long albumId, Long userId) {
        Sql sql = Sqls.create("delete from album_relation where album_id = @albumId and user_id = @userId").setParam("albumId", albumId).setParam("userId", userId);
        execSQL(sql);
    }

    /**
     * Returns the batch id of a relation this user added to this album at or after minTime, or
     * null when no row matches. queryEntity maps the row to an entity, and only its addDataId is
     * read.
     */
    public Long selectAddDataId(Long albumId, Long userId, long minTime) {
        Sql sql = Sqls.create("select add_data_id from album_relation where add_time>= @minTime and user_id = @userId and album_id = @albumId").setParam("albumId", albumId)
                .setParam("minTime", minTime)
                .setParam("userId", userId);

        AlbumRelationEntity exist = queryEntity(sql);
        return exist == null ? null : exist.getAddDataId();
    }

    public List<AlbumRelateVo> selectAllAlbumRelateList(int type) {
        // Relations in albums of the given type, with the adding user's access_id as owner.
        Sql sql = Sqls.create("select ar.id,ar.album_id as albumId,ar.file_id as fileId,ar.add_time as addTime,u.access_id as owner,ar.add_data_id as addDataId," +
                "ar.create_date as createTime  from album_relation ar  " +
                " join album a on a.id = ar.album_id " +
                "join sys_user u on ar.user_id = u.id where a.type = @type ").setParam("type", type);
        return queryVoList(sql, AlbumRelateVo.class);
    }

    public void deleteRelationInfoByIds(JSONArray rIds) {
        // Deletes by album_relation id, such as the rid column of the listings, not by file id.
        Sql sql = Sqls.create("delete from album_relation where id in ( @fileId )").setParam("fileId", rIds.toList());
        execSQL(sql);
    }

    public List<AlbumRelationEntity> selectOldData(Pager pager) {
        // Relations whose add_data_id is greater than 1300000000, highest first, paged by pager.
        return query(Cnd.where("add_data_id", ">", 1300000000L).desc("add_data_id"), pager);

    }

    public List<Long> queryOldDataIds() {
        // Distinct add_data_id values greater than 1300000000.
        Sql sql = Sqls.create("select add_data_id from album_relation where add_data_id> 1300000000 group by add_data_id ");
        return queryLongListBySql(sql);
    }

    public List<AlbumRelationEntity> queryByDataId(Long dataId) {
        return query(Cnd.where("add_data_id", "=", dataId));
    }
}
