/*
 * Receives requests to store WeChat media for a user and downloads each one in the background.
 * There are three sources: official-account media by media id, an article fetched from a URL as a
 * PDF, and files pushed in a cloud message that names the user by WeChat id. Each public entry
 * parses the request JSON, checks its inputs, returns at once and queues handleWechatFile on the
 * shared thread pool. That worker finds or creates the user's WeChat directory, plus an article
 * subdirectory for PDFs. It then downloads to the storage path, optionally transforms the file
 * with an enckey, records the file and a daily count, and sends one airkiss report tagged with the
 * source type.
 */
package alnenex.pub.modules.files.service;

import cc.cume.utilso.CMUtilSo;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.enums.ActionType;
import alnenex.common.enums.CountDataType;
import alnenex.common.enums.DeviceModelOsType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.DateUtils;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.HttpJsonData;
import alnenex.pub.common.utils.MethodUtils;
import alnenex.pub.config.CumeServerUrlConfig;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.service.StatisticService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.common.StorageFileUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.entity.DirInfoEntity;
import alnenex.pub.modules.files.vo.FileNameModel;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class WechatService {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(WechatService.class);
    /**
     * Source tags passed to setAirkissResult so each report says which of the three entry points
     * it came from; none is reassigned in this class.
     */
    private Integer AIRKISS_TYPE_PDF = 3;
    private Integer AIRKISS_TYPE_OFFICIAL_ACCOUNT = 1;
    private Integer AIRKISS_TYPE_DEVICE_UPLOAD = 2;

    @Inject
    private UserDao userDao;
    @Inject
    private FileInfoDao fileInfoDao;
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;
    @Inject
    private DirInfoService dirInfoService;
    @Inject
    private FileInfoService fileInfoService;
    @Inject
    private DirInfoDao dirInfoDao;
    @Inject
    private StorageFileUtils storageFileUtils;

    /**
     * Builds the media URL from the configured endpoint plus access_token and media_id, then
     * queues the download. The success returned here only means the request was accepted; the real
     * outcome arrives later in the worker's report.
     */
    public ResultMsg getWeChatFile(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String mediaId = jsonData.optString("mediaId");
        String msgType = jsonData.optString("msgType");
        String accessToken = jsonData.optString("accessToken");

        logger.info("method:getWeChatFile(): 接收到公众号上传文件--> {}", msgType);

        // Both values are needed to build the URL. A blank msgType is not rejected and simply
        // falls through to the .mp4 suffix.
        if (StrUtil.isBlank(accessToken) || StrUtil.isBlank(mediaId)) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }

        // The suffix is chosen by substring: a type containing image gives .jpg, one containing
        // voice gives .amr, and anything else, an empty type included, gives .mp4. For example,
        // msgType image yields a timestamp, four random digits and .jpg.
        String fileName = genFileName(msgType.contains("image") ? ".jpg" : msgType.contains("voice") ? ".amr" : ".mp4");

        StringBuilder urlSB = new StringBuilder(CumeServerUrlConfig.HTTP_GET_MEDIA());
        urlSB.append("access_token=").append(accessToken).append("&media_id=").append(mediaId);

//        调用下载接口
        ThreadPoolManager.threadPool.execute(() -> handleWechatFile(urlSB.toString(), null, fileName, msgModel.getAccessId(), AIRKISS_TYPE_OFFICIAL_ACCOUNT, false, false, null));

        return ResultMsg.success();
    }

    /**
     * Queues a URL download with isPdf set, so the file lands in the article subdirectory and the
     * request id is echoed in the report.
     */
    public ResultMsg getUrlToPdfFile(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        long size = jsonData.optLong("size");
        String url = jsonData.optString("url");
        int id = jsonData.optInt("id");
        String fileName = jsonData.optString("fileName");

        // Space is checked before the parameters, so an oversized request is reported as a failure
        // even if its name or URL is blank. An absent size reads as 0.
        if (size > DiskInfoUtils.getDiskFreeCapacity(DiskInfoUtils.getDefaultDiskPath())){
            JSONObject result = HttpJsonData.setAirkissResult("airKissSuccess",msgModel.getAccessId(),AIRKISS_TYPE_PDF, 2014,id);
            MethodUtils.upReportChangeOwer(result);
            return ResultMsg.message(ResultCode.DEVICE_NO_SPACE);
        }

        // A blank name or URL is rejected with no report sent, unlike the space failure above.
        if (StrUtil.isBlank(fileName) || StrUtil.isBlank(url)) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }

        ThreadPoolManager.threadPool.execute(() -> handleWechatFile(url, id, fileName, msgModel.getAccessId(), AIRKISS_TYPE_PDF, true, false, null));

        return ResultMsg.success();
    }

    /**
     * Runs on a pool thread and owns the whole download, store and report sequence. Every path
     * after the download attempt sends exactly one report carrying airkissType and id; id is null
     * for the non-PDF sources.
     */
    private void handleWechatFile(String url, Integer id, String fileName, String accessId, Integer airkissType, boolean isPdf, boolean isTrans, String enckey) {
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        String diskSerial = DiskInfoUtils.getDefaultDiskSerial();
        Long parentId = null;

        DirInfoEntity dirInfo;
        // The lookups and creates run under this bean's lock. Without it, two concurrent downloads
        // for the same user could both find no WeChat directory and each create one.
        synchronized (this) {
            // The lookup keys on the old-hash form of the default disk serial, while saveDir is
            // given the raw serial.
            dirInfo = dirInfoDao.selectByParams(FileUtils.WX_DIR, 0L, userId, DiskInfoUtils.toOldHash(diskSerial), false);
            if (dirInfo == null) {
                dirInfo = dirInfoService.saveDir(FileUtils.WX_DIR, 0L, 0, 1, true, userId, diskSerial);
            }
            // parentId starts as the top WeChat directory; for PDFs it is then replaced by the
            // article subdirectory beneath it.
            parentId = dirInfo.getId();

            if (isPdf) {
                dirInfo = dirInfoDao.selectByParams(FileUtils.WX_ARTICLE_DIR, dirInfo.getId(), userId, DiskInfoUtils.toOldHash(diskSerial), false);
                if (dirInfo == null) {
                    dirInfo = dirInfoService.saveDir(FileUtils.WX_ARTICLE_DIR, parentId, 0, 1, false, userId, diskSerial);
                }
                parentId = dirInfo.getId();
            }
        }

        // Resolves the show and real names in the target directory; they are used only when the
        // record is added after a successful download.
        FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(fileName, 1, parentId , DiskInfoUtils.toOldHash(diskSerial), userId, null,false);

        // The storage path returned for this disk and user is both the download target and the
        // location stored in the record.
        String realPath = storageFileUtils.getStoragePath(diskSerial, userId, null);

        String filePath = realPath;

//        下载公众号文件
        FileUtils.FileIsExists(new File(filePath).getParent());
        // On a failed download nothing is recorded or counted; only the error report goes out.
        boolean isSuccess = MethodUtils.downFile(url, filePath);
        if (!isSuccess) {
            JSONObject result = HttpJsonData.setAirkissResult("airKissError", accessId, airkissType, 0, id);
            MethodUtils.upReportChangeOwer(result);
            return;
        }

        // Only the device-upload path sets isTrans with an enckey. In that case the downloaded
        // file is passed to WXImgTran before it is recorded.
        if (isTrans && StrUtil.isNotBlank(enckey)) {
            CMUtilSo cmUtilSo = new CMUtilSo();
            cmUtilSo.WXImgTran(filePath, enckey);
        }

        // One timestamp serves as the daily counter's date key and as both time fields of the file
        // record.
        long timeStamp = System.currentTimeMillis();
        StatisticService.updateCountData(CountDataType.PUBLICNUM, DateUtils.formatDate(timeStamp));
        fileInfoService.addFile(ActionType.WX.getType(), DeviceModelOsType.WX.getType(), 9, false, null, timeStamp, timeStamp, true, userId, parentId , nameModel.getShowName(), false, DiskInfoUtils.toOldHash(diskSerial), nameModel.getRealName(), realPath);

        JSONObject result = HttpJsonData.setAirkissResult("airKissSuccess", accessId, airkissType, 1, id);
        MethodUtils.upReportChangeOwer(result);
    }

    /**
     * The services object may hold image, video and music entries, and each one present queues its
     * own download. The owner is found from the WeChat id in user, and JSON errors become a failed
     * result.
     */
    public ResultMsg WXCloudMsg(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        logger.info("收到消息:" + jsonData);
        try {
            JSONObject servicesJson = jsonData.optJSONObject("services");
            servicesJson.optJSONObject("wxmsg_file");
            JSONObject wxmsg_img = servicesJson.optJSONObject("wxmsg_image");
            JSONObject wxmsg_video = servicesJson.optJSONObject("wxmsg_video");
            JSONObject wxmsg_music = servicesJson.optJSONObject("wxmsg_music");
            String wxId = jsonData.optString("user");
            UserEntity userEntity = userDao.getByWechatId(wxId);
//            没有查询到绑定用户
            if (userEntity == null) {
                // An unbound WeChat id is reported as a device-upload error with neither an access
                // id nor a request id.
                logger.error("Wechat Airkiss 用户非法失败主动上报");
                JSONObject result = HttpJsonData.setAirkissResult("airKissError", null, AIRKISS_TYPE_DEVICE_UPLOAD, 2, null);
                MethodUtils.upReportChangeOwer(result);
                return ResultMsg.failed();
            }

            String accessId = userEntity.getAccessId();

            // Each call returns at once when its entry is absent, so one message queues between
            // zero and three downloads, all tagged as device uploads.
            handFileJson(wxmsg_img, ".jpg", accessId);
            handFileJson(wxmsg_video, ".mp4", accessId);
            handFileJson(wxmsg_music, ".mp3", accessId);
        } catch (JSONException e) {
            logger.error("异常出错", e);
            return ResultMsg.failed();
        }

        return ResultMsg.success();
    }

    /**
     * Falls back to a generated name when the entry has none. The enckey is passed on so the
     * worker can transform the file.
     */
    private void handFileJson(JSONObject msg, String fileSuf, String accessId) {
        if (msg == null) {
            return;
        }
        msg.optString("jpg");

        String fileName = msg.optString("name");

        String enckey = msg.optString("enckey");

        logger.info("method:handFileJson(): 微信文件打开方式传输文件--> {}", msg);

        if (StrUtil.isBlank(fileName)) {
            fileName = genFileName(fileSuf);
        }

        String url = msg.optString("download_url");

        // Copied into an effectively final local so the lambda can capture it.
        String finalFileName = fileName;
        ThreadPoolManager.threadPool.execute(() -> handleWechatFile(url, null, finalFileName, accessId, AIRKISS_TYPE_DEVICE_UPLOAD, false, true, enckey));

    }

    /**
     * A name is a second-resolution timestamp, then a random number from 1000 to 9998 (the bound
     * is exclusive), then the suffix. Names made in the same second differ only in the random
     * part.
     */
    @NotNull
    private String genFileName(String suf) {
        ThreadLocalRandom random = RandomUtil.getRandom();
        int rand = random.nextInt(1000, 9999);
        return DateUtil.format(new Date(), "yyyyMMddHHmmss") + rand + suf;
    }
}
