/*
 * Serves a peer request to stream a byte range of a file on a mounted external disk over this
 * task's connection. onMessage parses each message: a create command validates the path and range,
 * replies with the file's length in a header, and then calls start, while a cancel command only
 * sets a flag. start sends the header, then the file in fixed-size chunks until the range ends, a
 * send fails or cancel is set. It then waits for buffered output to drain and either releases the
 * task or sends a completion message through sendFinish. Every error reply and every finish
 * releases the task.
 */
package alnenex.pub.net.p2ptask;

import alnenex.common.result.code.ResultCode;
import ch.qos.logback.classic.Logger;

import com.google.gson.JsonObject;

import alnenex.common.enums.CountDataType;
import alnenex.common.utils.DateUtils;
import alnenex.p2p.model.PeerBaseResponse;
import alnenex.p2p.model.USBFileResponseData;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.StatisticService;
import alnenex.pub.modules.device.service.UsbService;

import io.dcsgo.model.SecretReq;
import io.dcsgo.util.JsonUtils;
import io.dcsgo.util.StringUtils;
import io.rtc.model.BaseBody;
import io.rtc.model.ErrorResponse;
import io.rtc.task.BaseTask;
import io.rtc.util.FileSpiteUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * USB磁盘文件传输任务
 *
 */
public class USBDownloadTask extends BaseTask {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(FileDownloadTask.class);

    private File usbFile = null;

    /**
     * Set only by the cancel command and polled by the chunk loop and the drain wait in start.
     */
    private boolean isCancel = false;

    /**
     * Bytes read and sent per chunk in start.
     */
    private int sendBuffer = 64000;

    /**
     * The connection opens as soon as the task is built.
     */
    public USBDownloadTask(String id, String target, String label, String passId) {
        super(id, target, label, passId);
        connect();
    }

