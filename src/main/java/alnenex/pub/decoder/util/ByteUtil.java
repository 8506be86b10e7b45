/*
 * Big-endian byte conversion. bytesToLong reads the first eight bytes and throws if fewer exist.
 */
package alnenex.pub.decoder.util;

import java.nio.ByteBuffer;

public class ByteUtil {

    /** 8字节大端 → long */
    public static long bytesToLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }
}
