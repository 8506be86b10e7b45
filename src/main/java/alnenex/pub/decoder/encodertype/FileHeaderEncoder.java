/*
 * Encrypts by inverting the first four bytes and appending the tail built by TailModelService.
 * Decrypts by reading that tail and restoring the original bytes. Both directions stream through
 * copy and close os when done.
 */
package alnenex.pub.decoder.encodertype;

import alnenex.pub.decoder.model.TailModel;
import alnenex.pub.decoder.service.TailModelService;
import alnenex.pub.decoder.util.ByteUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 文件头编码器：加密时前4字节按位取反并追加尾部，解密时按尾部还原；无尾部的文件原样复制。
 * 小于4字节的文件不加密。srcIn 不使用（需随机读取尾部）
 */
public class FileHeaderEncoder extends AbstractFileEncoder {

    @Override
    public void executeDecrypt(File src, InputStream srcIn, OutputStream os, String key) throws Exception {
        try (os; RandomAccessFile raf = new RandomAccessFile(src, "r")) {
            TailModel model = TailModelService.getExistsTailModelInfo(raf);
            // Reading the tail moves the file pointer to the end, so it must return to 0 before
            // copying.
            raf.seek(0);
            if (model == null) {
                copy(raf, raf.length(), null, null, os, key);
            } else {
                // Copies only the original length, dropping the 36-byte tail, and writes the saved
                // head bytes back in place.
                copy(raf, ByteUtil.bytesToLong(model.getOriginTextSize8()), model.getHead4(), null, os, key);
            }
        }
    }

    @Override
    public void executeEncrypt(File src, OutputStream os, Long lastModify, Long duration, String key) throws Exception {
        try (os; RandomAccessFile raf = new RandomAccessFile(src, "r")) {
            long length = raf.length();
            if (length < 4) {
                copy(raf, length, null, null, os, key);
                return;
            }
            byte[] head4 = new byte[4];
            raf.readFully(head4);
            // readFully advanced four bytes. Rewinding lets copy emit the whole file with the
            // inverted head in place.
            raf.seek(0);
            byte[] altered = new byte[4];
            for (int i = 0; i < 4; i++) {
                altered[i] = (byte) ~head4[i];
            }
            copy(raf, length, altered, TailModelService.toBytes(head4, length, lastModify, duration), os, key);
        }
    }
}
