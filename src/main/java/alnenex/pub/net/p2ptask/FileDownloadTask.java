/*
 * Serves one peer-to-peer file download. A JSON command arrives through onMessage and is checked
 * against the external-network setting and the request parameters. serverFile then resolves the
 * requested record to a local path and stores the chosen File in the serverFile field. The length
 * reported to the peer is the tail model's origin size when the stored file carries one, otherwise
 * the file size. start streams the requested byte range in fixed-size chunks, waits for the
 * outgoing buffer to drain, and ends with either a finish message or release. A cancel command
 * clears isNotCancel, which start reads after its read loop.
 */
package alnenex.pub.net.p2ptask;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.google.gson.JsonObject;

import alnenex.common.components.IocBeanManager;
import alnenex.common.enums.CountDataType;
import alnenex.common.enums.FileSize;
import alnenex.common.enums.FileType;
import alnenex.common.enums.FlowType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.utils.DateUtils;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.components.BaseFileInfoUtils;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.utils.ThumbUtils;
import alnenex.pub.decoder.model.TailModel;
import alnenex.pub.decoder.service.TailModelService;
import alnenex.pub.decoder.util.ByteUtil;
import alnenex.pub.modules.device.service.StatisticService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.entity.FileInfoRecycleEntity;
import alnenex.pub.modules.files.service.FlowInfoService;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.modules.sys.service.UserService;

import io.dcsgo.model.SecretReq;
import io.dcsgo.util.JsonUtils;
import io.rtc.model.BaseBody;
import io.rtc.model.ErrorResponse;
import io.rtc.task.BaseTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.LoggerFactory;

public class FileDownloadTask extends BaseTask {
  private static final Logger  logger         = (Logger) LoggerFactory.getLogger(FileDownloadTask.class);

  UserService                  userService;

  private File                 serverFile     = null;
  /**
   * Set by serverFile from the record's length, then overwritten in onMessage with the tail
   * model's origin size or the file length before it is sent as fileLength.
   */
  private long                 orignLength    = 0;
  /**
   * Cleared by cancelDownloadTaskV2 and never set back to true here; once false, start stops
   * waiting for the buffer to drain and releases instead of sending the finish message.
   */
  private boolean              isNotCancel    = true;

  /**
   * Access id of the requester, used for the user lookup in serverFile and for recording download
   * flow.
   */
  private String               ower;
  private long                 requestFileId;

  /**
   * Replaced by the request's buffer value only when that value is positive.
   */
  private int                  sendBuffer     = 64000;

  /**
   * Number of bytes read from the file and passed to each sendData call in start.
   */
  private int                  bufferSize     = 8192;

  /**
   * UserService is resolved before connect so that onMessage can check the external-network
   * setting.
   */
  public FileDownloadTask(String id, String target, String label, String passID) {
    super(id, target, label, passID);
    userService = IocBeanManager.ioc.get(UserService.class);
    connect();
  }

  @Override
  protected void onRead() {

  }

  @Override
  protected void onData(byte[] bytes) {

  }

