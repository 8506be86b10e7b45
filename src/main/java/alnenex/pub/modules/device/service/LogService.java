/*
 * Answers a remote request to upload the device's logs, either today's two live log files zipped
 * together or every file in a dated subfolder of the logs directory. The path runs requestLog →
 * uploadLogFile → uploadLogFileByChunk → readChunkData. Each file is sent as a series of SIZE-byte
 * multipart POSTs carrying the device id, the file MD5, the file name and the file size, plus the
 * stored cookie. The static isUploading flag is shared across all callers and turns away a request
 * while an upload is running. One input stream is handed from chunk to chunk, so chunks must be
 * read strictly in order.
 */
package alnenex.pub.modules.device.service;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.config.CumeServerUrlConfig;
import alnenex.pub.vo.MsgModel;

import io.rtc.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志上传 服务类
 */
@IocBean
public class LogService {
    private static final Logger log = LoggerFactory.getLogger(LogService.class);

    /**
     * 日志所在目录位置
     */
    public static final String LOG_PATH_MEMORY_DIR = System.getProperty("user.dir") + File.separator + "logs";

    /**
     * 分片大小
     */
    public static int SIZE = 5242880;    //5M分片

    // 是否正在上传
    private static boolean isUploading = false;

    /**
     * 请求日志文件
     *
     * @param msgModel
     * @return
     */
    public ResultMsg requestLog(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String date = jsonData.optString("date");
        // recData is parsed before this check, so a malformed payload throws even while an upload
        // is running.
        if (isUploading) {
            return ResultMsg.success(ResultCode.FILE_UPLOADING);
        }

        // Runs synchronously: the reply goes out only after every chunk was posted or the upload
        // stopped, and the returned value is ignored.
        uploadLogFile(date);

        return ResultMsg.success();
    }

    /**
     * 上传日志文件（分片上传）
     *
     * @param date 为空时上传当天日志，否则上传该日期目录下的日志文件
     * @return
     */
    public Boolean uploadLogFile(String date) {
        try {
            isUploading = true;
            if (StrUtil.isBlank(date)) {
                String today = DateUtil.today();
                String dirPath = LOG_PATH_MEMORY_DIR + File.separator;
                String cumelogPath = dirPath + "alnenex.log";
                String errorlogPath = dirPath + "error.log";
                // DateUtil.today() gives the yyyy-MM-dd form, so the archive is named after the
                // current day.
                String zipPath = dirPath + today + "-log.zip";
                File zipFile = new File(zipPath);
                ZipUtil.zip(zipFile, StandardCharsets.UTF_8, false, new File[]{new File(cumelogPath), new File(errorlogPath)});
                String fileMd5 = FileUtils.getFileMD5ToString(zipFile);
                uploadLogFileByChunk(zipFile, fileMd5);
                // Reached even when a chunk failed, because uploadLogFileByChunk logs its own
                // errors and returns normally; an exception from zipping or hashing skips the
                // delete.
                alnenex.pub.common.utils.FileUtils.delQuietly(zipPath);
            } else {
                isUploading = true;
                File zipFile = new File(LOG_PATH_MEMORY_DIR + File.separator + date);
                // Comparing canonical paths with a trailing separator accepts only entries
                // strictly inside the logs directory, so a date such as ../x, or the logs
                // directory itself, uploads nothing.
                if (zipFile.exists() && zipFile.getCanonicalPath().startsWith(new File(LOG_PATH_MEMORY_DIR).getCanonicalPath() + File.separator)) {
                    // Each file gets its own MD5 and its own complete chunk sequence, and files
                    // are sent one after another.
                    for (File file : zipFile.listFiles()) {
                        String fileMd5 = FileUtils.getFileMD5ToString(file);
                        uploadLogFileByChunk(file, fileMd5);
                    }
                }
            }
        } catch (Exception e) {
            log.error("method:uploadLogFile(): {}", e.getMessage());
        } finally {
            isUploading = false;
        }
        return false;
    }

    /**
     * 一次上传一个日志文件
     *
     * @param file
     * @param md5
     */
    public void uploadLogFileByChunk(File file, String md5) {
        FileInputStream fs = null;
        try {
            int chunks = 0;    //分片个数
            // Example: a 12,000,000-byte file gives temp = 2 with a remainder, so 3 chunks. A file
            // smaller than SIZE, even an empty one, is sent as a single chunk.
            if (file.length() < SIZE) {
                chunks = 1;
            } else {
                int temp = (int) (file.length() / SIZE);
                chunks = (file.length() % SIZE == 0) ? temp : temp + 1;
            }

            // Each readChunkData call continues where the previous one stopped, so chunk i carries
            // the bytes starting at i × SIZE.
            fs = new FileInputStream(file);
            for (int chunk = 0; chunk < chunks; chunk++) {
                byte[] chunkData = readChunkData(fs);

                StringBuilder sb = new StringBuilder(CumeServerUrlConfig.uploadLogUrl());
                // Every chunk repeats the same query; size is the whole file length, not the
                // length of this chunk.
                sb.append("?").append("deviceId=").append(PropertyHelper.deviceId).append("&fileMd5=" + md5)
                        .append("&originalFilename=" + file.getName()).append("&size=" + file.length() + "");

                HttpRequest post = HttpUtil.createPost(sb.toString());
                post.header("Cookie", PropertyHelper.cookie);

                // chunk is zero-based, so the last chunk sent has index chunks − 1.
                post.form("chunks", chunks).form("chunk", chunk).form("file", chunkData, file.getName());

                HttpResponse execute = post.execute();
                log.info("method:uploadLogFileByChunk():设备日志分片上报结果--> filename: {}, response:{}", file.getName(), execute.body());
                int status = execute.getStatus();
                // A non-200 status ends the loop; the remaining chunks are never sent and nothing
                // is retried.
                if (status != 200) {
                    return;
                }
            }
        } catch (Exception e) {
            log.error("method:uploadLogFileByChunk():日志文件上传异常： {}", e.getMessage());
        } finally {
            IoUtil.close(fs);
        }

    }

    /**
     * 读取分片数据
     *
     * @param fs
     * @return
     */
    public byte[] readChunkData(FileInputStream fs) {
        ByteArrayOutputStream bos = null;
        byte[] chunkData = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] tempdata = new byte[1024];
            int len = 0;
            int curTotal = 0;
            // Reads in 1024-byte blocks until end of file or until at least SIZE bytes are
            // gathered; the last chunk holds whatever remains.
            while ((len = fs.read(tempdata)) != -1) {
                curTotal += len;
                bos.write(tempdata, 0, len);
                if (curTotal >= SIZE) {
                    break;
                }
            }
            // On a read error this line is skipped and null is returned.
            chunkData = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != bos) {
                try {
                    bos.close();
                    bos = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    bos = null;
                }
            }
        }
        return chunkData;
    }

}
