/*
 * Handles the device's exchanges with a remote server: getting a device id and serial number,
 * fetching a public key, verification, login, status reports, push messages, certificate recovery
 * and renewal, and user cookie checks. Most calls go through the httpRequest overloads, which post
 * with the shared OkHttpClientUtils singleton and turn a missing reply into a code -1 object.
 * Server results are written to static fields of PropertyHelper and saved through
 * updateProperties, so those statics are the state shared between methods. Device identity is also
 * mirrored to deviceInfo.properties files and read back before a new id is requested. Requests
 * carry PropertyHelper.deviceId, so getDeviceIdAndSn has to run before the others for them to send
 * a value.
 */
package alnenex.pub.modules.device.service;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.OsInfo;
import cn.hutool.system.SystemUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.factory.ServiceSingleFactory;
import alnenex.common.utils.OrderedProperties;
import alnenex.common.utils.PropertyHelper;
import alnenex.common.utils.SignUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.OkHttpClientUtils;
import alnenex.pub.config.CumeServerUrlConfig;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.UserService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hyperic.sigar.FileSystem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
public class Device2ServerHandService {

    private static final Logger log = LoggerFactory.getLogger(Device2ServerHandService.class);

    /**
     * Static and volatile, so a write from one thread is seen by readers on other threads without
     * locking.
     */
    public static volatile boolean canReport = false;

    @Inject
    private DeviceService deviceService;

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private DeviceFileSysService deviceFileSysService;

    /**
     * 设备上报服务器
     */
    public void deviceReport() {
        // The report body arrives already serialized, so the String overload of httpRequest posts
        // it unchanged without signing it here.
        String requestBody = deviceService.getReportDeviceInfo(true);
        log.info("method:deviceReport():上报设备信息--> {}", requestBody);
        String reportUrl = CumeServerUrlConfig.HTTPS_DEVICE_REPORT_INFO_URL();
        JSONObject resp = httpRequest(reportUrl, requestBody); // 上报设备信息
        // A -1000 reply is treated as an expired login: validDeviceLoginExpire logs in again and
        // repeats the same request.
        resp = validDeviceLoginExpire(reportUrl, requestBody, resp);
        if (resp != null) {
            // Only a code 1 reply with a non-blank realIp replaces upnpIp. A blank value keeps the
            // address already stored.
            if (resp.getInt("code") == 1) {
                String realIp = resp.getJSONObject("data").getString("realIp");
                if (StrUtil.isNotBlank(realIp)) {
                    PropertyHelper.upnpIp = realIp;
                    PropertyHelper.updateProperties("upnpIp", PropertyHelper.upnpIp);
                }
            }
        }
        log.info("method:deviceReport(): 设备上报结果-->{}", resp);
    }

    /**
     * 验证设备是否失效
     */
    public JSONObject validDeviceLoginExpire(String url, String requestBody, JSONObject resp) {
        // The retry happens once. Its reply is returned as it is, even if it is -1000 again or a
        // code -1 network failure.
        if (resp != null && resp.getInt("code") == -1000) {
            this.deviceLogin();
            resp = this.httpRequest(url, requestBody);
        }
        return resp;
    }

    /**
     * Builds a message of type 3 naming the removed user and the current deviceId. The message is
     * only built here; sending it is up to the caller.
     */
    public JSONObject getDelUserJson(String delAccessId) {
        JSONObject data = new JSONObject();
        data.put("deviceId", PropertyHelper.deviceId);
        data.put("msgType", 3);
        data.put("delAccessId", delAccessId);
        return data;
    }

    /**
     * 消息推送
     */
    public JSONObject sendPushMsg(JSONObject data, String accessId) {
        JSONObject result = null;
        try {
            // Network errors come back from httpRequest as code -1. result stays null only if an
            // exception escapes the call, which is then logged here.
            result = httpRequest(CumeServerUrlConfig.HTTP_PUSH_URL(), data, accessId);
            if (result != null) {
                if (result.getInt("code") == 1) {

                }
            }
        } catch (Exception e) {
            log.error("消息推送失败", e);
        }
        return result;
    }

    /**
     * Delegates to the signed overload with a null accessId, for requests that are not made on
     * behalf of a user.
     */
    public JSONObject httpRequest(String url, JSONObject requestParams) {
        return this.httpRequest(url, requestParams, null);
    }


