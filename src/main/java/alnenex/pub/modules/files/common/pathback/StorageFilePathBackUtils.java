/*
 * Keeps a per-disk SQLite copy of file and folder path records, so that a disk's contents can be
 * rebuilt from the disk itself. The public change methods turn each insert, rename, move, soft
 * delete, restore or forced delete into a model and append it to one shared deque. One pool task
 * at a time drains that deque in order, opens or reuses a cached NutDao for the model's source
 * disk, and dispatches on actType. scanUserStoreFile works the other way: it reads a disk's copy
 * to recreate folders and then files in the main tables, and physically removes soft-deleted
 * files. currentRealPathsTask queues a real-path refresh for every file record.
 */
package alnenex.pub.modules.files.common.pathback;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BasePage;
import alnenex.common.components.IocBeanManager;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.dao.DeviceFileSysDao;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.service.DirInfoService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.nutz.dao.Cnd;
import org.nutz.dao.FieldFilter;
import org.nutz.dao.FieldMatcher;
import org.nutz.dao.Sqls;
import org.nutz.dao.impl.NutDao;
import org.nutz.dao.impl.SimpleDataSource;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 *  处理文件路径备份的工具类
 */
@IocBean
public class StorageFilePathBackUtils {


    private static final Logger log = LoggerFactory.getLogger(StorageFilePathBackUtils.class);


    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    /**
     * Main file table DAO: currentRealPathsTask reads it page by page, and scanRecoveryFile writes
     * to it when files are recovered from a disk.
     */
    @Inject
    private FileInfoDao fileInfoDao;


    @Inject
    private DirInfoDao dirInfoDao;

    /**
     * Recreates folder records during scanRecoveryDir.
     */
    @Inject
    private DirInfoService dirInfoService;

    @Inject
    private DeviceFileSysDao deviceFileSysDao;

    /***
     *  等待队列，按顺序单线程写入 sqlite
     */
    private ConcurrentLinkedDeque<FilePathBackModel> waitQueue = new ConcurrentLinkedDeque<>();

    /***
     * 任务是否在运行
     */
    private AtomicBoolean isTaskRunning = new AtomicBoolean(false);

    /**
     * Holds one NutDao per disk, keyed by the text before "store" in the path given to initNutDao,
     * so each filePath.db is opened, created and migrated only once. It is filled from the worker
     * thread and from scanUserStoreFile.
     */
    private Map<String, NutDao> nuzDaoMap = new HashMap<>();

    /**
     * Queues a full upsert of a file record. Matching properties are copied from the entity, the
     * source is the entity's own disk, and isDel is false. With no target disk the worker takes
     * the same-disk path: it inserts the model when its id has no row, and otherwise updates only
     * the fields the model carries.
     */
    public void addInitInfo(FileInfoEntity fileInfo) {
        String oriRootPath = FileUtils.getRootDir(fileInfo.getDiskKey()) + FileUtils.STORE;
        FilePathBackModel e = new FilePathBackModel();
        BeanUtil.copyProperties(fileInfo, e, true);
        e.setOriDiskPath(oriRootPath);
        e.setIsDel(false);
        // 创建和更新是一样的
        waitQueue.addLast(e);
        // Same start logic as addModel2QueueHandle: only the caller that flips the flag from false
        // to true launches a worker.
        if (!isTaskRunning.getAndSet(true)) {
            startUpdateTask();
        }
    }

    /**
     * Same upsert as addInitInfo but with isDel true, so the record lands in the backup as a
     * recycled file. When the row already exists, updateOneInfo also writes del_time from the
     * model.
     */
    public void addInitInfoOfRecycle(FileInfoEntity fileInfo) {
        String oriRootPath = FileUtils.getRootDir(fileInfo.getDiskKey()) + FileUtils.STORE;
        FilePathBackModel e = new FilePathBackModel();
        BeanUtil.copyProperties(fileInfo, e, true);
        e.setOriDiskPath(oriRootPath);
        e.setIsDel(true);
        waitQueue.addLast(e);
        if (!isTaskRunning.getAndSet(true)) {
            startUpdateTask();
        }
    }


    /**
     * Queues a checksum-only change: the model holds just the id, the source disk path and the
     * value passed as crc64Val, stored in fileMd5. For an existing row, updateOneInfo writes only
     * file_md5 (plus the no-op safety_type). With no row, the sparse model itself is inserted.
     */
    public void updateMd5(Long id, Integer diskKey, String crc64Val) {
        String oriRootPath = FileUtils.getRootDir(diskKey) + FileUtils.STORE;
        FilePathBackModel backModel = new FilePathBackModel();
        backModel.setOriDiskPath(oriRootPath);
        backModel.setId(id);
        backModel.setFileMd5(crc64Val);
        addModel2QueueHandle(backModel);
    }

    /**
     * The disk is not passed in, so it is read from the main file record, which must therefore
     * exist for this id. Only video_time is then changed on the backup row.
     */
    public void updateVideoDuring(Long id, Long videoTime) {
        FileInfoEntity fileInfoEntity = IocBeanManager.ioc.get(FileInfoDao.class).selectById(id);
        String oriRootPath = FileUtils.getRootDir(fileInfoEntity.getDiskKey()) + FileUtils.STORE;
        FilePathBackModel backModel = new FilePathBackModel();
        backModel.setOriDiskPath(oriRootPath);
        backModel.setId(id);
        backModel.setVideoTime(videoTime);
        addModel2QueueHandle(backModel);
    }

