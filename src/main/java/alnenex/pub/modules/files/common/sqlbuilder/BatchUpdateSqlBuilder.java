/*
 * Turns one file or folder operation into a batch of SQL statements and runs it. The statements
 * touch file_info, the recycle table, the relation tables and the delete and move task tables. A
 * caller gets an instance for a SqlBuildType and fills the shared ParentCnd for the item itself.
 * For a folder, it also fills a ChildCnd made by genChildCondition, which reaches every row
 * beneath the folder through a parent_ids_path prefix, and then calls execSql. execSql dispatches
 * to one handler per type. Each handler lists its statements in an order that matters, because
 * later statements read rows that earlier ones insert, update or delete. After the batch, handlers
 * that queued tasks wake the async delete or move manager, and most handlers report the change to
 * StorageFilePathBackUtils.
 */
package alnenex.pub.modules.files.common.sqlbuilder;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.modules.files.common.AsyncFileDelManager;
import alnenex.pub.modules.files.common.AsyncFileMoveManager;
import alnenex.pub.modules.files.common.pathback.StorageFilePathBackUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;

/**
 * General batch update SQL builder.
 * - SQL statements are built from fields with non-null values.
 * - Used for move, rename, recycle bin and delete file actions.
 *
 */
@Data
public class BatchUpdateSqlBuilder {

    /**
     * Parent file condition.
     */
    private ParentCnd parentCnd;

    /**
     * Child condition.
     */
    private ChildCnd childCnd;

    /**
     * SQL execution function type.
     */
    private SqlBuildType sqlBuildType;

    /**
     * Path helper that is told about each change after the SQL batch has run; getInstance looks it
     * up from the IoC container rather than having it injected.
     */
    private StorageFilePathBackUtils storageFilePathBackUtils;

    /**
     * Get builder instance.
     *
     * @return builder instance.
     */
    public static BatchUpdateSqlBuilder getInstance(SqlBuildType sqlType) {
        // Only parentCnd is created here; childCnd stays null until genChildCondition is called,
        // and the handlers read that null as "the item has no descendants to process".
        BatchUpdateSqlBuilder batchUpdateSqlBuilder = new BatchUpdateSqlBuilder();
        batchUpdateSqlBuilder.parentCnd = new ParentCnd();
        batchUpdateSqlBuilder.sqlBuildType = sqlType;
        batchUpdateSqlBuilder.storageFilePathBackUtils = IocBeanManager.ioc.get(StorageFilePathBackUtils.class);
        return batchUpdateSqlBuilder;
    }

    /**
     * Generate child file condition.
     *
     * @return child file condition object.
     */
    public ChildCnd genChildCondition() {
        // Replaces any earlier child condition, so a second call drops the first object's
        // settings; the caller fills the returned object before calling execSql.
        this.childCnd = new ChildCnd();
        return this.childCnd;
    }

    /**
     * Execute SQL based on sql type.
     */
    public void execSql() {

        // Dispatches on the type fixed in getInstance; a type not listed falls to the empty
        // default and nothing runs, and a null type makes the switch itself throw
        // NullPointerException.
        switch (this.sqlBuildType) {
            case moveToSafety: handMoveToSafety(); break;
            case commonMove: handCommonMove(); break;
            case removeFromSafety: handRemoveFromSafety(); break;
            case modifyDirName: handModifyDirName(); break;
            case delToRecycle: handDelToRecycle(); break;
            case recoveryFromRecycle: handRecoveryFromRecycle(); break;
            case delRecycleFile: handDelRecycleFile(); break;
            case delForce: handDelForce(); break;
            case clearRecycle: handClearRecycle(); break;
            default:;

        }

    }

    /**
     * Clear recycle bin SQL builder.
     */
    private void handClearRecycle() {

        // Works on the whole recycle bin of one user, so only parentCnd.userId is read and
        // childCnd is ignored; one timestamp stamps both dates of every queued task.
        long currentTime = System.currentTimeMillis();

        // delete data from recycle bin
        List<Sql> list = new ArrayList<>(6);

        // Queues a physical delete task for every recycled row of the user, copying real_path and
        // disk_key. It must come before the delete below, because its select reads the rows that
        // statement removes.
        Sql sql_1 = Sqls.create("insert into file_del_task "
                + "(file_path,file_id, create_date, update_date, disk_key, file_category) "
                + "select real_path,id, @nowTime, @nowTime, disk_key ,0 from  file_info_recycle where user_id=@userId ")
                .setParam("userId" , this.parentCnd.getUserId())
                .setParam("nowTime", currentTime);

        list.add(sql_1);

        Sql sql_3 = Sqls.create(" delete from file_info_recycle  where user_id =@userId ")
                .setParam("userId" , this.parentCnd.getUserId());

        list.add(sql_3);

        // The delete manager is triggered only after the batch, so the new file_del_task rows are
        // there when its jobs run.
        this.execBatchSqls(list);

        IocBeanManager.ioc.get(AsyncFileDelManager.class).triggerJobs();

    }

