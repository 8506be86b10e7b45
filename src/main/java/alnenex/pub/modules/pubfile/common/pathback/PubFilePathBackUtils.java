/*
 * Mirrors file and directory metadata into a small SQLite database kept per storage root, in table
 * pub_file_path, and rebuilds the main file, group and group-auth tables from it on request. The
 * public add, update and delete methods only build a model that holds the source root (and, for
 * moves, a target root) and append it to a shared queue. One background task at a time drains that
 * queue in order, opens the database that the model's root points to, and dispatches on actType: 3
 * deletes, 2 rewrites a whole subtree by id-path prefix, and any other value creates or updates
 * one row. When the target root differs from the source root, rows are copied into the target
 * database and then removed from the source. scanUserStoreFile reads a backup database back and
 * restores directories before files, so that each file can find its parent.
 */
package alnenex.pub.modules.pubfile.common.pathback;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BasePage;
import alnenex.common.components.IocBeanManager;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.dao.DeviceFileSysDao;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.pubfile.dao.PubDirInfoDao;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.pubfile.dao.PubGroupAuthDao;
import alnenex.pub.modules.pubfile.dao.PubGroupDao;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;
import alnenex.pub.modules.pubfile.entity.PubFileInfoEntity;
import alnenex.pub.modules.pubfile.entity.PubGroupAuthEntity;
import alnenex.pub.modules.pubfile.entity.PubGroupEntity;
import alnenex.pub.modules.pubfile.service.PubDirInfoService;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;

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

/**
 * 文件关联信息备份工具类
 */
@IocBean
public class PubFilePathBackUtils {

    private static final Logger log = LoggerFactory.getLogger(PubFilePathBackUtils.class);

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private PubFileInfoDao pubFileInfoDao;

    @Inject
    private PubDirInfoDao pubDirInfoDao;

    @Inject
    private PubDirInfoService pubDirInfoService;

    @Inject
    private DeviceFileSysDao deviceFileSysDao;

    @Inject
    private UserDao userDao;

    @Inject
    private PubGroupDao pubGroupDao;

    @Inject
    private PubGroupAuthDao pubGroupAuthDao;

    /**
     * 更新队列，确保串行对备份数据安全操作
     */
    private ConcurrentLinkedDeque<PubFilePathBackModel> waitQueue = new ConcurrentLinkedDeque<>();

    /**
     * True while a drain task is scheduled or running. Because it is flipped with getAndSet, only
     * the caller that changes it from false to true starts a task, so queued models are applied by
     * one thread in queue order.
     */
    private AtomicBoolean isTaskRunning = new AtomicBoolean(false);
    /**
     * nutDao
     */
    private Map<String,NutDao> nuzDaoMap=new HashMap<>();



    /**
     * api中创建时添加队列
     * @param fileInfo
     */
    public void addInitInfo(BaseFileInfoEntity fileInfo) {
        // The backup database is found from this root, because initNutDao keeps only the part
        // before the first "store". Calls with the same disk key therefore reach the same database
        // file.
        String oriRootPath = FileUtils.getRootDir(fileInfo.getDiskKey()) + FileUtils.STORE;
        PubFilePathBackModel e = new PubFilePathBackModel();
        // Copies the entity's matching properties into the model; the third argument makes name
        // matching ignore case. If the backup has no row with this id yet, the same-disk handler
        // inserts this model as the new row.
        BeanUtil.copyProperties(fileInfo, e,true);
        e.setOriDiskPath(oriRootPath);
        waitQueue.addLast(e);
        if(!isTaskRunning.getAndSet(true)){
            startUpdateTask();
        }
    }

    /**
     * 更新md5值
     * @param id
     * @param diskKey
     * @param crc64Val
     */
    public void updateMd5(Long id,Integer diskKey,String crc64Val) {
        // Only id and fileMd5 are set, so for an existing row updateOneInfo writes just file_md5.
        // The crc64Val value is stored in that column as given.
        String oriRootPath = FileUtils.getRootDir(diskKey) + FileUtils.STORE;
        PubFilePathBackModel backModel=new PubFilePathBackModel();
        backModel.setOriDiskPath(oriRootPath);
        backModel.setId(id);
        backModel.setFileMd5(crc64Val);
        addModel2QueueHandle(backModel);
    }

