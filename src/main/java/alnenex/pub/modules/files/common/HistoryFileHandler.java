/*
 * Migrates file and directory records that still lack a real storage path into the randomised
 * storage layout. convertUserHistoryFileInfoData is the entry point, and it runs only when the
 * file or recycle DAO reports old data. It first scans the safety-box, store and recycle roots of
 * every user on each type-3 file system to build the name lookup maps, then converts ordinary
 * records, then recycle-bin records. Each converted record gets real_path and real_name written
 * back and is handed to the path backup helper.
 */
package alnenex.pub.modules.files.common;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.codec.Base62;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.lang.tree.Tree;
import cn.hutool.core.lang.tree.TreeNode;
import cn.hutool.core.lang.tree.TreeUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import alnenex.pub.common.utils.AlertInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.modules.device.dao.DeviceFileSysDao;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.files.common.pathback.StorageFilePathBackUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.DirInfoRecycleDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.entity.DirInfoRecycleEntity;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
public class HistoryFileHandler {

    private static final Logger log = LoggerFactory.getLogger(HistoryFileHandler.class);

    @Inject
    private FileInfoDao fileInfoDao;

    @Inject
    private DirInfoDao dirInfoDao;

    @Inject
    private DirInfoRecycleDao dirInfoRecycleDao;

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private StorageFileUtils storageFileUtils;

    @Inject
    private StorageFilePathBackUtils storageFilePathBackUtils;

    @Inject
    private UserDao userDao;

    @Inject
    private DeviceFileSysDao deviceFileSysDao;

    /**
     * Directory id to stored directory name. It is filled once per conversion run and read by
     * getRealRelativePathByIds for each parent id.
     */
    private Map<Long, String> dirIdRealNameMap = new ConcurrentHashMap<>();

    /**
     * Key is a decoded directory name with its last 4 characters removed; the values are the full
     * decoded names sharing that prefix. Guava's get returns an empty list for an unknown key,
     * never null.
     */
    ArrayListMultimap<String, String> oriNameMap = ArrayListMultimap.create();

    /**
     * 加载文件夹真实名字和id的map
     *
     */
    private void loadDirIdRealNameMap() {
        // Scans every user against every type-3 file system, so the scanned directory count grows
        // with users × file systems.
        List<UserEntity> userList = userDao.queryAll();
        List<DeviceFileSysEntity> fsList = deviceFileSysDao.queryByFsType(3);
        // A set, so a directory name found under several roots is decoded only once.
        Set<String> nameSet = Sets.newHashSet();
        for (UserEntity user : userList) {
            for (DeviceFileSysEntity fs : fsList) {
                String sfRoot = dirFileInfoUtils.getSafetyBoxRootPath(user.getId(), fs.getDiskSerialKey());
                String stRoot = dirFileInfoUtils.getUserStoreRootPath(user.getId(), fs.getDiskSerialKey());
                String cycRoot = dirFileInfoUtils.getRecycleRootPath(user.getId(), fs.getDiskSerialKey());
                fileDir(new File(sfRoot), nameSet);
                fileDir(new File(stRoot), nameSet);
                fileDir(new File(cycRoot), nameSet);
            }
        }
        for (String dName : nameSet) {
            String na;
            try {
                // Names that are not valid Base62 throw and are skipped, so only encoded directory
                // names enter oriNameMap.
                na = Base62.decodeStr(dName);
            } catch (Exception ex) {
                continue;
            }
            // Skipping decoded names under 4 characters keeps the substring below from getting a
            // negative end index.
            if (na.length() < 4) {
                continue;
            }
            // 去掉末尾4位后缀
            String oriName = na.substring(0, na.length() - 4);
            oriNameMap.put(oriName, na);
        }
        // Passes the map to both the normal and the recycle directory DAOs, so ids from either
        // table can be looked up when building paths.
        dirInfoDao.queryDirIdAndRealName(dirIdRealNameMap);
        dirInfoRecycleDao.queryDirIdAndRealName(dirIdRealNameMap);
    }

