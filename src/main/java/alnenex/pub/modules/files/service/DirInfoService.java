/*
 * Manages directory records for a per-user file store: paged listing of a directory with
 * subdirectories ahead of files, keyword search, creating single or nested directories, renaming,
 * moving an entry to another directory or disk, and restoring a saved record. Each handler parses
 * the MsgModel's received data as JSON, maps its access id to a user id, and usually resolves the
 * target directory id and disk key through dirFileInfoUtils.getPidDiskKey before it queries.
 * Renames and moves rewrite stored paths through BatchUpdateSqlBuilder, passing a directory's old
 * and new path prefixes so that its children follow. A move marks the entry in FileStatusManager
 * for the length of the update, and both rename and move refuse an entry that is already marked as
 * moving.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;

import alnenex.common.GlobalConstants;
import alnenex.common.base.BaseService;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.components.FileStatusManager;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.service.SambaService;
import alnenex.pub.modules.files.common.AsyncFileMoveManager;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.common.StorageFileUtils;
import alnenex.pub.modules.files.common.pathback.StorageFilePathBackUtils;
import alnenex.pub.modules.files.common.sqlbuilder.BatchUpdateSqlBuilder;
import alnenex.pub.modules.files.common.sqlbuilder.SqlBuildType;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.ShareRelationDao;
import alnenex.pub.modules.files.entity.DirInfoEntity;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.vo.FileNameModel;
import alnenex.pub.modules.files.vo.PIdDiskKeyModel;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * 目录信息
 */
@IocBean
public class DirInfoService extends BaseService<DirInfoDao, DirInfoEntity> {
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(DirInfoService.class);
    private static final ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(DirInfoService.class);

    @Inject
    private FileInfoService fileInfoService;

    @Inject
    private SambaService sambaService;

    @Inject
    private FileInfoDao fileInfoDao;

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private SafetyBoxService safetyBoxService;

    @Inject
    private ShareRelationDao shareRelationDao;

    @Inject
    private StorageFileUtils storageFileUtils;

    /**
     * Every directory saved through the nine-argument saveDir is passed to addInitInfo here;
     * saveDirBakParentPathInfo does so only on request.
     */
    @Inject
    private StorageFilePathBackUtils storageFilePathBackUtils;

    @Inject
    private AsyncFileMoveManager asyncFileMoveManager;

    /**
     * 显示文件/目录列表
     * 先取目录放入到 文件的最前面，后查 文件，
     * <p>
     * condition	是	int	0：根据时间，1：根据文件名，2：根据文件大小
     * pageSize	是	int	每页大小
     *
     * @param msgModel
     * @return
     */
    public ResultMsg findDirInfo(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int pageNo = jsonData.optInt("pageNo");
        int condition = jsonData.optInt("condition");
        boolean isSort = jsonData.optBoolean("isSort", false);
        boolean isSafeBox = jsonData.optBoolean("isSafetyBox", false);
        // When fileId is absent, dirId stays null and getPidDiskKey resolves it together with the
        // disk serial.
        Long dirId = jsonData.has("fileId") ? jsonData.getLong("fileId") : null;
        int pageSize = jsonData.optInt("pageSize");
        // A pageNo of 0, which is also what an absent key gives, is derived from offset instead;
        // offset 40 with pageSize 20 gives page 3. On this path pageSize must be non-zero because
        // it is the divisor.
        if (pageNo == 0) {
            int offset = jsonData.optInt("offset");
            pageNo = (offset / pageSize) + 1;
        }
        String tmpDkserial = jsonData.optString("diskSerial");
        jsonData.optString("keyValue", null);
        // The Samba entry is requested by default here, while getFileDirPath defaults it to false.
        boolean samba = jsonData.optBoolean("samba", true);
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);

        // 获取目录的 pid 和 diskKey
        PIdDiskKeyModel pidDiskKey = dirFileInfoUtils.getPidDiskKey(dirId, tmpDkserial);
        // From here on dirId and diskKey are the resolved values, not the raw request values.
        dirId = pidDiskKey.getParentId();
        Integer diskKey = pidDiskKey.getDiskKey();

        JSONObject json = new JSONObject();
        Long cnt1 = baseDao.getDirsCount(null, userId, dirId, diskKey, isSafeBox);
        Long cn2 = fileInfoDao.getFilesCount(null, null, userId, null, dirId, true, null, null, diskKey, isSafeBox);
        // The total counts directories and files together, because one page sequence lists all
        // directories first and then all files.
        Long cnt = cnt1 + cn2;
        List<Map> list = new ArrayList<>();
        // An empty directory still returns page metadata, and on page 1 of the root it may still
        // carry the Samba entry.
        if (cnt == 0) {
            json.put("fileNum", 0);
            json.put("totalPages", 0);
            json.put("pageNo", pageNo);
            addSambaToList(diskKey, samba, pageNo, isSafeBox, dirId, userId, list);
            json.put("listPath", list);
            return ResultMsg.success(json);
        }
        // 分页
        Pager pager = baseDao.createPager(pageNo, pageSize);
        pager.setRecordCount(cnt.intValue());
        json.put("totalPages", pager.getPageCount());
        //当前页大小
        Long dirCnt = cnt1;
        int defaultSize = pager.getPageSize();
        // num is how many files fall on pages 1..pageNo once every directory is placed first. With
        // 25 directories and pageSize 10: page 2 gives -5 (directories only), page 3 gives 5
        // (directories 21-25 plus files 1-5), and page 4 gives 15 (files 6-15).
        Long num = pageNo * defaultSize - dirCnt;