    /**
     * 更新视频时长
     * @param id
     * @param videoTime
     */
    public void updateVideoDuring(Long id,Long videoTime) {
        // No disk key is passed in, so the file row is read first to learn which backup database
        // to use. The file must already exist in pub_file_info for a disk key to be found.
        PubFileInfoEntity fileInfoEntity = IocBeanManager.ioc.get(PubFileInfoDao.class).selectById(id);
        String oriRootPath = FileUtils.getRootDir(fileInfoEntity.getDiskKey()) + FileUtils.STORE;
        PubFilePathBackModel backModel=new PubFilePathBackModel();
        backModel.setOriDiskPath(oriRootPath);
        backModel.setId(id);
        // With only videoTime set, updateOneInfo adds just the video_time clause. If the backup
        // has no row for this id, a row is inserted from this sparse model instead.
        backModel.setVideoTime(videoTime);
        addModel2QueueHandle(backModel);
    }

    /**
     * 更新统一关联数据库
     * @param fileInfo
     * @param oriDiskKey 源磁盘id
     * @param targetDiskKey 目标磁盘id
     */
    public void addUpdateInfo(PubFileInfoEntity fileInfo,Integer oriDiskKey,Integer targetDiskKey){
        String oriRootPath = FileUtils.getRootDir(oriDiskKey) + FileUtils.STORE;
        // Carries the entity's path fields. With no target key the model goes to the same-disk
        // handler, which inserts it when no row with this id exists and otherwise overwrites only
        // its non-blank fields.
        PubFilePathBackModel model = new PubFilePathBackModel(fileInfo.getId(),fileInfo.getIsFile(),fileInfo.getRealPath(),
                fileInfo.getName(),fileInfo.getParentPath(),fileInfo.getParentIdsPath(),null,false);
        model.setOriDiskPath(oriRootPath);
        // A target that equals the source still takes the same-disk path, because handUpdateInfos
        // compares the two roots rather than the keys.
        if (targetDiskKey != null) {
            String targetRootPath = FileUtils.getRootDir(targetDiskKey) + FileUtils.STORE;
            model.setTargetDiskPath(targetRootPath);
        }
        addModel2QueueHandle(model);
    }

    /**
     * 移动、改名
     * 更新统一关联数据库
     * @param id  文件id
     * @param oriDiskKey 源磁盘id
     * @param targetDiskKey  目标磁盘id
     * @param name 文件名字
     * @param parentPath 父路径
     * @param parentIdsPath 父id路径
     */
    public void addUpdateInfo(Long id,Integer oriDiskKey,Integer targetDiskKey,String name,String parentPath,String parentIdsPath){
        String oriRootPath = FileUtils.getRootDir(oriDiskKey) + FileUtils.STORE;
        String targetRootPath = FileUtils.getRootDir(targetDiskKey) + FileUtils.STORE;
        // When the two roots differ, the single-row move fetches the row from the source database,
        // applies this name and these parent paths, inserts it into the target database and
        // deletes it from the source.
        PubFilePathBackModel model = PubFilePathBackModel.builder().id(id).oriDiskPath(oriRootPath).targetDiskPath(targetRootPath)
                .name(name).parentPath(parentPath).parentIdsPath(parentIdsPath).actType(1).build();
        addModel2QueueHandle(model);
    }

    /**
     * 批量更新子文件路径
     * @param oriDiskKey 源磁盘id
     * @param targetDiskKey 目标磁盘id
     * @param oldParentIdsPath 原始父id路径
     * @param newParentIdsPath 目标父id路径
     * @param oldParentPath 原始父路径
     * @param newParentPath 目标父路径
     */
    public void addBatchUpdateSub(Integer oriDiskKey,Integer targetDiskKey,String oldParentIdsPath,String newParentIdsPath,String oldParentPath,String newParentPath){
        String oriRootPath = FileUtils.getRootDir(oriDiskKey) + FileUtils.STORE;
        String targetRootPath = FileUtils.getRootDir(targetDiskKey) + FileUtils.STORE;
        // The worker casts the model to this batch type when actType is 2. It then rewrites every
        // row whose parent_ids_path starts with the old id path, which covers all descendants of
        // the moved directory.
        PubFilePathBackBatchModel batchModel = new PubFilePathBackBatchModel(oriRootPath,targetRootPath,oldParentIdsPath,newParentIdsPath,oldParentPath,newParentPath);
        addModel2QueueHandle(batchModel);
    }


    /**
     * 更新名称相关信息
     *
     * @param id 文件id
     * @param diskKey 原磁盘id
     * @param fileName 文件名字
     */
    public void updateInfos(Long id,Integer diskKey,String fileName) {
        // An exception from resolving the root or from enqueueing is logged here rather than
        // thrown to the caller.
        try {
            String oriRootPath = FileUtils.getRootDir(diskKey) + FileUtils.STORE;
            // Only id and name are filled in, so an existing backup row gets just its name
            // changed.
            PubFilePathBackModel model = new PubFilePathBackModel(id, null,fileName,null,null,null);
            model.setOriDiskPath(oriRootPath);
            addModel2QueueHandle(model);
        }catch (Exception e){
            log.error("method:updateInfos(): 更新备份数据库文件名称错误：{}",e);
        }
    }