    @Override
    protected void onMessage(String data) {
        BaseBody requestBaseBody;
        try {
            // A null result or an exception drops the message silently, with no reply and no
            // release.
            requestBaseBody = PeerUtils.formatRequest(data);
            if (requestBaseBody == null) {
                //不是合法数据，直接过滤
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        logger.info("Usb文件下载 label: " + label + " 数据：" + data);
        SecretReq<Object> requestBody = ((SecretReq<Object>) requestBaseBody.getContent());
        if ("createUSBDownloadTask".equals(requestBody.getCmdName())) {
            //创建任务
            String filePath = "";
            long fileStart = 0;
            long fileEnd = 0;
            try {
                JsonObject json = JsonUtils.toJsonObject((String) requestBody.getData());
                // The path arrives URL-encoded and is decoded as UTF-8; a missing key or bad JSON
                // falls to the catch and ends the task with PARAM_ERROR.
                filePath = URLDecoder.decode(json.get("filePath").getAsString(), "UTF-8");
                fileStart = PeerUtils.getAsLong(json,"fileStart");
                fileEnd = PeerUtils.getAsLong(json,"fileEnd");

            } catch (Exception e) {
                e.printStackTrace();
                sendErrorData(requestBaseBody, ResultCode.PARAM_ERROR.getCode(), ResultCode.PARAM_ERROR.getInfo());
                return;
            }

            // fileEnd 为 0 表示发送到文件末尾
            if (StringUtils.isEmpty(filePath) || fileStart < 0 || fileEnd < 0 || (fileEnd > 0 && fileStart > fileEnd)) {
                // The check before this line rejects fileStart=100 with fileEnd=50, but accepts
                // fileEnd=0 with any non-negative start, since 0 means the whole rest of the file.
                sendErrorData(requestBaseBody, ResultCode.PARAM_ERROR.getCode(), ResultCode.PARAM_ERROR.getInfo());
                logger.error("Usb文件下载 参数错误 filePath：" + filePath + " | fileStart: " + fileStart);
                return;
            }
            //1、获取文件对象
            usbFile = null;
            // Replaced on every create command, so a repeated command on the same task points it
            // at a new file.
            usbFile = new File(filePath);
            // As /getExternalFile: only a file on a mounted outer disk.
            DeviceFileSysEntity usbFs = DiskInfoUtils.getOutDiskFileSysByPath(filePath);
            // The file must exist, belong to a mounted external disk and lie inside that disk's
            // root, or FILE_NO_EXIST_ERROR is sent and the task released.
            if (!usbFile.exists() || usbFs == null || !UsbService.isInsideRoot(filePath, usbFs.getRootPath())) {
                sendErrorData(requestBaseBody, ResultCode.FILE_NO_EXIST_ERROR.getCode(), ResultCode.FILE_NO_EXIST_ERROR.getInfo());
                return;
            }
            USBFileResponseData fileResponseData = USBFileResponseData.newInstance(filePath);
            fileResponseData.setFileStart(fileStart);
            // The reported length is the whole file's length, not the requested range.
            fileResponseData.setFileLength(usbFile.length());
            PeerBaseResponse<USBFileResponseData> fileResponse = PeerBaseResponse.ok(fileResponseData);
            // The request body is reused as the reply header; start is called directly, so
            // onMessage returns only after the transfer ends.
            requestBaseBody.setContent(fileResponse);
            start(requestBaseBody, usbFile, fileStart, fileEnd);

        } else if ("cancelUSBDownloadTask".equals(requestBody.getCmdName())) {
            //取消任务
            isCancel = true;
            // No reply is sent; the running loop in start sees the flag on its next check.
            logger.info("Usb文件下载,接收到取消发送指令，isCancel: " + isCancel + "\t label:" + label);
        }
    }

    /**
     * 转换unicode
     */
    public static String unicodeToString(String str) {
        Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
        Matcher matcher = pattern.matcher(str);
        char ch;
        while (matcher.find()) {
            ch = (char) Integer.parseInt(matcher.group(2), 16);
            str = str.replace(matcher.group(1), ch + "");
        }
        return str;
    }

    @Override
    protected void onError(int code, String message) {
    }

    @Override
    protected void onData(byte[] data) {
    }

    @Override
    protected void onRead() {

    }


    /**
     * fileEnd is an absolute end offset, not a length; with 0 the file length is used.
     */
    public void start(BaseBody requestBody, File file, long fileStart, long fileEnd) {
        RandomAccessFile raf = null;
        try {
            boolean isStatus;
            // If the header cannot be sent, no file bytes are sent and the task is not released
            // here.
            isStatus = sendData(requestBody.toString().getBytes(), false);
            if (!isStatus) {
                return;
            }
            byte[] by;
            boolean isRet = true;
            int sendCount = sendBuffer;
            long start = fileStart;
            long length = file.length();
            if (fileEnd > 0) {
                length = fileEnd;
            }
            raf = new RandomAccessFile(file.getPath(), "r");
            while (isRet && start < length && !isCancel) {
                // With start=0, length=150000 and 64000-byte chunks, the chunks end at 64000,
                // 128000, then 150000, and the last pass sets start to length to end the loop.
                if ((start + sendCount) < length) {
                    by = FileSpiteUtils.getByte(raf, start, start + sendCount);
                    start += sendCount;
                } else {
                    by = FileSpiteUtils.getByte(raf, start, length);
                    start = length;
                }
                // A failed send ends the loop early and leads to release instead of finish.
                isRet = sendData(by, true);
            }
            if (raf != null) {
                raf.close();
                raf = null;
            }
            // Polls every 10 ms until queued output is flushed; cancel cuts the wait short.
            while (hasBufferedAmount() && !isCancel) {
                waitTime(10);
            }
            // Cancel or a failed send releases without any completion message.
            if (isCancel || !isRet) {
                logger.info("Usb文件下载,发送暂停，isCancel: " + isCancel + "\t label:" + label);
                release();
            } else {
                waitTime(100);
                sendFinish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                    raf = null;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 异常回调
     *
     * @param content
     * @param code
     * @param info
     */
    private void sendErrorData(BaseBody content, int code, String info) {
        // The error JSON replaces the request content, so the reply keeps the request's envelope;
        // the 100 ms pause precedes release.
        content.setContent(new ErrorResponse(code, info).toJsonObject());
        String responeData = content.toString();
        sendData(responeData.getBytes(), false);
        logger.error("发送异常: " + responeData);
        waitTime(100);
        release();
    }

    /**
     * 发送完成
     *
     */
    private void sendFinish() {
        JsonObject jsonObject;
        // Code 1 marks completion; the statistics update runs after release, keyed by the current
        // formatted date.
        jsonObject = new ErrorResponse(1, "发送完成").toJsonObject();
        BaseBody requestBody = new BaseBody(jsonObject);
        String responeData = requestBody.toString();
        boolean isStatus;
        isStatus = sendData(responeData.getBytes(), false);
        if (isStatus) {
            logger.info("发送完成: " + responeData);
        }
        waitTime(100);
        release();

        // 增加网络传输统计
        StatisticService.updateCountData(CountDataType.NET, DateUtils.formatDate(System.currentTimeMillis()));
    }

}