    /**
     * 请求服务端接口操作
     *
     * @param url           服务端接口地址
     * @param requestParams 参数
     * @param accessId      访问用户Id
     * @return JSONObject
     */
    public JSONObject httpRequest(String url, JSONObject requestParams, String accessId) {
        // Every request shares one client instance from ServiceSingleFactory.
        OkHttpClientUtils client = ServiceSingleFactory.getInstance(OkHttpClientUtils.class);
        // The JSON parameters and the optional accessId are passed to SignUtils.getRequestBody,
        // and its result is what gets posted.
        String loginParams = SignUtils.getRequestBody(requestParams.toString(), accessId);
        JSONObject resp = null;
        try {
            resp = client.doPost(url, loginParams);
        } catch (Exception e) {
            log.error("method:httpRequest(): 请求网络错误： {}", e.getMessage());
            // A thrown exception and a null reply produce the same code -1 object, so callers can
            // read getInt("code") without a null check.
            resp = new JSONObject();
            resp.put("code", -1);
            resp.put("info", "网络错误，请检查网络连接");
        }
        if (resp == null) {
            resp = new JSONObject();
            resp.put("code", -1);
            resp.put("info", "网络错误，请检查网络连接");
        }
        return resp;
    }

    /**
     * Unlike the signed overload, this one has no try/catch, so exceptions from doPost reach the
     * caller. A null reply is still mapped to code -1.
     */
    public JSONObject httpRequest(String url, String requestBody) {
        OkHttpClientUtils client = ServiceSingleFactory.getInstance(OkHttpClientUtils.class);
        JSONObject resp = client.doPost(url, requestBody);
        if (resp == null) {
            resp = new JSONObject();
            resp.put("code", -1);
            resp.put("info", "网络错误，请检查网络连接");
        }
        return resp;
    }

    /**
     * 设备登录服务端
     */
    public boolean deviceLogin() {
        JSONObject loginRsp = null;
        try {
            // The login identifies the device by the local activation id, the server-issued
            // deviceId and the application code.
            JSONObject data = new JSONObject();
            data.put("activeId", PropertyHelper.localDeviceId);
            data.put("deviceId", PropertyHelper.deviceId);
            data.put("appCode", GlobalConstants.APPCODE);
            loginRsp = httpRequest(CumeServerUrlConfig.HTTPS_DEVICE_LOGIN(), data);// 登录请求
            // Any code other than 1, including -1 for a network failure, skips to the final error
            // log and returns false.
            if (loginRsp.getInt("code") == 1) {
                JSONObject respData = loginRsp.getJSONObject("data");
                PropertyHelper.dcsHost = respData.getString("dcsHost");
                PropertyHelper.dcsPort = respData.getInt("dcsPort");
                PropertyHelper.turnHost = respData.getString("turnHost");
                PropertyHelper.turnPort = respData.getInt("turnPort");
                PropertyHelper.turnUser = respData.getString("turnUser");
                PropertyHelper.turnPass = respData.getString("turnPass");
                PropertyHelper.dcsPointName = respData.getString("dcsPointName");
                PropertyHelper.deviceUrl = respData.getString("qrcodeUrl");
                PropertyHelper.deviceName = respData.getString("deviceName");
                // bindLimitNum is optional. If it is missing or not an int, the error is logged
                // and MAX_DEVICE_USER_SERVER keeps its previous value.
                try {
                    GlobalConstants.MAX_DEVICE_USER_SERVER = respData.getInt("bindLimitNum");
                } catch (Exception e) {
                    log.error("获取服务端用户最大数量异常");
                }
                // 更新登录接口信息到配置文件
                PropertyHelper.updateProperties("deviceUrl", PropertyHelper.deviceUrl);
                PropertyHelper.updateProperties("deviceName", PropertyHelper.deviceName);
                // The connection and relay settings are encrypted with encByPBE before they are
                // written to the properties file. deviceUrl and deviceName are stored as plain
                // text.
                PropertyHelper.updateProperties("dcsHost", SignUtils.encByPBE(PropertyHelper.dcsHost));
                PropertyHelper.updateProperties("dcsPort", SignUtils.encByPBE(PropertyHelper.dcsPort + ""));
                PropertyHelper.updateProperties("turnHost", SignUtils.encByPBE(PropertyHelper.turnHost));
                PropertyHelper.updateProperties("turnPort", SignUtils.encByPBE(PropertyHelper.turnPort + ""));
                PropertyHelper.updateProperties("turnUser", SignUtils.encByPBE(PropertyHelper.turnUser));
                PropertyHelper.updateProperties("turnPass", SignUtils.encByPBE(PropertyHelper.turnPass));
                PropertyHelper.updateProperties("dcsPointName", SignUtils.encByPBE(PropertyHelper.dcsPointName));
                // Calling it without arguments rewrites deviceInfo.properties in the user home and
                // in each filesystem root, so the deviceName just received is included.
                backupDeviceInfo();
                // 外部用户的到期信息
                String source = SignUtils.decryptionDataByPubKey(respData.getString("info"));
                // A blank decrypted "info" skips the update of external users' expiry dates; a
                // non-blank one must contain a userDeviceInfo object.
                if (StrUtil.isNotBlank(source)) {
                    JSONObject externalExpire = new JSONObject(source).getJSONObject("userDeviceInfo");
                    IocBeanManager.ioc.get(UserService.class).updateExternalExpireDate(externalExpire);
                }

                // The package block is optional. remindDay defaults to 5 when packageRemindNum is
                // absent, for example {"url":"u"} gives remindDay 5.
                JSONObject packageInfo = respData.optJSONObject("package");
                if (packageInfo != null) {
                    PropertyHelper.payUrl = packageInfo.getString("url");
                    PropertyHelper.remindDay = packageInfo.optInt("packageRemindNum", 5);
                    PropertyHelper.updateProperties("payUrl", PropertyHelper.payUrl);
                    PropertyHelper.updateProperties("remindDay", PropertyHelper.remindDay.toString());
                }
                return true;
            }
        } catch (Exception e) {
            // Any exception while parsing or saving is caught, so login reports false instead of
            // throwing. Fields assigned before the failure keep their new values.
            log.error("method:deviceLogin(): 设备登录失败-->{}", e);
        }
        log.error("method:deviceLogin(): 设备登录异常，{}", loginRsp.toString());
        return false;
    }