    /**
     * 更新realPath
     * @param id
     * @param diskKey
     * @param realPath
     */
    public void updateRealPath(Long id, Integer diskKey, String realPath) {
        String oriRootPath = FileUtils.getRootDir(diskKey) + FileUtils.STORE;
        // Only id and realPath are set. currentRealPathsTask calls this for every file so that
        // real_path in the backup follows pub_file_info.
        PubFilePathBackModel e= new PubFilePathBackModel(id, realPath,null,null,null,null);
        e.setOriDiskPath(oriRootPath);
        addModel2QueueHandle(e);
    }

    /**
     * 删除子路径
     * @param diskKey
     * @param oldParentIdsPath
     */
    public void addDelSubInfo(Integer diskKey,String oldParentIdsPath) {
        String oriRootPath = FileUtils.getRootDir(diskKey) + FileUtils.STORE;
        // With no id set, the delete handler (reached when actType is 3) skips the by-id delete.
        // It then removes every row whose parent_ids_path begins with this prefix, that is, every
        // descendant.
        PubFilePathBackDelModel delModel=new PubFilePathBackDelModel();
        delModel.setOriDiskPath(oriRootPath);
        delModel.setDelIdsPath(oldParentIdsPath);
        addModel2QueueHandle(delModel);
    }

    /**
     * 删除
     * @param oriDiskKey
     * @param id
     */
    public void addDelInfo(Integer oriDiskKey, Long id) {
        String oriRootPath = FileUtils.getRootDir(oriDiskKey) + FileUtils.STORE;
        PubFilePathBackDelModel delModel=new PubFilePathBackDelModel();
        delModel.setOriDiskPath(oriRootPath);
        // With only an id set, just that one row is deleted. Descendants stay unless addDelSubInfo
        // is also queued.
        delModel.setId(id);
        addModel2QueueHandle(delModel);
    }

    /**
     * 添加队列
     * @param backModel
     */
    private void addModel2QueueHandle(PubFilePathBackModel backModel){
        // Models are added at the tail and taken from the head, so changes to the same row are
        // applied in the order they were requested.
        waitQueue.addLast(backModel);
        // The flag is claimed only after the model is queued. Either this call starts the task, or
        // the running task's loop or its finally check will see the new entry.
        if(!isTaskRunning.getAndSet(true)){
            startUpdateTask();
        }
    }

    /**
     * 开始更新备份关联关系任务
     */
    private void startUpdateTask() {
        // Each loop pass polls one model, so work enqueued while the task runs is handled in the
        // same run.
        ThreadPoolManager.threadPool.execute(() -> {
            try{
                while (waitQueue.size() != 0){
                    PubFilePathBackModel e = waitQueue.pollFirst();
                    if(e!=null){
                        // The database is taken from the cache or opened for each item, because
                        // consecutive items may belong to different disks.
                        NutDao oriDao= initNutDao(e.getOriDiskPath());
                        // The delete handler casts the model to the delete model, so only delete
                        // models may carry actType 3.
                        if(e.getActType()==3){
                            handForceDelDiskBackInfo(e, oriDao);
                        }else{
                            handUpdateInfos(e, oriDao);
                        }
                    }
                }
            }catch (Exception e){
                // The catch sits outside the loop, so an exception ends this run. Items still
                // queued are picked up by a new task started in finally.
                log.error("method:startUpdateTask(): 更新备份信息异常--> {}", e);
            }finally {
                // The flag is cleared first and the queue checked afterwards. A producer that
                // queued an item after the loop saw an empty queue, while the flag was still true,
                // did not start a task, and this check picks that item up.
                isTaskRunning.set(false);
                // getAndSet stops this check and a concurrent producer from both starting a task.
                if(!waitQueue.isEmpty() && !isTaskRunning.getAndSet(true)){
                    startUpdateTask();
                }
            }
        });
    }

    /**
     * 处理数据库备份信息
     * @param e 备份数据实体
     * @param oriDao 源nutDao
     */
    private void handUpdateInfos(PubFilePathBackModel e,NutDao oriDao) {
        // A blank target root, or one equal to the source, means the row stays in the same
        // database.
        if(StrUtil.isNotBlank(e.getTargetDiskPath()) && !e.getTargetDiskPath().equals(e.getOriDiskPath())){
            handUpdateInfosOfDiffDisk(e,oriDao);
        }else{
            handUpdateInfosOfSameDisk(e,oriDao);
        }
    }

