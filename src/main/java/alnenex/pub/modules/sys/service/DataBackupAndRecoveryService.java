/*
 * Finds backed-up data folders on the mounted disks and rebuilds the database from them.
 * getAlnenexDataFolder checks each file system for a data folder that holds both device info and
 * user files, and groups such folders by device serial number. scanAlneNexDataFile first empties
 * the recovery tables. Then, for each folder, it restores users, registers the disk, restores
 * contact backups, and rescans the stored and public files. If any step throws, the tables are
 * emptied again, which leaves them empty rather than partly refilled.
 */
package alnenex.pub.modules.sys.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.FileUtil;

import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.DeviceInfoUtil;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.MD5FileUtils;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.Device2ServerHandService;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.common.pathback.StorageFilePathBackUtils;
import alnenex.pub.modules.files.dao.AlbumActionAttentionDao;
import alnenex.pub.modules.files.dao.AlbumDao;
import alnenex.pub.modules.files.dao.AlbumRelationDao;
import alnenex.pub.modules.files.dao.ContactBakDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.dao.FileUploadTaskDao;
import alnenex.pub.modules.files.dao.LabelDao;
import alnenex.pub.modules.files.dao.LabelRelationDao;
import alnenex.pub.modules.files.dao.ShareRelationDao;
import alnenex.pub.modules.files.service.ContactBakService;
import alnenex.pub.modules.files.service.DirInfoService;
import alnenex.pub.modules.files.service.FileDecoderService;
import alnenex.pub.modules.pubfile.common.pathback.PubFilePathBackUtils;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.pubfile.dao.PubGroupAuthDao;
import alnenex.pub.modules.pubfile.dao.PubGroupDao;
import alnenex.pub.modules.sys.dao.GroupRelationDao;
import alnenex.pub.modules.sys.dao.UserAliasDao;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.dao.UserGroupDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.vo.RecoveryFolderVo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * @describe 数据备份与恢复服务类
 */
@IocBean
public class DataBackupAndRecoveryService {
    
    private static final Logger logger = (Logger) LoggerFactory.getLogger(DataBackupAndRecoveryService.class);

    //用户信息备份文件前缀
    private final String userStoreFile = "ubk-store_";
    //数据备份文件前缀
    private final String dataStoreFile = "dbk-store_";
    //数据库路径
    private final String dbSource = System.getProperty("user.dir")+FileUtils.CONFIG+"alnenex_pub.db";
    
    @Inject
    private UserDao userDao;
    @Inject
    private FileInfoDao fileInfoDao;
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private FileInfoRecycleDao fileInfoRecycleDao;


    @Inject
    private ContactBakService contactBakService;

    @Inject
    private FileDecoderService fileDecoderService;

    @Inject
    private DeviceFileSysService deviceFileSysService;

    @Inject
    private Device2ServerHandService device2ServerHandService;

    @Inject
    private UserService userService;


    @Inject
    private AlbumDao albumDao;
    @Inject
    private AlbumRelationDao albumRelationDao;
    @Inject
    private AlbumActionAttentionDao albumActionAttentionDao;
    @Inject
    private UserAliasDao userAliasDao;
    @Inject
    private UserGroupDao userGroupDao;

    @Inject
    private LabelDao labelDao;
    @Inject
    private LabelRelationDao labelRelationDao;
    @Inject
    private ShareRelationDao shareRelationDao;
    @Inject
    private GroupRelationDao groupRelationDao;
    @Inject
    private ContactBakDao contactBakDao;
    @Inject
    private DirInfoService dirInfoService;


    @Inject
    private FileUploadTaskDao fileUploadTaskDao;

    /**
     * clearTablesForRecovery empties the recycle table through this field.
     */
    @Inject
    private FileInfoRecycleDao recycleDao;

    @Inject
    private CacheManager cacheManager;

    @Inject
    private StorageFilePathBackUtils storageFilePathBackUtils;

    @Inject
    private PubFilePathBackUtils pubFilePathBackUtils;

    @Inject
    private PubGroupDao pubGroupDao;

    @Inject
    private PubGroupAuthDao pubGroupAuthDao;

    @Inject
    private PubFileInfoDao pubFileInfoDao;

    /**
     * 判断目录下是否有可恢复的用户数据
     * @param rootPath
     * @return
     */
    public boolean enableRecoverData(String rootPath){

        File alneNexDataFile = new File(rootPath);
        // Returns true only if the path exists and getUserList finds at least one user.
        // getUserList reads just the first entry in the user folder.
        if(alneNexDataFile.exists()){

            List<UserEntity>  userList = getUserList(rootPath);

            if(userList ==null || userList.size() == 0){
                logger.info("未在目录读取到用户信息:{}", rootPath);
                return false;
            }else {
                logger.info("method:enableRecoverData(): 在目录读取到用户信息size:{},path:{}", userList.size(), rootPath);
                return true;
            }
        }else{
            return false;
        }
    }


