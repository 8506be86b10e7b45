/*
 * Reads rows of the file_move_task table, always oldest first by create_date. Rows are chosen by
 * act_status: status 0 gives all open rows, or only those that still have no target_path, and
 * status 3 gives its own list.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.files.entity.FileMoveEntity;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class FileMoveDao extends BaseDao<FileMoveEntity> {

    public List<FileMoveEntity> selectInterruptActions() {
        // Every act_status 0 row, including the ones selectNewJobs returns.
        return query(Cnd.where("act_status", "=", Integer.valueOf(0)).orderBy("create_date", "asc"));
    }

    public List<FileMoveEntity> selectNewJobs() {
        // A subset of the act_status 0 rows: only those whose target_path has not been set.
        Sql sql = Sqls.create("select * from file_move_task where act_status = 0 and target_path is null order by create_date asc");
        return queryEntities(sql);
    }

    public List<FileMoveEntity> selectNoSpaceErrActions() {
        // Returns the act_status 3 rows.
        Sql sql = Sqls.create("select * from file_move_task where act_status = 3  order by create_date asc");
        return queryEntities(sql);
    }
}
