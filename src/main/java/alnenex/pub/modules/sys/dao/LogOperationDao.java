/*
 * Builds filtered queries over sys_log_operation, joined to sys_user for the operator's name, and
 * returns the rows as maps. findPage builds its filters from an entity. findByPage and
 * queryListCount share setQueryCnd, so a page and its total apply the same date and keyword
 * filters.
 */
package alnenex.pub.modules.sys.dao;

import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BaseDao;
import alnenex.common.base.BasePage;
import alnenex.pub.modules.sys.entity.LogOperationEntity;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class LogOperationDao extends BaseDao<LogOperationEntity> {

    /**
     * 分页查询
     *
     * @param queryStart
     * @param queryEnd
     * @param logOperationEntity
     * @param pager
     * @return
     */
    public List<Map> findPage(String queryStart, String queryEnd, LogOperationEntity logOperationEntity, Pager pager) {
        StringBuilder sqlpreBuilder = new StringBuilder();
        sqlpreBuilder.append("select ");
        sqlpreBuilder.append(" lgo.id,lgo.operation,lgo.request_type as requestType,lgo.log_from as logFrom,lgo.create_date as createDate,lgo.ip,lgo.request_params as requestParams,lgo.request_time as requestTime,lgo.`status`," +
                "u.user_name as userName ");
        sqlpreBuilder.append(" from sys_log_operation lgo ");
        sqlpreBuilder.append(" left join sys_user u on lgo.user_id = u.id ");
        // The constant "where 1=1" lets each optional filter below start with AND, whichever
        // filters are present.
        sqlpreBuilder.append(" where 1=1 ");
        Sql sql = Sqls.create(sqlpreBuilder.toString());
        // Each filter is appended only when its input is non-blank, so a null or blank date leaves
        // that bound open. Dates are bound as strings and compared by the database against
        // create_date.
        if (StrUtil.isNotBlank(queryStart)) {
            sql.appendSourceSql(" AND lgo.create_date >= @queryStart ");
            sql.setParam("queryStart",queryStart );
        }
        if (StrUtil.isNotBlank(queryEnd)) {
            sql.appendSourceSql(" AND lgo.create_date <= @queryEnd");
            sql.setParam("queryEnd",queryEnd );

        }

        // logOperationEntity must not be null, because its getters are read unconditionally.
        if (logOperationEntity.getUserId()!=null){
            sql.appendSourceSql(" AND lgo.user_id = @userId");
            sql.setParam("userId",logOperationEntity.getUserId());

        }

        if(StrUtil.isNotBlank(logOperationEntity.getOperation())){
            sql.appendSourceSql(" AND lgo.operation like @operation");
            // The wildcards go into the bound value, so "login" matches any operation that
            // contains it, such as "user login".
            sql.setParam("operation","%" + logOperationEntity.getOperation() + "%");

        }

        if(StrUtil.isNotBlank(logOperationEntity.getRequestType())){
            sql.appendSourceSql(" AND lgo.request_type = @requestType");
            sql.setParam("requestType",logOperationEntity.getRequestType());
        }


        if(StrUtil.isNotBlank(logOperationEntity.getLogFrom())){
            sql.appendSourceSql(" AND lgo.log_from = @logFrom");
            sql.setParam("logFrom",logOperationEntity.getLogFrom());

        }

        sql.appendSourceSql(" order by lgo.create_date desc");

        return this.queryMapBySql(sql, pager);
    }

    /**
     * 分页查询
     *
     * @param page
     * @return
     */
    public List<Map> findByPage(String startDate, String endDate, String keywords, BasePage page) {
        // DATE_FORMAT returns createDate as text in year-month-day hour:minute:second form. Unlike
        // findPage, no ORDER BY is added, so the database decides the row order.
        Sql sql = Sqls.create("select  lgo.id,lgo.operation,lgo.request_type as requestType,lgo.log_from as logFrom," +
                "DATE_FORMAT(lgo.create_date,'%Y-%m-%d %H:%i:%s')  as createDate,lgo.ip,lgo.request_params as requestParams," +
                "lgo.request_time as requestTime ,lgo.status,u.user_name as userName " +
                "from sys_log_operation lgo " +
                "left join sys_user u on lgo.user_id = u.id where 1=1 "
        );
        setQueryCnd(startDate, endDate, keywords, sql);
        return this.queryMapBySql(sql, page);
    }

    /**
     * 查询总数
     *
     * @param startDate
     * @param endDate
     * @param keywords
     * @return
     */
    public Integer queryListCount(String startDate, String endDate, String keywords) {
        Sql sql = Sqls.create("select  count(1) from sys_log_operation lgo left join sys_user u on lgo.user_id = u.id where 1=1 ");
        setQueryCnd(startDate, endDate, keywords, sql);
        // The Long count is narrowed to int.
        return this.queryCountBySql(sql).intValue();
    }

    /**
     * Both callers alias the log table as lgo, and these conditions rely on that alias.
     */
    private void setQueryCnd(String startDate, String endDate, String keywords, Sql sql) {
        if (StrUtil.isNotBlank(startDate)) {
            sql.appendSourceSql(" AND lgo.create_date >= @queryStart ");
            sql.setParam("queryStart", startDate);
        }
        if (StrUtil.isNotBlank(endDate)) {
            sql.appendSourceSql(" AND lgo.create_date <= @queryEnd");
            sql.setParam("queryEnd", endDate);
        }
        if (StrUtil.isNotBlank(keywords)) {
            // The keyword is not bound as a parameter. It is escaped with Sqls.escapeFieldValue,
            // wrapped as a quoted %...% literal and inserted as text through $keyValue, so "login"
            // yields lgo.operation like '%login%'.
            sql.appendSourceSql(" AND lgo.operation like $keyValue")
                    .setVar("keyValue", "'%" + Sqls.escapeFieldValue(keywords) + "%'");
        }
    }


}