    /**
     *获取所有Cumebox_data备份目录
     */
    public Map<String,RecoveryFolderVo> getAlnenexDataFolder(boolean hasStatisc){
        // Every mount directory is searched: its root joined with the data folder name, as the disks are set up.
        List<FileSystem> fsList = deviceFileSysService.getOriFileSystemList(0L);
        // The map is keyed by device serial number, so data folders on several disks from the same
        // device merge into one entry that holds several paths.
        Map<String,RecoveryFolderVo> recoveryFolderVoMap = new HashMap<>();
        for (FileSystem fs : fsList) {
            String dirPath = fs.getDirName();
            // The first character of CUMEDIR_DATA is dropped before it is joined to the mount
            // directory.
            String alneNexDataPath = dirFileInfoUtils.concatPath(dirPath, FileUtils.CUMEDIR_DATA.substring(1));
            File alneNexDataFile = new File(alneNexDataPath);
            if (alneNexDataFile.exists()) {
                Map<String, String> devicePropertyMap = device2ServerHandService.getDeviceInfoFromFile(alneNexDataPath);
                // A folder without readable device properties is skipped, even if it holds user
                // data.
                if(devicePropertyMap.size()<1){
                    logger.info("未在目录读取到设备信息:"+alneNexDataPath);
                    continue;
                }

                List<UserEntity>  userList = getUserList(alneNexDataPath);

                if(userList ==null || userList.size() == 0){
                    logger.info("未在目录读取到用户信息:"+alneNexDataPath);
                    continue;
                }
                String deviceSn = devicePropertyMap.get("deviceSn");
                // A folder whose properties have no deviceSn entry is dropped without a log
                // message.
                if (deviceSn != null) {
                    if (recoveryFolderVoMap.get(deviceSn) == null) {
                        recoveryFolderVoMap.put(deviceSn, new RecoveryFolderVo());
                    }

                    RecoveryFolderVo folderVo = recoveryFolderVoMap.get(deviceSn);
                    // When hasStatisc is false, only paths are collected and the name, serial and
                    // size stay unset. This avoids getDirLength, which walks the whole folder
                    // tree.
                    if(hasStatisc) {
                        folderVo.setDeviceName(devicePropertyMap.get("deviceName"));
                        folderVo.setDeviceSn(deviceSn);
                        // Sizes add up across folders of one device; for example, folders of 3 GB
                        // and 5 GB give a total of 8 GB.
                        folderVo.setTotalSize(folderVo.getTotalSize() + getDirLength(alneNexDataPath));
                    }
                    folderVo.getRecoryPathList().add(alneNexDataPath);
                }
            }
        }
        return  recoveryFolderVoMap;
    }

    private  List<UserEntity>  getUserList(String rootPath){

        List<UserEntity>  fileUserList = null;

        File userFolder =new File(rootPath+ FileUtils.USER);

        // Only the first entry in listing order is read, and File.listFiles does not guarantee any
        // order.
        if(userFolder.exists() && userFolder.listFiles().length > 0){
            File userFile=userFolder.listFiles()[0];
            logger.error("扫描用户"+rootPath+"的用户数据目录文件：");
            fileUserList = UserService.getFileUserList( userFile);
        }

        return fileUserList;

    }


    /**
     * Empties device file systems, users, groups, files, labels, shares, contacts, albums, recycle
     * records, upload tasks and the public-file tables. It runs both before a recovery and after a
     * failed one.
     */
    private void clearTablesForRecovery(){
        deviceFileSysService.clear();
        userDao.clear();
        userGroupDao.clear();
        groupRelationDao.clear();
        fileInfoDao.clear();
        labelDao.clear();
        labelRelationDao.clear();
        shareRelationDao.clear();
        contactBakDao.clear();
        albumDao.clear();
        albumRelationDao.clear();
        albumActionAttentionDao.clear();
        recycleDao.clear();
        fileUploadTaskDao.clear();

        pubFileInfoDao.clear();
        pubGroupAuthDao.clear();
        pubGroupDao.clear();
    }


