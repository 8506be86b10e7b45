/*
 * Keeps track of the storage roots this service works with. Permanent disks (fsType 3) are loaded
 * from the database into a sorted in-memory set that a read/write lock guards. Temporary
 * directories (fsType 5) sit in a concurrent set. Removable USB drives (fsType 1) are held only in
 * memory. Add and remove operations write to the database first, then rebuild the cache with
 * updateFsList and refresh space statistics. initFileSysInfo starts the USB listener, a thread
 * that flips each permanent disk's mount status as its root appears or disappears, and a
 * five-minute space refresh. Path lookups match a path to its owning entry by root-path prefix.
 */
package alnenex.pub.modules.device.service;

import alnenex.common.GlobalConstants;
import ch.qos.logback.classic.Logger;

import cn.hutool.core.collection.ConcurrentHashSet;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.unit.DataSizeUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.OsInfo;
import cn.hutool.system.SystemUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import alnenex.common.base.BaseService;
import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.DeviceInfoUtil;
import alnenex.common.utils.OsInfoUtils;
import alnenex.common.utils.SignUtils;
import alnenex.common.utils.UserInfoPropertyHelper;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.enums.DiskActionStatusEnums;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.dao.DeviceFileSysActionDao;
import alnenex.pub.modules.device.dao.DeviceFileSysDao;
import alnenex.pub.modules.device.entity.DeviceFileSysActionEntity;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.vo.DiskModel;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.sys.service.UserService;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;
import net.samuelcampos.usbdrivedetector.events.DeviceEventType;

import org.hyperic.sigar.FileInfo;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.json.JSONObject;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.ioc.IocException;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * device_file_sys服务类
 * </p>
 */
@IocBean
public class DeviceFileSysService extends BaseService<DeviceFileSysDao, DeviceFileSysEntity> {

    /**
     * The cast to the logback Logger class works only while logback is the SLF4J binding; any
     * other binding makes this initializer throw ClassCastException.
     */
    private static final Logger logger = (Logger) LoggerFactory.getLogger(DeviceFileSysService.class);

    /**
     * initUsbDevice reads the drives already connected from this detector and then registers a
     * listener on it for later plug and unplug events.
     */
    private USBDeviceDetectorManager driveDetector = new USBDeviceDetectorManager();

    // 用于保存所有的永久目录
    private static Set<DeviceFileSysEntity> fileSysList = new LinkedHashSet<>();

    /**
     * Guards fileSysList, which is a plain LinkedHashSet. updateFsList clears and refills it under
     * the write lock, and the mount monitor copies it under the read lock, so the monitor never
     * sees a half-built set.
     */
    private static ReentrantReadWriteLock fsRWLock = new ReentrantReadWriteLock();

    /**
     * Filled lazily from the database by getTempFileSysList when empty, and changed directly by
     * addTempFileSys and removeTempFileSys. It is concurrent so that listing can iterate while
     * another thread adds or removes.
     */
    public static Set<DeviceFileSysEntity> tmpFileSysList = new ConcurrentHashSet<>();

    /**
     * Never persisted. initUsbDevice rebuilds it from scratch, and the detector's connect and
     * remove events keep it current.
     */
    public static Set<DeviceFileSysEntity> outDiskList = Sets.newConcurrentHashSet();

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private CacheManager cacheManager;

    @Inject
    private FileInfoDao fileInfoDao;

    @Inject
    private DeviceFileSysActionDao deviceFileSysActionDao;

    @Inject
    private SambaService sambaService;

    @Inject
    private UserService userService;

    @Inject
    private Device2ServerHandService device2ServerHandService;

    /**
     * Static DAO references used by static and lazily invoked code paths; updateFsList and
     * getTempFileSysList fetch them from IocBeanManager the first time they are needed.
     */
    static DeviceFileSysDao staticDeviceFileSysDao;
    static FileInfoDao staticFileInfoDao;

    /**
     * Poll interval of the mount monitor in milliseconds; it is also the extra wait used when no
     * permanent disk is cached.
     */
    private int DISK_MONITOR_THREAD_SLEEP_TIME = 5000;

    /**
     * 是否正在处理磁盘挂载状态
     */
    private AtomicBoolean isHandleDiskMonitorStatus = new AtomicBoolean(false);


    /**
     * Reads the cached size without triggering a load, unlike getFileSysList, so it returns 0
     * before the first updateFsList.
     */
    public static int getFileSysListSize() {
        return fileSysList.size();
    }

    /**
     * The next getTempFileSysList call refills the cache from the database with type-5 rows.
     */
    public static void clearTmpFileSysList() {
        tmpFileSysList.clear();
    }

