/*
 * Computes disk space figures and finds the device's registered file systems. Space queries go
 * through java.io.File, with a Sigar fallback in one case. Used-space figures come from
 * DirInfoDao, fetched from IocBeanManager at call time. Lookups scan the set returned by
 * DeviceFileSysService, matching by default flag, disk key, serial or root path. The update*
 * methods recompute totals and store them in the volatile static fields, which other code can then
 * read.
 */
package alnenex.pub.common.utils;

import cn.hutool.core.util.StrUtil;

import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.common.utils.DeviceInfoUtil;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.files.dao.DirInfoDao;

import java.io.File;
import java.util.Optional;
import java.util.Set;

import org.hyperic.sigar.FileSystemUsage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskInfoUtils {
    private static final Logger log = LoggerFactory.getLogger(DiskInfoUtils.class);
    /**
     * Returned for blank input or a caught failure, so callers can tell it apart from real byte
     * counts, which are never negative.
     */
    private static final int ERROR = -1;

    /**
     * 获取磁盘分区总空间
     */
    public static long getDiskCapacity(String rootPath){
        // StrUtil.isBlank treats null, empty and whitespace-only strings alike, so all three
        // return -1 here.
        if(StrUtil.isBlank(rootPath)){
            log.error("method:getDiskUsedCapacity(): 磁盘路径不能为空：{}",rootPath);
            return ERROR;
        }
        File file = new File(rootPath);
        // File.getTotalSpace gives the partition size in bytes, or 0 when the path names no
        // partition, for example when it does not exist.
        return file.getTotalSpace();
    }

    /**
     * 获取磁盘分区剩余空间
     * @param rootPath 磁盘路径
     * @return
     */
    public static long getDiskFreeCapacity(String rootPath){
        if(StrUtil.isBlank(rootPath)){
            log.error("method:getDiskUsedCapacity(): 磁盘路径不能为空：{}",rootPath);
            return ERROR;
        }
        // Cuts the path just before the first FileUtils.DATA_NAME, so the query runs on the part
        // above it; a path of "/mnt/a" + DATA_NAME + "/b" becomes "/mnt/a".
        if(rootPath.indexOf(FileUtils.DATA_NAME)>=0){
            rootPath = rootPath.substring(0,rootPath.indexOf(FileUtils.DATA_NAME));
        }
        File file = new File(rootPath);

        long aviable;
        // getUsableSpace returns 0 when the path names no partition, such as a directory not yet
        // created, which is what the check below catches.
        aviable = file.getUsableSpace();
        // Only the direct parent is tried, and only through Sigar; if Sigar returns null, the 0 is
        // returned as is.
        if(aviable<1 && file.getParentFile()!=null){
            rootPath = file.getParentFile().getAbsolutePath();
            FileSystemUsage usage = DeviceInfoUtil.getFileSystemUsage(rootPath);
            if(usage!=null){
                // Sigar reports available space in kilobytes, so multiplying by 1024 gives bytes.
                aviable = usage.getAvail() *1024;
            }

        }
        return aviable;
    }
    public static long getDiskFreeCapacityUp(String rootPath){
        if(StrUtil.isBlank(rootPath)){
            log.error("method:getDiskUsedCapacity(): 磁盘路径不能为空：{}",rootPath);
            return ERROR;
        }
        File file = new File(rootPath);
        long aviable;
        aviable = file.getUsableSpace();
        // Unlike getDiskFreeCapacity, this climbs one ancestor at a time until one reports space;
        // for "/mnt/disk/new/dir" where only /mnt/disk exists, dir and new give 0 and /mnt/disk
        // gives the answer. It returns 0 if even the top ancestor reports nothing.
        while(aviable<1 && file.getParentFile()!=null){
            file = file.getParentFile();
            aviable = file.getUsableSpace();
        }
        return aviable;
    }


    public static int NONE_DISK = 0; //未插入磁盘
    public static int NTFS_DISK = 1; //NTFS磁盘
    public static int EXT4_DISK = 2; //EXT4磁盘

    // 硬盘状态
    public static String STATE_UNMOUNTED = "0";  //未插入或未识别
    public static String STATE_CHECKING = "1";   //正在检测
    public static String STATE_MOUNTED = "2";    //u盘正常可用
    /**
     * These totals are written only by the update* methods below; volatile makes each write
     * visible to other threads, and they stay 0 until the first update.
     */
    public static volatile Long totalFsFreeSpace = 0L;
    public static volatile Long totalFsUsedSpace = 0L;
    public static volatile Long totalFsSpace = 0L;
    /**
     * 计算字符串的旧版哈希值
     * @param key
     * @return
     */
    public static int toOldHash(String key) {
        // The modulus keeps hashCode below 11113 in magnitude, so the shift by 5 plus one char can
        // never overflow an int.
        int arraySize = 11113;
        int hashCode = 0;
        for (int i = 0; i < key.length(); i++) {
            // Trace for "ab": 'a' gives 1, so hash = 1; 'b' gives 2, so hash = (1<<5)+2 = 34.
            // Chars with codes below 96 give negative values, and Java's % keeps the sign, which
            // is why Math.abs is applied at the end.
            int letterValue = key.charAt(i) - 96;
            hashCode = ((hashCode << 5) + letterValue) % arraySize;
        }
        return Math.abs(hashCode);
    }


    /**
     * 指定硬盘已存储文件空间大小
     * @return
     */
    public static long getFsUsedSpace(Integer diskKey) {
        if (diskKey == null) {
            log.error("method:getDiskUsedCapacity(): 磁盘路径不能为");
            return ERROR;
        }
        // A null key is rejected here, while updateFsUsedTotalSpace deliberately passes null to
        // the same DAO call.
        return IocBeanManager.ioc.get(DirInfoDao.class).getUsedSpaceIncludeDel(diskKey);
    }

    /**
     * 获取总已使用空间（已使用空间和回收站的文件大小）
     * @return
     */
    public static long updateFsUsedTotalSpace() {
        try {
            long usedStorage = IocBeanManager.ioc.get(DirInfoDao.class).getUsedSpaceIncludeDel(null);
            // The cache is overwritten only on success; on an exception it keeps its previous
            // value and -1 is returned.
            totalFsUsedSpace = usedStorage;
            return totalFsUsedSpace;
        }catch (Exception e){
            log.error("异常出错",e);
            return ERROR;
        }
    }

    /**
     * 获取总剩余空间
     * @return
     */
    public static long updateFsFreeTotalSpace() {
        long total = 0L;
        try {
            for(DeviceFileSysEntity elem : DeviceFileSysService.getFileSysList()) {
                File path = new File(elem.getRootPath());
                // Roots that no longer exist are skipped, so an unplugged disk adds nothing
                // instead of failing the sum.
                if (path.exists()) {
                    total = total + path.getUsableSpace();
                }
            }
            // Written only after the whole loop finishes, so readers never see a partial sum.
            totalFsFreeSpace =total;
            return totalFsFreeSpace;
        }catch (Exception e){
            log.error("异常出错",e);
            return ERROR;
        }
    }

    /**
     * 获取总空间
     * @return
     */
    public static long updateFsTotalSpace() {
        long total = 0L;
        try {
            for(DeviceFileSysEntity elem : DeviceFileSysService.getFileSysList()) {
                File path = new File(elem.getRootPath());
                if (path.exists()) {
                    // Same walk as updateFsFreeTotalSpace, but it adds partition sizes instead of
                    // usable space.
                    total = total + path.getTotalSpace();
                }
            }
            totalFsSpace =total;
            return totalFsSpace;
        }catch (Exception e){
            log.error("异常出错",e);
            return ERROR;
        }
    }

    public static boolean isNormalDiskPath(String serialNo){
        if(StrUtil.isBlank(serialNo)){
            return false;
        }
        // Serials are compared ignoring case; the result is true if any registered entry matches.
        Optional<DeviceFileSysEntity> exist = DeviceFileSysService.getFileSysList().stream().filter(
                elem -> serialNo.equalsIgnoreCase(elem.getDiskSerial())
        ).findFirst();
        return exist.isPresent();
    }

    /**
     * 获取默认磁盘根目录
     */
    public static String getDefaultDiskPath() {
        return FileUtils.getRootDir("");
    }

    public static String getDefaultDiskSerial() {
        // get() throws NoSuchElementException when no entry is marked default; if several are, the
        // set's iteration order decides.
        DeviceFileSysEntity  entity = DeviceFileSysService.getFileSysList().stream()
                .filter(elem -> elem.getIsDefault()).findFirst().get();
        return entity.getDiskSerial();
    }

    /**
     * Get default disk key.
     *
     * @return the disk key of the default file system
     */
    public static Integer getDefaultDiskKey() {
        // Same lookup as getDefaultDiskSerial, with the same exception when there is no default,
        // but it returns the integer disk key.
        DeviceFileSysEntity entity = DeviceFileSysService.getFileSysList().stream()
                .filter(elem -> elem.getIsDefault()).findFirst().get();
        return entity.getDiskSerialKey();
    }

    /**
     * 获取默认磁盘 文件系统信息
     * @return
     */
    public static DeviceFileSysEntity getDefaultFileSys() {
        // Returns null only for a null or empty list; a non-empty list with no default entry still
        // throws from get().
        if(DeviceFileSysService.getFileSysList()==null ||DeviceFileSysService.getFileSysList().size()==0){
            return  null;
        }
        return DeviceFileSysService.getFileSysList().stream()
                .filter(elem -> elem.getIsDefault()).findFirst().get();
    }
    public static DeviceFileSysEntity getFileSysByPath(String path) {
        if(DeviceFileSysService.getFileSysList().size()==0){
            return  null;
        }
        Optional<DeviceFileSysEntity> exist =DeviceFileSysService.getFileSysList().stream()
                .filter(elem -> path.indexOf(elem.getRootPath())>=0).findFirst();
        return exist.isPresent()?exist.get():null;
    }
    public static DeviceFileSysEntity getFileSysByDiskKey(Integer diskKey) {
        // Throws NoSuchElementException for an unknown key; Integer.equals compares values, so a
        // null diskKey never matches.
        return DeviceFileSysService.getFileSysList().stream()
                .filter(elem -> elem.getDiskSerialKey().equals(diskKey)).findFirst().get();
    }

    public static DeviceFileSysEntity getDeviceFileSysBySn(String diskSerialSn) {
        Optional<DeviceFileSysEntity> exist =DeviceFileSysService.getFileSysList().stream()
                .filter(elem -> elem.getDiskSerial().equals(diskSerialSn)).findFirst();
        if(exist.isPresent()){
            return exist.get();
        }else {
            log.error("method:getRootBySn(): 硬盘序列号错误{}", diskSerialSn);
            return null;
        }
    }
    public static String getRootByDiskKey(Integer diskKey){
        Optional<DeviceFileSysEntity> exist =DeviceFileSysService.getFileSysList().stream()
                .filter(elem -> elem.getDiskSerialKey().equals(diskKey)).findFirst();
        if(exist.isPresent()){
            return exist.get().getRootPath();
        }else {
            log.error("method:getRootBySn(): 硬盘序列号错误{}", diskKey);
            return null;
        }
    }
    public static DeviceFileSysEntity getOutDiskFileSysByPath(String pathName) {
        // Backslashes are turned into slashes on both the path and each root, so Windows-style and
        // Unix-style separators compare equal. A root matches whole path segments only, so
        // /media/USB is not taken for /media/USB1.
        pathName = pathName.replace("\\","/");
        String finalPathName = pathName;
        Optional<DeviceFileSysEntity> exist =DeviceFileSysService.getOutDiskList().stream()
                .filter(elem ->  (finalPathName + "/").startsWith(StrUtil.addSuffixIfNot(elem.getRootPath().replace("\\","/"), "/"))).findFirst();
        Optional<DeviceFileSysEntity> tempexist =DeviceFileSysService.getTempFileSysList().stream()
                .filter(elem ->  (finalPathName + "/").startsWith(StrUtil.addSuffixIfNot(elem.getRootPath().replace("\\","/"), "/"))).findFirst();
        // When a path matches both lists, the out-disk entry wins over the temporary one.
        if(exist.isPresent()|| tempexist.isPresent()){
            return exist.isPresent()?exist.get():tempexist.get();
        }else {

            log.error("method:getRootBySn(): 硬盘序列号错误{}", pathName);
            return null;
        }
    }
    public static long getUsedSpaceByUserId(Long userId){
        return IocBeanManager.ioc.get(DirInfoDao.class).getUsedSpaceByUserId(userId);
    }

    public static Integer getDiskByPath(String absolutePath) {

        Set<DeviceFileSysEntity> fileSysList = DeviceFileSysService.getFileSysList();
        // A plain prefix test on the raw root, with no separator normalization and no segment
        // check.
        Optional<DeviceFileSysEntity> first = fileSysList.stream().filter(e -> absolutePath.startsWith(e.getRootPath())).findFirst();
        // The assertion, carrying ResultCode.PARAM_ERROR, guards the get() below when no root
        // prefixes the path.
        CumeAssertUtils.isTrue(first.isPresent(), "临时文件对应的磁盘路径不存在", ResultCode.PARAM_ERROR.getCode());
        return first.get().getDiskSerialKey();

    }
    public static String getRootByAbsoluatePath(String absolutePath) {

        Set<DeviceFileSysEntity> fileSysList = DeviceFileSysService.getFileSysList();
        // Same matching and assertion as getDiskByPath, but it returns the root path instead of
        // the disk key.
        Optional<DeviceFileSysEntity> first = fileSysList.stream().filter(e -> absolutePath.startsWith(e.getRootPath())).findFirst();
        CumeAssertUtils.isTrue(first.isPresent(), "临时文件对应的磁盘路径不存在", ResultCode.PARAM_ERROR.getCode());
        return first.get().getRootPath();

    }
    public static boolean hasEnoughSpace(Integer diskKey,long fileSize) {
        // Looks up the entry through getFileSysByDiskKey, so an unknown key throws before any
        // space check.
        DeviceFileSysEntity defaultFileSys = getFileSysByDiskKey(diskKey);
        File file = new File(defaultFileSys.getRootPath());
        // 写入后需至少保留1GB空间
        if(file.exists() && (file.getUsableSpace() - fileSize - 1073741824L >= 0L)){
            return true;
        }else {
            return false;
        }
    }

}
