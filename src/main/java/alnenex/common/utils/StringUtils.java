/*
 * String and path helpers built on Hutool: blank checks, path and extension comparison, and
 * turning a comma-separated date range into epoch-millisecond bounds.
 */
package alnenex.common.utils;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.util.List;

public class StringUtils {

    /**
     * null、空白、"null"、"undefined" 均视为空
     */
    public static boolean isNullAndEmptyStr(String str) {
        return StrUtil.isBlankOrUndefined(str);
    }

    /**
     * 两个路径是否指向同一位置(忽略结尾分隔符)
     */
    public static boolean isSamePath(String path1, String path2) {
        // Blank paths are rejected before any File is built, so two empty paths are never reported
        // as equal.
        if (StrUtil.isBlank(path1) || StrUtil.isBlank(path2)) {
            return false;
        }
        return FileUtil.pathEquals(new File(path1), new File(path2));
    }

    /**
     * 文件扩展名(不含点)是否为ext，忽略大小写
     */
    public static boolean equalFileExtension(String fileName, String ext) {
        return StrUtil.equalsIgnoreCase(FileNameUtil.getSuffix(fileName), ext);
    }

    /**
     * "开始日期,结束日期"(只给一个日期则为当天) → [当天开始毫秒, 结束日期当天结束毫秒]，空串时两个元素均为null
     */
    public static String[] getDateRange(String range) {
        String[] result = new String[2];
        List<String> dates = StrUtil.splitTrim(range, ',');
        // With one date, both bounds come from it. With three or more, only the first and last are
        // used: A,B,C gives the start of A and the end of C.
        if (!dates.isEmpty()) {
            result[0] = String.valueOf(DateUtil.beginOfDay(DateUtil.parse(dates.get(0))).getTime());
            result[1] = String.valueOf(DateUtil.endOfDay(DateUtil.parse(dates.get(dates.size() - 1))).getTime());
        }
        return result;
    }
}