    /**
     * force to delete data in recycle bin SQL builder.
     */
    private void handDelForce() {
        // Deletes a live item and its descendants from file_info outright, without passing through
        // the recycle bin.
        long currentTime = System.currentTimeMillis();

        List<Sql> list = new ArrayList<>(6);

        // delete file relation data first, just remove all folder related data.
        List<Sql> clearRelationSql = this.genClearRelationSql();
        // Relation cleanup goes first because its child statements select ids from file_info, and
        // those rows are gone once the deletes at the end of the list have run.
        list.addAll(clearRelationSql);

        // Queues the item's own stored file for physical deletion; unlike handClearRecycle,
        // disk_key is not copied into the task.
        Sql sql_1 = Sqls.create("insert into file_del_task "
                + "(file_path,file_id, create_date, update_date, file_category) "
                + "select real_path,id, @nowTime, @nowTime ,0  from  file_info where id=@id ")
                .setParam("id" , this.parentCnd.getId())
                .setParam("nowTime", currentTime);
        list.add(sql_1);

        if (this.childCnd != null) {
            // Descendants are matched by prefix: with oldParentIdsPath P, every file_info row
            // whose parent_ids_path starts with P is queued here and deleted by the next
            // statement.
            Sql sql_2 = Sqls.create("insert into file_del_task "
                    + "(file_path,file_id, create_date, update_date, file_category) "
                    + "select real_path,id, @nowTime, @nowTime, 0 from file_info where parent_ids_path like @keyValue ")
                    .setParam("keyValue" , this.childCnd.getOldParentIdsPath() + "%")
                    .setParam("nowTime", currentTime);
            list.add(sql_2);

            Sql sql_4 = Sqls.create(" delete from file_info  where parent_ids_path like @keyValue ")
                    .setParam("keyValue", this.childCnd.getOldParentIdsPath() + "%");
            list.add(sql_4);
        }

        // The item's own row is deleted last, after both task inserts have read it.
        Sql sql_5 = Sqls.create("delete from file_info where id =@id").setParam("id", this.parentCnd.getId());
        list.add(sql_5);

        this.execBatchSqls(list);

        IocBeanManager.ioc.get(AsyncFileDelManager.class).triggerJobs();

        // The helper is told only after the batch. For descendants it gets null as the deletion
        // time, where handDelRecycleFile passes the child condition's delTime.
        storageFilePathBackUtils.addDelInfo(this.parentCnd.getOriDiskKey() , this.parentCnd.getId());

        if (this.childCnd != null) {
            storageFilePathBackUtils.addDelSunInfo(this.parentCnd.getOriDiskKey(), this.childCnd.getOldParentIdsPath(), null);
        }
    }

    /**
     * Completely delete file from recycle bin.
     */
    private void handDelRecycleFile() {
        // delete file DIR data from recycle bin
        List<Sql> list = new ArrayList<>(4);

        // current file info data first.
        long curentTime = System.currentTimeMillis();
        // Follows the same sequence as handDelForce but on file_info_recycle: queue the item,
        // queue and remove its descendants, then remove the item. No relation cleanup is added,
        // because handDelToRecycle already clears relation rows when it moves items into this
        // table.
        Sql sql_1 = Sqls.create("insert into file_del_task "
                + "(file_path,file_id, create_date, update_date , file_category) "
                + "select real_path, id, @nowTime, @nowTime, 0  from file_info_recycle  where id=@id ")
                .setParam("id" , this.parentCnd.getId())
                .setParam("nowTime", curentTime);

        list.add(sql_1);

        // delete the related file data, with handling child node data under the DIR.
        if (this.childCnd != null) {

            // The child match here uses only the prefix and not del_time, so every recycled row
            // under the old ids path is queued and then removed.
            Sql sql_2 = Sqls.create("insert into file_del_task "
                    + "(file_path,file_id, create_date, update_date, file_category) "
                    + "select real_path,id, @nowTime, @nowTime, 0  from file_info_recycle where parent_ids_path like @keyValue ")
                    .setParam("keyValue" , this.childCnd.getOldParentIdsPath() + "%")
                    .setParam("nowTime", curentTime);


            list.add(sql_2);

            Sql sql_4 = Sqls.create(" delete from file_info_recycle  where parent_ids_path like @keyValue ")
                    .setParam("keyValue", this.childCnd.getOldParentIdsPath() + "%");
            list.add(sql_4);

        }

        // data in the recycle bin
        Sql sql_3 = Sqls.create(" delete from file_info_recycle  where id =@id ")
                .setParam("id" , this.parentCnd.getId());

        list.add(sql_3);

        this.execBatchSqls(list);

        // init physical file deletion.
        IocBeanManager.ioc.get(AsyncFileDelManager.class).triggerJobs();


        storageFilePathBackUtils.addDelInfo(this.parentCnd.getOriDiskKey() , this.parentCnd.getId());

        if (this.childCnd != null) {
            // The child condition's delTime is passed on to the helper here, while handDelForce
            // passes null for the same argument.
            storageFilePathBackUtils.addDelSunInfo(this.parentCnd.getOriDiskKey(), this.childCnd.getOldParentIdsPath(), this.childCnd.getDelTime());
        }


    }

