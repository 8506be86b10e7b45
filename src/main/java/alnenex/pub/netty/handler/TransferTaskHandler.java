/*
 * Receives a resumable upload for a task created earlier, writes the file body into a per-task
 * temporary file, and records the file once its size matches the task. A request on
 * /command/WeiPhoto/TransFileToDevice.json checks the task, the accessId, ownership and free
 * space, then fills the per-connection field taskModel. Later HttpContent chunks have the
 * multipart header cut off by NettyUploadContentParseUtils and are handed to a NettyUploadHelper
 * for writing. On the last chunk the handler waits for the writes, compares sizes and calls
 * handUploadSuccess. Everything that is not part of such an upload goes on down the pipeline.
 */
package alnenex.pub.netty.handler;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.enums.CountDataType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.DateUtils;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.NettyResponseUtil;
import alnenex.pub.modules.device.service.StatisticService;
import alnenex.pub.modules.files.entity.FileUploadTaskEntity;
import alnenex.pub.modules.files.service.FileInfoService;
import alnenex.pub.modules.files.service.FileUploadTaskService;
import alnenex.pub.modules.pubfile.dao.PubGroupDao;
import alnenex.pub.modules.pubfile.service.PubFileInfoService;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.modules.sys.service.UserService;
import alnenex.pub.netty.handler.upload.NettyFileUploadModel;
import alnenex.pub.netty.handler.upload.NettyUploadContentParseUtils;
import alnenex.pub.netty.handler.upload.NettyUploadHelper;
import alnenex.pub.netty.handler.upload.UploadBeanManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 文件上传
 */
public class TransferTaskHandler extends SimpleChannelInboundHandler<HttpObject> {

    private static final Logger log = LoggerFactory.getLogger(TransferTaskHandler.class);

    private static final Logger logger = LoggerFactory.getLogger(TransferTaskHandler.class);

    private UserService userService = IocBeanManager.ioc.get(UserService.class);

    private FileUploadTaskService fileUploadTaskService = IocBeanManager.ioc.get(FileUploadTaskService.class);

    private FileInfoService fileInfoService = IocBeanManager.ioc.get(FileInfoService.class);

    private CacheManager cacheManager = IocBeanManager.ioc.get(CacheManager.class);

    PubFileInfoService pubFileInfoService = IocBeanManager.ioc.get(PubFileInfoService.class);
    PubGroupDao pubGroupDao = IocBeanManager.ioc.get(PubGroupDao.class);

    /******************************不允许多线程共享的变量*****************************/
    /**
     * 上传任务模型
     */
    private NettyFileUploadModel taskModel;
    /******************************不允许多线程共享的变量*****************************/


