/*
 * Holds process-wide flags and helpers for the device's traffic with remote servers: downloading a
 * file, sending reports through SignalTransService, posting push requests, and uploading a file
 * range. Loading the class installs a default SSL socket factory for every HttpsURLConnection in
 * the JVM, so that happens before any of these helpers run.
 */
package alnenex.pub.common.utils;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import alnenex.common.factory.ServiceSingleFactory;
import alnenex.common.utils.PropertyHelper;
import alnenex.p2p.service.SignalTransService;
import alnenex.pub.config.CumeServerUrlConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class MethodUtils {

    private static final ch.qos.logback.classic.Logger logger = (Logger) LoggerFactory.getLogger(MethodUtils.class);

    /**
     * ssl验证
     */
    public static boolean isVerfy = false;

    /**
     * 远程访问上报
     */
    public static volatile boolean isReport = false;

    public static boolean isUpdateApp = false;
    private static AtomicInteger MaxRepeatNum = new AtomicInteger(0);

    private static volatile boolean isUploadingDB=false;

    static {
        // Runs once, when the class is first loaded; a failure is only logged, and the JVM's
        // previous default factory stays in place.
        try {
            initDefaultSslSocketFactory();
        }catch (Exception e){
            logger.error("创建SSL出错 -->> "+e);
        }
    }

    /**
     * 从http上下载文件
     *
     * @param downUrl
     * @param filePath
     * @return
     */
    public static boolean downFile(String downUrl , String filePath) {
        // Checks only the target path; the URL is passed on unchecked.
        if(StrUtil.isBlank(filePath)){
            return false;
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(filePath);
            // The third argument tells Hutool to close the stream after copying, which is why os
            // is never closed here.
            HttpUtil.download(downUrl , os , true);
            return true;
        } catch (FileNotFoundException e) {
            logger.error("method:downFile(): {}", e);
            FileUtils.delQuietly(filePath);
            return false;
        }
    }

    /**
     * 上传设备更改主基本信息
     * @param jsonReturn
     */
    public static void upReportChangeOwer(JSONObject jsonReturn){
        logger.info("upReportChangeOwer-->{}",jsonReturn);
        SignalTransService.sendReqrpcDatas(PropertyHelper.deviceId , PropertyHelper.dcsPointName , jsonReturn.toString());
    }
    /**
     * 请求推送消息
     * @param jsonObject
     */
    public static void requestPushMsg(JSONObject jsonObject){
        // OkHttpClientUtils comes from ServiceSingleFactory, so every push shares one instance;
        // the URL is read from CumeServerUrlConfig on each call.
        ServiceSingleFactory.getInstance(OkHttpClientUtils.class).doPost(CumeServerUrlConfig.HTTP_PUSH_URL(), jsonObject);
    }

    //上传文件
    public static JSONObject uploadStreamOrFile(String url, String taskId, String accessId, String messageId, String md5, long start, long end, File file, String fileName, long fileLen, HashMap parmaMaps) {
        try {
            if (null == parmaMaps) {
                parmaMaps = new HashMap<String, Object>(16);
            }
            HashMap headerMaps = new HashMap<String, String>(16);
            // A map passed in by the caller is changed in place with these upload fields.
            parmaMaps.put("deviceId", PropertyHelper.deviceId);
            parmaMaps.put("accessId", accessId);
            parmaMaps.put("messageId", messageId);
            parmaMaps.put("taskId", taskId);
            parmaMaps.put("originalFilename", fileName);
            parmaMaps.put("fileStart", start);
            parmaMaps.put("fileMd5", md5);
            //未指定结束位置时上传到文件末尾
            if (end == 0) {
                // Example: start 0, end 0 and fileLen 1000 give end 999, so the header reads
                // "bytes 0-999/1000". The end is inclusive, so 0 can't mean a one-byte range.
                end = fileLen - 1;
            }
            logger.info("上传文件任务ID：" + taskId);
            logger.info("上传文件长度：" + fileLen);
            logger.info("上传文件时间：" + file.lastModified());
            headerMaps.put("Content-Range", "bytes " + start + "-" + end + "/" + fileLen);
            headerMaps.put("Last-Modified", String.valueOf(file.lastModified()));
            String Cookie = PropertyHelper.cookie;
            logger.info("上传的cookie："+Cookie);
            // The cookie header is sent only when PropertyHelper.cookie is non-empty.
            if (!StrUtil.isEmpty(Cookie)) {
                headerMaps.put("Cookie", Cookie);
            }
            return HttpClientUtils.httpPostFile(url, headerMaps, parmaMaps, file, start, end);
        } catch (Exception e) {
            logger.error("异常出错",e);
            return null;
        }
    }

    /**
     * 设置ssl 默认证书校验
     *
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private static void initDefaultSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // Passing null for key managers, trust managers and random source makes JSSE use its
        // defaults; setDefaultSSLSocketFactory then applies to every HttpsURLConnection created
        // afterwards in the JVM.
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