    /**
     * 验证设备，失败则退出程序
     */
    public void verifyOrKey() {
        // Uses the same endpoint as getPublicKey, with type "verify" telling the two apart. It
        // posts through the client directly with the one-argument signing call.
        OkHttpClientUtils client = ServiceSingleFactory.getInstance(OkHttpClientUtils.class);
        JSONObject data = new JSONObject();
        data.put("activeId", PropertyHelper.localDeviceId);
        data.put("deviceId", PropertyHelper.deviceId);
        data.put("type", "verify");
        String requestParams = SignUtils.getRequestBody(data.toString());
        JSONObject resp = client.doPost(CumeServerUrlConfig.HTTPS_DEVICE_VerifyOrKey(), requestParams);
        // Any code other than 1 clears verifySuccess and ends the JVM with status -1, so
        // verification failure is fatal.
        if (resp.getInt("code") == 1) {
            GlobalConstants.verifySuccess = true;
        } else {
            GlobalConstants.verifySuccess = false;
            log.error("method:initAlnenexDevice(): 设备验证成功失败 -->{}", resp.toString());
            System.exit(-1);
        }
    }

    /**
     * 获取设备Id以及序列号
     */
    public boolean getDeviceIdAndSn() {
        // 读取本地是否存在，已存在 则不需要再重新获取
        boolean exist = checkAndRecoverDeviceInfoInDisk();
        // When an identity is found on disk, no server request is made and no new local id is
        // generated.
        if (exist) {
            return true;
        }
        // A fresh local id is generated first so that the request below sends it as activeId.
        deviceService.genLocalDeviceId();
        /*请求参数*/
        JSONObject data = new JSONObject();
        data.put("activeId", PropertyHelper.localDeviceId);
        JSONObject resp = httpRequest(CumeServerUrlConfig.HTTPS_DEVICE_ID_GET(), data);
        int code = resp.getInt("code");
        // Only code 1 stores the id and serial number in memory and in the properties file.
        if (code == 1) {
            JSONObject resData = resp.getJSONObject("data");
            PropertyHelper.deviceId = resData.getString("deviceId");
            PropertyHelper.deviceSn = resData.getString("serialNumber");
            PropertyHelper.updateProperties("deviceId", PropertyHelper.deviceId);
            PropertyHelper.updateProperties("deviceSn", PropertyHelper.deviceSn);
            return true;

        } else if (code == 1101) {
            // Code 1101 and every other failure code are handled the same way: the reply is logged
            // and the process exits with -1.
            log.error("method:initAlnenexDevice(): 获取设备id错误 -->{}", resp);
            System.exit(-1);

        } else {
            log.error("method:initAlnenexDevice(): 获取设备id错误 -->{}", resp);
            System.exit(-1);
        }
        return false;
    }

