/*
 * Queries and updates sys_user rows. Many queries resolve a display name (markName): the alias the
 * requesting user set in sys_user_alias, or else user_name. Other methods sum file lengths from
 * file_info and file_info_recycle for storage figures and check passwords against stored values.
 * Single columns are updated by user id.
 */
package alnenex.pub.modules.sys.dao;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.BCrypt;

import alnenex.common.base.BaseDao;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.modules.shift.vo.UserVo;
import alnenex.pub.modules.sys.entity.UserEntity;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 用户Dao
 *
 */
@IocBean
public class UserDao extends BaseDao<UserEntity> {


    public Boolean hasDeviceOwner() {
        // Only an owner who is also authorized counts.
        Sql sql = Sqls.create(" select count(1) from sys_user where is_owner=1 and is_auth=1 ");
        return queryCountBySql(sql) > 0;
    }

    public List<Map> getAliasNameInfoByGroupIds(List<Long> groupIds, Long userId, Pager pager) {
        // The alias subquery keeps only the aliases set by userId, so markName shows that user's
        // names for the others.
        Sql sql = Sqls.create(" select ug.id as gId, ug.name as gName, user.access_id as accessId, user.avatar as headImg, " +
                " case when alias.name is null then user.user_name else alias.name end markName " +
                " FROM sys_user user LEFT JOIN sys_group_relation relation " +
                " ON user.id = relation.user_id  " +
                " LEFT JOIN (SELECT name,mod_user_id from sys_user_alias where user_id = @userId ) as alias ON user.id = alias.mod_user_id" +
                " LEFT JOIN sys_user_group ug on " +
                " relation.group_id= ug.id " +
                " $group_cnd  " +
                " ORDER BY ug.id DESC");
        // The group condition renders as a WHERE clause that keeps the listed groups and
        // authorized users. Users with no relation row therefore drop out despite the left joins.
        // ORDER BY ug.id DESC keeps each group's members together.
        sql.setParam("userId", userId).setVar("group_cnd", Cnd.where("relation.group_id", "in", groupIds).and("user.is_auth", "=", 1));
        return this.queryMapBySql(sql, pager);
    }

    public List<UserEntity> getUserByGroupId(Long groupId) {
        Sql sql = Sqls.create("select u.* from sys_user u join sys_group_relation gr on u.id=gr.user_id where gr.group_id = @groupId ").setParam("groupId", groupId);
        return this.queryEntities(sql);
    }


    public List<Map> queryList(int userType, Long userId) {
        Sql sql = Sqls.create(" select user.access_id as accessId," +
                "user.avatar as headImg,user.is_auth as isAuth, " +
                "user.is_owner permission, user.create_date as createTime,  account," +
                "case when alias.name is null then user.user_name else alias.name end markName" +
                ",user.exteral_device as exteralDevice" +
                ",((select COALESCE(sum(file_len),0) as fileSize from file_info where user.id=user_id  )+(select COALESCE(sum(file_len),0) as recycleFileSize from file_info_recycle where user.id=user_id  )) as userStore " +
                " from sys_user user " +
                " LEFT JOIN (SELECT name,mod_user_id from sys_user_alias where user_id =@userId ) as alias ON user.id = alias.mod_user_id ")
                .setParam("userId", userId);
        // userType 2 keeps authorized users and 3 keeps unauthorized ones; any other value returns
        // all users. COALESCE turns an empty sum into 0, so userStore is live plus recycled file
        // length.
        switch (userType) {
            case 2:
                sql.appendSourceSql(" where user.is_auth=@isAuth ").setParam("isAuth", 1);
                break;
            case 3:
                sql.appendSourceSql(" where user.is_auth=@isAuth ").setParam("isAuth", 0);
                break;
            default:
                break;
        }
        List<Map> result = this.queryMapBySql(sql, null);
        // The unpaged rows have userStore replaced by FileUtils.FormatFileSize text, and a null
        // value becomes "0MB".
        for (Map elem : result) {
          Object fileSize =  elem.get("userStore");
          if(fileSize!=null){
              String size = FileUtils.FormatFileSize(((Number)fileSize).longValue());
              elem.put("userStore",size);
          }else{
              elem.put("userStore","0MB");
          }
        }
        return  result;
    }


    /**
     * Only the id column is selected, so the returned entities carry just ids. Type 1 means all
     * users, 2 authorized and 3 unauthorized; any other value throws IllegalStateException.
     */
    public List<UserEntity> queryList(int userType) {
        Sql sql = Sqls.create(" select user.id from sys_user user");
        switch (userType) {
            case 1:
                break;
            case 2:
                sql.appendSourceSql(" where user.is_auth=@isAuth ").setParam("isAuth", 1);
                break;
            case 3:
                sql.appendSourceSql(" where user.is_auth=@isAuth ").setParam("isAuth", 0);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + userType);
        }