    public TransferTaskHandler() {
        // Auto-release is off so forwarded objects reach later handlers still alive, and chunk
        // buffers can be cleared and refilled in handFileContent before they go to the helper.
        super(false);
    }


    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpObject httpObject) throws Exception {


        // A FullHttpRequest is both an HttpRequest and an HttpContent, so it runs through this
        // branch and then the content branch below; a plain HttpRequest runs only this one.
        if (httpObject instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) httpObject;

            String uri = request.uri();
            if (uri.contains("/command/WeiPhoto/TransFileToDevice.json")) {
                try {

                    final QueryStringDecoder decoderQuery = new QueryStringDecoder(uri);
                    final Map<String, List<String>> uriAttributes = decoderQuery.parameters();

                    // Each get(0) throws when its parameter is missing, including TimeStamp and
                    // fileStart, and the catch answers 500.
                    final String taskId = uriAttributes.get("taskId").get(0);
                    final String accessId = uriAttributes.get("accessId").get(0);
                    final String strTime = uriAttributes.get("TimeStamp").get(0);
                    final String fileStart = uriAttributes.get("fileStart").get(0);

                    FileUploadTaskEntity uploadTask = fileUploadTaskService.selectByTaskId(taskId);
                    if (uploadTask == null) {
                        NettyResponseUtil.response2(ctx, httpObject,
                                ResultMsg.message(ResultCode.DATA_ERROR), true);
                        return;
                    }

                    UserEntity userEntity = cacheManager.getUser(accessId);
                    if (userEntity == null) {
                        NettyResponseUtil.response2(ctx, httpObject,
                                ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR), true);
                        return;
                    }

                    long timeStamp;
                    // The client's TimeStamp is used only when it is present and
                    // GlobalConstants.isSyncTime is false; otherwise the server clock is used. In
                    // this file the value only sets the statistics date in handUploadSuccess.
                    if (StrUtil.isNotBlank(strTime) && !GlobalConstants.isSyncTime) {
                        timeStamp = Long.parseLong(strTime);
                    } else {
                        timeStamp = System.currentTimeMillis();
                    }

                    Long userId = AccessIdUserIdManager.getUserId(accessId);
                    boolean isAuth = userService.isDeviceUser(userId);
                    // The caller must be a device user and must own the task. The ids are compared
                    // as strings, so the two sides match by value whatever numeric type the entity
                    // returns.
                    if (!isAuth || !String.valueOf(userId).equals(String.valueOf(uploadTask.getUserId()))) {
                        NettyResponseUtil.response2(ctx, httpObject,
                                ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR), true);
                        return;
                    }

                    final String diskSerial = uploadTask.getDiskSerial();

                    final String tmpTaskDir = FileUtils.getRootDir(diskSerial) + FileUtils.UPLOADPATH + uploadTask.getTaskId();

                    FileUtils.FileIsExists(tmpTaskDir);
                    FileUtils.FileIsExists(FileUtils.getRootDir(diskSerial) + FileUtils.STORE + uploadTask.getUserId());

                    // Space is checked against the whole task size, not the bytes still missing,
                    // so a resumed upload needs as much room as a fresh one.
                    boolean hasEnough = FileUtils.hasAvailableMoveSpace(tmpTaskDir, uploadTask.getFileSize());
                    if (!hasEnough) {
                        NettyResponseUtil.response2(ctx, httpObject,
                                ResultMsg.message(ResultCode.FILE_SPACE_NOT_AVAILABLE), true);
                        return;
                    }

                    // Any helper still registered under this taskId from an earlier attempt is
                    // dropped before the first chunk registers a new one.
                    UploadBeanManager.delUploadBean(taskId);

                    final String tmpFilePath = tmpTaskDir + File.separator + uploadTask.getTaskId();
                    final long fileLength = uploadTask.getFileSize();
                    final File tmpFile = new File(tmpFilePath);
                    long fileIdx;

                    // This sets the resume point. With no temp file, writing starts at 0;
                    // otherwise it starts at the current length. For example, 4096 bytes on disk
                    // for a 10000-byte task means readIdx starts at 4096 and 5904 bytes are still
                    // expected.
                    if (!tmpFile.exists()) {
                        fileIdx = 0L;
                    } else {
                        fileIdx = tmpFile.length();
                        // The body is already complete, so the record is saved at once without
                        // reading any content. taskModel exists only for handUploadSuccess and is
                        // then cleared, so any following chunks are forwarded.
                        if (tmpFile.length() == fileLength) {
                            taskModel = new NettyFileUploadModel();
                            taskModel.setUploadTask(uploadTask);
                            taskModel.setTimeStamp(timeStamp);
                            taskModel.setTmpFilePath(tmpFilePath);
                            Integer code = handUploadSuccess(tmpFile);
                            taskModel = null;
                            NettyResponseUtil.response2(ctx, httpObject,
                                    ((code == 1) ? ResultMsg.success() : ResultMsg.failed()), true);
                            return;
                        }
                    }

                    // The file is opened in append mode, so new bytes land after the resume point.
                    final FileOutputStream os = new FileOutputStream(tmpFile, true);
                    final FileChannel fileChannel = os.getChannel();

                    taskModel = new NettyFileUploadModel();
                    taskModel.setUploadTask(uploadTask);
                    taskModel.setTimeStamp(timeStamp);
                    taskModel.setTmpTaskDir(tmpTaskDir);
                    taskModel.setTmpFilePath(tmpFilePath);
                    taskModel.setFileLength(fileLength);
                    taskModel.setTmpFile(tmpFile);
                    taskModel.setReadIdx(fileIdx);
                    taskModel.setOs(os);
                    taskModel.setFileChannel(fileChannel);
                    // isHead starts true so the first content chunk creates the helper and parses
                    // the multipart header.
                    taskModel.setIsHead(new AtomicBoolean(true));
                    taskModel.setTaskId(uploadTask.getTaskId());


                } catch (Exception e) {
                    log.error("异常错误" + e);
                    NettyResponseUtil.response(ctx, request,
                            new NettyResponseUtil.NettyResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR), true);
                    // This closes the stream or ends the helper if taskModel was already filled
                    // in, and clears the model.
                    releaseOs();
                }

            } else {
                //流程路由：
                ctx.fireChannelRead(httpObject);
            }

        }

        if (httpObject instanceof HttpContent) {

            // Content belongs to an upload only while taskModel is set, that is, from an accepted
            // request until its last chunk or an error.
            if (taskModel != null) {
                HttpContent chunk = (HttpContent) httpObject;
                try {
                    handFileContent(ctx, chunk);
                } catch (Exception e) {
                    log.error("method:channelRead0(): 上传任务错误--> {}", e);
                    NettyResponseUtil.response2(ctx, httpObject, ResultMsg.failed(), true);
                    releaseOs();
                }

            } else {
                //流程路由：
                ctx.fireChannelRead(httpObject);
            }
        }


    }

    /**
     * @description：处理文件流
     */
    private void handFileContent(ChannelHandlerContext ctx, HttpContent httpObject) throws IOException {

        ByteBuf content = httpObject.content();

        final int readLength = content.readableBytes();

        // An empty chunk gets a failed response. The one exception is an empty last chunk after
        // the header is fully parsed, which just falls through to finish the upload.
        if (readLength == 0 && !(httpObject instanceof LastHttpContent && taskModel.isHeadHasSubPre())) {
            NettyResponseUtil.response2(ctx, httpObject, ResultMsg.failed(), true);
            return;
        }

        // getAndSet makes only the first chunk take this branch, even when the header turns out to
        // span several chunks.
        if (taskModel.getIsHead().getAndSet(false)) {
            //第一次
            CountDownLatch cnd = new CountDownLatch(1);
            NettyUploadHelper nettyUploadHelper = new NettyUploadHelper(taskModel.getFileChannel(),
                    taskModel.getOs(),
                    cnd,
                    taskModel.getTmpFilePath(),
                    taskModel.getFileLength(),
                    taskModel.getTaskId());

            // The helper is registered under the task id so delUploadBean can find it on a later
            // request for the same task.
            UploadBeanManager.addUploadBean(nettyUploadHelper);
            taskModel.setNettyUploadHelper(nettyUploadHelper);
            // 判断请求头部至少两个 boundary 是否全部传输过来
            byte[] b0 = new byte[readLength];
            content.readBytes(b0);

            // parseContentPre looks for the complete multipart header and sets headHasSubPre when
            // it has it. The later branch prepends getHeaderByte() to the new bytes before calling
            // it again.
            NettyUploadContentParseUtils.parseContentPre(taskModel, b0);
            log.info("method:handFileContent(): 是否截取完全请求头--boundary-----> {}", taskModel.isHeadHasSubPre());
            if (!taskModel.isHeadHasSubPre()) {
                // The header is not complete yet, so this chunk is released and nothing is
                // written; the next chunk takes the else branch below.
                ReferenceCountUtil.release(httpObject);
                return;//说明，说明还没有接收到最后的请求头
            }

            // Only the file bytes of this chunk come back. The same ByteBuf is cleared and
            // refilled with them so it can go to writeFile unchanged.
            byte[] sub = NettyUploadContentParseUtils.subContentInFirstChunk(b0, taskModel);
            content.clear();
            //1、去除原请求头和换行trim1
            //2、舍弃掉尾部\r\n和字符\r\n的最后字节内容trim2
            content.writeBytes(sub);
        } else {

            // 第二次开始
            if (!taskModel.isHeadHasSubPre()) {
                // The header is still incomplete, so these bytes are joined to the saved header
                // bytes and parsed again.
                byte[] b0 = new byte[readLength];
                content.readBytes(b0);

                byte[] allByte = ArrayUtil.addAll(taskModel.getHeaderByte(), b0);

                NettyUploadContentParseUtils.parseContentPre(taskModel, allByte);

                // Still incomplete, so the method returns without writing anything.
                if (!taskModel.isHeadHasSubPre())
                    return;//说明，说明还没有接收到最后的请求头

                byte[] sub = NettyUploadContentParseUtils.subContentInFirstChunk(allByte, taskModel);
                // The original buffer is released and replaced by a new heap buffer holding only
                // the file bytes.
                content.release();
                content = Unpooled.buffer(sub.length);
                content.writeBytes(sub);

            } else {
                // Once the header is done, readIdx counts file bytes. A chunk that would run past
                // fileLength is cut to the remaining bytes, which drops the trailing boundary. For
                // example, with fileLength 1000, readIdx 990 and a 50-byte chunk, needLength is
                // 10, 10 bytes are kept and readIdx becomes 1000.
                if (readLength + taskModel.getReadIdx() > taskModel.getFileLength()) {
                    int needLength = (int) (taskModel.getFileLength() - taskModel.getReadIdx());
                    byte[] b0 = new byte[needLength];
                    content.readBytes(b0);
                    content.clear();
                    content.writeBytes(b0);

                    taskModel.setReadIdx(taskModel.getReadIdx() + needLength);
                } else {
                    taskModel.setReadIdx(taskModel.getReadIdx() + readLength);
                }
            }
        }


        NettyUploadHelper nettyUploadHelper = taskModel.getNettyUploadHelper();
        // writeFile gets every chunk that reaches this point, including an empty last chunk.
        nettyUploadHelper.writeFile(content);

        // On the last chunk the helper is ended. If hasHandler() is false, this thread blocks on
        // the helper's latch until it is counted down, and only then are sizes compared.
        if (httpObject instanceof LastHttpContent) {
            nettyUploadHelper.setEnd();

            Integer code = 1;
            FileUploadTaskEntity uploadTask = taskModel.getUploadTask();
            try {

                nettyUploadHelper.setEnd();
                if (!nettyUploadHelper.hasHandler()) {
                    nettyUploadHelper.getCnd().await();
                }

                // code stays 1 only when the file on disk is exactly fileLength bytes and the
                // record is saved; every other outcome sets 2009 and the client gets a failed
                // result.
                if (taskModel.getReadIdx() >= 0L) {
                    long length = taskModel.getTmpFile().length();
                    long fileIdx = taskModel.getReadIdx();
                    long fileLength = taskModel.getFileLength();
                    File tmpFile = taskModel.getTmpFile();

                    logger.info("已上传完成: tmpFileSize:{},fileIdx:{}, 文件总大小:{}, path:{} ",
                            length,
                            fileIdx,
                            fileLength,
                            tmpFile.getAbsolutePath());

                    if (length == fileLength) {    //保存到临时文件
                        code = handUploadSuccess(tmpFile);

                    } else {
                        logger.error("method:streamUploadFile(): 上传文件大小与实际大小不相符：临时文件大小:{}，uploadTask.fileSize():{}, 路径：{}", length,
                                uploadTask.getFileSize(),
                                tmpFile.getAbsolutePath());
                        code = 2009;

                        // A temp file that is too long is deleted, so the next attempt starts from
                        // 0. One that is too short is kept and resumed from its length.
                        if (length > fileLength) {
                            tmpFile.delete();
                        }
                    }
                } else {
                    code = 2009;
                }

            } catch (Exception e) {
                logger.error("method:handFileContent():等待文件写完成发生异常--> {}", e);
                code = 2009;
            }

            NettyResponseUtil.response2(ctx, httpObject,
                    ((code == 1) ? ResultMsg.success() : ResultMsg.failed()), false);

            // With the model cleared, later content on this connection is forwarded until a new
            // upload request arrives.
            taskModel = null;
            log.info("method:handFileContent(): 上传任务结束--> {}", uploadTask.getTaskId());


        }

    }


    /**
     * @description：文件流上传到本地盘时候-->  保存记录 -->  清除上传任务
     */
    private int handUploadSuccess(File file) {
        // Returns 1 on success and 2009 for an unknown uploadType or any exception while saving.
        // The task is deleted at the end in both cases.
        int code = 1;
        final FileUploadTaskEntity uploadTask = taskModel.getUploadTask();
        final Long timeStamp = taskModel.getTimeStamp();
        final String tmpFilePath = taskModel.getTmpFilePath();
        final Long dirId = new Long(uploadTask.getDirId());
        final Boolean isSafeBox = uploadTask.getIsSafeBox();

        // Statistics are counted before the save, so they count uploads whose save later fails; an
        // exception here is not caught by the try below.
        StatisticService.updateCountData(CountDataType.HttpNear, DateUtils.formatDate(timeStamp));

        try {


            // A null uploadType is treated as 0, which saves through fileInfoService; 1 saves into
            // a group via pubFileInfoService.
            Integer uploadType = uploadTask.getUploadType() == null ? 0 : uploadTask.getUploadType();

            switch (uploadType) {
                case 0:
                    fileInfoService.handFileRecord(uploadTask.getActionType(), uploadTask.getDtype(),
                            uploadTask.getFileId(), 1,
                            uploadTask.getFSource(), uploadTask.getIsCollect(), uploadTask.getFileMd5(),
                            uploadTask.getDateTaken(), uploadTask.getIsPri(),
                            uploadTask.getUserId(), dirId, uploadTask.getFileName(), isSafeBox, uploadTask.getDiskSerial(),
                            tmpFilePath, uploadTask.getParentPath(), uploadTask.getShareTime());
                    break;
                case 1://公共空间
                    Long groupId = uploadTask.getGroupId();

                    // The group's diskKey is read from its group row; any exception here,
                    // including one from this lookup, is caught below and gives 2009.
                    Integer diskKey = pubGroupDao.selectById(groupId).getDiskKey();

                    pubFileInfoService.handFileRecord(uploadTask.getActionType(), uploadTask.getDtype(), uploadTask.getCoverFile(), 1,
                            uploadTask.getDateTaken(), uploadTask.getUserId(), dirId, uploadTask.getFileName(), tmpFilePath,
                            uploadTask.getParentPath(), diskKey, uploadTask.getGroupId(), uploadTask.getFileId());
                    break;
                default:
                    log.error("method:handUploadSuccess(): 参数yic: uploadType: {}", taskModel.getUploadTask().getUploadType());
                    code = 2009;
                    break;
            }
        } catch (Exception e) {
            logger.error("method:handFileContent():保存记录到数据库异常--> {}", e);
            code = 2009;
        }


        logger.info("method:streamUploadFile(): 清除上传任务--> {}", uploadTask.getTaskId());
        // The task is deleted even when saving failed, so a failed save is not retried from this
        // task.
        fileUploadTaskService.deleteUploadTask(uploadTask.getTaskId());
        return code;
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Closing the channel makes channelInactive run, and that releases any unfinished upload.
        log.error("{}", cause);
        ctx.channel().close();
    }


    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // This runs on every disconnect, so an upload cut off mid-way has its file released.
        releaseOs();
    }

    /**
     * If a helper exists, the channel and stream were handed to it, so only setEnd is called;
     * otherwise the handler closes them itself.
     */
    private void releaseOs() {
        if (taskModel != null) {
            try {
                if (taskModel.getNettyUploadHelper() != null) {
                    taskModel.getNettyUploadHelper().setEnd();
                } else {
                    IoUtil.close(taskModel.getFileChannel());
                    IoUtil.close(taskModel.getOs());
                }
            } finally {
                // The finally clears taskModel even if ending or closing throws, so later content
                // is no longer treated as part of this upload.
                taskModel = null;
            }

        }
    }

}