    /**
     * 检查磁盘中设备信息配置文件是否存在,存在,恢复 deviceId和sn
     */
    private boolean checkAndRecoverDeviceInfoInDisk() {
        // The user home is searched first, then the data directory of each filesystem from
        // getOriFileSystemList(0L). The first directory whose file yields a non-empty map wins.
        String dir = System.getProperty("user.home");
        if (recoverDeviceInfoFromDir(dir)) {
            return true;
        }
        for (FileSystem diskModel : deviceFileSysService.getOriFileSystemList(0L)) {
            // The data directory is the filesystem's dirName with FileUtils.CUMEDIR_DATA appended.
            String dataPath = diskModel.getDirName() + FileUtils.CUMEDIR_DATA;
            if (recoverDeviceInfoFromDir(dataPath)) {
                return true;
            }
        }
        return false;
    }

    private boolean recoverDeviceInfoFromDir(String dir) {
        log.info("恢复设备信息:" + dir);
        Map<String, String> devicePropertyMap = getDeviceInfoFromFile(dir);
        // A non-empty map restores three values and saves them. The map's deviceName is not
        // restored here. Values may be null or blank under the rule in getDeviceInfoFromFile.
        if (devicePropertyMap.size() > 0) {
            // 赋值
            PropertyHelper.deviceId = devicePropertyMap.get("deviceId");
            PropertyHelper.deviceSn = devicePropertyMap.get("deviceSn");
            PropertyHelper.localDeviceId = devicePropertyMap.get("localDeviceId");
            // 更新
            PropertyHelper.updateProperties("deviceId", PropertyHelper.deviceId);
            PropertyHelper.updateProperties("deviceSn", PropertyHelper.deviceSn);
            PropertyHelper.updateProperties("localDeviceId", PropertyHelper.localDeviceId);
            return true;
        }
        return false;
    }

    public Map<String, String> getDeviceInfoFromFile(String dir) {
        // storeDeviceInfo writes to the same file name, so a file backed up there can be read back
        // here.
        String filePath = dir + File.separator + "deviceInfo.properties";
        File file = new File(filePath);
        Map<String, String> devicePropertyMap = new HashMap<>();
        if (file.exists()) {
            Properties deviceProperties = new OrderedProperties();
            FileInputStream is = null;
            try {
                is = new FileInputStream(file);
                deviceProperties.load(is);
                String deviceSn = deviceProperties.getProperty("deviceSn");
                String deviceId = deviceProperties.getProperty("deviceId");
                String localDeviceId = deviceProperties.getProperty("localDeviceId");
                // deviceSn, deviceId, localDeviceId and deviceName are recorded if either deviceSn
                // and deviceId are both non-blank, or localDeviceId alone is non-blank. The map can
                // therefore hold null or blank values for the other keys. It stays empty when the
                // file is missing, unreadable or matches neither case.
                if ((StrUtil.isNotBlank(deviceSn) && StrUtil.isNotBlank(deviceId)) || StrUtil.isNotBlank(localDeviceId)) {
                    devicePropertyMap.put("deviceSn", deviceSn);
                    devicePropertyMap.put("deviceId", deviceId);
                    devicePropertyMap.put("localDeviceId", localDeviceId);
                    devicePropertyMap.put("deviceName", deviceProperties.getProperty("deviceName"));
                }
            } catch (IOException e) {
                log.error("method:checkAndRecoverDeviceInfoInDisk(): 读取配置文件异常-->{}", e);
            } finally {
                // The stream is closed in finally, so a failed load still releases the file
                // handle.
                IoUtil.close(is);
            }
        }
        return devicePropertyMap;
    }

