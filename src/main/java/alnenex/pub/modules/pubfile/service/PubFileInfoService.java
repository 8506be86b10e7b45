/*
 * Records the files of a group space in pub_file_info and serves paged listings of them.
 * handFileRecord resolves the target directory with genParentDir. It then either soft-overwrites
 * an existing file row through updateFileRecord or calls addFileRecord, which moves the temp file
 * onto the storage disk. saveEntityInfo then builds and stores the row, writes an action record,
 * registers path info and queues thumbnail and MD5 work. onlySaveEntityInfo stores a row for a
 * file that is already at its real path and copies thumbnails from a source file. getPubFileList
 * checks group access and pages directories ahead of files.
 */
package alnenex.pub.modules.pubfile.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import alnenex.common.GlobalConstants;
import alnenex.common.base.BaseService;
import alnenex.common.enums.FileType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.MimeUtils;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.utils.CRCUtils;
import alnenex.pub.common.utils.CumeAssertUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.ThumbUtils;
import alnenex.pub.modules.action.service.ActionRecordService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.common.StorageFileUtils;
import alnenex.pub.modules.files.vo.FileNameModel;
import alnenex.pub.modules.pubfile.common.pathback.PubFilePathBackUtils;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.pubfile.dao.PubGroupAuthDao;
import alnenex.pub.modules.pubfile.entity.PubFileInfoEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
public class PubFileInfoService extends BaseService<PubFileInfoDao, PubFileInfoEntity> {

    private final static Logger log = LoggerFactory.getLogger(PubFileInfoService.class);
    @Inject
    private StorageFileUtils storageFileUtils;
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;
    @Inject
    private PubFilePathBackUtils pubFilePathBackUtils;
    @Inject
    private ActionRecordService actionRecordService;
    @Inject
    private PubGroupAuthDao pubGroupAuthDao;
    @Inject
    private PubDirInfoService pubDirInfoService;

    /**
     * 记录文件信息并移动文件
     */
    public void handFileRecord(Integer actionType, Integer dtype, int coverFile, Integer oriSystem, Long dateTaken,
                               Long userId, Long dirId, String fileName, String tmpFilePath, String parentPath, Integer diskKey, Long groupId, Long fileId) {

        // If dirId matches an existing row, it is replaced by the directory id that genParentDir
        // resolves from parentPath, creating directories if needed. Otherwise the caller's dirId
        // is kept as it is.
        PubFileInfoEntity dirInfo = baseDao.selectById(dirId);
        if (dirInfo != null) {
            dirId = genParentDir(parentPath, groupId, userId, diskKey);
        }

        // A null oriSystem defaults to 1 for every path below.
        oriSystem = oriSystem == null ? 1 : oriSystem;
        // coverFile 1 means overwrite mode: look for an entry with the same name in the same group
        // and directory.
        if (coverFile == 1) {
            PubFileInfoEntity fileInfo = baseDao.selectByParam(groupId, dirId, fileName);
            // A directory (isFile 0) with that name cannot be overwritten, so the request is
            // rejected through a failing assertion with DATA_ERROR.
            if (fileInfo != null && fileInfo.getIsFile() == 0) {
                log.error("method:handFileRecord(): 文件夹已存在，不能覆盖: groupId:{}, dirId:{}, filename:{}", groupId, dirId, fileName);
                CumeAssertUtils.isTrue(false, "文件夹已存在，不能覆盖", ResultCode.DATA_ERROR.getCode());
            }
            // An existing file keeps its row id and is updated in place. With no match, a new row
            // is added as in the non-overwrite path.
            if (fileInfo != null && fileInfo.getIsFile() == 1) {
                //更新文件，软覆盖
                updateFileRecord(oriSystem, dateTaken, tmpFilePath, fileInfo);
            } else {
                addFileRecord(actionType, dtype, oriSystem, dateTaken, userId, dirId, fileName, tmpFilePath, diskKey, groupId, fileId);
            }
        } else {
            addFileRecord(actionType, dtype, oriSystem, dateTaken, userId, dirId, fileName, tmpFilePath, diskKey, groupId, fileId);
        }
    }

