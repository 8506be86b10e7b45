/*
 * Receives one file streamed over a peer connection and records it once it is complete. Each
 * control message comes through onMessage, is unwrapped by PeerUtils.formatRequest and is
 * dispatched on its command name. Any command other than finish or cancel creates a task record,
 * opens an append stream at a temporary path and replies once the channel is up. Raw bytes then
 * arrive through onData and are appended to that stream. finishUploadTaskV2 checks the file length
 * against the declared size, records or moves the file, replies with a code, deletes the task
 * record and releases the connection. It reads uploadTask, file and tmpFilePath, which only the
 * create branch sets on the same object.
 */
package alnenex.pub.net.p2ptask;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.IoUtil;

import alnenex.common.components.IocBeanManager;
import alnenex.common.enums.ActionType;
import alnenex.common.enums.CountDataType;
import alnenex.common.enums.FlowType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.DateUtils;
import alnenex.pub.common.utils.HttpJsonData;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.device.service.StatisticService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.FileUploadTaskDao;
import alnenex.pub.modules.files.entity.FileUploadTaskEntity;
import alnenex.pub.modules.files.service.FileInfoService;
import alnenex.pub.modules.files.service.FileUploadTaskService;
import alnenex.pub.modules.files.service.FlowInfoService;
import alnenex.pub.modules.pubfile.dao.PubGroupDao;
import alnenex.pub.modules.pubfile.service.PubFileInfoService;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.modules.sys.service.UserService;
import alnenex.pub.vo.SignalToMqtt;