    /**
     * Restore file DIR data from recycle bin.
     */
    private void handRecoveryFromRecycle() {

        // restore file DIR data
        ArrayList<Sql> list = Lists.newArrayList();

        // Copies the recycled root back into file_info, using the caller's name and parentIdsPath
        // in place of the stored ones so a restore can rename or re-place the item. The other
        // columns, parent_id included, come from the recycle row, and the recycle-only columns
        // del_time, is_del and is_recycle_root are left behind.
        Sql sql_1 = Sqls.create("insert into file_info "
                + "(id,is_file,name,real_name,parent_id,disk_key,disk_status,parent_path,parent_ids_path,"
                + "safety_type,is_pri,size,is_collect,label_num,mime_type,file_md5,file_len,file_type,file_doc_type,"
                + "video_time,ori_date_time,ori_system,user_id,share_time,create_date,"
                + "update_date,real_path,dtype,action_type )  "
                + "select id,is_file, @name,real_name,parent_id,disk_key,"
                + "disk_status,parent_path, @parentIdsPath,safety_type,is_pri,size,is_collect,label_num,"
                + "mime_type,file_md5,file_len,file_type,file_doc_type,video_time,"
                + "ori_date_time,ori_system,user_id,share_time,create_date,"
                + "update_date,real_path,dtype,action_type  from file_info_recycle where id= @id")
                .setParam("id" , this.parentCnd.getId())
                .setParam("parentIdsPath" , this.parentCnd.getParentIdsPath())
                .setParam("name" , this.parentCnd.getName());

        list.add(sql_1);

        // It then goes under the folder that the caller found or recreated for it.
        list.add(Sqls.create("update file_info set parent_id = @parentId where id = @id")
                .setParam("parentId", this.parentCnd.getParentId())
                .setParam("id", this.parentCnd.getId()));

        // restore the sub-data of the DIR, rewriting its paths.
        if (this.childCnd != null) {

            // Descendants are picked by the shared del_time plus the old prefix, so only rows
            // recycled by the same handDelToRecycle call come back. Paths are rewritten by
            // swapping the prefix: with oldPath /a/b, newPath /c/b and a row parent_path /a/b/d,
            // SUBSTR from LENGTH('/a/b')+1 = 5 keeps /d, giving /c/b/d.
            Sql sql_2 = Sqls.create("insert into file_info "
                    + "(id,is_file,name,real_name,parent_id,disk_key,disk_status,parent_path,parent_ids_path,"
                    + "safety_type,is_pri,size,is_collect,label_num,mime_type,file_md5,file_len,file_type,file_doc_type,"
                    + "video_time,ori_date_time,ori_system,user_id,share_time,create_date,"
                    + "update_date,real_path,dtype,action_type )  "
                    + "select id,is_file,name,real_name,parent_id,disk_key,"
                    + "disk_status, @newPath || SUBSTR(parent_path, LENGTH(@oldPath) + 1 ), @newParentIdsPath || SUBSTR(parent_ids_path, LENGTH(@oldParentIdsPath) + 1 ),"
                    + "safety_type,is_pri,size,is_collect,label_num,mime_type,file_md5,file_len,file_type,file_doc_type,"
                    + "video_time,ori_date_time,ori_system,user_id,share_time,create_date,"
                    + "update_date,real_path,dtype,action_type  from file_info_recycle where del_time = @delTime and parent_ids_path like @keyValue")
                    .setParam("delTime" , this.childCnd.getDelTime())
                    .setParam("keyValue" , this.childCnd.getOldParentIdsPath() + "%")
                    .setParam("oldPath" , this.childCnd.getOldParentPath())
                    .setParam("newPath" , this.childCnd.getNewParentPath())
                    .setParam("oldParentIdsPath" , this.childCnd.getOldParentIdsPath())
                    .setParam("newParentIdsPath" , this.childCnd.getNewParentIdsPath());

            list.add(sql_2);

        }

        // Recycle rows are removed only after the inserts have copied them out; the child delete
        // reuses the insert's del_time and prefix filter, so it removes the same set of rows.
        Sql sql_3 = Sqls.create(" delete from file_info_recycle where id=@id").setParam("id" , this.parentCnd.getId());
        list.add(sql_3);

        if (this.childCnd != null) {

            Sql sql_4 = Sqls.create( " delete from file_info_recycle where del_time = @delTime and parent_ids_path like @keyValue" )
                    .setParam("delTime" , this.childCnd.getDelTime())
                    .setParam("keyValue" , this.childCnd.getOldParentIdsPath() + "%" );
            list.add(sql_4);
        }

        this.execBatchSqls(list);

        // Reports the restore with the delete flag false and no deletion time, along with the new
        // name and ids path; handDelToRecycle passes true and its timestamp instead.
        storageFilePathBackUtils.updateDelInfos(this.parentCnd.getId(), this.parentCnd.getOriDiskKey(), false, null, this.parentCnd.getName() , this.parentCnd.getParentIdsPath() );

        if (this.childCnd != null) {
            storageFilePathBackUtils.updateDelSubInfos(this.parentCnd.getOriDiskKey(), this.childCnd.getOldParentIdsPath(), this.childCnd.getNewParentIdsPath(), this.childCnd.getOldParentPath(), this.childCnd.getNewParentPath() , false, this.childCnd.getDelTime());
        }

    }