    /**
     * Recursively collects the names of all subdirectories whose names are longer than 3
     * characters. Files and short-named directories are not collected, and the recursion does not
     * descend into them.
     */
    private void fileDir(File file, Set<String> set) {
        if (file.isDirectory()) {
            File[] files = file.listFiles(pathname -> pathname.isDirectory() && pathname.getName().length() > 3);
            for (File sub : files) {
                set.add(sub.getName());
                fileDir(sub, set);
            }
        }
    }

    /**
     * 根据目录id和文件真实名字拼接路径
     *
     * @param ids        目录id
     * @param realName   文件真实名，带后缀名
     * @param isSafety   是否私密文件
     */
    private String getRealRelativePathByIds(String ids, String realName, boolean isSafety, Integer diskKey, Long userId) throws Exception {
        String rootPath;
        if (isSafety) {
            rootPath = dirFileInfoUtils.getSafetyBoxRootPath(userId, diskKey);
        } else {
            rootPath = dirFileInfoUtils.getUserStoreRootPath(userId, diskKey);
        }
        StringBuilder path = new StringBuilder(rootPath);
        path.append(File.separator);
        String separator = File.separator;
        // String.split takes a regex, and a lone backslash is not a valid pattern, so Windows uses
        // the escaped form to split on one backslash.
        if (SystemUtil.getOsInfo().isWindows()) {
            separator = "\\\\";
        }
        String[] split = ids.split(separator);
        for (String s : split) {
            // Blank segments come from leading or trailing separators in the id path. For example,
            // "\12\34\" yields "", "12" and "34".
            if (StrUtil.isNotBlank(s)) {
                String dirName = dirIdRealNameMap.get(Long.valueOf(s));
                // case 1: dirName就是原真路径，正常文件夹
                if (!new File(path + dirName + File.separator).exists()) {
                    // case 2: dirName和编码后的不一样，在扫描原文件存放路径后做真实路径修改
                    List<String> realNames = oriNameMap.get(dirName);
                    String tmp = null;
                    // Takes the first candidate whose encoded folder exists. If several decoded
                    // names share the prefix, list order decides.
                    for (String name : realNames) {
                        String tmpDir = path + Base62.encode(name) + File.separator;
                        if (new File(tmpDir).exists()) {
                            tmp = Base62.encode(name);
                            break;
                        }
                    }
                    // No matching folder ends the whole lookup with an exception.
                    // convertCommonFiles catches it per record, so only that record is skipped.
                    if (StrUtil.isBlank(tmp)) {
                        log.error("method:getRealRelativePathByIds(): 路径拼接异常，文件夹不存在：{}", path + (realNames.isEmpty() ? "" : realNames.get(0)) + File.separator);
                        throw new Exception(" 路径拼接异常，文件夹不存在");
                    }
                    path.append(tmp).append(File.separator);
                } else {
                    path.append(dirName).append(File.separator);
                }
            }
        }
        path.append(realName);
        return path.toString();
    }

    /**
     * 转换旧的文件及回收站数据
     */
    public void convertUserHistoryFileInfoData() {
        // Both checks run before any work, so each conversion below can be skipped on its own
        // while sharing one dialog.
        boolean hasOldCycData = dirInfoRecycleDao.hasOldData();
        boolean hasOldFileData = fileInfoDao.hasOldData();
        if (hasOldCycData || hasOldFileData) {
            AlertInfoUtils.showUpdateDialog();
            try {
                // Must run before convertCommonFiles, which resolves old file locations through
                // the two maps this fills.
                loadDirIdRealNameMap();
                convertCommonFiles(hasOldFileData);
                convertRecycleFiles(hasOldCycData);
            } finally {
                // In finally, so the dialog closes even if a conversion throws.
                AlertInfoUtils.hideUpdateDialog();
            }
        }
    }

