/*
 * Reads and maintains public-disk groups in pub_group, together with their membership rows in
 * pub_group_auth, and sizes groups from pub_file_info. Group counts and lists start from the join
 * of each group to the caller's membership row, so a user sees only groups they belong to. The
 * results are then narrowed by queryType and, when asked, by member_authority 1; count and
 * queryList add these filters the same way. queryList derives last activity, total size and owner
 * per group through correlated subqueries. Member listings show either a group's members or the
 * authorized users not yet in it, named by the viewer's aliases.
 */
package alnenex.pub.modules.pubfile.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.pubfile.entity.PubGroupEntity;
import alnenex.pub.modules.shift.vo.PubGroupVo;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 公共盘组数据层
 */
@IocBean
public class PubGroupDao extends BaseDao<PubGroupEntity> {
    /**
     * Deletes the group row and all of its membership rows in one execSQL call. The group's
     * pub_file_info rows are not touched here.
     */
    public void delGroup(Long id) {
        Sql sql = Sqls.create(" delete from pub_group where id=@id").setParam("id", id);
        Sql delAuthSql = Sqls.create(" delete from pub_group_auth where group_id=@groupId").setParam("groupId", id);
        execSQL(sql, delAuthSql);
    }

    /**
     * Returns every group in which the user has a membership row, whether owned or joined.
     */
    public List<PubGroupEntity> queryByUserId(Long userId) {
        Sql sql = Sqls.create(" select gp.* from pub_group gp inner join pub_group_auth ga on gp.id = ga.group_id  where ga.user_id = @userId")
                .setParam("userId", userId);
        return queryEntities(sql);
    }

    /**
     * queryType 1 keeps groups the user joined without owning them, 2 keeps groups the user owns,
     * and any other value keeps both. filterAuth 1 further keeps only memberships with
     * member_authority 1.
     */
    public Long count(int queryType ,Long userId,int filterAuth) {
        Sql sql = Sqls.create(" select count(1) from pub_group gp inner join pub_group_auth ga on gp.id = ga.group_id  where user_id = @userId ")
                .setParam("userId", userId);
        //0所有  1我加入的 2我创建的
        switch (queryType) {
            case 1:
                sql.appendSourceSql(" and ga.is_owner = 0");
                break;
            case 2:
                sql.appendSourceSql(" and ga.is_owner = 1");
                break;
            default:
                break;
        }
        if (filterAuth == 1) {
            sql.appendSourceSql(" and ga.member_authority = 1");
        }
        return queryCountBySql(sql);
    }

    public List<Map> queryList(boolean isSort, int condition,int queryType,Long userId,int filterAuth,Pager pager) {
        Sql sql = null;
        // lastModified is the create_date of the group's newest file, or the group's own
        // create_date when it has no files. totalLength sums file_len, which is null for a group
        // with no files, as SQL sum over no rows is. userId is the owner's id. For example, a
        // freshly created empty group shows lastModified equal to createTime.
        switch (condition) {
            case 0:
                //修改时间
                sql = Sqls.create(" select gp.disk_key as diskKey, gp.id, gp.create_date as createTime, case when " +
                        "(select create_date from pub_file_info where group_id = ga.group_id order by create_date desc limit 1 offset 0  )  is not null then " +
                        "(select create_date from pub_file_info where group_id = ga.group_id order by create_date desc limit 1 offset 0  )  else gp.create_date end  as lastModified, " +
                        "gp.group_name as name,  (select sum(file_len) from pub_file_info where group_id = ga.group_id ) as totalLength , " +
                        "( select user_id from pub_group_auth where group_id=gp.id and is_owner = 1 ) as userId  " +
                        "from pub_group gp  inner join pub_group_auth ga on gp.id = ga.group_id   where user_id = @userId ")
                        .setParam("userId", userId);
                break;
            case 1:
                //创建时间
                sql = Sqls.create(" select gp.disk_key as diskKey,gp.id, gp.create_date as createTime, case when " +
                        "(select create_date from pub_file_info where group_id = ga.group_id order by create_date desc limit 1 offset 0  )  is not null then " +
                        "(select create_date from pub_file_info where group_id = ga.group_id order by create_date desc limit 1 offset 0  ) else gp.create_date end  as lastModified, " +
                        "gp.group_name as name,  (select sum(file_len) from pub_file_info where group_id = ga.group_id ) as totalLength , " +
                        "( select user_id from pub_group_auth where group_id=gp.id and is_owner = 1) as userId  " +
                        "from pub_group gp  inner join pub_group_auth ga on gp.id = ga.group_id   where user_id = @userId ")
                        .setParam("userId", userId);
                break;
            case 2:
            case 3:
                sql = Sqls.create(" select gp.disk_key as diskKey,gp.id, gp.create_date as createTime, case when " +
                        "(select create_date from pub_file_info where group_id = ga.group_id order by create_date desc limit 1 offset 0  )  is not null then " +
                        "(select create_date from pub_file_info where group_id = ga.group_id order by create_date desc limit 1 offset 0  ) else gp.create_date end  as lastModified, " +
                        "gp.group_name as name,  (select sum(file_len) from pub_file_info where group_id = ga.group_id ) as totalLength , " +
                        "( select user_id from pub_group_auth where group_id=gp.id and is_owner = 1) as userId  " +
                        "from pub_group gp  inner join pub_group_auth ga on gp.id = ga.group_id   where user_id = @userId ")
                        .setParam("userId", userId);
                break;
            default:
                break;
        }
        //0所有  1我加入的 2我创建的
        switch (queryType) {
            case 1:
                sql.appendSourceSql(" and ga.is_owner = 0");
                break;
            case 2:
                sql.appendSourceSql(" and ga.is_owner = 1");
                break;
            default:
                break;
        }
        if (filterAuth == 1) {
            sql.appendSourceSql(" and ga.member_authority = 1");
        }
        //0 修改时间 1 创建时间  2 名称 3 创建人
        switch (condition) {
            // Sorts on the aliases computed above. Case 3 orders by the owner's numeric user id,
            // not by a name.
            case 0:
                sql.appendSourceSql(" order by lastModified ");
                break;
            case 1:
                sql.appendSourceSql(" order by createTime ");
                break;
            case 2:
                sql.appendSourceSql(" order by gp.group_name ");
                break;
            case 3:
                sql.appendSourceSql(" order by userId ");
                break;
            default:
                break;
        }
        // isSort false with condition 0 lists the most recently active group first.
        sql.appendSourceSql("  $sort_cnd").setVar("sort_cnd", isSort ? "asc" : "desc");

        return queryMapBySql(sql, pager);
    }