    /**
     * 强制删除
     * @param e
     * @param oriDao
     */
    private void handForceDelDiskBackInfo(PubFilePathBackModel e,NutDao oriDao) {
            // A delete model can carry an id, an id prefix, or both. Each part is applied on its
            // own.
            PubFilePathBackDelModel delModel= (PubFilePathBackDelModel) e;
            if(e.getId()!=null){
                //删除备份数据库中的文件信息 文件夹不用
                oriDao.delete(PubFilePathBackModel.class,e.getId());
                log.info("method:handForceDelDiskBackInfo(): 删除备份路径数据完成--> {}",e.getId());
            }
            if(StrUtil.isNotBlank(delModel.getDelIdsPath())){
                //级联删除子文件
                Sql delSql = Sqls.create("delete from pub_file_path where ");
                // $path is substituted as text, so the quotes and the trailing % are added here.
                // For delIdsPath "/3/12/" the pattern '/3/12/%' matches rows directly under
                // directory 12 and any level below.
                delSql.appendSourceSql(" parent_ids_path like $path  ").setVar("path","'"+delModel.getDelIdsPath()+"%'");
                oriDao.execute(delSql);
                log.info("method:handForceDelDiskBackInfo(): 删除备份路径数据完成--> delIdsPath: {}",delModel.getDelIdsPath());
            }
    }




    /**
     * 处理不同磁盘id
     * @param e 备份数据实体
     * @param oriDao 源nutDao
     */
    private void handUpdateInfosOfDiffDisk(PubFilePathBackModel e,NutDao oriDao) {
        // Source rows are written to the target before they are removed from the source. If the
        // task stops between the two steps, the data is still present in at least one database.
        NutDao targetDao= initNutDao(e.getTargetDiskPath());
        if(e.getActType()==2){
            PubFilePathBackBatchModel batchModel= (PubFilePathBackBatchModel) e;
            String oldParentIdsPath = batchModel.getOldParentIdsPath();
            //查询所有路径为oldParentIdsPath的相关所有文件路径信息
            List<PubFilePathBackModel> list = oriDao.query(PubFilePathBackModel.class, Cnd.where("parent_ids_path","like",""+oldParentIdsPath+"%"));
            //插入新数据
            for(PubFilePathBackModel model:list){
                // Rows are inserted still holding their old prefixes. The following
                // updateBatchSubInfo on the target database matches them by the old prefix and
                // rewrites it, so the insert has to come first.
                targetDao.insert(model, FieldFilter.create(PubFilePathBackModel.class, FieldMatcher.create(false)));
            }
            //更新路径
            updateBatchSubInfo(e,targetDao);
            //删除原数据
            Sql delSql = Sqls.create("delete from pub_file_path where parent_ids_path like $path ").setVar("path","'" + oldParentIdsPath + "%'");
            // Source rows are deleted last, with the same prefix pattern used for the copy.
            oriDao.execute(delSql);
            log.info("method:handDiffDiskBackInfos():批量处理不同磁盘备份路径信息完成--> {}",oldParentIdsPath);

        }else {
            // The moved row starts from what the source backup holds. Only name and the two parent
            // paths come from the queued model; realPath and the other fields stay as stored.
            PubFilePathBackModel fetch = oriDao.fetch(PubFilePathBackModel.class, e.getId());
            if (fetch == null) {
                log.warn("method:handDiffDiskBackInfos(): 原始磁盘无该备份路径信息--> {}", e.getId());
                return;
            }
            if (StrUtil.isNotBlank(e.getName())) {
                fetch.setName(e.getName());
            }
            if (StrUtil.isNotBlank(e.getParentPath())) {
                fetch.setParentPath(e.getParentPath());
            }
            if (StrUtil.isNotBlank(e.getParentIdsPath())) {
                fetch.setParentIdsPath(e.getParentIdsPath());
            }
            // Inserted into the target database before the source row is deleted.
            targetDao.insert(fetch, FieldFilter.create(PubFilePathBackModel.class, FieldMatcher.create(false)));
            //删除原有的
            oriDao.delete(fetch);
            log.info("method:handDiffDiskBackInfos():处理不同磁盘备份路径信息完成--> {}", e.getId());
        }
    }

