/*
 * Reads rows of the file decoder task table: tasks with no result yet, or the task for one file.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.files.entity.FileDecoderTaskEntity;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class FileDecoderDao extends BaseDao<FileDecoderTaskEntity> {

    public List<FileDecoderTaskEntity> queryHandlerTask() {
        // Picks tasks whose task_status is not 2 and whose task_result is still null.
        return query(Cnd.where("task_status", "!=", Integer.valueOf(2)).and("task_result", "is", null));
    }

	public FileDecoderTaskEntity selectByFileId(Long fileId) {

		// Returns a single row, so only one match is used per file id.
		return selectByCnd(Cnd.where("file_id", "=", fileId));
	}
}