    /**
     * type 1 counts the group's members. type 2 counts users with is_auth 1 who have no membership
     * row in the group, the pool that could be added.
     */
    public Long countMember(long groupId, int type) {
        Sql sql = null;
        //1 组员
        if (type == 1) {
            sql = Sqls.create(" select count(1) from pub_group_auth ga  where ga.group_id = @groupId ")
                    .setParam("groupId", groupId);
        }
        // 2 成员可以加入
        if (type == 2) {
            sql = Sqls.create("select count(1) from sys_user user    where  user.is_auth = 1 and  user.id not in(select user_id from pub_group_auth where group_id = @groupId) ")
                    .setParam("groupId", groupId);
        }
        return queryCountBySql(sql);
    }

    public List<Map> queryMemByPager(long groupId, Long userId, int type, Pager pager) {
        Sql sql = null;
        //1 组员
        if (type == 1) {
            // Owners come first, because is_owner 1 sorts before 0 in descending order. markName
            // is the alias that the viewer userId gave that member, falling back to the member's
            // user_name.
            sql = Sqls.create(" select ga.create_date as createTime, ga.member_authority as memberAuthority , user.access_id as accId, " +
                    "user.avatar as headImg ,  case when alias.name is null then user.user_name else alias.name end markName " +
                    " from pub_group_auth ga inner join sys_user user on user.id = ga.user_id LEFT JOIN (SELECT name,mod_user_id from sys_user_alias where user_id =@userId ) as alias ON user.id = alias.mod_user_id  " +
                    " where ga.group_id = @groupId order by ga.is_owner desc")
                    .setParam("groupId", groupId).setParam("userId",userId);
        }
        // 2 成员可以加入
        if (type == 2) {
            // Candidates carry a constant memberAuthority of 0, since they have no membership row
            // yet, and newest accounts are listed first.
            sql = Sqls.create(" select user.create_date as createTime, 0 as memberAuthority , user.access_id as accId, " +
                    "user.avatar as headImg ,  case when alias.name is null then user.user_name else alias.name end markName " +
                    "from sys_user user   LEFT JOIN (SELECT name,mod_user_id from sys_user_alias where user_id =@userId ) as alias ON user.id = alias.mod_user_id  " +
                    "where user.is_auth = 1  and  user.id not in(select user_id from pub_group_auth where group_id = @groupId)   order by  user.create_date desc")
                    .setParam("groupId", groupId).setParam("userId",userId);
        }
        return queryMapBySql(sql, pager);
    }

    /**
     * The inner join on the owner row yields one row per owner and no row for a group without one.
     * Unlike queryList, lastModified here is the group's update_date, not its newest file date.
     */
    public List<Map> selectDetail(long groupId) {
        Sql sql = Sqls.create(" select gp.disk_key as diskKey, gp.id, gp.create_date as createTime, gp.update_date as lastModified, " +
                "gp.group_name as name,  (select sum(file_len) from pub_file_info where group_id = gp.id ) as totalLength , " +
                "ga.user_id as userId  " +
                "from pub_group gp  inner join pub_group_auth ga on gp.id = ga.group_id and ga.is_owner = 1   where gp.id = @groupId ")
                .setParam("groupId", groupId);
        return queryMapBySql(sql, null);
    }

    public List<PubGroupVo> selectAll() {
        // The left joins keep groups whose creator or disk has no match, leaving groupCreator or
        // diskSerial null. The disk is matched by comparing disk_key with disk_serial_key.
        Sql sql = Sqls.create(" select gp.id , gp.group_name as groupName , gp.create_date as createTime, " +
                "gp.update_date as updateTime, u.access_id as groupCreator, fs.disk_serial as diskSerial  from " +
                "pub_group gp left join sys_user u on gp.group_creator = u.id  " +
                "left join dev_file_sys_info fs on fs.disk_serial_key = gp.disk_key ");
        return queryVoList(sql, PubGroupVo.class);
    }
}