    /**
     * Delete file DIR data to recycle bin.
     */
    private void handDelToRecycle() {
        // move the file DIR data to the recycle bin and delete it at the same time.
        ArrayList<Sql> list = Lists.newArrayList();
        // One timestamp is shared by the root and every descendant; handRecoveryFromRecycle later
        // finds the descendants by this exact del_time.
        long nowTime = System.currentTimeMillis();
        // The root copy gets is_recycle_root 1, is_del 1, is_pri forced to 1, and is_collect and
        // label_num reset to 0. Its parent_path and parent_ids_path are kept unchanged so that
        // recovery can swap them from the old prefix.
        Sql sql_1 = Sqls.create("insert into file_info_recycle " +
                "(id,is_file,del_time,is_del,is_recycle_root,name,real_name,parent_id,disk_key,disk_status,parent_path,parent_ids_path," +
                "safety_type,is_pri," +
                "size,is_collect,label_num," +
                "mime_type,file_md5,file_len,file_type,file_doc_type,video_time,ori_date_time,ori_system," +
                "user_id,share_time,create_date,update_date,real_path, dtype,action_type ) " +
                " select id,is_file, @delTime ,1, 1, name,real_name,parent_id,disk_key,disk_status,parent_path,parent_ids_path," +
                "safety_type,1," +
                "size,0 ,0 ," +
                "mime_type,file_md5,file_len,file_type,file_doc_type,video_time,ori_date_time,ori_system," +
                "user_id,share_time,create_date,update_date,real_path,dtype,action_type   from file_info where id= @id")
                .setParam("id" , this.parentCnd.getId())
                .setParam("delTime" , nowTime);
        list.add(sql_1);

        // the DIR is deleted, so move the sub-data under the directory to the recycle bin as well.
        if (this.childCnd != null) {

            // Copies the descendants the same way but with is_recycle_root 0, so only the item the
            // user deleted is flagged as the root.
            Sql sql_2 = Sqls.create("insert into file_info_recycle " +
                    "(id,is_file,del_time,is_del,is_recycle_root,name,real_name,parent_id,disk_key,disk_status,parent_path,parent_ids_path," +
                    "safety_type,is_pri," +
                    "size,is_collect,label_num," +
                    "mime_type,file_md5,file_len,file_type,file_doc_type,video_time,ori_date_time,ori_system," +
                    "user_id,share_time,create_date,update_date,real_path, dtype,action_type ) " +
                    " select id,is_file, @delTime ,1, 0, name,real_name,parent_id,disk_key,disk_status,parent_path,parent_ids_path," +
                    "safety_type,1," +
                    "size,0 ,0 ," +
                    "mime_type,file_md5,file_len,file_type,file_doc_type,video_time,ori_date_time,ori_system," +
                    "user_id,share_time,create_date,update_date,real_path,dtype,action_type   from file_info where parent_ids_path like @keyValue ")
                    .setParam("keyValue" , this.childCnd.getOldParentIdsPath() + "%")
                    .setParam("delTime" , nowTime);
            list.add(sql_2);
        }

        // clear the relation data.
        List<Sql> clearRelationSql = this.genClearRelationSql();
        // Sits after the copies and before the deletes, because the relation subqueries select ids
        // from file_info and need those rows to still exist.
        list.addAll(clearRelationSql);

        // delete data
        Sql sql_3 = Sqls.create(" delete from file_info where id=@id").setParam("id" , this.parentCnd.getId());
        // Live rows are removed last, once everything needed from them has been copied into the
        // recycle table.
        list.add(sql_3);

        if (this.childCnd != null) {

            Sql sql_4 = Sqls.create( " delete from file_info where  parent_ids_path like @keyValue" )
                    .setParam("keyValue" , this.childCnd.getOldParentIdsPath() + "%" );
            list.add(sql_4);

        }

        this.execBatchSqls(list);

        // The helper gets the delete flag true and the deletion time, with null for the name and
        // ids path, which only a restore supplies.
        storageFilePathBackUtils.updateDelInfos(this.parentCnd.getId(), this.parentCnd.getOriDiskKey(), true, nowTime, null , null);

        if (this.childCnd != null) {
            storageFilePathBackUtils.updateDelSubInfos(this.parentCnd.getOriDiskKey(), this.childCnd.getOldParentIdsPath(), null, null, null , true, nowTime);
        }

    }

