/*
 * Static helpers for disk storage: finding a disk's root path, creating directories, sorting names
 * into type codes by suffix, formatting byte counts, moving, copying and deleting files, running
 * FileHeaderEncoder encryption or decryption over files and directory trees, and parsing EXIF
 * dates. Moves fall back step by step: a failed move becomes a copy plus a delete, and a failed
 * delete is queued on the AsyncFileDelManager bean from IocBeanManager.ioc. nioCopy reads
 * CopyFileService.removeHashSet, where a key that is present cancels the copy with that key. The
 * JSON helpers append result entries to a JSONArray the caller owns.
 */
package alnenex.pub.common.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.OsInfo;
import cn.hutool.system.SystemUtil;

import com.drew.metadata.Directory;
import com.drew.metadata.StringValue;
import com.google.common.collect.Lists;

import alnenex.common.components.IocBeanManager;
import alnenex.common.enums.FileDecoderType;
import alnenex.common.enums.FileType;
import alnenex.common.utils.MimeUtils;
import alnenex.common.utils.ShellUtils;
import alnenex.pub.common.components.FileStatusManager;
import alnenex.pub.decoder.encodertype.AbstractFileEncoder;
import alnenex.pub.decoder.encodertype.FileHeaderEncoder;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.files.common.AsyncFileDelManager;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.service.CopyFileService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * @类名: FileUtils
 * @说明:文件移动类
 */
public class FileUtils {
    /**
     * Only delSrcFile writes through this logger. Every other method uses the logback-cast logger
     * declared below, which is obtained for the same class.
     */
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(FileUtils.class);

    public static String FILE_NAME_SURF = ".cume";

    /**
     * The space keys run from 1 to 11. They share values with the document codes DOC..EBOOK (1..7)
     * and with SYNC_ING and SUCCESS, so a bare int does not say which set it belongs to.
     */
    public static final int PLUS = 1;
    /**
     * SD卡mountpath key值
     */
    public static final int SD = 2;
    /**
     * USB挂载挂载key值
     */
    public static final int USB = 3;
    /**
     * 微信公众号传文件默认用户
     */
    public static final int AIRKISS = 4;
    /**
     * 公盘空间目录
     */
    public static final int PUBLIC = 5;
    /**
     * 360网盘云盘挂载盘符
     */
    public static final int YP360 = 6;
    /**
     * 百度网盘云盘挂载盘符
     */
    public static final int YPBAIDU = 7;
    /**
     * iCloud
     */
    public static final int ICLOUD = 8;
    /**
     * 微信公众号文章
     */
    public static final int WX_ARTICLE = 9;
    /**
     * samba空间标识
     */
    public static final int SAMBA = 10;
    /**
     * 来自其它用户
     */
    public static final int OTHERUSER = 11;

    /**
     * DOC through EBOOK are the codes getFileDocTypeByExt returns. DOC_OTHER is its fallback for
     * unknown and blank suffixes.
     */
    public static final int DOC = 1;

    public static final int XLS = 2;

    public static final int PPT = 3;

    public static final int PDF = 4;

    public static final int DOC_OTHER = 5;

    public static final int ZIP = 6;

    public static final int EBOOK = 7;

    /**
     * 备份目录该转态下正在同步
     */
    public static final int SYNC_ING = 2;

    /**
     * createDir returns these codes rather than a boolean.
     */
    public static final int SUCCESS = 0;
    public static final int FAILED = -1;

    /**
     * logback日志打印
     */
    private static final ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(FileUtils.class);

    /**
     * Read once from the user.dir system property when the class initialises. Like every path
     * field here it is a non-final static. CUMEDIR_DATA is built from DATA_NAME at the same
     * moment, so a later change to DATA_NAME does not reach CUMEDIR_DATA.
     */
    public static String FLASHPATH = System.getProperty("user.dir");

    /**
     * 上传文件父目录
     */
    public static String UPLOADPATH = File.separator + "upload" + File.separator;

    /**
     * 上传头像父目录
     */
    public static String CONTACTPATH = File.separator + "contact" + File.separator;

    /**
     * 临时目录相对地址路径
     */
    public static String TEMP_FILE_DIR = File.separator + "tempFile" + File.separator;

    /**
     * samba目录相对地址路径
     */
    public static String SAMBAPATH = File.separator + "samba";

    /**
     * 用户云盘路径
     */
    public static String DOWNLOAD = File.separator + "download" + File.separator;

