/*
 * Builds unique physical paths for stored files and folders under a user's store root or the pub
 * root. Each path is spread over two random levels from 1 to 256 and ends in a name made of the
 * timestamp plus six random digits. File names also get FileUtils.FILE_NAME_SURF. A name is
 * redrawn while a file or folder with that name already exists on disk, so it is unique only at
 * the moment it is checked.
 */
package alnenex.pub.modules.files.common;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.text.StrBuilder;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;

import java.io.File;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class StorageFileUtils {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(StorageFileUtils.class);

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    /**
     * An oriTime with fewer digits than this, such as a 10-digit seconds value, is replaced with
     * the current millisecond time.
     */
    int TIMESTAMP_LENGTH = 13;

    /**
     *
     * 传入原始日期值，生成文件存储路径
     * @param userId 用户id
     * @param oriTime 传入文件原始日期 做为文件原时间
     *
     * @return 文件存储路径
     */
    public String getStoragePath(Integer diskKey, Long userId, Long oriTime) {
        if (oriTime == null || oriTime.toString().length() < TIMESTAMP_LENGTH) {
            oriTime = System.currentTimeMillis();
        }
        // Hutool's upper bound is exclusive, so each level is 1 to 256. That gives 65,536 possible
        // leaf folders, for example userRoot/37/201/.
        int level_1 = RandomUtil.randomInt(1, 257);
        int level_2 = RandomUtil.randomInt(1, 257);
        StrBuilder sbPath = new StrBuilder();
        String userStoreRootPath = dirFileInfoUtils.getUserStoreRootPath(userId, diskKey);
        sbPath.append(userStoreRootPath).append(File.separator).append(level_1).append(File.separator).append(level_2);
        // The name is checked against the chosen leaf folder, so the random draw repeats only on a
        // real clash there.
        String fileName = genFileName(oriTime, sbPath.toString());
        sbPath.append(File.separator).append(fileName);
        return sbPath.toString();
    }

    /**
     *
     * 传入原始日期值，生成文件存储路径
     * @param userId 用户id
     * @param oriTime 传入文件原始日期 做为文件原时间
     *
     * @return 文件存储路径
     */
    public String getStoragePath(String diskSerial, Long userId, Long oriTime) {
        if (StrUtil.isBlank(diskSerial)) {
            // A blank serial falls back to the default disk; the serial is then converted to the
            // integer key the other overload expects.
            diskSerial = DiskInfoUtils.getDefaultDiskSerial();
        }
        return getStoragePath(DiskInfoUtils.toOldHash(diskSerial), userId, oriTime);
    }

    /**
     * 根据原文件日期文件名以及文件存放路径 生成一个唯一的文件名
     *
     * @param oriTime 文件原始日期时间戳（做为文件名）
     * @param path    文件存放路径
     */
    private String genFileName(Long oriTime, String path) {
        // The name is the 13-digit time followed by 6 random digits, then the suffix. For example,
        // time T gives "T042917" plus FILE_NAME_SURF.
        String fileName = oriTime + RandomUtil.randomNumbers(6).concat(FileUtils.FILE_NAME_SURF);
        String filePath = path.concat(File.separator).concat(fileName);
        // Recursion repeats with a new random part until the name is free.
        if (new File(filePath).exists()) {
            return genFileName(oriTime, path);
        }
        return fileName;
    }

    /**
     * 根据原文件日期以及存放路径 生成一个唯一的文件夹名
     *
     * @param oriTime 文件原始日期时间戳（做为文件夹名）
     * @param path    文件夹存放路径
     */
    private String genDirName(Long oriTime, String path) {
        // Same scheme as genFileName without the suffix, so folder names are pure digits.
        String fileName = oriTime + RandomUtil.randomNumbers(6);
        String filePath = path.concat(File.separator).concat(fileName);
        if (new File(filePath).exists()) {
            return genDirName(oriTime, path);
        }
        return fileName;
    }

    /**
     *
     * 传入原始日期值，生成文件夹存储路径
     * @param userId 用户id
     *
     * @return 文件目录
     */
    public String getStorageDirPath(Integer diskKey, Long userId, Long oriTime) {
        if (oriTime == null || oriTime.toString().length() < TIMESTAMP_LENGTH) {
            oriTime = System.currentTimeMillis();
        }
        int level_1 = RandomUtil.randomInt(1, 257);
        int level_2 = RandomUtil.randomInt(1, 257);
        StrBuilder sbPath = new StrBuilder();
        String userStoreRootPath = dirFileInfoUtils.getUserStoreRootPath(userId, diskKey);
        sbPath.append(userStoreRootPath).append(File.separator).append(level_1).append(File.separator).append(level_2);
        String fileName = genDirName(oriTime, sbPath.toString());
        sbPath.append(File.separator).append(fileName);
        return sbPath.toString();
    }


    /**
     * 获取 pub 中文件夹存放物理路径
     * @return 绝对地址
     */
    public String getPubStorageDirPath(Integer diskKey, long oriTime) {
        // Unlike the other builders, this one does not replace short timestamps, and the primitive
        // long rules out null.
        int level_1 = RandomUtil.randomInt(1, 257);
        int level_2 = RandomUtil.randomInt(1, 257);
        StrBuilder sbPath = new StrBuilder();
        String pubRootPath = dirFileInfoUtils.getPubRootPath(diskKey);
        // The first level is appended straight to the pub root with no separator, so the pub root
        // path supplies the boundary.
        sbPath.append(pubRootPath).append(level_1).append(File.separator).append(level_2);
        String fileName = genDirName(oriTime, sbPath.toString());
        sbPath.append(File.separator).append(fileName);
        return sbPath.toString();
    }

    public String getPubStoragePath(Integer diskKey, Long oriTime) {
        if (oriTime == null || oriTime.toString().length() < TIMESTAMP_LENGTH) {
            oriTime = System.currentTimeMillis();
        }
        int level_1 = RandomUtil.randomInt(1, 257);
        int level_2 = RandomUtil.randomInt(1, 257);
        StrBuilder sbPath = new StrBuilder();
        String userStoreRootPath = dirFileInfoUtils.getPubRootPath(diskKey);
        // Same layout as getPubStorageDirPath, but it makes a file name and normalises short or
        // null times first.
        sbPath.append(userStoreRootPath).append(level_1).append(File.separator).append(level_2);
        String fileName = genFileName(oriTime, sbPath.toString());
        sbPath.append(File.separator).append(fileName);
        return sbPath.toString();
    }




}