    /**
     * 处理相同磁盘的数据
     * @param e
     * @param nutDao
     */
    private void handUpdateInfosOfSameDisk(PubFilePathBackModel e ,NutDao nutDao) {
        if(e.getActType()==2){
            updateBatchSubInfo(e,nutDao);
        }else {
            // If no row is found, the queued model itself is inserted. This is how addInitInfo
            // entries first reach the backup. A sparse update for an unknown id also creates a row
            // this way, holding only what that model carries.
            PubFilePathBackModel fetch = nutDao.fetch(PubFilePathBackModel.class, e.getId());
            if(fetch==null){
                nutDao.insert(e, FieldFilter.create(PubFilePathBackModel.class, FieldMatcher.create(false)));
            }else {
                updateOneInfo(e, nutDao);
            }
            log.info("method:handSameDiskBackInfos(): 更新单个磁盘备份路径信息-->id: {}",e.getId());
        }
    }


    /**
     * 更新子文件路径
     * @param e
     * @param nutDao
     */
    private void updateBatchSubInfo(PubFilePathBackModel e,NutDao nutDao) {
        PubFilePathBackBatchModel batchModel= (PubFilePathBackBatchModel) e;
        String newParentIdsPath = batchModel.getNewParentIdsPath();
        String oldParentIdsPath = batchModel.getOldParentIdsPath();
        String newParentPath = batchModel.getNewParentPath();
        String oldParentPath = batchModel.getOldParentPath();
        // The self-assignment changes nothing but gives the SET list a first item, so each
        // optional clause can begin with a comma. If neither pair differs, the statement still
        // runs and leaves the matched rows unchanged.
        Sql sql = Sqls.create(" update pub_file_path set  create_date = create_date ");
        if(StrUtil.isNotBlank(newParentPath) && StrUtil.isNotBlank(oldParentPath)&&!newParentPath.equals(oldParentPath)){
            //旧前缀替换为新前缀
            sql.appendSourceSql(" ,parent_path = @newPath || SUBSTR(parent_path, LENGTH(@oldPath) + 1 ) ").setParam("oldPath",oldParentPath).setParam("newPath",newParentPath);
        }
        if(StrUtil.isNotBlank(newParentIdsPath) && StrUtil.isNotBlank(oldParentIdsPath) && !newParentIdsPath.equals(oldParentIdsPath) ){
            // The same prefix swap is applied to id paths: with old "/3/12/" and new "/7/12/", the
            // value "/3/12/40/" keeps "40/" from position 7 and becomes "/7/12/40/".
            sql.appendSourceSql(" ,parent_ids_path = @newParentIdsPath || SUBSTR(parent_ids_path, LENGTH(@oldParentIdsPath) + 1 ) ").setParam("oldParentIdsPath",oldParentIdsPath).setParam("newParentIdsPath",newParentIdsPath);
        }
        // The WHERE clause and the SET expressions read each row's values from before the update,
        // so rows are matched on their old id path even though that column is being rewritten.
        sql.appendSourceSql(" where parent_ids_path like $keyValue ").setVar("keyValue","'"+oldParentIdsPath+"%'");
        nutDao.execute(sql);
        log.info("method:updateBatchSubInfo(): 批量更新备份路径信息完成 -->oldParentIdsPath :{},oldParentPath:{},newParentPath:{}, newParentIdsPath：{}", oldParentIdsPath,oldParentPath,newParentPath,newParentIdsPath);
    }

    /**
     * 更新单个子文件路径
     * @param e
     * @param nutDao
     */
    private void updateOneInfo(PubFilePathBackModel e ,NutDao nutDao) {
        // Only values present in the model are written. A null videoTime or a blank string leaves
        // the stored value as it is, so this method cannot clear a field.
        Sql sql = Sqls.create(" update pub_file_path set  create_date = create_date");
        if(e.getVideoTime()!=null){
            sql.appendSourceSql(" ,video_time=@videoTime").setParam("videoTime",e.getVideoTime());
        }
        if(StrUtil.isNotBlank(e.getFileMd5())){
            sql.appendSourceSql(" ,file_md5=@fileMd5").setParam("fileMd5",e.getFileMd5());
        }
        if(StrUtil.isNotBlank(e.getName())){
            sql.appendSourceSql(" ,name=@name").setParam("name",e.getName());
        }
        if(StrUtil.isNotBlank(e.getRealPath())){
            sql.appendSourceSql(" ,real_path=@realPath").setParam("realPath",e.getRealPath());
        }
        if(StrUtil.isNotBlank(e.getParentPath())){
            sql.appendSourceSql(", parent_path = @parentPath").setParam("parentPath",e.getParentPath());
        }
        if(StrUtil.isNotBlank(e.getParentIdsPath())){
            sql.appendSourceSql(", parent_ids_path = @parentIdsPath").setParam("parentIdsPath",e.getParentIdsPath());
        }
        // The row is matched by id alone. If no row has this id, nothing changes.
        sql.appendSourceSql(" where id = @id").setParam("id",e.getId());
        nutDao.execute(sql);
    }

