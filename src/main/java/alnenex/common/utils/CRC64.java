/*
 * Table-driven 64-bit CRC that works wherever a java.util.zip.Checksum is expected: feed bytes
 * through update, then read getValue.
 */
package alnenex.common.utils;

import java.util.zip.Checksum;

/**
 * CRC-64/XZ(ECMA-182多项式，反射，初值与结果异或值均为全1)
 */
public class CRC64 implements Checksum {

    private static final long[] TABLE = new long[256];

    static {
        for (int i = 0; i < 256; i++) {
            long crc = i;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
            TABLE[i] = crc;
        }
    }

    private long crc = -1L;

    @Override
    public void update(int b) {
        // Only the low 8 bits of crc ^ b pick the table entry. A sign-extended negative byte from
        // update(byte[]) therefore lands on the same entry as its unsigned value.
        crc = TABLE[(int) ((crc ^ b) & 0xFF)] ^ (crc >>> 8);
    }

    @Override
    public void update(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            update(b[i]);
        }
    }

    @Override
    public long getValue() {
        return ~crc;
    }

    @Override
    public void reset() {
        crc = -1L;
    }
}
