/*
 * Moves or copies stored files to their target disk in the background, driven by move task rows in
 * the database. triggerJob loads new rows into an in-memory deque through updateJobQueue, which
 * also merges duplicates and computes target paths. It then starts a worker, startMoveTask, that
 * polls the deque and records each outcome on the task row and, on success, on the file's own
 * record. moveLock serialises the loading passes, the reload of interrupted rows and the
 * processing of each item. Three AtomicBoolean flags keep the loader, the worker and the no-space
 * requeue job from being started again while one is flagged as running.
 */
package alnenex.pub.modules.files.common;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.file.FileNameUtil;

import alnenex.pub.common.components.BaseFileInfoUtils;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.files.common.pathback.StorageFilePathBackUtils;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.dao.FileMoveDao;
import alnenex.pub.modules.files.entity.FileMoveEntity;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class AsyncFileMoveManager {

    private final static Logger log = (Logger) LoggerFactory.getLogger(AsyncFileMoveManager.class);


    /**
     * Pending moves shared by the loader, the interrupted-row reload, the no-space requeue and the
     * worker; the concurrent deque lets them add items while the worker polls.
     */
    private ConcurrentLinkedDeque<FileMoveEntity> moveQueue = new ConcurrentLinkedDeque<>();
    private AtomicBoolean isMoveTaskRunning = new AtomicBoolean(false);
    /**
     * Held by triggerJob's loading passes, by initMoveFileActionCheck and around each item in
     * startMoveTask, so queued items are not merged or retargeted while a file is being moved.
     */
    private ReentrantLock moveLock = new ReentrantLock();
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private FileMoveDao fileMoveDao;

    @Inject
    private StorageFileUtils storageFileUtils;

    @Inject
    private FileInfoDao fileInfoDao;

    @Inject
    private FileInfoRecycleDao fileInfoRecycleDao;

    @Inject
    private StorageFilePathBackUtils storageFilePathBackUtils;

    @Inject
    private BaseFileInfoUtils baseFileInfoUtils;

    /**
     * If a loader is already flagged, only againTrigger is set and the running loader repeats its
     * pass. Otherwise a pooled thread loads under moveLock and then starts the worker if none is
     * running.
     */
    public synchronized void triggerJob() {
        if (!isUpdateJobRunning.getAndSet(true)) {
            log.info("method:triggerJob(): 首次触发移动任务 ------{}");

            ThreadPoolManager.threadPool.execute(() -> {
                log.info("method:triggerJob():触发开始任务 {}", DateUtil.format(new Date(), "yyyy-MM-dd mm:HH:ss"));
                moveLock.lock();
                try {
                    updateJobQueue();
                    // Repeats the load while triggers arrived during a pass. getAndSet(false)
                    // consumes the request, so several triggers during one pass cause a single
                    // extra pass.
                    while (againTrigger.getAndSet(false)) {
                        log.info("method:triggerJob(): 再次触发移动任务 ------{}");
                        updateJobQueue();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    moveLock.unlock();
                    log.info("method:triggerJob():触发开始结束，释放锁 {}", DateUtil.format(new Date(), "yyyy-MM-dd mm:HH:ss"));
                }
                // The worker is started only after loading has finished and the lock is released.
                if (!isMoveTaskRunning.getAndSet(true)) {
                    // 启动异步任务
                    ThreadPoolManager.threadPool.execute(() -> startMoveTask());
                }
            });
        } else {
            againTrigger.set(true);
        }
    }

    /**
     * Loader flag; updateJobQueue clears it in its finally block, so it is false again after each
     * pass.
     */
    private AtomicBoolean isUpdateJobRunning = new AtomicBoolean(false);
    /**
     * Set by triggerJob calls that arrive while the loader flag is true.
     */
    private AtomicBoolean againTrigger = new AtomicBoolean(false);

    private void updateJobQueue() {
        try {
            List<FileMoveEntity> fileActionEntities = fileMoveDao.selectNewJobs();
            // 如果有相同的任务 或更新原来的targetPath,或删除重复的任务
            for (FileMoveEntity elem : fileActionEntities) {
                // Duplicates are found with FileMoveEntity.equals against the queued items, and
                // only for moveType 0. A duplicate task of another type takes the else branch and
                // is queued again.
                if (moveQueue.contains(elem) && elem.getMoveType() == 0) {

                    Optional<FileMoveEntity> existObj = moveQueue.stream().filter(e -> e.equals(elem)).findFirst();
                    if (existObj.isPresent()) {
                        FileMoveEntity exist = existObj.get();
                        String rootPath = dirFileInfoUtils.getUserStoreRootPath(elem.getUserId(), elem.getTargetDiskKey());
                        // If the queued item's source already lies under the user's store root on
                        // the new target disk, no move is needed: both rows are deleted and the
                        // queued item is removed. Otherwise the queued item gets the new storage
                        // path and only the new row is deleted, so one move remains.
                        if (exist.getSrcPath().startsWith(rootPath)) {
                            fileMoveDao.delete(exist.getId());
                            fileMoveDao.delete(elem.getId());
                            moveQueue.remove(exist);
                        } else {
                            String storagePath = storageFileUtils.getStoragePath(elem.getTargetDiskKey(), elem.getUserId(), elem.getOriTime());
                            exist.setTargetPath(storagePath);
                            fileMoveDao.updateProperties(Chain.make("target_path", exist.getTargetPath()), Cnd.where("id", "=", exist.getId()));
                            fileMoveDao.delete(elem.getId());
                        }
                    }
                } else {
                    // New work: the target path is computed from the target disk, user and
                    // oriTime, saved to the row, and the task is appended at the tail.
                    String storagePath = storageFileUtils.getStoragePath(elem.getTargetDiskKey(), elem.getUserId(), elem.getOriTime());
                    elem.setTargetPath(storagePath);
                    fileMoveDao.updateProperties(Chain.make("target_path", elem.getTargetPath()), Cnd.where("id", "=", elem.getId()));
                    moveQueue.addLast(elem);
                }
            }
        } catch (Exception e) {
            log.error("method:submitData():提交删除任务错误--> {}", e);
        } finally {
            isUpdateJobRunning.set(false);
        }
    }

    /**
     * The item being processed; it is set on each poll and cleared to null in the finally block
     * after each item.
     */
    private FileMoveEntity action;

    @Inject
    private DeviceFileSysService deviceFileSysService;

    /**
     * Each item ends in one of these states. The row is deleted when the file record no longer
     * exists, and the source file goes too. It gets act_status 1 with act_result 1 when the file
     * is already on its disk or was moved. It gets act_status 3 with act_result 0 when the target
     * lacks space. It gets act_status 1 with act_result 0 when the copy failed or the source is
     * missing.
     */
    private void startMoveTask() {
        try {
            while (!moveQueue.isEmpty()) {
                moveLock.lock();
                try {
                    action = moveQueue.poll();
                    Long srcFileId = action.getSrcFileId();
                    BaseFileInfoEntity fileInfo = baseFileInfoUtils.selectById(srcFileId, FileCategoryEnums.getCategory(action.getSrcFileCategory()));
                    // 文件不存在
                    if (fileInfo == null) {
                        File file = new File(action.getSrcPath());
                        if (file.exists()) {
                            FileUtils.delQuietly(file);
                        }
                        fileMoveDao.delete(action);
                        continue;
                    }
                    // The path is rebuilt from the current file record and written to the row when
                    // it differs from the stored srcPath, so the row reflects where the record
                    // points now.
                    String srcPath = dirFileInfoUtils.getAbsolutePath(fileInfo);
                    if (!srcPath.equals(action.getSrcPath())) {
                        fileMoveDao.updateProperties(Chain.make("src_path", srcPath), Cnd.where("id", "=", action.getId()));
                    }
                    File srcFile = new File(srcPath);
                    if (srcFile.exists()) {
                        String rootDir = FileUtils.getRootDir(fileInfo.getDiskKey());
                        // A source already under the root directory of the record's own disk
                        // counts as done, and the file is not touched.
                        if (srcPath.startsWith(rootDir)) {
                            log.info("method:startMoveTask(): 文件srcPath {}，与 fileInfo disKey: {}, targetRoot:{}一致，不需要移动", action.getSrcPath(), fileInfo.getDiskKey(), rootDir);
                            Chain c1 = Chain.make("act_status", 1).add("act_result", 1);
                            Cnd w1 = Cnd.where("id", "=", action.getId());

                            fileMoveDao.updateProperties(c1, w1);
                            continue;
                        }
                        // Free space is read from the directory four levels above the target file.
                        // If it is below the source file's length, the row is marked status 3 and
                        // the file is not moved.
                        String parent = FileUtil.getParent(action.getTargetPath(), 4);
                        File targetDisDir = new File(parent);
                        // 磁盘空间不足，移动路径记录到数据库
                        if (targetDisDir.getUsableSpace() < srcFile.length()) {
                            log.error("method:startMoveTask(): 目标磁盘空间不足，延迟移动 scrFile: {}, destFile:{}", srcPath, action.getTargetPath());
                            Chain c1 = Chain.make("act_status", 3).add("act_result", 0);
                            Cnd w1 = Cnd.where("id", "=", action.getId());
                            fileMoveDao.updateProperties(c1, w1);
                            continue;
                        }
                        log.info("method:startMoveTask():开始异步移动文件--> fileId:{},src:{},target:{} ",
                                srcFileId, srcPath, action.getTargetPath());
                        boolean isSuccess;
                        // moveType 0 goes through FileUtils.moveOrCopy. Any other type copies with
                        // overwrite enabled and leaves the source in place.
                        if (action.getMoveType() == 0) {
                            isSuccess = FileUtils.moveOrCopy(srcPath, action.getTargetPath());
                        } else {
                            try {
                                FileUtil.copy(srcFile, new File(action.getTargetPath()), true);
                                isSuccess = true;
                            } catch (IORuntimeException e) {
                                log.error("method:startMoveTask(): 复制文件失败：src: {} ,dest:{}, err:{}", action.getSrcPath(),
                                        action.getTargetPath(), e);
                                isSuccess = false;
                            }
                        }
                        log.info("method:startMoveTask():异步移动文件操作结果--> result:{},fileId:{},src:{},target:{} ",
                                isSuccess, srcFileId, srcPath, action.getTargetPath());
                        Chain c1 = Chain.make("act_status", 1).add("act_result", isSuccess ? 1 : 0);
                        Cnd w1 = Cnd.where("id", "=", action.getId());
                        // 更新任务
                        fileMoveDao.updateProperties(c1, w1);
                        // On success the file record is pointed at the target path and file name,
                        // and the disk path backup is updated when the record has a disk key.
                        if (isSuccess) {
                            // 更新路径
                            Chain c2 = Chain.make("real_path", action.getTargetPath()).add("real_name", FileNameUtil.getName(action.getTargetPath()));
                            Cnd w2 = Cnd.where("id", "=", srcFileId);
                            baseFileInfoUtils.updateProperties(srcFileId, action.getSrcFileCategory(), c2, w2);
                            Integer diskKey = fileInfo.getDiskKey();
                            if (diskKey != null) {
                                // 更新数据库磁盘路径备份
                                storageFilePathBackUtils.updateRealPath(srcFileId, diskKey, action.getTargetPath());
                            }

                        }
                    } else {
                        Chain c1 = Chain.make("act_status", 1).add("act_result", 0);
                        Cnd w1 = Cnd.where("id", "=", action.getId());
                        // 更新任务
                        fileMoveDao.updateProperties(c1, w1);
                        log.error("method:startMoveTask(): 异步移动文件失败，原文件路径不存在--> src:{}", srcPath);
                    }
                } finally {
                    // Unlocking after each item lets a waiting loader or reload run between files
                    // rather than after the whole queue.
                    moveLock.unlock();
                    action = null;
                }
            }
        } catch (Exception e) {
            log.error("method:startMoveTask(): {}", e);
        } finally {
            // Cleared so that triggerJob or initMoveFileActionCheck can start a new worker and a
            // waiting moveNoSpaceErrFileACheck can go on.
            isMoveTaskRunning.set(false);
        }

    }

    /**
     * Under moveLock, appends the rows the DAO reports as interrupted and starts the worker if
     * none is running.
     */
    public void initMoveFileActionCheck() {
        ReentrantLock lock = moveLock;
        lock.lock();
        try {
            List<FileMoveEntity> list = fileMoveDao.selectInterruptActions();
            for (FileMoveEntity e : list) {
                moveQueue.addLast(e);
            }
            if (!isMoveTaskRunning.getAndSet(true)) {
                ThreadPoolManager.threadPool.execute(() -> startMoveTask());
            }
        } catch (Exception e) {
            log.error("method:moveFileActionCheck(): 添加初始化打断异步移动任务出错--> {}", e);
        } finally {
            lock.unlock();
        }
    }

    private AtomicBoolean noSpaceErrTask = new AtomicBoolean(false);

    /**
     * Only one requeue job runs at a time. It checks every second until no worker is flagged as
     * running, then appends the DAO's no-space rows. It does not start a worker itself, so these
     * items are processed by the next startMoveTask run.
     */
    public void moveNoSpaceErrFileACheck() {
        if (!noSpaceErrTask.getAndSet(true)) {
            // 启动异步任务
            ThreadPoolManager.threadPool.execute(() -> {
                try {
                    while (isMoveTaskRunning.get()) {
                        Thread.sleep(1000L);
                    }
                    List<FileMoveEntity> list = fileMoveDao.selectNoSpaceErrActions();
                    for (FileMoveEntity e : list) {
                        moveQueue.addLast(e);
                    }
                } catch (InterruptedException e) {
                    log.error("method:moveNoSpaceErrFileACheck(): 等待磁盘异步移动补偿任务线程睡眠打断");
                } finally {
                    noSpaceErrTask.set(false);
                }

            });
        }
    }
}
