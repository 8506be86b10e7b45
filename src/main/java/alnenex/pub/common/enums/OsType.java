/*
 * Identifies an operating system by int code and detects the host system through OsInfoUtils. It
 * also chooses path separators according to a target system's code.
 */
package alnenex.pub.common.enums;

import alnenex.common.utils.OsInfoUtils;

import java.util.Arrays;
import java.util.Optional;

public enum OsType {
    WIN(1),
    LINUX(2),
    MAC(3);

    int type;

    OsType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }


    public void setType(int type) {
        this.type = type;
    }

    public static OsType getByVal(int step) {
        // Scans the constants in declaration order. A code outside 1 to 3 returns null instead of
        // throwing.
        Optional<OsType> optional = Arrays.stream(OsType.values()).filter(p -> p.getType() == step).findFirst();
        if (optional.isPresent()) {
            return optional.get();
        }
        return null;
    }


    public static OsType getOs() {
        // Windows is checked first and then either macOS variant. Any other host is treated as
        // Linux.
        if (OsInfoUtils.isWindows()) {
            return OsType.WIN;
        } else if (OsInfoUtils.isMacOS() || OsInfoUtils.isMacOSX()) {
            return OsType.MAC;
        } else {
            // 默认返回Linux
            return OsType.LINUX;
        }
    }

    // 源目标在/根路径下，表示磁盘或者SMB下目标拷贝到云端，windows才需要改\为/，其他系统不需要
    public static String getTargetSep(Integer targerOsType) {
        // A null target code counts as Windows and yields a single backslash. LINUX (2) and MAC
        // (3) yield /.
        return (targerOsType == null || targerOsType == OsType.WIN.getType() ) ?
                "\\" : "/";
    }

    public static String getSourceSep(Integer targerOsType) {
        // Makes the same choice as getTargetSep, but the Windows form is two backslash characters,
        // which is how one backslash is written in a regular expression. For example, null or 1
        // gives the doubled form.
        return (targerOsType == null || targerOsType == OsType.WIN.getType()  ) ?
                "\\\\" : "/";
    }


    public static boolean isEquals(int osType) {
        // The host system is detected again on every call. The result is true only for the host's
        // own code, for example 2 on a Linux host.
        if (osType == OsType.getOs().getType()) {
            return true;
        } else {
            return false;
        }
    }
}
