/*
 * Loads every file_del_task row whose is_success is still null.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.files.entity.FileDelTaskEntity;

import java.util.List;

import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class FileDelTaskDao extends BaseDao<FileDelTaskEntity> {

	public List<FileDelTaskEntity> queryNewTask(){
		Sql sql = Sqls.create(" select * from file_del_task where is_success is null");
		return queryEntities(sql);
	}
}
