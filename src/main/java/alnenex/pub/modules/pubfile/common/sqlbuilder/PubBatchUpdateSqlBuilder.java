/*
 * Builds and runs batches of SQL statements against pub_file_info that rename, move or
 * force-delete one record, plus its whole subtree when a child condition is set, and then mirrors
 * the change into the path-maintenance helper. Callers get an instance for one operation type,
 * fill the parent condition, call genChildCondition only when descendants must follow, and finally
 * call execSql. Each handler runs its statement list in one call and records path changes only
 * afterwards, so a batch that throws skips that bookkeeping.
 */
package alnenex.pub.modules.pubfile.common.sqlbuilder;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.modules.files.common.AsyncFileDelManager;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.pubfile.common.pathback.PubFilePathBackUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;

/**
 * sql建造者
 */
@Data
public class PubBatchUpdateSqlBuilder {

    /**
     * 父条件
     */
    private PubParentCnd parentCnd;

    /**
     * 子条件
     */
    private PubChildCnd childCnd;

    /**
     * sql构建类型
     */
    private PubSqlBuildType sqlBuildType;

    /**
     * 路径维护
     */
    private PubFilePathBackUtils pubFilePathBackUtils;

    /**
     * 获取实例对象
     */
    public static PubBatchUpdateSqlBuilder getInstance(PubSqlBuildType sqlType) {
        // A fresh parent condition is always created here, but the child condition stays null
        // until genChildCondition is called, and that null is what every handler checks to decide
        // whether descendants are touched.
        PubBatchUpdateSqlBuilder batchUpdateSqlBuilder = new PubBatchUpdateSqlBuilder();
        batchUpdateSqlBuilder.parentCnd = new PubParentCnd();
        batchUpdateSqlBuilder.sqlBuildType = sqlType;
        batchUpdateSqlBuilder.pubFilePathBackUtils =
                IocBeanManager.ioc.get(PubFilePathBackUtils.class);
        return batchUpdateSqlBuilder;
    }

    /**
     * Each call replaces any earlier child condition with an empty one; the caller fills the
     * returned object, which the builder still holds by reference.
     */
    public PubChildCnd genChildCondition() {
        this.childCnd = new PubChildCnd();
        return childCnd;
    }

    /**
     * sql执行
     **/
    public void execSql() {
        // A null type makes this switch throw NullPointerException; the default branch runs no SQL
        // and changes nothing.
        switch (sqlBuildType) {
            case modifyDirName -> {
                handModifyDirName();
            }
            case commonMove -> {
                handCommonMove();
            }
            case delForce -> {
                handDelForce();
            }
            default -> {
            }
        }
    }

    /**
     * 处理强制删除
     **/
    private void handDelForce() {

        long currentTime = System.currentTimeMillis();
        List<Sql> list = new ArrayList<>(6);

        //插入需要删除的设置
        Sql insertSql = Sqls.create("insert into file_del_task (file_path, file_id, create_date, update_date, file_category) select real_path,id, @nowTime, @nowTime, 1 from  pub_file_info where id=@id ")
                .setParam("id", parentCnd.getId())
                .setParam("nowTime",currentTime);
        // The task row is copied from pub_file_info with SELECT, so this insert must run before
        // the delete of the same id, or it would find no row.
        list.add(insertSql);
        // Descendants are matched by prefix: an old ids path of /1/5/ becomes the pattern /1/5/%,
        // which also matches /1/5/9/, so every level below is queued and then removed.
        if (childCnd != null) {
            Sql insertSubSql = Sqls.create("insert into file_del_task (file_path,file_id, create_date, update_date, file_category) select real_path,id, @nowTime, @nowTime, 1 from pub_file_info where parent_ids_path like @keyValue ")
                    .setParam("keyValue", childCnd.getOldParentIdsPath() + "%")
                    .setParam("nowTime",currentTime);
            Sql deleteSubSql = Sqls.create(" delete from pub_file_info  where parent_ids_path like @keyValue ")
                            .setParam("keyValue", childCnd.getOldParentIdsPath() + "%");
            list.add(insertSubSql);
            list.add(deleteSubSql);
        }
        Sql deleteSql = Sqls.create("delete from pub_file_info where id =@id")
                .setParam("id", parentCnd.getId());
        list.add(deleteSql);

        execBatchSqls(list);

        //触发异步删除任务
        AsyncFileDelManager asyncFileDelManager = IocBeanManager.ioc.get(AsyncFileDelManager.class);
        asyncFileDelManager.triggerJobs();

        //目录树维护
        pubFilePathBackUtils.addDelInfo(parentCnd.getOriDiskKey(), parentCnd.getId());
        if (childCnd != null) {
            pubFilePathBackUtils.addDelSubInfo(parentCnd.getOriDiskKey(), childCnd.getOldParentIdsPath());
        }
    }