    /**
     * handle file move to safety action.
     */
    private void handMoveToSafety() {

        // Updates the item and its descendants in place, clears their relation rows, and queues
        // physical moves when the disk changes.
        List<Sql> list = new ArrayList<>(2);

        Sql sql = this.genUpdatePSql();
        list.add(sql);

        if (this.childCnd != null) {
            Sql subSql = this.genUpdateSubSql();
            list.add(subSql);

        }

        // clear the relation data.
        List<Sql> sqls = this.genClearRelationSql();
        // Relation cleanup runs after the updates, so its child subqueries match descendants by
        // the new ids path that genUpdateSubSql has just written.
        list.addAll(sqls);

        // check whether the source and target disk keys differ.
        boolean isDifDisk = !this.parentCnd.getOriDiskKey().equals(this.parentCnd.getTargetDiskKey());
        // Move tasks come after the updates for the same reason: genMoveSql finds descendants by
        // the new ids path and reads the item's disk_key as it was just set from
        // parentCnd.diskKey.
        if (isDifDisk) {
            // generate the physical file moving task.
            List<Sql> sqls1 = this.genMoveSql();
            list.addAll(sqls1);
        }
        // execute the SQL.
        this.execBatchSqls(list);

        // The move manager is triggered after the batch, so the new file_move_task rows are there
        // when the job runs.
        if (isDifDisk) {
            // trigger the asynchronous physical file move task.
            IocBeanManager.ioc.get(AsyncFileMoveManager.class).triggerJob();
        }

        // Unlike handCommonMove, this passes the safety type to the helper for both the item and
        // its descendants.
        storageFilePathBackUtils.addUpdateInfo(this.parentCnd.getId(), this.parentCnd.getOriDiskKey(), this.parentCnd.getTargetDiskKey(), this.parentCnd.getName(), this.parentCnd.getParentPath(), this.parentCnd.getParentIdsPath(), this.parentCnd.getSafetyType());

        if (this.childCnd != null) {
            storageFilePathBackUtils.addBatchUpdateSub(this.parentCnd.getOriDiskKey(), this.parentCnd.getTargetDiskKey(), this.childCnd.getOldParentIdsPath(), this.childCnd.getNewParentIdsPath(), this.childCnd.getOldParentPath(), this.childCnd.getNewParentPath(), this.childCnd.getSafetyType());
        }

    }

    /**
     * Handle file remove from safety action.
     */
    private void handRemoveFromSafety() {

        // force required fields must not be empty.
        Assert.notNull(
                parentCnd.getName(),
                "parentCnd.name 不能为空"
        );

        // Each check throws IllegalArgumentException with its message before any statement is
        // built, so a missing field leaves the database untouched; unlike handCommonMove,
        // parentCnd.id is not checked.
        Assert.notNull(
                parentCnd.getSafetyType(),
                "parentCnd.safetyType 不能为空"
        );

        Assert.notNull(
                parentCnd.getParentId(),
                "parentCnd.parentId不能为空"
        );

        Assert.notNull(
                parentCnd.getParentIdsPath(),
                "parentCnd.parentIdsPath 不能为空"
        );

        Assert.notNull(
                parentCnd.getParentPath(),
                "parentCnd.parentPath 不能为空"
        );

        Assert.notNull(
                parentCnd.getDiskKey(),
                "parentCnd.diskKey 不能为空"
        );

        Assert.notNull(
                parentCnd.getOriDiskKey(),
                "parentCnd.oriDiskKey 不能为空"
        );

        Assert.notNull(
                parentCnd.getTargetDiskKey(),
                "parentCnd.targetDiskKey 不能为空"
        );

        List<Sql> list = new ArrayList<>(2);

        // Unlike handMoveToSafety, no relation cleanup is added to this list.
        Sql sql = this.genUpdatePSql();
        list.add(sql);

        if (this.childCnd != null) {

            // These checks run only when genChildCondition was called. newParentIdsPath is not
            // required here; when it is blank, genUpdateSubSql leaves parent_ids_path unchanged.
            Assert.notNull(
                    childCnd.getSafetyType(),
                    "childCnd.safetyType 不能为空"
            );


            Assert.notNull(
                    childCnd.getOldParentPath(),
                    "childCnd.getOldParentPath 不能为空"
            );


            Assert.notNull(
                    childCnd.getNewParentPath(),
                    "childCnd.getNewParentPath() 不能为空"
            );

            Assert.notNull(
                    childCnd.getOldParentIdsPath(),
                    "childCnd.getOldParentIdsPath() 不能为空"
            );


            Assert.notNull(
                    childCnd.getOriDiskKey(),
                    "childCnd.oriDiskKey 不能为空"
            );

            Assert.notNull(
                    childCnd.getTargetDiskKey(),
                    "childCnd.targetDiskKey 不能为空"
            );


            Sql subSql = this.genUpdateSubSql();
            list.add(subSql);

        }

        // Both disk keys were checked non-null above, so equals cannot throw here; when they
        // differ, the move tasks are appended after the updates.
        boolean isDifDisk = !this.parentCnd.getOriDiskKey().equals(this.parentCnd.getTargetDiskKey());

        if (isDifDisk) {
            // if not the same, generate the physical file migration task.
            List<Sql> sqls = this.genMoveSql();
            list.addAll(sqls);
        }

        // execute the SQL.
        this.execBatchSqls(list);

        if (isDifDisk) {
            // trigger the asynchronous physical file move task.
            IocBeanManager.ioc.get(AsyncFileMoveManager.class).triggerJob();
        }

        storageFilePathBackUtils.addUpdateInfo(this.parentCnd.getId(), this.parentCnd.getOriDiskKey(), this.parentCnd.getTargetDiskKey(), this.parentCnd.getName(), this.parentCnd.getParentPath(), this.parentCnd.getParentIdsPath(), this.parentCnd.getSafetyType());

        if (this.childCnd != null) {

            storageFilePathBackUtils.addBatchUpdateSub(this.parentCnd.getOriDiskKey(), this.parentCnd.getTargetDiskKey(), this.childCnd.getOldParentIdsPath(), this.childCnd.getNewParentIdsPath(), this.childCnd.getOldParentPath(), this.childCnd.getNewParentPath(), this.childCnd.getSafetyType());
        }

    }

