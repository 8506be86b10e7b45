/*
 * Loads the program's key=value configuration file into an ordered Properties, then copies each
 * entry into a public static field with a type conversion and a default. readAlnenexCfg must run
 * first, because it sets cfgFilePath, which reloadProperties and updateProperties depend on.
 * Updates change the Properties and rewrite the whole file, but the static fields stay stale until
 * the next load.
 */
package alnenex.common.utils;

import alnenex.common.GlobalConstants;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * 程序配置(user.dir/config/alnenex.cfg)，加载后映射到静态字段
 */
@Slf4j
public class PropertyHelper {

    public static String deviceId;
    public static String deviceSn;
    public static String localDeviceId;
    public static String deviceName;
    public static String deviceUrl;
    public static String cookie;
    public static String operate_code;
    public static String upnpIp;
    public static Integer upnpPort;
    public static String upnpGatewayUrl;
    public static Integer isUpnp;
    public static Integer http_port;
    public static Integer https_port;
    public static Integer ws_port;
    public static int udp_port;
    public static int sambaopen;
    public static int sambavisitoption;
    public static String sambaPwd;
    public static String dcsHost;
    public static int dcsPort;
    public static String turnHost;
    public static int turnPort;
    public static String turnUser;
    public static String turnPass;
    public static String dcsPointName;
    public static String payUrl;
    public static Integer remindDay;
    public static String pubKey;
    public static int env;
    public static String db_type;
    public static Integer isDisExtranetAccessOn;
    public static Integer isP2P;
    public static String channel;
    /** 服务端地址(本机的服务端替身)，设置时替换CumeServerUrlConfig中的所有服务端地址 */
    public static String cloudUrl;

    /**
     * Absolute path of the loaded file, set on every read; it is null before the first call.
     */
    private static String cfgFilePath;

    /**
     * Ordered, so a stored file keeps keys in the order they were first added.
     */
    private static final Properties alnenexProps = new OrderedProperties();

    /**
     * 加载配置文件，不存在时以默认端口创建
     */
    public static synchronized boolean readAlnenexCfg(String dir) {
        File file = FileUtil.file(dir, GlobalConstants.CONFIG_FILE_DIR, GlobalConstants.CONFIG_FILE_NAME);
        cfgFilePath = file.getAbsolutePath();
        // Clearing first means a key removed from the file disappears from getProperty on reload.
        alnenexProps.clear();
        if (!file.exists()) {
            // A new file gets the four default ports written immediately, and is then read back
            // below like any existing file.
            FileUtil.touch(file);
            alnenexProps.setProperty("http_port", "9080");
            alnenexProps.setProperty("https_port", "9443");
            alnenexProps.setProperty("ws_port", "9081");
            alnenexProps.setProperty("udp_port", "9099");
            store("create");
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            alnenexProps.load(in);
        } catch (IOException e) {
            log.error("method:readAlnenexCfg(): 加载配置文件错误--> {}", cfgFilePath, e);
            // On a read failure, parseProperties is skipped, so the static fields keep their
            // previous values.
            return false;
        } finally {
            IoUtil.close(in);
        }
        parseProperties();
        return true;
    }

    public static synchronized void reloadProperties() {
        // cfgFilePath is dir/CONFIG_FILE_DIR/CONFIG_FILE_NAME, so two parent steps recover dir.
        // For example, /opt/app/config/alnenex.cfg gives /opt/app.
        readAlnenexCfg(new File(cfgFilePath).getParentFile().getParent());
    }

    private static void parseProperties() {
        deviceId = getProperty("deviceId");
        deviceSn = getProperty("deviceSn");
        localDeviceId = getProperty("localDeviceId");
        deviceName = getProperty("deviceName");
        deviceUrl = getProperty("deviceUrl");
        cookie = getProperty("cookie");
        operate_code = getProperty("operate_code");
        upnpIp = getProperty("upnpIp");
        // Unlike the ports below, upnpPort has no default and stays null when its key is missing
        // or not a number.
        upnpPort = Convert.toInt(getProperty("upnpPort"));
        // Several fields read keys spelled differently from the field name, such as
        // upnp_gateway_url, is_upnp, public_key, p2p and cloud_url.
        upnpGatewayUrl = getProperty("upnp_gateway_url");
        isUpnp = Convert.toInt(getProperty("is_upnp"), 0);
        // Missing or unparsable values fall back to the same defaults that the new-file branch
        // writes, such as 9080 for http_port.
        http_port = Convert.toInt(getProperty("http_port"), 9080);
        https_port = Convert.toInt(getProperty("https_port"), 9443);
        ws_port = Convert.toInt(getProperty("ws_port"), 9081);
        udp_port = Convert.toInt(getProperty("udp_port"), 9099);
        sambaopen = Convert.toInt(getProperty("sambaopen"), 2);
        sambavisitoption = Convert.toInt(getProperty("sambavisitoption"), 0);
        sambaPwd = getProperty("sambaPwd");
        dcsHost = getDecrypted("dcsHost");
        dcsPort = Convert.toInt(getDecrypted("dcsPort"), 0);
        turnHost = getDecrypted("turnHost");
        turnPort = Convert.toInt(getDecrypted("turnPort"), 0);
        turnUser = getDecrypted("turnUser");
        turnPass = getDecrypted("turnPass");
        dcsPointName = getDecrypted("dcsPointName");
        payUrl = getProperty("payUrl");
        remindDay = Convert.toInt(getProperty("remindDay"), 5);
        pubKey = getProperty("public_key");
        env = Convert.toInt(getProperty("env"), 0);
        db_type = StrUtil.blankToDefault(getProperty("db_type"), GlobalConstants.DB_TYPE_SQLITE);
        isDisExtranetAccessOn = Convert.toInt(getProperty("isDisExtranetAccessOn"), 0);
        isP2P = Convert.toInt(getProperty("p2p"), 1);
        channel = getProperty("channel");
        cloudUrl = getProperty("cloud_url");
    }

    private static String getDecrypted(String key) {
        String value = getProperty(key);
        // Blank or missing values are returned unchanged, so only non-blank text reaches
        // descByPBE.
        return StrUtil.isBlank(value) ? value : SignUtils.descByPBE(value);
    }

    public static String getProperty(String key) {
        return alnenexProps.getProperty(key);
    }

    /**
     * 更新内存中的配置并写回文件，值为null时删除该项
     */
    public static synchronized void updateProperties(String key, String value) {
        if (value == null) {
            alnenexProps.remove(key);
        } else {
            // A null value takes the remove branch instead, because the map rejects null.
            alnenexProps.setProperty(key, value);
        }
        // The whole file is rewritten on every update, with a header comment naming the changed
        // key.
        store("Update '" + key + "' value");
    }

    private static void store(String comment) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(cfgFilePath);
            alnenexProps.store(out, comment);
        } catch (IOException e) {
            // Errors are only logged, and memory still holds the change even when the file was not
            // written.
            log.error("method:updateProperties(): 属性更新错误--> {}", cfgFilePath, e);
        } finally {
            IoUtil.close(out);
        }
    }
}
