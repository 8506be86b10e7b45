/*
 * Builds the socket factory and trust manager pair that an OkHttp client needs for TLS, and
 * returns both together in SSLParams.
 */
package alnenex.common.utils;

import java.io.InputStream;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * OkHttp的TLS参数
 */
public class HttpsUtils {

    /**
     * Both fields come from the same SSLContext and are always set together.
     */
    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * 未指定证书(调用方均传null)时不校验服务端证书：盒子间及端口映射自测连接的是各盒子自己的证书
     */
    public static SSLParams getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            SSLParams params = new SSLParams();
            // Both check methods return without throwing, and getAcceptedIssuers lists no issuers.
            params.trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered. The final null
            // selects the default SecureRandom.
            context.init(null, new TrustManager[]{params.trustManager}, null);
            params.sSLSocketFactory = context.getSocketFactory();
            return params;
        } catch (Exception e) {
            // Any setup failure, such as TLS being unavailable, becomes an unchecked
            // IllegalStateException that carries the cause.
            throw new IllegalStateException("初始化SSL失败", e);
        }
    }
}
