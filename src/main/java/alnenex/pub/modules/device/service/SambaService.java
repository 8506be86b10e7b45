/*
 * Serves the device's Samba share: reports whether sharing is on, lists the share's disks and
 * folders page by page, deletes files, copies files into and out of the share, and switches the
 * service, its password and open visiting. Each request method resolves the caller through
 * cacheManager and admits the owner, or other users when PropertyHelper.sambavisitoption allows
 * it; some methods admit only the owner. The shared state is kept in the static PropertyHelper
 * fields sambaopen, sambavisitoption and sambaPwd, which are changed in memory and then persisted
 * with updateProperties. Client paths are checked by isUnderSambaRoot before listing, deleting or
 * copying into the share, and openSamba starts the service and shares every disk root before it
 * records sambaopen.
 */
package alnenex.pub.modules.device.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BasePage;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.PropertyHelper;
import alnenex.common.utils.StringUtils;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.enums.CopyType;
import alnenex.pub.common.enums.Yn;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.Smb3Utils;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.service.CopyFileService;
import alnenex.pub.modules.files.service.FileInfoService;
import alnenex.pub.modules.files.service.LabelService;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * samba
 */
@IocBean
public class SambaService {

    /**
     * Used only by the error paths of openSamba and closeSamba.
     */
    private static final Logger logger = (Logger) LoggerFactory.getLogger(LabelService.class);

    /**
     * Turns an access id or a user id into the cached UserEntity that every permission check
     * reads.
     */
    @Inject
    private CacheManager cacheManager;

    @Inject
    private FileInfoDao fileInfoDao;

    /**
     * Does the actual copying for copyToSamb and copyFromSamba.
     */
    @Inject
    private CopyFileService copyFileService;

    /**
     * Maps a disk's serial key to that disk's Samba root folder; isUnderSambaRoot, getSambDisks
     * and the share setup all depend on it.
     */
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    /**
     * Builds the download URL for each file in getSambPath.
     */
    @Inject
    private FileInfoService fileInfoService;

    /**
     * 查询samba是否开启
     */
    public ResultMsg getSambaInfo(MsgModel msgModel) {
        JSONObject json = new JSONObject();
        int isOpen = PropertyHelper.sambaopen;
        // Only a sambaopen of exactly 1 counts as open here; any other value returns just
        // sambaStatus "false".
        if (isOpen == 1) {
            String address = CacheManager.getIp();
            json.put("sambaStatus", "true");
            json.put("sambaName", "Samba");
            json.put("localIp", address);
            json.put("account", Smb3Utils.username);
            // As for the share's other commands: the owner, or everyone while visits are open.
            UserEntity user = cacheManager.getUser(msgModel.getAccessId());
            // A null user still gets the address, the account and the visit status, but never the
            // password.
            if (user != null && (user.getIsOwner() || PropertyHelper.sambavisitoption == 1)) {
                json.put("pwd", PropertyHelper.sambaPwd);
            }
            json.put("visitStatus", PropertyHelper.sambavisitoption);
        } else {
            json.put("sambaStatus", "false");
        }

        return ResultMsg.success(json);
    }

    /**
     * 获取samba 下子目录，文件附带下载路径
     */
    public ResultMsg getSambPath(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String pathName = jsonData.optString("pathName");
        // Unlike the other methods, this one resolves the access id to a user id first and then
        // looks up the user by that id.
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());

