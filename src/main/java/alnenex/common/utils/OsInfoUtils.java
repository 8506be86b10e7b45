package alnenex.common.utils;

import cn.hutool.system.SystemUtil;

/**
 * 操作系统判断
 */
public class OsInfoUtils {

    public static boolean isWindows() {
        return SystemUtil.getOsInfo().isWindows();
    }

    public static boolean isWindows10() {
        return SystemUtil.getOsInfo().isWindows10();
    }

    public static boolean isLinux() {
        return SystemUtil.getOsInfo().isLinux();
    }

    public static boolean isMacOS() {
        return SystemUtil.getOsInfo().isMac();
    }

    public static boolean isMacOSX() {
        return SystemUtil.getOsInfo().isMacOsX();
    }
}
