/*
 * Builds zip archives from a user's stored files and extracts stored archives back into the file
 * tree. Both public methods read fileIds, resolve the user from the access id, queue the work on
 * the shared pool and return success at once. Zipping decrypts each selected file, and every file
 * under a selected directory, into one archive in the disk's temp dir, then stores it beside the
 * first selected item. Unzipping decrypts an archive to a temp file, extracts it and walks the
 * result, creating directories and storing files. Ids that are missing or owned by another user
 * are skipped silently in both cases.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ZipUtil;

import alnenex.common.base.BaseService;
import alnenex.common.enums.FileDecoderType;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.entity.DirInfoEntity;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.output.CloseShieldOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class ZipFileService extends BaseService<FileInfoDao, FileInfoEntity> {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(ZipFileService.class);
    @Inject
    private DirInfoDao dirInfoDao;
    @Inject
    private FileInfoService fileInfoService;
    @Inject
    private DirInfoService dirInfoService;
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    /**
     * fileIds is read with getJSONArray, so a missing key throws before anything is queued.
     */
    public ResultMsg zipFiles(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray fileIds = jsonData.getJSONArray("fileIds");
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
//        压缩文件要另起线程
        ThreadPoolManager.threadPool.execute(() -> zipFilesAsync(fileIds, userId));

        return ResultMsg.success();
    }

    /**
     * Missing ids and items owned by another user are dropped; if nothing remains, no archive is
     * made.
     */
    private void zipFilesAsync(JSONArray fileIds, Long userId) {
        logger.info("method:zipFilesSync(): 文件压缩开始-->");
        List<FileInfoEntity> files = new ArrayList<>();
        for (int i = 0; i < fileIds.length(); i++) {
            FileInfoEntity info = baseDao.selectById(fileIds.getLong(i));
            if (info != null && userId.equals(info.getUserId())) {
                files.add(info);
            }
        }
        if (files.isEmpty()) {
            return;
        }
        // 压缩包放在第一个文件所在目录，以其名字命名；包内为原文件内容（解码后）
        FileInfoEntity first = files.get(0);
        // The archive is written to a uniquely named temp file and then handed to store, which
        // records it as an uploaded file.
        File zip = new File(tmpPath(first.getDiskKey()));
        try (ZipOutputStream zos = new ZipOutputStream(FileUtil.getOutputStream(zip))) {
            for (FileInfoEntity info : files) {
                zipEntry(zos, info, info.getName());
                // A directory's own entry is written first, then every descendant with a path
                // relative to it. cut is the length of the directory's full path plus a separator,
                // so for a selected a/b/docs, a child whose parent path is a/b/docs/x/ becomes
                // docs/x/name, and a direct child becomes docs/name.
                if (info.getIsFile() == 0) {
                    int cut = (dirFileInfoUtils.concatPath(info.getParentPath(), info.getName()) + File.separator).length();
                    for (BaseFileInfoEntity sub : dirFileInfoUtils.queryAllSubInfoList(info.getId(), FileCategoryEnums.PERSONAL)) {
                        zipEntry(zos, sub, info.getName() + "/" + sub.getParentPath().substring(cut).replace(File.separatorChar, '/') + sub.getName());
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the partial archive is deleted and nothing is stored.
            logger.error("method:zipFilesSync(): 文件压缩失败--> {}", e);
            FileUtil.del(zip);
            return;
        }
        // The archive takes the first item's base name, so report.docx gives report.zip. It also
        // inherits that item's directory, safety type and disk.
        store(zip, FileNameUtil.mainName(first.getName()) + ".zip", first.getParentId(), userId, first.getSafetyType(), first.getDiskKey(), System.currentTimeMillis());
    }

    /**
     * Directories become data-less entries ending in a slash. Files are streamed through the
     * decryption path into their entry, and the close shield stops that call from closing the zip
     * stream so later entries can still be written.
     */
    private void zipEntry(ZipOutputStream zos, BaseFileInfoEntity info, String name) throws Exception {
        boolean isFile = info.getIsFile() == 1;
        zos.putNextEntry(new ZipEntry(isFile ? name : name + "/"));
        if (isFile) {
            FileUtils.encodeFileHand(new File(dirFileInfoUtils.getAbsolutePath(info)), null, FileDecoderType.DECRYPTION, null,
                    CloseShieldOutputStream.wrap(zos), null, null, null);
        }
        zos.closeEntry();
    }

    /** 临时文件按上传的方式存为新文件（移入存储目录、记录、缩略图/md5、加密） */
    private void store(File tmp, String name, Long parentId, Long userId, Integer safetyType, Integer diskKey, long dateTaken) {
        // The safety type is reduced to a flag (any nonzero value means true), and the disk key is
        // converted to its disk serial. If recording throws, the temp file is deleted.
        try {
            fileInfoService.handFileRecord(null, null, 0, 1, false, null, dateTaken, true, userId, parentId, name,
                    safetyType != 0, DiskInfoUtils.getFileSysByDiskKey(diskKey).getDiskSerial(), tmp.getPath(), null);
        } catch (Exception e) {
            logger.error("method:store(): 保存文件失败--> {}", e);
            FileUtil.del(tmp);
        }
    }

    /**
     * Temp paths combine the disk's temp dir with a fresh object id, so concurrent jobs never
     * share a name.
     */
    private String tmpPath(Integer diskKey) {
        return dirFileInfoUtils.getTmpDir(diskKey) + IdUtil.objectId();
    }

    public ResultMsg unZipFiles(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONArray fileIds = jsonData.getJSONArray("fileIds");
        ThreadPoolManager.threadPool.execute(() -> unzipAsync(fileIds, userId));
        return ResultMsg.success();
    }

    /**
     * Each id is handled on its own: missing, directory or foreign entries are skipped, and a
     * failure on one archive is logged without stopping the rest.
     */
    private void unzipAsync(JSONArray fileIds, Long userId) {
        for (int i = 0; i < fileIds.length(); i++) {
            FileInfoEntity zip = baseDao.selectById(fileIds.getLong(i));
            if (zip == null || zip.getIsFile() != 1 || !userId.equals(zip.getUserId())) {
                continue;
            }
            // 解码到临时文件，解压到与压缩包同名的目录，再整体存入压缩包所在目录
            String tmp = tmpPath(zip.getDiskKey());
            try {
                // The stored archive is decrypted to tmp.zip and extracted into tmp/<archive base
                // name>, so the top directory created carries the archive's name. Both temp paths
                // are removed afterwards, whether or not extraction succeeded.
                FileUtils.decoderFile(dirFileInfoUtils.getAbsolutePath(zip), tmp + ".zip", FileDecoderType.DECRYPTION, null, null);
                File dir = ZipUtil.unzip(tmp + ".zip", tmp + File.separator + FileNameUtil.mainName(zip.getName()));
                recursionFiles(dir, zip.getParentId(), userId, zip.getSafetyType(), zip.getDiskKey());
            } catch (Exception e) {
                logger.error("method:unzipAsync(): 解压失败--> fileId:{}, {}", zip.getId(), e);
            } finally {
                FileUtil.del(tmp);
                FileUtil.del(tmp + ".zip");
            }
        }
    }

    /**
     * Files are stored under parentId with their modification time as the date taken. A directory
     * gets a unique show name in parentId and is saved, and its children recurse with the new id.
     */
    private void recursionFiles(File immFile, Long parentId, Long userId, Integer safetyType, Integer diskKey) {
        if (immFile.isFile()) {
            store(immFile, immFile.getName(), parentId, userId, safetyType, diskKey, immFile.lastModified());
            return;
        }
        String name = dirFileInfoUtils.getOrGenStoreName(immFile.getName(), 0, parentId, diskKey, userId, null, safetyType != 0).getShowName();
        // The third saveDir argument depends on safety: 0 for an unprotected archive, otherwise 2
        // below a non-root parent and 1 at the root (parentId 0). For example, safetyType 1 with
        // parentId 42 gives 2.
        DirInfoEntity dir = dirInfoService.saveDir(name, parentId, safetyType == 0 ? 0 : parentId > 0 ? 2 : 1, 1, parentId == 0, userId, diskKey);
        for (File sub : immFile.listFiles()) {
            recursionFiles(sub, dir.getId(), userId, safetyType, diskKey);
        }
    }

}
