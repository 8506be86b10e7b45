/*
 * Runs file encryption and decryption one task at a time. Each submission creates or resets a
 * persisted task row, pushes it onto an in-memory queue, and starts a worker only if none is
 * active. The worker drains the queue and writes each result to a temporary file next to the
 * source, swapping it in on success. It records status, result and a failure count on the task
 * row. The AtomicBoolean flag shared by submitFileEncodeTask, handlerDecoderQueue and
 * startDecoderTask decides which thread owns the queue.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.IdUtil;

import alnenex.common.base.BaseService;
import alnenex.common.enums.FileDecoderType;
import alnenex.pub.common.components.BaseFileInfoUtils;
import alnenex.pub.common.components.FileStatusManager;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.decoder.service.TailModelService;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.FileDecoderDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.entity.FileDecoderTaskEntity;
import alnenex.pub.modules.files.entity.FileInfoRecycleEntity;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class FileDecoderService extends BaseService<FileDecoderDao, FileDecoderTaskEntity> {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(FileDecoderService.class);


    /**
     * Tasks waiting for the worker; handlerDecoderQueue updates and saves these same entity
     * objects as it processes them.
     */
    ConcurrentLinkedQueue<FileDecoderTaskEntity> decoderQueue = new ConcurrentLinkedQueue<>();
    /**
     * 加解密任务队列是否正在处理,处理中为true
     */
    volatile AtomicBoolean decoderTaskIsRunning = new AtomicBoolean(false);

    @Inject
    private FileInfoDao fileInfoDao;

    @Inject
    private FileInfoRecycleDao fileInfoRecycleDao;

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private ThreadPoolManager threadPoolManager;

    @Inject
    private BaseFileInfoUtils baseFileInfoUtils;


    /**
     * 提交任务
     */
    public void submitFileEncodeTask(BaseFileInfoEntity fileInfo, FileDecoderType decoderType) {
        // All database and file work runs on the shared pool, so the caller returns at once and
        // learns nothing of the outcome.
        ThreadPoolManager.threadPool.execute(() -> {
            FileDecoderTaskEntity exist = baseDao.selectByFileId(fileInfo.getId());
            if (exist != null) {
                String srcPath = dirFileInfoUtils.getAbsolutePath(fileInfo);
                try (RandomAccessFile raf = new RandomAccessFile(srcPath, "r")) {
                    boolean isEncryption = TailModelService.existsTailModel(raf);
                    // A trailing model marker means the file is already encrypted; an encryption
                    // request for such a file is dropped without queueing.
                    if (isEncryption && decoderType == FileDecoderType.ENCRYPTION) {
                        logger.warn("method:handlerDecoderQueue(): 文件已加密, fileId:{}", fileInfo.getId());
                        return;
                    }
                    // Reusing the row keeps one task per file. The result and failure count are
                    // cleared, the task type is set to 1 for encryption or 2 for decryption, and
                    // the status goes back to 0.
                    exist.setTaskResult(null);
                    exist.setHandlerCnt(0);
                    exist.setTaskType(decoderType== FileDecoderType.ENCRYPTION ?1:2);
                    exist.setTaskStatus(0);
                    baseDao.update(exist);
                } catch (IOException e) {
                    // If the file cannot be opened or its marker read, the error is logged and the
                    // task is still queued below without the reset being saved.
                    logger.error("method:handlerDecoderQueue(): 读取源文件解密尾部标志异常--> {}", e);
                }
            }else{
                exist = new FileDecoderTaskEntity();
                exist.setFileId(fileInfo.getId());
                exist.setFileCategory(fileInfo.getFileCategory());
                exist.setTaskStatus(1);
                exist.setTaskType(decoderType== FileDecoderType.ENCRYPTION ?1:2);
                baseDao.save(exist);
            }
            decoderQueue.offer(exist);
            // getAndSet lets only the thread that turns the flag from false to true run the
            // worker, on this same pool thread; other threads just leave their task in the queue.
            if (!decoderTaskIsRunning.getAndSet(true)) {
                handlerDecoderQueue();
            }
        });
    }


    /**
     * 依次处理队列中的加解密任务
     */
    public void handlerDecoderQueue() {
        try {
            FileDecoderTaskEntity decoderTask;
            while ((decoderTask = decoderQueue.poll()) != null) {
                // Status 1 is saved before work starts; status 2 marks a finished task whether or
                // not it worked.
                decoderTask.setTaskStatus(1);
                baseDao.update(decoderTask);
                BaseFileInfoEntity fileInfo = baseFileInfoUtils.selectById(decoderTask.getFileId(),
                        FileCategoryEnums.getCategory(decoderTask.getFileCategory()));
                FileInfoRecycleEntity delFile = fileInfoRecycleDao.selectById(decoderTask.getFileId());
                // The task row is deleted only when the id is found neither among the category's
                // files nor in the recycle table.
                if (fileInfo == null && delFile == null) {
                    logger.error("method:handlerDecoderQueue(): 加解密任务错误，不能加解密文件夹，删除任务--> fileId:{}", decoderTask.getFileId());
                    baseDao.delete(decoderTask);
                    continue;
                }
                if (fileInfo != null) {
                    final Long fileId = fileInfo.getId();
                    // The failure count is checked before any work, so a task arriving with a
                    // count of 4 is closed with result false; counts 0 to 3 each get an attempt.
                    if (decoderTask.getHandlerCnt() > 3) {
                        logger.error("method:handlerDecoderQueue(): 加解密任务错误次数大于3，取消重试--> fileId:{}", fileId);
                        decoderTask.setTaskResult(false);
                        decoderTask.setTaskStatus(2);
                        baseDao.update(decoderTask);
                        continue;
                    }
                    // A file in moving status is skipped in this pass and is not put back on the
                    // queue.
                    if (FileStatusManager.isMovingStatusExcludeSub(fileInfo.getId())) {
                        continue;
                    }
                    String srcPath = dirFileInfoUtils.getAbsolutePath(fileInfo);
                    try {
                        RandomAccessFile raf = new RandomAccessFile(srcPath, "r");
                        boolean isEncryption = TailModelService.existsTailModel(raf);
                        raf.close();
                        // Only an encryption task is checked against the marker; a type 2 task
                        // goes on to decoding without this test.
                        if (isEncryption && decoderTask.getTaskType() == 1) {
                            logger.warn("method:handlerDecoderQueue(): 任务重复，文件已加密，不需要重复处理, fileId:{}", fileId);
                            decoderTask.setTaskStatus(2);
                            decoderTask.setTaskResult(true);
                            baseDao.update(decoderTask);
                            continue;
                        }
                    } catch (IOException e) {
                        logger.error("method:handlerDecoderQueue(): 读取源文件解密尾部标志异常--> {}", e);
                        // A read failure counts as an attempt but leaves the task's status
                        // unchanged.
                        decoderTask.setHandlerCnt(decoderTask.getHandlerCnt()+1);
                        baseDao.update(decoderTask);
                        continue;
                    }

                    File src = new File(srcPath);
                    // Output goes to a uniquely named file in the same directory, so the source
                    // stays intact until decoding has succeeded.
                    String tmpPath = src.getParent() + File.separator + IdUtil.objectId();
                    FileDecoderType decoderType = FileDecoderType.DECRYPTION;
                    Long lastModify = null;
                    Long duration = null;
                    // Only encryption passes the file's original date-time and video length to the
                    // decoder; decryption passes null for both.
                    if (decoderTask.getTaskType() == 1) {
                        decoderType = FileDecoderType.ENCRYPTION;
                        lastModify = fileInfo.getOriDateTime();
                        duration = fileInfo.getVideoTime();
                    }
                    boolean isSuccess = FileUtils.decoderFile(srcPath, tmpPath, decoderType, lastModify, duration);
                    if (isSuccess) {
                        if (src.exists()) {
                            // The source is deleted before the temp file is moved into its path.
                            // If deletion fails, the temp file is removed and the task is recorded
                            // as failed, leaving the original in place.
                            final boolean delete = src.delete();
                            if (delete) {
                                FileUtils.moveOrCopy(tmpPath, srcPath);
                            } else {
                                new File(tmpPath).delete();
                                isSuccess = false;
                            }
                        }
                        // Success resets the failure count to 0, while a failed decode adds one,
                        // moving the task toward the limit checked above.
                        decoderTask.setHandlerCnt(0);
                    } else {
                        decoderTask.setHandlerCnt(decoderTask.getHandlerCnt()+1);
                    }

                    decoderTask.setTaskStatus(2);
                    decoderTask.setTaskResult(isSuccess);
                    baseDao.update(decoderTask);
                }
            }
        } catch (Exception e) {
            logger.error("method:handlerDecoderQueue(): 处理加解密任务队列异常-->{}", e);
        } finally {
            // Clearing the flag in finally means an exception in the loop does not leave the
            // worker marked as running.
            decoderTaskIsRunning.set(false);
            // A task offered after the queue was found empty but before the flag was cleared
            // started no worker, so it is taken up here.
            if (!decoderQueue.isEmpty() && !decoderTaskIsRunning.getAndSet(true)) {
                handlerDecoderQueue();
            }
        }
    }

    /**
     * 重新载入待处理的任务并开始处理
     */
    public void startDecoderTask() {

        List<FileDecoderTaskEntity> list = baseDao.queryHandlerTask();
        // Persisted tasks are reloaded only while no worker is running, replacing whatever is in
        // the queue, and are then processed on the calling thread.
        if (!decoderTaskIsRunning.get() && !list.isEmpty()) {
            decoderQueue.clear();
            decoderQueue.addAll(list);
            handlerDecoderQueue();
        }
    }
}
