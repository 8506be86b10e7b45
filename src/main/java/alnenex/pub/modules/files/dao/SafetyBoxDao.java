/*
 * Queries one user's safety-box entries: file_info rows with a nonzero safety_type and disk_status
 * true. Counting, paged listing and offset listing share setSqlCondition, which narrows by parent
 * folder, parent path prefix and name keyword. Listed rows are passed to
 * FileInfoDao.setFileListOfAccessId.
 */
package alnenex.pub.modules.files.dao;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BaseDao;
import alnenex.common.components.IocBeanManager;
import alnenex.pub.modules.files.entity.FileInfoEntity;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class SafetyBoxDao extends BaseDao<FileInfoEntity> {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(SafetyBoxDao.class);

    public static String satetyBox(boolean satetyBox) {
        // Builds a WHERE fragment: true selects rows with safety_type 1 or more, false selects
        // safety_type 0.
        return satetyBox ? "safety_type >=1" : "safety_type = 0";
    }

    public Long getCount(Long userId, Long dir_id, String keyValue, String path, Boolean isFile) {

        Sql sql = Sqls.create("SELECT count(1) FROM file_info "
                + "WHERE disk_status =true and   user_id =@userId  and safety_type!=0 and is_file=@isFile ");
        // A null isFile counts as false here, so only rows with is_file 0 are counted. In
        // getFiles, by contrast, a null isFile drops the is_file filter.
        sql.setParam("userId", userId).setParam("isFile",isFile != null && isFile? 1:0);
        setSqlCondition(dir_id, keyValue, path, sql);

        return queryCountBySql(sql);
    }

    public List<Map> getFiles(Long userId, Long dir_id, String keyValue, String path, Boolean isFile, Pager pager) {

        Sql sql = Sqls.create(
                "SELECT id, name, user_id, file_md5 as fileMd5, size,is_file as isFile, create_date as createTime, ori_date_time as lastModified, mime_type as mime_type," +
                        " file_len as fileLen " +
                        " FROM file_info " +
                        " WHERE disk_status =true and  user_id =@userId and safety_type !=0").setParam("userId", userId);

        // A null isFile leaves is_file unfiltered.
        if(isFile != null) {
            sql.appendSourceSql(" and is_file = @isFile").setParam("isFile",isFile? 1:0);
        }
        setSqlCondition(dir_id, keyValue, path, sql);

        sql.appendSourceSql(" ORDER BY ori_date_time desc ");

        List<Map> maps = queryMapBySql(sql, pager);

        IocBeanManager.ioc.get(FileInfoDao.class).setFileListOfAccessId(maps);

        return maps;
    }

    public List<Map> getFilesByOffset(int offset,int pageSize,Long userId, Long dir_id, String keyValue, String path) {

        Sql sql = Sqls.create("SELECT id, name, user_id,file_md5 as fileMd5, size,1 as isFile, create_date as createTime," +
                " ori_date_time as lastModified, file_len as fileLen,mime_type as mime_type " +
                " FROM file_info " +
                " WHERE disk_status =true and  user_id =@userId and is_file=1 and safety_type !=0"
               ).setParam("userId",userId);

        setSqlCondition(dir_id, keyValue, path, sql);

        // Paging uses raw limit and offset. For example, offset 40 with pageSize 20 returns rows
        // 41 to 60 of the newest-first order.
        sql.appendSourceSql(" ORDER BY ori_date_time desc limit @pageSize offset @offIdx").setParam("pageSize",pageSize).setParam("offIdx",offset);

        List<Map> maps = queryMapBySql(sql, null);

        IocBeanManager.ioc.get(FileInfoDao.class).setFileListOfAccessId(maps);

        return maps;
    }

    private void setSqlCondition(Long dir_id, String keyValue, String path, Sql sql) {
        // A null or negative dir_id skips the folder filter, so -1 searches the whole box.
        if (dir_id != null && dir_id >= 0L) {
            sql.appendSourceSql(" and parent_id=@parentId ").setParam("parentId", dir_id);
        }
        // The path is a prefix match: '/a' becomes '/a%' and therefore also matches '/ab'.
        if (StrUtil.isNotBlank(path)) {
            sql.appendSourceSql(" and parent_path like $path")
                    .setVar("path", "'" + Sqls.escapeFieldValue(path) + "%'");
        }
        // The keyword is a substring match on the name, wrapped as '%keyword%'.
        if (StrUtil.isNotBlank(keyValue)) {
            sql.appendSourceSql(" and name like $name_cnd")
                    .setVar("name_cnd", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
        }
    }


    public List<Long> querySubIdsByParentIds(String parentPath) {
        // Collects the ids of every file_info row whose parent_ids_path starts with the given
        // path, with no user, safety or disk filter.
        Sql sql = Sqls.create("select info.id from file_info info where  " +
                " info.parent_ids_path like $path ")
                .setVar("path","'"+Sqls.escapeFieldValue(parentPath)+"%'");
        return queryLongListBySql(sql);
    }
}
