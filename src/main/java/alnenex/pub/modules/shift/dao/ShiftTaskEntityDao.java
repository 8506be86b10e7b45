/*
 * Reads and updates shift_task rows through the Nutz DAO and the `entryClass` inherited from
 * BaseDao. Rows can be fetched by task id or as the newest row, and a task's step can be set by
 * its task id.
 */
package alnenex.pub.modules.shift.dao;

import ch.qos.logback.classic.Logger;

import alnenex.common.base.BaseDao;
import alnenex.pub.common.enums.ShiftTaskStep;
import alnenex.pub.modules.shift.entity.ShiftTaskEntity;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class ShiftTaskEntityDao extends BaseDao<ShiftTaskEntity> {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(ShiftTaskEntityDao.class);

    public ShiftTaskEntity getByTaskId(String taskId){
        return nutzDao.fetch(entryClass, Cnd.where("task_id","=",taskId));
    }

    /**
     * The always-true `1=1` condition only carries `orderBy` and `limit(1,1)`, so this fetches the
     * single row with the largest id. It returns nothing when the table is empty.
     */
    public ShiftTaskEntity getLastTask(){
        return nutzDao.fetch(entryClass, Cnd.where("1","=",1).limit(1,1).orderBy("id","desc"));
    }

    public void updateShiftStep(ShiftTaskStep step, String taskId){
        Sql sql = Sqls.create("update shift_task set task_step=@step where task_id=@taskId")
                .setParam("step", step.getStep())
                .setParam("taskId", taskId);
        super.execSQL(sql);
    }
}
