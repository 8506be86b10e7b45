/*
 * Reads and writes the 36-byte trailer that marks an encrypted file. readTail accepts a trailer
 * only when its marker matches and its recorded original length equals the file length minus 36. A
 * plain file that merely ends with the marker bytes is therefore still treated as unencrypted.
 */
package alnenex.pub.decoder.service;

import alnenex.pub.decoder.model.TailModel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 加密文件格式：[原文件内容(前4字节按位取反)][尾部36字节]
 * 尾部：head4(4) | 原文件长度(8) | lastModify(8) | duration(8) | 标志 "ALNXTAIL"(8)，数值均为大端
 */
public class TailModelService {
    private static final byte[] MARKER = "ALNXTAIL".getBytes(StandardCharsets.US_ASCII);
    private static final int TAIL_LENGTH = 36;

    /**
     * 文件末尾是否带有尾部信息（即已加密）。会移动文件指针
     */
    public static boolean existsTailModel(RandomAccessFile raf) throws IOException {
        return readTail(raf) != null;
    }

    /**
     * 读取尾部信息，无尾部时返回null。会移动文件指针
     */
    public static TailModel getExistsTailModelInfo(RandomAccessFile raf) throws IOException {
        byte[] tail = readTail(raf);
        if (tail == null) {
            return null;
        }
        TailModel model = new TailModel();
        model.setHead4(Arrays.copyOfRange(tail, 0, 4));
        model.setOriginTextSize8(Arrays.copyOfRange(tail, 4, 12));
        // The buffer starts at offset 12, so the two longs come from bytes 12-19 and 20-27.
        ByteBuffer bb = ByteBuffer.wrap(tail, 12, 16);
        model.setLastModify(bb.getLong());
        model.setDuration(bb.getLong());
        return model;
    }

    /** 标志正确且记录的原长度等于 文件长度-尾部长度 时返回尾部字节 */
    private static byte[] readTail(RandomAccessFile raf) throws IOException {
        long len = raf.length();
        // Needs at least 40 bytes: a 36-byte tail plus the 4-byte minimum original, since shorter
        // files are never encrypted.
        if (len < TAIL_LENGTH + 4) {
            return null;
        }
        byte[] tail = new byte[TAIL_LENGTH];
        raf.seek(len - TAIL_LENGTH);
        raf.readFully(tail);
        // Example: a 100-byte file encrypts to 136 bytes. The tail starts at offset 100 and its
        // length field must read 100.
        boolean ok = Arrays.equals(Arrays.copyOfRange(tail, TAIL_LENGTH - 8, TAIL_LENGTH), MARKER)
                && ByteBuffer.wrap(tail, 4, 8).getLong() == len - TAIL_LENGTH;
        return ok ? tail : null;
    }

    /**
     * 生成尾部字节
     */
    public static byte[] toBytes(byte[] head4, long originSize, Long lastModify, Long duration) {
        // Null times are stored as -1. ByteBuffer writes big-endian, which matches readTail and
        // ByteUtil.
        return ByteBuffer.allocate(TAIL_LENGTH).put(head4, 0, 4).putLong(originSize)
                .putLong(lastModify == null ? -1 : lastModify).putLong(duration == null ? -1 : duration)
                .put(MARKER).array();
    }
}
