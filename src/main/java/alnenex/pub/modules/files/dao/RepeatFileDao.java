/*
 * Finds duplicate files by content hash, and stores and reads the user's repeat_file rows.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.files.entity.RepeatFileEntity;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class RepeatFileDao extends BaseDao<RepeatFileEntity>{

    public List<RepeatFileEntity> queryList(Long userId, Pager pager) {
        Sql sql = Sqls.create(" select * from repeat_file where user_id = @userId").setParam("userId",userId);
        return queryEntities(sql, pager);
    }

    public List<Record> groupByMd5(Long userId, int selectType,List<Long> ids,int diskKey) {

        // Groups the user's files of one type and disk by file_md5 inside the given parent
        // folders, and keeps only hashes shared by more than one file. Three files with the same
        // hash give one record with cnt 3. Rows without a hash, rows with a nonzero safety_type
        // and rows with is_file other than 1 are left out.
        Sql sql = Sqls.create("SELECT file_md5, count(1) as cnt FROM file_info "
                + "  where file_md5 is not null "
                + "and disk_key = @diskKey "
                + "and $dir_cnd "
                + "and user_id=@userId "
                + "and file_type=@fileType "
                + "and safety_type = 0"
                + "  and is_file=1 "
                + " GROUP BY file_md5 HAVING cnt > 1 ")
                .setVar("dir_cnd", Cnd.exp("parent_id", "in", ids))
                .setParam("userId", userId).setParam("fileType",selectType)
                .setParam("diskKey",diskKey);
        return queryListBySql(sql, null);
    }

    public void addBatch(List<RepeatFileEntity> list) {
        // Inserts the whole list in one batch through the underlying Nutz Dao.
        nutzDao.fastInsert(list);
    }

    public Long selectCnt(Long userId) {

        Sql sql = Sqls.create(" select count(1) from repeat_file where user_id = @userId").setParam("userId",userId);

        return queryCountBySql(sql);
    }
}