    /**
     * 数据目录名
     */
    public static String DATA_NAME = "alnenex_data";

    /**
     * 数据目录
     */
    public static String CUMEDIR_DATA = File.separator + DATA_NAME;

    /**
     * 回收站目录
     */
    public static String RECYCLE = File.separator + "alnenex_data_recycle";

    /**
     * 存放用户目录目录
     */
    public static String STORE = File.separator + "store" + File.separator;

    /**
     * 回收站目录
     */
    public static String RECOVERY = File.separator + "recovery" + File.separator;

    /**
     * 普通缩略图
     */
    public static String MEDIUM_THUMB_PATH = File.separator + "medium" + File.separator;

    /**
     * 小型缩略图
     */
    public static String SMALL_THUMB_PATH = File.separator + "small" + File.separator;

    /**
     * 重名文件
     */
    public static String REPEAT_FILE_PATH = File.separator + "repeatFile" + File.separator;

    /**
     * 保险柜存放用户秘钥数据
     */
    public static String SAFETYBOX = File.separator + "safetybox" + File.separator;

    /**
     * 备份目录名
     */
    public static String BACKUP = File.separator + "backup" + File.separator;

    /**
     * 配置表
     */
    public static String CONFIG = File.separator + "config" + File.separator;

    /**
     * Like the other directory fragments, these start and end with the platform separator so they
     * can be joined between a root path and a file name.
     */
    public static String USER = File.separator + ".user" + File.separator;

    public static String PUB = File.separator + "common" + File.separator;

    /**
     * SD卡来源文件夹
     */
    public static String SDDIR = "/来自于SD卡";

    /**
     * USB卡来源文件夹
     */
    public static String USBDIR = "/来自USB存储";

    /**
     * 微信来源文件夹
     */
    public static String WX_DIR = "来自于微信";

    /**
     * 公众号文章
     */
    public static String WX_ARTICLE_DIR = "公众号文章";

    /**
     * 普通文件来源文件夹
     */
    public static String NORMALDIR = "/我的上传";

    /**
     * 云盘来源文件夹
     */
    public static String YPBDDIR = "/来自于百度网盘";

    /**
     * icloud来源文件夹
     */
    public static String ICLOUDDIR = "/来自于我的iCloud";

    /**
     * 1024*1024*1024 = 1073741824 is computed in int arithmetic, which fits below
     * Integer.MAX_VALUE, and is then widened to long. It is the 1 GB reserve in
     * hasAvailableMoveSpace and the GB divisor in FormatFileSize.
     */
    public static long GB = 1024 * 1024 * 1024;

    /**
     * 相册列表缩略图--请求最少数量
     */
    public static int pageNum = 18;

    public static int uPageNum = 9;

    /**
     * 文档分页数量
     */
    public static int pageSize = 15;

    /**
     * The ternary has type Integer, so this call resolves to getRootDir(Integer). A blank serial
     * becomes null, which selects the default disk. Any other serial is mapped to its disk key by
     * DiskInfoUtils.toOldHash.
     */
    public static String getRootDir(String diskSerialSn) {
        return getRootDir(StrUtil.isBlank(diskSerialSn) ? null : DiskInfoUtils.toOldHash(diskSerialSn));
    }

    public static String getDefaultRootDir() {
        // "" is blank, so this goes through the null-key branch and returns the default disk's
        // root.
        return getRootDir("");
    }

    /**
     * 获取硬盘根路径，未指定硬盘时取默认硬盘
     *
     * @return
     */
    public static String getRootDir(Integer diskSerialSnKey) {
        // With a null key, the root comes from the first entry of
        // DeviceFileSysService.getFileSysList() whose getIsDefault is true. At least one such
        // entry must exist, because Optional.get throws NoSuchElementException when none matches.
        // Any other key is looked up by DiskInfoUtils.getRootByDiskKey.
        String rootPath;
        if (diskSerialSnKey == null) {
            Optional<DeviceFileSysEntity> exist = DeviceFileSysService.getFileSysList().stream().filter(elem -> elem
                    .getIsDefault()).findFirst();
            rootPath = exist.get().getRootPath();
        } else {
            rootPath = DiskInfoUtils.getRootByDiskKey(diskSerialSnKey);
        }
        return rootPath;
    }

