/*
 * Asks the update server whether a newer build exists for this app and platform, and if so
 * downloads the package, unpacks it over the working directory and restarts the service.
 * checkVersionUpdate drives the flow: it posts the device id, app code and os type, then compares
 * the returned versionCode with GlobalConstants.APPCODE. It downloads to
 * user.dir/download/updateData.zip and then calls movecopyFile, which reads that same fixed path.
 * The result is kept in the volatile hasUpdate flag and the appVersionInfo field.
 */
package alnenex.pub.common.components;

import alnenex.common.GlobalConstants;
import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.system.OsInfo;
import cn.hutool.system.SystemUtil;

import alnenex.common.factory.ServiceSingleFactory;
import alnenex.common.utils.PropertyHelper;
import alnenex.common.utils.ShellUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.OkHttpClientUtils;
import alnenex.pub.config.CumeServerUrlConfig;
import alnenex.pub.modules.device.service.Device2ServerHandService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class AppUpadateManager {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(AppUpadateManager.class);

    @Inject
    private Device2ServerHandService device2ServerHandService;

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    /**
     * Platform tag sent as osType in the update request. It is set once by the constructor and
     * stays null on a platform that none of the three checks match.
     */
    private String osType;

    private AppVersionInfo appVersionInfo;

    public AppUpadateManager() {
        OsInfo osInfo = SystemUtil.getOsInfo();
        if (osInfo.isWindows()) {
            osType = "win";
        }
        if (osInfo.isLinux()) {
            osType = "linux";
        }
        if (osInfo.isMac()) {
            osType = "mac";
        }
    }

    @Data
    @AllArgsConstructor
    class AppVersionInfo {
        private String versionName;
        private Integer versionCode;
        private String updateUrl;
        private Boolean isForce;
    }

    /**
     * updateRsp is read without a null check, so httpRequest must return an object. JSONException
     * from a missing key is not caught here and leaves this method.
     */
    public void checkVersionUpdate() {
        JSONObject data = new JSONObject();
        data.put("deviceId", PropertyHelper.deviceId);
        data.put("appCode", GlobalConstants.APPCODE);
        data.put("osType", osType);
        JSONObject updateRsp = device2ServerHandService.httpRequest(CumeServerUrlConfig.HTTPS_DEVICE_UPDATE(),data);
        // Only response code 1109 leads to any update work; any other code leaves all state
        // unchanged.
        if (updateRsp.getInt("code") == 1109) {
            // Set before the version comparison, so it is true even when the offered version is
            // not newer than the running one.
            hasUpdate = true;
            JSONObject versionInfo = updateRsp.getJSONObject("data").getJSONObject("versionInfo");
            Integer versionCode = versionInfo.getInt("versionCode");
            String versionName = versionInfo.getString("versionName");
            String updateUrl = versionInfo.getString("updateUrl");
            boolean isForce = versionInfo.getBoolean("isForce");
            // Example: with APPCODE 12, a versionCode of 12 or 11 means nothing newer, so the
            // download directory is removed and nothing is fetched. A versionCode of 13 goes on to
            // download.
            if (GlobalConstants.APPCODE >= versionCode) {
                String tmpDir = System.getProperty("user.dir") + File.separator + "download";
                FileUtils.delQuietly(tmpDir);
                return;
            }
            appVersionInfo = new AppVersionInfo(versionName, versionCode, updateUrl, isForce);
            String tmpDir = System.getProperty("user.dir") + File.separator + "download";
            FileUtils.initDirectory(tmpDir);
            String downFilePath = tmpDir + File.separator + "updateData.zip";
            OkHttpClientUtils client = ServiceSingleFactory.getInstance(OkHttpClientUtils.class);
            // A false result ends the flow here after logging, so nothing is unpacked.
            boolean isSuccess = client.downloadFileByUrl(updateUrl, downFilePath);
            logger.info("升级包下载结果:{}", isSuccess);
            if(isSuccess){
                movecopyFile();
            }
        }
    }

    /**
     * Unpacks the downloaded zip into download/unzipData and moves its contents over the working
     * directory, overwriting existing files, then restarts the service. A stale unzipData is
     * deleted first so old files are not moved again; if that delete fails, the method returns
     * before unpacking. Entry names are decoded as GBK.
     */
    private void movecopyFile() {
        try{
            String currentDir = System.getProperty("user.dir")+File.separator;
            File filePath = new File(currentDir+"download"+File.separator+"updateData.zip");
            String unzipPath = currentDir+"download"+File.separator+"unzipData";
            File unzipFile = new File(unzipPath);
            if(!filePath.exists()){
                logger.error("method:movecopyFile(): 更新文件不存在--》{}",filePath.getPath());
                return;
            }
            if (unzipFile.exists()) {
                try {
                    org.apache.commons.io.FileUtils.forceDelete(unzipFile);
                }catch (IOException e) {
                    e.printStackTrace();
                    logger.error("method:movecopyFile(): 删除历史文件错误--》{}",unzipPath);
                    return;
                }
            }
            ZipUtil.unzip(filePath, unzipFile, Charset.forName("GBK"));
            try{
                // An empty archive stops the update before any file in the working directory is
                // touched.
                if(unzipFile.list().length < 1){
                    logger.error("method:movecopyFile(): 更新包为空--》{}",unzipPath);
                    return;
                }
                FileUtil.moveContent(unzipFile, new File(currentDir), true);
                try {
                    logger.info("method:startDownload(): 重新启动cumebox程序-->");
                    // The restart comes last, after every file has been moved, so the new process
                    // starts from the replaced files.
                    ShellUtils.execCommand("systemctl restart alnenex_pub", false);
                    logger.info("method:copyFile(): 更新成功");
                }catch (Exception e) {
                    logger.error("method:startDownload(): 启动cumebox程序异常-->{}",e);
                }

            } catch (Exception e) {
                logger.error("method:copyFile(): 更新失败{}",e);
            }finally {
                // The finally block removes the zip on every path after unzipping, including
                // failures and the empty-archive return.
                org.apache.commons.io.FileUtils.forceDelete(filePath);
            }
        }catch (Exception e1){
            logger.error("method:movecopyFile(): {}",e1);
        }
    }


    /**
     * Within this class, isUpdateDialogShow is only ever set to false and hasUpdate only ever set
     * to true.
     */
    private volatile boolean isUpdateDialogShow = false;
    private volatile boolean hasUpdate = false;

    public boolean isUpdateDialogShow(){
        return isUpdateDialogShow;
    }

    public void closeUpdateDialog() {
        isUpdateDialogShow = false;
    }
    public boolean hasUpdate(){
        return this.hasUpdate;
    }
}