    /**
     * 备份磁盘设备信息
     */
    public void backupDeviceInfo(String... filePaths) {
        OsInfo osInfo = SystemUtil.getOsInfo();
        // With no paths, backups go to the user home and every root from getFileSysList. An
        // exception there is logged and stops the remaining roots. Explicit paths are written one
        // by one.
        if (filePaths.length == 0) {
            // 备份到系统默认用户文件夹
            try {
                String dir = System.getProperty("user.home");
                storeDeviceInfo(osInfo, dir);

                if (!DeviceFileSysService.getFileSysList().isEmpty()) {
                    DeviceFileSysService.getFileSysList().forEach(e -> {
                        storeDeviceInfo(osInfo, e.getRootPath());
                    });
                }
            } catch (Exception e) {
                log.error("method:backupDeviceInfo(): 备份文件异常{}", e);
            }
        } else {
            for (String filePath : filePaths) {
                // 备份到指定路径
                storeDeviceInfo(osInfo, filePath);
            }
        }
    }

    private void storeDeviceInfo(OsInfo osInfo, String dir) {
        // Each call replaces the whole file with four keys, so older contents are not merged in.
        String filePath = dir + File.separator + "deviceInfo.properties";
        File file = new File(filePath);
        OrderedProperties deviceProperties = new OrderedProperties();
        OutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            deviceProperties.setProperty("deviceId", PropertyHelper.deviceId);
            deviceProperties.setProperty("deviceSn", PropertyHelper.deviceSn);
            deviceProperties.setProperty("localDeviceId", PropertyHelper.localDeviceId);
            deviceProperties.setProperty("deviceName", PropertyHelper.deviceName);
            // The header line records the write time in yyyy-MM-dd HH:mm:ss format.
            deviceProperties.store(fos, "Update '" + DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss") + "'");
        } catch (IOException e) {
            log.error("method:updateProperties(): 属性更新错误--> {}", e);
        } finally {
            IoUtil.close(fos);
        }
        log.info("method:storeDeviceInfo(): 备份设备信息完成-->{}", dir);
    }