import io.dcsgo.model.SecretReq;
import io.dcsgo.util.JsonUtils;
import io.rtc.model.BaseBody;
import io.rtc.model.ErrorResponse;
import io.rtc.task.BaseTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class FileUploadTask extends BaseTask {
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(FileUploadTask.class);

    private static final Logger logger = (Logger) LoggerFactory.getLogger(FileUploadTask.class);
    /**
     * Each service below is looked up from IocBeanManager when an instance is constructed, so the
     * container must be ready before any task is built.
     */
    FileUploadTaskDao fileUploadTaskDao = IocBeanManager.ioc.get(FileUploadTaskDao.class);
    FileUploadTaskService fileUploadTaskService = IocBeanManager.ioc.get(FileUploadTaskService.class);
    FileInfoService fileInfoService = IocBeanManager.ioc.get(FileInfoService.class);
    DirFileInfoUtils dirFileInfoUtils = IocBeanManager.ioc.get(DirFileInfoUtils.class);
    DeviceFileSysService deviceFileSysService = IocBeanManager.ioc.get(DeviceFileSysService.class);
    PubGroupDao pubGroupDao = IocBeanManager.ioc.get(PubGroupDao.class);
    PubFileInfoService pubFileInfoService = IocBeanManager.ioc.get(PubFileInfoService.class);
    /**
     * Loaded by selectByTaskId in the create branch, read by the finish branch, and set to null by
     * cancel.
     */
    private FileUploadTaskEntity uploadTask;
    private String taskId;

    /**
     * Opened in append mode by the create branch; onData writes only while it is non-null.
     */
    private FileOutputStream fos;
    private File file;
    /**
     * Built as pathDir plus the separator plus the task id, so task "t1" writes to
     * <root><UPLOADPATH>t1/t1.
     */
    private String tmpFilePath;
    private String pathDir;

    /**
     * connect() runs straight after the base constructor, before any message is handled.
     */
    public FileUploadTask(String id, String target, String label, String passID) {
        super(id, target, label, passID);
        connect();
    }

    @Override
    protected void onRead() {

    }

    @Override
    protected void onData(byte[] data) {
        // Bytes that arrive before the create branch has opened the stream are dropped. A failed
        // write is only logged, and the stream stays open for later chunks.
        if (fos != null) {
            try {
                fos.write(data);
            } catch (IOException e) {
                logger.error("method:onData(): 写入文件失败--> ", e);
                return;
            }
        }
    }

    @Override
    protected void onMessage(String message) {
        logger.info("method:onMessage(): label: {},msg:{}", label, message);

        BaseBody baseBody = null;
        try {
            // formatRequest catches its own parse errors, so this catch only sees exceptions that
            // escape it.
            baseBody = PeerUtils.formatRequest(message);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        SecretReq secretReq = (SecretReq) baseBody.getContent();

        // The external-network check runs before the switch, so it gates create, finish and cancel
        // alike. A refusal replies with an error body in the same envelope and then releases.
        boolean allowExternalNet = IocBeanManager.ioc.get(UserService.class).allowExternalNet();
        if (!allowExternalNet) {
            baseBody.setContent(new ErrorResponse(ResultCode.USER_EXTERNAL_CONNECT_ERROR.getCode(), ResultCode.USER_EXTERNAL_CONNECT_ERROR.getInfo()).toJsonObject());
            String respone = baseBody.toString();
            sendData(respone.getBytes(), false);
            release();
            return;
        }

        String cmdName = secretReq.getCmdName();
        switch (cmdName) {

            case "finishUploadTaskV2":
                String info = "上传成功";
                // 1 is the success code. Every failure path below replaces it with 2009 and the
                // failure text.
                int code = 1;
                // The stream is closed before the length check, so no later onData call can grow
                // the file.
                IoUtil.close(fos);
                // The upload counts as complete only when the bytes on disk equal the declared
                // size. For example, a declared 1000 with 999 on disk skips all recording and
                // replies 2009.
                if (uploadTask.getFileSize() == file.length()) {
                    try {
                        // The status is saved first, so if a later step throws, the record keeps
                        // status 1 while the reply says 2009.
                        uploadTask.setStatus(1);
                        fileUploadTaskDao.update(uploadTask);
                        long timeStamp = secretReq.getTimeStamp();
                        long appSize = uploadTask.getFileSize();
                        Long userId = AccessIdUserIdManager.getUserId(uploadTask.getAccessId());
                        Long dirId = new Long(uploadTask.getDirId());

                        if (!uploadTask.isExternal()) {
                            // A null uploadType is treated as 0, the personal file path.
                            Integer uploadType = uploadTask.getUploadType() == null ? 0 : uploadTask.getUploadType().intValue();
                            switch (uploadType) {
                                case 0:
                                    // A negative dirId marks an image backup. For example, dirId
                                    // -1 gives IMG_BACKUP, and dirId 5 gives UPLOAD.
                                    Integer actionType = (uploadTask != null && uploadTask.getDirId() < 0) ? ActionType.IMG_BACKUP.getType() : ActionType.UPLOAD.getType();
                                    fileInfoService.handFileRecord(actionType, uploadTask.getDtype(), uploadTask.getCoverFile(),
                                            1, uploadTask.getIsCollect(), uploadTask.getFileMd5(), uploadTask.getDateTaken(), true, userId,
                                            dirId, uploadTask.getFileName(), uploadTask.getIsSafeBox(), uploadTask.getDiskSerial(), tmpFilePath, uploadTask.getParentPath());
                                    break;
                                case 1:
                                    Long groupId = uploadTask.getGroupId();
                                    // Group uploads take the disk key from the stored group row
                                    // for the task's groupId.
                                    Integer diskKey = pubGroupDao.selectById(groupId).getDiskKey();
                                    pubFileInfoService.handFileRecord(ActionType.PUB_GROUP_FILE_ADD.getType(), uploadTask.getDtype(),
                                            uploadTask.getCoverFile(), 1, uploadTask.getDateTaken(), uploadTask.getUserId(), dirId,
                                            uploadTask.getFileName(), tmpFilePath, uploadTask.getParentPath(), diskKey, uploadTask.getGroupId(),uploadTask.getFileId());
                                    break;
                                // An unknown uploadType sets code 2009 but does not throw. The
                                // statistic and flow updates below still run, and the reply
                                // carries 2009.
                                default:
                                    log.error("method:handUploadSuccess(): 参数yic: uploadType: {}", uploadTask.getUploadType());
                                    code = 2009;
                                    break;
                            }
                            // The remote-upload counter is keyed by the date of the timestamp sent
                            // in the request, not by the server clock.
                            StatisticService.updateCountData(CountDataType.HttpRemote, DateUtils.formatDate(timeStamp));
                        } else {
                            File destFile;
                            // With coverFile 1, an existing file of the same name is deleted and
                            // then replaced. Otherwise genNewFileName supplies a name for the
                            // target directory.
                            if (uploadTask.getCoverFile() == 1) {
                                // resolveInDir throws when the name leads outside the external
                                // path. The catch below turns that into reply code 2009.
                                destFile = resolveInDir(uploadTask.getExternalPath(), uploadTask.getFileName());
                                if (destFile.exists()) {
                                    FileUtils.forceDelete(destFile);
                                }
                            } else {
                                destFile = resolveInDir(uploadTask.getExternalPath(), dirFileInfoUtils.genNewFileName(uploadTask.getExternalPath(),uploadTask.getFileName(),0,true));
                            }
                            // The rename result is logged, and a failed rename replies 2009.
                            boolean renamed = new File(tmpFilePath).renameTo(destFile);
                            logger.info("method:streamUploadFile(): 上传结果：{}", renamed);
                            if (!renamed) {
                                throw new IOException("rename failed: " + destFile.getPath());
                            }
                        }
                        // Traffic is recorded as the declared file size, and only when no earlier
                        // step in the try has thrown.
                        FlowInfoService flowInfoService = IocBeanManager.ioc.get(FlowInfoService.class);
                        flowInfoService.recordFlow(userId, FlowType.UPLOAD.getType(), appSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                        info = "上传文件失败";
                        code = 2009;
                    }
                } else {
                    info = "上传文件失败";
                    code = 2009;
                }

                // The reply reuses the incoming envelope, with its content replaced by the code
                // and the info text.
                baseBody.setContent(new ErrorResponse(code, info).toJsonObject());
                String respone = baseBody.toString();
                logger.info("method:onMessage(): 上传任务 返回 {}", respone);
                sendData(respone.getBytes(), false);
                // The task record is deleted after the reply whatever the outcome. The temporary
                // file is not touched here.
                fileUploadTaskDao.deleteUploadTask(taskId);
                // The 100 ms pause separates sending the reply from releasing the connection.
                waitTime(100);
                // 释放连接资源
                release();

                break;
            // Cancel deletes the record and closes the stream. Any bytes already written stay at
            // tmpFilePath.
            case "cancelUploadTaskV2":
                fileUploadTaskDao.deleteUploadTask(taskId);
                IoUtil.close(fos);
                uploadTask = null;
                // 释放连接资源
                release();
                break;
            // Every command name not matched above is handled as a create request.
            default:

                SignalToMqtt signalToMqtt = new SignalToMqtt(secretReq);

                // A result code of 1 means the task was created, and its data is a JSONObject
                // holding the new taskId.
                ResultMsg res = fileUploadTaskService.createUploadTask(signalToMqtt.getMsgModel());
                //文件上传流文件保存指定位置
                if (res.getCode() == 1) {
                    try {
                        JSONObject dataObject = (JSONObject) res.getData();
                        // This local taskId shadows the field. The field is set further down from
                        // the loaded entity.
                        String taskId = dataObject.optString("taskId");
                        uploadTask = fileUploadTaskDao.selectByTaskId(taskId);

                        pathDir = "";
                        //判断是否是外部存储挂载路径
                        boolean isExternal = uploadTask.isExternal();
                        String diskSerial = uploadTask.getDiskSerial();
                        // For external storage, the upload directory sits under the root of the
                        // file system that holds externalPath. If no such file system is found,
                        // the connection is released without any reply.
                        if (isExternal) {
                            DeviceFileSysEntity fsEntity = deviceFileSysService.getExternalFs(uploadTask.getExternalPath());
                            if (fsEntity == null) {
                                release();
                                return;
                            }
                            pathDir = fsEntity.getRootPath() + alnenex.pub.common.utils.FileUtils.UPLOADPATH + uploadTask.getTaskId();
                        } else {
                            // For internal storage, the root comes from the disk serial, and the
                            // user's STORE directory is created as well.
                            pathDir = alnenex.pub.common.utils.FileUtils.getRootDir(diskSerial) + alnenex.pub.common.utils.FileUtils.UPLOADPATH + uploadTask.getTaskId();
                            //创建内部存储路径
                            alnenex.pub.common.utils.FileUtils.FileIsExists(alnenex.pub.common.utils.FileUtils.getRootDir(diskSerial) + alnenex.pub.common.utils.FileUtils.STORE + uploadTask.getUserId());
                        }

                        //创建上传文件存储路径
                        alnenex.pub.common.utils.FileUtils.FileIsExists(pathDir);

                        tmpFilePath = pathDir + File.separator + uploadTask.getTaskId();
                        this.taskId = uploadTask.getTaskId();

                        file = new File(tmpFilePath);
                        logger.info("method:onMessage(): 已准备接收文件流,taskId :{}", taskId);
                        // Append mode keeps bytes already in a file of the same path instead of
                        // truncating it.
                        fos = new FileOutputStream(file, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("method:onMessage(): 已准备接收文件流 异常--> {}", e);
                        release();
                        return;
                    }
                }
                // The whole ResultMsg is signed and sent back, including when creation failed, so
                // the peer always gets its code here.
                JSONObject encRes = HttpJsonData.addSign2_5(new JSONObject(res));
                baseBody.setContent(JsonUtils.toJsonObject(encRes.toString()));
                respone = baseBody.toString();
                long curTime = System.currentTimeMillis();
                //等待peer 是否准备好
                while (channelInfo == null && System.currentTimeMillis() - curTime < 50 * 1000) {
                    if (null == channelInfo) {
                        logger.info("method:onMessage(): [等待]channelInfo连接");
                    }
                    waitTime(500);
                }

                logger.info("method:onMessage(): 返回{}", respone);
                // A failed send releases the task. On success the connection stays open so onData
                // can receive the file.
                boolean success = sendData(respone.getBytes(), false);
                if (!success) {
                    release();
                }

        }
    }

    @Override
    protected void onError(int code, String message) {

    }

    /**
     * Canonicalises both paths and compares them by path components. For example, base /mnt/a with
     * name ../b/x resolves to /mnt/b/x and throws, and /mnt/ab also fails under /mnt/a. The
     * returned file is the uncanonicalised target.
     */
    private static File resolveInDir(String baseDir, String name) throws IOException {
        File target = new File(baseDir + File.separator + name);
        File base = new File(baseDir).getCanonicalFile();
        if (!target.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException("path outside of directory: " + name);
        }
        return target;
    }

    @Override
    public void release() {
        super.release();
        logger.info("method:release()");
    }
}
