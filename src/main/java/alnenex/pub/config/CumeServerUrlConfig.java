/*
 * Builds endpoint URL strings by joining a host picked from PropertyHelper with a fixed path.
 * getBaseUrl and getPubBaseUrl choose the host: a non-blank cloudUrl wins, otherwise env 1 selects
 * one host and any other env value another. Most endpoint methods append their path to one of
 * those two. Nothing is cached, so each call re-reads PropertyHelper and a runtime change to
 * cloudUrl or env shows up on the next call.
 */
package alnenex.pub.config;

import alnenex.common.utils.PropertyHelper;

import cn.hutool.core.util.StrUtil;

public class CumeServerUrlConfig {
    public static String getBaseUrl() {
        // cloud_url (the cloud's stand-in on this machine) replaces every host when set.
        if (StrUtil.isNotBlank(PropertyHelper.cloudUrl))
            return PropertyHelper.cloudUrl;
        String baseUrl;
        if (PropertyHelper.env == 1)
            baseUrl = "https://api.service.example";
        else
            baseUrl = "https://api-test.service.example";

        return baseUrl;
    }

    /**
     * Differs from getBaseUrl only when env is not 1; with env 1 both return the same host.
     */
    public static String getPubBaseUrl() {
        if (StrUtil.isNotBlank(PropertyHelper.cloudUrl))
            return PropertyHelper.cloudUrl;
        String pubBaseUrl;
        if (PropertyHelper.env == 1)
            pubBaseUrl = "https://api.service.example";
        else
            pubBaseUrl = "https://login-test.service.example";
        return pubBaseUrl;
    }

    /**
     * env plays no part here: without cloudUrl the fixed host is returned whatever env is, and the
     * result already ends in '?', ready for a query string.
     */
    public static String HTTP_GET_MEDIA() {
        if (StrUtil.isNotBlank(PropertyHelper.cloudUrl))
            return PropertyHelper.cloudUrl + "/cgi-bin/media/get?";
        return "https://file.api.weixin.qq.com/cgi-bin/media/get?";
    }

    public static String HTTPS_DEVICE_VERIFY_USER_COOKIE() {
        return getBaseUrl() + "/api/v2/oauth/v2.5/verifyUserCookie";
    }

    public static String HTTPS_DEVICE_REPORT_INFO_URL() {
        return getBaseUrl() + "/api/v2/tomcat/WeiPhoto/device/reportDeviceInfo.json";
    }

    /**
     * The path differs by branch: cloudUrl and env 1 get '/log/logsfn/uploadLogs', while other env
     * values use a separate host and port whose path lacks the '/log' segment.
     */
    public static String uploadLogUrl() {
        if (StrUtil.isNotBlank(PropertyHelper.cloudUrl))
            return PropertyHelper.cloudUrl + "/log/logsfn/uploadLogs";
        String url;
        if (PropertyHelper.env == 1)
            url = "https://api.service.example/log/logsfn/uploadLogs";
        else
            url = "http://203.0.113.9:3118/logsfn/uploadLogs";
        return url;
    }

    public static String HTTP_PUSH_URL() {
        return getBaseUrl() + "/command/WeiPhoto/user/sendPush.json";
    }


    public static String HTTPS_DEVICE_ID_GET() {
        return getPubBaseUrl() + "/api/v2/oauth/opendevice/allotDevice";
    }

    public static String HTTPS_DEVICE_VerifyOrKey() {
        return getPubBaseUrl() + "/api/v2/oauth/opendevice/verifyOrGetKey";
    }

    /**
     * Example: with cloudUrl blank and env 0, this appends the login path to the login-test host
     * returned by getPubBaseUrl.
     */
    public static String HTTPS_DEVICE_LOGIN() {
        return getPubBaseUrl() + "/api/v2/oauth/opendevice/login";
    }

    public static String HTTPS_DEVICE_UPDATE() {
        return getPubBaseUrl() + "/api/v2/oauth/opendevice/getLatestVersion";
    }

    public static String HTTPS_DEVICE_CERT_RECOVERY() {
        return getPubBaseUrl() + "/api/v2/tomcat/WeiPhoto/openpackage/license/restore";
    }

    public static String HTTPS_DEVICE_CERT_RECOVERY_NOTIFY() {
        return getPubBaseUrl() + "/api/v2/tomcat/WeiPhoto/openpackage/license/notify";
    }

    public static String HTTPS_DEVICE_USER_RECOVERY() {
        return getPubBaseUrl() + "/api/v2/tomcat/WeiPhoto/openpackage/license/restoreUserInfo";
    }

    public static String HTTPS_DEVICE_CERT_REFRESH() {
        return getPubBaseUrl() + "/api/v2/oauth/opendevice/refresh";
    }
}