  @Override
  protected void onMessage(String message) {
    BaseBody baseBody;
    try {
      // 转换当前请求
      baseBody = PeerUtils.formatRequest(message);
      if (baseBody == null) {
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    // 解析下载信息
    SecretReq<Object> secretReq = (SecretReq<Object>) baseBody.getContent();
    ower = secretReq.getAccessId();
    //是否允许外网连接
    boolean allowExternalNet = userService.allowExternalNet();
    if (!allowExternalNet) {
      sendErrorData(baseBody, ResultCode.USER_EXTERNAL_CONNECT_ERROR.getCode(), ResultCode.USER_EXTERNAL_CONNECT_ERROR.getInfo());
      release();
      return;
    }
    logger.info("method:onMessage(): DownloadTask label: {} 数据：{} data:{}", label, message, secretReq.getData());
    if ("createDownloadTaskV2".equals(secretReq.getCmdName())) {
      long fileId = -1;
      long fileStart = 0;
      long fileEnd = 0;
      int small = 0;
      Integer fileCategory = 0;
      try {
        JsonObject dataJson = JsonUtils.toJsonObject((String) secretReq.getData());
        // Read as an int and widened to long; a missing key is expected to leave the -1 default,
        // which is rejected below.
        fileId = PeerUtils.getAsInt(dataJson, "fileId");
        requestFileId = fileId;
        fileStart = PeerUtils.getAsLong(dataJson, "fileStart");
        fileEnd = PeerUtils.getAsLong(dataJson, "fileEnd");
        small = PeerUtils.getAsInt(dataJson, "small");
        // The key is spelled fileCatetory, as the peer sends it.
        fileCategory = PeerUtils.getAsInt(dataJson, "fileCatetory");
        int buffer = PeerUtils.getAsInt(dataJson, "buffer");
        if (buffer > 0) {
          sendBuffer = buffer;
        }
      } catch (Exception e) {
        e.printStackTrace();
        sendErrorData(baseBody, ResultCode.PARAM_ERROR.getCode(), ResultCode.PARAM_ERROR.getInfo());
        return;
      }
      if (fileId == -1) {
        sendErrorData(baseBody, ResultCode.PARAM_ERROR.getCode(), ResultCode.PARAM_ERROR.getInfo());
        logger.info("method:onMessage(): 参数错误 fileId：{} | fileStart: {}", fileId, fileStart);
        return;
      }
      // A fileEnd of 0 means the end of the file, so only a non-zero end is compared; for example,
      // start 100 with end 50 is rejected.
      if (fileEnd != 0 && fileStart > fileEnd) {
        sendErrorData(baseBody, ResultCode.PARAM_ERROR.getCode(), ResultCode.PARAM_ERROR.getInfo());
        logger.info("method:onMessage(): 参数错误 fileId：{} | fileStart: {}", fileId, fileStart, fileEnd);
        return;
      }
      // Cleared so that a file resolved by an earlier request cannot be streamed if serverFile
      // fails before assigning it.
      serverFile = null;
      JsonObject jsonObject = serverFile(ower, fileId, secretReq.getDeviceId(), FileSize.valueOf(small), fileCategory);
      // Code 1 is the success code that serverFile starts with; every failure path there replaces
      // it with 404.
      if (jsonObject.has("code") && jsonObject.get("code").getAsInt() == 1) {
        if (serverFile == null) {
          sendErrorData(baseBody, 602, "系统异常");
          return;
        }
        try {
          // A stored file may carry a tail model whose origin size differs from the bytes on disk,
          // so the peer is told the original length.
          try (RandomAccessFile raf = new RandomAccessFile(serverFile.getAbsolutePath(), "r")) {
            if (TailModelService.existsTailModel(raf)) {
              TailModel model = TailModelService.getExistsTailModelInfo(raf);
              orignLength = ByteUtil.bytesToLong(model.getOriginTextSize8());
            } else {
              orignLength = serverFile.length();
            }
          }
        } catch (IOException e) {
          logger.error("method:onMessage(): 文件读取异常{}", e);
        }

        jsonObject.addProperty("fileLength", orignLength);
        baseBody.setContent(jsonObject);
        // start sends the response header itself and returns the number of bytes it streamed,
        // which is 0 on any failure.
        long total = start(baseBody, serverFile, fileStart, fileEnd);
        if (total > 0) {
          FlowInfoService flowInfoService = IocBeanManager.ioc.get(FlowInfoService.class);
          flowInfoService.recordFlow(AccessIdUserIdManager.getUserId(ower), FlowType.DOWNLOAD.getType(), total);
        }
      } else {
        // The 404 response from serverFile is forwarded as is, and after a short wait the task is
        // released.
        baseBody.setContent(jsonObject);
        sendData(baseBody.toString().getBytes(), false);
        waitTime(100);
        release();
      }
    } else if ("cancelDownloadTaskV2".equals(secretReq.getCmdName())) {
      // Only the flag changes here; the running start call reads it once its read loop ends.
      isNotCancel = false;
      logger.info("method:onMessage(): DownloadTask 接收到取消发送指令，isNotCancel: false，label: {}", label);
    }

  }

  private long    end         = 0;
  private long    mCurrentByte   = 0;
  private long    mLastUpdateTime = 0;
  private long    mSpeed         = 0;
  private long    last           = 0;
  
  
  /**
   * Adds data to a byte counter and recomputes the rate at most once per second as bytes × 1000 /
   * elapsed ms. For example, 500000 bytes over 1250 ms gives 400000 bytes/s; calls within the same
   * second return the previous rate.
   */
  private String setSpeed(long data){
    mCurrentByte += data;
    long currentTime = System.currentTimeMillis();
    long diffTime = currentTime - mLastUpdateTime;
    if (diffTime == 0) {
      return PeerUtils.speed(mSpeed);
    }
    if (diffTime < 1000) {
      return PeerUtils.speed(mSpeed);
    }
    mLastUpdateTime = currentTime;
    mSpeed = mCurrentByte * 1000 / diffTime;
    mCurrentByte = 0;
    
    return PeerUtils.speed(mSpeed);
  }

  @Override
  protected void onError(int code, String message) {

  }

  /**
   * The response header is sent before the file is opened; if that send fails, the task is
   * released and 0 is returned.
   */
  public long start(BaseBody baseBody, File file, Long start, long end) {
    RandomAccessFile raf = null;
    try {
      logger.info("method:start(): start:{},end:{}", start, end);
      if (sendData(baseBody.toString().getBytes(), false)) {
        long startTime = System.currentTimeMillis();
        raf = new RandomAccessFile(file.getPath(), "r");
        TailModel model = null;
        // With an end of 0, the range runs to the tail model's origin size when one exists,
        // otherwise to the raw file length.
        if (TailModelService.existsTailModel(raf)) {
          model = TailModelService.getExistsTailModelInfo(raf);
          Long fileLength = ByteUtil.bytesToLong(model.getOriginTextSize8());
          end = end == 0 ? fileLength : end;
        } else {
          end = end == 0 ? raf.length() : end;
        }
        // start is a raw offset into the stored file, with no translation for the tail model.
        raf.seek(start);
        boolean hasNext = true;
        long total = 0;
        boolean isFirst = true;
        int nRead = 0;
        byte barray[] = new byte[bufferSize];
        // Example: start 0 and end 10000 give 10000 bytes, read as one full 8192-byte chunk and a
        // second chunk that is trimmed below.
        Long subLength = end - start;
        // total is tested before reading, so no extra read happens after the range is covered; a
        // failed send (hasNext false) ends the loop after that chunk.
        while (total < subLength && (nRead = raf.read(barray)) != -1 && hasNext) {
          total += nRead;
          // 首块数据需还原文件头4字节
          if (model != null && start < 4 && isFirst) {
            byte[] pref = ArrayUtil.sub(model.getHead4(), start.intValue(), 4);
            byte[] subf = ArrayUtil.sub(barray, 4 - start.intValue(), nRead);
            barray = ArrayUtil.addAll(new byte[][] { pref, subf });
            isFirst = false;
          }
          // The last chunk is cut to the bytes still owed; in the 10000-byte example, remain =
          // 10000 − 8192 = 1808.
          if (total >= subLength) {
            Long remain = subLength - (total - nRead);
            barray = ArrayUtil.sub(barray, 0, remain.intValue());
          }
          hasNext = sendData(barray, true);
        }
        // Waits until queued data has gone out or a cancel arrives, so the finish message does not
        // overtake file data.
        while (hasBufferedAmount() && isNotCancel) {
          waitTime(10);
        }
        // total is returned on both branches, so onMessage records flow for a cancelled or partial
        // transfer as well.
        if (isNotCancel && hasNext) {
          logger.info("method:start(): DownloadTask {} send-Time:{}", label, (System.currentTimeMillis() - startTime));
          waitTime(10);
          sendFinish();
          return total;
        } else {
          logger.info("method:start(): DownloadTask {} 发送暂停，isNotCancel:", label, isNotCancel);
          release();
          return total;
        }
      } else {
        logger.error("method:start(): DownloadTask {} 发送异常: ", label);
        waitTime(100);
        release();
        return 0;
      }
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      if (raf != null) {
        try {
          raf.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return 0;
  }

  /**
   * 发送Error
   * 
   * @param code
   *          错误码
   * @param info
   *          错误信息
   */
  private void sendErrorData(BaseBody baseBody, int code, String info) {
    // Every error reply ends the session; the 100 ms wait before release gives the message time to
    // leave.
    baseBody.setContent(new ErrorResponse(code, info).toJsonObject());
    String responeData = baseBody.toString();
    sendData(responeData.getBytes(), false);
    logger.error("method:sendErrorData(): DownloadTask {},发送异常: {}", label, responeData);
    waitTime(100);
    release();
  }

  /**
   * 完成
   * 
   */
  private void sendFinish() {
    // Completion is signalled with code 1, the same success code serverFile uses, wrapped in a new
    // BaseBody rather than the request's.
    JsonObject jsonObject = new ErrorResponse(1, "发送完成").toJsonObject();
    BaseBody requestBaseBody = new BaseBody(jsonObject);
    String responeData = requestBaseBody.toString();
    if (sendData(responeData.getBytes(), false)) {
      logger.info("method:sendFinish(): DownloadTask {} 发送完成:{}", label, responeData);
    } else {
      logger.info("method:sendFinish(): DownloadTask {} 发送完成ERROR:{}", label, responeData);
    }
    waitTime(10);
    release();
  }

  /**
   * 下载文件处理
   * 
   * @param accessId
   *          用户accessId
   * @param fileId
   *          文件ID
   */
  public JsonObject serverFile(String accessId, long fileId, String  deviceId, FileSize fileSizeType, Integer fileCategory) {
    // The result starts as success and each failed check returns a 404 response in its place.
    JsonObject result = new ErrorResponse(1, "请求成功").toJsonObject();
    String path = null;
    //校验设备ID
    if(StrUtil.isEmpty(deviceId) || !deviceId.equals(PropertyHelper.deviceId)) {
        result = new ErrorResponse(404, "找不到文件").toJsonObject();
        return result;
    }
    try {
      if (fileId <= 0) {
        result = new ErrorResponse(404, "找不到文件").toJsonObject();
        return result;
      }
      UserDao userDao = IocBeanManager.ioc.get(UserDao.class);
      UserEntity user = userDao.selectByAccessId(accessId, true);
      if (user == null) {
        logger.warn("method:serverFile(): 非法用户--> accessId:{}", accessId);
        result = new ErrorResponse(404, "非法用户").toJsonObject();
        return result;
      } else {
        logger.warn("method:serverFile(): 合法用户--> accessId:{}", accessId);
      }

      DirFileInfoUtils dirFileInfoUtils = IocBeanManager.ioc.get(DirFileInfoUtils.class);
      FileInfoDao fileInfoDao = IocBeanManager.ioc.get(FileInfoDao.class);
      FileInfoRecycleDao recycleDao = IocBeanManager.ioc.get(FileInfoRecycleDao.class);
      BaseFileInfoUtils baseFileInfoUtils = IocBeanManager.ioc.get(BaseFileInfoUtils.class);
      BaseFileInfoEntity fileInfo = baseFileInfoUtils.selectById(fileId, FileCategoryEnums.getCategory(fileCategory));
      FileInfoRecycleEntity delFileInfo = null;
      Integer fileType = null;
      // Source downloads look up the live record first and fall back to the recycle bin by the
      // same id.
      if (fileSizeType == FileSize.SOURCE) {
        if (fileInfo != null) {
          orignLength = fileInfo.getFileLen();
          path = dirFileInfoUtils.getAbsolutePath(fileInfo);
          fileType = fileInfo.getFileType();
        } else {
          delFileInfo = recycleDao.selectById(new Long(fileId));
          if (delFileInfo == null) {
            return new ErrorResponse(404, "文件不存在").toJsonObject();
          }
          path = dirFileInfoUtils.getRecycleFilePath(delFileInfo);
          fileType = delFileInfo.getFileType();
        }

      } else if (fileSizeType == FileSize.MEDIUM && fileInfo.getFileType() != FileType.VIDEO.getType()) {
        path = dirFileInfoUtils.getMediumPicPath(fileId, fileInfo.getFileCategory());
      } else {
        path = dirFileInfoUtils.getSmallPicPath(fileId, fileInfo.getFileCategory());
      }
      serverFile = new File(path);
      // A missing file, or an empty picture file, is reported as missing; for size types 1 and 3
      // this also triggers regeneration of the small thumbnail.
      if (!serverFile.exists() || (serverFile.length() == 0 && fileType == FileType.PIC.getType())) {
        logger.error("method:serverFile(): 文件不存在或长度为零--> path:{},length:{}", path);
        result = new ErrorResponse(404, "文件不存在").toJsonObject();
        if(fileSizeType.getType() == 1 || fileSizeType.getType() == 3) {
          ThumbUtils.reGenSmallPic(fileId, fileInfo.getFileCategory());
        }
        return result;
      }
      // Network usage is counted only once a file has been found, keyed by the formatted current
      // date.
      StatisticService.updateCountData(CountDataType.NET, DateUtils.formatDate(System.currentTimeMillis()));
      return result;
    } catch (Throwable e) {
      // Any exception during lookup falls through to the generic 404 response below, with
      // serverFile possibly still null.
      e.printStackTrace();
    }
    result = new ErrorResponse(404, "找不到文件").toJsonObject();
    return result;
  }

}