    /**
     * 添加文件
     */
    private void addFileRecord(Integer actionType, Integer dtype, Integer oriSystem, Long dateTaken,
                               Long userId, Long dirId, String fileName, String tmpFilePath, Integer diskKey, Long groupId, Long fileId) {
        // The show name returned here replaces the requested name. It is the name stored, and the
        // one used below for MIME and file-type detection.
        FileNameModel nameModel = dirFileInfoUtils.getOrGenPubName(fileName, 1, dirId, groupId);
        fileName = nameModel.getShowName();
        // The physical location is derived from the disk key and the taken time, not from the
        // directory.
        String realPath = storageFileUtils.getPubStoragePath(diskKey, dateTaken);

        //将文件移动到目标磁盘
        boolean move = FileUtils.moveOrCopy(tmpFilePath, realPath);
        // If the move fails, no database row is written.
        if (move) {
            //将文件记录信息保存到pub_file_info
            saveEntityInfo(actionType, dtype, oriSystem, dateTaken, userId, dirId, fileName, diskKey,
                    realPath, groupId, fileId);
        } else {
            CumeAssertUtils.isTrue(false, "移动临时文件到目标路径错误", ResultCode.DATA_ERROR.getCode());
        }
    }

    /**
     * 保存对象
     */
    public void saveEntityInfo(Integer actionType, Integer dtype, Integer oriSystem, Long dateTaken, Long userId,
                               Long dirId, String fileName, Integer diskKey, String realPath, Long groupId, Long fileId) {
        PubFileInfoEntity fileInfo = new PubFileInfoEntity();
        fileInfo.setRealPath(realPath);
        fileInfo.setGroupId(groupId);
        // Both parent strings end with a separator and are resolved from dirId in the PUBLIC
        // category.
        fileInfo.setParentPath(dirFileInfoUtils.getRelativePathEndWithSeparator(dirId, FileCategoryEnums.PUBLIC));
        fileInfo.setParentIdsPath(dirFileInfoUtils.getParentIdsPathEndWithSeparator(dirId, FileCategoryEnums.PUBLIC));
        fileInfo.setUserId(userId);
        fileInfo.setName(fileName);
        fileInfo.setDtype(dtype);
        fileInfo.setActionType(actionType);
        fileInfo.setParentId(dirId);
        fileInfo.setDiskKey(diskKey);
        fileInfo.setDiskStatus(true);
        fileInfo.setRealName(FileNameUtil.getName(realPath));
        // Size and length are read from the moved file at realPath, so the move must happen first;
        // File.length gives 0 for a missing file.
        File file = new File(realPath);
        fileInfo.setSize(FileUtils.FormatFileSize(file.length()));
        fileInfo.setMineType(MimeUtils.getMimeType(fileName));
        fileInfo.setOriSystem(oriSystem);
        fileInfo.setFileLen(file.length());
        fileInfo.setIsFile(1);
        fileInfo.setFileType(FileUtils.getFileTypeByName(fileName));

        //如果拍摄时间是一个错误的值，再次从图片的exif文件中读取拍摄时间
        long curtime = System.currentTimeMillis();
        // dateTaken must be non-null here because it is unboxed. Only pictures whose taken time is
        // below CORRECT_TIME_STAND are re-read from EXIF DateTimeOriginal. With no EXIF sub-IFD
        // directory the low value is kept, so a picture with dateTaken 0 and no such directory
        // stores 0. A directory without that date, or a read error, gives the current time.
        if (dateTaken < GlobalConstants.CORRECT_TIME_STAND && fileInfo.getFileType() == FileType.PIC.getType()) {
            try {
                Metadata metadata = ImageMetadataReader.readMetadata(file);
                Directory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                if (exif != null) {
                    Date date = FileUtils.getPicOriDate(exif, ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                    if (date != null) {
                        dateTaken = date.getTime();
                    } else {
                        dateTaken = curtime;
                    }
                }
            } catch (Exception e) {
                log.error("method:saveFilePathInfo(): 获取图片原始时间错误 {}", e.getStackTrace());
                dateTaken = curtime;
            }
        }
        fileInfo.setOriDateTime(dateTaken);

        // Document files also get a document subtype derived from the name's extension.
        if (fileInfo.getFileType() == FileType.DOCUMENT.getType()) {
            fileInfo.setFileDocType(FileUtils.getFileDocTypeByExt(fileInfo.getName()));
        }

        // A null actionType skips the action record and leaves dtype as passed, possibly null.
        boolean isGenActionRecord = true;
        if (actionType == null) {
            isGenActionRecord = false;
        }
        if (isGenActionRecord) {
            // With an action record, a null dtype becomes 0, both in the row and in the record.
            if (dtype == null) {
                dtype = 0;
                fileInfo.setDtype(dtype);
            }
            // The row is saved before the action record so that the record gets the row's id and
            // create date.
            this.save(fileInfo, fileId);
            try {
                // mix is 1 for pictures and videos and 2 for every other type.
                Integer mix = FileType.PIC.getIntegerType().equals(fileInfo.getFileType()) || FileType.VIDEO.getIntegerType().equals(fileInfo.getFileType()) ? 1 : 2;
                actionRecordService.generateActionRecord(fileInfo.getId(), fileInfo.getCreateDate(), fileInfo.getUserId(), dtype, actionType, groupId, mix);
            } catch (Exception e) {
                log.error("动态保存失败", e);
            }
        } else {
            this.save(fileInfo, fileId);
        }

        log.info("保存到数据库");
        // Path info is registered on both branches, after the save.
        pubFilePathBackUtils.addInitInfo(fileInfo);
        // Thumbnail and MD5 work is queued only when the save produced an id.
        if (fileInfo.getId() != null) {
            ThumbUtils.createThumbAndMd5Task(realPath, fileInfo);
        }
    }

    /**
     * If fileId is given, it is set on the entity and inserted as that id. Otherwise the DAO's
     * normal save assigns the id.
     */
    private void save(PubFileInfoEntity fileInfo, Long fileId) {
        if (fileId != null) {
            fileInfo.setId(fileId);
            baseDao.saveIgnoreId(fileInfo);
        } else {
            baseDao.save(fileInfo);
        }
    }

    /**
     * 仅保存数据库
     */
    public void onlySaveEntityInfo(Integer actionType, Integer dtype, Integer oriSystem, Long dateTaken, Long userId,
                                   Long dirId, String fileName, Integer diskKey, String realPath, Long groupId, String fileSize,
                                   Long fileLen, Long videoTIme, String fileMd5, Long srcFileId, Integer srcFileCategory) {
        // Unlike saveEntityInfo, this does not move a file or read it. Size, length, video time
        // and MD5 are taken from the caller, and dateTaken is stored without the EXIF correction.
        PubFileInfoEntity fileInfo = new PubFileInfoEntity();
        fileInfo.setRealPath(realPath);
        fileInfo.setGroupId(groupId);
        fileInfo.setParentPath(dirFileInfoUtils.getRelativePathEndWithSeparator(dirId, FileCategoryEnums.PUBLIC));
        fileInfo.setParentIdsPath(dirFileInfoUtils.getParentIdsPathEndWithSeparator(dirId, FileCategoryEnums.PUBLIC));
        fileInfo.setUserId(userId);
        fileInfo.setName(fileName);
        fileInfo.setDtype(dtype);
        fileInfo.setActionType(actionType);
        fileInfo.setParentId(dirId);
        fileInfo.setDiskKey(diskKey);
        fileInfo.setDiskStatus(true);
        fileInfo.setRealName(FileNameUtil.getName(realPath));
        fileInfo.setSize(fileSize);
        fileInfo.setMineType(MimeUtils.getMimeType(fileName));
        fileInfo.setOriSystem(oriSystem);
        fileInfo.setFileLen(fileLen);
        fileInfo.setIsFile(1);
        fileInfo.setFileType(FileUtils.getFileTypeByName(fileName));
        fileInfo.setOriDateTime(dateTaken);
        fileInfo.setVideoTime(videoTIme);
        fileInfo.setFileMd5(fileMd5);

        if (fileInfo.getFileType() == FileType.DOCUMENT.getType()) {
            fileInfo.setFileDocType(FileUtils.getFileDocTypeByExt(fileInfo.getName()));
        }

        boolean isGenActionRecord = true;
        if (actionType == null) {
            isGenActionRecord = false;
        }
        if (isGenActionRecord) {
            if (dtype == null) {
                dtype = 0;
                fileInfo.setDtype(dtype);
            }
            // saveOrUpdate is used here rather than a plain insert, both with and without an
            // action record.
            baseDao.saveOrUpdate(fileInfo);
            try {
                Integer mix = FileType.PIC.getIntegerType().equals(fileInfo.getFileType()) || FileType.VIDEO.getIntegerType().equals(fileInfo.getFileType()) ? 1 : 2;
                actionRecordService.generateActionRecord(fileInfo.getId(), fileInfo.getCreateDate(), fileInfo.getUserId(), dtype, actionType, groupId, mix);
            } catch (Exception e) {
                log.error("动态保存失败", e);
            }
        } else {
            baseDao.saveOrUpdate(fileInfo);
        }

        //复制源文件的缩略图
        log.info("保存到数据库");
        // Only pictures and videos get thumbnails. The small and medium images of srcFileId in
        // srcFileCategory are copied to the paths for the new row id under category 1. Each copy
        // needs a non-blank source path that exists, and the new id must already be set by the
        // save above.
        if (FileType.PIC.getType() == fileInfo.getFileType() || fileInfo.getFileType() == FileType.VIDEO.getType()) {
            String srcSmallPicPath = dirFileInfoUtils.getSmallPicPath(srcFileId, srcFileCategory);
            if (StrUtil.isNotBlank(srcSmallPicPath) && new File(srcSmallPicPath).exists()) {
                String pubSmall = dirFileInfoUtils.getSmallPicPath(fileInfo.getId(), 1);
                FileUtils.nioCopy(new File(srcSmallPicPath), new File(pubSmall));
            }
            String srcMiddlePicPath = dirFileInfoUtils.getMediumPicPath(srcFileId, srcFileCategory);
            if (StrUtil.isNotBlank(srcMiddlePicPath) && new File(srcMiddlePicPath).exists()) {
                String pubMiddle = dirFileInfoUtils.getMediumPicPath(fileInfo.getId(), 1);
                FileUtils.nioCopy(new File(srcMiddlePicPath), new File(pubMiddle));
            }
        }

        // No thumbnail or MD5 task is queued here, unlike saveEntityInfo.
        pubFilePathBackUtils.addInitInfo(fileInfo);
    }


    /**
     * 更新文件对象
     */
    private void updateFileRecord(Integer oriSystem, Long dateTaken, String tmpFilePath, PubFileInfoEntity fileInfo) {
        // Overwriting keeps the row's id, name and directory but gives it a new physical file.
        // Every exception from the move, the checksum or the DAO calls is logged and reported as
        // FAILED.
        try {
            log.info("method:updateFileRecord(): 更新文件属性 file_id:{}", fileInfo.getId());
            String oldPath = fileInfo.getRealPath();
            // The new location uses the row's existing disk key, so an overwrite never changes
            // disks.
            String realPath = storageFileUtils.getPubStoragePath(fileInfo.getDiskKey(), dateTaken);
            boolean move = FileUtils.moveOrCopy(tmpFilePath, realPath);
            if (move) {
                File file = new File(realPath);
                fileInfo.setSize(FileUtils.FormatFileSize(file.length()));
                fileInfo.setMineType(MimeUtils.getMimeType(fileInfo.getName()));

                fileInfo.setOriSystem(oriSystem);
                fileInfo.setIsFile(1);
                fileInfo.setDiskStatus(true);
                fileInfo.setFileType(FileUtils.getFileTypeByName(fileInfo.getName()));
                fileInfo.setFileLen(file.length());
                // Here there is no EXIF lookup: a taken time greater than CORRECT_TIME_STAND is
                // kept, and anything else, including exactly equal, becomes the current time.
                if (dateTaken > GlobalConstants.CORRECT_TIME_STAND) {
                    fileInfo.setOriDateTime(dateTaken);
                } else {
                    fileInfo.setOriDateTime(System.currentTimeMillis());
                }
                fileInfo.setUpdateDate(System.currentTimeMillis());
                fileInfo.setRealPath(realPath);
                fileInfo.setRealName(FileUtil.getName(realPath));
                // The stored fileMd5 value is a CRC64 checksum of the new file.
                String CRC64Val = CRCUtils.checksumBufferedInputStreamBy64(file);
                fileInfo.setFileMd5(CRC64Val);
                baseDao.update(fileInfo);

                // Thumbnail work starts only after the row has been updated.
                ThumbUtils.createThumbAndMd5Task(realPath, fileInfo);
                // The same disk key is passed as both the old and the new disk.
                pubFilePathBackUtils.addUpdateInfo(fileInfo, fileInfo.getDiskKey(), fileInfo.getDiskKey());
                // The old file is deleted only after the row points to the new path.
                FileUtils.delQuietly(oldPath);
            } else {
                CumeAssertUtils.isTrue(false, "移动临时文件到目标路径错误", ResultCode.DATA_ERROR.getCode());
            }
        } catch (Exception e) {
            log.error("更新文件属性异常出错", e);
            CumeAssertUtils.isTrue(false, ResultCode.FAILED);
        }
    }

    /**
     * 按路径逐级查找或创建目录，返回最后一级目录的id，根目录为0
     */
    public Long genParentDir(String parentPath, Long groupId, Long userId, Integer diskKey) {
        // Null or a bare separator means the root, whose id is 0.
        if (parentPath == null || File.separator.equals(parentPath)) {
            return 0L;
        }

        String sp;
        // String.split takes a regex, and a single backslash is not a valid pattern, so on Windows
        // the escaped form matching one backslash is used; "/" needs no escaping.
        if (SystemUtil.getOsInfo().isWindows()) {
            sp = "\\\\";
        } else {
            sp = File.separator;
        }

        // On Linux, "/a/b" splits to "", "a" and "b". The blank part is skipped. "a" is looked up
        // under "/" with parent 0, and tmpPath becomes "/a/". Then "b" is looked up under "/a/",
        // and b's id is returned.
        String[] pArr = parentPath.split(sp);
        StringBuilder tmpPath = new StringBuilder(File.separator);
        Long tmpPid = 0L;
        for (String p : pArr) {
            if (StrUtil.isBlank(p)) {
                continue;
            }
            // Segments are matched by group, parent path string and name.
            PubFileInfoEntity exist = baseDao.selectByParam(groupId, tmpPath.toString(), p);
            if (exist == null) {
                // A missing segment is created under the previous segment's id, so later segments
                // nest beneath it.
                exist = pubDirInfoService.saveDir(groupId, p, tmpPid, userId, diskKey);
            }
            tmpPath.append(p).append(File.separator);
            tmpPid = exist.getId();
        }

        return tmpPid;
    }

    /**
     * 分页获取群组内的文件列表，目录排在文件之前
     */
    public ResultMsg getPubFileList(MsgModel msgModel) {
        // groupId is required: org.json getLong throws if it is absent. The other keys fall back
        // to the defaults shown.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        long groupId = jsonData.getLong("groupId");
        Long parentId = jsonData.optLong("fileId", 0L);
        int offset = jsonData.optInt("offset", 0);
        int pageSize = jsonData.optInt("pageSize", 60);
        boolean isSort = jsonData.optBoolean("isSort", false);
        int condition = jsonData.optInt("condition", 1);
        boolean isDir = jsonData.optBoolean("isDir", false);
        String keyValue = jsonData.optString("keyValue", null);

        // Access is checked for this user and group before anything is queried.
        boolean hasAuth = pubGroupAuthDao.hasAuth(null, userId, groupId);
        CumeAssertUtils.isTrue(hasAuth, "用户无权限访问", ResultCode.PUB_GROUP_NO_AUTH_ERROR.getCode());
        Pager pager = baseDao.createPagerByOffset(offset, pageSize);
        Long cnt;
        List<Map> list;
        // In directory mode only type-0 entries are counted and paged.
        if (isDir) {
            cnt = baseDao.queryCnt(groupId, keyValue, isDir, parentId, 0);
            pager.setRecordCount(cnt.intValue());
            if (cnt == 0) {
                list = new ArrayList<>(0);
            } else {
                list = baseDao.queryPager(isSort, condition, keyValue, groupId, 0, parentId, pager);
            }
        } else {
            // cnt1 counts directories (type 0) and cn2 counts files (type 1). The page holds
            // directories first, then files.
            Long cnt1 = baseDao.queryCnt(groupId, keyValue, isDir, parentId, 0);
            Long cn2 = baseDao.queryCnt(groupId, keyValue, isDir, parentId, 1);
            cnt = cnt1 + cn2;

            pager.setRecordCount(cnt.intValue());

            if (cnt == 0) {
                list = new ArrayList<>(0);
            } else {
                Long dirCnt = cnt1;
                int defaultSize = pager.getPageSize();
                // num is how many file rows are needed to fill the list up to the end of this
                // page. With pageSize 60 and 70 directories, page 1 gives -10, so only directories
                // are returned. Page 2 gives 50: the last 10 directories plus files requested with
                // 0 and 50. Page 3 gives 110, so only files are requested, with 50 and 110.
                Long num = pager.getPageNumber() * defaultSize - dirCnt;
                if (num <= 0) {
                    list = baseDao.queryPager(isSort, condition, keyValue, groupId, 0, parentId, pager);
                } else if (num > 0 && num <= defaultSize) {
                    list = baseDao.queryPager(isSort, condition, keyValue, groupId, 0, parentId, pager);
                    List<Map> flist = baseDao.getFilesByOffset(0, num.intValue(), isSort, condition, keyValue, groupId, 1, parentId);
                    list.addAll(flist);
                } else {
                    list = baseDao.getFilesByOffset(num.intValue() - defaultSize, num.intValue(), isSort, condition, keyValue, groupId, 1, parentId);
                }
            }

        }

        JSONObject res = new JSONObject();
        res.put("offset", offset);
        res.put("totalPages", pager.getPageCount());
        // totalNum is the directory count in directory mode, and the directory count plus the file
        // count otherwise.
        res.put("totalNum", cnt);
        res.put("listPath", list);

        return ResultMsg.success(res);
    }
}