    /***
     *  添加文件更新信息
     *
     * @param fileInfo  目标文件的原始记录
     * @param oriDiskKey  原始磁盘key
     * @param targetDiskKey  目标磁盘key
     */
    public void addUpdateInfo(FileInfoEntity fileInfo, Integer oriDiskKey, Integer targetDiskKey) {
        // The source is oriDiskKey's database. A different target disk makes the worker fetch the
        // source row, overlay only a non-blank name, parentPath and parentIdsPath and a non-null
        // safetyType, insert it into the target database and delete it from the source. The
        // entity's realPath is not applied on that path.
        String oriRootPath = FileUtils.getRootDir(oriDiskKey) + FileUtils.STORE;
        FilePathBackModel model = new FilePathBackModel(fileInfo.getId(), fileInfo.getIsFile(), fileInfo.getRealPath(), fileInfo.getName(), fileInfo.getParentPath(), fileInfo.getParentIdsPath(), fileInfo.getSafetyType(), false);
        model.setOriDiskPath(oriRootPath);
        // A null targetDiskKey leaves targetDiskPath null, which makes handUpdateInfos pick the
        // same-disk upsert.
        if (targetDiskKey != null) {
            String targetRootPath = FileUtils.getRootDir(targetDiskKey) + FileUtils.STORE;
            model.setTargetDiskPath(targetRootPath);
        }
        addModel2QueueHandle(model);
    }

    /***
     *  添加更新信息
     *  可实现跨盘移动
     * @param id
     * @param oriDiskKey   原始磁盘key
     * @param targetDiskKey  目标磁盘key
     * @param name
     * @param parentPath
     * @param parentIdsPath
     * @param safetyType
     */
    public void addUpdateInfo(Long id, Integer oriDiskKey, Integer targetDiskKey, String name, String parentPath, String parentIdsPath, Integer safetyType) {
        // Builder form with actType 1 and both roots resolved, so targetDiskKey is needed here. If
        // both keys resolve to the same root string, handUpdateInfos sends the model to the
        // same-disk upsert. Otherwise the row moves to the target disk's database, as in the
        // entity overload.
        String oriRootPath = FileUtils.getRootDir(oriDiskKey) + FileUtils.STORE;
        String targetRootPath = FileUtils.getRootDir(targetDiskKey) + FileUtils.STORE;
        FilePathBackModel model = FilePathBackModel.builder()
                .id(id).oriDiskPath(oriRootPath).targetDiskPath(targetRootPath)
                .name(name).parentPath(parentPath)
                .parentIdsPath(parentIdsPath)
                .actType(1).safetyType(safetyType)
                .build();
        addModel2QueueHandle(model);
    }

    /***
     *  批量更新子目录下的 父路径信息
     *  可实现跨盘移动
     * @param oriDiskKey
     * @param targetDiskKey
     * @param oldParentIdsPath
     * @param newParentIdsPath
     * @param oldParentPath
     * @param newParentPath
     * @param safetyType
     */
    public void addBatchUpdateSub(Integer oriDiskKey, Integer targetDiskKey, String oldParentIdsPath, String newParentIdsPath, String oldParentPath, String newParentPath, Integer safetyType) {
        // Queues a subtree update located by oldParentIdsPath, handled in the actType 2 branches.
        // Every row whose parent_ids_path starts with oldParentIdsPath gets its parent_path and
        // parent_ids_path prefixes swapped, and gets its safety type set when safetyType is not
        // null. Across disks, those rows are first copied to the target database and then deleted
        // from the source.
        String oriRootPath = FileUtils.getRootDir(oriDiskKey) + FileUtils.STORE;
        String targetRootPath = FileUtils.getRootDir(targetDiskKey) + FileUtils.STORE;
        FilePathBackBatchModel batchModel = new FilePathBackBatchModel(oriRootPath, targetRootPath, oldParentIdsPath, newParentIdsPath, oldParentPath, newParentPath, safetyType, null);
        addModel2QueueHandle(batchModel);
    }

    /***
     *
     * 批量更新软删除
     * @param oriDiskKey
     * @param targetDiskKey
     * @param oldParentIdsPath
     * @param newParentIdsPath
     * @param oldParentPath
     * @param newParentPath
     * @param safetyType
     * @param isDel
     * @param delTime
     */
    public void updateDelSubInfos(Integer oriDiskKey, Integer targetDiskKey, String oldParentIdsPath, String newParentIdsPath, String oldParentPath, String newParentPath, Integer safetyType, Boolean isDel, Long delTime) {
        // Cross-disk variant of the subtree update that also sets is_del and del_time, so a folder
        // can be recycled or restored while it moves between disks.
        String oriRootPath = FileUtils.getRootDir(oriDiskKey) + FileUtils.STORE;
        String targetRootPath = FileUtils.getRootDir(targetDiskKey) + FileUtils.STORE;
        FilePathBackBatchModel batchModel = new FilePathBackBatchModel(oriRootPath, targetRootPath, oldParentIdsPath, newParentIdsPath, oldParentPath, newParentPath, safetyType, isDel);
        batchModel.setDelTime(delTime);
        addModel2QueueHandle(batchModel);
    }

