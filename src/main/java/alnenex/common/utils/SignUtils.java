/*
 * Groups the crypto helpers used with the server and for stored secrets: MD5 hashing, request-body
 * signing delegated to HttpJsonData, and RSA public-key decryption of server-issued payloads. The
 * PBEWithMD5AndDES cipher is built once at class load from a fixed password and salt. Because that
 * static instance is shared, every encryption uses the same key, salt and 1000 iterations and
 * yields output any other run can decrypt.
 */
package alnenex.common.utils;

import cn.hutool.crypto.KeyUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.symmetric.SymmetricAlgorithm;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import alnenex.pub.common.utils.HttpJsonData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

import javax.crypto.spec.PBEParameterSpec;

import lombok.extern.slf4j.Slf4j;
import org.json.JSONObject;

/**
 * 签名与加解密：服务端请求签名、配置项/用户备份文件的PBE加密、服务端数据的公钥解密
 */
@Slf4j
public class SignUtils {

    /** PBE口令(占位，正式值不在代码库中) */
    private static final String PBE_KEY = "YOUR_PBE_KEY";

    private static final SymmetricCrypto PBE = new SymmetricCrypto(SymmetricAlgorithm.PBEWithMD5AndDES.getValue(),
            KeyUtil.generatePBEKey(SymmetricAlgorithm.PBEWithMD5AndDES.getValue(), PBE_KEY.toCharArray()),
            // 盐固定(口令MD5的前8字节)，保证密文可在重启/其他设备上解密
            new PBEParameterSpec(Arrays.copyOf(SecureUtil.md5().digest(PBE_KEY), 8), 1000));

    /**
     * PBE加密，返回Base64(单行)
     */
    public static String encByPBE(String text) {
        return text == null ? null : PBE.encryptBase64(text);
    }

    /**
     * PBE解密，失败返回null
     */
    public static String descByPBE(String text) {
        try {
            // Any failure, including a wrong key or malformed Base64, is logged and turned into
            // null, so callers must test for null.
            return PBE.decryptStr(text);
        } catch (Exception e) {
            log.error("method:descByPBE(): 解密失败", e);
            return null;
        }
    }

    /**
     * 字符串MD5(小写hex)
     */
    public static String md5Str(String text) {
        return SecureUtil.md5(text);
    }

    /**
     * 服务端请求体：{data, accessId} 按2.5签名规则签名(HttpJsonData.addSign2_5)
     */
    public static String getRequestBody(String json, String accessId) {
        JSONObject body = new JSONObject();
        // The json text is parsed here, so invalid JSON throws before signing. The accessId key is
        // left out entirely when null.
        body.put(HttpJsonData.KeyName.data, new JSONObject(json));
        if (accessId != null) {
            body.put(HttpJsonData.KeyName.accessId, accessId);
        }
        return HttpJsonData.addSign2_5(body).toString();
    }

    public static String getRequestBody(String json) {
        return getRequestBody(json, null);
    }

    /**
     * 按key排序拼接值+密钥，去掉换行、+、\、空格后取MD5(HttpJsonData的2.5签名)
     */
    public static String getSign(TreeMap<String, Object> keyValues) {
        // The entries are copied into a new HashMap before being handed to getSign2_5, so the
        // caller's TreeMap is never passed on or modified there.
        return HttpJsonData.getSign2_5(new HashMap<>(keyValues));
    }

    /**
     * 用服务端公钥(PropertyHelper.pubKey)解密服务端私钥加密的数据(Base64或hex)，失败返回空串
     */
    public static String decryptionDataByPubKey(String data) {
        try {
            // A new RSA object holding only the public key is built on every call. Failures yield
            // an empty string, which parseAndUpdateCertInfo treats as no data.
            return new RSA(null, PropertyHelper.pubKey).decryptStr(data, KeyType.PublicKey);
        } catch (Exception e) {
            log.error("method:decryptionDataByPubKey(): 公钥解密失败", e);
            return "";
        }
    }
}
