/*
 * Reads top-level rows from file_info_recycle for one user, either as a count, as a page of maps
 * or as a list of stored real paths. The page query adds access identifiers to its maps by
 * fetching FileInfoDao from the IoC container and passing the list to it.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.common.components.IocBeanManager;
import alnenex.pub.modules.files.entity.FileInfoRecycleEntity;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class FileInfoRecycleDao extends BaseDao<FileInfoRecycleEntity> {

    public Long getFileCount(Long userId) {
        // Counts root rows of both kinds, files and folders, since there is no is_file filter.
        Sql sql = Sqls.create("select count(1) from file_info_recycle where user_id=@userId and is_recycle_root = 1 ")
                .setParam("userId",userId);
        return queryCountBySql(sql);
    }

    public List<Map> getFilesByOffset(int offsetIdx, Integer size,  Long userId) {
        // Paging is done with a raw LIMIT and OFFSET taken from the arguments, most recently
        // deleted first, so queryMapBySql is given a null pager.
        Sql sql = Sqls.create(
                "select info.id,info.user_id, info.name, info.is_file as isFile, info.is_collect as isCollect, "
                + " info.del_time as deleteTime, info.create_date as createTime,"
                + "info.is_pri as publicType, info.file_md5 as fileMd5, info.size, info.mime_type as mime_type, info.file_len as fileLen "
                + " from file_info_recycle info "
                + " where info.user_id=@userId and info.is_recycle_root = 1  "
                + " ORDER BY info.del_time desc limit @pageSize offset @offIdx")
                .setParam("userId",userId)
                 .setParam("pageSize",size)
                .setParam("offIdx", offsetIdx);

        List<Map> maps = queryMapBySql(sql, null);
        //填充访问标识
        IocBeanManager.ioc.get(FileInfoDao.class)
                .setFileListOfAccessId(maps);

        return maps;
    }


	public List<String> queryFileRealPath(Long userId) {
		Sql sql = Sqls.create(" select real_path from file_info_recycle where user_id=@userId and is_file=1").setParam("userId", userId);
        // The strs callback collects the single real_path column as strings, which getList then
        // returns after execute runs the statement.
        sql.setCallback(Sqls.callback.strs());
        nutzDao.execute(sql);
        return sql.getList(String.class);
	}

}
