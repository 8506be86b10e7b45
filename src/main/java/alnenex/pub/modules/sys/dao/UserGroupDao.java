package alnenex.pub.modules.sys.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.shift.vo.GroupVo;
import alnenex.pub.modules.sys.entity.UserGroupEntity;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 用户组管理
 */
@IocBean
public class UserGroupDao extends BaseDao<UserGroupEntity> {

    /**
     * 根据群组名称和个人id查询群组
     *
     * @param name
     * @param userId
     * @return
     */
    public UserGroupEntity select(String name, Long userId) {
        Sql sql = Sqls.create("select id,name,create_date,update_date,user_id,user_num from sys_user_group where name=@name and user_id=@userId")
                .setParam("userId", userId)
                .setParam("name", Sqls.escapeSqlFieldValue(name));
        return this.queryEntity(sql);
    }

    /**
     * 用户创建的用户组数量
     *
     * @param userId
     * @return
     */
    public Long getCount(Long userId) {
        Sql sql = Sqls.create(" select count(1) from sys_user_group where user_id=@userId ")
                .setParam("userId", userId);
        return this.queryCountBySql(sql);
    }

    public List<UserGroupEntity> getList(Long userId, Pager pager) {
        // Newest groups first, limited by the pager.
        Sql sql = Sqls.create("select id , name from sys_user_group where user_id=@userId order by create_date desc ")
                .setParam("userId", userId);
        return this.queryEntities(sql, pager);
    }

    /**
     * 是否存在用户组
     *
     * @param userId
     * @param userIds
     * @return
     */
    public Boolean isExist(Long userId, List<Long> userIds) {
        // Counts groups owned by userId whose user_num equals the list size and whose relation
        // rows for listed users reach that size. For example, 3 ids and a group of 3 holding all
        // of them give a count of 1.
        Sql sql = Sqls.create("select count(1) FROM (select ug.id FROM  sys_user_group ug join  sys_group_relation gr on ug.id=gr.group_id  $acnd and ug.user_id =@userId  and ug.user_num=@userNum group by ug.id having count(1) >= @userNum) t ")
                .setParam("userId", userId)
                .setParam("userNum", userIds.size())
                .setVar("acnd", Cnd.where("gr.user_id", "in", userIds));
        Long cnt = this.queryCountBySql(sql);
        // Per group, the test is at least the list size, not equal to it.
        return cnt > 0;
    }

    /**
     * 是否存在用户组
     *
     * @param userId
     * @param name
     * @return
     */
    public Boolean isExist(Long userId, String name) {
        // The name must match exactly and is scoped to groups this user created.
        Sql sql = Sqls.create("select count(1) FROM  sys_user_group  where user_id = @userId  and name=@name ")
                .setParam("userId", userId)
                .setParam("name", name);
        Long cnt = this.queryCountBySql(sql);
        return cnt > 0;
    }

    public List<UserGroupEntity> query(Long userId) {
        return query(Cnd.where("user_id", "=", userId), null);
    }

    public List<Map> getAllGroupList(Long userId) {
        Sql sql = Sqls.create("select id as gId, name as gName from sys_user_group where user_id=@userId order by create_date desc ")
                .setParam("userId", userId);
        return this.queryMapBySql(sql, null);
    }

    /**
     * 获取自己创建的、包含指定用户的群组列表
     *
     * @param userId
     * @param otherUserId
     * @return
     */
    public List<Map> selectList(Long userId, Long otherUserId) {
        Sql sql = Sqls.create(" " +
                "select g.id as gId, g.name as gName from sys_user_group g  " +
                "join sys_group_relation gr on g.id = gr.group_id " +
                "where g.user_id = @userId and gr.user_id =@otherUserId ")
                .setParam("userId", userId)
                .setParam("otherUserId", otherUserId);
        return this.queryMapBySql(sql, null);
    }

    public List<GroupVo> selectAllGroupList() {
        // The inner join drops groups whose owner row is missing; the owner is returned as
        // access_id.
        Sql sql = Sqls.create("select ug.id,ug.name, u.access_id as owner,ug.user_num as userNum," +
                "ug.group_img as gropImg,ug.create_date as createTime from sys_user_group ug " +
                "       join sys_user u on u.id = ug.user_id");
        return  queryVoList(sql,GroupVo.class);
    }
}
