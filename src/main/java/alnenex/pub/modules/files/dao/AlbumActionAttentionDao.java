/*
 * Reads and deletes album_action_attention rows, where a null add_data_id marks a user's follow of
 * a whole album and a non-null add_data_id marks a follow of one batch of added data within that
 * album. Each method builds a Nutz Sql with named @ parameters and runs it through the BaseDao
 * helpers; the existence checks turn a count(1) into a boolean.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.files.entity.AlbumActionAttentionEntity;
import alnenex.pub.modules.shift.vo.AlbumAttVo;

import java.util.List;

import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 相册收藏关注
 *
 */
@IocBean
public class AlbumActionAttentionDao extends BaseDao<AlbumActionAttentionEntity> {


    /**
     * Only the user's album-level row is removed; because of the add_data_id is null filter, the
     * user's batch-level rows for the same album stay.
     */
    public void delByAddDataIdIsNull(Long albumId, Long userId) {
        Sql sql = Sqls.create(" delete from album_action_attention where album_id = @albumId and  user_id = @userId and add_data_id is null ")
                .setParam("albumId", albumId).setParam("userId", userId);
        execSQL(sql);
    }

    /**
     * The condition is built in three appended pieces, each binding its own parameter, and all
     * three must match for the count to be positive.
     */
    public boolean addDataIdExist(Long albumId, Long addDataId, Long userId) {
        Sql sql = Sqls.create(" select count(1) from album_action_attention where  user_id = @userId").setParam("userId", userId);
        sql.appendSourceSql(" and add_data_id = @addDataId ").setParam("addDataId", addDataId);
        sql.appendSourceSql(" and album_id = @albumId").setParam("albumId", albumId);
        return queryCountBySql(sql) > 0L;
    }

    /**
     * 用户是否关注了该相册
     */
    public boolean isAttention(Long albumId, Long userId) {
        Sql sql = Sqls.create(" select count(1) from album_action_attention where album_id = @albumId and user_id = @userId and add_data_id is null")
                .setParam("albumId", albumId).setParam("userId", userId);
        return queryCountBySql(sql) <= 0L;
    }

    public void delByAlbumId(Long albumId) {
        Sql sql = Sqls.create(" delete from album_action_attention where  album_id = @albumId ").setParam("albumId", albumId);
        execSQL(sql);
    }

    /**
     * isAlbum true selects album-level rows and false selects batch-level rows. The join with
     * sys_user replaces the numeric user id with its access_id, so rows whose user has no sys_user
     * record are left out.
     */
    public List<AlbumAttVo> selectAllAlbumAttList(boolean isAlbum) {
        Sql sql = Sqls.create("  select a.album_id as albumId, u.access_id as accessId,a.add_data_id as addDataId  " +
                " from album_action_attention a   " +
                " join sys_user u on a.user_id = u.id");
        if (isAlbum) {
            sql.appendSourceSql(" where a.add_data_id is null");
        } else {
            sql.appendSourceSql(" where a.add_data_id is not null");
        }

        return queryVoList(sql, AlbumAttVo.class);
    }

    /**
     * True when the user has at least one album-level row, one with a null add_data_id, for this
     * album.
     */
    public boolean albumExist(Long albumId, Long userId) {
        Sql sql = Sqls.create(" select count(1) from album_action_attention where  user_id = @userId  and album_id = @albumId and add_data_id is null ")
                .setParam("userId", userId).setParam("albumId", albumId);
        return queryCountBySql(sql) > 0L;
    }
}