    /**
     * handle file common move action.
     */
    private void handCommonMove() {

        // All validation runs before any SQL is built. Unlike the safety moves, safety type is
        // neither required nor sent to the helper, which gets null for it.
        Assert.notNull(
                parentCnd.getId(),
                "parentCnd.id不能为空"
        );

        Assert.notNull(
                parentCnd.getName(),
                "parentCnd.name不能为空"
        );

        Assert.notNull(
                parentCnd.getParentId(),
                "parentCnd.parentId不能为空"
        );

        Assert.notNull(
                parentCnd.getParentIdsPath(),
                "parentCnd.parentIdsPath 不能为空"
        );

        Assert.notNull(
                parentCnd.getParentPath(),
                "parentCnd.parentPath 不能为空"
        );

        Assert.notNull(
                parentCnd.getDiskKey(),
                "parentCnd.diskKey 不能为空"
        );

        Assert.notNull(
                parentCnd.getOriDiskKey(),
                "parentCnd.oriDiskKey 不能为空"
        );

        Assert.notNull(
                parentCnd.getTargetDiskKey(),
                "parentCnd.targetDiskKey 不能为空"
        );

        List<Sql> list = new ArrayList<>(2);

        Sql sql = this.genUpdatePSql();

        list.add(sql);

        if (this.childCnd != null) {

            Assert.notNull(
                    childCnd.getOldParentPath(),
                    "childCnd.getOldParentPath不能为空"
            );

            Assert.notNull(
                    childCnd.getOldParentIdsPath(),
                    "childCnd.getOldParentIdsPath()不能为空"
            );

            Assert.notNull(
                    childCnd.getNewParentPath(),
                    "childCnd.getNewParentPath()不能为空"
            );

            // All four child path values are required, so genUpdateSubSql rewrites each path
            // whenever its new and old values differ.
            Assert.notNull(
                    childCnd.getNewParentIdsPath(),
                    "childCnd.newParentIdsPath()不能为空"
            );

            Sql subSql = this.genUpdateSubSql();
            list.add(subSql);


        }

        // Same disk comparison as the safety moves; the move tasks are added only when the item
        // changes disk.
        boolean isDifDisk = !this.parentCnd.getOriDiskKey().equals(this.parentCnd.getTargetDiskKey());

        if (isDifDisk) {
            // if not the same, generate the physical file migration task.
            List<Sql> sqls = this.genMoveSql();
            list.addAll(sqls);
        }

        // execute the SQL.
        this.execBatchSqls(list);

        if (isDifDisk) {
            // trigger the asynchronous physical file move task.
            IocBeanManager.ioc.get(AsyncFileMoveManager.class).triggerJob();
        }

        storageFilePathBackUtils.addUpdateInfo(this.parentCnd.getId(), this.parentCnd.getOriDiskKey(), this.parentCnd.getTargetDiskKey(), parentCnd.getName(), parentCnd.getParentPath(), parentCnd.getParentIdsPath(), null);

        if (this.childCnd != null) {
            storageFilePathBackUtils.addBatchUpdateSub(this.parentCnd.getOriDiskKey(), this.parentCnd.getTargetDiskKey(), this.childCnd.getOldParentIdsPath(), this.childCnd.getNewParentIdsPath(), this.childCnd.getOldParentPath(), this.childCnd.getNewParentPath(), null);
        }

    }

    /**
     * Handle modify DIR name action.
     */
    @NotNull
    private void handModifyDirName() {

        // A rename requires only the id and the new name; genUpdatePSql still adds any other
        // column the caller happens to set.
        Assert.notNull(
                parentCnd.getId(),
                "parentCnd.id不能为空"
        );

        Assert.notNull(
                parentCnd.getName(),
                "parentCnd.name不能为空"
        );

        List<Sql> list = new ArrayList<>(2);

        Sql sql = this.genUpdatePSql();
        list.add(sql);

        if (this.childCnd != null) {

            // newParentIdsPath is not required; without it, genUpdateSubSql rewrites only
            // parent_path for the descendants.
            Assert.notNull(
                    childCnd.getOldParentPath(),
                    "childCnd.getOldParentPath不能为空"
            );

            Assert.notNull(
                    childCnd.getNewParentPath(),
                    "childCnd.getNewParentPath()不能为空"
            );

            Assert.notNull(
                    childCnd.getOldParentIdsPath(),
                    "childCnd.getOldParentIdsPath()不能为空"
            );

            Sql subSql = this.genUpdateSubSql();
            list.add(subSql);

        }

        // No move task is built because the disk stays the same, which is also why the helper
        // below receives oriDiskKey as both the source and the target disk.
        this.execBatchSqls(list);

        storageFilePathBackUtils.updateInfos(this.parentCnd.getId(), this.parentCnd.getOriDiskKey(), this.parentCnd.getName());

        if (this.childCnd != null) {
            storageFilePathBackUtils.addBatchUpdateSub(this.parentCnd.getOriDiskKey(), this.parentCnd.getOriDiskKey(), this.childCnd.getOldParentIdsPath(), null, this.childCnd.getOldParentPath(), this.childCnd.getNewParentPath(), null);
        }
    }

