/*
 * Reads and updates rows of pub_file_info, which holds the public-disk files and directories of
 * each group. Listing and counting share one filter scheme. A blank keyword matches only the
 * direct children of parentId. A keyword turns this into a name search over the whole group, or,
 * for a nonzero parentId, over every row whose parent_ids_path starts with the ids path that
 * DirFileInfoUtils builds for that directory. Values written as @name are bound parameters, while
 * $name variables are pasted into the SQL text.
 */
package alnenex.pub.modules.pubfile.dao;

import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BaseDao;
import alnenex.common.result.code.ResultCode;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.utils.CumeAssertUtils;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.pubfile.entity.PubFileInfoEntity;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 公共盘文件数据层
 */
@IocBean
public class PubFileInfoDao extends BaseDao<PubFileInfoEntity> {

    /**
     * Turns a directory id into its parent ids path, which the keyword searches below use as a
     * LIKE prefix.
     */
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    /**
     * Finds one entry by exact name under a parent id. The overload with a String second argument
     * matches parent_path instead, so the argument's static type picks the column.
     */
    public PubFileInfoEntity selectByParam(Long groupId, Long parentId, String tmpName) {
        return selectByCnd(Cnd.where("group_id", "=", groupId).and("parent_id", "=", parentId).and("name", "=", tmpName));
    }

    public List<PubFileInfoEntity> querySubInfoByIdsPath(String parentIdsPath) {
        // Rejects a prefix that is only the separator. The query has no group filter, so that
        // prefix would match every row whose path begins with the separator, in all groups.
        CumeAssertUtils.isTrue(!File.separator.equals(parentIdsPath), ResultCode.DATA_ERROR);
        // The trailing % makes this a prefix match, so descendants at any depth are returned, not
        // only direct children.
        Sql sql = Sqls.create("select info.* from pub_file_info info where   info.parent_ids_path like @path ").setParam("path", parentIdsPath + "%");
        return queryEntities(sql);
    }

    /**
     * 根据组id，父目录id查看给定名称文件是否存在
     */
    public Boolean isExist(Long groupId, Long parentId, String fileName) {
        // Matches the exact group, parent and name, and escapes the name with
        // Sqls.escapteConditionValue before binding it.
        Sql sql = Sqls.create("select count(1) from pub_file_info where group_id=@groupId and parent_id=@parentId and name=@name ")
                .setParam("groupId", groupId)
                .setParam("parentId", parentId)
                .setParam("name", Sqls.escapteConditionValue(fileName));
        return queryCountBySql(sql) > 0;
    }

    public PubFileInfoEntity selectByParam(Long groupId, String parentPath, String name) {
        Cnd cnd = Cnd.where("group_id", "=", groupId).and("parent_path", "=", parentPath).and("name", "=", name);
        return nutzDao.fetch(PubFileInfoEntity.class, cnd);
    }