    /**
     * 监控硬盘挂载状态
     */
    public void diskMonitorMountThread() {
        // Each call starts another thread that loops forever.
        new Thread(() -> {
            while (true) {
                try {
                    // The flag is set here and reset in the finally block after every iteration,
                    // so in this single thread it is always false when an iteration begins.
                    if (isHandleDiskMonitorStatus.get() == false) {
                        isHandleDiskMonitorStatus.set(true);
                        // With no permanent disks cached, the snapshot below is empty, so an
                        // iteration just sleeps twice.
                        if (fileSysList.isEmpty()) {
                            Thread.sleep(DISK_MONITOR_THREAD_SLEEP_TIME);
                        }
                        // Copy under the read lock so the per-disk work below runs without holding
                        // it. The copy shares entity references with fileSysList, so
                        // setMountStatus below also changes the cached objects.
                        List<DeviceFileSysEntity> snapshot;
                        fsRWLock.readLock().lock();
                        try {
                            snapshot = new ArrayList<>(fileSysList);
                        } finally {
                            fsRWLock.readLock().unlock();
                        }
                        for (DeviceFileSysEntity elem : snapshot) {
                            File file = new File(elem.getRootPath());
                            boolean exists = file.exists();
                            // Only two transitions act. A root that exists with status 0 becomes
                            // 2, and a missing root with status 2 becomes 0; every other
                            // combination is skipped. Example: a disk stored with status 2 whose
                            // directory vanished gives exists=false, so noExistAndMounted=true and
                            // the disk is set to 0.
                            boolean existAndUnmounted = exists && elem.getMountStatus() == 0;
                            boolean noExistAndMounted = !exists && elem.getMountStatus() == 2;
                            if (!(existAndUnmounted || noExistAndMounted)) continue;
                            long startTime = System.currentTimeMillis();
                            logger.info("method:diskMonitorMountThread(): 磁盘挂载状态变动-->rootPath:{}, exist:{},diskStatus:{}",
                                    elem.getRootPath(), exists, elem.getMountStatus());
                            try {
                                // The write lock stays held across both database updates and the
                                // entity change, so updateFsList cannot clear the set in the
                                // middle of a status change.
                                fsRWLock.writeLock().lock();
                                boolean diskMountedStatus = existAndUnmounted;
                                // Flags every file record under this disk key as mounted (true) or
                                // not (false) before the disk row itself is updated.
                                fileInfoDao.updateDiskStatus(elem.getDiskSerialKey(), diskMountedStatus);
                                elem.setMountStatus(existAndUnmounted ? 2 : 0);
                                baseDao.update(elem);

                                long endTime = System.currentTimeMillis();
                                logger.info("method:diskMonitorMountThread(): 更新状态耗时--> {} ms", endTime - startTime);
                            } finally {
                                fsRWLock.writeLock().unlock();
                            }
                        }
                    }
                    Thread.sleep(DISK_MONITOR_THREAD_SLEEP_TIME);
                } catch (InterruptedException e) {
                    logger.error("method:diskMonitorMountThread(): 磁盘监控线程异常--> {}", e.getMessage());
                } finally {
                    isHandleDiskMonitorStatus.set(false);
                }
            }
        }).start();
    }

    /**
     * Loads the set through the IoC-managed instance on first use. It returns the shared cached
     * set itself, so callers see later rebuilds and must not change it.
     */
    public static Set<DeviceFileSysEntity> getFileSysList() {
        if (fileSysList.isEmpty()) {
            IocBeanManager.ioc.get(DeviceFileSysService.class).updateFsList();
        }
        return fileSysList;
    }

    /**
     * Only staticFileInfoDao is checked, but both DAOs are fetched together.
     */
    public void updateFsList() {
        if (staticFileInfoDao == null) {
            staticDeviceFileSysDao = IocBeanManager.ioc.get(DeviceFileSysDao.class);
            staticFileInfoDao = IocBeanManager.ioc.get(FileInfoDao.class);
        }
        try {
            // Clears and refills entirely under the write lock, so a reader sees either the old or
            // the new complete list.
            fsRWLock.writeLock().lock();
            fileSysList.clear();
            List<DeviceFileSysEntity> fsList = staticDeviceFileSysDao.queryByFsType(3);
            if (!fsList.isEmpty()) {
                fsList.stream()
                        .sorted((e1, e2) -> {
                            if (e1.getIsDefault().equals(e2.getIsDefault())) {
                                return e1.getName().compareTo(e2.getName());
                            } else {
                                return e1.getIsDefault() ? -1 : 1;
                            }
                        })
                        .forEach(elem -> {
                            // A missing root is recreated with its standard subdirectories. Only
                            // IocException is caught, and the entry is added to the set either
                            // way.
                            File file = new File(elem.getRootPath());
                            try {
                                if (!file.exists()) {
                                    file.mkdirs();
                                    // 初始化默认目录
                                    IocBeanManager.ioc.get(DeviceFileSysService.class).initDefaultDir(elem.getRootPath());
                                }
                            } catch (IocException e) {
                                logger.error("method:updateFsList(): {}",e);
                            }
                            fileSysList.add(elem);
                        });
            }
        } finally {
            fsRWLock.writeLock().unlock();
        }
    }

    /**
     * Queries the database only when the cache is empty. It returns a new set holding just the
     * entries whose root exists right now; absent ones stay cached and reappear once their
     * directory exists.
     */
    public static Set<DeviceFileSysEntity> getTempFileSysList() {
        if (staticDeviceFileSysDao == null) {
            staticDeviceFileSysDao = IocBeanManager.ioc.get(DeviceFileSysDao.class);
        }
        if (tmpFileSysList.isEmpty()) {
            List<DeviceFileSysEntity> fsList = staticDeviceFileSysDao.queryByFsType(5);
            fsList.stream().forEach(elem -> tmpFileSysList.add(elem));
        }
        Set<DeviceFileSysEntity> tempList = new HashSet<>();
        for (DeviceFileSysEntity entity : tmpFileSysList) {
            File file = new File(entity.getRootPath());
            // 存在才返回
            if (file.exists()) {
                tempList.add(entity);
            }
        }
        return tempList;
    }

