/*
 * Looks up and updates file records across the personal, personal recycle and public tables, so
 * callers need not know which table holds a given id. Reads take the category as FileCategoryEnums
 * and writes take it as the integer 0 or 1. A read stamps that same number onto the returned
 * entity's fileCategory.
 */
package alnenex.pub.common.components;

import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;
import alnenex.pub.modules.pubfile.entity.PubFileInfoEntity;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
public class BaseFileInfoUtils {
    private static final Logger log = LoggerFactory.getLogger(BaseFileInfoUtils.class);
    @Inject
    private FileInfoDao fileInfoDao;
    @Inject
    private PubFileInfoDao pubFileInfoDao;
    @Inject
    private FileInfoRecycleDao fileInfoRecycleDao;


    /**
     * @param fileId           文件id
     * @param fileCategoryEnums 0:个人 1:公共
     */
    public BaseFileInfoEntity selectById(Long fileId, FileCategoryEnums fileCategoryEnums) {
        // Personal ids are looked up in the live table first and then in the recycle table, so a
        // recycled file is still found. Example: id 7, absent from fileInfoDao but present in
        // fileInfoRecycleDao, comes back with fileCategory 0. A miss in every table it checks
        // returns null, and a null category throws NullPointerException at the switch.
        switch (fileCategoryEnums) {
            case PERSONAL:
                FileInfoEntity fileInfoEntity = fileInfoDao.selectById(fileId);
                if (fileInfoEntity == null) {
                    fileInfoEntity = fileInfoRecycleDao.selectById(fileId);
                }
                if (fileInfoEntity != null) {
                    fileInfoEntity.setFileCategory(0);
                }
                return fileInfoEntity;
            case PUBLIC:
                PubFileInfoEntity pubFileInfoEntity = pubFileInfoDao.selectById(fileId);
                if (pubFileInfoEntity != null) {
                    pubFileInfoEntity.setFileCategory(1);
                }
                return pubFileInfoEntity;
            default:
                log.error("method:selectById(): 参数错误：{}", fileCategoryEnums);
        }
        return null;
    }

    /**
     * c2 and w2 go unchanged to every DAO called, so the condition must select the right rows in
     * each table. For category 0, the live-table lookup only picks recycle versus live; the public
     * table is updated in both branches. A null srcFileCategory throws NullPointerException when
     * unboxed.
     */
    public void updateProperties(Long fileId, Integer srcFileCategory, Chain c2, Cnd w2) {
        switch (srcFileCategory) {
            case 0:
                FileInfoEntity fileInfoEntity = fileInfoDao.selectById(fileId);
                if(fileInfoEntity == null){
                    fileInfoRecycleDao.updateProperties(c2,w2);
                    pubFileInfoDao.updateProperties(c2,w2);
                }else{
                    fileInfoDao.updateProperties(c2,w2);
                    pubFileInfoDao.updateProperties(c2,w2);
                }
                break;
            case 1:
                pubFileInfoDao.updateProperties(c2,w2);
                break;
            default:
                log.error("method:selectById(): 参数错误：{}", srcFileCategory);
        }
    }
}