    /**
     * Generate physical file movement SQL statement.
     *
     * @return physical file movement SQL.
     */
    private List<Sql> genMoveSql() {

        // Called only after the update statements are already in the list, so when these inserts
        // run the item row holds its updated disk_key and the descendants hold the new ids path.
        List<Sql> list = new ArrayList<>(2);

        // The item's task takes target_disk_key from the row's own disk_key column. Both inserts
        // use act_status 0 and move_type 0, and each reads currentTimeMillis separately, so their
        // timestamps may differ slightly.
        Sql sql = Sqls.create(" insert into file_move_task "
                +
                "(create_date, update_date, src_file_id, src_file_category, src_path, act_status,"
                + "user_id, target_disk_key, ori_time, move_type) "
                +

                "select @nowTime, @nowTime, id,0,  real_path ,0, user_id, disk_key, ori_date_time, 0 from file_info where id = @id")
                .setParam("nowTime" , System.currentTimeMillis())
                .setParam("id" , this.parentCnd.getId());


        list.add(sql);

        if ( this.childCnd != null ) {
            // Descendants are found by the new ids path prefix and given childCnd.targetDiskKey
            // directly rather than their own disk_key column.
            Sql subSql = Sqls.create(" insert into file_move_task "
                    +
                    "(create_date, update_date, src_file_id, src_file_category, src_path, act_status,"
                    + "user_id, target_disk_key, ori_time, move_type) "
                    +

                    "select @nowTime, @nowTime, id,0, real_path ,0, user_id, @diskKey, ori_date_time,0 from file_info where parent_ids_path like @parentIdsPath ")
                    .setParam("nowTime" , System.currentTimeMillis())
                    .setParam("diskKey" , this.childCnd.getTargetDiskKey())
                    .setParam("parentIdsPath" , this.childCnd.getNewParentIdsPath() + "%");

            list.add(subSql);
        }

        return list;
    }

    /**
     * Clear the relation data SQL.
     * 1. Share relation data.
     * 2. Label relation data.
     * 3. Album relation data.
     *
     * @return relation data deletion SQL.
     */
    private List<Sql> genClearRelationSql() {

        // Removes the item's own share, label and album links by file_id; the list holds three
        // statements, or six when a child condition exists.
        Sql sql_1 = Sqls.create(" delete from file_share_relation where file_id=@id").setParam("id" , this.parentCnd.getId());

        Sql sql_2 = Sqls.create(" delete from file_label_relation where file_id=@id").setParam("id" , this.parentCnd.getId());

        Sql sql_3 = Sqls.create(" delete from album_relation where file_id=@id").setParam("id" , this.parentCnd.getId());

        List<Sql> list = Lists.newArrayList(sql_1, sql_2, sql_3);

        if ( this.childCnd != null ) {

            // Descendant links are found through a file_info subquery on the new ids path prefix,
            // so these must run while those rows still exist in file_info with that path.
            Sql sql_4 = Sqls.create(" delete from file_share_relation where file_id in (select id from file_info where parent_ids_path like @keyValue ) ")
                    .setParam("keyValue", this.childCnd.getNewParentIdsPath() + "%");

            Sql sql_5 = Sqls.create(" delete from file_label_relation where file_id in (select id from file_info where parent_ids_path like @keyValue ) ")
                    .setParam("keyValue", this.childCnd.getNewParentIdsPath() + "%");

            Sql sql_6 = Sqls.create(" delete from album_relation where file_id in (select id from file_info where parent_ids_path like @keyValue ) ")
                    .setParam("keyValue", this.childCnd.getNewParentIdsPath() + "%");

            list.add(sql_4);
            list.add(sql_5);
            list.add(sql_6);
        }

       return list;

    }

    /**
     * Generate main file part update SQL.
     *
     * @return main file UPDATE SQL object.
     */
    private Sql genUpdatePSql() {

        // create the original update SQL object.
        Sql sql = Sqls.create("update file_info set disk_status=1 ")
                .setParam("name" , parentCnd.getName());

        // exec update according to the non-null field.
        if (StrUtil.isNotBlank(parentCnd.getName())) {
            // The fixed disk_status=1 start lets each optional clause begin with a comma. For
            // example, setting only name x and parentId 5 gives: update file_info set
            // disk_status=1 , name = @name , parent_id =@parentId where id = @id. Name and the two
            // paths are skipped when blank, the other fields only when null.
            sql.appendSourceSql(" , name = @name ").setParam("name" , parentCnd.getName());
        }

        if (parentCnd.getParentId() != null) {
            sql.appendSourceSql(", parent_id =@parentId ")
                    .setParam("parentId" , parentCnd.getParentId());
        }

        if (StrUtil.isNotBlank(parentCnd.getParentPath())) {
            sql.appendSourceSql(" , parent_path = @parentPath ")
                    .setParam("parentPath" , parentCnd.getParentPath());
        }

        if (StrUtil.isNotBlank(parentCnd.getParentIdsPath())) {
            sql.appendSourceSql(" , parent_ids_path = @parentIdsPath ")
                    .setParam("parentIdsPath" , parentCnd.getParentIdsPath());
        }

        if (parentCnd.getIsCollect() != null) {
            sql.appendSourceSql(" , is_collect = @isCollect")
                    .setParam("isCollect" , parentCnd.getIsCollect());
        }

        if (parentCnd.getIsPri() != null) {
            sql.appendSourceSql(" , is_pri = @isPri")
                    .setParam("isPri" , parentCnd.getIsPri());
        }

        if (parentCnd.getSafetyType() != null) {
            sql.appendSourceSql(" ,safety_type=@safetyType")
                    .setParam("safetyType" , parentCnd.getSafetyType());
        }

        if (parentCnd.getLabelNum() != null) {
            sql.appendSourceSql(" ,label_num=@labelNum")
                    .setParam("labelNum" , parentCnd.getLabelNum());
        }

        if (parentCnd.getDiskKey() != null) {
            sql.appendSourceSql(" , disk_key = @diskKey ")
                    .setParam("diskKey" , parentCnd.getDiskKey());
        }

        // The id filter is always appended after every optional clause, so the SET list stays
        // contiguous.
        sql.appendSourceSql(" where id = @id").setParam("id" , parentCnd.getId());

        return sql;

    }