    /**
     * 处理回收站数据
     * @param hasOldCycData 是否存在回收站旧数据
     */
    private void convertRecycleFiles(boolean hasOldCycData) {
        if (hasOldCycData) {
            List<DirInfoRecycleEntity> list = dirInfoRecycleDao.queryAll();
            if (!list.isEmpty()) {
                List<TreeNode<Long>> treeNodes = new LinkedList<>();
                list.forEach(e -> {
                    // The weight is always 0, so sibling order comes from TreeUtil's handling of
                    // equal weights.
                    TreeNode<Long> node = new TreeNode<>(e.getId(), e.getParentId(), e.getName(), 0);
                    // Recycle root records are re-parented to 0 so that TreeUtil.build with root
                    // id 0 returns them as the top-level trees, whatever their original parent id.
                    if (e.getIsRecycleRoot() == 1) {
                        node.setParentId(0L);
                    }
                    // Copies every entity property into the node's extra map. Hutool's Tree is
                    // itself a map, so handleRecycleSub can rebuild a FileTreeNode from it.
                    node.setExtra(BeanUtil.beanToMap(e));
                    treeNodes.add(node);
                });
                List<Tree<Long>> trees = TreeUtil.build(treeNodes, 0L);
                // A null path tells handleRecycleSub that these are recycle roots, whose folder
                // path is derived from disk, user and deletion time.
                handleRecycleSub(null, trees);
            }
        }
    }

    /**
     * 递归处理回收站数据
     *
     * @param pth 上级路径
     * @param children 子级列表
     */
    private void handleRecycleSub(String pth, List<Tree<Long>> children) {
        if (children != null && !children.isEmpty()) {
            for (Tree e : children) {
                // Reads the node's map entries, including the copied entity fields,
                // case-insensitively into a FileTreeNode.
                FileTreeNode f = BeanUtil.mapToBean(e, FileTreeNode.class, true);
                String curPath;
                if (pth == null) {
                    // Top-level items live under the disk's recovery folder, then the user id,
                    // then the deletion time. For example, user 7 deleted at time D gives root +
                    // RECOVERY + "7/D/".
                    curPath = FileUtils.getRootDir(f.getDiskKey()) + FileUtils.RECOVERY + f.getUserId() + File.separator + f.getDelTime() + File.separator;
                } else {
                    curPath = pth;
                }
                // A file with no real path yet is moved into storage named after its original
                // date. The continue statements stop recursion, since files have no children.
                if (f.isFile == 1 && StrUtil.isBlank(f.getRealPath())) {
                    String filePath = curPath + f.getRealName();
                    File file = new File(filePath);
                    if (file.exists()) {
                        String storagePath = storageFileUtils.getStoragePath(f.getDiskKey(), f.getUserId(), f.getOriDate());
                        File destFile = new File(storagePath);
                        FileUtils.initDirectory(destFile.getParentFile());
                        FileUtils.moveOrCopy(file, destFile);
                        dirInfoRecycleDao.updateProperties(Chain.make("real_path", storagePath).add("real_name", destFile.getName()), Cnd.where("id", "=", e.getId()));
                        // Re-reads the row after the update so the backup helper gets the new
                        // real_path and real_name.
                        FileInfoEntity fileInfoEntity = dirInfoRecycleDao.selectById(f.getId());
                        storageFilePathBackUtils.addInitInfoOfRecycle(fileInfoEntity);
                        log.info("method:handleRecycleSub(): 转换成功：filePath: {}", storagePath);
                        continue;
                    } else {
                        log.error("method:handleRecycleSub(): 原文件不存在：{}", filePath);
                        continue;
                    }
                } else if (StrUtil.isBlank(f.getRealPath())) {
                    // A directory gets a fresh empty storage folder named from the current time,
                    // not from its original date. Its contents are converted one by one through
                    // recursion.
                    String dirPath = storageFileUtils.getStorageDirPath(f.getDiskKey(), f.getUserId(), System.currentTimeMillis());
                    FileUtils.initDirectory(dirPath);
                    dirInfoRecycleDao.updateProperties(Chain.make("real_path", dirPath).add("real_name", FileNameUtil.getName(dirPath)), Cnd.where("id", "=", e.getId()));
                    FileInfoEntity fileInfoEntity = dirInfoRecycleDao.selectById(f.getId());
                    storageFilePathBackUtils.addInitInfoOfRecycle(fileInfoEntity);
                }
                // Uses the real name read before any update, so children are found under the old
                // recycle folder, not the new storage folder.
                String sub = curPath + f.getRealName() + File.separator;
                handleRecycleSub(sub, e.getChildren());
            }
        }

    }