        UserEntity user = cacheManager.getUser(userId);
        // Any nonzero visit option admits non-owners here, while most other methods require a
        // value of exactly 1.
        if (user != null && (PropertyHelper.sambavisitoption != 0 || user.getIsOwner())) {
            if (StrUtil.isEmpty(pathName)) {
                return ResultMsg.message(ResultCode.DATA_ERROR);
            }
            File file = null;
            String diskSerial = jsonData.optString("diskSerial");
            boolean isDir = jsonData.optBoolean("isDir", false);
            // A path beginning with "samba" is taken relative to the root of the disk named by
            // diskSerial, so "samba/a" becomes rootDir + separator + "samba/a"; any other path is
            // used as given.
            if (pathName.indexOf("samba") == 0) {
                file = new File(FileUtils.getRootDir(diskSerial) + File.separator + pathName);
            } else {
                file = new File(pathName);
            }
            // The resolved path is checked before mkdirs, so a directory is never created outside
            // a disk's share root.
            if (!isUnderSambaRoot(file)) {
                return ResultMsg.message(ResultCode.DATA_ERROR);
            }
            JSONObject json = new JSONObject();
            try {
                // A missing folder is created, so its first listing comes back empty instead of
                // failing.
                if (!file.exists()) {
                    file.mkdirs();
                }
                int pageNo = jsonData.optInt("pageNo");
                // A missing pageNo reads as 0 and is treated as the first page.
                pageNo = pageNo == 0 ? 1 : pageNo;
                // When the path is a file and not a directory, nothing is listed and the reply is
                // an empty success object.
                if (file.isDirectory()) {
                    JSONArray jsonArray = new JSONArray();
                    List<Path> files = FileUtils.sortFiles(file, isDir);
                    int len = files.size();
                    // An empty folder reports one page so the client always has a valid page to
                    // show.
                    if (len == 0) {
                        json.put("listPath", jsonArray);
                        json.put("totalPages", 1);
                        json.put("pageNo", 1);
                        return ResultMsg.success(json);
                    }
                    int pageNum = BasePage.DEFAULT_PAGE_SIZE;
                    // Worked example with a page size of 20: 45 entries give ceil(2.25) = 3 pages,
                    // and pageNo 3 starts at index 40 and ends at index 44.
                    int totalPages = (int) Math.ceil((len + 0.0) / pageNum);
                    int pageSart = (pageNo - 1) * pageNum;
                    // A pageNo past the last page skips the loop, so the reply carries no list
                    // fields.
                    for (int i = pageSart; i < len && i < pageSart + pageNum; i++) {
                        Path path = files.get(i);
                        File f = path.toFile();
                        //设置返回参数
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", f.getName());
                        jsonObject.put("isFile", f.isFile());
                        jsonObject.put("isHidden", f.isHidden());
                        String fp = f.getAbsolutePath();
                        jsonObject.put("filePath", fp);
                        jsonObject.put("parent", f.getParent());
                        jsonObject.put("lastModified", f.lastModified());
                        if (f.isFile()) {
                            //samba文件地址
                            String[] ipport = CacheManager.getIp(msgModel.getLocalIp(), msgModel.getIp());
                            jsonObject.put("url", fileInfoService.getSambaLocalUrl(f.getAbsolutePath(), ipport));
                            jsonObject.put("size", FileUtils.FormatFileSize(f.length()));
                            jsonObject.put("fileLen", f.length());
                            jsonObject.put("isImport", 0);
                        }
                        jsonArray.put(jsonObject);
                        // The page's last entry meets one of these conditions, so the fields are
                        // set once per page; the array is stored by reference and so holds every
                        // entry added before it.
                        if ((i + 1) % pageNum == 0 || i == len - 1) {
                            json.put("listPath", jsonArray);
                            json.put("totalPages", totalPages);
                            json.put("pageNo", pageNo);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while listing or creating the folder makes the whole request fail.
                e.printStackTrace();
                return ResultMsg.failed();
            }
            return ResultMsg.success(json);
        } else {
            return ResultMsg.message(ResultCode.DEVICE_SAMB_NO_PRIV_ERROR);
        }
    }

    /**
     * 获取samba磁盘列表
     */
    public ResultMsg getSambDisks(MsgModel msgModel) {
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        // 查看Samba 设备是否开启
        if (PropertyHelper.sambaopen != 1) {
        }
        // 查询目前用户是否是所有者，所有者则拥有权限
        if (!user.getIsOwner()) {
            // 是否开启所有人可见
            if (PropertyHelper.sambavisitoption != 1) {
                return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
            }
        }
        JSONObject data = new JSONObject();
        // Holds the mounted disks; with none mounted the request fails before Samba's state is
        // checked.
        Set<DeviceFileSysEntity> sysList = DeviceFileSysService.getFileSysList();
        if (sysList.size() <= 0) {
            return ResultMsg.message(ResultCode.DEVICE_DISK_UNMOUNTED_ERROR);
        }
        JSONArray disks = new JSONArray();
        // When Samba is closed, the call still succeeds but the disks list is empty.
        if (PropertyHelper.sambaopen == 1) {
            for (DeviceFileSysEntity sys : sysList) {
                JSONObject disk = new JSONObject();
                disk.put("serialNo", sys.getDiskSerial());
                disk.put("name", "Samba(" + sys.getName() + ")");
                disk.put("filePath", dirFileInfoUtils.getSambaRootPathWithoutSep(sys.getDiskSerialKey()));
                // Space is measured on the disk's root path, and a missing root reports 0 for both
                // values.
                File file = new File(sys.getRootPath());
                if (file.exists()) {
                    disk.put("freeSpace", file.getFreeSpace());
                    disk.put("totalSpace", file.getTotalSpace());
                } else {
                    disk.put("freeSpace", 0);
                    disk.put("totalSpace", 0);
                }
                DeviceFileSysEntity defaultFileSys = DiskInfoUtils.getDefaultFileSys();
                // The default disk is moved to the front: the current first entry is appended,
                // then index 0 is overwritten. With [A, B] and default C, this gives [A, B, A] and
                // then [C, B, A].
                if (defaultFileSys.getDiskSerial().equals(sys.getDiskSerial())) {
                    if (disks.length() > 0) {
                        disks.put(disks.get(0));
                    }
                    disks.put(0, disk);
                } else {
                    disks.put(disk);
                }
            }
        }
        data.put("disks", disks);
        return ResultMsg.success(data);
    }

    /**
     * 删除文件
     */
    public ResultMsg deleteFile(MsgModel msgModel) {
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        // A null user is refused here instead of failing later.
        if (user == null || (!user.getIsOwner() && PropertyHelper.sambavisitoption != 1)) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray jsonArray = jsonData.optJSONArray("fileNames");
        JSONObject jsonDataFile = new JSONObject();
        JSONArray arrayFile = new JSONArray();
        int len = jsonArray.length();
        // There is one result per requested name, in request order; a name that is missing or
        // outside every share root keeps isDelete 0.
        for (int i = 0; i < len; i++) {
            JSONObject json = new JSONObject();
            File file = new File(jsonArray.optString(i));
            json.put("isDelete", 0);
            boolean isSuccess;
            if (file != null && file.exists() && isUnderSambaRoot(file)) {
                isSuccess = false;
                if (file.isDirectory()) {
                    try {
                        // Hutool's recursive delete is tried first, and any exception it throws is
                        // ignored.
                        isSuccess = FileUtil.del(file);
                    } catch (Exception e) {
                        ;
                    }
                    // The directory is checked again, and if any of it is left, delQuietly gets a
                    // second try; its result replaces the first.
                    file = new File(jsonArray.optString(i));
                    if (file != null && file.exists()) {
                        isSuccess = FileUtils.delQuietly(file.getAbsolutePath());
                    }
                } else {
                    // Plain files are removed with File.delete, whose boolean result goes straight
                    // into isDelete.
                    isSuccess = file.delete();
                }
                if (isSuccess) {
                    json.put("isDelete", 1);
                }
            }
            arrayFile.put(json);
        }
        jsonDataFile.put("deleteFiles", arrayFile);
        return ResultMsg.success(jsonDataFile);
    }

    /**
     * 判断文件是否位于某个磁盘的samba目录下
     */
    public boolean isUnderSambaRoot(File file) {
        try {
            // normalize() removes "." and ".." segments, so "root/../x" is compared as "x" and is
            // rejected.
            Path target = file.toPath().toAbsolutePath().normalize();
            for (DeviceFileSysEntity sys : DeviceFileSysService.getFileSysList()) {
                Path root = new File(dirFileInfoUtils.getSambaRootPathWithoutSep(sys.getDiskSerialKey()))
                        .toPath().toAbsolutePath().normalize();
                // Path.startsWith compares whole name elements, so "/d/samba2" is not under
                // "/d/samba".
                if (target.startsWith(root)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception while building the paths counts as outside; with no disks mounted the
            // answer is also false.
            return false;
        }
        return false;
    }

    /**
     * 开启samba 设备的权限
     */
    public ResultMsg openSamba(MsgModel msgModel) {
        // The admin window opens Samba with no message; a phone's request must come from the owner.
        if (msgModel != null) {
            // A null msgModel skips this owner check entirely.
            UserEntity user = cacheManager.getUser(msgModel.getAccessId());
            if (user == null || !user.getIsOwner()) {
                return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
            }
        }
        try {
            //开启smb服务
            Smb3Utils.smbStart();
            Set<DeviceFileSysEntity> set = DeviceFileSysService.getFileSysList();
            boolean iscreate = true;
            // With no disks mounted the call fails and sambaopen stays unchanged, although the
            // service has already been started.
            if (set.size() > 0) {
                for (DeviceFileSysEntity entity : set) {
                    // init 0 lets shareSambaPath run while sambaopen is still closed, because
                    // sambaopen is set only after these shares succeed.
                    if (!shareSambaPath(entity, 0)) {
                        iscreate = false;
                    }
                }
                // The catalog is created even if one disk failed to share; sambaopen is recorded
                // only when both steps succeed.
                boolean isSuc = Smb3Utils.createSmbShareCatalog();
                if (iscreate && isSuc) {
                    PropertyHelper.sambaopen = Yn.Y.getType();
                    PropertyHelper.updateProperties("sambaopen", PropertyHelper.sambaopen + "");
                    return ResultMsg.success();
                }
            }
        } catch (Exception e) {
            logger.error("method:openSamba(): {}", e);
            return ResultMsg.failed();
        }
        return ResultMsg.failed();
    }

    /**
     * 开启共享目录
     */
    public boolean shareSambaPath(DeviceFileSysEntity entity, Integer init) {
        int isOpen = PropertyHelper.sambaopen;
        // The call is refused only when Samba is not open and init is nonzero; init 0 always
        // shares, and for example init 1 while Samba is closed returns false.
        if (isOpen != Yn.Y.getType() && init != 0) {
            return false;
        }
        String sambaPath = dirFileInfoUtils.getSambaRootPathWithoutSep(entity.getDiskSerialKey());
        // The folder is created before it is shared, so a new disk gets a share root.
        FileUtils.initDirectory(sambaPath);
        return Smb3Utils.shareFolder(sambaPath, entity.getDiskSerialKey());
    }

    /**
     * 关闭samba 设备的权限
     */
    public ResultMsg closeSamba(MsgModel msgModel, int cmdfrom) {
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        if (!user.getIsOwner()) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        } else {
            try {
                //停止samba服务
                Smb3Utils.smbStop();
                PropertyHelper.sambaopen = Yn.N.getType();
                PropertyHelper.updateProperties("sambaopen", PropertyHelper.sambaopen + "");
                // 关闭所有人可见
                PropertyHelper.sambavisitoption = Yn.N.getType();
                PropertyHelper.updateProperties("sambavisitoption", PropertyHelper.sambavisitoption + "");
            } catch (Exception e) {
                logger.error("method:closeSamba(): 关闭samba错误--> {}", e);
                return ResultMsg.message(ResultCode.FAILED);
            }
            return ResultMsg.success();
        }
    }

    //获取Samba-Dir map
    public Map getSmabaDirMap(Long userId, Integer diskKey) {
        int isOpen = PropertyHelper.sambaopen;
        // The method returns null when Samba is closed or the user is neither the owner nor
        // allowed by a visit option of 1, so callers must handle null.
        if (isOpen == Yn.Y.getType()) {
            UserEntity user = cacheManager.getUser(userId);
            if (PropertyHelper.sambavisitoption == 1 || user.getIsOwner()) {
                // getSambaRootPath is used here, while the other methods use the WithoutSep form.
                File f = new File(dirFileInfoUtils.getSambaRootPath(diskKey));
                Map sambaMap = new HashMap();
                sambaMap.put("name", f.getName());
                sambaMap.put("isFile", f.isFile());
                sambaMap.put("isHidden", f.isHidden());
                sambaMap.put("filePath", f.getAbsolutePath());
                // An empty parent and isSamba true mark this entry as the share root within a
                // directory listing.
                sambaMap.put("isSamba", true);
                sambaMap.put("parent", "");
                sambaMap.put("lastModified", f.lastModified());
                return sambaMap;
            }
        }
        return null;
    }

    public ResultMsg modifySambaPwd(MsgModel msgModel) {
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        if (!user.getIsOwner()) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        } else {
            JSONObject jsonData = new JSONObject(msgModel.getRecData());
            String newPwd = jsonData.optString("newPwd");
            if (StrUtil.isEmpty(newPwd)) {
                return ResultMsg.message(ResultCode.DATA_ERROR);
            }
            // 更新samba密码
            Smb3Utils.updateSambaPwd(newPwd);
            //更新本地配置文件
            PropertyHelper.sambaPwd = newPwd;
            PropertyHelper.updateProperties("sambaPwd", newPwd);
            return ResultMsg.success();
        }
    }

    public ResultMsg operateSambaVisit(MsgModel msgModel) {
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        if (!user.getIsOwner()) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        } else {
            JSONObject jsonData = new JSONObject(msgModel.getRecData());
            // Any integer is stored as it is, and a missing operation stores 0; most checks treat
            // only 1 as open, while getSambPath treats any nonzero value as open.
            int operation = jsonData.optInt("operation");
            PropertyHelper.sambavisitoption = operation;
            PropertyHelper.updateProperties("sambavisitoption", operation + "");
            return ResultMsg.success();
        }
    }

    /**
     * 复制文件到samba
     *
     */
    public ResultMsg copyToSamb(MsgModel msgModel) {
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        if (user == null) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        if (!user.getIsOwner()) {
            // 是否开启所有人可见
            if (PropertyHelper.sambavisitoption != 1) {
                return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
            }
        }
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String diskSerial = jsonData.optString("diskSerial");
        JSONArray jsonArray = jsonData.optJSONArray("ids");
        if (StrUtil.isEmpty(diskSerial)) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        // The disk must be mounted before its entity and Samba root are looked up.
        if (!DiskInfoUtils.isNormalDiskPath(diskSerial)) {
            return ResultMsg.message(ResultCode.DEVICE_DISK_UNMOUNTED_ERROR);
        }
        DeviceFileSysEntity entity = DiskInfoUtils.getDeviceFileSysBySn(diskSerial);
        String rootPath = dirFileInfoUtils.getSambaRootPathWithoutSep(entity.getDiskSerialKey());
        String savePath = jsonData.optString("path");
        if (StrUtil.isEmpty(savePath)) {
            savePath = rootPath;
        }
        // A copy aimed at the share root goes into the user's own folder instead, for example
        // rootPath + separator + "alice的文件".
        if (StringUtils.isSamePath(savePath, rootPath)) {
            savePath = rootPath  + File.separator +user.getUserName() +"的文件";
        }
        // A client path outside every disk's share root is rejected.
        if (!isUnderSambaRoot(new File(savePath))) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }

        FileUtils.FileIsExists(savePath);
        FileUtils.FileIsExists(savePath);
        // copyToOther returns null on success; a non-null result is passed back to the caller
        // unchanged.
        ResultMsg resultMsg = copyFileService.copyToOther(jsonArray, savePath, user.getId(), CopyType.COPY_PERSON_TO_SMB);

        if (resultMsg != null) {
            return resultMsg;
        }
        return ResultMsg.success();
    }

    /**
     * 从samba复制文件
     *
     * @param msgModel
     * @return
     */
    public ResultMsg copyFromSamba(MsgModel msgModel) {
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        if (user == null) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        if (!user.getIsOwner()) {
            // 是否开启所有人可见
            if (PropertyHelper.sambavisitoption != 1) {
                return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
            }
        }

        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray fileNames = jsonData.optJSONArray("fileNames");
        String diskSerial = jsonData.optString("diskSerial");
        // A missing saveDirId reads as 0.
        Long saveDirId = jsonData.optLong("saveDirId");
        Integer dType = msgModel.getDtype();

        // The source names, the disk serial and the target folder id are all handed to
        // copyFromOther, which does the copy; the last argument is null.
        return copyFileService.copyFromOther(dType, fileNames, diskSerial, saveDirId, user.getId(), CopyType.COPY_SMB_TO_PERSON, null);
    }

}