        // On a page made only of directories, the pager picks the slice.
        if (num <= 0) {
            // 第 1 页到 所有数据的前(dirCnt-1个数据) 这些数据都只包含目录
            list = baseDao.getDirs(userId, dirId, null, diskKey, isSafeBox, pager, condition, isSort);
        } else if (num > 0 && num <= defaultSize) {
            // 虽然是第n页，但是在这1页中，前半部分全部都是目录
            list = baseDao.getDirs(userId, dirId, null, diskKey, isSafeBox, pager, condition, isSort);
            // The first num files, taken from offset 0, complete the page on which directories run
            // out.
            List<Map> flist = fileInfoDao.getFilesByOffset(0, num.intValue(), dirId, userId, null, diskKey, condition, isSort, isSafeBox);
            list.addAll(flist);
        } else {
            // 第n页, 前半部分没有目录
            list = fileInfoDao.getFilesByOffset(num.intValue() - defaultSize, defaultSize,
                    dirId, userId, null, diskKey, condition, isSort, isSafeBox);
        }
        // The Samba entry is prepended after the page is built, so page 1 of the root can hold
        // pageSize + 1 items, while fileNum and totalPages do not count it.
        addSambaToList(diskKey, samba, pageNo, isSafeBox, dirId, userId, list);
        json.put("listPath", list);
        json.put("fileNum", cnt);
        json.put("pageNo", pageNo);
        return ResultMsg.success(json);
    }

    /**
     * Adds the Samba entry at index 0 only on page 1 of the root (dirId 0), outside the safe box,
     * when samba is requested and the service returns a non-null map. dirId is unboxed for the
     * comparison.
     */
    private void addSambaToList(Integer diskKey, boolean samba, Integer pageNo, boolean isSafeBox, Long dirId, Long userId, List<Map> list) {
        if (samba && pageNo == 1 && !isSafeBox && dirId == 0) {
            Map sambaMap = sambaService.getSmabaDirMap(userId, diskKey);
            if (sambaMap != null) {
                list.add(0, sambaMap);
            }
        }
    }

    /**
     * 搜索文件
     * keyValue	是	Str	关键字
     * DiskSerial	否	string	当前位置的磁盘序号
     *
     * @param msgModel
     * @return
     */
    public ResultMsg findFile(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int pageNo = jsonData.optInt("pageNo");
        int pageSize = jsonData.optInt("pageSize");
        Long dirId = jsonData.optLong("dirId");
        String keyValue = jsonData.optString("keyValue", null);
        String tmpDkSerial = jsonData.optString("diskSerial");
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);

        JSONObject json = new JSONObject();
        // A blank keyword returns success with an empty object, with no page fields.
        if (StrUtil.isBlank(keyValue)) {
            return ResultMsg.success(json);
        }

        // Safe-box searches are handed whole to SafetyBoxService with the original message.
        if (jsonData.has("isSafetyBox")) {
            boolean isSafetyBox = jsonData.getBoolean("isSafetyBox");
            if (isSafetyBox) {
                return safetyBoxService.getSafetyBoxList(msgModel);// 针对安全箱的搜索
            }
        }

        // 获取目录的 pid 和 diskKey
        PIdDiskKeyModel pidDiskKey = dirFileInfoUtils.getPidDiskKey(dirId, tmpDkSerial);
        dirId = pidDiskKey.getParentId();
        Integer diskKey = pidDiskKey.getDiskKey();
        // Search is scoped by the relative path of the resolved directory rather than by its id,
        // so both counts and fetches take that path together with the keyword.
        String path = dirFileInfoUtils.getRelativePathEndWithSeparator(dirId, FileCategoryEnums.PERSONAL);
        Long cnt1 = baseDao.getDirsCount(keyValue, userId, path, diskKey);
        Long cnt2 = fileInfoDao.getFilesCount(keyValue, userId, path, diskKey);
        Long cnt = cnt1 + cnt2;

        if (cnt == 0) {
            json.put("fileNum", cnt);
            json.put("totalPages", 0);
            json.put("pageNo", pageNo);
            json.put("listPath", Lists.newArrayList());
            return ResultMsg.success(json);
        }
        // 分页
        Pager pager = baseDao.createPager(pageNo, pageSize);
        pager.setRecordCount(cnt.intValue());
        json.put("totalPages", pager.getPageCount());
        //当前页大小
        Long dirCnt = cnt1;
        int defaultSize = pager.getPageSize();
        // Same directory-then-file page split as findDirInfo, traced with the same numbers in its
        // comment.
        Long num = pageNo * defaultSize - dirCnt;

        if (num <= 0) {
            // 第 1 页到 所有数据的前(dirCnt-1个数据) 这些数据都只包含目录
            List<Map> dirs = baseDao.getDirs(userId, keyValue, path, pager, diskKey);
            json.put("listPath", dirs);
        } else if (num > 0 && num <= defaultSize) {
            // 虽然是第n页，但是在这1页中，前半部分全部都是目录
            List<Map> dirs = baseDao.getDirs(userId, keyValue, path, pager, diskKey);
            // The first num matching files from offset 0 fill the part of the page after the
            // directories.
            List<Map> list = fileInfoDao.getFilesByOffset(0, num.intValue(), userId, keyValue, path, diskKey);
            dirs.addAll(list);
            json.put("listPath", dirs);
        } else {
            // 第n页, 前半部分没有目录
            List<Map> list = fileInfoDao.getFilesByOffset(num.intValue() - defaultSize, defaultSize,
                    userId, keyValue, path, diskKey);
            json.put("listPath", list);
        }
        pager.setRecordCount(cnt.intValue());
        json.put("totalPages", pager.getPageCount());
        // pageNo is echoed as received; unlike findDirInfo, this method does not derive it from an
        // offset.
        json.put("pageNo", pageNo);
        return ResultMsg.success(json);
    }

    /**
     * 保存目录，保存目录不进行验证名字是否重复。
     *
     * @param name       名字
     * @param parentId   父id
     * @param safeType   安全级别 0，普通，1安全箱
     * @param isPri      是否私有
     * @param isRoot     是否是跟目录
     * @param userId     用户id
     * @param diskSerial 硬盘序列号，为空时使用默认磁盘
     * @return
     */
    @SuppressWarnings("all")
    public DirInfoEntity saveDir(Long id, String name, Long parentId,
                                 Integer safeType, Integer isPri, Boolean isRoot, Long userId, String diskSerial, Long shareTime) {
        // A blank serial falls back to the default disk and is logged at error level, so the
        // caller's omission shows up in the logs.
        if (StrUtil.isBlank(diskSerial)) {
            diskSerial = DiskInfoUtils.getDefaultDiskSerial();
            log.error("method:saveDir(): 硬盘序列号为空, 使用默认磁盘序列号-> name:{}, parentId:{},safeType:{},isPri:{},userId:{}",
                    name, parentId, safeType, isPri, userId);
        }
        // The serial is turned into the integer disk key that every other save path and query in
        // this class takes.
        int diskKey = DiskInfoUtils.toOldHash(diskSerial);
        return saveDir(id, name, parentId, safeType, isPri, isRoot, userId, diskKey, shareTime);
    }

    public DirInfoEntity saveDir(String name, Long parentId,
                                 Integer safeType, Integer isPri, Boolean isRoot, Long userId, String diskSerial) {
        // A null id and shareTime make the nine-argument save insert a new record.
        return saveDir(null, name, parentId, safeType, isPri, isRoot, userId, diskSerial, null);
    }

    public DirInfoEntity saveDir(String name, Long parentId,
                                 Integer safeType, Integer isPri, Boolean isRoot, Long userId, Integer diskKey) {
        return saveDir(null, name, parentId, safeType, isPri, isRoot, userId, diskKey, null);
    }

    /**
     * Builds and stores a new directory record the way the nine-argument saveDir does, but without
     * setting an id or shareTime, and it calls addInitInfo only when isBakParentPath is true.
     */
    public DirInfoEntity saveDirBakParentPathInfo(String name, Long parentId,
                                                  Integer safeType, Integer isPri, Boolean isRoot, Long userId, Integer diskKey, boolean isBakParentPath) {

        name = StrUtil.trim(name);
        DirInfoEntity dirInfoEntity = new DirInfoEntity();
        dirInfoEntity.setName(name);
        // A root directory always gets parentId 0, whatever parentId was passed.
        dirInfoEntity.setParentId(isRoot ? 0 : parentId);
        dirInfoEntity.setSafetyType(safeType); // 0 普通, 1安全箱
        dirInfoEntity.setIsPri(isPri);
        dirInfoEntity.setUserId(userId);
        dirInfoEntity.setIsFile(0);
        dirInfoEntity.setDiskKey(diskKey);
        dirInfoEntity.setDiskStatus(true);
        dirInfoEntity.setOriDateTime(System.currentTimeMillis());

        // The on-disk location comes from the disk key, the user and the current time, and the
        // last segment of that path is stored as realName.
        String realPath = storageFileUtils.getStorageDirPath(diskKey, userId, System.currentTimeMillis());
        dirInfoEntity.setRealPath(realPath);
        dirInfoEntity.setRealName(FileNameUtil.getName(realPath));

        // Non-root entries store the parent's logical path and ids path, each ending with a
        // separator, and roots store a single File.separator for both; moves and renames later
        // rewrite child records by these prefixes.
        if (!isRoot) {
            dirInfoEntity.setParentPath(dirFileInfoUtils.getRelativePathEndWithSeparator(parentId, FileCategoryEnums.PERSONAL));
            dirInfoEntity.setParentIdsPath(dirFileInfoUtils.getParentIdsPathEndWithSeparator(parentId, FileCategoryEnums.PERSONAL));
        } else {
            dirInfoEntity.setParentIdsPath(File.separator);
            dirInfoEntity.setParentPath(File.separator);
        }
        DirInfoEntity save = null;
        if (dirInfoEntity.getId() == null) {
            save = baseDao.save(dirInfoEntity);
        } else {
            save = baseDao.saveIgnoreId(dirInfoEntity);
        }
        // The physical directory is created only after the database save returns, so a failed save
        // leaves nothing on disk.
        FileUtils.initDirectory(realPath);
        if (isBakParentPath) {
            storageFilePathBackUtils.addInitInfo(save);
        }
        return save;
    }

    /**
     * Main save path: fills the entity with disk status true and the current time as its original
     * time, creates the storage directory, and always records the saved entity with
     * storageFilePathBackUtils.
     */
    @SuppressWarnings("all")
    public DirInfoEntity saveDir(Long id, String name, Long parentId,
                                 Integer safeType, Integer isPri, Boolean isRoot, Long userId, Integer diskKey, Long shareTime) {

        name = StrUtil.trim(name);
        DirInfoEntity dirInfoEntity = new DirInfoEntity();
        // A non-null id sends the entity to saveIgnoreId instead of save.
        dirInfoEntity.setId(id);
        dirInfoEntity.setName(name);
        dirInfoEntity.setShareTime(shareTime);
        dirInfoEntity.setParentId(isRoot ? 0 : parentId);
        dirInfoEntity.setSafetyType(safeType);//0 普通，1安全箱
        dirInfoEntity.setIsPri(isPri);
        dirInfoEntity.setUserId(userId);
        dirInfoEntity.setIsFile(0);
        dirInfoEntity.setDiskKey(diskKey);
        dirInfoEntity.setDiskStatus(true);
        dirInfoEntity.setOriDateTime(System.currentTimeMillis());

        String realPath = storageFileUtils.getStorageDirPath(diskKey, userId, System.currentTimeMillis());
        dirInfoEntity.setRealPath(realPath);
        dirInfoEntity.setRealName(FileNameUtil.getName(realPath));

        if (!isRoot) {
            dirInfoEntity.setParentPath(dirFileInfoUtils.getRelativePathEndWithSeparator(parentId, FileCategoryEnums.PERSONAL));
            dirInfoEntity.setParentIdsPath(dirFileInfoUtils.getParentIdsPathEndWithSeparator(parentId, FileCategoryEnums.PERSONAL));
        } else {
            dirInfoEntity.setParentIdsPath(File.separator);
            dirInfoEntity.setParentPath(File.separator);
        }

        DirInfoEntity save = null;
        if (dirInfoEntity.getId() == null) {
            save = baseDao.save(dirInfoEntity);
        } else {
            save = baseDao.saveIgnoreId(dirInfoEntity);
        }
        FileUtils.initDirectory(realPath);
        storageFilePathBackUtils.addInitInfo(save);
        return save;
    }

    /**
     * 新建目录
     * 将参数传递过来名字两边的空格去掉
     *
     * @param msgModel
     * @return
     */
    public ResultMsg createDir(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long parentId = jsonData.optLong("parentId");
        String dirName = StrUtil.trim(jsonData.optString("dirName"));
        String tmpDkserial = jsonData.optString("diskSerial");
        // isSafeBox is read with getBoolean, so a request without it throws a JSONException
        // instead of defaulting.
        Boolean isSafeBox = jsonData.getBoolean("isSafeBox");
        Boolean backNewName = jsonData.optBoolean("backNewName");
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);

        // 获取目录的 diskKey
        PIdDiskKeyModel pidDiskKey = dirFileInfoUtils.getPidDiskKey(parentId, tmpDkserial);
        parentId = pidDiskKey.getParentId();
        Integer diskKey = pidDiskKey.getDiskKey();

        //保存到当前目录
        ResultMsg resultMsg = validDirName(dirName, parentId, userId, diskKey, isSafeBox, backNewName);
        // Any result other than code 1 is returned unchanged; for a duplicate name this includes
        // the existing dirId and, if asked, a suggested new name.
        if (resultMsg.getCode() != 1) {
            return resultMsg;
        }
        Integer safetyType = isSafeBox ? 1 : 0;
        // New directories are created with isPri 1 and are never roots.
        DirInfoEntity dirInfoEntity = saveDir(dirName, parentId, safetyType, 1, false, userId, diskKey);

        JSONObject json = new JSONObject();
        json.put("dirId", dirInfoEntity.getId());
        return ResultMsg.success(json);
    }

    /**
     * Rejects blank names and names with characters FileNameUtil treats as invalid, and then looks
     * for a sibling with the same name under the same parent, user, disk and safe-box flag. A
     * match returns FILE_EXIST_ERROR with that sibling's id, plus a generated display name from
     * getOrGenStoreName when backNewName is true.
     */
    private ResultMsg validDirName(String dirName, Long parentId, Long userId, Integer diskKey, boolean isSafeBox, Boolean backNewName) {

        if (StrUtil.isBlank(dirName) || FileNameUtil.containsInvalid(dirName)) {
            return ResultMsg.message(ResultCode.FILE_NAME_ERROR);
        }
        DirInfoEntity exist = baseDao.selectByParams(dirName, parentId, userId, diskKey, isSafeBox);
        if (exist != null) {
            JSONObject json = new JSONObject();
            json.put("dirId", exist.getId());
            ResultMsg<Object> message = ResultMsg.message(ResultCode.FILE_EXIST_ERROR);
            if (backNewName != null && backNewName) {
                FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(dirName, 0, parentId, diskKey, userId, null, isSafeBox);
                json.put("backNewName", nameModel.getShowName());
            }
            message.setData(json);
            return message;
        }
        return ResultMsg.success();
    }

    /**
     * 创建多级目录
     * 先创建分支中没有文件夹
     * <p>
     * params
     * parentId;//顶层目录id
     * folderNames;//需要新建的文件夹数组
     *
     * @param msgModel
     * @return
     */
    public ResultMsg createDirs(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long parentId = jsonData.optLong("parentId");
        JSONArray folderNames = jsonData.optJSONArray("folderNames");
        String diskSerial = jsonData.optString("diskSerial");
        boolean isSafeBox = jsonData.optBoolean("isSafeBox");
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        // An absent or empty folderNames array ends the call before anything is created.
        if (folderNames == null || folderNames.length() == 0) {
            return ResultMsg.success(ResultCode.DATA_ERROR);
        }
        // Each name is nested inside the previous one: ["a","b"] under parent 5 puts a under 5 and
        // b under a, and the id of the deepest directory is returned.
        for (int i = 0; i < folderNames.length(); i++) {
            String dirName = folderNames.optString(i);

            // 获取目录的 diskKey
            PIdDiskKeyModel pidDiskKey = dirFileInfoUtils.getPidDiskKey(parentId, diskSerial);
            parentId = pidDiskKey.getParentId();
            Integer diskKey = pidDiskKey.getDiskKey();

            Integer safetyType = isSafeBox ? 1 : 0;
            ResultMsg resultMsg = validDirName(dirName, parentId, userId, diskKey, isSafeBox, null);
            if (resultMsg.getCode() == 1) {
                DirInfoEntity dirInfoEntity = saveDir(dirName, parentId, safetyType, 1, false, userId, diskKey);

                parentId = dirInfoEntity.getId();
            } else if (resultMsg.getCode() == ResultCode.FILE_EXIST_ERROR.getCode()) {
                DirInfoEntity dirInfoEntity = baseDao.selectByParams(dirName, parentId, userId, diskKey, isSafeBox);
                parentId = dirInfoEntity.getId();
            } else {
                // Any other validation failure stops the loop, and directories made on earlier
                // passes remain.
                return resultMsg;
            }
        }
        JSONObject json = new JSONObject();
        json.put("dirId", parentId);
        return ResultMsg.success(json);
    }

    /**
     * 重命名目录/文件
     *
     * @param msgModel
     * @return
     */
    public ResultMsg modifyDirName(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String newName = jsonData.optString("newName");
        Long fileId = jsonData.optLong("fileId");

        if (StrUtil.isBlank(newName) || FileNameUtil.containsInvalid(newName)) {
            return ResultMsg.message(ResultCode.FILE_NAME_ERROR);
        }
        DirInfoEntity dirInfo = baseDao.selectById(fileId);
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        // A missing record and a record owned by another user give the same FILE_NO_EXIST_ERROR.
        if (dirInfo == null || !dirInfo.getUserId().equals(userId)) {
            return ResultMsg.message(ResultCode.FILE_NO_EXIST_ERROR);
        }
        // The handler returns null on success and an error result otherwise.
        ResultMsg<Object> ERROR_RESULT = modifyDirNameHandler(newName, dirInfo);
        if (ERROR_RESULT != null) return ERROR_RESULT;

        return ResultMsg.success();
    }

    /**
     * Renames a file or directory record. It returns null on success, or an error for an invalid
     * name, a sibling with the same name, or an entry currently marked as moving. A DirInfoEntity
     * is accepted here, as modifyDirName shows.
     */
    @Nullable
    public ResultMsg<Object> modifyDirNameHandler(String newName, FileInfoEntity dirInfo) {
        // The check repeats here so that callers reaching the handler directly are validated too.
        if (FileNameUtil.containsInvalid(newName)) {
            return ResultMsg.message(ResultCode.FILE_NAME_ERROR);
        }
        log.info("新名称:{}", newName);
        log.info("旧名称:{}", dirInfo.getName());
        //判断新文件名是否重复
        boolean isSafety = dirInfo.getSafetyType() != 0;
        boolean exist = dirFileInfoUtils.isFileExistOfPersonal(dirInfo.getUserId(), dirInfo.getDiskKey(), dirInfo.getParentId(), newName, isSafety);
        if (exist) {
            return ResultMsg.message(ResultCode.FILE_EXIST_ERROR);
        }

        //判断目录是否在移动
        if (FileStatusManager.isMovingStatus(dirInfo.getId())) {
            return ResultMsg.message(ResultCode.FILE_IS_MOVING);
        }

        //开始修改
        String oldName = dirInfo.getName();

        // The parent condition renames the row itself, keyed by id and its current disk key.
        BatchUpdateSqlBuilder sqlBuilder = BatchUpdateSqlBuilder.getInstance(SqlBuildType.modifyDirName);
        sqlBuilder.getParentCnd()
                .setId(dirInfo.getId())
                .setName(newName)
                .setOriDiskKey(dirInfo.getDiskKey());
        // For a directory, every descendant's stored parent path starts with the old name, so the
        // prefix built from parentPath plus the old name is replaced by the one built with the new
        // name. Descendants are found by the ids path, which a rename does not change, so no new
        // ids path is set.
        if (dirInfo.getIsFile() == 0) {
            String newPath = dirFileInfoUtils.concatPath(dirInfo.getParentPath(), newName) + File.separator;
            String oldPath = dirFileInfoUtils.concatPath(dirInfo.getParentPath(), oldName) + File.separator;
            String oldIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(dirInfo.getParentIdsPath(), dirInfo.getId());
            sqlBuilder.genChildCondition()
                    .setOldParentPath(oldPath)
                    .setOldParentIdsPath(oldIdsPath)
                    .setNewParentPath(newPath);
        }
        sqlBuilder.execSql();
        return null;
    }

    /**
     * 分页获取指定目录下的子目录列表
     *
     * @param msgModel
     * @return
     */
    public ResultMsg getFileDirPath(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long dirId = jsonData.optLong("fileId");
        int pageNo = jsonData.optInt("pageNo", 1);
        boolean isSafeBox = jsonData.optBoolean("isSafeBox");
        // diskSerial is read with getString and must be present.
        String tmpDkSerial = jsonData.getString("diskSerial");
        boolean samba = jsonData.optBoolean("samba", false);
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());

        // 获取目录的 pid 和 diskKey
        PIdDiskKeyModel pidDiskKey = dirFileInfoUtils.getPidDiskKey(dirId, tmpDkSerial);
        Integer diskKey = pidDiskKey.getDiskKey();
        dirId = pidDiskKey.getParentId();
        // 安全箱的一级目录不按磁盘过滤
        if (isSafeBox && dirId <= 0) {
            diskKey = null;
        }
        List<Map> dirs;
        JSONObject json = new JSONObject();
        Long cnt = baseDao.getDirsCount(userId, dirId, diskKey, isSafeBox);
        if (cnt == 0) {
            dirs = Lists.newArrayList();
            json.put("totalPages", 0);
        } else {
            // This pager uses the default page size, since the request's pageSize is not read
            // here.
            Pager pager = baseDao.createPager(pageNo);
            pager.setRecordCount(cnt.intValue());
            json.put("totalPages", pager.getPageCount());
            dirs = baseDao.getDirs(userId, dirId, null, diskKey, isSafeBox, pager);
        }
        // samba defaults to false here, so the Samba entry appears only when the request asks for
        // it.
        addSambaToList(diskKey, samba, pageNo, isSafeBox, dirId, userId, dirs);
        json.put("fileNum", cnt);
        json.put("listPath", dirs);
        json.put("pageNo", pageNo);
        return ResultMsg.success(json);
    }

    public ResultMsg movieFiles(MsgModel msgModel) {
        long start = System.currentTimeMillis();
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long destDirId = jsonData.optLong("targetId");
        String tmpDkserial = jsonData.optString("diskSerial");
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        Long movieFileId = jsonData.optLong("movieFileId");
        boolean isSafeBox = jsonData.optBoolean("isSafeBox");

        log.info("method:movieFiles(): parseParams-->{}", (System.currentTimeMillis() - start));
        //判断文件是否正在移动
        if (FileStatusManager.isMovingStatus(movieFileId)) {
            return ResultMsg.message(ResultCode.FILE_IS_MOVING);
        }

        log.info("method:movieFiles(): isMovingStatus-->{}", (System.currentTimeMillis() - start));

        FileInfoEntity fileInfo = fileInfoDao.selectById(movieFileId);
        // A missing entry and one owned by another user give the same error.
        if (fileInfo == null || !fileInfo.getUserId().equals(userId)) {
            return ResultMsg.message(ResultCode.FILE_NO_EXIST_ERROR);
        }
        log.info("method:movieFiles(): selectById-->{}", (System.currentTimeMillis() - start));
        JSONObject data = new JSONObject();
        // 获取目录的 pid 和 diskKey
        PIdDiskKeyModel pidDiskKey = dirFileInfoUtils.getPidDiskKey(destDirId, tmpDkserial);
        destDirId = pidDiskKey.getParentId();
        Integer destDiskKey = pidDiskKey.getDiskKey();

        log.info("method:movieFiles(): getPidDiskKey-->{}", (System.currentTimeMillis() - start));
        //单文件移动
        JSONArray errorList = new JSONArray();
        JSONArray successList = new JSONArray();
        //目标目录和磁盘与原始的一样，就不要在移动了
        if (fileInfo.getParentId().equals(destDirId) && fileInfo.getDiskKey().equals(destDiskKey)) {
            FileUtils.handSuccessRes(successList, fileInfo.getId(), fileInfo.getName(), fileInfo.getName());

            data.put("success", successList);
            return ResultMsg.success(data);
        }
        //判断是否跨磁盘移动
        if (!destDiskKey.equals(fileInfo.getDiskKey())) {
            String destParentDir = FileUtils.getRootDir(destDiskKey);
            log.info("method:movieFiles(): getRootDir-->{}", (System.currentTimeMillis() - start));
            //判断目标磁盘剩余容量是否足够
            long fileSize = getFileSize(fileInfo);
            log.info("method:movieFiles(): getFileSize-->{}", (System.currentTimeMillis() - start));
            boolean hasEnough = FileUtils.hasAvailableMoveSpace(destParentDir, fileSize);
            if (!hasEnough) {
                log.warn("method:movieFiles(): 磁盘空间不足，移动失败 ");
                return ResultMsg.message(ResultCode.FILE_SPACE_NOT_AVAILABLE);
            }
            log.info("method:movieFiles(): hasAvailableSpace-->{}", (System.currentTimeMillis() - start));
            //跨磁盘移动异步执行
            Long finalDestDirId = destDirId;
            // The cross-disk move runs in the pool and the method returns at once with interDisk
            // 1. errorList and successList are filled later and are not part of this response.
            ThreadPoolManager.threadPool.execute(() -> {
                if (isSafeBox) {
                    safetyBoxService.addFileToSafety(finalDestDirId, destDiskKey, fileInfo, errorList, successList);
                } else {
                    moveCommonFile(finalDestDirId, destDiskKey, fileInfo, errorList, successList);
                }
            });
            data.put("interDisk", 1);//跨硬盘的文件移动
            log.info("method:movieFiles(): execute-->{}", (System.currentTimeMillis() - start));

        } else {
            Long finalDestDirId = destDirId;
            long start1 = System.currentTimeMillis();
            // Same-disk moves are submitted and waited on, so the response can carry the success
            // and error lists.
            Future<Boolean> result = ThreadPoolManager.threadPool.submit(() -> {
                if (isSafeBox) {
                    safetyBoxService.addFileToSafety(finalDestDirId, destDiskKey, fileInfo, errorList, successList);
                } else {
                    moveCommonFile(finalDestDirId, destDiskKey, fileInfo, errorList, successList);
                }
                return true;
            });
            try {
                //判断异步任务执行的时间是否超时了
                while (true) {
                    if (System.currentTimeMillis() - start1 < GlobalConstants.MOVE_FILE_CONNECT_WAIT_TIME) {
                        if (result.isDone()) {
                            break;
                        }
                    } else {
                        break;
                    }
                    Thread.sleep(100);
                }
                //超时了
                if (!result.isDone()) {
                    return ResultMsg.message(ResultCode.FILE_MOVE_TIMEOUT);
                }

            } catch (Exception e) {
                log.error("method:deleteDirOrFile(): 删除文件异常-->{}", e);
            }

            // Each list is added to the response only when it is non-empty.
            if (errorList != null && errorList.length() != 0) {
                data.put("error", errorList);
            }
            if (successList != null && successList.length() != 0) {
                data.put("success", successList);
            }

        }
        return ResultMsg.success(data);
    }

    /**
     * A file's size is its stored length; a directory's is selectDirSize over the ids-path prefix
     * formed from its parent ids path and its own id, for its disk and user.
     */
    private long getFileSize(FileInfoEntity fileInfo) {
        if (fileInfo.getIsFile() == 1) {
            return fileInfo.getFileLen();
        }
        //   获得该目录下的总大小
        String relateIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(fileInfo.getParentIdsPath(), fileInfo.getId());
        return baseDao.selectDirSize(relateIdsPath, fileInfo.getDiskKey(), fileInfo.getUserId());
    }

    // 普通文件移动
    private void moveCommonFile(Long targetDirId, Integer targetDiskKey, FileInfoEntity fileInfo, JSONArray errorList, JSONArray successList) {
        //是否生成不重名文件
        FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(fileInfo.getName(), fileInfo.getIsFile(), targetDirId,
                targetDiskKey, fileInfo.getUserId(), fileInfo.getRealName(), false);
        //保存原始名称
        String oldName = fileInfo.getName();
        try {
            //增加文件正在移动的缓存
            FileStatusManager.addMovingStatusIncludeSub(fileInfo);
            //文件路径的处理
            Integer oriDiskKey = fileInfo.getDiskKey();
            String oldParentPath = fileInfo.getParentPath();

            String parentRelativePath = dirFileInfoUtils.getRelativePathEndWithSeparator(targetDirId, FileCategoryEnums.PERSONAL);
            //绝对逻辑路径结尾处必须加/
            String newIdsParentPath = dirFileInfoUtils.getParentIdsPathEndWithSeparator(targetDirId, FileCategoryEnums.PERSONAL);

            BatchUpdateSqlBuilder sqlBuilder = BatchUpdateSqlBuilder.getInstance(SqlBuildType.commonMove);
            // For a directory, descendants need their path prefix, ids-path prefix and disk key
            // rewritten. The old ids prefix is the parent ids path with this id appended, and the
            // new one is the target's ids path with the same id appended.
            if (fileInfo.getIsFile() == 0) {
                String newPath = parentRelativePath + nameModel.getShowName() + File.separator;
                String oldPath = dirFileInfoUtils.concatPath(oldParentPath, oldName) + File.separator;
                //格式已处理（前后加的/）
                String oldIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(fileInfo.getParentIdsPath(), fileInfo.getId());
                String newIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(newIdsParentPath, fileInfo.getId());
                sqlBuilder.genChildCondition()
                        .setOriDiskKey(oriDiskKey)
                        .setTargetDiskKey(targetDiskKey)
                        .setOldParentPath(oldPath)
                        .setOldParentIdsPath(oldIdsPath)
                        .setNewParentPath(newPath)
                        .setNewParentIdsPath(newIdsPath);

            }
            // The moved row itself gets the new name, parent id, both parent paths and the target
            // disk key.
            sqlBuilder.getParentCnd()
                    .setId(fileInfo.getId())
                    .setName(nameModel.getShowName())
                    .setParentId(targetDirId)
                    .setParentPath(parentRelativePath)
                    .setParentIdsPath(newIdsParentPath)
                    .setDiskKey(targetDiskKey)
                    .setOriDiskKey(fileInfo.getDiskKey())
                    .setTargetDiskKey(targetDiskKey);
            sqlBuilder.execSql();
            FileUtils.handSuccessRes(successList, fileInfo.getId(), oldName, nameModel.getShowName());
        } catch (Exception e) {
            log.error("method:moveCommonFile(): {}", e);
            FileUtils.handErrRes(errorList, fileInfo.getId());
            return;
        } finally {
            //移动结束，文件状态修改
            FileStatusManager.delMovingStatus(fileInfo);
        }
    }

    public ResultMsg getUserShareFilesForDir(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long dirId = jsonData.has("fileId") ? jsonData.getLong("fileId") : null;
        int pageNo = jsonData.optInt("pageNo");
        int pageSize = jsonData.optInt("pageSize");
        String accessId = msgModel.getAccessId();
        AccessIdUserIdManager.getUserId(accessId);

        // The requested directory, or the id chosen by getOrSetRootDirId when none is given, must
        // exist because its disk key scopes every query below.
        dirId = dirFileInfoUtils.getOrSetRootDirId(dirId);
        DirInfoEntity dirInfo = baseDao.selectById(dirId);
        if (dirInfo == null) {
            return ResultMsg.message(ResultCode.FILE_NO_EXIST_ERROR);
        }

        JSONObject json = new JSONObject();
        // The user argument is null here, so entries of any user under this directory are counted
        // and listed.
        Long cnt1 = baseDao.getDirsCount(null, null, dirId, dirInfo.getDiskKey());
        Long cn2 = fileInfoDao.getFilesCount(null, null, null, null, dirId, true, null, null, dirInfo.getDiskKey());
        Long cnt = cnt1 + cn2;
        List<Map> list = new ArrayList<>();
        if (cnt == 0) {
            json.put("fileNum", 0);
            json.put("totalPages", 0);
            json.put("pageNo", pageNo);
            json.put("listPath", list);
            return ResultMsg.success(json);
        }
        // 分页
        Pager pager = baseDao.createPager(pageNo, pageSize);
        pager.setRecordCount(cnt.intValue());
        json.put("totalPages", pager.getPageCount());
        //当前页大小
        Long dirCnt = cnt1;
        int defaultSize = pager.getPageSize();
        Long num = pageNo * defaultSize - dirCnt;

        // Same directory-then-file page split as findDirInfo, restricted to non-safe-box
        // directories on the directory's disk.
        if (num <= 0) {
            // 第 1 页到 所有数据的前(dirCnt-1个数据) 这些数据都只包含目录
            list = baseDao.getDirs(null, dirId, null, dirInfo.getDiskKey(), false, pager);
        } else if (num > 0 && num <= defaultSize) {
            // 虽然是第n页，但是在这1页中，前半部分全部都是目录
            list = baseDao.getDirs(null, dirId, null, dirInfo.getDiskKey(), false, pager);
            List flist = fileInfoDao.getFilesByOffset(0, num.intValue(), dirId, dirInfo.getDiskKey());
            list.addAll(flist);
        } else {
            // 第n页, 前半部分没有目录
            list = fileInfoDao.getFilesByOffset(num.intValue() - defaultSize, defaultSize, dirId, dirInfo.getDiskKey());
        }
        json.put("listPath", list);
        json.put("fileNum", cnt);
        json.put("pageNo", pageNo);
        return ResultMsg.success(json);
    }

    /**
     * 按给定信息恢复目录记录，并确保实际目录存在
     */
    public void recoveryDir(Long id, String name, Long pid, String parentIdsPath, String parentPath, Integer safetyType, Long userId, Long createDate, String realPath, Integer diskKey) {
        // Rebuilds a directory record from stored values, keeping the given id, paths, real path
        // and creation time as the create, update and original times. isPri is fixed at 1 here.
        name = StrUtil.trim(name);
        DirInfoEntity dirInfoEntity = new DirInfoEntity();
        dirInfoEntity.setId(id);
        dirInfoEntity.setName(name);
        dirInfoEntity.setParentId(pid);
        dirInfoEntity.setSafetyType(safetyType);//0 普通，1安全箱
        dirInfoEntity.setIsPri(1);
        dirInfoEntity.setUserId(userId);
        dirInfoEntity.setIsFile(0);
        dirInfoEntity.setDiskKey(diskKey);
        dirInfoEntity.setDiskStatus(true);
        dirInfoEntity.setOriDateTime(createDate);
        dirInfoEntity.setCreateDate(createDate);
        dirInfoEntity.setUpdateDate(createDate);

        dirInfoEntity.setRealPath(realPath);
        dirInfoEntity.setRealName(FileNameUtil.getName(realPath));

        dirInfoEntity.setParentIdsPath(parentIdsPath);
        dirInfoEntity.setParentPath(parentPath);
        // saveIgnoreId is used because the record carries its own id.
        baseDao.saveIgnoreId(dirInfoEntity);
        // initDirIfNotExist is used here, where the save methods use initDirectory.
        FileUtils.initDirIfNotExist(realPath);
    }

}
