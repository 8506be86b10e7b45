/*
 * Formats epoch milliseconds as day or month strings in the JVM's default time zone, so the same
 * instant can fall on different days under different zone settings.
 */
package alnenex.common.utils;

import cn.hutool.core.date.DateUtil;

/**
 * 日期格式化
 */
public class DateUtils {

    /**
     * 统计用的日期(天)：yyyy-MM-dd
     */
    public static String formatDate(long millis) {
        return DateUtil.formatDate(DateUtil.date(millis));
    }

    /**
     * 备份目录下的月份目录名：yyyy-MM
     */
    public static String formatMonth(Long dateTaken) {
        return DateUtil.format(DateUtil.date(dateTaken), "yyyy-MM");
    }
}
