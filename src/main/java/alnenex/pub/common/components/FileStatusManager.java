/*
 * Tracks which personal files and folders are being moved, as one static set of ids shared by
 * every method here, so other code can check whether an item is mid-move. The DAO fields are
 * static and filled only by initBeans, so initBeans must run before any method that reads a
 * record. The folder-aware methods first look the id up among live files and try the recycle bin
 * only when that finds nothing. For a folder they then add, check or remove every descendant id
 * returned by DirFileInfoUtils. A move is marked with an add method and released later with a
 * delMovingStatus overload.
 */
package alnenex.pub.common.components;

import ch.qos.logback.classic.Logger;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.DirInfoRecycleDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.dao.FileMoveDao;
import alnenex.pub.modules.files.entity.DirInfoRecycleEntity;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.entity.FileInfoRecycleEntity;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;
import alnenex.pub.modules.sys.dao.UserDao;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class FileStatusManager {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(FileStatusManager.class);

    private static FileInfoDao fileInfoDao;

    private static DirFileInfoUtils dirFileInfoUtils;

    private static FileInfoRecycleDao fileInfoRecycleDao;

    private static DirInfoRecycleDao dirInfoRecycleDao;

    private static FileMoveDao fileMoveDao;

    private static UserDao userDao;// 用户dao组件


    /**
     * Pulls each collaborator from the shared Nutz Ioc container into a static field; until this
     * runs every DAO field is null and any record lookup throws NullPointerException.
     */
    public static void initBeans() {
        fileInfoDao = IocBeanManager.ioc.get(FileInfoDao.class);
        dirFileInfoUtils = IocBeanManager.ioc.get(DirFileInfoUtils.class);
        fileInfoRecycleDao = IocBeanManager.ioc.get(FileInfoRecycleDao.class);
        dirInfoRecycleDao = IocBeanManager.ioc.get(DirInfoRecycleDao.class);
        fileMoveDao = IocBeanManager.ioc.get(FileMoveDao.class);
        userDao = IocBeanManager.ioc.get(UserDao.class);
    }

    /**
     * Holds ids of items under move, live and recycled alike, in a concurrent set so threads can
     * add, remove and test ids without a shared lock. Adding an id twice keeps one entry, so a
     * single remove releases it however many times it was added.
     */
    static Set<Long> movingFiles = Sets.newConcurrentHashSet();
    /**
     * Only clearAllMoving takes this lock, for writing; the per-id methods work on the concurrent
     * collections directly.
     */
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private static void readLock() {
        lock.readLock().lock();
    }

    private static void readUnlock() {
        lock.readLock().unlock();
    }

    private static void writeLock() {
        lock.writeLock().lock();
    }

    private static void writeUnlock() {
        lock.writeLock().unlock();
    }


    /**
     * 是否处于移动状态中
     *
     * @param fileId
     * @return
     */
    public static boolean isMovingStatus(Long fileId) {
        long st = System.currentTimeMillis();
        // A direct hit returns true without touching the database; otherwise the check goes on to
        // the folder's descendants.
        if (movingFiles.contains(fileId)) {
            logger.info("method:isMovingStatus(): 文件正在移动中：fileId:{}", fileId);
            return true;
        }

        // 需要校验该文件夹下是否有子文件在移动过程中
        // 判断是否在正常文件中
        FileInfoEntity fileInfo = fileInfoDao.selectById(fileId);
        // An isFile value of 0 marks a folder, and a folder counts as moving when any descendant
        // is in the set. For example, if folder 10 holds file 11 and only 11 is in the set, the
        // check for 10 returns true.
        if (fileInfo != null && fileInfo.getIsFile() == 0){
            // 判断子文件
            List<BaseFileInfoEntity> subList = dirFileInfoUtils.queryAllSubInfoList(fileInfo.getId(), FileCategoryEnums.PERSONAL);//获取子文件夹
            Optional<BaseFileInfoEntity> exist = subList.stream().filter(elem -> movingFiles.contains(elem.getId())).findFirst();
            if (exist.isPresent()) {
                logger.info("method:isMovingStatus(): 文件正在移动中：fileId:{}", fileId);
                return true;
            }
        }
        // 判断是否在回收站文件中
        if (fileInfo == null) {
            FileInfoRecycleEntity recycleEntity = fileInfoRecycleDao.selectById(fileId);
            if (recycleEntity != null && recycleEntity.getIsFile() == 0) {
                List<DirInfoRecycleEntity> subList = dirFileInfoUtils.queryAllSubInfoListOfRecycle(recycleEntity.getId(), recycleEntity.getDelTime());
                Optional<DirInfoRecycleEntity> exist = subList.stream().filter(elem -> movingFiles.contains(elem.getId())).findFirst();
                if (exist.isPresent()) {
                    logger.info("method:isMovingStatus(): 文件正在移动中：fileId:{}", fileId);
                    return true;
                }
            }
        }
        // Reached for a plain file not in the set, for an id with no record in either table, and
        // for a folder none of whose descendants is moving.
        return false;
    }

    /**
     * 清空正在移动的文件
     */
    public static void clearAllMoving() {
        try {
            // Empties both the moving set and the upload-folder counters while holding the write
            // lock, so any other holder of this lock sees both cleared together.
            writeLock();
            movingFiles.clear();
            uploadDirIds.clear();
        } finally {
            writeUnlock();
        }
    }

    /**
     * 判断文件是否正在移动中
     * 不校验子文件是否是移动状态
     *
     * @param fileId
     * @return
     */
    public static boolean isMovingStatusExcludeSub(Long fileId) {
        // Tests only the exact id and never reads the database, so it works even before initBeans
        // has run.
        if (movingFiles.contains(fileId)) {
            logger.info("method:isMovingStatusExcludeSub(): 文件正在移动中：fileId:{}", fileId);
            return true;
        }
        return false;
    }

    /**
     * 将文件添加到移动状态中
     * 不包括子文件
     *
     * @param fileId
     */
    public static void addMovingStatusExcludeSub(Long fileId) {
        // A null id is skipped, because the concurrent set built by Guava cannot hold null
        // elements.
        if (fileId != null) {
            movingFiles.add(fileId);// 添加到移动文件列表中
        }
    }


    /**
     * Maps a folder id to an atomic counter; within this class the map is only ever emptied, by
     * clearAllMoving.
     */
    static Map<Long, AtomicInteger> uploadDirIds = Maps.newConcurrentMap();

    /**
     * 删除移动文件队列
     *
     * @param fileId
     */
    public static void delMovingStatus(Long fileId) {//删除移动列表
        // The id itself is released first, so an id with no record in either table is still
        // removed from the set.
        movingFiles.remove(fileId);

        FileInfoEntity fileInfo = fileInfoDao.selectById(fileId);
        if (fileInfo != null && fileInfo.getIsFile() == 0) {
            List<BaseFileInfoEntity> subList = dirFileInfoUtils.queryAllSubInfoList(fileInfo.getId(), FileCategoryEnums.PERSONAL);//获取子文件夹
            subList.stream().forEach(elem -> movingFiles.remove(elem.getId()));
        }

        // Uses the same live-then-recycle lookup as addMovingStatusIncludeSub, so descendants
        // marked there are found again here as long as the folder is still in the same table.
        if (fileInfo == null) {
            FileInfoRecycleEntity recycleEntity = fileInfoRecycleDao.selectById(fileId);
            if (recycleEntity != null && recycleEntity.getIsFile() == 0) {
                boolean isSafety = recycleEntity.getSafetyType() != 0;//安全箱模式
                List<DirInfoRecycleEntity> subList = dirFileInfoUtils.queryAllSubInfoListOfRecycle(recycleEntity.getId(), recycleEntity.getDelTime());
                subList.stream().forEach(elem -> movingFiles.remove(elem.getId()));
            }
        }
    }


    /**
     * 增加文件移动队列
     *
     * @param info
     */
    public static void addMovingStatusIncludeSub(FileInfoEntity info) {
        // info must not be null. Its id is marked before the database lookup, so a concurrent
        // check already sees the folder itself as moving while its descendants are still being
        // added.
        movingFiles.add(info.getId());// 添加到移动文件列表中

        // 判断子文件是否在常规文件夹中
        FileInfoEntity fileInfo = fileInfoDao.selectById(info.getId());
        if (fileInfo != null && fileInfo.getIsFile() == 0) {
            List<BaseFileInfoEntity> subList = dirFileInfoUtils.queryAllSubInfoList(fileInfo.getId(), FileCategoryEnums.PERSONAL);//获取子文件夹
            subList.stream().forEach(elem -> movingFiles.add(elem.getId()));
        }
        // 判断子文件是否在回收站文件夹中
        if (fileInfo == null) {
            FileInfoRecycleEntity recycleEntity = fileInfoRecycleDao.selectById(info.getId());
            if (recycleEntity != null && recycleEntity.getIsFile() == 0) {
                List<DirInfoRecycleEntity> subList = dirFileInfoUtils.queryAllSubInfoListOfRecycle(recycleEntity.getId(), recycleEntity.getDelTime());
                subList.stream().forEach(elem -> movingFiles.add(elem.getId()));
            }
        }
        logger.info("method:addMoving(): 添加到移动文件列表-->fileId:{}", info.getId());
    }

    /**
     * 删除移动文件队列
     * 所有的子孙文件从列表中删除
     *
     * @param info
     */
    public static void delMovingStatus(FileInfoEntity info) {//删除移动列表
        // Releases ids in the same order as delMovingStatus(Long). It also lowers the owner's size
        // total as described below, which the Long overload does not do.
        movingFiles.remove(info.getId());

        FileInfoEntity fileInfo = fileInfoDao.selectById(info.getId());
        if (fileInfo != null && fileInfo.getIsFile() == 0) {
            // Only for a live folder, the folder's length (none: 0) is subtracted from its owner's total.
            // The recycle-bin branch and plain files leave the total unchanged.
            userDao.updateSubtractFileSize(fileInfo.getUserId(), fileInfo.getFileLen() == null ? 0 : fileInfo.getFileLen());// 扣减用户文件大小
            List<BaseFileInfoEntity> subList = dirFileInfoUtils.queryAllSubInfoList(fileInfo.getId(), FileCategoryEnums.PERSONAL);//获取子文件夹
            subList.stream().forEach(elem -> movingFiles.remove(elem.getId()));
        }

        if (fileInfo == null) {
            FileInfoRecycleEntity recycleEntity = fileInfoRecycleDao.selectById(info.getId());
            if (recycleEntity != null && recycleEntity.getIsFile() == 0) {
                List<DirInfoRecycleEntity> subList = dirFileInfoUtils.queryAllSubInfoListOfRecycle(recycleEntity.getId(), recycleEntity.getDelTime());
                subList.stream().forEach(elem -> movingFiles.remove(elem.getId()));
            }
        }

        logger.info("method:delMoving(): 删除移动文件队列-->fileId : {}", info.getId());
    }
}