    /**
     * Generate all update SQL.
     *
     * @return all DIR files UPDATE SQL object.
     */
    private Sql genUpdateSubSql() {

        // Builds one UPDATE for all descendants; like genUpdatePSql, it starts with disk_status=1
        // so the optional clauses can lead with a comma.
        Sql sql = Sqls.create("update file_info set disk_status=1  ");

        if (childCnd.getIsCollect() != null) {
            sql.appendSourceSql(" ,is_collect=@isCollect")
                    .setParam("isCollect" , childCnd.getIsCollect());
        }

        if (childCnd.getIsPri() != null) {
            // Setting is_pri also stamps share_time with the current time.
            sql.appendSourceSql(" ,is_pri=@isPri ,share_time=@shareTime ")
                    .setParam("isPri" , childCnd.getIsPri())
                    .setParam("shareTime" , System.currentTimeMillis())
            ;
        }

        if (childCnd.getSafetyType() != null) {
            sql.appendSourceSql(" ,safety_type=@safetyType")
                    .setParam("safetyType" , childCnd.getSafetyType());
        }

        if (childCnd.getLabelNum() != null) {
            sql.appendSourceSql(" ,label_num=@labelNum")
                    .setParam("labelNum" , childCnd.getLabelNum());
        }

        if (childCnd.getTargetDiskKey() != null) {
            sql.appendSourceSql(" ,disk_key=@targetDiskKey")
                    .setParam("targetDiskKey" , childCnd.getTargetDiskKey());
        }

        // update the file parent path, according to whether newPath is the same as oldPath.
        if (StrUtil.isNotBlank(childCnd.getNewParentPath())
                &&
                StrUtil.isNotBlank(childCnd.getOldParentPath())
                &&
                !childCnd.getNewParentPath().equals(childCnd.getOldParentPath())
        ) {

            // Skipped when either path is blank or both are equal, since the prefix swap would
            // then change nothing.
            sql.appendSourceSql(" ,parent_path = @newPath || SUBSTR(parent_path, LENGTH(@oldPath) + 1 ) ")
                    .setParam("oldPath" , childCnd.getOldParentPath())
                    .setParam("newPath" , childCnd.getNewParentPath());

        }

        // update the file parent IdsPath according to whether newIdsPath and oldIdsPath are the same.
        if (StrUtil.isNotBlank(childCnd.getNewParentIdsPath())
                &&
                StrUtil.isNotBlank(childCnd.getOldParentIdsPath())
                &&
                !childCnd.getNewParentIdsPath().equals(childCnd.getOldParentIdsPath())
        ) {

            // Prefix swap on the ids path: old /1/2, new /3/2 and a row /1/2/8 keep SUBSTR from
            // LENGTH('/1/2')+1 = 5, which is /8, giving /3/2/8.
            sql.appendSourceSql(" ,parent_ids_path = @newParentIdsPath || SUBSTR(parent_ids_path, LENGTH(@oldParentIdsPath) + 1 ) ")
                    .setParam("oldParentIdsPath" , childCnd.getOldParentIdsPath())
                    .setParam("newParentIdsPath" , childCnd.getNewParentIdsPath());

        }

        // The WHERE uses the old prefix; SQL evaluates it against each row's values before this
        // statement's SET, so rows whose path is being rewritten are still matched.
        sql.appendSourceSql(" WHERE parent_ids_path like @keyValue ").setParam("keyValue" , this.childCnd.getOldParentIdsPath() + "%");


        return sql;

    }


    /**
     * Execute SQL list.
     *
     * @param list SQL array.
     */
    private void execBatchSqls(List<Sql> list) {

        // Drops null entries and hands the rest to DirInfoDao.execSQL in list order, which is the
        // order every handler depends on.
        Sql[] sqlArr = list
                .stream()
                .filter(e -> e != null)
                .toArray(Sql[]::new);

        IocBeanManager.ioc.get(DirInfoDao.class).execSQL(sqlArr);
    }


}