    /**
     * 处理移动到跨盘符/盘符移动
     */
    private void handCommonMove() {

        // All eight parent fields are required for a move, and the checks run before any SQL is
        // built, so a missing value throws IllegalArgumentException and nothing is written.
        Assert.notNull(parentCnd.getId(), "parentCnd.id不能为空");
        Assert.notNull(parentCnd.getName(), "parentCnd.name不能为空");
        Assert.notNull(parentCnd.getParentId(), "parentCnd.parentId不能为空");
        Assert.notNull(parentCnd.getParentIdsPath(), "parentCnd.parentIdsPath 不能为空");
        Assert.notNull(parentCnd.getParentPath(), "parentCnd.parentPath 不能为空");
        Assert.notNull(parentCnd.getDiskKey(), "parentCnd.diskKey 不能为空");
        Assert.notNull(parentCnd.getOriDiskKey(), "parentCnd.oriDiskKey 不能为空");
        Assert.notNull(parentCnd.getTargetDiskKey(), "parentCnd.targetDiskKey 不能为空");

        List<Sql> list = new ArrayList<>(2);
        Sql sql = genUpdatePSql();
        list.add(sql);

        // Both old and new paths are required here, unlike a rename, because a move rewrites the
        // ids path prefix of every descendant as well as the name path.
        if (childCnd != null) {
            Assert.notNull(childCnd.getOldParentPath(), "childCnd.getOldParentPath不能为空");
            Assert.notNull(childCnd.getOldParentIdsPath(), "childCnd.getOldParentIdsPath()不能为空");
            Assert.notNull(childCnd.getNewParentPath(), "childCnd.getNewParentPath()不能为空");
            Assert.notNull(childCnd.getNewParentIdsPath(), "childCnd.newParentIdsPath()不能为空");

            Sql subSql = genUpdateSubSql();
            list.add(subSql);
        }

        execBatchSqls(list);

        //目录树维护
        pubFilePathBackUtils.addUpdateInfo(parentCnd.getId(),
                parentCnd.getOriDiskKey(),
                parentCnd.getTargetDiskKey(),
                parentCnd.getName(),
                parentCnd.getParentPath(),
                parentCnd.getParentIdsPath());

        if (childCnd != null) {
            pubFilePathBackUtils.addBatchUpdateSub(parentCnd.getOriDiskKey(),
                    parentCnd.getTargetDiskKey(),
                    childCnd.getOldParentIdsPath(),
                    childCnd.getNewParentIdsPath(),
                    childCnd.getOldParentPath(),
                    childCnd.getNewParentPath());
        }
    }

    /**
     * 处理修改目录
     */
    @NotNull
    private void handModifyDirName() {
        // A rename needs only id and name; genUpdatePSql still adds parent_id and path columns if
        // they happen to be set on the parent condition.
        Assert.notNull(parentCnd.getId(), "parentCnd.id不能为空");
        Assert.notNull(parentCnd.getName(), "parentCnd.name不能为空");
        List<Sql> list = new ArrayList<>(2);
        Sql sql = genUpdatePSql();
        list.add(sql);

        // No new ids path is required because a rename keeps the ids chain; with it left null,
        // genUpdateSubSql skips the parent_ids_path clause and rewrites only parent_path.
        if (childCnd != null) {
            Assert.notNull(childCnd.getOldParentPath(), "childCnd.getOldParentPath不能为空");
            Assert.notNull(childCnd.getNewParentPath(), "childCnd.getNewParentPath()不能为空");
            Assert.notNull(childCnd.getOldParentIdsPath(), "childCnd.getOldParentIdsPath()不能为空");
            Sql subSql = genUpdateSubSql();
            list.add(subSql);
        }

        execBatchSqls(list);

        //目录树维护
        pubFilePathBackUtils.updateInfos(parentCnd.getId(), parentCnd.getOriDiskKey(), parentCnd.getName());
        if (childCnd != null) {
            // The same disk key is passed as source and target and the new ids path is null, since
            // a rename stays on one disk and keeps ids.
            pubFilePathBackUtils.addBatchUpdateSub(parentCnd.getOriDiskKey(), parentCnd.getOriDiskKey(),
                    childCnd.getOldParentIdsPath(), null,
                    childCnd.getOldParentPath(), childCnd.getNewParentPath());
        }
    }

