// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.dcsgo.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
