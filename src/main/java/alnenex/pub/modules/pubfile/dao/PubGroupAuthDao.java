/*
 * Queries and changes pub_group_auth, where each row ties a user to a group with an is_owner flag
 * and a member_authority level. Most methods are existence counts or single-row lookups keyed by
 * user and group. selectFirstEdit, selectFirst and selectFirstUpload each pick a member other than
 * the given user, either by join date or by latest upload.
 */
package alnenex.pub.modules.pubfile.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.common.enums.PubGroupAuthEnums;
import alnenex.pub.modules.pubfile.entity.PubGroupAuthEntity;
import alnenex.pub.modules.shift.vo.PubGroupAuthVo;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 公共盘组人员与权限数据层
 */
@IocBean
public class PubGroupAuthDao extends BaseDao<PubGroupAuthEntity> {
    /**
     * Returns true only when the user has a row in the group with is_owner 1; having no row counts
     * as not owner.
     */
    public boolean isOwner(Long userId, Long groupId) {
        Sql sql = Sqls.create(" select count(1) from  pub_group_auth where user_id = @userId and group_id = @groupId and is_owner = 1")
                .setParam("userId", userId)
                .setParam("groupId", groupId);
        Long cnt = queryCountBySql(sql);
        return cnt > 0;
    }

    public PubGroupAuthEntity select(Long userId, Long groupId) {
        return selectByCnd(Cnd.where("group_id", "=", groupId).and("user_id", "=", userId));
    }

    /**
     * Removes only this user's membership row; the group row and its files stay.
     */
    public void delete(Long userId, Long groupId) {
        Sql sql = Sqls.create("delete from pub_group_auth where user_id = @userId and group_id = @groupId")
                .setParam("userId", userId)
                .setParam("groupId", groupId);
        execSQL(sql);
    }

    /**
     * Returns false for a group whose only member row belongs to userId itself.
     */
    public boolean hasOtherUser(Long userId, Long groupId) {
        Sql sql = Sqls.create(" select count(1) from pub_group_auth where group_id = @groupId and user_id != @userId")
                .setParam("groupId", groupId)
                .setParam("userId", userId);
        Long cnt = queryCountBySql(sql);
        return cnt > 0;
    }

    /**
     * Picks the earliest-joined member other than userId whose member_authority is 1. selectFirst
     * below drops that authority filter.
     */
    public PubGroupAuthEntity selectFirstEdit(Long userId, Long groupId) {
        Sql sql = Sqls.create(" select * from pub_group_auth where group_id = @groupId and user_id != @userId and member_authority = 1 order by create_date asc limit 1 offset 0")
                .setParam("groupId", groupId)
                .setParam("userId", userId);
        return queryEntity(sql);
    }

    public PubGroupAuthEntity selectFirst(Long userId, Long groupId) {
        Sql sql = Sqls.create(" select * from pub_group_auth where group_id = @groupId and user_id != @userId  order by create_date asc limit 1 offset 0")
                .setParam("groupId", groupId)
                .setParam("userId", userId);
        return queryEntity(sql);
    }

    /**
     * A null authEnums tests plain membership. Otherwise member_authority must equal
     * authEnums.getType() exactly, so any other level does not count.
     */
    public boolean hasAuth(PubGroupAuthEnums authEnums, Long userId, Long groupId) {
        Sql sql = Sqls.create(" select count(1) from pub_group_auth where group_id = @groupId and user_id = @userId ")
                .setParam("groupId", groupId)
                .setParam("userId", userId);
        if (authEnums != null) {
            sql.appendSourceSql(" and member_authority = @memberAuthority").setParam("memberAuthority", authEnums.getType());
        }
        return queryCountBySql(sql) > 0;
    }

    /**
     * 查询用户存在的公共文件的组id，和用户权限
     */
    public List<PubGroupAuthEntity> selectGroupAuths(Long userId) {
        // Only group_id and member_authority are selected, so the returned entities carry just
        // those two columns.
        Sql sql = Sqls.create(" select group_id,member_authority from pub_group_auth where user_id = @userId ")
                .setParam("userId", userId);
        return queryEntities(sql);
    }

    public PubGroupAuthEntity selectFirstUpload(Long userId, Long groupId) {
        // The subquery finds who created the group's newest file, among users other than userId,
        // and the outer query returns that user's membership row. If that uploader has no row in
        // pub_group_auth, nothing is found, even when older uploaders are still members.
        Sql sql = Sqls.create("select ga.* from pub_group_auth ga  where ga.group_id = @groupId and ga.user_id != @userId  and ga.user_id = " +
                "(select f.user_id from pub_file_info  f where f.group_id = @groupId and f.user_id != @userId order by f.create_date desc limit 1 offset 0  ) ")
                .setParam("groupId", groupId)
                .setParam("userId", userId);
        return queryEntity(sql);
    }

    public List<PubGroupAuthVo> selectAll() {
        // The left join keeps membership rows whose user is absent from sys_user and leaves
        // memberUserId null for them.
        Sql sql = Sqls.create(" select ga.id, ga.is_owner as isOwner, ga.member_authority as memberAuthority, ga.create_date as createTime,u.access_id as  memberUserId  from " +
                "pub_group_auth ga left join sys_user u on ga.user_id = u.id  ");
        return queryVoList(sql, PubGroupAuthVo.class);
    }
}
