/*
 * Maintains the links between labels and files in file_label_relation. It deletes links by label,
 * by label and file ids, or by file ids, and reads single links or whole id lists.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.files.entity.LabelRelationEntity;
import alnenex.pub.modules.shift.vo.LabelRelateVo;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * @ClassName LabelRelationDao
 */
@IocBean
public class LabelRelationDao extends BaseDao<LabelRelationEntity> {

    /**
     * @Description 删除FileLabel相关的所有标签关系
     * @param labelId
     */
    public void delLabelRelationByLabelId(Long labelId) {
        // Passing null ids removes every link of the label.
        delLabelRelation(labelId,null);
    }

    public void delLabelRelationByFileIdAndLabelId(Long labelId,List<Long> ids) {

        delLabelRelation(labelId,ids);

    }


    public void delLabelRelation(Long labelId,List<Long> ids) {

        Sql sql = Sqls.create("delete from file_label_relation where label_id=@labelId ")
                .setParam("labelId", labelId);
        // A null or empty id list adds no file filter, so the whole label is cleared. Otherwise
        // only links whose file_id is in the list are deleted; for example, label 5 with ids [1,2]
        // removes just those two links.
        if(ids!= null && !ids.isEmpty()){
            sql.appendSourceSql(" and $ids_cnd")
                    .setVar("ids_cnd", Cnd.exp("file_id","in",ids));
        }

        execSQL(sql);
    }

    public LabelRelationEntity select(Long labelId, Long fileId) {

        // Looks up the single link for this label and file pair.
        Sql sql = Sqls.create("select * from file_label_relation where label_id=@labelId and file_id=@fileId")
                .setParam("labelId", labelId)
                .setParam("fileId", fileId);

        return queryEntity(sql);
    }

    public void delByFileId(Long fileId) {

        Sql sql = Sqls.create("delete from  file_label_relation where file_id=@fileId")
                .setParam("fileId",fileId);
        execSQL(sql);

    }

    public void delByFileIds(List<Long> ids) {

        // The Cnd condition renders its own WHERE clause into $condition, so the SQL text has
        // none.
        Sql sql = Sqls.create("delete from  file_label_relation  $condition")
                .setCondition(Cnd.where("file_id","in",ids));

        execSQL(sql);

    }

    public List<Long> queryFileIdsByLabelId(Long labelId) {

        Sql sql = Sqls.create("select file_id from file_label_relation where label_id= @labelId")
                .setParam("labelId",labelId);

        return queryLongListBySql(sql);
    }


    public List<LabelRelateVo> selectAllLabelRalateList(){
        // Reads every link in the table with no filter.
        Sql sql = Sqls.create(
                "select be.id,be.label_id as labelId,be.file_id as fileId from file_label_relation be");
        return queryVoList(sql, LabelRelateVo.class);
    }
}