    /**
     * 初始化nutDao对象
     * @param realPath
     * @return
     */
    @NotNull
    private NutDao initNutDao(String realPath) {
        // The cache key and database location are the text before the first "store". For example,
        // "/mnt/d1/store/" gives "/mnt/d1/". If "store" does not occur, hutool returns the whole
        // path.
        String filePath = StrUtil.subBefore(realPath, "store", false);
        NutDao nutDao = nuzDaoMap.get(filePath);
        if(nutDao==null){
            SimpleDataSource ds = new SimpleDataSource();
            // busy_timeout makes SQLite wait up to 30000 ms for a locked database before it fails.
            ds.setUrl("jdbc:sqlite:"+filePath+"/filePath.db?busy_timeout=30000");
            nutDao = new NutDao(ds);
            // Creates the tables for the model package without dropping existing ones, then
            // migrates the pub_file_path columns to match the model class.
            Daos.createTablesInPackage(nutDao, PubFilePathBackModel.class, false);
            Daos.migration(nutDao, PubFilePathBackModel.class, true, true, false);
            // Cached per root, so the data source and schema setup run once per database for the
            // life of this bean.
            nuzDaoMap.put(filePath,nutDao);
        }
        return nutDao;
    }

    /**
     * 更新id
     * @param id 文件id
     * @param ids path ids
     * @param realPath 真实存储路径
     * @param name 文件名字
     * @param parentPath 父文件路径
     * @param groupId 组id
     * @param nutDao nutDao
     */
    public void updateIds(Long id, String ids,String realPath,String name, String parentPath,Long groupId,NutDao nutDao) {
        // Rows are found by name, parent path and group rather than by id, so this can re-key a
        // row whose id changed. Every row that matches all three conditions gets the new id, id
        // path and real path.
        Sql sql = Sqls.create("update pub_file_path set id=@newId, parent_ids_path=@ids, real_path=@realPath  where name=@name and  parent_path=@parentPath and group_id = @groupId").setParam("newId",id).setParam("ids",ids).setParam("realPath",realPath).setParam("parentPath",parentPath).setParam("name",name).setParam("groupId",groupId);
        nutDao.execute(sql);
    }

    /**
     * 查询所有文件夹数据
     * @param nutDao
     * @param pager
     * @return
     */
    private List<PubFilePathBackModel> queryDirList(NutDao nutDao,Pager pager){
        // is_file 0 selects directories, ordered oldest first by create_date and read one page at
        // a time.
        return nutDao.query(PubFilePathBackModel.class, Cnd.where("is_file", "=", 0).asc("create_date"),pager);
    }

    /**
     * 查询所有文件数据
     * @param nutDao
     * @param pager
     * @return
     */
    private List<PubFilePathBackModel> queryFileList(NutDao nutDao,Pager pager){
        // is_file 1 selects files, ordered and paged the same way as directories.
        return nutDao.query(PubFilePathBackModel.class, Cnd.where("is_file", "=", 1).asc("create_date"),pager);
    }

    /**
     * 根据存储路径更新关联关系
     * @param realPath
     * @param id
     * @param parentIdsPath
     * @param nutDao
     */
    private void updateByRealPath(String realPath, Long id, String parentIdsPath,NutDao nutDao) {
        // Re-keys by real_path. Every row with that real path gets the new id and id path.
        Sql sql = Sqls.create("update pub_file_path set id=@newId, parent_ids_path=@ids where real_path=@realPath ").setParam("newId",id).setParam("ids",parentIdsPath).setParam("realPath",realPath);
        nutDao.execute(sql);
    }

    /**
     * 磁盘扫描
     * @param diskKey
     * @param rootPath
     */
    public synchronized void scanUserStoreFile(Integer diskKey,String rootPath){
        // Order matters here: files look up their parent directories in pub_file_info, so
        // directories are restored first. The method is synchronized, so two scans on this bean do
        // not interleave.
        NutDao nutDao = initNutDao(rootPath+FileUtils.STORE);
        //恢复目录
        scanRecoveryDir(diskKey,nutDao);
        //恢复文件
        scanRecoveryFile(diskKey,nutDao);
    }