        return this.queryEntities(sql);
    }

    public Map getUserDetail(Long userId, Long otherUserId) {
        Sql sql = Sqls.create("select user.access_id as accessId,user.avatar as headImg, case when alias.name is null then user.user_name else alias.name end markName " +
                " from sys_user user  LEFT JOIN (SELECT name,mod_user_id from sys_user_alias where user_id =@userId and  mod_user_id=@otherUserId ) as alias " +
                " ON user.id = alias.mod_user_id" +
                " where user.id=@otherUserId").setParam("userId", userId).setParam("otherUserId", otherUserId);
        // The user with otherUserId must exist, because an empty result makes get(0) throw
        // IndexOutOfBoundsException. markName is the alias userId gave that user, or else that
        // user's own name.
        return this.queryMapBySql(sql, null).get(0);
    }

    public List<String> findAliasByUserIds(Long userId, List<Long> userIds, Boolean isInclude) {
        Sql sql = Sqls.create("select " +
                " case when ua.name is null then u.user_name else ua.name end markName " +
                " FROM sys_user u left join sys_user_alias ua on u.id=ua.mod_user_id and ua.user_id =@userId  $ids_cnd ");

        // The id condition renders as WHERE u.id in (...) after the join, so only the listed users
        // are returned, with aliases taken only from userId.
        sql.setVar("ids_cnd", Cnd.where("u.id", "in", userIds)).setParam("userId", userId);

        // isInclude must not be null, because it is unboxed. When it is true, the caller's own
        // user_name is added. UNION also removes duplicate names from the whole result, so two
        // users with the same markName appear once.
        if (isInclude) {
            sql.appendSourceSql(" UNION select user_name FROM sys_user where id=@userId ").setParam("userId", userId);
        }
        // The string-list callback collects the first column of each row.
        sql.setCallback(Sqls.callback.strList());
        this.nutzDao.execute(sql);
        return sql.getList(String.class);
    }


    public List<Map> getUserInfoList(Long userId) {
        // Unpaged, and limited to authorized users.
        return getUserInfoList(userId, null, true);
    }

    public List<Map> getUserInfoList(Long userId, Pager pager, Boolean isAuth) {
        Sql sql = Sqls.create("select user.access_id as accessId, user.avatar as headImg,user.id as user_id ,case when alias.name is null then user.user_name else alias.name end markName " +
                "FROM sys_user user  LEFT JOIN (SELECT name,mod_user_id from sys_user_alias where user_id = @userId ) " +
                "as alias ON user.id = alias.mod_user_id").setParam("userId", userId);

        // Only true adds the is_auth filter. False lists all users, authorized or not, rather than
        // only the unauthorized ones.
        if (isAuth) {
            sql.appendSourceSql(" where user.is_auth= @isAuth").setParam("isAuth", isAuth);
        }
        return this.queryMapBySql(sql, pager);
    }


    public List<String> queryAccessIds(Long userId) {
        Sql sql = Sqls.create(" select access_id from sys_user");
        // A null userId lists every user; otherwise that user is left out.
        if (userId != null) {
            sql.appendSourceSql(" where id != @userId").setParam("userId", userId);
        }
        sql.setCallback(Sqls.callback.strList());
        this.nutzDao.execute(sql);
        return sql.getList(String.class);
    }

    public UserEntity getByWechatId(String wechatId) {
        Sql sql = Sqls.create(" select access_id from sys_user");
        if (wechatId != null) {
            sql.appendSourceSql(" where wechat_id = @wechatId").setParam("wechatId", wechatId);
        }
        return queryEntity(sql);

    }

    public Integer countAuth() {
        return this.queryCount(Cnd.where("is_auth", "=", true));
    }


    public List<UserVo> queryAllUserList() {
        // Columns are aliased to UserVo property names, for example wechat_id as wxId and is_owner
        // as permission.
        Sql sql = Sqls.create("select access_id as accessId,user_name as userName, exteral_device as exteralDevice," +
                "avatar, is_owner as permission, is_auth as isAuth,safety_box as safetyBox," +
                "wechat_id as wxId,account_num as accountNum,relate_id as relateId,create_date as createTime from sys_user ");
        return this.queryVoList(sql,UserVo.class);
    }

    /**
     * 查询用户使用容量
     *
     * @param userId
     * @return
     */
    public Map selectUserUseCapacity(Long userId) {
        // Sums file_len by safety_type. Two type 0 files of 10 and 30 and one type 1 file of 5
        // give usingCapacity 40 and safeBoxCapacity 5. With no files, both sums are SQL NULL.
        Sql sql = Sqls.create("SELECT sum(if(f.safety_type=0,f.file_len,0)) as usingCapacity ," +
                "sum(if(f.safety_type=1,f.file_len,0) ) as safeBoxCapacity " +
                " FROM file_info f where f.user_id=@userId ").setParam("userId", userId);

        return fetchByMap(sql);
    }

    public UserEntity selectByMobile(String mobile) {
        return nutzDao.fetch(entryClass, Cnd.where("mobile", "=", mobile));
    }


    /**
     * 查询回收站容量
     *
     * @param userId
     * @return
     */
    public Map selectUserRecycleCapacity(Long userId) {
        // With no recycled files, the sum is SQL NULL rather than 0.
        Sql sql = Sqls.create("SELECT sum(f.file_len) as recycleCapacity " +
                " FROM file_info_recycle f where f.user_id=@userId ").setParam("userId", userId);

        return fetchByMap(sql);
    }

    public List<Map> queryUsersForCreateShare() {
        // Both share listings return every user with a valid flag, taken here from create_share
        // and in the next method from share_out.
        Sql sql = Sqls.create("select u.id, u.user_name as userName, create_share as valid FROM sys_user u  ");
        return queryMapBySql(sql, null);
    }

    public List<Map> queryUsersForShareOut() {
        Sql sql = Sqls.create("select u.id, u.user_name as userName, share_out as valid FROM sys_user u  ");
        return queryMapBySql(sql, null);
    }


    public UserEntity selectByAccessId(String accessId, Boolean isAuth) {
        // A null isAuth matches by access id alone; otherwise is_auth must equal it as well.
        if (isAuth == null)
            return nutzDao.fetch(entryClass, Cnd.where("access_id", "=", accessId));
        return nutzDao.fetch(entryClass, Cnd.where("access_id", "=", accessId).and("is_auth", "=", isAuth));
    }

    public void updateProp(String prop, Object value, long[] userIdList) {
        // A null array updates the column for every user; otherwise only the listed ids change.
        // The column name is inserted as text through $prop, while the value is bound.
        if (userIdList == null) {
            Sql sql = Sqls.create("update sys_user set $prop=@value").setVar("prop", prop).setParam("value", value);
            execSQL(sql);
        } else {
            updateProperties(Chain.make(prop, value), Cnd.where("id", "in", userIdList));
        }
    }

    public void updateProp(String prop, Object value, long userId) {
        // Ids of zero or less make the call do nothing.
        if (userId > 0) {
            Sql sql = Sqls.create("update sys_user set $prop=@value where id=@userId").setVar("prop", prop).setParam("value", value).setParam("userId", userId);
            execSQL(sql);
        }
    }

    public UserEntity selectByAccount(String account) {
        return selectByCnd(Cnd.where("account", "=", account));
    }


    public void updateExternalExpireDate(Long userId, long externalExpireDate) {
        Sql sql = Sqls.create("update sys_user set external_expire_date=@expireDate where id=@userId").setParam("expireDate", externalExpireDate).setParam("userId", userId);
        execSQL(sql);
    }

    public boolean checkPwd(String account, String password) {
        // True when any user with that account accepts the password. The password is not trimmed
        // here, unlike in selectByAccountAndPwd.
        return query(Cnd.where("account", "=", account)).stream().anyMatch(user -> isPwd(user.getPwd(), password));
    }

    /**
     * The password is kept as a BCrypt hash of what the phone sends (its Base64). One set before that is kept as
     * sent, as a users file from older data may still carry.
     */
    private static boolean isPwd(String saved, String password) {
        // A null on either side never matches.
        if (saved == null || password == null) {
            return false;
        }
        // The "$2" prefix, which BCrypt hashes start with, tells the two stored forms apart.
        return saved.startsWith("$2") ? BCrypt.checkpw(password, saved) : saved.equals(password);
    }

    public UserEntity selectOwner() {
        return selectByCnd(Cnd.where("is_owner", "=", true));
    }

    public void updateExternalUsbVisit(Long userId, Integer exteralDevice) {
        Sql sql = Sqls.create("update sys_user set exteral_device=@exteralDevice where id=@userId").setParam("userId", userId).setParam("exteralDevice", exteralDevice);
        execSQL(sql);
    }

    public void deleteOtherUser(String accessId) {
        // Removes every user except the one with this access id, so an access id that matches no
        // user removes all users.
        Sql sql = Sqls.create("delete from sys_user where access_id!=@accessId").setParam("accessId", accessId);
        execSQL(sql);
    }

    public UserEntity selectByAccountAndPwd(String localUser, String localPswd) {
        // Account and password are both trimmed before matching. Among users who share an account,
        // the first whose password matches is returned, or null if none does.
        return query(Cnd.where("account", "=", StrUtil.trim(localUser))).stream()
                .filter(user -> isPwd(user.getPwd(), StrUtil.trim(localPswd))).findFirst().orElse(null);
    }

    public void updateFileSum(Long userId, long fileTotal) {
        // Sets the absolute total. The next two methods shift it by a delta inside the UPDATE
        // itself, so the change does not depend on a value read earlier in Java.
        Sql sql = Sqls.create("update sys_user set fileSum=@fileTotal where id=@userId")
                .setParam("fileTotal", fileTotal)
                .setParam("userId", userId);
        execSQL(sql);
    }

    public void updateAddFileSize(Long userId, long fileSize) {
        Sql sql = Sqls.create("update sys_user set fileSum=fileSum + @fileTotal where id=@userId")
                .setParam("fileTotal", fileSize)
                .setParam("userId", userId);
        execSQL(sql);
    }

    public void updateSubtractFileSize(Long userId, long fileSize) {
        Sql sql = Sqls.create("update sys_user set fileSum=fileSum - @fileTotal where id=@userId")
                .setParam("fileTotal", fileSize)
                .setParam("userId", userId);
        execSQL(sql);
    }
}