    /**
     * Returns a new set with the USB entries whose root currently exists; outDiskList itself is
     * left unchanged.
     */
    public static Set<DeviceFileSysEntity> getOutDiskList() {
        Set<DeviceFileSysEntity> outerList = new HashSet<>();
        for (DeviceFileSysEntity entity : outDiskList) {
            File file = new File(entity.getRootPath());
            // 存在才返回
            if (file.exists()) {
                outerList.add(entity);
            }
        }
        return outerList;
    }


    /**
     * 获取路径所在磁盘空间的剩余、已用和总容量，以字节为单位
     *
     * @param path 路径
     * @return map ->(key:total,free,used)
     */
    public static Map<String, Long> getPathSize(String path) {
        // Usage values are multiplied by 1024 to give bytes, e.g. a total of 500 becomes 512000.
        // If usage is null the map stays empty, so get("total") returns null to callers.
        Map map = new HashMap<>();
        FileSystemUsage fileSystemUsage = DeviceInfoUtil.getFileSystemUsage(path);
        if (fileSystemUsage != null) {
            // 总容量
            long total = fileSystemUsage.getTotal() * 1024;
            // 剩余容量
            long free = fileSystemUsage.getFree() * 1024;
            // 已用容量
            long used = fileSystemUsage.getUsed() * 1024;
            map.put("total", total);
            map.put("free", free);
            map.put("used", used);
        }
        return map;
    }


    /**
     * 新增临时目录
     *
     * @param path
     * @return
     */
    public ResultMsg addTempFileSys(String path) {
        // Blank input is refused before any lookup or database write.
        if (StrUtil.isBlank(path)) {
            logger.error("method:addFileSys(): 路径不能为空");
            return ResultMsg.failed("输入的路径为空");
        }
        // Refuses a path that is an ancestor or descendant of a registered temporary root,
        // ignoring case. Example: with D:\pics registered, both D:\pics\2020 and D:\ are refused.
        // The test is a plain text prefix, so D:\pics2 is refused too.
        Optional<DeviceFileSysEntity> exist = tmpFileSysList.stream()
                .filter(elem -> StrUtil.startWith(path, elem.getRootPath(), true) ||
                        StrUtil.startWith(elem.getRootPath(), path, true))
                .findFirst();
        if (exist.isPresent()) {
            logger.warn("method:addTempFileSys(): 临时目录已添加--> {}", path);
            return ResultMsg.failed("该临时目录已存在");
        }
        File tmpFile = new File(path);
        // Unlike permanent disks, the root is the given path itself, with no data subdirectory
        // appended.
        String name = "临时(" + tmpFile.getName() + ")";
        // A random UUID serves as the serial, so adding the same path twice at different times
        // would give different keys if the prefix check allowed it.
        String uuid = IdUtil.fastSimpleUUID();
        DeviceFileSysEntity entity = setEntityProp(path, 5, name, uuid, false, null);
        // Saved before it is cached, so an exception from save leaves the cache unchanged.
        DeviceFileSysEntity saveEntity = baseDao.save(entity);
        tmpFileSysList.add(entity);
        return ResultMsg.success(saveEntity);
    }


    /**
     * 删除临时目录
     *
     * @param id
     * @return
     */
    public ResultMsg removeTempFileSys(Long id) {
        // Negative ids are refused. Other ids are looked up only in the cache, so a row that
        // exists only in the database is reported as missing.
        if (id < 0) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        Optional<DeviceFileSysEntity> exist = tmpFileSysList.stream()
                .filter(elem -> elem.getId().equals(id)).findFirst();
        if (!exist.isPresent()) {
            logger.warn("method:removeTempFileSys(): 该临时目录不存在--> {}", id);
            return ResultMsg.failed("该临时目录不存在");
        }
        DeviceFileSysEntity entity = exist.get();
        baseDao.delete(entity);
        tmpFileSysList.remove(entity);
        return ResultMsg.success();
    }


    public ResultMsg getTmpFileSys() {
        ArrayList<DeviceFileSysEntity> deviceFileSysEntities = new ArrayList<>(tmpFileSysList);
        // Orders the copy by ascending id; the cached set itself is left unordered.
        Collections.sort(deviceFileSysEntities, (DeviceFileSysEntity entity1, DeviceFileSysEntity entity2)->(int)(entity1.getId()-entity2.getId()));
        return ResultMsg.success(deviceFileSysEntities);
    }

    /**
     * 设置默认目录
     *
     * @param newDiskId
     */
    public void setDefaultFileSys(Long newDiskId) {
        // Precondition: a default permanent disk must exist, otherwise get() throws
        // NoSuchElementException.
        DeviceFileSysEntity oldEntity = getFileSysList().stream()
                .filter(elem -> elem.getIsDefault()).findFirst().get();
        DeviceFileSysEntity newEntity = baseDao.selectById(newDiskId);
        oldEntity.setIsDefault(false);
        newEntity.setIsDefault(true);
        baseDao.update(oldEntity);
        baseDao.update(newEntity);
        // Rebuilds the cache so the new flags and sort order take effect, then moves the contact
        // and both thumbnail folders from the old default's root to the new one.
        updateFsList();
        String oldContact = oldEntity.getRootPath() + FileUtils.CONTACTPATH;
        String oldMedium = oldEntity.getRootPath() + FileUtils.MEDIUM_THUMB_PATH;
        String oldSmall = oldEntity.getRootPath() + FileUtils.SMALL_THUMB_PATH;

        String newContact = newEntity.getRootPath() + FileUtils.CONTACTPATH;
        String newMedium = newEntity.getRootPath() + FileUtils.MEDIUM_THUMB_PATH;
        String newSmall = newEntity.getRootPath() + FileUtils.SMALL_THUMB_PATH;

        FileUtils.moveDirAndFile(new File(oldContact), new File(newContact));
        FileUtils.moveDirAndFile(new File(oldMedium), new File(newMedium));
        FileUtils.moveDirAndFile(new File(oldSmall), new File(newSmall));
    }