    /**
     * 生成更新自身的sql
     *
     * @return sql语句
     */
    private Sql genUpdatePSql() {
        // disk_status=1 is always set first so each optional column can be appended with a leading
        // comma; blank strings and a null parent id leave their column unchanged.
        Sql sql = Sqls.create("update pub_file_info set disk_status=1 ")
                .setParam("name", parentCnd.getName());
        if (StrUtil.isNotBlank(parentCnd.getName())) {
            sql.appendSourceSql(" , name = @name ").setParam("name", parentCnd.getName());
        }
        if (parentCnd.getParentId() != null) {
            sql.appendSourceSql(", parent_id =@parentId ").setParam("parentId", parentCnd.getParentId());
        }
        if (StrUtil.isNotBlank(parentCnd.getParentPath())) {
            sql.appendSourceSql(" , parent_path = @parentPath ").setParam("parentPath", parentCnd.getParentPath());
        }
        if (StrUtil.isNotBlank(parentCnd.getParentIdsPath())) {
            sql.appendSourceSql(" , parent_ids_path = @parentIdsPath ").setParam("parentIdsPath", parentCnd.getParentIdsPath());
        }

        sql.appendSourceSql(" where id = @id")
                .setParam("id", parentCnd.getId());
        return sql;
    }

    /**
     * 构建子类的sql
     *
     * @return sql语句
     */
    private Sql genUpdateSubSql() {
        Sql sql = Sqls.create("update pub_file_info set disk_status=1  ");

        // Rewrites only the leading part of each descendant's path: with old path /a/b and new
        // path /x, a row holding /a/b/c keeps SUBSTR from position 5, giving /c, and becomes /x/c.
        // Skipped when either path is blank or both are equal.
        if (StrUtil.isNotBlank(childCnd.getNewParentPath()) && StrUtil.isNotBlank(childCnd.getOldParentPath())
                && !childCnd.getNewParentPath().equals(childCnd.getOldParentPath())) {
            sql.appendSourceSql(" ,parent_path = @newPath || SUBSTR(parent_path, LENGTH(@oldPath) + 1 ) ")
                    .setParam("oldPath", childCnd.getOldParentPath())
                    .setParam("newPath", childCnd.getNewParentPath());
        }
        // Same prefix swap for the ids path, skipped in a rename, where the new ids path is null.
        if (StrUtil.isNotBlank(childCnd.getNewParentIdsPath()) && StrUtil.isNotBlank(childCnd.getOldParentIdsPath())
                && !childCnd.getNewParentIdsPath().equals(childCnd.getOldParentIdsPath())) {
            sql.appendSourceSql(" ,parent_ids_path = @newParentIdsPath || SUBSTR(parent_ids_path, LENGTH(@oldParentIdsPath) + 1 ) ")
                    .setParam("oldParentIdsPath", childCnd.getOldParentIdsPath())
                    .setParam("newParentIdsPath", childCnd.getNewParentIdsPath());
        }

        // Descendants are selected by old ids path prefix; when neither path changes, the
        // statement still runs and only sets disk_status.
        sql.appendSourceSql(" WHERE parent_ids_path like @keyValue ")
                .setParam("keyValue", childCnd.getOldParentIdsPath() + "%");

        return sql;
    }

    /**
     * 批量执行sql
     */
    private void execBatchSqls(List<Sql> list) {
        // Null entries are dropped before the array reaches the DAO, which receives all statements
        // in list order in one call.
        Sql[] sqlArr = list.stream().filter(e -> e != null).toArray(Sql[]::new);
        DirInfoDao dirInfoDao = IocBeanManager.ioc.get(DirInfoDao.class);
        dirInfoDao.execSQL(sqlArr);
    }
}