    /**
     * 统计组内文件数量，有关键字时按名称搜索
     */
    public Long queryCnt(long groupId, String keyValue, boolean isDir, Long parentId, int isFile) {
        Sql sql = Sqls.create(" select count(1) from pub_file_info where group_id = @groupId ")
                .setParam("groupId", groupId);
        // With isDir true only is_file 0 rows are counted; isFile picks 0 or 1. For example, isDir
        // false with isFile 2 adds no is_file filter, so both kinds are counted.
        if (isDir || isFile == 0) {
            sql.appendSourceSql(" and is_file = 0 ");
        }
        if (isFile == 1) {
            sql.appendSourceSql(" and is_file = 1 ");
        }
        if (StrUtil.isNotBlank(keyValue)) {
            // A parentId of 0 searches the whole group, and a nonzero id narrows the search to
            // that directory's subtree. parentId must not be null here, because the comparison
            // unboxes it.
            if (parentId != 0) {
                String pids = dirFileInfoUtils.getParentIdsPathEndWithSeparator(parentId, FileCategoryEnums.PUBLIC);
                sql.appendSourceSql(" and parent_ids_path like @parentIdsPath ").setParam("parentIdsPath", pids + "%");
            }
            // The keyword is escaped, then wrapped in quotes and % signs and pasted into the SQL
            // text as a literal. For the keyword ab the clause reads name like '%ab%'.
            sql.appendSourceSql(" and name like $keyValue").setVar("keyValue", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
        } else {
            // Without a keyword only the rows whose parent_id equals parentId are counted.
            sql.appendSourceSql("and parent_id = @parentId").setParam("parentId", parentId);
        }
        return queryCountBySql(sql);
    }

    /**
     * Pages one kind of entry (isFile) in a group as maps keyed by the SQL aliases, such as
     * fileMd5 and lastModified. The constant fileCatetory 1 tags every row as a public file, and
     * the Pager sets the window.
     */
    public List<Map> queryPager(boolean isSort, int condition, String keyValue, long groupId, Integer isFile, Long parentId, Pager pager) {
        //文件分类 1 公共文件
        Sql sql = Sqls.create(" select  1 as fileCatetory, info.id, info.user_id, info.group_id as groupId, info.name, info.file_md5 as fileMd5, info.size, info.is_file as isFile,  info.ori_date_time as lastModified, info.create_date as createTime, info.mime_type as mime_type, info.file_len as fileLen  from pub_file_info info where info.group_id = @groupId and info.is_file = @isFile ").setParam("groupId", groupId).setParam("isFile", isFile);
        //搜索需要提供父目录路径
        if (StrUtil.isNotBlank(keyValue)) {
            if (parentId != 0) {
                String pids = dirFileInfoUtils.getParentIdsPathEndWithSeparator(parentId, FileCategoryEnums.PUBLIC);
                sql.appendSourceSql(" and parent_ids_path like @parentIdsPath ").setParam("parentIdsPath", pids + "%");
            }
            sql.appendSourceSql(" and name like $keyValue").setVar("keyValue", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
        } else {
            sql.appendSourceSql(" and parent_id = @parentId").setParam("parentId", parentId);
        }
        // condition 2 sorts by create_date, 3 by ori_date_time and 4 by file_len; any other value,
        // including 0 and 1, sorts by name.
        switch (condition) {
            case 2:
                sql.appendSourceSql("order by info.create_date ");
                break;
            case 3:
                sql.appendSourceSql("order by info.ori_date_time ");
                break;
            case 4:
                sql.appendSourceSql("order by info.file_len ");
                break;
            default:
                sql.appendSourceSql("order by info.name ");
                break;
        }
        // isSort true gives ascending order. For example, condition 4 with isSort false yields
        // order by info.file_len desc, largest first.
        sql.appendSourceSql(" $sortValue").setVar("sortValue", isSort ? "asc" : "desc");

        return queryMapBySql(sql, pager);
    }

    /**
     * @param isSort 是否升序
     */
    public List<Map> getFilesByOffset(int offset, int pageSize, boolean isSort, int condition, String keyValue, long groupId, int isFile, Long parentId) {
        //文件分类 1 公共文件
        Sql sql = Sqls.create(" select  1 as fileCatetory, info.id, info.user_id, info.group_id as groupId, info.name, info.file_md5 as fileMd5, info.size, is_file as isFile,  info.ori_date_time as lastModified, info.create_date as createTime, info.mime_type as mime_type, info.file_len as fileLen  from pub_file_info info where info.group_id = @groupId and info.is_file = @isFile ").setParam("groupId", groupId).setParam("isFile", isFile);
        //搜索需要提供父目录路径
        if (StrUtil.isNotBlank(keyValue)) {
            if (parentId != 0) {
                String pids = dirFileInfoUtils.getParentIdsPathEndWithSeparator(parentId, FileCategoryEnums.PUBLIC);
                sql.appendSourceSql(" and parent_ids_path like @parentIdsPath ").setParam("parentIdsPath", pids + "%");
            }
            sql.appendSourceSql(" and name like $keyValue").setVar("keyValue", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
        } else {
            sql.appendSourceSql(" and parent_id = @parentId").setParam("parentId", parentId);
        }
        switch (condition) {
            case 2:
                sql.appendSourceSql("order by info.create_date ");
                break;
            case 3:
                sql.appendSourceSql("order by info.ori_date_time ");
                break;
            case 4:
                sql.appendSourceSql("order by info.file_len ");
                break;
            default:
                sql.appendSourceSql("order by info.name ");
                break;
        }
        sql.appendSourceSql(" $sortValue").setVar("sortValue", isSort ? "asc" : "desc");
        // Builds the same query as queryPager, but the window comes from a raw offset and page
        // size: offset 40 with pageSize 20 returns rows 41 to 60. For that reason no Pager is
        // passed below.
        sql.appendSourceSql(" limit @pageSize offset @offIdx")
                .setParam("pageSize", pageSize)
                .setParam("offIdx", offset);
        return queryMapBySql(sql, null);
    }

    /**
     * Returns only the direct children of parentId in the group, files and directories alike, in
     * no set order.
     */
    public List<PubFileInfoEntity> selectSubInfos(Long groupId, Long parentId) {
        Cnd cnd = Cnd.where("group_id", "=", groupId).and("parent_id", "=", parentId);
        return nutzDao.query(entryClass, cnd);
    }

    /**
     * Sets video_time for one row by id and leaves every other column as it is.
     */
    public void updateVideoDuration(Long fileId, long duration) {
        Sql sql = Sqls.create("update pub_file_info set  video_time=@duration where id=@id")
                .setParam("id", fileId)
                .setParam("duration", duration);
        nutzDao.execute(sql);
    }

    /**
     * Counts a user's rows in a group with the given action_type whose ids lie in the inclusive
     * range stId to edId. For example, stId 100 and edId 200 span 101 ids.
     */
    public long fileCount(Long groupId, Integer actionType, Long stId, Long edId, Long userId) {
        Sql sql = Sqls.create(" select count(1) from pub_file_info  where group_id = @groupId and action_type = @actionType and id >= @stId and id <= @edId and user_id = @userId")
                .setParam("groupId", groupId)
                .setParam("actionType", actionType)
                .setParam("stId", stId)
                .setParam("edId", edId)
                .setParam("userId", userId);
        return queryCountBySql(sql);
    }

    /**
     * Pages the same id range as fileCount, restricted to rows with is_file 1 and sorted oldest
     * first by create_date. Limit and offset are applied in the SQL, not through a Pager.
     */
    public List<Map> selectFileInfosByIds(Long groupId, int actionType, Long stId, Long edId, int pageSize, int offset, Long userId) {
        Sql sql = Sqls.create(" select user_id as userId,  1 as fileCatetory, info.id, info.user_id, info.group_id as groupId, info.name, info.file_md5 as fileMd5, info.size, is_file as isFile,  info.ori_date_time as lastModified, info.create_date as createTime, info.mime_type as mime_type, info.file_len as fileLen  from pub_file_info info where info.group_id = @groupId and info.is_file = 1 and action_type = @actionType and id >= @stId and id <= @edId and info.user_id = @userId order by create_date asc limit @pageSize offset @offIdx")
                .setParam("userId", userId)
                .setParam("groupId", groupId)
                .setParam("pageSize", pageSize)
                .setParam("offIdx", offset)
                .setParam("actionType", actionType)
                .setParam("stId", stId)
                .setParam("edId", edId);
        return queryMapBySql(sql, null);
    }
}