    /**
     * 添加永久目录
     *
     * @param path
     * @return
     */
    public ResultMsg addPermFileSys(String path, String name, Long total) {
        // Every stored row of every fsType is checked, not only permanent disks.
        List<DeviceFileSysEntity> deviceFileSysEntities = baseDao.queryAll();
        // 已存在
        Optional exist = deviceFileSysEntities.stream().filter(elem -> isExistRoot(path, elem.getRootPath())).findFirst();
        if (exist.isPresent()) {
            logger.error("method:addFileSys(): 文件系统已存在 --> {}", path);
            return ResultMsg.failed("该目录已经是永久目录");
        }
        // The stored root is a subdirectory under the chosen path, named by CUMEDIR_DATA without
        // its first character, and it is populated with the default directories before anything is
        // saved.
        String rootPath = dirFileInfoUtils.concatPath(path, FileUtils.CUMEDIR_DATA.substring(1));
        // 初始化默认目录
        initDefaultDir(rootPath);
        // 生成序列号，md5加密
        String diskSerial = SignUtils.md5Str(rootPath);
        // Naming on Windows uses the prefix plus the first character of name, so "C:" gives the
        // prefix followed by "C"; a blank name uses the whole path. On Linux it uses the Sigar
        // file info name, or the serial when there is none. Other systems keep the caller's name.
        if (OsInfoUtils.isWindows()) {
            if (!StrUtil.isBlank(name)) {
                // 名称为 磁盘C
                name = "磁盘" + name.substring(0, 1);
            } else {
                name = "磁盘" + path;
            }
        } else if (OsInfoUtils.isLinux()) {
            FileInfo fileInfo = DeviceInfoUtil.getDiskFileInfo(path);
            if (fileInfo != null) {
                name = "磁盘" + fileInfo.getName();
            } else {
                name = "磁盘" + diskSerial;
            }
        }
        // isDefault is true only when the cached permanent set is empty, which makes the first
        // permanent disk the default. It reads fileSysList directly, so it depends on the cache
        // already being loaded.
        DeviceFileSysEntity entity = setEntityProp(rootPath, 3, name,
                diskSerial, fileSysList.isEmpty(), total);
        DeviceFileSysEntity saveEntity = baseDao.save(entity);
        logger.info("method:addPermFileSys(): 添加永久磁盘目录-->{}", rootPath);
        // After the save, the steps run in order: device backup, cache rebuild, space refresh,
        // Samba share, then rewriting the users file. A later step sees the new disk in the cache.
        device2ServerHandService.backupDeviceInfo(rootPath);

        // 重新更新文件系统列表
        updateFsList();
        // 更新空间信息
        updateStorage();
        // 用于同步smb文件夹
        sambaService.shareSambaPath(entity, 1);
        // 更新用户属性
        userService.saveUsersToFile();
        return ResultMsg.success(saveEntity);
    }

    /**
     * Returns true when the stored root lies at or below the new path, compared case-sensitively.
     * Example: with D:\a\data stored, adding D:\a is refused, but adding D:\a\b is not caught
     * here.
     */
    private boolean isExistRoot(String path, String rootPath) {
        // 已配置的系统目录位于输入的path之下
        if (rootPath.startsWith(path)) {
            return true;
        }
        return false;
    }

    /**
     * 删除永久文件系统目录
     *
     * @param id
     * @return
     */
    public ResultMsg removePermFileSys(Long id) {
        // The id is searched among all stored rows, then the default disk is protected from
        // removal.
        List<DeviceFileSysEntity> deviceFileSysEntities = baseDao.queryAll();
        Optional exist = deviceFileSysEntities.stream().filter(elem -> elem.getId().equals(id)).findFirst();
        if (!exist.isPresent()) {
            logger.error("method:removePermFileSys(): 文件系统不存在 --> {}", id);
            return ResultMsg.failed("该永久目录不存在");
        }
        DeviceFileSysEntity entity = (DeviceFileSysEntity) exist.get();
        // Removal order: the physical root is deleted quietly, the row is deleted, a cleanup
        // record is saved and processed, and then the cache and space figures are rebuilt.
        if (entity.getIsDefault()) {
            logger.error("method:removePermFileSys(): 不可以移除默认目录 --> {}", id);
            return ResultMsg.failed("不可以移除默认目录");
        }
        // 删除物理文件
        FileUtils.delQuietly(entity.getRootPath());
        // 数据库移除信息
        baseDao.delete(entity);
        // 登记信息到磁盘操作记录表
        handleDiskRelationRecord(entity);
        // 更新内存中的磁盘列表
        updateFsList();
        // 更新空间信息
        updateStorage();
        return ResultMsg.success();
    }

