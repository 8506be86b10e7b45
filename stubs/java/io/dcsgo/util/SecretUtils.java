// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.dcsgo.util;

import java.nio.charset.StandardCharsets;

/** Payload codec of the stand-in: the request's data is standard Base64 of the UTF-8 JSON text. */
public class SecretUtils {
    public static String decodeData(Object data) {
        if (data == null) {
            return null;
        }
        return new String(java.util.Base64.getDecoder().decode(data.toString().trim()), StandardCharsets.UTF_8);
    }
}
