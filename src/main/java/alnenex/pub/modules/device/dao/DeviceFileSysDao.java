/*
 * Queries and maintenance for file-system records and the file data tied to them.
 * delRelationRecord removes the file rows and the rows in the other listed tables that refer to
 * those files by id. The fs_type queries list or count dev_file_sys_info rows, and
 * queryYesterdayUsedCapacity sums file sizes up to the start of today.
 */
package alnenex.pub.modules.device.dao;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.files.entity.AlbumRelationEntity;
import alnenex.pub.modules.files.entity.FileDecoderTaskEntity;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.entity.FileInfoRecycleEntity;
import alnenex.pub.modules.files.entity.LabelRelationEntity;
import alnenex.pub.modules.files.entity.ShareRelationEntity;

import java.util.Date;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * 文件系统Dao
 */
@IocBean
public class DeviceFileSysDao extends BaseDao<DeviceFileSysEntity> {

    private static final Logger logger  = (Logger) LoggerFactory.getLogger(DeviceFileSysDao.class);


    /**
     * 删除文件关联记录
     */
    public void delRelationRecord(List<Long> fileIds) {
        //FileInfoEntity
        nutzDao.clear(FileInfoEntity.class, Cnd.where("id", "in", fileIds));
        //FileInfoRecycleEntity
        nutzDao.clear(FileInfoRecycleEntity.class, Cnd.where("id", "in", fileIds));
        //AlbumRelationEntity
        nutzDao.clear(AlbumRelationEntity.class, Cnd.where("file_id", "in", fileIds));
        //FileDecoderTaskEntity
        nutzDao.clear(FileDecoderTaskEntity.class, Cnd.where("file_id", "in", fileIds));
        //LabelRelationEntity
        nutzDao.clear(LabelRelationEntity.class, Cnd.where("file_id", "in", fileIds));
        //ShareRelationEntity
        nutzDao.clear(ShareRelationEntity.class, Cnd.where("file_id", "in", fileIds));

    }

    public List<DeviceFileSysEntity> queryByFsType(Integer fsType){
        // Uses an explicit column list, and the bound @fsType parameter keeps the value out of the
        // SQL text. queryEntities maps each row onto DeviceFileSysEntity.
        Sql sql = Sqls.create("select id,name,root_path,mount_status,fs_type,disk_serial,disk_serial_key,is_default "
                + ",create_date,update_date,total_size  from dev_file_sys_info where fs_type = @fsType").setParam("fsType", fsType);
        return queryEntities(sql);
    }

    public int queryCntByFsType(Integer fsType){
        Sql sql = Sqls.create("select count(1) from dev_file_sys_info where fs_type = @fsType").setParam("fsType", fsType);
        // The count comes back as a long-valued number and is narrowed to int.
        return queryCountBySql(sql).intValue();
    }

    public long queryYesterdayUsedCapacity(){

        // Midnight at the start of the current day in the JVM's default time zone; at 15:30 the
        // cutoff is 00:00 of that same day.
        DateTime dateTime = DateUtil.beginOfDay(new Date());
        long time = dateTime.getTime();

        // create_date is compared as epoch milliseconds. The strict less-than includes files
        // created up to the end of yesterday and none from today.
        Sql sql = Sqls.create(" select sum(file_len) from file_info where create_date < @createDate")
                .setParam("createDate", time);
        return queryCountBySql(sql);
    }
}
