/*
 * Reads and updates the album table and the files linked to albums through album_relation. Album
 * listings come as a paged query plus a count with the same filters. For shared albums (type 1),
 * an album is visible if it is open (open_type 1), if it is restricted (open_type 2) and its
 * access_ids text contains the user's access_id, or if the user owns it. File listings join
 * album_relation to file_info and keep only files whose disk_status is true.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.common.components.IocBeanManager;
import alnenex.pub.modules.files.entity.AlbumEntity;
import alnenex.pub.modules.shift.vo.AlbumVo;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class AlbumDao extends BaseDao<AlbumEntity> {


    /**
     * type 2 lists only the user's own private albums; any other value lists the shared albums
     * visible to the user. A positive subject narrows either branch, and 0 or below keeps all
     * subjects. accessIds is set with setVar, so its text goes into the SQL as written: access_id
     * abc becomes LIKE '%abc%', a substring match on access_ids. Results are newest first and
     * paged by pager.
     */
    public List<AlbumEntity> selectList(Long userId, Integer type, Integer subject, Pager pager) {
        Sql sql;
        if (type == 2) {
            //私密相册
            sql = Sqls.create(" SELECT id,name,user_id,subject,type,album_time,is_forbid,open_type,create_date  from album where user_id=@userId and type=2 ")
                    .setParam("userId", userId);

            if (subject > 0) {
                sql.appendSourceSql(" and subject=@subject").setParam("subject", subject);
            }
        } else {
            //共享相册
            sql = Sqls.create(" SELECT id,name,user_id,subject,type,album_time,is_forbid,open_type,create_date   FROM album WHERE type = 1 and (open_type = 1 or (open_type = 2 AND access_ids LIKE $accessIds ) or user_id = @userId) ")
                    .setParam("userId", userId).setVar("accessIds", "'%" + AccessIdUserIdManager.getAccessId(userId) + "%'");
            if (subject > 0) {
                sql.appendSourceSql(" and subject=@subject").setParam("subject", subject);
            }
        }
        sql.appendSourceSql(" order by create_date desc ");
        return queryEntities(sql, pager);
    }

    /**
     * Keeps the same branches and filters as selectList, so the total matches the rows that the
     * paged list can return.
     */
    public Long selectListCount(Long userId, Integer type, Integer subject) {
        Sql sql;
        if (type == 2) {
            //私密相册
            sql = Sqls.create(" select count(1) from album where user_id=@userId and type=2 ").setParam("userId", userId);

            if (subject > 0) {
                sql.appendSourceSql(" and subject=@subject").setParam("subject", subject);
            }
        } else {
            //共享相册
            sql = Sqls.create(" SELECT count(1)   FROM album WHERE type = 1 and (open_type = 1 or (open_type = 2 AND access_ids LIKE $accessIds ) or user_id = @userId) ")
                    .setParam("userId", userId)
                    .setVar("accessIds", "'%" + AccessIdUserIdManager.getAccessId(userId) + "%'");

            if (subject > 0) {
                sql.appendSourceSql(" and subject=@subject").setParam("subject", subject);
            }
        }
        return queryCountBySql(sql);
    }

    /**
     * Lists every album the user owns, whatever its type or is_forbid. It also lists other users'
     * shared albums that are not forbidden (is_forbid 0) and are either open or restricted with
     * the user's access_id in access_ids. Rows are newest first and paged by pager.
     */
    public List<Map> selectAlbumCanUpload(Long userId, Pager pager) {
        String accessId = AccessIdUserIdManager.getAccessId(userId);
        Sql sql = Sqls.create(" select id, name, type,  create_date as createTime from album where user_id = @userId or (user_id != @userId and  type=1  and is_forbid = 0 and ((open_type = 1) or (open_type = 2 and access_ids like $accessIds)))  order by create_date desc ").setParam("userId", userId).setVar("accessIds", "'%" + accessId + "%'");
        return queryMapBySql(sql, pager);
    }

    /**
     * Count that uses the same condition as selectAlbumCanUpload.
     */
    public Long selectCanUploadCount(Long userId) {
        String accessId = AccessIdUserIdManager.getAccessId(userId);
        Sql sql = Sqls.create(" select count(1) from album where user_id = @userId or (user_id != @userId and  type=1  and is_forbid = 0 and ((open_type = 1) or (open_type = 2 and access_ids like $accessIds)))")
                .setParam("userId", userId).setVar("accessIds", "'%" + accessId + "%'");

        return queryCountBySql(sql);
    }

    /**
     * Returns at most pageSize file ids from one batch of one album, with the newest relation
     * first. The offset is fixed at 0, so this always reads the first page. The disk_status test
     * on the left-joined file_info drops relations whose file row is missing.
     */
    public List<Long> queryFileIds(Long addDataId, Long albumId, int pageSize) {
        Sql sql = Sqls.create("select ar.file_id  from album_relation ar  left join file_info info on ar.file_id = info.id " +
                " where  info.disk_status =true and  ar.album_id=@albumId and ar.add_data_id=@addDataId order by ar.create_date desc limit @pageSize offset 0").setParam("albumId", albumId).setParam("addDataId", addDataId).setParam("pageSize", pageSize);

        return queryLongListBySql(sql);
    }

    /**
     * Filters by batch only, not by album, and pages by an explicit offset instead of a Pager:
     * offset 20 with pageSize 10 returns rows 21 to 30. FileInfoDao is taken from the global Ioc
     * container on each call and adds access-id data to the returned maps in place.
     */
    public List<Map> selectList(Long addDataId, int offset, int pageSize) {
        Sql sql = Sqls.create("select info.id, info.user_id, info.name, 1 as isFile, info.is_collect as isCollect, " +
                " info.ori_date_time as lastModified,info.is_pri as publicType, info.create_date createTime,  info.file_md5 as" +
                " fileMd5, info.size, info.mime_type as mime_type, info.file_len as fileLen  from album_relation ar  left join file_info info on ar.file_id = info.id " +
                " where info.disk_status =true and  ar.add_data_id = @addDataId  ORDER BY ar.create_date desc " +
                "limit @pageSize offset @offIdx ").setParam("addDataId", addDataId).setParam("pageSize", pageSize).setParam("offIdx", offset);

        List<Map> maps = queryMapBySql(sql, null);
        FileInfoDao fileInfoDao = IocBeanManager.ioc.get(FileInfoDao.class);
        //处理accessId信息
        fileInfoDao.setFileListOfAccessId(maps);
        return maps;
    }

    /**
     * Counts every relation row in the batch without joining file_info, so it does not apply the
     * disk_status filter that selectList uses.
     */
    public Long selectCount(Long addDataId) {
        Sql sql = Sqls.create(" select count(1) from album_relation where add_data_id=@addDataId ").setParam("addDataId", addDataId);
        return queryCountBySql(sql);

    }

    /**
     * The left join leaves ar.id null only for albums with no album_relation row, so every
     * file-less album of the user is deleted.
     */
    public void deleteByOtherIsNull(Long userId) {
        Sql sql = Sqls.create(" delete from album where id in  ( select al.id from album al left join album_relation ar on al.id= ar.album_id WHERE al.user_id=@userId and ar.id is null )").setParam("userId", userId);
        execSQL(sql);
    }

    /**
     * Groups the user's albums of the given type by album id. GROUP_CONCAT puts the distinct ids
     * of users who added files, from album_relation, into the entity's access_ids field.
     */
    public List<AlbumEntity> selectListByUserId(Long userId, Integer type) {
        Sql sql = Sqls.create(" select a.id,GROUP_CONCAT(DISTINCT ar.user_id) as access_ids,ar.user_id from album a   join album_relation ar on a.id = ar.album_id  where type=@type  and a.user_id =@userId group by a.id HAVING min(ar.add_time) = ar.add_time").setParam("userId", userId).setParam("type", type);
        return queryEntities(sql);
    }

    /**
     * Unpaged list of all albums, with the owner's access_id in place of the owner's user id.
     */
    public List<AlbumVo> selectAllAlbumList() {

        Sql sql = Sqls.create("select a.id,a.name,u.access_id as owner,a.gender,a.subject,a.type, " +
                "a.album_time as albumtime,a.is_forbid as isforbid,a.open_type as openType,a.create_date as createTime,a.update_date as updateTime " +
                "from album a join sys_user u on u.id = a.user_id ");
        return queryVoList(sql, AlbumVo.class);
    }

    /**
     * Unpaged list of id, access_ids and update_date for every album whose access_ids is not null.
     */
    public List<Map> selectAllAUserlbumList() {
        Sql sql = Sqls.create("select a.id,a.access_ids,a.update_date from album a where a.access_ids is not null");
        return queryMapBySql(sql, null);
    }

    public void updateAccessIds(Long albumId, String accessIds) {
        Sql sql = Sqls.create("update album set access_ids = @accessIds where id=@albumId").setParam("accessIds", accessIds).setParam("albumId", albumId);
        execSQL(sql);
    }

    /**
     * One album batch of files that are on disk with safety_type 0, where rid is the
     * album_relation id. labelId and labelName are constants that are set only when label_num is
     * above 0 and are null otherwise.
     */
    public List<Map> selectFileInfosByIds(Long addDataId, Long albumId, Integer pageSize, Integer offset) {
        Sql sql = Sqls.create("select ar.id as rid,info.user_id as userId, info.id,  info.name, 1 as isFile, info.is_collect as isCollect, " +
                " info.ori_date_time as lastModified,info.is_pri as publicType,  info.create_date createTime,  info.file_md5 as" +
                " fileMd5, info.size, info.mime_type as mime_type,  info.file_len as fileLen, case when label_num > 0 then 1 else null  end as labelId," +
                " case when label_num > 0 then 'x' else null  end  as labelName " +
                " from album_relation ar  join file_info info on ar.file_id = info.id " +
                " where  info.disk_status =true and info.safety_type = 0 and" +
                "  ar.album_id=@albumId and ar.add_data_id=@addDataId order by ar.create_date desc");
        sql.setParam("albumId", albumId).setParam("addDataId", addDataId);
        // The limit clause comes after the order by clause in the base text, so it has to be
        // appended last.
        sql.appendSourceSql(" limit @pageSize offset @offset ");
        sql.setParam("pageSize", pageSize).setParam("offset", offset);
        return queryMapBySql(sql, null);
    }

    /**
     * Same joins and filters as selectFileInfosByIds, without paging, so it gives the total row
     * count behind those pages.
     */
    public long countFileInfosByIds(Long addDataId, Long albumId) {
        Sql sql = Sqls.create("select count(0) " +
                "  from album_relation ar  join file_info info on ar.file_id = info.id " +
                " where  info.disk_status =true and info.safety_type = 0 and" +
                "  ar.album_id=@albumId and ar.add_data_id=@addDataId").setParam("albumId", albumId).setParam("addDataId", addDataId);
        return queryCountBySql(sql);
    }
}