    /**
     * 登记信息到磁盘操作记录表
     *
     * @param diskInfo
     */
    private void handleDiskRelationRecord(DeviceFileSysEntity diskInfo) {
        // The record keeps the serial, key and root so the cleanup can find the disk's file
        // records after its row is gone.
        DeviceFileSysActionEntity actionInfo = new DeviceFileSysActionEntity();
        actionInfo.setStatus(1);
        actionInfo.setDiskSerial(diskInfo.getDiskSerial());
        actionInfo.setDiskSerialKey(diskInfo.getDiskSerialKey());
        actionInfo.setRootPath(diskInfo.getRootPath());
        deviceFileSysActionDao.save(actionInfo);
        // 直接触发磁盘删除task
        delDiskRelationTask();
    }

    /**
     * 磁盘相关的文件夹和文件信息删除 （磁盘信息删除和删除后残留垃圾信息清理）
     */
    public void delDiskRelationTask() {
        // Processes every record still at NOT_FINISH, not only the one just saved, so records left
        // unfinished earlier are retried. Each record has its file relations deleted by disk key,
        // when any exist, and is then marked FINISH.
        deviceFileSysActionDao.queryAll().stream()
                .filter(elem -> elem.getStatus() == DiskActionStatusEnums.NOT_FINISH.getValue())
                .forEach(elem -> {
                    List<Long> fileIds = fileInfoDao.selectByDiskKey(elem.getDiskSerialKey());
                    if (!fileIds.isEmpty()) {
                        // 删除关联记录
                        baseDao.delRelationRecord(fileIds);
                    }
                    // 修改状态
                    elem.setStatus(DiskActionStatusEnums.FINISH.getValue());
                    deviceFileSysActionDao.update(elem);
                });
    }


    /**
     * synchronized so the scheduled refresh and calls from add or remove never interleave. Free,
     * used and total are recomputed before the disk list in CacheManager is refreshed from them.
     */
    public synchronized void updateStorage() {
        DiskInfoUtils.updateFsFreeTotalSpace();
        DiskInfoUtils.updateFsUsedTotalSpace();
        DiskInfoUtils.updateFsTotalSpace();
        // 更新磁盘空间
        CacheManager.updateDiskListInfo();
    }

    /**
     * 初始化文件系统目录，检查目录存不存在，不存在则创建
     */
    public void initFileSysInfo() {
        // 初始化USB设备
        initUsbDevice();
        // 初始化磁盘挂载线程
        diskMonitorMountThread();
        // 启动剩余空间定时线程 (5分钟更新一次空间信息)
        ThreadPoolManager.scheduledExecutor.scheduleAtFixedRate(() -> {
            // The first refresh runs 10 seconds after scheduling, then every 300 seconds. The
            // monitor thread above starts before updateFsList, so its first pass may find no
            // disks.
            updateStorage();
        }, 10, 5*60, TimeUnit.SECONDS);
        // 更新文件系统列表，并且添加基本目录
        updateFsList();
        // If a regular file occupies a root path, it is renamed to the same name plus .bak,
        // overwriting any existing one, so the directory can be created. If that move fails, the
        // process exits with status -1.
        getFileSysList().stream().forEach(elem -> {
            File file = new File(elem.getRootPath());
            if (file.exists() && file.isFile()) {
                try {
                    FileUtil.move(file, new File(file.getAbsolutePath() + ".bak"), true);
                } catch (IORuntimeException e) {
                    logger.error("method:initFileSysInfo(): 目录初始化异常{}",e);
                    // 强制退出
                    System.exit(-1);
                }
            }
            if (!file.exists()) {
                file.mkdirs();
            }
        });
        // Called only to preload the temporary cache; its filtered result is discarded.
        getTempFileSysList();
    }

    /**
     * 设置实体属性
     *
     * @param dir
     * @param fsType
     * @param name
     * @param diskSerial
     * @param isDefault
     * @param totalSize
     * @return
     */
    private DeviceFileSysEntity setEntityProp(String dir, Integer fsType, String name, String diskSerial, Boolean isDefault, Long totalSize) {
        // New entries start with mount status 2, the value the monitor assigns when a root exists.
        DeviceFileSysEntity entity = new DeviceFileSysEntity();
        entity.setName(name);
        entity.setDiskSerial(diskSerial);
        entity.setFsType(fsType);
        entity.setDiskSerialKey(DiskInfoUtils.toOldHash(diskSerial));
        entity.setMountStatus(2);
        entity.setRootPath(dir);
        entity.setIsDefault(isDefault);
        entity.setTotalSize(totalSize);
        return entity;
    }

