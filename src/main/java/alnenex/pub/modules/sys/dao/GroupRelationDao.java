/*
 * Reads and deletes rows of sys_group_relation, where each row links one user to one group. Every
 * count, membership check and delete is keyed by group_id and can be narrowed by user_id. One
 * query joins sys_user so that each member is reported by access id.
 */
package alnenex.pub.modules.sys.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.shift.vo.GroupRelateVo;
import alnenex.pub.modules.sys.entity.GroupRelationEntity;

import java.util.ArrayList;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 用户组关系关联表
 *
 */
@IocBean
public class GroupRelationDao extends BaseDao<GroupRelationEntity> {

    /**
     * 删除群组下的成员
     *
     * @param groupId
     */
    public void delByGroupId(Long groupId) {
        // Passing null for the user list makes the two-argument overload clear every member row of
        // the group.
        delByGroupId(groupId, null);
    }


    /**
     * 群组成员数量
     *
     * @param groupId
     * @return
     */
    public Long getCount(Long groupId) {
        Sql sql = Sqls.create("select count(1) from sys_group_relation where group_id=@groupId")
                .setParam("groupId", groupId);
        return this.queryCountBySql(sql);
    }

    /**
     * 是否属于该群组
     *
     * @param groupId
     * @param userId
     * @return
     */
    public Boolean isExist(Long groupId, long userId) {
        Sql sql = Sqls.create("select count(1) from sys_group_relation where group_id=@groupId and user_id = @userId")
                .setParam("groupId", groupId)
                .setParam("userId", userId);
        // Any matching relation row gives true, so duplicate rows for the same pair still give
        // true.
        return this.queryCountBySql(sql) > 0;
    }

    /**
     * 删除群组下的成员，未指定成员时删除全部
     *
     * @param groupId
     * @param userIds
     */
    public void delByGroupId(Long groupId, ArrayList<Long> userIds) {
        Cnd cnd = Cnd.where("group_id", "=", groupId);
        // A null or empty list adds no user filter, so the call removes the whole group's
        // membership rather than nothing.
        if (userIds != null && !userIds.isEmpty()) {
            cnd.and("user_id", "in", userIds);
        }
        this.nutzDao.clear(entryClass, cnd);
    }

    /**
     * 将用户移出多个群组
     *
     * @param groupIds
     * @param userId
     */
    public void delByGroupIds(List<Long> groupIds, Long userId) {
        // Nutz expands the list parameter into the IN list, so [4, 7] gives group_id in (4, 7) and
        // one statement removes the user from every listed group.
        Sql sql = Sqls.create(" delete from sys_group_relation where user_id =@userId and group_id in ( @groupIds)")
                .setParam("userId", userId)
                .setParam("groupIds", groupIds);
        this.execSQL(sql);
    }

    public List<GroupRelateVo> queryAllGroupUserList() {
        // Relation rows whose user_id has no sys_user row drop out of the inner join.
        Sql sql = Sqls.create("select gr.id,gr.group_id as groupId,u.access_id as accessId from sys_group_relation gr join sys_user u on u.id = gr.user_id");
        return queryVoList(sql,GroupRelateVo.class);
    }
}