    /***
     *  更新文件名
     * @param id
     * @param diskKey  磁盘key
     * @param fileName
     */
    public void updateInfos(Long id, Integer diskKey, String fileName) {
        // Queues a rename: the model holds only the id and the new name, so updateOneInfo changes
        // the name alone on an existing row.
        String oriRootPath = FileUtils.getRootDir(diskKey) + FileUtils.STORE;
        FilePathBackModel model = new FilePathBackModel(id, null, fileName, null, null, null);
        model.setOriDiskPath(oriRootPath);
        addModel2QueueHandle(model);
    }

    /***
     *  更新实际路径
     * @param id
     * @param diskKey
     * @param realPath
     */
    public void updateRealPath(Long id, Integer diskKey, String realPath) {
        // Queues a real_path change for one id; currentRealPathsTask calls this for every file
        // record. A blank realPath leaves the column as it is.
        String oriRootPath = FileUtils.getRootDir(diskKey) + FileUtils.STORE;
        FilePathBackModel e = new FilePathBackModel(id, realPath, null, null, null, null);
        e.setOriDiskPath(oriRootPath);
        addModel2QueueHandle(e);
    }

    /***
     *
     * 软删除记录
     * @param id
     * @param isDel
     * @param delTime
     */
    public void updateDelInfos(Long id, Integer diskKey, Boolean isDel, Long delTime, String name, String parentIdsPath) {
        // Queues a soft delete or restore for one record. name and parentIdsPath are carried too
        // and written when non-blank. With isDel false, updateOneInfo sets del_time to null
        // whatever delTime holds.
        String oriRootPath = FileUtils.getRootDir(diskKey) + FileUtils.STORE;
        FilePathBackModel e = new FilePathBackModel(id, null, null, null, null, isDel);
        e.setOriDiskPath(oriRootPath);
        e.setDelTime(delTime);
        e.setName(name);
        e.setParentIdsPath(parentIdsPath);
        addModel2QueueHandle(e);
    }


    /***
     *
     *  批量软删除子目录下所有的内容
     *
     * @param diskKey
     * @param oldParentIds
     * @param newParentIdsPath
     * @param oldParentPath
     * @param newParentPath
     * @param isDel
     * @param delTime
     */
    public void updateDelSubInfos(Integer diskKey, String oldParentIds, String newParentIdsPath, String oldParentPath, String newParentPath, Boolean isDel, Long delTime) {
        // Same-disk subtree soft delete or restore. No target path is set, so handUpdateInfos
        // keeps the model on oriDiskPath, and the batch rewrites a prefix only when its old and
        // new values differ.
        String oriRootPath = FileUtils.getRootDir(diskKey) + FileUtils.STORE;
        FilePathBackBatchModel model = new FilePathBackBatchModel();
        model.setOriDiskPath(oriRootPath);
        model.setIsDel(isDel);
        model.setOldParentIdsPath(oldParentIds);
        model.setOldParentPath(oldParentPath);
        model.setDelTime(delTime);
        model.setNewParentPath(newParentPath);
        model.setNewParentIdsPath(newParentIdsPath);
        addModel2QueueHandle(model);
    }

    /***
     *   强制删除文件夹下所有的信息
     * @param diskKey
     * @param oldParentIdsPath 旧的子目录路径
     * @param delTime  只删除该删除时间的数据，如果不输入就是删除所有子目录
     */
    public void addDelSunInfo(Integer diskKey, String oldParentIdsPath, Long delTime) {
        // Queues a hard delete of the subtree under oldParentIdsPath. With delTime null, every row
        // whose parent_ids_path starts with that prefix goes. With delTime set, only rows that
        // also carry that del_time go, which limits the purge to items removed in one delete.
        String oriRootPath = FileUtils.getRootDir(diskKey) + FileUtils.STORE;
        FilePathBackDelModel delModel = new FilePathBackDelModel();
        delModel.setOriDiskPath(oriRootPath);
        delModel.setDelTime(delTime);
        delModel.setDelIdsPath(oldParentIdsPath);
        addModel2QueueHandle(delModel);
    }

    /**
     * Queues a hard delete of one backup row by id on the given disk.
     */
    public void addDelInfo(Integer oriDiskKey, Long id) {
        String oriRootPath = FileUtils.getRootDir(oriDiskKey) + FileUtils.STORE;
        FilePathBackDelModel delModel = new FilePathBackDelModel();
        delModel.setOriDiskPath(oriRootPath);
        delModel.setId(id);
        addModel2QueueHandle(delModel);
    }


