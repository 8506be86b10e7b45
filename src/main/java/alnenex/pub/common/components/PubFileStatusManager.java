/*
 * Public-area counterpart of the personal move tracker: it keeps its own static set of public file
 * and folder ids under move, shared by every method here. Lookups use only the public file table
 * and have no recycle-bin branch. initBeans must run before any method that reads a record, since
 * the DAO fields start out null. The folder-aware methods expand a folder into all its descendants
 * through DirFileInfoUtils with the PUBLIC category. A move is marked with an add method and
 * released with a delMovingStatus overload.
 */
package alnenex.pub.common.components;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;
import alnenex.pub.modules.pubfile.entity.PubFileInfoEntity;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
public class PubFileStatusManager {
    private static final Logger log = LoggerFactory.getLogger(PubFileStatusManager.class);


    private static PubFileInfoDao pubFileInfoDao;


    private static DirFileInfoUtils dirFileInfoUtils;

    public static void initBeans() {
        pubFileInfoDao = IocBeanManager.ioc.get(PubFileInfoDao.class);
        dirFileInfoUtils = IocBeanManager.ioc.get(DirFileInfoUtils.class);
    }

    /**
     * This set is separate from the one in FileStatusManager, so an id marked here is not seen by
     * the personal checks, and the reverse.
     */
    static Set<Long> movingFiles = Sets.newConcurrentHashSet();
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

    public static boolean isMovingStatus(Long fileId) {
        if (movingFiles.contains(fileId)) {
            log.info("method:isMovingStatus(): 文件正在移动中：fileId:{}", fileId);
            return true;
        }
        PubFileInfoEntity fileInfo = pubFileInfoDao.selectById(fileId);
        // A folder, where isFile is 0, counts as moving when any descendant is in the set. For
        // example, folder 5 is reported as moving when only its grandchild 9 is in the set.
        if (fileInfo != null && fileInfo.getIsFile() == 0) {
            List<BaseFileInfoEntity> subList = dirFileInfoUtils.queryAllSubInfoList(fileInfo.getId(), FileCategoryEnums.PUBLIC);//获取子文件夹
            Optional<BaseFileInfoEntity> exist = subList.stream().filter(elem -> movingFiles.contains(elem.getId())).findFirst();
            if (exist.isPresent()) {
                log.info("method:isMovingStatus(): 文件正在移动中：fileId:{}", fileId);
                return true;
            }
        }
        return false;
    }

    /**
     * Empties this class's set and counter map under its own write lock and leaves the personal
     * tracker's state untouched.
     */
    public static void clearAllMoving() {
        try {
            writeLock();
            movingFiles.clear();
            uploadDirIds.clear();
        } finally {
            writeUnlock();
        }
    }

    public static boolean isMovingStatusExcludeSub(Long fileId) {
        if (movingFiles.contains(fileId)) {
            log.info("method:isMovingStatusExcludeSub(): 文件正在移动中：fileId:{}", fileId);
            return true;
        }
        return false;
    }

    public static void addMovingStatusExcludeSub(Long fileId) {
        if (fileId != null) {
            movingFiles.add(fileId);//添加到移动文件列表中
        }
        // Logs even when fileId is null and nothing was added.
        log.info("method:addMoving(): 添加到移动文件列表-->fileId:{}", fileId);
    }

    /**
     * Maps a folder id to an atomic counter; within this class the map is only emptied, by
     * clearAllMoving.
     */
    static Map<Long, AtomicInteger> uploadDirIds = Maps.newConcurrentMap();



    /**
     * With includeSub false, only the given id is released and the database is not read. With
     * includeSub true, the descendants of a folder still present in the public table are released
     * too.
     */
    public static void delMovingStatus(Long fileId, boolean includeSub) {//删除移动列表
        movingFiles.remove(fileId);
        if (includeSub) {
            PubFileInfoEntity fileInfo = pubFileInfoDao.selectById(fileId);
            if (fileInfo != null && fileInfo.getIsFile() == 0) {
                List<BaseFileInfoEntity> subList = dirFileInfoUtils.queryAllSubInfoList(fileInfo.getId(), FileCategoryEnums.PUBLIC);//获取子文件夹
                subList.stream().forEach(elem -> movingFiles.remove(elem.getId()));
            }
        }
        log.info("method:delMoving(): 删除移动文件队列-->fileId : {}", fileId);
    }

    /**
     * info must not be null. The record is read again by id, so the descendants marked are those
     * in the public table at call time.
     */
    public static void addMovingStatusIncludeSub(PubFileInfoEntity info) {
        movingFiles.add(info.getId());//添加到移动文件列表中
        // 将所有的子文件加入到移动文件列表中
        PubFileInfoEntity fileInfo = pubFileInfoDao.selectById(info.getId());
        if (fileInfo != null && fileInfo.getIsFile() == 0) {
            List<BaseFileInfoEntity> subList = dirFileInfoUtils.queryAllSubInfoList(fileInfo.getId(), FileCategoryEnums.PUBLIC);//获取子文件夹
            subList.stream().forEach(elem -> movingFiles.add(elem.getId()));
        }
        log.info("method:addMoving(): 添加到移动文件列表-->fileId:{}", info.getId());
    }

    /**
     * Always releases the folder's descendants, as delMovingStatus(id, true) does, and leaves
     * every user's size total unchanged.
     */
    public static void delMovingStatus(PubFileInfoEntity info) {//删除移动列表
        movingFiles.remove(info.getId());

        PubFileInfoEntity fileInfo = pubFileInfoDao.selectById(info.getId());
        if (fileInfo != null && fileInfo.getIsFile() == 0) {
            List<BaseFileInfoEntity> subList = dirFileInfoUtils.queryAllSubInfoList(fileInfo.getId(), FileCategoryEnums.PUBLIC);//获取子文件夹
            subList.stream().forEach(elem -> movingFiles.remove(elem.getId()));
        }

        log.info("method:delMoving(): 删除移动文件队列-->fileId : {}", info.getId());

    }
}