    /**
     * 获取pubKey
     */
    public boolean getPublicKey() {
        /*请求参数*/
        JSONObject data = new JSONObject();
        data.put("activeId", PropertyHelper.localDeviceId);
        data.put("deviceId", PropertyHelper.deviceId);
        data.put("type", "getKey");
        JSONObject resp = httpRequest(CumeServerUrlConfig.HTTPS_DEVICE_VerifyOrKey(), data);
        // The PEM header, footer and CRLF pairs are removed, so "-----BEGIN PUBLIC
        // KEY-----\r\nABC\r\n-----END PUBLIC KEY-----" becomes "ABC". Line breaks made of a bare
        // \n are not removed.
        if (resp.getInt("code") == 1) {
            JSONObject resData = resp.getJSONObject("data");
            // 公钥保存到内存和文件中
            PropertyHelper.pubKey = resData.getString("publicKey").replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "").replace("\r\n", "");
            PropertyHelper.updateProperties("public_key", PropertyHelper.pubKey);
            // isDeviceInit is set only on success, because any other code ends the process.
            GlobalConstants.isDeviceInit = true;
            return true;
        } else {
            log.error("method:initAlnenexDevice(): 获取pub_key错误 -->{}", resp.toString());
            System.exit(-1);
        }
        return false;
    }

    // 是否证书恢复
    public static volatile Boolean isCertRecovery = false;

    /**
     * 申请证书恢复或者用户列表恢复
     */
    public boolean recoveryCert(String certValue) {

        // Both recovery endpoints get the same body. isCertRecovery selects the certificate or
        // user-list endpoint and decides whether a receipt is sent afterwards.
        JSONObject data = new JSONObject();
        data.put("license", certValue);
        data.put("newDeviceId", PropertyHelper.deviceId);
        String url = isCertRecovery ? CumeServerUrlConfig.HTTPS_DEVICE_CERT_RECOVERY() :
                CumeServerUrlConfig.HTTPS_DEVICE_USER_RECOVERY();
        JSONObject resp = httpRequest(url, data);
        if (resp.getInt("code") == 1) {
            JSONObject resData = resp.getJSONObject("data");
            JSONArray userList = resData.optJSONArray("list");
            String certInfo = resData.optString("certInfo");
            // The certificate info is applied before the user list is checked, so it stays applied
            // even if this method later returns false. optString gives "" when certInfo is absent.
            deviceService.parseAndUpdateCertInfo(certInfo);
            // With no users to restore, user-list recovery succeeds at once. Certificate recovery
            // then depends on the server accepting the receipt.
            if (userList == null || userList.isEmpty()) {
                if (!isCertRecovery) {
                    return true;
                }
                return recoveryCertNotify(certValue);
            }
            boolean hasOwner = false;
            List<UserEntity> users = new ArrayList<>(userList.length());
            for (Object o : userList) {
                JSONObject user = (JSONObject) o;
                UserEntity userEntity = new UserEntity();
                userEntity.setAccessId(user.getString("userId"));
                // devicePermission 1 marks the owner, who is also flagged as exteralDevice. Every
                // restored user is marked as authorized.
                userEntity.setIsOwner(user.getInt("devicePermission") == 1);
                userEntity.setUserName(user.getString("nickName"));
                userEntity.setAvatar(user.getString("headImgUrl"));
                userEntity.setIsAuth(true);
                userEntity.setExteralDevice(userEntity.getIsOwner());
                if (userEntity.getIsOwner()) {
                    hasOwner = true;
                }
                users.add(userEntity);
            }
            // If the list holds no owner, nothing is saved and recovery fails.
            if (!hasOwner) {
                return false;
            }
            UserDao userDao = IocBeanManager.ioc.get(UserDao.class);
            try {
                // 批量插入
                userDao.saveBatch(users);
                // User-list recovery succeeds once the batch is saved. Certificate recovery also
                // needs the receipt; without it userDao.clear() is called and false is returned.
                if (!isCertRecovery) {
                    return true;
                }
                if (!recoveryCertNotify(certValue)) {
                    userDao.clear();
                    return false;
                }
            } catch (Exception e) {
                // A failure while saving also calls userDao.clear() before reporting false.
                userDao.clear();
                log.error("method:recoveryCert(): 插入用户数据错误-->{}", e);
                return false;
            }
        } else {
            log.error("method:initAlnenexDevice(): 恢复recoveryCert错误 -->{}", resp.toString());
            return false;
        }
        // Reached when certificate recovery saved its users and the receipt was accepted.
        return true;
    }

    /**
     * 这是证书恢复以及用户恢复后,回执
     */
    private boolean recoveryCertNotify(String certValue) {
        // Sends the same license and newDeviceId to the receipt endpoint, and succeeds only when
        // the reply code is 1.
        JSONObject data = new JSONObject();
        data.put("license", certValue);
        data.put("newDeviceId", PropertyHelper.deviceId);
        JSONObject resp = httpRequest(CumeServerUrlConfig.HTTPS_DEVICE_CERT_RECOVERY_NOTIFY(), data);

        if (resp.getInt("code") == 1) {
            return true;

        }
        return false;
    }

    /**
     * 证书续期
     */
    public void refreshCert() {
        // Renewal sends only deviceId. If the code is not 1 or the reply has no "info", nothing
        // changes and nothing is logged.
        JSONObject data = new JSONObject();
        data.put("deviceId", PropertyHelper.deviceId);
        JSONObject resp = httpRequest(CumeServerUrlConfig.HTTPS_DEVICE_CERT_REFRESH(), data);
        if (resp.getInt("code") == 1) {
            JSONObject resData = resp.getJSONObject("data");
            if (resData.has("info")) {
                deviceService.parseAndUpdateCertInfo(resData.getString("info"));
            }

        }
    }

    /**
     * Returns 1 when the server's userId matches accessId ignoring case, -1 on a mismatch or when
     * there is no user, and otherwise the server's own code, including -1 for a network failure.
     */
    public int verifyUserCookie(String cookie, String accessId) {
        JSONObject data = new JSONObject();
        data.put("cookie", cookie);
        JSONObject resp = httpRequest(CumeServerUrlConfig.HTTPS_DEVICE_VERIFY_USER_COOKIE(), data);
        int code = resp.getInt("code");
        if (code == 1) {
            JSONObject resData = resp.getJSONObject("data");
            if (resData.has("user")) {
                String accId = resData.getJSONObject("user").getString("userId");
                return accessId.equalsIgnoreCase(accId) ? 1 : -1;
            }
            return -1;
        } else {
            return code;
        }
    }
}
