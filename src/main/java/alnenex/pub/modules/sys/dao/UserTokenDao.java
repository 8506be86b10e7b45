/*
 * Reads and deletes rows of sys_user_token, which map to UserTokenEntity, selecting them by user
 * id, cookie type or cookie value. It also checks whether a user's near token is still unexpired.
 */
package alnenex.pub.modules.sys.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.sys.entity.UserTokenEntity;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class UserTokenDao extends BaseDao<UserTokenEntity> {

    public boolean checkToken(Long userId, String token) {
        // A token is valid only when user_id and near_token both match and near_expire_date is
        // later than the current epoch milliseconds. The comparison is strict, so a row expiring
        // at 1000 fails a check made at 1000.
        Sql cntSql = Sqls.create("select count(1) from sys_user_token where user_id = @userId and near_token=@token and near_expire_date > @currentTime ")
                .setParam("userId", userId).setParam("token", token).setParam("currentTime", System.currentTimeMillis());
        Long cnt = queryCountBySql(cntSql);
        return cnt > 0;
    }

    public void del(Long userId, Integer cookieType) {
        // Removes only the user's rows with this cookie type, so rows of the same user with other
        // types stay.
        Sql sql = Sqls.create(" delete from sys_user_token where user_id = @userId and cookie_type=@cookieType").setParam("userId", userId).setParam("cookieType", cookieType);
        execSQL(sql);
    }

    /**
     * 通过设备id查询token
     */
    public UserTokenEntity selectByCookie(String devCookie) {
        return selectByCnd(Cnd.where("cookie", "=", devCookie));
    }


    /**
     * 删除旧token
     */
    public void deleteByCookie(String devCookie) {
        // Deletes every row carrying this cookie value, whatever user it belongs to.
        Sql sql = Sqls.create(" delete from sys_user_token where  cookie=@cookie").setParam("cookie", devCookie);
        execSQL(sql);
    }

    public UserTokenEntity selectByUserIdAndType(Long userId, Integer cookieType) {
        // Filters on the same user id and cookie type pair that del deletes by.
        return selectByCnd(Cnd.where("user_id", "=", userId).and("cookie_type", "=", cookieType));
    }

    public List<UserTokenEntity> selectByUserId(Long userId) {
        // Returns all of the user's token rows, across every cookie type.
        return query(Cnd.where("user_id", "=", userId));
    }
}
