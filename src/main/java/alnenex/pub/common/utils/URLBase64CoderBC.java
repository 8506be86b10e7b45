/*
 * Converts strings to and from the URL-safe Base64 form of their UTF-8 bytes, using BouncyCastle's
 * UrlBase64.
 */
package alnenex.pub.common.utils;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.util.encoders.UrlBase64;

public class URLBase64CoderBC {

    private static final String ENCODING = "UTF-8";

    /**
     * URL安全的BASE64编码，失败时返回空字符串
     */
    public static String encode(String data) {
        try {
            byte[] encodedByte = UrlBase64.encode(data.getBytes(ENCODING));
            return new String(encodedByte, ENCODING);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * URL安全的BASE64解码
     */
    public static String decode(String data) throws UnsupportedEncodingException {
        // Unlike encode, decoding errors are not caught and reach the caller.
        byte[] decodedByte = UrlBase64.decode(data.getBytes(ENCODING));
        return new String(decodedByte, ENCODING);
    }
}