    /**
     * 客户端更新PubFileInfo表最大值指针
     * @param nutDao
     */
    private void updatePubFileInfoTabeleMaxQueueIdx(NutDao nutDao) {
        // $tableName is substituted as text, not bound as a parameter.
        Sql sql = Sqls.create("select max(id) from $tableName  ").setVar("tableName", "pub_file_path");
        sql.setCallback(Sqls.callback.longValue());
        nutDao.execute(sql);
        long maxFileId = sql.getLong();
        Sql sql2 = Sqls.create("select  seq   from sqlite_sequence where name=@name ").setParam("name", "pub_file_info");
        sql2.setCallback(Sqls.callback.longValue());
        pubFileInfoDao.execSQL(sql2);
        // Gives 0 when pub_file_info has no row in sqlite_sequence yet.
        long seqMaxId = sql2.getLong(0L);
        // Example: if the backup's largest id is 57, no sequence row leads to an insert of 58, a
        // sequence of 40 is raised to 58, and a sequence of 100 is left alone. Autoincrement ids
        // handed out afterwards then start above every id in the backup table.
        if(seqMaxId==0){
            Sql sql4 = Sqls.create("insert into sqlite_sequence( name, seq ) values('pub_file_info',@seqValue) ").setParam("seqValue", maxFileId + 1);
            pubFileInfoDao.execSQL(sql4);
        }else if(maxFileId>seqMaxId){
            Sql sql3 = Sqls.create("update sqlite_sequence set seq = @seqValue where name = @name").setParam("name","pub_file_info").setParam("seqValue",maxFileId+1);
            pubFileInfoDao.execSQL(sql3);
        }
    }

    /**
     * 重启服务：恢复目录
     */
    private void scanRecoveryDir(Integer diskKey, NutDao nutDao) {
        UserEntity owner = userDao.selectOwner();
        int pageNo=1;
        // Pages hold 100 rows. The loop ends after the first empty page.
        Pager pager = new BasePage(pageNo, 100);
        List<PubFilePathBackModel> list;
        // Runs before any directory is saved, because directories receive new ids from the
        // sequence while files keep their backup ids.
        updatePubFileInfoTabeleMaxQueueIdx(nutDao);
        do {
            list=queryDirList(nutDao,pager);
            for(PubFilePathBackModel b:list){
                Long groupId = b.getGroupId();
                String parentIdsPath = b.getParentIdsPath();
                Long pid=0L;
                // A root directory has the bare separator as its id path and gets parent 0.
                // Otherwise the parent is looked up by path among the restored directories. The
                // last segment of the stored id path is used only if it is not found.
                if(!parentIdsPath.equals(File.separator)){
                    // Long.valueOf throws on a segment that is not a number, and nothing in this
                    // loop catches it, so the exception ends the scan.
                    pid = Long.valueOf(FileNameUtil.getName(parentIdsPath));
                    String tmp = b.getParentPath().substring(0, b.getParentPath().length() - 1);
                    // Example: parentPath "/a/b/" becomes tmp "/a/b", and the lookup is for
                    // directory "b" under "/a/". If that directory has id 12 and id path "/3/",
                    // the new id path is "/3/12/".
                    PubFileInfoEntity dirInfo = pubFileInfoDao.selectByParam(groupId, StrUtil.subBefore(tmp, File.separator, true).concat(File.separator), StrUtil.subAfter(tmp, File.separator, true));
                    if(dirInfo!=null){
                        pid=dirInfo.getId();
                        parentIdsPath=dirInfo.getParentIdsPath()+dirInfo.getId()+File.separator;
                    }
                }
                PubFileInfoEntity entity = new PubFileInfoEntity();
                entity.setGroupId(groupId);
                entity.setName(b.getName());
                entity.setIsFile(0);
                entity.setDiskKey(diskKey);
                entity.setUserId(owner.getId());
                entity.setDiskStatus(true);
                entity.setOriDateTime(System.currentTimeMillis());
                entity.setRealPath(b.getRealPath());
                entity.setRealName(FileNameUtil.getName(b.getRealPath()));
                entity.setParentIdsPath(parentIdsPath);
                entity.setParentPath(b.getParentPath());
                entity.setParentId(pid);
                // Directories are saved without the backup id.
                pubFileInfoDao.saveIgnoreId(entity);
                // A group missing from the main database is recreated under the backup's group id
                // and named after that id. The owner is set as its creator and gets an owner auth
                // row with member authority 1.
                PubGroupEntity group = pubGroupDao.selectById(groupId);
                if(group==null){
                    group=new PubGroupEntity();
                    group.setGroupCreator(owner.getId());
                    group.setGroupName(groupId.toString());
                    group.setDiskKey(diskKey);
                    group.setId(groupId);
                    pubGroupDao.saveIgnoreId(group);
                    PubGroupAuthEntity auth = new PubGroupAuthEntity();
                    auth.setUserId(owner.getId());
                    auth.setOwner(true);
                    auth.setGroupId(groupId);
                    auth.setMemberAuthority(1);
                    pubGroupAuthDao.save(auth);
                }
            }
            pageNo++;
            pager.setPageNumber(pageNo);
        }while (!list.isEmpty());
    }