    /**
     * The old and new parent ids paths are both pidsPath and the name paths are null, so
     * updateBatchSubInfo skips both prefix rewrites. For rows under pidsPath it changes only
     * is_del and del_time, and safety_type is assigned to itself.
     */
    public void updateDelSubInfosByParentIdsPath(Integer diskKey, String pidsPath, Boolean isDel, Long delTime) {
        String oriRootPath = FileUtils.getRootDir(diskKey) + FileUtils.STORE;

        FilePathBackBatchModel batchModel = new FilePathBackBatchModel(null, null, pidsPath, pidsPath, null, null, null, isDel);
        batchModel.setOriDiskPath(oriRootPath);
        batchModel.setDelTime(delTime);
        addModel2QueueHandle(batchModel);

    }


    /**
     * Appends first, then tries to claim the running flag. getAndSet returns the previous value,
     * so only a caller that sees false starts a worker. The other callers rely on the running
     * worker, or on its final recheck, to pick up their model.
     */
    private void addModel2QueueHandle(FilePathBackModel backModel) {
        waitQueue.addLast(backModel);
        if (!isTaskRunning.getAndSet(true)) {
            startUpdateTask();
        }
    }

    /**
     * Drains the deque on the shared pool in FIFO order, so changes to the same record apply in
     * the order they were queued. Each model opens the database of its source disk. actType 3 is
     * handled as a hard delete, and anything else as an update.
     */
    private void startUpdateTask() {
        ThreadPoolManager.threadPool.execute(() -> {
            try {
                while (waitQueue.size() != 0) {
                    FilePathBackModel e = waitQueue.pollFirst();
                    if (e != null) {
                        NutDao oriDao = initNutDao(e.getOriDiskPath());
                        if (e.getActType().equals(3)) {
                            handForceDelDiskBackInfo(e, oriDao);
                        } else {
                            handUpdateInfos(e, oriDao);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception ends this drain. The model that threw has already been polled and
                // is not retried, while the rest stay queued.
                log.error("method:startUpdateTask(): 更新备份信息异常--> {}", e);
            } finally {
                // Clearing the flag and then rechecking the deque covers a model added after the
                // loop saw the deque empty but while the flag was still true. That producer did
                // not start a worker, so this recheck does. After an exception, the recheck also
                // restarts a drain for the remaining models.
                isTaskRunning.set(false);
                if (!waitQueue.isEmpty() && !isTaskRunning.getAndSet(true)) {
                    startUpdateTask();
                }
            }
        });
    }

    /**
     * A change counts as cross-disk only when a target root is set and differs from the source
     * root as a string.
     */
    private void handUpdateInfos(FilePathBackModel e, NutDao oriDao) {
        if (e.getTargetDiskPath() != null && !e.getOriDiskPath().equals(e.getTargetDiskPath())) {
            handUpdateInfosOfDiffDisk(e, oriDao);
        } else {
            handUpdateInfosOfSameDisk(e, oriDao);
        }
    }

    /**
     *
     *  强制删除数据
     * @param e
     * @param oriDao
     */
    private void handForceDelDiskBackInfo(FilePathBackModel e, NutDao oriDao) {
        // Both parts can run for one model: an id deletes that row, and a non-blank delIdsPath
        // then deletes the subtree.
        FilePathBackDelModel delModel = (FilePathBackDelModel) e;
        // 删除备份数据库中的记录
        if (e.getId() != null) {
            // 按id删除单条记录
            oriDao.delete(FilePathBackModel.class, e.getId());
            log.info("method:handForceDelDiskBackInfo(): 删除备份路径数据完成--> {}", e.getId());
        }

        if (StrUtil.isNotBlank(delModel.getDelIdsPath())) {
            // With delTime the statement reads "delete from file_path where del_time=@delTime and
            // parent_ids_path like @path"; without it, the where clause holds only the prefix
            // match. For a delIdsPath of /5/12, the pattern /5/12% matches rows whose
            // parent_ids_path begins with those characters.
            Sql delSql = Sqls.create("delete from file_path where ");
            if (delModel.getDelTime() != null) {
                delSql.appendSourceSql(" del_time=@delTime and").setParam("delTime", delModel.getDelTime());
            }
            // 删除目录下所有子文件
            delSql.appendSourceSql(" parent_ids_path like @path  ").setParam("path", delModel.getDelIdsPath() + "%");
            oriDao.execute(delSql);
            log.info("method:handForceDelDiskBackInfo(): 删除备份路径数据完成--> delIdsPath: {}, delTime:{}", delModel.getDelIdsPath(), delModel.getDelTime());
        }
    }

    /***
     *   处理不同磁盘的更新信息
     * @param e
     * @param oriDao
     */
    private void handUpdateInfosOfDiffDisk(FilePathBackModel e, NutDao oriDao) {

        // Order matters for folders. The subtree rows are copied to the target first. They are
        // then rewritten there, with the still-old prefix as locator. Only after that are they
        // deleted from the source, so a failure before the delete leaves the source rows in place.
        NutDao targetDao = initNutDao(e.getTargetDiskPath());
        // 如果是文件夹，进行批量更新
        if (e.getActType().equals(2)) {
            FilePathBackBatchModel batchModel = (FilePathBackBatchModel) e;
            // 1 查询原始磁盘下该目录下的所有数据
            String oldParentIdsPath = batchModel.getOldParentIdsPath();
            // These rows keep their existing ids when inserted into the target database.
            List<FilePathBackModel> list = oriDao.query(FilePathBackModel.class, Cnd.where("parent_ids_path", "like", oldParentIdsPath + "%"));
            //   2 存到目标磁盘
            for (FilePathBackModel model : list) {
                targetDao.insert(model, FieldFilter.create(FilePathBackModel.class, FieldMatcher.create(false)));
            }
            //   3 在目标磁盘更新目录下所有数据
            updateBatchSubInfo(e, targetDao);
            //   4 在旧磁盘删除所有子目录下的数据
            Sql delSql = Sqls.create("delete from file_path where parent_ids_path like @path ")
                    .setParam("path", oldParentIdsPath + "%");
            // The source rows are removed last, using the same prefix as the query above.
            oriDao.execute(delSql);
            log.info("method:handDiffDiskBackInfos():批量处理不同磁盘备份路径信息完成--> {}", oldParentIdsPath);

        } else {
            // 1 查询原始磁盘该数据
            FilePathBackModel fetch = oriDao.fetch(FilePathBackModel.class, e.getId());
            // A missing source row ends the move with a warning, and nothing is written to the
            // target.
            if (fetch == null) {
                log.warn("method:handDiffDiskBackInfos(): 原始磁盘无该备份路径信息--> {}", e.getId());
                return;
            }
            // Only non-blank values replace the stored ones, so an empty field in the model keeps
            // the source value.
            if (StrUtil.isNotBlank(e.getName())) {
                fetch.setName(e.getName());
            }
            if (StrUtil.isNotBlank(e.getParentPath())) {
                fetch.setParentPath(e.getParentPath());
            }
            if (StrUtil.isNotBlank(e.getParentIdsPath())) {
                fetch.setParentIdsPath(e.getParentIdsPath());
            }
            // The overlaid row, still under its original id, is then inserted into the target
            // database and removed from the source.
            if (e.getSafetyType() != null) {
                fetch.setSafetyType(e.getSafetyType());
            }
            //  2 存入目标磁盘
            targetDao.insert(fetch, FieldFilter.create(FilePathBackModel.class, FieldMatcher.create(false)));
            //  3 在旧磁盘删除该数据
            oriDao.delete(fetch);
            log.info("method:handDiffDiskBackInfos():处理不同磁盘备份路径信息完成--> {}", e.getId());
        }

    }

    /***
     *
     *   处理相同磁盘的更新信息
     * @param e
     * @param nutDao
     */
    private void handUpdateInfosOfSameDisk(FilePathBackModel e, NutDao nutDao) {

        // 如果是文件夹，进行批量更新
        if (e.getActType().equals(2)) {
            // Folder subtree: one UPDATE over the rows whose parent_ids_path starts with the old
            // prefix.
            updateBatchSubInfo(e, nutDao);
        } else {
            // 如果是文件，进行单个更新
            FilePathBackModel fetch = nutDao.fetch(FilePathBackModel.class, e.getId());
            // Upsert by id. A missing row is inserted from the model as it is, so a sparse model
            // such as one from updateMd5 creates a row holding only the fields it carries. An
            // existing row gets only the fields that are set.
            if (fetch == null) {
                nutDao.insert(e, FieldFilter.create(FilePathBackModel.class, FieldMatcher.create(false)));
            } else {
                updateOneInfo(e, nutDao);
            }
            log.info("method:handSameDiskBackInfos(): 更新单个磁盘备份路径信息-->id: {}", e.getId());
        }
    }

    /***
     *
     * 进行对应的批量更新
     *
     *    FilePathBackModel  作为更新内容的模型
     *  FilePathBackBatchModel 作为更新范围的定位信息
     *
     * @param e
     * @param nutDao
     */
    private void updateBatchSubInfo(FilePathBackModel e, NutDao nutDao) {

        // actType 2 models are cast to FilePathBackBatchModel for their locator fields.
        FilePathBackBatchModel batchModel = (FilePathBackBatchModel) e;
        String newParentIdsPath = batchModel.getNewParentIdsPath();
        String oldParentIdsPath = batchModel.getOldParentIdsPath();
        String newParentPath = batchModel.getNewParentPath();
        String oldParentPath = batchModel.getOldParentPath();

        // 执行批量更新
        Sql sql = Sqls.create(" update file_path set  ");
        // safety_type is always assigned, to itself when no type is given. This means every later
        // clause can start with a comma and the SET list is never empty.
        if (e.getSafetyType() != null) {
            sql.appendSourceSql(" safety_type=@safetyType ").setParam("safetyType", e.getSafetyType());
        } else {
            sql.appendSourceSql(" safety_type=safety_type ");
        }
        // A restore (isDel false) clears del_time, and a delete stamps the given delTime.
        if (e.getIsDel() != null) {
            sql.appendSourceSql(" ,is_del=@isDel ").setParam("isDel", e.getIsDel());
            if (!e.getIsDel()) {
                sql.appendSourceSql(" ,del_time= null ");
            } else {
                sql.appendSourceSql(" ,del_time=@delTime ").setParam("delTime", e.getDelTime());
            }
        }
        if (StrUtil.isNotBlank(newParentPath) && StrUtil.isNotBlank(oldParentPath) && !newParentPath.equals(oldParentPath)) {
            // Swaps the leading oldPath for newPath. Example: oldPath /a, newPath /b/a, row
            // parent_path /a/x. LENGTH('/a') + 1 = 3, SUBSTR('/a/x', 3) = '/x', and the result is
            // /b/a/x. The rows are matched by ids path, so their parent_path is expected to start
            // with oldPath.
            sql.appendSourceSql(" ,parent_path = @newPath || SUBSTR(parent_path, LENGTH(@oldPath) + 1 ) ").setParam("oldPath", oldParentPath).setParam("newPath", newParentPath);
        }

        if (StrUtil.isNotBlank(newParentIdsPath) && StrUtil.isNotBlank(oldParentIdsPath) && !newParentIdsPath.equals(oldParentIdsPath)) {
            // Same prefix swap on the ids path. It is skipped when old and new are equal, as in a
            // pure soft delete or restore.
            sql.appendSourceSql(" ,parent_ids_path = @newParentIdsPath || SUBSTR(parent_ids_path, LENGTH(@oldParentIdsPath) + 1 ) ")
                    .setParam("oldParentIdsPath", oldParentIdsPath)
                    .setParam("newParentIdsPath", newParentIdsPath);
        }

        // The subtree is located only by the old ids-path prefix.
        sql.appendSourceSql(" where parent_ids_path like @keyValue ").setParam("keyValue", oldParentIdsPath + "%");
        // A restore revives only rows stamped with the given delTime, so items deleted separately
        // earlier stay in the recycle bin.
        if (e.getIsDel() != null && !e.getIsDel()) {
            // 如果是软恢复，传入删除时间
            sql.appendSourceSql(" and del_time= @cndDelTime").setParam("cndDelTime", e.getDelTime());
        }
        // A delete skips rows that already carry a del_time, so earlier separate deletions keep
        // their own time and can still be restored on their own.
        if (e.getIsDel() != null && e.getIsDel()) {
            // 软删除时只处理尚未删除的数据
            sql.appendSourceSql(" and del_time is null");
        }
        nutDao.execute(sql);
        log.info("method:updateBatchSubInfo(): 批量更新备份路径信息完成 -->oldParentIdsPath :{},oldParentPath:{},newParentPath:{}, newParentIdsPath：{}", oldParentIdsPath, oldParentPath, newParentPath, newParentIdsPath);
    }


    /**
     * Updates one row by id with only the fields the model carries: a non-null safetyType,
     * videoTime and isDel, and a non-blank md5, name, realPath, parentPath and parentIdsPath.
     * Blank strings never clear a column, and an id with no row changes nothing.
     */
    private void updateOneInfo(FilePathBackModel e, NutDao nutDao) {

        // 执行更新
        Sql sql = Sqls.create(" update file_path set  ");

        if (e.getSafetyType() != null) {
            // 安全类型
            sql.appendSourceSql(" safety_type=@safetyType ").setParam("safetyType", e.getSafetyType());
        } else {
            sql.appendSourceSql(" safety_type=safety_type ");
        }
        if (e.getVideoTime() != null) {
            sql.appendSourceSql(" ,video_time=@videoTime").setParam("videoTime", e.getVideoTime());
        }
        if (StrUtil.isNotBlank(e.getFileMd5())) {
            sql.appendSourceSql(" ,file_md5=@fileMd5").setParam("fileMd5", e.getFileMd5());
        }
        // 名称
        if (StrUtil.isNotBlank(e.getName())) {
            sql.appendSourceSql(" ,name=@name").setParam("name", e.getName());
        }
        // 现在路径
        if (StrUtil.isNotBlank(e.getRealPath())) {
            sql.appendSourceSql(" ,real_path=@realPath").setParam("realPath", e.getRealPath());
        }
        // 是否删除
        if (e.getIsDel() != null) {
            sql.appendSourceSql(" ,is_del=@isDel ").setParam("isDel", e.getIsDel());
            // Same del_time rule as the batch update.
            if (!e.getIsDel()) {
                sql.appendSourceSql(" ,del_time= null ");
            } else {
                sql.appendSourceSql(" ,del_time=@delTime ").setParam("delTime", e.getDelTime());
            }
        }
        if (StrUtil.isNotBlank(e.getParentPath())) {
            sql.appendSourceSql(", parent_path = @parentPath").setParam("parentPath", e.getParentPath());
        }

        if (StrUtil.isNotBlank(e.getParentIdsPath())) {
            sql.appendSourceSql(", parent_ids_path = @parentIdsPath").setParam("parentIdsPath", e.getParentIdsPath());
        }
        sql.appendSourceSql(" where id = @id").setParam("id", e.getId());
        nutDao.execute(sql);
    }

    /**
     * Maps a path to its disk's database. The key is the text before the first "store", matched
     * case-sensitively, so a path /mnt/d1/store gives the key /mnt/d1/ and the file
     * /mnt/d1//filePath.db. A path without "store" is used whole, because subBefore then returns
     * its input.
     */
    @NotNull
    private NutDao initNutDao(String realPath) {
        String filePath = StrUtil.subBefore(realPath, "store", false);
        NutDao nutDao = nuzDaoMap.get(filePath);
        if (nutDao == null) {
            SimpleDataSource ds = new SimpleDataSource();
            // busy_timeout tells the SQLite driver to wait up to 30000 ms on a locked file instead
            // of failing at once.
            ds.setUrl("jdbc:sqlite:" + filePath + "/filePath.db?busy_timeout=30000");
            nutDao = new NutDao(ds);
            // Creates missing tables for the entity package without dropping existing ones, then
            // migrates file_path to the entity's columns.
            Daos.createTablesInPackage(nutDao, FilePathBackModel.class, false);
            Daos.migration(nutDao, FilePathBackModel.class, true, true, false);
            nuzDaoMap.put(filePath, nutDao);
        }
        return nutDao;
    }

    /**
     * Reassigns id, parent_ids_path and real_path on every row matching name, parent_path,
     * safety_type and is_del together. It runs directly on the given NutDao and does not go
     * through the queue.
     */
    public void updateIds(Long id, String ids, String realPath, String name, String parentPath, Integer safetyType, Integer isDel, NutDao nutDao) {

        // 多个字段定位数据库记录 更新新的id 和 对应的路径
        Sql sql = Sqls.create("update file_path set id=@newId, parent_ids_path=@ids, real_path=@realPath  " +
                        "where name=@name and  parent_path=@parentPath and safety_type= @safetyType and is_del = @isDel ")
                .setParam("newId", id).setParam("ids", ids).setParam("realPath", realPath)
                .setParam("parentPath", parentPath).setParam("safetyType", safetyType)
                .setParam("isDel", isDel).setParam("name", name);
        nutDao.execute(sql);
    }

    /**
     * One page of live folders (is_file 0, is_del 0), ordered by create_date ascending.
     */
    private List<FilePathBackModel> queryDirList(NutDao nutDao, Pager pager) {
        return nutDao.query(FilePathBackModel.class, Cnd.where("is_file", "=", 0)
                .and("is_del", "=", 0).asc("create_date"), pager);
    }

    /**
     * Same query for live files (is_file 1).
     */
    private List<FilePathBackModel> queryFileList(NutDao nutDao, Pager pager) {
        return nutDao.query(FilePathBackModel.class, Cnd.where("is_file", "=", 1)
                .and("is_del", "=", 0).asc("create_date"), pager);
    }


    private void updateByRealPath(String realPath, Long id, String parentIdsPath, NutDao nutDao) {
        Sql sql = Sqls.create("update file_path set id=@newId, parent_ids_path=@ids where real_path=@realPath ")
                .setParam("newId", id).setParam("ids", parentIdsPath).setParam("realPath", realPath);
        nutDao.execute(sql);
    }

    /***
     *   删除回收站数据
     * @param nutDao
     */
    private void delRecycleFiles(NutDao nutDao) {
        // Reads the real path of every soft-deleted row and removes each file with
        // FileUtils.delQuietly. After the loop it deletes all those rows from the backup.
        Sql sql = Sqls.create(" select real_path from file_path where is_del=1 ");
        sql.setCallback(Sqls.callback.strs());
        nutDao.execute(sql);
        List<String> list = sql.getList(String.class);
        for (String p : list) {
            // 物理删除
            FileUtils.delQuietly(p);
        }

        Sql delSql = Sqls.create("delete from file_path where is_del=1 ");
        nutDao.execute(delSql);
    }

    /***
     *   扫描磁盘下的备份数据，恢复文件夹和文件，并清理回收站文件
     * @param diskKey
     * @param rootPath   磁盘路径
     */
    public synchronized void scanUserStoreFile(Integer diskKey, String rootPath) {
        // synchronized, so only one scan at a time runs on this bean. Folders are restored first,
        // then files, and finally the recycle bin is purged from disk and backup. The scan reads
        // filePath.db directly instead of using the queue.
        NutDao nutDao = initNutDao(rootPath + FileUtils.STORE);
        scanRecoveryDir(diskKey, nutDao);
        scanRecoveryFile(diskKey, nutDao);
        delRecycleFiles(diskKey, nutDao);
    }

    /***
     *  按照实际存储路径删除回收站文件
     * @param diskKey
     * @param nutDao
     */
    private void delRecycleFiles(Integer diskKey, NutDao nutDao) {
        // diskKey is not used; the call forwards to the single-argument version.
        delRecycleFiles(nutDao);
    }

    /***
     *
     *   恢复未删除的文件夹
     * @param diskKey
     * @param nutDao
     */
    private void scanRecoveryDir(Integer diskKey, NutDao nutDao) {
        // Fetches pages of 100 until a page comes back empty. For 250 live folders, pages 1 to 3
        // return 100, 100 and 50 rows, and page 4 ends the loop. The parent id is the last segment
        // of parentIdsPath: /5/12 gives 12, and the root value File.separator gives 0.
        int pageNo = 1;
        Pager pager = new BasePage(pageNo, 100);
        List<FilePathBackModel> list;
        do {
            list = queryDirList(nutDao, pager);
            for (FilePathBackModel b : list) {
                // The owner id is parsed from the real path, so a path that does not fit the store
                // layout throws here and ends the scan.
                Long userId = getUserIdFromRealPath(b.getRealPath());
                String parentPath = b.getParentPath();
                String parentIdsPath = b.getParentIdsPath();
                Long pid = 0L;
                if (!parentIdsPath.equals(File.separator)) {
                    pid = Long.valueOf(FileNameUtil.getName(parentIdsPath));
                }
                // 恢复文件夹
                dirInfoService.recoveryDir(b.getId(), b.getName(), pid,
                        parentIdsPath, parentPath,
                        b.getSafetyType(), userId, b.getCreateDate(), b.getRealPath(), diskKey);
            }
            pageNo ++;
            pager.setPageNumber(pageNo);
        } while (!list.isEmpty());
    }

    /***
     *   恢复未删除的文件
     * @param diskKey
     * @param nutDao
     */
    private void scanRecoveryFile(Integer diskKey, NutDao nutDao) {
        // Same paging as scanRecoveryDir. Each live backup row becomes a new file_info row on this
        // disk. Fields the backup lacks get fixed values: isPri, isCollect, labelNum, isFile and
        // diskStatus.
        int pageNo = 1;
        Pager pager = new BasePage(pageNo, 100);
        List<FilePathBackModel> list;
        do {
            list = queryFileList(nutDao, pager);
            for (FilePathBackModel b : list) {
                //   添加到file_info 数据库内

                String realPath = b.getRealPath();
                Long userId = getUserIdFromRealPath(realPath);
                // The original time comes from the first 13 characters of the stored file name.
                Long oritime = getOritimeFromRealPath(realPath);
                Integer safetyType = b.getSafetyType();
                String parentPath = b.getParentPath();
                String name = b.getName();
                String parentIdsPath = b.getParentIdsPath();
                Long pid = 0L;
                if (!parentIdsPath.equals(File.separator)) {
                    pid = Long.valueOf(FileNameUtil.getName(parentIdsPath));
                }
                FileInfoEntity target = new FileInfoEntity();
                target.setName(name);
                target.setRealPath(realPath);
                target.setRealName(FileNameUtil.getName(realPath));
                target.setUserId(userId);
                target.setIsPri(1);
                target.setSafetyType(safetyType);
                target.setIsCollect(0);
                target.setLabelNum(0);
                target.setOriSystem(b.getOriSystem());
                target.setParentId(pid);
                target.setParentIdsPath(parentIdsPath);
                target.setParentPath(parentPath);
                target.setOriDateTime(oritime);
                target.setDiskKey(diskKey);
                target.setFileMd5(b.getFileMd5());
                target.setFileLen(b.getFileLen());
                target.setSize(b.getSize());
                target.setMineType(b.getMineType());
                target.setFileType(b.getFileType());
                target.setFileDocType(b.getFileDocType());
                target.setVideoTime(b.getVideoTime());
                target.setIsFile(1);
                target.setDiskStatus(true);
                fileInfoDao.saveIgnoreId(target);
            }
            pageNo ++;
            pager.setPageNumber(pageNo);
        } while (!list.isEmpty());
    }


    /***
     *   从realPath 中解析出 用户的id
     * @param realPath
     * @return
     */
    private Long getUserIdFromRealPath(String realPath) {
        // 取出store 后的第一级目录作为用户id
        String userId = StrUtil.subBefore(StrUtil.subAfter(realPath, FileUtils.STORE, true), File.separator, false);
        // The segment after the last STORE and before the next separator must be numeric. A tail
        // of 42/x.jpg gives 42, while an empty or non-numeric segment throws
        // NumberFormatException.
        return Long.valueOf(userId);
    }


    /***
     *
     *   从realPath 中解析出其中创建时间
     * @param realPath
     * @return
     */
    private Long getOritimeFromRealPath(String realPath) {
        // 截取前13 位
        String crateTime = StrUtil.subAfter(realPath, File.separator, true).substring(0, 13);
        // The last path segment must be at least 13 characters long, with digits throughout that
        // span. A name 1234567890123_a.jpg gives 1234567890123, and a shorter name throws
        // StringIndexOutOfBoundsException.
        return Long.valueOf(crateTime);
    }


    /***
     *
     *   矫正现有的realPath 实现对应文件的扫描
     *
     */
    public void currentRealPathsTask() {
        // Walks every file_info row with is_file 1, page by page, and queues updateRealPath for
        // each so the backup real_path follows the main table. The writes happen on the worker
        // thread, possibly after this method returns, and an id missing from the backup is
        // inserted as a sparse row.
        log.info("method:currentRealPathsTask(): 备份路径纠正任务开始");
        int pageNo = 1;
        List<FileInfoEntity> list ;
        do {
            // Builds a new pager for each page number; the loop ends at the first empty page.
            Pager pager = fileInfoDao.createPager(pageNo);
            list = fileInfoDao.query(Cnd.where("is_file", "=", 1), pager);
            for (FileInfoEntity e :list) {
                updateRealPath(e.getId(), e.getDiskKey(), e.getRealPath());
            }
            pageNo ++;
        } while (!list.isEmpty());

        log.info("method:currentRealPathsTask(): 备份路径纠正任务结束");
    }
}
