/*
 * Queries per-user file labels and the files linked to them through file_label_relation. Label
 * queries check or fetch a label by exact name, count or page labels whose name contains a
 * keyword, and list all labels with their owner. File queries join label, relation and file_info,
 * and can narrow by label id and by a keyword matched against either the file name or the label
 * name. The count and list variants of each query build the same filters.
 */
package alnenex.pub.modules.files.dao;

import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BaseDao;
import alnenex.common.components.IocBeanManager;
import alnenex.pub.common.enums.LabelSearchType;
import alnenex.pub.modules.files.entity.LabelEntity;
import alnenex.pub.modules.shift.vo.LabelVo;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * @ClassName LabelDao
 */
@IocBean
public class LabelDao extends BaseDao<LabelEntity> {


    /**
     * 检查标签是否已经存在
     * @param name
     * @param userId
     */
    public Boolean isExist(String name, Long userId) {

        // The name is escaped with escapeSqlFieldValue and then bound as a parameter; any row for
        // this user with that name counts as existing.
        Sql sql = Sqls.create("select count(1) from file_label where user_id=@userId and name=@name")
                .setParam("userId", userId)
                .setParam("name", Sqls.escapeSqlFieldValue(name));

        return queryCountBySql(sql) > 0;
    }

    public LabelEntity selectByName(String name,Long userId) {

        Sql sql = Sqls.create("select id,create_date,update_date,name,user_id  from file_label  where user_id=@userId and name=@name").setParam("userId", userId).setParam("name", Sqls.escapeSqlFieldValue(name));

        return queryEntity(sql);
    }


    /**
     * Delegates unchanged to getCount; getLabelsContainFileCntByName does the same for the label
     * list.
     */
    public Long getCountByName(Long userId, String keyValue) {
        return getCount(userId, keyValue);
    }

    public List<Map> getLabelsContainFileCntByName(Pager pager, Long userId, String keyValue) {
        return getLabelsContainFileCnt(pager, userId, keyValue);
    }