    /**
     * scan file to enableRecoverData
     * @param dirs
     */
    public boolean scanAlneNexDataFile(List<String> dirs){
        // Tables are emptied before anything is read back, so recovered rows do not mix with
        // existing ones. The file-system list is then refreshed.
        clearTablesForRecovery();
        deviceFileSysService.updateFsList();
        try {
            for (String alneNexData : dirs) {

                File alneNexDataFile = new File(alneNexData);
                if(alneNexDataFile.exists()){
                    //clean thumb
                    FileUtils.delQuietly(alneNexData+FileUtils.SMALL_THUMB_PATH);
                    FileUtils.delQuietly(alneNexData+FileUtils.MEDIUM_THUMB_PATH);

                    //sys user 恢复
                    Integer countAuthUser = userDao.countAuth();
                    // Users are restored only while countAuth returns zero. Once one folder has
                    // restored users that it counts, later folders skip this step. Unlike
                    // getUserList, every file in the user folder is read here.
                    if(countAuthUser<=0) {
                        File userFile = new File(alneNexData + FileUtils.USER);
                        if (userFile.exists()) {
                            for (File file : userFile.listFiles()) {
                                logger.info("扫描用户" + file.getName() + "的用户数据目录文件：");
                                List<UserEntity> fileUserList = UserService.getFileUserList( file);
                                if (fileUserList == null) {
                                    continue;
                                }
                                for (UserEntity userEntity : fileUserList) {
                                    cacheManager.setUser(userEntity);
                                    userDao.saveIgnoreId(userEntity);
                                }
                            }
                        }
                    }

                    //device_file_sys 恢复
                    DeviceFileSysEntity deviceFileSysEntity = DiskInfoUtils.getFileSysByPath(alneNexData);

                    // A path with no matching disk record is registered as a permanent file system
                    // at the data folder's parent. Sigar's getTotal is in KB, so for example
                    // 976762584 KB × 1024 = 1000204886016 bytes. The fallback getTotalSpace
                    // already returns bytes.
                    if(deviceFileSysEntity==null){
                        FileSystemUsage fileSystemUsage = DeviceInfoUtil.getFileSystemUsage(alneNexData);
                        long total=0;
                        if(fileSystemUsage!=null) {
                            total = fileSystemUsage.getTotal() * 1024;
                        }else{
                            total = alneNexDataFile.getTotalSpace();
                        }
                        ResultMsg resultMsg = deviceFileSysService.addPermFileSys(alneNexDataFile.getParent(),alneNexDataFile.getParent(),total);
                        // If the returned data is null, the getDiskSerialKey call below throws.
                        // The outer catch then abandons the recovery and empties the tables.
                        deviceFileSysEntity = (DeviceFileSysEntity) resultMsg.getData();
                    }

                    //通讯录恢复
                    File contactFile = new File(alneNexData+ FileUtils.CONTACTPATH);
                    // Each contact subfolder is named by a user ID. A non-numeric name makes
                    // Long.valueOf throw, which is caught for that folder alone so that the
                    // remaining folders are still restored.
                    for (File file : contactFile.isDirectory() ? contactFile.listFiles() : new File[0]) {
                        try {
                            logger.info("扫描用户" + file.getName() + "的通讯录目录文件：");
                            scanUserContactFileForRestore(file,Long.valueOf(file.getName()));
                        }catch (Exception e){
                            logger.error("恢复扫描文件失败：",e);
                        }
                    }


                    // 文件扫描恢复
                    storageFilePathBackUtils.scanUserStoreFile( deviceFileSysEntity.getDiskSerialKey(), deviceFileSysEntity.getRootPath());

                    //pub file
                    pubFilePathBackUtils.scanUserStoreFile(deviceFileSysEntity.getDiskSerialKey(), deviceFileSysEntity.getRootPath());
                }
            }
            return true;
        }catch (Exception e){
            logger.error("恢复数据失败",e);
            clearTablesForRecovery();
            return false;
        }
    }




    /**
     *   定义成数组，是因为匿名内部类无法访问外部方法中定义的变量
     * @param path
     * @return
     */
    public Long getDirLength(String path) {
        final Long[] count = {0L};
        try {
            // Only regular files add their length, so directories count nothing. If the walk hits
            // an IOException, the trace is printed and the sum gathered so far is returned.
            Files.walkFileTree(Paths.get(path), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                    count[0] += path.toFile().length();
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return count[0];
    }


    /**
     * 判断联系人文件是否存在，不存在则插入
     * 主要用于恢复数据时
     * @param file
     * @param userId
     */
    public  void scanUserContactFileForRestore( File file,Long userId){
        File[] files = file.listFiles();
        // Only files directly inside the folder are read, and subfolders are ignored. Each file is
        // inserted only if this user has no backup with the same MD5, so rerunning a restore does
        // not duplicate records.
        for (File contactFile : files) {

            //文件
            if (contactFile.isFile()) {
                String fileMd5 = MD5FileUtils.getFileMD5String(contactFile);
                boolean isHave = contactBakService.checkByUserIdAndMd5(userId,fileMd5);
                if(!isHave){
                    String fileStr = FileUtil.readString(contactFile, Charset.defaultCharset());
                    // num is the number of pieces left after splitting on "TYPE=CELL". For
                    // example, "A TYPE=CELL B TYPE=CELL C" gives 3 and text with no match gives 1.
                    // Trailing empty pieces are dropped, so a file that ends right after the
                    // marker counts one less.
                    Integer num = fileStr.split("TYPE=CELL").length;
                    contactBakService.saveContactData(userId,fileMd5,contactFile.getName(),num);
                }
            }
        }
    }



}
