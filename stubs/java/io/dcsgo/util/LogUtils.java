// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.dcsgo.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
    private static final Logger log = LoggerFactory.getLogger("io.dcsgo");

    public static void d(String msg) {
        log.debug(msg);
    }

    public static void e(String msg) {
        log.error(msg);
    }
}