    public Long getCount(Long userId, String keyValue) {

        Sql sql = Sqls.create(" select count(1) from file_label lb where lb.user_id= @userId ")
                .setParam("userId", userId)
                .setVar("name", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");

        // A blank keyword leaves every label of the user counted. Otherwise the keyword is escaped
        // and wrapped in percent signs, so 'ab' becomes '%ab%' and matches any name containing ab.
        if (StrUtil.isNotBlank(keyValue)) {
            sql.appendSourceSql(" and lb.name like $name ")
                    .setVar("name", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
        }

        return queryCountBySql(sql);
    }

    public List<Map> getLabelsContainFileCnt(Pager pager, Long userId, String keyValue) {

        // fileNum is a correlated subquery: for each label it counts relation rows whose file
        // still has a row in file_info, so links to files without such a row are not counted.
        Sql sql = Sqls.create(" select lb.id, lb.name,lb.update_date as updateTime,(select count(1) from file_label slb  " +
                "  inner join file_label_relation lr on  lr.label_id=slb.id   inner join  file_info info  on info.id=lr.file_id  " +
                "where slb.id=lb.id  ) as fileNum  from file_label lb where lb.user_id= @userId ")
                .setParam("userId",userId);

        if (StrUtil.isNotBlank(keyValue)) {
            sql.appendSourceSql(" and lb.name like $name ")
                    .setVar("name", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
        }

        // Most recently updated labels come first; the pager then picks the page.
        sql.appendSourceSql(" order by lb.update_date desc");

        return queryMapBySql(sql, pager);
    }


    public Long getFileCountByLabelId(Long labelId, Long userId) {
        // No keyword and no search type, so only the label id narrows the count.
        return getFileCount(userId, labelId, null, null);
    }

    public Long getFileCount(Long userId, Long labelId, String keyValue, LabelSearchType labelSearchType) {

        // Counts one row per matching file-label link. Only the user's rows with disk_status true,
        // safety_type 0 and is_file 1 are included.
        Sql sql = Sqls.create("select count(1)  from file_label lb " +
                "  inner join file_label_relation lr on lr.label_id=lb.id " +
                " inner join file_info info on  info.id=lr.file_id where info.disk_status = true and info.user_id=@userId  and info.safety_type=0 and info.is_file=1 ")
                .setParam("userId", userId);

        if (StrUtil.isNotBlank(keyValue)) {
            // With BY_FILE_NAME the keyword matches the file name; any other type, including null,
            // matches the label name instead.
            if (labelSearchType == LabelSearchType.BY_FILE_NAME) {
                sql.appendSourceSql(" and info.name like $name")
                        .setVar("name","'%"+ Sqls.escapeFieldValue(keyValue)+"%'");
            } else {
                sql.appendSourceSql(" and lb.name like $name")
                        .setVar("name","'%"+ Sqls.escapeFieldValue(keyValue)+"%'");
            }
        }
        // A null labelId searches across all of the user's labels.
        if (labelId != null) {
            sql.appendSourceSql(" and  lb.id=@labelId")
                    .setParam("labelId",labelId);
        }

        return queryCountBySql(sql);

    }


    public List<Map> getFilesByLabelId(Long labelId,Long userId,Pager pager) {
        return getFiles(userId,pager,labelId,null,null);
    }



    public List<Map> getFiles(Long userId,Pager pager,Long labelId,String keyValue,LabelSearchType labelSearchType) {
         Sql sql = Sqls.create(
                "select info.id, info.user_id, info.name, info.file_md5 as fileMd5, info.size, 1 as isFile, info.is_collect as isCollect," +
                        "info.ori_date_time as lastModified,info.create_date as createTime,info.mime_type as mime_type, info.file_len as fileLen," +
                        "info.is_pri as publicType   from file_label lb " +
                 "  inner join file_label_relation lr on lr.label_id=lb.id " +
                 " inner join file_info info on  info.id=lr.file_id where info.disk_status = true and info.user_id=@userId  and info.safety_type=0 and info.is_file=1 "
        ).setParam("userId",userId);

        if (StrUtil.isNotBlank(keyValue)) {
            if (labelSearchType == LabelSearchType.BY_FILE_NAME) {
                sql.appendSourceSql(" and info.name like $name")
                        .setVar("name","'%"+ Sqls.escapeFieldValue(keyValue)+"%'");
            } else {
                sql.appendSourceSql(" and lb.name like $name")
                        .setVar("name","'%"+ Sqls.escapeFieldValue(keyValue)+"%'");
            }
        }
        if (labelId != null) {
            sql.appendSourceSql(" and  lb.id=@labelId")
                    .setParam("labelId",labelId);
        }

        // Ordered by ori_date_time descending, newest first.
        sql.appendSourceSql(" order by info.ori_date_time desc ");

        List<Map> maps = queryMapBySql(sql, pager);

        // The page of rows is passed to FileInfoDao.setFileListOfAccessId before it is returned.
        IocBeanManager.ioc.get(FileInfoDao.class).setFileListOfAccessId(maps);

        return maps;
    }

    public List<Long> queryLabelIds(Long userId) {

        Sql sql = Sqls.create("select id from file_label where user_id= @userId").setParam("userId",userId);

        return queryLongListBySql(sql);
    }

    public List<String> queryNamesByLabelIds(Long[] labelIds) {
        StringBuilder sb = new StringBuilder();
        // Ids are appended as literal numbers into an IN list instead of being bound as
        // parameters.
        sb.append("select name from file_label where id in(");
        for(Long id: labelIds){
            sb.append(id);
            if(!id.equals(labelIds[labelIds.length-1])){
                sb.append(",");
            }
        }
        sb.append(")");
        Sql sql = Sqls.create(sb.toString());
        // The strs callback collects the single name column as strings, which getList reads after
        // execSQL runs the query.
        sql.setCallback(Sqls.callback.strs());
        execSQL(sql);
        return sql.getList(String.class);
    }

    public List<LabelEntity> getLabelListForFileId(Long fileId) {

        // Selects only the id and name of each label linked to the given file.
        Sql sql = Sqls.create("SELECT lb.id,lb.name  FROM file_label lb  inner join file_label_relation ll on lb.id = ll.label_id  where  ll.file_id = @fileId").setParam("fileId",fileId);

        return queryEntities(sql);
    }

    public List<LabelVo> selectAllLabelList() {
        // Lists every label of every user, with the owner's access_id from sys_user in place of
        // the user id.
        Sql sql = Sqls.create(
                "select be.id,be.name,u.access_id as owner,be.update_date as  updateTime from file_label be   " +
                        " join sys_user u on u.id = be.user_id");
        return queryVoList(sql, LabelVo.class);
    }
}
