/*
 * Computes lowercase hex MD5 digests of files, either of the restored original content or of the
 * raw stored bytes.
 */
package alnenex.pub.common.utils;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SecureUtil;

import alnenex.common.enums.FileDecoderType;

import java.io.File;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

import lombok.extern.slf4j.Slf4j;

/**
 * 文件MD5(小写hex)
 */
@Slf4j
public class MD5FileUtils {

    /**
     * 存储文件(可能带尾部信息)对应原文件的MD5：按解密的方式还原原文件内容(无尾部时原样读取)并计算。失败返回null
     */
    public static String getEncryptFileMd5(File file) {
        try {
            // The decrypted content is streamed into a DigestOutputStream over a null stream, so
            // the MD5 is computed without writing the restored file anywhere.
            DigestOutputStream md5 = new DigestOutputStream(OutputStream.nullOutputStream(), MessageDigest.getInstance("MD5"));
            FileUtils.encodeFileHand(file, null, FileDecoderType.DECRYPTION, null, md5, null, null, null);
            return HexUtil.encodeHexStr(md5.getMessageDigest().digest());
        } catch (Exception e) {
            log.error("method:getEncryptFileMd5(): 计算文件MD5失败--> {}", file, e);
            return null;
        }
    }

    public static String getFileMD5String(File file) {
        // Hashes the stored bytes as they are, including any tail. For an encrypted file this
        // differs from getEncryptFileMd5.
        return SecureUtil.md5(file);
    }
}
