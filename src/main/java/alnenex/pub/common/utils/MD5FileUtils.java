package alnenex.pub.common.utils;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SecureUtil;

import alnenex.pub.decoder.model.TailModel;
import alnenex.pub.decoder.service.TailModelService;
import alnenex.pub.decoder.util.ByteUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

import lombok.extern.slf4j.Slf4j;

/**
 * 文件MD5(小写hex)
 */
@Slf4j
public class MD5FileUtils {

    /**
     * 存储文件(可能带尾部信息)对应原文件的MD5：读取到尾部记录的原文件长度为止，前4字节还原为head4，
     * 与CRCUtils.checksumEncrpBufferedInputStreamBy64的读取方式相同。失败返回null
     */
    public static String getEncryptFileMd5(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            long remain = raf.length();
            byte[] head4 = null;
            if (TailModelService.existsTailModel(raf)) {
                TailModel model = TailModelService.getExistsTailModelInfo(raf);
                remain = ByteUtil.bytesToLong(model.getOriginTextSize8());
                head4 = model.getHead4();
            }
            raf.seek(0);
            byte[] buffer = new byte[8192];
            int nRead;
            while (remain > 0 && (nRead = raf.read(buffer, 0, (int) Math.min(buffer.length, remain))) != -1) {
                if (head4 != null) {
                    System.arraycopy(head4, 0, buffer, 0, Math.min(head4.length, nRead));
                    head4 = null;
                }
                md5.update(buffer, 0, nRead);
                remain -= nRead;
            }
            return HexUtil.encodeHexStr(md5.digest());
        } catch (Exception e) {
            log.error("method:getEncryptFileMd5(): 计算文件MD5失败--> {}", file, e);
            return null;
        }
    }

    public static String getFileMD5String(File file) {
        return SecureUtil.md5(file);
    }
}
