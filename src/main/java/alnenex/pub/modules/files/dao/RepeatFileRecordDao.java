/*
 * Reads the newest repeat-file record of a user.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.files.entity.RepeatFileRecordEntity;

import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class RepeatFileRecordDao extends BaseDao<RepeatFileRecordEntity> {

    public RepeatFileRecordEntity select(Long userId) {
        // fetch returns the first row, and ordering by create_date descending makes it the latest
        // one.
        return nutzDao.fetch(entryClass, Cnd.where("user_id", "=", userId).desc("create_date"));
    }
}