    /**
     * 如果文件夹不存在创建文件夹
     *
     * @param path 文件所在磁盘的路径
     * @return
     */
    public static boolean FileIsExists(String path) {
        // Returns true only when the path already existed. When it is absent, the directories are
        // created but false is still returned, so false covers both "just created" and "an
        // exception occurred".
        try {
            File f = new File(path);
            if (f.exists()) {
                return true;
            }
            logger.info("method:FileIsExists(): 创建目录 {}", path);
            f.mkdirs();
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * 创建文件目录
     *
     * @param path 文件所在磁盘的路径
     * @return
     */
    public static boolean initDirectory(String path) {
        // There are three cases. An absent path returns the mkdirs result. A path that exists as a
        // regular file is deleted and replaced by a directory, and returns the mkdirs result. An
        // existing directory returns true. The last condition is always true when reached, because
        // the first branch has already handled non-existence.
        boolean result = false;
        File file = new File(path);
        if (!file.exists()) {
            //文件不存在，创建文件
            result = file.mkdirs();
            logger.info("method:initDirectory(): 创建文件夹-->path:{},result:{}", path, result);
        } else if (!file.isDirectory()) {
            //不是文件夹
            file.delete();
            result = file.mkdirs();
            logger.info("method:initDirectory(): 创建文件夹-->path:{},result:{}", path, result);
        } else if (file.exists()) {
            //文件已存在
            result = true;
        }
        return result;
    }

    /**
     * The mkdirs result is ignored. Unlike initDirectory, a regular file at the path is left
     * alone, so afterwards the path may still not be a directory.
     */
    public static void initDirIfNotExist(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 创建文件目录
     */
    public static boolean initDirectory(File file) {
        // Same three-case logic as initDirectory(String), but it takes a File and logs its
        // absolute path.
        boolean result = false;
        if (!file.exists()) {
            //文件不存在，创建文件
            result = file.mkdirs();
            logger.info("method:initDirectory(): 创建文件夹-->path:{},result:{}", file.getAbsolutePath(), result);
        } else if (!file.isDirectory()) {
            //不是文件夹
            file.delete();
            result = file.mkdirs();
            logger.info("method:initDirectory(): 创建文件夹-->path:{},result:{}", file.getAbsolutePath(), result);
        } else if (file.exists()) {
            //文件已存在
            result = true;
        }
        return result;
    }

    /**
     * 创建文件目录
     *
     * @param path 目录路径
     * @return
     */
    public static int createDir(String path) {
        // A null path makes new File throw NullPointerException, which propagates to the caller.
        return createDir(new File(path));
    }

    /**
     * 创建文件目录
     *
     * @param file 目录对象
     * @return
     */
    public static int createDir(File file) {
        // An existing directory returns SUCCESS without calling mkdirs, which would return false
        // for a directory that already exists. A regular file at the path is deleted first, and
        // the result of that delete is ignored. If the delete failed, mkdirs fails and FAILED is
        // returned.
        if (file.exists()) {
            if (file.isDirectory()) {
                return SUCCESS;
            } else {
                // 存在于路径相同的文件 删除之
                file.delete();
            }
        }
        return file.mkdirs() ? SUCCESS : FAILED;
    }

    /**
     * 获取文件后缀名
     *
     * @param name
     * @return
     */
    public static String getDownLoadExtension(String name) {
        String suffix = "";
        // The extension keeps its dot, and only the last dot counts. For example, "a.tar.gz" gives
        // ".gz" and "readme" gives "". Because idx must be above 0, a name that starts with its
        // only dot, such as ".profile", also gives "".
        int idx = name.lastIndexOf(".");
        if (idx > 0) {
            suffix = name.substring(idx);
        }
        return suffix;
    }

    /**
     * 解码文件到指定目标
     *
     * @param src      源文件
     * @param target   目标地址
     * @param moveType 类型转换 加密 or 解密
     * @param lastModify
     * @return
     */
    public static boolean decoderFile(String src, String target, FileDecoderType moveType, Long lastModify, Long duration) {
        // Passes a null key, which is forwarded through encodeFileHand to the encoder.
        return decoderFile(src, target, moveType, lastModify, duration, null);
    }

    public static boolean decoderFile(String src, String target, FileDecoderType moveType, Long lastModify, Long duration, String key) {
        // The target's parent directory is created first, then encodeFileHand writes the result.
        // Any exception is logged and turned into false, so callers only see a boolean. When
        // target has no parent component, getParent is null and createDir throws inside the try,
        // which also yields false.
        long start = System.currentTimeMillis();
        try {
            File dest = new File(target);
            createDir(dest.getParent());
            encodeFileHand(new File(src), dest, moveType, lastModify, duration, key);
            long end = System.currentTimeMillis() - start;
            logger.info("method:doEncryptFileAndResetTailModel():文件加密/解密完成 {},耗时{}", target, end);
            return true;
        } catch (Exception e) {
            logger.error("method:mvFileName(): 加解密文件错误：{}", e);
            return false;
        }
    }

    /**
     * 返回文件的编码器
     *
     * @param src
     * @return
     */
    private static AbstractFileEncoder getEncoderByFileType(File src) {
        // The argument is not inspected. Every call returns a new FileHeaderEncoder, so all file
        // types, in both directions, go through the same encoder.
        return new FileHeaderEncoder();
    }

    /**
     * 根据文件后缀返回数据库文件类型
     *
     * @param name
     * @return
     */
    public static int getFileTypeByName(String name) {
        // FileNameUtil.getSuffix returns the suffix without its dot. Lowercasing lets "IMG.JPG"
        // match a "jpg" key. The maps are checked in the order image, audio, video, document, and
        // the first hit wins, so a suffix listed in two maps gets the earlier type. A blank
        // suffix, or one in no map, gives OTHER.
        String suffix = FileNameUtil.getSuffix(name);
        if (StrUtil.isNotBlank(suffix)) {
            suffix = suffix.toLowerCase();
            if (MimeUtils.getIMGMimeType().containsKey(suffix)) {
                return FileType.PIC.getType();
            }
            if (MimeUtils.getAudioMimeType().containsKey(suffix)) {
                return FileType.MUSIC.getType();
            }
            if (MimeUtils.getVideoMimeType().containsKey(suffix)) {
                return FileType.VIDEO.getType();
            }
            if (MimeUtils.getDocumentMimes().containsKey(suffix)) {
                return FileType.DOCUMENT.getType();
            }
            return FileType.OTHER.getType();
        }
        return FileType.OTHER.getType();
    }

    /**
     * 根据文件后缀 返回文件大类型
     *
     * @param fileName
     * @return
     */
    public static int getFileDocTypeByExt(String fileName) {
        // Same suffix handling as getFileTypeByName, checked in the order DOC, XLS, PPT, PDF,
        // compressed, ebook, with the first map that holds the suffix deciding the code.
        String suffix = FileNameUtil.getSuffix(fileName);
        if (StrUtil.isNotBlank(suffix)) {
            suffix = suffix.toLowerCase();
            if (MimeUtils.getDOCMimeType().containsKey(suffix)) {
                return DOC;
            }
            if (MimeUtils.getEXCELMimeType().containsKey(suffix)) {
                return XLS;
            }
            if (MimeUtils.getPPTMimeType().containsKey(suffix)) {
                return PPT;
            }
            if (MimeUtils.getPDFMimeType().containsKey(suffix)) {
                return PDF;
            }
            if (MimeUtils.getCompressMimeType().containsKey(suffix)) {
                return ZIP;
            }
            if (MimeUtils.getEbookMimeType().containsKey(suffix)) {
                return EBOOK;
            }
            return DOC_OTHER;
        }
        return DOC_OTHER;
    }

    /**
     * 将JAVA中字节换算成要给文件大小
     */
    public static String FormatFileSize(long fileS) {
        // The unit is picked by binary thresholds: 1024, 1024^2, GB (1024^3) and 1024^4. Pattern
        // "#.00" always prints two decimals. For example, 1536 gives 1536/1024 = 1.5 → "1.50KB",
        // and 512 gives "512.00B". Zero short-circuits to "0B". A negative size falls into the
        // bytes branch, so -5 gives "-5.00B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString;
        String wrongSize = "0B";
        if (fileS == 0) {
            return wrongSize;
        }
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < GB) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else if (fileS < 1099511627776L) {
            fileSizeString = df.format((double) fileS / GB) + "GB";
        } else {
            fileSizeString = df.format((double) fileS / 1099511627776L) + "TB";
        }
        return fileSizeString;
    }

    /**
     * 删除文件或文件夹
     *
     * @param path
     */
    public static boolean delQuietly(String path) {
        // Both overloads delegate to delSrcFile. A missing path counts as success, and a failed
        // delete returns false after the path has been queued for asynchronous deletion.
        return delSrcFile(new File(path));
    }

    public static boolean delQuietly(File path) {
        return delSrcFile(path);
    }

    /**
     * 删除空目录
     *
     * @param dirPath
     */
    public static void delEmptyDir(String dirPath) {
        try {
            File file = new File(dirPath);
            // Deletes only a path that is a directory and that hutool reports as having no
            // entries. A missing path is not a directory, so nothing happens. Exceptions are
            // printed and swallowed.
            if (file.isDirectory() && FileUtil.isDirEmpty(file)) {
                delSrcFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移动或复制 文件
     *
     * @param srcPath
     * @param destPath
     * @return
     */
    public static boolean moveOrCopy(String srcPath, String destPath) {
        // Blank arguments are rejected before any File is built, so new File never sees null here.
        if (StrUtil.isBlank(srcPath) || StrUtil.isBlank(destPath)) {
            logger.error("method:moveOrCopy(): srcPath:{},destPath:{}", srcPath, destPath);
            return false;
        }
        return moveOrCopy(new File(srcPath), new File(destPath));
    }

    /**
     * 移动或复制文件， 文件名不变
     *
     * @param srcFile
     */
    public static boolean moveOrCopy(File srcFile, File destFile) {
        try {
            // 原文件不存在
            if (!srcFile.exists()) {
                logger.error("method:moveOrCopy(): 原文件不存在{}", srcFile.getAbsolutePath());
                return false;
            }
            // 目标文件存在
            if (destFile.exists()) {
                logger.warn("method:moveOrCopy(): 目标文件或文件夹存在: {}，删除", destFile.getAbsolutePath());
                try {
                    org.apache.commons.io.FileUtils.forceDelete(destFile);
                } catch (IOException e) {
                    logger.error("method:moveOrCopy(): 删除已存在文件失败,path:{},ex--> {}", destFile.getAbsolutePath(), e);
                    return false;
                }
            }
            // 移动文件
            try {
                FileUtil.move(srcFile, destFile, true);
            } catch (Exception ex) {
                // 移动失败 复制 + 删除
                logger.error("method:moveOrCopy(): 移动文件失败--》{}", ex);
                // move 失败， copy文件
                org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
                logger.info("method:moveOrCopy():renameTo失败，执行 copy---> src: {}, dest:{}", srcFile.getAbsolutePath(), destFile.getAbsolutePath());
                // 复制成功后删除源文件
                FileUtils.delSrcFile(srcFile);
            }
            return true;
        } catch (Exception e) {
            logger.error("method:moveOrCopy(): 文件移动异常:{}", e.getMessage());
            return false;
        }
    }

    /**
     * 递归移动文件
     *
     * @param srcFile
     * @param destFile
     */
    public static void moveDirAndFile(File srcFile, File destFile) {
        // 参数错误
        if (srcFile == null || !srcFile.exists() || destFile == null) {
            logger.error("method:moveDirAndFile():参数错误--> src: {},dest: {}", srcFile, destFile);
            return;
        }
        // A single file replaces any existing destination and is then moved with commons-io
        // moveFile. A failure is only logged, so sibling entries still get processed. A directory
        // is created at the destination if absent, and its children are moved one by one. The
        // result is merged into an existing destination tree, and the emptied source directories
        // stay in place.
        if (srcFile.isFile()) {
            try {
                // 目标文件存在
                if (destFile.exists()) {
                    org.apache.commons.io.FileUtils.forceDelete(destFile);
                }
                // 移动文件
                org.apache.commons.io.FileUtils.moveFile(srcFile, destFile);
            } catch (IOException e) {
                // 移动失败
                logger.error("method:moveDirAndFile(): 移动文件失败--》 {}", e);
                logger.error("method:moveDirAndFile(): 文件移动异常-->src:{},dest:{},e: {}", srcFile.getAbsolutePath(), destFile.getAbsolutePath(), e);
            }
        } else {
            // 目标文件不存在则创建
            if (!destFile.exists()) {
                FileUtils.initDirectory(destFile);
            }
            String[] list = srcFile.list();
            for (String file : list) {
                File subSrcFile = new File(srcFile.getAbsolutePath() + File.separator + file);
                File subDestFile = new File(destFile.getAbsolutePath() + File.separator + file);
                // Child paths are built by joining each name onto both parents, so the recursion
                // mirrors the source tree level by level.
                moveDirAndFile(subSrcFile, subDestFile);
            }
        }
    }

    /**
     * 删除原文件
     *
     * @param srcFile
     * @return
     */
    private static boolean delSrcFile(File srcFile) {
        try {
            // 目标文件不存在，为了制定效果，返回true
            if (!srcFile.exists()) {
                return true;
            }
            org.apache.commons.io.FileUtils.forceDelete(srcFile);
            log.info("method:delSrcFile(): 删除文件: {}", srcFile.getAbsolutePath());
            return true;
        } catch (IOException e) {
            logger.error("method:moveOrCopy(): 删除原文件错误--> {}", srcFile.getAbsolutePath());
            // 删除失败，添加的 待删除任务
            AsyncFileDelManager asyncFileDelManager = IocBeanManager.ioc.get(AsyncFileDelManager.class);
            asyncFileDelManager.submitData(srcFile.getAbsolutePath());
        }
        return false;
    }

    /**
     * 处理成功添加的信息
     *
     * @param successList
     * @param fileId
     * @param oldName
     * @param newName
     */
    public static void handSuccessRes(JSONArray successList, long fileId, String oldName, String newName) {
        JSONObject msg = new JSONObject();
        msg.put("fileId", fileId);
        // Type 2 means the name is unchanged and type 1 means the file ended up under a different
        // name. "msg" always carries the new name. A null oldName throws NullPointerException.
        msg.put("type", oldName.equals(newName) ? 2 : 1);
        msg.put("msg", newName);
        successList.put(msg);
    }

    /**
     * 处理文件移动错误
     *
     * @param errorList
     * @param fileId
     */
    public static void handErrRes(JSONArray errorList, long fileId) {
        JSONObject msg = new JSONObject();
        msg.put("fileId", fileId);
        // Type 3 is the error marker shared by handErrRes, handMovingRes and handNoExistRes. The
        // message is fixed and does not give the cause.
        msg.put("type", 3);
        msg.put("msg", "文件移动错误");
        errorList.put(msg);
    }

    /**
     * 添加文件正在移动错误信息
     *
     * @param errorList
     * @param fileId
     * @return
     */
    public static boolean handMovingRes(JSONArray errorList, long fileId) {
        // Returns true only when FileStatusManager reports the file as moving and an entry was
        // appended, so the caller can skip that file.
        if (FileStatusManager.isMovingStatus(fileId)) {
            JSONObject msg = new JSONObject();
            msg.put("fileId", fileId);
            msg.put("type", 3);
            msg.put("msg", "文件正在移动");
            errorList.put(msg);
            return true;
        }
        return false;
    }

    /**
     * 处理文件不存在错误信息
     *
     * @param errorList
     * @param fileInfo
     * @return
     */
    public static boolean handNoExistRes(JSONArray errorList, FileInfoEntity fileInfo) {
        if (fileInfo == null) {
            JSONObject msg = new JSONObject();
            // 文件信息为空，无法取得文件id
            msg.put("fileId", JSONObject.NULL);
            msg.put("type", 3);
            msg.put("msg", "文件不存在");
            errorList.put(msg);
            return true;
        }
        return false;
    }

    /**
     * 加密文件
     *
     * @param destFile
     */
    public static void encodeFileHand(File srcFile, File destFile, FileDecoderType decryption, Long lastModify, Long duration) throws Exception {
        // Passes a null key, then reaches the eight-argument overload with null streams.
        encodeFileHand(srcFile, destFile, decryption, lastModify, duration, null);
    }

    /**
     * 加密文件
     *
     * @param srcFile
     * @param destFile
     * @param decryption
     * @param lastModify
     * @param duration
     * @param key
     * @throws Exception
     */
    public static void encodeFileHand(File srcFile, File destFile, FileDecoderType decryption, Long lastModify, Long duration, String key) throws Exception {
        // Both streams are passed as null, so the eight-argument overload opens its own
        // FileOutputStream on destFile.
        encodeFileHand(srcFile, destFile, decryption, null, null, lastModify, duration, key);
    }

    /**
     * 加密文件
     *
     * @param srcFile
     * @param destFile
     * @param decryption
     */
    public static void encodeFileHand(File srcFile, File destFile, FileDecoderType decryption, InputStream srcin, OutputStream os, Long lastModify, Long duration, String key) throws Exception {
        // For a single file without a supplied stream, a FileOutputStream is opened on destFile,
        // which creates or truncates it. Decryption passes srcin, which may be null, to the
        // encoder. Encryption passes lastModify and duration instead. A FileDecoderType that is
        // neither value writes nothing, though the destination file has already been created
        // empty.
        if (srcFile.isFile()) {
            if (os == null) {
                os = new FileOutputStream(destFile);
            }
            if (decryption == FileDecoderType.DECRYPTION) {
                getEncoderByFileType(srcFile).executeDecrypt(srcFile, srcin, os, key);
            } else if (decryption == FileDecoderType.ENCRYPTION) {
                getEncoderByFileType(srcFile).executeEncrypt(srcFile, os, lastModify, duration, key);
            }
        } else {
            // For a directory, the target is created and every child is processed recursively.
            // Each child is processed with the mode, timestamps and key that were passed in.
            for (File file : srcFile.listFiles()) {
                // Calling this for each child is harmless after the first success, because an
                // existing directory returns SUCCESS. An empty source directory never enters the
                // loop, so it gets no destination directory. The recursion uses the six-argument
                // overload, so each child opens its own output stream, and srcin or os from the
                // caller are not passed down.
                createDir(destFile);
                String subDestFile = destFile.getAbsolutePath() + File.separator + file.getName();
                encodeFileHand(file, new File(subDestFile), decryption, lastModify, duration, key);
            }
        }
    }

    /**
     * 对比磁盘可用容量和待复制空间 是否够
     *
     * @param destParentDir 目标目录
     * @param fileSize      文件大小
     * @return
     */
    public static boolean hasAvailableMoveSpace(String destParentDir, Long fileSize) {
        // One GB is kept free on top of the file size. For example, with 5 GB available and a 3 GB
        // file, 5 − 1 − 3 = 1 GB ≥ 0, so the move is allowed. With a 4.5 GB file the result is
        // −0.5 GB, so it is refused. A null fileSize throws NullPointerException when unboxed.
        long available = DiskInfoUtils.getDiskFreeCapacityUp(destParentDir);
        logger.info(destParentDir + "磁盘空间：" + available);
        // 预留1GB空间
        return (available - GB - fileSize) >= 0;
    }

    public static List<Path> sortFiles(File dir, boolean onlyFolder) {
        long s1 = System.currentTimeMillis();
        // The directory stream is drained into a list and closed before sorting, so the sort works
        // on a snapshot. An IOException, including one thrown for a path that is not a directory,
        // is printed and turned into an empty list. With onlyFolder set, the filter keeps only
        // entries whose isDirectory is true.
        try {
            DirectoryStream<Path> dirStream = null;
            if (onlyFolder) {
                dirStream = Files.newDirectoryStream(Paths.get(dir.getAbsolutePath()), new DirectoryStream.Filter<Path>() {
                    @Override
                    public boolean accept(Path entry) throws IOException {
                        return entry.toFile().isDirectory();
                    }
                });
            } else {
                dirStream = Files.newDirectoryStream(Paths.get(dir.getAbsolutePath()));
            }
            ArrayList<Path> arrayList = Lists.newArrayList(dirStream);
            dirStream.close();
            long s2 = System.currentTimeMillis();
            logger.info("时间s2:" + (s2 - s1));
            // lastModified is read from disk on every comparison, not once per entry. As an
            // example, folders changed at times 200 and 100 and files changed at 50 and 300 are
            // ordered as folder 200, folder 100, file 50, file 300.
            Collections.sort(arrayList, new Comparator<Path>() {
                @Override
                public int compare(Path f1, Path f2) {
                    File A = f1.toFile();
                    File B = f2.toFile();

                    // Directories always come before files. Directories are ordered newest first
                    // and files oldest first. When two timestamps are equal the comparator
                    // returns 0.
                    if (A.isDirectory() && B.isDirectory()) {
                        return Long.compare(B.lastModified(), A.lastModified());
                    } else if (A.isDirectory() && B.isFile()) {
                        return -1;
                    } else if (A.isFile() && B.isDirectory()) {
                        return 1;
                    } else {
                        return Long.compare(A.lastModified(), B.lastModified());
                    }


                }
            });
            long s3 = System.currentTimeMillis();
            logger.info("时间s2:" + (s3 - s2));
            return arrayList;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static boolean nioCopy(File src, File dest) {
        try {
            // A null key turns off the cancellation checks in the stream overload.
            return nioCopy(src, dest, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean nioCopy(File src, File dest, String key) {
        try {
            // Missing parent directories of dest are created first. Both streams are opened here,
            // and the stream overload closes them in its finally block. An exception while opening
            // them is printed and yields false.
            File parentFile = dest.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            FileInputStream inputStream = new FileInputStream(src);
            FileOutputStream outputStream = new FileOutputStream(dest);
            return nioCopy(inputStream, outputStream, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean nioCopy(FileInputStream inputStream, FileOutputStream outputStream, String key) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = inputStream.getChannel();
            outChannel = outputStream.getChannel();
            // The size is read once, so bytes appended to the source during the copy are not
            // copied. An empty source skips the loop and returns true.
            long size = inChannel.size();
            long left = size;
            while (left > 0) {
                logger.info("method:nioCopy2(): position:{},left:{}", size - left, left);
                // The key is checked before and after every transfer. If
                // CopyFileService.removeHashSet holds the key, the key is removed and an
                // IOException is thrown. The catch below turns that into false.
                if (key != null) {
                    if (CopyFileService.removeHashSet.contains(key)) {
                        logger.info("取消传输，自动中断" + key);
                        CopyFileService.removeHashSet.remove(key);
                        throw new IOException("取消传输，自动中断");
                    }
                }
                // transferTo may move fewer bytes than requested, so the loop resumes at size −
                // left. For example, with a 10 MB file and a first call that moves 8 MB, left
                // becomes 2 MB and the next call starts at offset 8 MB.
                left -= inChannel.transferTo(size - left, left, outChannel);
                if (key != null) {
                    if (CopyFileService.removeHashSet.contains(key)) {
                        logger.info("取消传输，自动中断" + key);
                        CopyFileService.removeHashSet.remove(key);
                        throw new IOException("取消传输，自动中断");
                    }
                }
            }
            logger.info("method:nioCopy(): copy success");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both channels and both streams are closed whatever the outcome. The key is also
            // dropped from removeHashSet, so a cancel request for this key does not outlive this
            // copy.
            IoUtil.close(inChannel);
            IoUtil.close(outChannel);
            IoUtil.close(inputStream);
            IoUtil.close(outputStream);
            if (key != null) {
                if (CopyFileService.removeHashSet.contains(key)) {
                    CopyFileService.removeHashSet.remove(key);
                }
            }
        }
    }

    /**
     * Windows下隐藏文件
     *
     * @param filePath
     */
    public static void hideFile(String filePath) {
        // Only runs on Windows, as reported by hutool's OsInfo. There it sets the hidden attribute
        // with the attrib command through ShellUtils. On any other OS the call does nothing.
        OsInfo osInfo = SystemUtil.getOsInfo();
        if (osInfo.isWindows()) {
            //隐藏文件
            String command = "attrib " + filePath + " +h";
            ShellUtils.execWinCommand(command);
        }
    }

    public static Date getPicOriDate(Directory exif, int tagType) {
        // A Date value is returned as is. A String or StringValue is parsed. A missing tag or any
        // other value type gives null.
        Object o = exif.getObject(tagType);
        if (o instanceof Date) {
            return (Date) o;
        }
        Date date = null;
        if (o instanceof String || o instanceof StringValue) {
            String[] datePatterns = new String[]{"yyyy:MM:dd HH:mm:ss", "yyyy:MM:dd HH:mm", "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd HH:mm", "yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm","yyyy-MM-dd'T'HH:mm:ss","yyyy-MM-dd'T'HH:mm","yyyy-MM-dd", "yyyy-MM", "yyyyMMdd", "yyyy"};
            // 去掉秒后面的小数部分再解析
            String dateString = o.toString();
            // Fractional seconds after a time are removed before parsing, so "10:11:12.345"
            // becomes "10:11:12". Without this step the parse keeps only the prefix and silently
            // drops the fraction.
            Pattern subsecondPattern = Pattern.compile("(\\d\\d:\\d\\d:\\d\\d)(\\.\\d+)");
            Matcher subsecondMatcher = subsecondPattern.matcher(dateString);
            if (subsecondMatcher.find()) {
                dateString = subsecondMatcher.replaceAll("$1");
            }
            // Patterns are tried in order and the first that parses wins. DateFormat.parse accepts
            // a matching prefix and ignores trailing text, so the longer patterns come first to
            // keep the time fields. Each attempt creates a new lenient SimpleDateFormat in the
            // default time zone. If no pattern fits, date stays null.
            for (String datePattern : datePatterns) {
                try {
                    DateFormat parser = new SimpleDateFormat(datePattern);
                    date = parser.parse(dateString);
                    break;
                } catch (ParseException e) {
                    continue;
                }
            }
        }
        return date;
    }

}
