/*
 * Sums flow_len per user into daily and monthly totals, split by flow_type, with SQLite date
 * functions.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.files.entity.FlowInfoEntity;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class FlowInfoDao extends BaseDao<FlowInfoEntity> {

    public List<Map> flowDateStat(Long userId) {

        // The first ten characters of create_date are read as Unix seconds, so a millisecond value
        // such as 1700000000123 becomes 1700000000 before the day is taken in local time.
        Sql sql = Sqls.create(" SELECT user_id as userId , sum(flow_len) as count,  date(SUBSTR(create_date,1,10),'unixepoch','localtime') as createDate, flow_type as flowType FROM flow_info  where user_id = @userId  GROUP BY createDate, flow_type ").setParam("userId",userId);

        List<Map> maps = queryMapBySql(sql,null);

        return maps;
    }

    public List<Map> flowMouthStat(Long userId) {

        // Months are formatted as year-month without the localtime modifier, so they are computed
        // in UTC.
        Sql sql = Sqls.create("SELECT user_id as userId , sum(flow_len) as count,  strftime('%Y-%m',SUBSTR(create_date,1,10),'unixepoch') as createDate,  flow_type as flowType FROM flow_info  where user_id = @userId  GROUP BY createDate, flow_type ").setParam("userId",userId);

        List<Map> maps = queryMapBySql(sql,null);

        return maps;

    }


}
