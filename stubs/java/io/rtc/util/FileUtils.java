// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.rtc.util;

import cn.hutool.crypto.digest.DigestUtil;

import java.io.File;

public class FileUtils {
    /** Lower-case hex MD5 of the file's bytes. */
    public static String getFileMD5ToString(File file) {
        return DigestUtil.md5Hex(file);
    }
}
