// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.rtc.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FileSpiteUtils {
    /** Bytes [start, end) of the file; shorter if the file ends first. */
    public static byte[] getByte(RandomAccessFile raf, long start, long end) throws IOException {
        byte[] buf = new byte[(int) (end - start)];
        raf.seek(start);
        int n = 0;
        int r;
        while (n < buf.length && (r = raf.read(buf, n, buf.length - n)) > 0) {
            n += r;
        }
        return n == buf.length ? buf : Arrays.copyOf(buf, n);
    }
}
