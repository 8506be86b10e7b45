/*
 * Base for reversible file transforms. Subclasses implement encryption and decryption and use copy
 * to stream bytes from a RandomAccessFile, optionally overwriting the first four bytes and
 * appending a trailer. Cancellation is cooperative: a transfer key placed in
 * CopyFileService.removeHashSet makes the next check throw.
 */
package alnenex.pub.decoder.encodertype;

import alnenex.pub.modules.files.service.CopyFileService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件编码器：加密(写入尾部) / 解密(还原原文件)。实现类须在结束时关闭 os
 */
public abstract class AbstractFileEncoder {
    private static final Logger logger = LoggerFactory.getLogger(AbstractFileEncoder.class);

    public abstract void executeDecrypt(File src, InputStream srcIn, OutputStream os, String key) throws Exception;

    public abstract void executeEncrypt(File src, OutputStream os, Long lastModify, Long duration, String key) throws Exception;

    /**
     * 从 raf 当前位置复制 length 个字节到 os，前4个字节以 head4 替换（head4 为 null 时不替换），
     * 最后写入 tail（可为 null）。key 非空时每块前后检查复制任务是否被取消
     */
    protected void copy(RandomAccessFile raf, long length, byte[] head4, byte[] tail, OutputStream os, String key) throws IOException {
        try {
            // Reads in 1 MiB chunks; for example, a length of 2.5 MiB takes three reads, the last
            // of 0.5 MiB.
            byte[] buf = new byte[1024 * 1024];
            long left = length;
            boolean first = true;
            while (left > 0) {
                checkCancel(key);
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                // Running out of data before length bytes is an error, so a truncated source never
                // silently produces a short output.
                if (n < 0) {
                    throw new IOException("文件长度不足");
                }
                if (first && head4 != null) {
                    // Only the first chunk is patched. If it holds fewer than 4 bytes, only those
                    // bytes are replaced.
                    System.arraycopy(head4, 0, buf, 0, Math.min(4, n));
                }
                first = false;
                os.write(buf, 0, n);
                left -= n;
                checkCancel(key);
            }
            if (tail != null) {
                os.write(tail);
            }
            os.flush();
        } finally {
            if (key != null) {
                // The key is removed on every exit, so a cancel request left from this transfer
                // cannot abort a later one with the same key.
                CopyFileService.removeHashSet.remove(key);
            }
        }
    }

    private void checkCancel(String key) throws IOException {
        // remove returns true only if the key was present, so the cancel flag is consumed by the
        // check that sees it.
        if (key != null && CopyFileService.removeHashSet.remove(key)) {
            logger.info("取消传输，自动中断" + key);
            throw new IOException("取消传输，自动中断");
        }
    }
}
