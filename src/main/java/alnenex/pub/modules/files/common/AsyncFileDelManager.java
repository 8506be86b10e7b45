/*
 * Deletes files in the background through a delay queue of deletion tasks, and each task is backed
 * by a database row so that unfinished work can be reloaded. Tasks come from three places: new
 * paths (submitData, which saves a row first), rows the DAO reports as new (triggerJobs), and all
 * stored rows (initAndStartTask). Each entry point enqueues its tasks, then starts the single
 * worker unless the isDelTaskRunning flag shows one is already draining the queue. For each task
 * the worker deletes the file and, when a file id is known, its medium and small pictures, then
 * removes the task row and records the deletion against the disk. When the worker stops it asks
 * AsyncFileMoveManager to requeue moves that failed for lack of disk space.
 */
package alnenex.pub.modules.files.common;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;

import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.files.common.pathback.StorageFilePathBackUtils;
import alnenex.pub.modules.files.dao.FileDelTaskDao;
import alnenex.pub.modules.files.entity.FileDelTaskEntity;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class AsyncFileDelManager {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(AsyncFileDelManager.class);

    /**
     * Delay in milliseconds before a failed deletion is retried: 20 * 1000 = 20000 ms, that is 20
     * seconds.
     */
    private Long RETRY_TIME = 20 * 1000L;

    @Inject
    private FileDelTaskDao fileDelTaskDao;

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private AsyncFileMoveManager asyncFileMoveManager;

    @Inject
    private StorageFilePathBackUtils storageFilePathBackUtils;

    /** 删除任务队列 */
    private DelayQueue<AsyncFileDelManager.DelayDelTask> delQueue = new DelayQueue<>();

    /** 删除任务线程运行标识 */
    private AtomicBoolean isDelTaskRunning = new AtomicBoolean(false);


    /**
     * Enqueues new rows with zero delay, keeping the file id, disk key and category so the worker
     * can also remove the pictures and record the disk deletion.
     */
    public void triggerJobs() {
        List<FileDelTaskEntity> list = fileDelTaskDao.queryNewTask();
        for (FileDelTaskEntity e : list) {
            delQueue.add(new DelayDelTask(e.getFilePath(), 0L, e.getId(), e.getFileId(), e.getDiskKey(), e.getFileCategory()));
        }
        startTask();
    }

    /**
     * A row is saved for each path before it is enqueued, so the task can be reloaded from the
     * database if it never completes. These tasks carry no file id or disk key, so only the file
     * itself is deleted.
     */
    public void submitData(List<String> list) {
        for (String p : list) {
            FileDelTaskEntity fileDelTaskEntity = new FileDelTaskEntity(p, false);
            FileDelTaskEntity save = fileDelTaskDao.save(fileDelTaskEntity);
            delQueue.add(new DelayDelTask(p, 0L, save.getId()));
        }
        startTask();

    }

    private void startTask() {
        // getAndSet makes the check and the claim one atomic step, so concurrent submitters start
        // only one worker for each false-to-true change.
        if (!isDelTaskRunning.getAndSet(true)) {
            startAsyncDelTask();
        }
    }

    public void submitData(String path) {
        FileDelTaskEntity fileDelTaskEntity = new FileDelTaskEntity(path, false);
        FileDelTaskEntity save = fileDelTaskDao.save(fileDelTaskEntity);
        delQueue.add(new DelayDelTask(path, 0L, save.getId()));
        startTask();

    }

    public void startAsyncDelTask() {
        ThreadPoolManager.threadPool.execute(() -> {
            try {
                // The worker exits once the queue is empty. take() blocks until the head task's
                // delay has elapsed, so a queued retry keeps the thread waiting up to 20 seconds.
                while (!delQueue.isEmpty()) {
                    try {
                        DelayDelTask e = delQueue.take();
                        String filePath = e.getFilePath();
                        File file = new File(filePath);
                        // A missing file falls through to the row deletion below, so a task for a
                        // path that is already gone counts as done.
                        if (file.exists()) {  // 文件是否存在
                            try {
                                FileUtil.del(filePath);
                                // fileId is set only by the six-argument constructor (triggerJobs,
                                // initAndStartTask), so path-only tasks skip the picture cleanup.
                                if (e.getFileId() != null) {
                                    // 中图
                                    String mediumPicPath = dirFileInfoUtils.getMediumPicPath(e.getFileId(), e.getFileCategory());
                                    File mediumFile = new File(mediumPicPath);
                                    if (mediumFile.exists()) {
                                        FileUtils.delQuietly(mediumFile);
                                    }
                                    // 小图
                                    String smallPicPath = dirFileInfoUtils.getSmallPicPath(e.getFileId(), e.getFileCategory());
                                    File smallFile = new File(smallPicPath);
                                    if (smallFile.exists()) {
                                        FileUtils.delQuietly(smallFile);
                                    }
                                }
                            } catch (Exception ex) {
                                logger.error("method:startDelTask():删除任务异常 realPath:{}，ex--> {}", filePath, ex.getMessage());
                                // delCnt goes 1, 2, 3 on the first three failures, and each time
                                // the task is re-offered 20 s later. On the fourth failure delCnt
                                // is 4 > 3, so the task is dropped and its row is not deleted
                                // here, which gives at most four attempts in this run.
                                e.setDelayTime(System.currentTimeMillis() + RETRY_TIME);
                                e.delCnt++;
                                if(e.delCnt >3){
                                    continue;
                                }
                                delQueue.offer(e);
                                continue;
                            }
                        }
                        // Reached on success or when the file was absent; removing the row keeps
                        // initAndStartTask from reloading this task.
                        fileDelTaskDao.delete(e.getId());
                        if (e.getDiskKey() != null) {
                            storageFilePathBackUtils.addDelInfo(e.getDiskKey(), e.getFileId());
                        }
                        logger.info("method:startAsyncDelTask(): 文件删除--》realPath:{}", filePath);

                    } catch (IORuntimeException ex) {
                        logger.error("method:startDelTask():删除任务异常 realPath:{}，ex--> {}", ex);
                    }
                }
            } catch (Exception ex) {
                logger.error("method:startDelTask(): {}", ex);
            } finally {
                // Cleared before the move check so that a later submit can start a new worker.
                isDelTaskRunning.set(false);
                // 删除任务为空时，补偿磁盘空间不足文件移动
                asyncFileMoveManager.moveNoSpaceErrFileACheck();

            }
        });
    }

    /**
     * Reloads every row from queryAll with zero delay and starts the worker if any were found; an
     * empty table starts nothing.
     */
    public void initAndStartTask() {
        // 启动异步删除任务
        List<FileDelTaskEntity> list = fileDelTaskDao.queryAll();
        if (!list.isEmpty()) {
            list.forEach(e -> {
                delQueue.offer(new DelayDelTask(e.getFilePath(), 0L, e.getId(), e.getFileId(), e.getDiskKey(), e.getFileCategory()));
            });
            if (!isDelTaskRunning.getAndSet(true)) {
                startAsyncDelTask();
            }
        }
    }

    /**
     * Deletes the whole temporary directory of each file system listed by DeviceFileSysService. A
     * failure on one disk is logged and the loop goes on to the next.
     */
    public void delTmpFiles() {
        Set<DeviceFileSysEntity> sysList = DeviceFileSysService.getFileSysList();
        for (DeviceFileSysEntity sys : sysList) {

            String tmpDir = dirFileInfoUtils.getTmpDir(sys.getDiskSerialKey());
            try {
                FileUtil.del(tmpDir);
            } catch (IORuntimeException e) {
                logger.error("method:delTmpFiles(): 删除临时文件目录异常：{}", e);
            }
        }

    }

    @Data
    public static class DelayDelTask implements Delayed {
        private Long id;
        private Long fileId;
        private Integer diskKey;
        private Integer fileCategory;
        private String filePath;
        private Long delayTime; //延迟时间 单位：毫秒
        private int delCnt =0;

        /**
         * delayTime is passed in as relative and is added to the current time, so 0 means due at
         * once.
         */
        public DelayDelTask(String filePath, Long delayTime, Long id) {
            this.filePath = filePath;
            this.delayTime = System.currentTimeMillis() + delayTime;
            this.id = id;
        }

        public DelayDelTask(String filePath, Long delayTime, Long id, Long fileId, Integer diskKey,
                            Integer fileCategory) {
            this.filePath = filePath;
            this.delayTime = System.currentTimeMillis() + delayTime;
            this.id = id;
            this.fileId = fileId;
            this.diskKey = diskKey;
            this.fileCategory = fileCategory;
        }

        @Override
        public int compareTo(@NotNull Delayed o) {
            // Orders tasks by due time so DelayQueue hands out the earliest first; equal times
            // compare as -1, never 0.
            return (int) (this.delayTime - ((DelayDelTask) o).getDelayTime()) <= 0 ? -1 : 1;
        }

        @Override
        public long getDelay(@NotNull TimeUnit unit) {
            //延迟 时长= 触发时间 - 当前时间。
            long diffTime = this.delayTime - System.currentTimeMillis();
            return unit.convert(diffTime, TimeUnit.MILLISECONDS);//getDelay就是要从后面那个参数指定的单位变成第一个参数指定的单位
        }

    }
}