    /**
     * 初始化USB设备
     */
    public void initUsbDevice() {
        // Clears the list, adds the drives connected now, then registers the listener. Events
        // after that arrive on the detector's own thread, which is why outDiskList is a concurrent
        // set.
        outDiskList.clear();
        driveDetector.getRemovableDevices().forEach(elem -> addUsbDevice(elem));
        // 添加监听USB插拔事件
        driveDetector.addDriveListener(elem -> {
            DeviceEventType eventType = elem.getEventType();
            switch (eventType) {
                case CONNECTED:
                    addUsbDevice(elem.getStorageDevice());
                    break;
                case REMOVED:
                    removeUsbDevice(elem.getStorageDevice());
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * 移除外部磁盘设备
     *
     * @param usbDevice
     */
    private void removeUsbDevice(USBStorageDevice usbDevice) {
        // Entries are matched by comparing getFullPathName() with this string: the root's absolute
        // path followed by the device name. A drive with no matching entry only logs false.
        String fullPath = usbDevice.getRootDirectory().getAbsolutePath() + usbDevice.getDeviceName();
        boolean remove = outDiskList.removeIf(elem -> elem.getFullPathName().equals(fullPath));
        logger.warn("method:removeUsbDevice(): usb设备移除: {} --> {}", remove, usbDevice);
    }


    /**
     * 添加外部磁盘设备
     *
     * @param usbDevice
     */
    private void addUsbDevice(USBStorageDevice usbDevice) {
        // Duplicate detection uses the root path followed by the device name, so a second connect
        // event for a drive already listed is ignored.
        String fullPathName = usbDevice.getRootDirectory().getPath() + usbDevice.getDeviceName();
        logger.info("method:addUsbDevice(): 外部设备-->{}", fullPathName);
        // 判断是否已经添加
        Optional<DeviceFileSysEntity> exist = outDiskList.stream()
                .filter(elem -> elem.getFullPathName().equals(fullPathName)).findFirst();
        if (exist.isPresent()) {
            logger.info("method:addUsbDevice(): 外部设备已添加{}", usbDevice.getRootDirectory());
            return;
        }
        File rootPath = usbDevice.getRootDirectory();
        String deviceName = usbDevice.getDeviceName();

        DeviceFileSysEntity entity = new DeviceFileSysEntity();
        entity.setName(deviceName);
        // The serial is an MD5 of the mount path, so the same mount point always gets the same
        // serial and key.
        String diskSerial = SignUtils.md5Str(rootPath.getPath());
        entity.setDiskSerial(diskSerial);
        entity.setFsType(1);
        entity.setDiskSerialKey(DiskInfoUtils.toOldHash(diskSerial));
        entity.setMountStatus(2);
        entity.setRootPath(rootPath.getPath());
        // 外部磁盘设备不进行持久化存取
        outDiskList.add(entity);
        logger.warn("method:addUsbDevice(): usb设备添加 -->{}", usbDevice);

    }

    /**
     * 如果没有配存储源，如果是linux或者mac,则添加用户目录为默认存储
     */
    public void addDefaultFs() {
        // Acts only on Linux or macOS, and only when no permanent disk exists. The user home is
        // added with its total size, which is null when Sigar returns no usage.
        OsInfo osInfo = SystemUtil.getOsInfo();
        logger.info("method:addDefaultFs(): 添加默认存储，操作系统-->{}", osInfo.getName());
        if (osInfo.isLinux() || osInfo.isMac() || osInfo.isMacOsX()) {
            if (getFileSysList().isEmpty()) {
                String userDir = System.getProperty("user.home");
                Map<String, Long> map = getPathSize(userDir);
                Long total = map.get("total");
                addPermFileSys(userDir, "默认存储", total);
                logger.info("method:addDefaultFs(): 添加默认存储，操作系统-->{}，路径-->{}", osInfo.getName(), userDir);
            }
        }
    }

    /**
     * 初始化默认目录
     *
     * @param rootDIr
     */
    public void initDefaultDir(String rootDIr) {
        // Creates each fixed subdirectory under the root, then hides the root itself through
        // FileUtils.hideFile.
        FileUtils.initDirectory(rootDIr + FileUtils.STORE);
        FileUtils.initDirectory(rootDIr + FileUtils.CONTACTPATH);
        FileUtils.initDirectory(rootDIr + FileUtils.TEMP_FILE_DIR);
        FileUtils.initDirectory(rootDIr + FileUtils.SMALL_THUMB_PATH);
        FileUtils.initDirectory(rootDIr + FileUtils.MEDIUM_THUMB_PATH);
        FileUtils.initDirectory(rootDIr + FileUtils.RECOVERY);
        FileUtils.initDirectory(rootDIr + FileUtils.SAFETYBOX);
        FileUtils.initDirectory(rootDIr + FileUtils.UPLOADPATH);
        FileUtils.initDirectory(rootDIr + FileUtils.SAMBAPATH);
        FileUtils.hideFile(rootDIr);
    }

    /**
     * 是否设置了默认位置
     *
     * @return true:已设置，false：未设置
     */
    public boolean isSetDefault() {
        // Loads the cache if needed, then reports whether any cached permanent entry carries the
        // default flag.
        if (DeviceFileSysService.fileSysList.isEmpty()) {
            DeviceFileSysService.getFileSysList();
        }
        Optional<DeviceFileSysEntity> defaultSys = DeviceFileSysService.fileSysList.stream()
                .filter(DeviceFileSysEntity::getIsDefault).findFirst();
        return defaultSys.isPresent();
    }


    /**
     * 获取原始的文件系统信息（可用空间不小于limitAvailableSpace）
     *
     * @return
     */
    public List<FileSystem> getOriFileSystemList(long limitAvailableSpace) {
        // Skips filesystems mounted at a USB root and those with no usage or too little free
        // space. Example: a limit of 1,000,000 bytes and 900 available become 921,600 bytes, so
        // that one is skipped. Any exception ends the scan and returns the entries gathered so
        // far.
        List<FileSystem> fsList = new ArrayList<>();
        try {
            for (FileSystem fs : DeviceInfoUtil.getSigarFileSystemList()) {
                FileSystemUsage usage = DeviceInfoUtil.getFileSystemUsage(fs.getDirName());
                Optional<DeviceFileSysEntity> exist;
                // 剔除外部插入的磁盘设备
                if (!outDiskList.isEmpty() && (exist = outDiskList.stream()
                        .filter(elem -> fs.getDirName().equals(elem.getRootPath()))
                        .findFirst()).isPresent()) {
                    continue;
                }
                // 剔除空间太小的系统目录
                if (usage == null || usage.getAvail() * 1024 < limitAvailableSpace) {
                    continue;
                } else {
                    fsList.add(fs);
                }
            }
        } catch (Exception e) {
            logger.error("获取磁盘信息失败", e);
        }
        return fsList;
    }

    /**
     * Each entry has the same map shape as getDirList, with updateTime left blank.
     */
    public ResultMsg getDiskData() {
        List<Map> dirList = new ArrayList<>();
        List<FileSystem> fsList = getOriFileSystemList(GlobalConstants.LIMIT_AVAILABLE_SPACE_10MB);
        for (FileSystem fs : fsList) {
            Map map = new HashMap<>();
            map.put("name", fs.getDevName());
            map.put("path", fs.getDirName());
            map.put("updateTime", "");
            dirList.add(map);
        }
        return ResultMsg.success(dirList);
    }

    /**
     * A non-directory or an unreadable directory (listFiles returns null) yields an empty success
     * list. Only subdirectories whose names lack "alnenex_data" are listed, with their absolute
     * path and a yyyy/MM/dd HH:mm modification time.
     */
    public ResultMsg getDirList(String dirPath) {
        File dirs = new File(dirPath);
        List<Map> dirList = new ArrayList<>();
        if (!dirs.isDirectory() || dirs.listFiles() == null) {
            return ResultMsg.success(dirList);
        }
        List<Path> files = FileUtils.sortFiles(dirs, true);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        for (Path path : files) {
            File file = path.toFile();
            // 只保留文件夹
            if (file.isDirectory()) {
                String name = file.getName();
                boolean isAlnenexData = name.contains("alnenex_data");
                if (!isAlnenexData) {
                    Map map = new HashMap<>();
                    Date updateTime = new Date(file.lastModified());
                    map.put("name", name);
                    map.put("path", file.getAbsolutePath());
                    map.put("updateTime", format.format(updateTime));
                    dirList.add(map);
                }
            }
        }
        return ResultMsg.success(dirList);
    }

    /**
     * 根据路径取得外部磁盘或临时磁盘
     *
     * @param externalPath
     * @return
     */
    public DeviceFileSysEntity getExternalFs(String externalPath) {
        String path = externalPath;
        // Forward slashes are turned into backslashes in both the query and each root before a
        // case-sensitive prefix test, e.g. "E:/photos/a.jpg" becomes "E:\photos\a.jpg" and matches
        // root "E:\". USB drives are checked before temporary directories, and null is returned if
        // neither matches.
        path = path.replaceAll("/", "\\\\");
        String finalPath = path;
        Optional<DeviceFileSysEntity> exist = getOutDiskList().stream()
                .filter(elem -> StrUtil.startWith(finalPath, elem.getRootPath().replaceAll("/", "\\\\")))
                .findFirst();
        if (exist.isPresent()) {
            return exist.get();
        }
        exist = getTempFileSysList().stream()
                .filter(elem -> StrUtil.startWith(finalPath, elem.getRootPath().replaceAll("/", "\\\\")))
                .findFirst();
        if (exist.isPresent()) {
            return exist.get();
        }
        return null;
    }

    /**
     * @param path
     * @return
     */
    public DeviceFileSysEntity getFs(String path) {
        // Same normalized prefix match over the cached permanent set. Because of its order, the
        // default disk wins when roots nest.
        path = path.replaceAll("/", "\\\\");
        String finalPath = path;
        Optional<DeviceFileSysEntity> exist = getFileSysList().stream()
                .filter(elem -> StrUtil.startWith(finalPath, elem.getRootPath().replaceAll("/", "\\\\")))
                .findFirst();
        if (exist.isPresent()) {
            return exist.get();
        }
        return null;
    }

    /**
     * 获取磁盘列表(未被使用的)
     *
     * @return
     */
    public List<DiskModel> getDiskListNoSet() {
        List<DiskModel> diskModelList = Lists.newArrayList();
        // 获取已设置的永久磁盘列表
        List<DeviceFileSysEntity> existFs = baseDao.queryByFsType(3);
        // 排除已被设置的磁盘目录，同时只显示剩余空间大于1个G以上的磁盘
        // 整合到磁盘列表
        for (FileSystem fs : getOriFileSystemList(FileUtils.GB)) {
            String dirName = fs.getDirName();
            // 排除已被设置的磁盘目录
            Optional<DeviceFileSysEntity> isExist = existFs.stream()
                    .filter(elem -> StrUtil.startWith(elem.getRootPath(), dirName, true))
                    .findFirst();
            if (isExist.isPresent()) {
                continue;
            }
            DiskModel diskModel = new DiskModel();
            diskModel.setName(fs.getDevName());
            diskModel.setRootPath(dirName);
            FileSystemUsage usage = DeviceInfoUtil.getFileSystemUsage(dirName);
            // Sizes are converted to bytes and formatted. Without usage, the model carries only
            // the device name and mount path.
            if (usage != null) {
                diskModel.setTotal(usage.getTotal() * 1024);
                diskModel.setTotalSpace(DataSizeUtil.format(usage.getTotal() * 1024));
                diskModel.setUsedSpace(DataSizeUtil.format(usage.getUsed() * 1024));
                diskModel.setUsePercent(usage.getUsePercent());
                diskModel.setDefault(false);
            }
            diskModelList.add(diskModel);
        }
        return diskModelList;
    }

    /**
     * 获取磁盘列表（已被使用的）
     *
     * @return
     */
    public List<DiskModel> getDiskListHasSet() {
        List<DiskModel> diskModelList = Lists.newArrayList();
        // 获取已设置的永久磁盘列表
        List<DeviceFileSysEntity> existFs = baseDao.queryByFsType(3);
        // 整合到磁盘列表
        for (DeviceFileSysEntity elem : existFs) {
            DiskModel diskModel = new DiskModel();
            diskModel.setId(elem.getId());
            diskModel.setName(elem.getName());
            diskModel.setRootPath(elem.getRootPath());
            File rootFile = new File(elem.getRootPath());
            if (!rootFile.exists()) {
                initDefaultDir(elem.getRootPath());
            }
            FileSystemUsage usage = DeviceInfoUtil.getFileSystemUsage(diskModel.getRootPath());
            if (usage != null) {
                diskModel.setUsedSpace(DataSizeUtil.format(DiskInfoUtils.getFsUsedSpace(elem.getDiskSerialKey())));
                diskModel.setFreeSpace(DataSizeUtil.format(usage.getAvail() * 1024));
                diskModel.setDefault(elem.getIsDefault());
                diskModel.setMounted(true);
            } else {
                diskModel.setMounted(false);
            }
            diskModelList.add(diskModel);
        }
        return diskModelList;
    }

    /**
     * 修改磁盘名称
     *
     * @param msgModel
     * @return
     */
    public ResultMsg modifyDiskName(MsgModel msgModel) {
        // optString returns an empty string for absent keys, so a missing alias or diskSN fails
        // the blank check. The rename applies to every row with that serial, and the cache is then
        // rebuilt.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String alias = jsonData.optString("alias");
        String diskSn = jsonData.optString("diskSN");
        if (StrUtil.isBlank(alias) || StrUtil.isBlank(diskSn)) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }

        Cnd cnd = Cnd.where("disk_serial", "=", diskSn);
        DeviceFileSysEntity entity = baseDao.selectByCnd(cnd);
        if (entity == null) {
            return ResultMsg.message(ResultCode.DATA_NO_EXIST);
        }
        baseDao.updateProperties(Chain.make("name", alias), cnd);
        updateFsList();
        return ResultMsg.success();
    }

    /**
     * The process exits when no permanent disk is configured. Existing root directories are joined
     * as "/a;/b;", each followed by ";". When none exist, the stored property is left unchanged.
     */
    public void judgeDiskPathAndTempPath() {
        Set<DeviceFileSysEntity> deviceFileSysEntities = getFileSysList();
        if (deviceFileSysEntities.size() == 0) {
            logger.error("读取系统库，没有配置的主硬盘路径,请重新配置好主硬盘路径");
            System.exit(-1);
        }
        StringBuilder strDiskPaths = new StringBuilder();

        for(DeviceFileSysEntity elem : getFileSysList()){
            String rootPath = elem.getRootDirPath();
            logger.info("获取系统库路径:{}",elem.getRootDirPath());
            File path = new File(rootPath);
            if (!path.exists()) {
                logger.info("系统库路径不存在: {}",rootPath);
                continue;
            }
            strDiskPaths.append(rootPath).append(";");
        }
        logger.info("获取系统库默认系统盘路径:{}", strDiskPaths);
        if (!StrUtil.isBlank(strDiskPaths)) {
            UserInfoPropertyHelper.updateProperties("maindiskpath", strDiskPaths.toString());
        }
    }

    /**
     * Reads back what judgeDiskPathAndTempPath stored. Splitting "/a;/b;" gives "/a" and "/b",
     * because trailing empty strings are dropped. Each path is re-added only if it is an existing
     * directory, and the add methods refuse paths already covered. The process exits if no
     * permanent disk results.
     */
    public void addMainDiskPathAndTempPath() {
        String diskPath = UserInfoPropertyHelper.getProperty("maindiskpath");
        if (!StrUtil.isBlank(diskPath)) {
            String[] defaultPaths = diskPath.split(";");
            for (String defaultPath : defaultPaths) {
                File file = new File(defaultPath);
                if (file.exists()) {
                    if(file.isDirectory())
                        this.addPermFileSys(defaultPath, file.getName(), file.getTotalSpace());
                }
            }
        }

        String tempPath = UserInfoPropertyHelper.getProperty("temppath");
        if (!StrUtil.isBlank(tempPath)) {
            String[] tempDiskPaths = tempPath.split(";");
            for (String tempDiskPath : tempDiskPaths) {
                File file = new File(tempDiskPath);
                if (file.exists()) {
                    if(file.isDirectory())
                        this.addTempFileSys(tempDiskPath);
                }
            }
        }
        if(getFileSysList().isEmpty()){
            logger.error("异常出错，无法找到可用的内置系统硬盘，请确认配置文件是否配置正确");
            System.exit(-1);
        }
    }
}