    /**
     * 处理公共数据
     */
    private void convertCommonFiles(boolean hasOldFileData) {
        if (hasOldFileData) {
            // Only rows whose real path is still null are loaded, so records already converted are
            // left alone.
            List<FileInfoEntity> subList = fileInfoDao.queryRealPathNull();
            if (!subList.isEmpty()) {
                for (FileInfoEntity e : subList) {
                    // The per-record try lets one failing record, such as an unresolvable folder,
                    // be logged without stopping the rest.
                    try{
                        // Any non-zero safety type resolves the old location under the safety-box
                        // root instead of the user store root.
                        boolean isSafety = e.getSafetyType() != 0;
                        Integer diskKey = e.getDiskKey();
                        Long userId = e.getUserId();
                        if (e.getIsFile() == 1) {
                            String srcPath = getRealRelativePathByIds(e.getParentIdsPath(), e.getRealName(), isSafety, diskKey, userId);
                            String destPath = storageFileUtils.getStoragePath(diskKey, userId, e.getOriDateTime());
                            File srcFile = new File(srcPath);
                            if (!srcFile.exists()) {
                                log.error("method:convertCommonFiles(): 原文件不存在：{}", srcPath);
                                continue;
                            }
                            File destFile = new File(destPath);
                            FileUtils.initDirectory(destFile.getParentFile());
                            log.info("method:convertCommonFiles(): 开始移动文件--> fileId:{}, src:{},dest:{}", e.getId(), srcPath, destPath);
                            // The record is updated only after the move or copy returns. A throw
                            // here leaves real_path null, so the record stays eligible for a later
                            // run.
                            FileUtils.moveOrCopy(srcFile, destFile);
                            fileInfoDao.updateProperties(Chain.make("real_path", destPath).add("real_name", destFile.getName()), Cnd.where("id", "=", e.getId()));
                            // Mirrors the database update on the entity so addInitInfo sees the
                            // new location without a re-query.
                            e.setRealName(destFile.getName());
                            e.setRealPath(destPath);
                            storageFilePathBackUtils.addInitInfo(e);
                            log.info("method:convertCommonFiles(): 转换成功-->fileId:{}, src:{}, dest:{}", e.getId(), srcPath, destPath);
                        } else {
                            // Only a new empty folder is created for a directory record. Its files
                            // are moved through their own records.
                            String dirPath = storageFileUtils.getStorageDirPath(diskKey, userId, e.getOriDateTime());
                            FileUtils.initDirectory(dirPath);
                            String name = FileNameUtil.getName(dirPath);
                            dirInfoDao.updateProperties(Chain.make("real_path", dirPath).add("real_name", name), Cnd.where("id", "=", e.getId()));
                            e.setRealName(name);
                            e.setRealPath(dirPath);
                            storageFilePathBackUtils.addInitInfo(e);
                        }
                    } catch(Exception ex)  {
                        log.error("method:convertCommonFiles():文件转换异常--> {}", ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 给转树使用的对象
     */
    @Data
    class FileTreeNode {

        private String realPath; // 文件/夹真实存储路径
        private String pids; // 文件id层级地址
        private String realName; // 文件真实名字
        private Integer diskKey; // 磁盘key
        private Integer isFile; // 是否文件
        private Long userId; // 用户id
        private Long oriDate; // 文件原始日期
        private Long delTime; // 删除时间
        private Long id; // id
        private Long parentId; // 父级id
        private String name; // 表面名字

        /**
         * No-arg constructor, used when BeanUtil.mapToBean creates the node before filling its
         * properties.
         */
        public FileTreeNode() {}

        public FileTreeNode(Long id, Long parentId, String pids, Integer diskKey, Long userId, Long delTime, Integer isFile, String realName, Long oriDate) {
            this.setId(id);
            this.setParentId(parentId);
            this.pids = pids;
            this.oriDate = oriDate;
            this.diskKey = diskKey;
            this.userId = userId;
            this.delTime = delTime;
            this.isFile = isFile;
            this.realName = realName;
        }

    }

}
