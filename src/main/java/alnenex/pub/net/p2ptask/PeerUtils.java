/*
 * Unwraps incoming peer messages, routes them to task handlers and formats byte counts.
 * fileTransfer reads cmdName from the message's content and records the message length as command
 * traffic for the user found by accessId. It then passes the raw message to a new task chosen by
 * that command. Each task runs formatRequest on the message to turn its content into a SecretReq
 * with decoded data. The remaining helpers read Gson numbers with a default of 0 and render sizes
 * in 1024-based units.
 */
package alnenex.pub.net.p2ptask;

import ch.qos.logback.classic.Logger;

import com.google.gson.JsonObject;

import alnenex.common.components.IocBeanManager;
import alnenex.common.enums.FlowType;
import alnenex.pub.modules.files.service.FlowInfoService;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;

import io.dcsgo.model.SecretReq;
import io.dcsgo.util.JsonUtils;
import io.dcsgo.util.LogUtils;
import io.dcsgo.util.SecretUtils;
import io.rtc.model.BaseBody;
import io.rtc.task.IActivatedTask;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class PeerUtils {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(PeerUtils.class);
    /**
     * Binary unit sizes: KB is 2^10, MB is 2^20 and GB is 2^30.
     */
    public static final int BYTE = 1;
    public static final int KB = 1024;
    public static final int MB = 1048576;
    public static final int GB = 1073741824;

    /**
     * Parses the envelope, converts its content to a SecretReq and decodes that request's data.
     * Any exception is printed and the partial result is returned: null if the envelope itself
     * failed to parse, or a body still holding the undecoded content if a later step failed.
     */
    public static BaseBody formatRequest(String request) {
        BaseBody baseBody = null;
        try {
            baseBody = (BaseBody) JsonUtils.fromStrjson(request, BaseBody.class);
            SecretReq decodeSecretReq = (SecretReq) JsonUtils.fromObjJson(baseBody.getContent(), SecretReq.class);
            if (decodeSecretReq.getData() != null) {
                String data = SecretUtils.decodeData(decodeSecretReq.getData());
                // A null or empty decode result becomes "{}", so later JSON parsing of the data
                // sees an empty object.
                if (data == null || "".equals(data)) {
                    data = "{}";
                }
                decodeSecretReq.setData(data);
                logger.info("method:formatRequest(): cmdName:{} data:{}", decodeSecretReq.getCmdName(), decodeSecretReq.getData());
                LogUtils.d("解密data：" + decodeSecretReq.getData());
            }
            // The content is replaced even when data is null, so callers can always cast it to
            // SecretReq.
            baseBody.setContent(decodeSecretReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baseBody;
    }


    /**
     * 文件传输
     *
     * @param task
     */
    public static void fileTransfer(IActivatedTask task) {
        // Tasks without data are ignored.
        if (task.getData() == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(task.getData());
            // A missing content object or cmdName throws JSONException, which the outer catch
            // logs, so nothing is dispatched.
            JSONObject content = jsonObject.getJSONObject("content");
            String cmd = content.getString("cmdName");
            FlowInfoService flowInfoService = IocBeanManager.ioc.get(FlowInfoService.class);
            // Traffic recording has its own catch, so a failure here still lets the message be
            // dispatched.
            try {
                Long userId = AccessIdUserIdManager.getUserId(content.getString("accessId"));
                if(userId != null) {
                    // Counts the characters of the re-serialised JSON, not bytes. A message that
                    // serialises to 120 characters records 120.
                    Long commandLen = Long.valueOf(jsonObject.toString().length());
                    flowInfoService.recordFlow(userId, FlowType.COMMAND.getType(), commandLen);
                }
            } catch (Exception e) {
                logger.error("记录流量失败", e);
            }

            // Every message gets a new task object. Names not listed here, such as unknown
            // commands, go to CommandHandleTask.
            switch (cmd) {
                // 上传任务
                case "createUploadTaskV2":
                case "cancelUploadTaskV2":
                case "finishUploadTaskV2":
                    // The undecoded message is passed on, and the task decodes it through
                    // formatRequest.
                    new FileUploadTask(task.getId(), task.getTarget(), task.getLabel(), task.getPassId()).onMessage(task.getData());
                    break;
                // 下载任务
                case "REQUEST":
                case "createDownloadTaskV2":
                case "cancelDownloadTaskV2":
                    new FileDownloadTask(task.getId(), task.getTarget(), task.getLabel(), task.getPassId()).onMessage(task.getData());
                    break;
                case "createUSBDownloadTask":
                    new USBDownloadTask(task.getId(), task.getTarget(), task.getLabel(), task.getPassId()).onMessage(task.getData());
                    break;
                // 通讯录上传
                case "createBakUpload":
                case "cancelBakUpload":
                case "finishBakUpload":
                    new ContactUploadTask(task.getId(), task.getTarget(), task.getLabel(), task.getPassId()).onMessage(task.getData());
                    break;
                // 通讯录下载
                case "BakDownload":
                    new ContactDownloadTask(task.getId(), task.getTarget(), task.getLabel(), task.getPassId()).onMessage(task.getData());
                    break;
                default:
                    new CommandHandleTask(task.getId(), task.getTarget(), task.getLabel(), task.getPassId()).onMessage(task.getData());
                    break;
            }
        } catch (Exception e) {
            logger.error("method:fileTransfer(): {}", e);
        }

    }

    /**
     * Returns 0 when the object is null or the key is absent, so a stored 0 and a missing key look
     * the same.
     */
    public static int getAsInt(JsonObject dataJson, String key) {
        if (null != dataJson && dataJson.has(key)) {
            return dataJson.get(key).getAsInt();
        }
        return 0;
    }

    /**
     * Same defaulting as getAsInt, for long values.
     */
    public static long getAsLong(JsonObject dataJson, String key) {
        if (null != dataJson && dataJson.has(key)) {
            return dataJson.get(key).getAsLong();
        }
        return 0;
    }

    /* 格式化传输速度 */
    public static String speed(long byteNum) {
        // Appends "/s" to the fitted size. For example, 2048 gives "2.0K/s".
        return byte2FitMemorySize(byteNum) + "/s";
    }

    /**
     * 字节数转合适内存大小
     *
     * @param byteNum 字节
     * @return
     */
    public static String byte2FitMemorySize(long byteNum) {
        // Negative counts are logged and shown as "0B".
        if (byteNum < 0L) {
            LogUtils.e("byteNum is less then zero");
            return "0B";
        } else if (byteNum < KB) {
            // Adds 0.005 before one-decimal formatting. For example, 500 bytes gives "500.0B" and
            // 1536 bytes gives 1.505, shown as "1.5K". Just under a boundary, 1048575 bytes gives
            // 1024.004 and shows as "1024.0K".
            return String.format("%.1fB", Double.valueOf((double) byteNum + 0.005));
        } else if (byteNum < MB) {
            return String.format("%.1fK", (double) byteNum / KB + 0.005);
        } else if (byteNum < GB) {
            return String.format("%.1fM", (double) byteNum / MB + 0.005);
        } else {
            return String.format("%.1fG", (double) byteNum / GB + 0.005);
        }
    }
}
