/*
 * Reads sys_user_alias, where user_id is the user who set a name and mod_user_id is the user that
 * name refers to.
 */
package alnenex.pub.modules.sys.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.shift.vo.UserAliasVo;
import alnenex.pub.modules.sys.entity.UserAliasEntity;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class UserAliasDao extends BaseDao<UserAliasEntity> {

    public UserAliasEntity selectBy(Long userId, Long modUserId) {
        // Returns the alias row for that pair, or null when none is set.
        return nutzDao.fetch(entryClass, Cnd.where("user_id", "=", userId).and("mod_user_id", "=", modUserId));
    }


    public List<UserAliasVo> queryAllUserAliasList() {
        // Both users are joined from sys_user, so each row carries access ids: modifyId for the
        // named user and initiativeId for the user who set the name.
        Sql sql = Sqls.create("SELECT name,u1.access_id as modifyId, u2.access_id as initiativeId FROM sys_user_alias ua " +
                "    JOIN sys_user u1 on u1.id = ua.mod_user_id " +
                "    JOIN sys_user u2 on u2.id = ua.user_id");
        return queryVoList(sql,UserAliasVo.class);
    }
}