    /**
     * 重启服务：恢复文件
     */
    private void scanRecoveryFile(Integer diskKey, NutDao nutDao) {
        UserEntity owner = userDao.selectOwner();
        int pageNo=1;
        Pager pager = new BasePage(pageNo, 100);
        List<PubFilePathBackModel> list;
        do {
            list=queryFileList(nutDao,pager);
            for(PubFilePathBackModel b:list){
                Long groupId = b.getGroupId();
                String realPath=b.getRealPath();
                Long userId=owner.getId();
                // The original time is parsed from the stored file name, not read from the backup
                // row.
                Long oritime = getOritimeFromRealPath(realPath);
                String parentPath = b.getParentPath();
                String name = b.getName();
                Long parentId;
                String parentIdsPath;
                // A file at the root gets parent 0 and an id path of just the separator. Otherwise
                // its parent directory must already be in pub_file_info, or the file is logged and
                // skipped.
                if(b.getParentPath().equals(File.separator)){
                    parentId=0L;
                    parentIdsPath=File.separator;
                }else {
                    String tmp = parentPath.substring(0, parentPath.length() - 1);
                    String pPath = StrUtil.subBefore(tmp, File.separator, true).concat(File.separator);
                    String pName = StrUtil.subAfter(tmp, File.separator, true);
                    PubFileInfoEntity dirInfo = pubFileInfoDao.selectByParam(groupId, pPath, pName);
                    if(dirInfo==null){
                        log.error("method:scanRecoveryFile(): 恢复文件异常，父目录不存在--> parentPath:{}, name:{}", parentPath,name);
                        continue;
                    }else {
                        parentId=dirInfo.getId();
                        parentIdsPath=dirInfo.getParentIdsPath()+dirInfo.getId()+File.separator;
                    }
                }

                PubFileInfoEntity target = new PubFileInfoEntity();
                // Unlike directories, files keep their backup id, which is why the sequence was
                // raised beforehand.
                target.setId(b.getId());
                target.setName(name);
                target.setRealPath(realPath);
                target.setRealName(FileNameUtil.getName(realPath));
                target.setUserId(userId);
                target.setOriSystem(b.getOriSystem());
                target.setParentId(parentId);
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
                target.setGroupId(groupId);
                pubFileInfoDao.saveIgnoreId(target);
                PubGroupEntity group = pubGroupDao.selectById(groupId);
                if(group==null){
                    group=new PubGroupEntity();
                    group.setGroupCreator(userId);
                    group.setGroupName(groupId.toString());
                    group.setDiskKey(diskKey);
                    group.setId(groupId);
                    pubGroupDao.saveIgnoreId(group);
                    PubGroupAuthEntity auth = new PubGroupAuthEntity();
                    auth.setUserId(userId);
                    auth.setOwner(true);
                    auth.setGroupId(groupId);
                    auth.setMemberAuthority(1);
                    pubGroupAuthDao.save(auth);
                }
            }
            pageNo++;
            pager.setPageNumber(pageNo);
        }while (!list.isEmpty());
    }

    /**
     * 根据实际路径获取创建时间
     * @param realPath
     * @return
     */
    private Long  getOritimeFromRealPath(String realPath){
        // Takes the last path segment and parses its first 13 characters as a number for
        // oriDateTime, the field that directories fill with currentTimeMillis. A segment shorter
        // than 13 characters throws StringIndexOutOfBoundsException and a non-numeric prefix
        // throws NumberFormatException; either one ends the scan.
        String createTime=StrUtil.subAfter(realPath,File.separator,true).substring(0,13);
        return Long.valueOf(createTime);
    }

    /**
     * 每次更新子文件备份数据库
     */
    public void currentRealPathsTask(){
        log.info("method:currentRealPathsTask(): 备份路径纠正任务开始");
            int pageNo = 1;
            List<PubFileInfoEntity> list;
            do {
                // Each page is created from pubFileInfoDao, and the loop stops at the first empty
                // page.
                Pager pager = pubFileInfoDao.createPager(pageNo);
                list = pubFileInfoDao.query(Cnd.where("is_file", "=", 1), pager);
                for (PubFileInfoEntity e : list) {
                    // Each call resolves the backup root from the row's own disk key and only
                    // queues the change. The background task applies it later, so the end log
                    // means every file was queued, not written.
                    updateRealPath(e.getId(), e.getDiskKey(), e.getRealPath());
                }
                pageNo++;
            } while (!list.isEmpty());
            log.info("method:currentRealPathsTask(): 备份路径纠正任务结束");
    }

}
