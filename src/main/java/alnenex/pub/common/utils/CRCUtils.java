/*
 * Computes CRC64 checksums of files and returns them as unsigned decimal strings. The plain
 * variant streams the whole file. The encrypted variant uses TailModelService to look for a tail
 * record and, when one exists, rebuilds the checksum of the original content. Both variants log
 * failures instead of throwing.
 */
package alnenex.pub.common.utils;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;

import alnenex.common.utils.CRC64;
import alnenex.pub.decoder.model.TailModel;
import alnenex.pub.decoder.service.TailModelService;
import alnenex.pub.decoder.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.slf4j.LoggerFactory;

public class CRCUtils {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(CRCUtils.class);

    /**
     * 计算出文件对应的CRC64的值
     *
     * @return
     */
    public static String checksumBufferedInputStreamBy64(String filepath) {
        // Wraps the path in a File and leaves the work to the File overload.
        return checksumBufferedInputStreamBy64(new File(filepath));
    }

    /**
     * 计算出文件对应的CRC64的值
     *
     * @param file
     * @return
     */
    public static String checksumBufferedInputStreamBy64(File file) {
        CRC64 crc = new CRC64();
        InputStream inputStream = null;
        try {
            // Reads the file in 8192-byte chunks, and each chunk updates the running CRC.
            inputStream = new BufferedInputStream(new FileInputStream(file));
            byte[] bytes = new byte[8192];
            int cnt;
            while ((cnt = inputStream.read(bytes)) != -1) {
                //一次读取字节流数不一定等于bytes数组长度，因此需要加上偏移量0以及cnt长度进行计算
                crc.update(bytes, 0, cnt);
            }
        } catch (Exception e) {
            // On any failure, including a missing file, the error is logged and the CRC of
            // whatever was read so far is returned instead of an exception.
            logger.error("文件CRC校验值获取失败", e);
        } finally {
            IoUtil.close(inputStream);
        }
        // The value is printed unsigned, so a result with the top bit set appears as a large
        // positive number, up to 18446744073709551615.
        return Long.toUnsignedString(crc.getValue());
    }


    /**
     * 计算出被cumebox加密后的文件对应的CRC64的值
     *
     * @return
     */
    public static String checksumEncrpBufferedInputStreamBy64(File encryptFile) {
        // This reproduces the CRC of the original file. The length comes from the tail's recorded
        // original size, and the first 4 bytes come from head4. Any failure is logged, and the
        // CRC of the bytes processed so far is returned.
        CRC64 crc = new CRC64();
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(encryptFile, "r");
            byte[] buffer = new byte[8192];
            Long start = 0L;
            Long end = encryptFile.length();
            TailModel model = null;
            // Without a tail, the whole file length is checksummed and no bytes are replaced.
            boolean existsTail = TailModelService.existsTailModel(raf);
            if (existsTail) {
                model = TailModelService.getExistsTailModelInfo(raf);
                // 如果有就看decode的后的原文件长度模式
                end = ByteUtil.bytesToLong(model.getOriginTextSize8());
            }
            // 正常计算crc值
            raf.seek(start);
            Long subLength = end - start;
            int nRead = 0;
            Long total = 0L;
            boolean isFirst = true;
            // Stops at end of file or once total reaches subLength, the length being checksummed.
            while ((nRead = raf.read(buffer)) != -1 && total < subLength) {
                total += nRead;
                // Only on the first chunk (start is 0), the chunk's first four bytes are dropped
                // and head4 is put in their place, so the chunk becomes head4 followed by
                // buffer[4..nRead).
                if (model != null && start < 4 && isFirst) {
                    byte[] pre = ArrayUtil.sub(model.getHead4(),
                            start.intValue(), 4);
                    byte[] subf = ArrayUtil.sub(buffer,
                            4 - start.intValue(),
                            nRead);
                    buffer = ArrayUtil.addAll(pre, subf);
                    isFirst = false;
                }
                if (total >= subLength) {
                    // Trims the last chunk to the bytes that lie inside the length. Example: with
                    // subLength 10000 and 8192-byte reads, total is 16384 after the second read,
                    // so remain = 8192 - 6384 = 1808.
                    int remain = (int) (nRead - (total - subLength));
                    buffer = ArrayUtil.sub(buffer, 0, remain);
                }
                crc.update(buffer, 0, buffer.length);
            }
        } catch (Exception e) {
            logger.error("文件CRC校验值获取失败", e);
        } finally {
            IoUtil.close(raf);
        }
        return Long.toUnsignedString(crc.getValue());
    }
}
